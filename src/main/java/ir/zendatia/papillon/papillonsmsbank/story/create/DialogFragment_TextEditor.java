/*
 * Shows a full-screen, transparent dialog for entering or editing one piece of story text and
 * returns the result through the TextEditor callback. A show overload packs text, color, size,
 * background flag, type and item id into the fragment arguments, onViewCreated reads them back,
 * and setupViews wires every view, so the arguments must be in place before the fragment is shown.
 * Type 1 is free text with a size seek bar and a background toggle, type 2 forces a leading '#',
 * and type 3 forces a leading '@' and can fetch user suggestions through GetSuggestedUsers. The
 * color, the background flag and the seek bar progress are shared by all listeners and are read
 * only when Done or a suggested user is tapped.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;

import ja.burhanrashid52.photoeditor.ExtendedTag;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogFragment_TextEditor extends DialogFragment {
    public static final String TAG = DialogFragment_TextEditor.class.getSimpleName();

    public static final String EXTRA_INPUT_TEXT = "extra_input_text";
    public static final String EXTRA_COLOR_CODE = "extra_color_code";
    public static final String EXTRA_TEXT_TYPE = "extra_text_type";
    public static final String EXTRA_TEXT_SIZE = "extra_text_size";
    public static final String EXTRA_TEXT_ITEM_ID = "extra_text_item_id";
    public static final String EXTRA_TEXT_BACKGROUND = "extra_text_background";
    private EditText editText;
    private InputMethodManager inputMethodManager;
    /**
     * Set through setOnTextEditorListener; while it is null, Done and a suggestion tap still close
     * the dialog but report nothing.
     */
    private TextEditor textEditor;
    private String inputText, itemId;
    /**
     * textSize is in sp, and -1 means no size was given, so the seek bar falls back to its
     * default.
     */
    private int colorCode, textType, textSize;
    /**
     * True means the text sits on a rounded box filled with colorCode instead of being drawn in
     * colorCode itself; only type 1 keeps it.
     */
    private boolean textBackground = false;
    private TextView backgroundTextView;

    /**
     * textSize arrives as 20 plus the seek bar progress; itemId is the id passed in, or null for a
     * suggested user pick.
     */
    public interface TextEditor {
        void onDone(boolean textBackground, String inputText, int colorCode, int textSize, String itemId);
    }

    // Show dialogFragment
    public static DialogFragment_TextEditor show(@NonNull AppCompatActivity appCompatActivity,
                                                 @NonNull String inputText,
                                                 ExtendedTag extendedTag) {
        // Falls back to type 1 when the tag data is not an integer, so a bad tag still opens as
        // plain text after the failure is reported.
        int textType = 1;
        try {
            textType = Integer.parseInt(extendedTag.getData());
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }

        return show(appCompatActivity, inputText, extendedTag.getTextColor(), extendedTag.getTextSize(),
                extendedTag.getIsBackgroundMode(), textType, extendedTag.getItemId());
    }

    public static DialogFragment_TextEditor show(@NonNull AppCompatActivity appCompatActivity, @NonNull String inputText, @ColorInt int colorCode, int textType) {
        // Passing -1 as the size and null as the item id marks a new item with the seek bar
        // default.
        return show(appCompatActivity, inputText, colorCode, -1, false, textType, null);
    }

    public static DialogFragment_TextEditor show(@NonNull AppCompatActivity appCompatActivity) {
        // Opens an empty editor with white plain text.
        return show(appCompatActivity, "", ContextCompat.getColor(appCompatActivity, R.color.white), 1);
    }

    public static DialogFragment_TextEditor show(@NonNull AppCompatActivity appCompatActivity, @NonNull String inputText,
                                                 @ColorInt int colorCode, int textSize, boolean textBackground, int textType, String itemId) {
        // The values travel as arguments, which survive fragment recreation; readArguments reads
        // back the same keys.
        Bundle args = new Bundle();
        args.putString(EXTRA_INPUT_TEXT, inputText);
        args.putInt(EXTRA_COLOR_CODE, colorCode);
        args.putInt(EXTRA_TEXT_TYPE, textType);
        args.putInt(EXTRA_TEXT_SIZE, textSize);
        args.putBoolean(EXTRA_TEXT_BACKGROUND, textBackground);
        args.putString(EXTRA_TEXT_ITEM_ID, itemId);
        DialogFragment_TextEditor fragment = new DialogFragment_TextEditor();
        fragment.setArguments(args);
        fragment.show(appCompatActivity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        //Make dialog full screen with transparent background
        if (dialog != null) {
            // Without a window there is nothing to size, so the dialog keeps its default layout.
            if (dialog.getWindow() == null)
                return;
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.story_create_add_text_dialog, container, false);
    }

    Adapter_UserSuggestion userSuggestionAdapter;
    private int userPickerEnabled = 1; // 1 = user picker enabled

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        final Activity activity = getActivity();
        // Setup is skipped when the fragment is detached or was created without show, leaving the
        // views unwired.
        if (getArguments() == null || context == null || activity == null)
            return;

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        readArguments(getArguments());

        // For user tagging the stored "s_sus" preference can turn the suggestion picker off; when
        // it is absent the default 1 keeps it on.
        if (textType == 3) { // user tagging
            final SharedPreferences shp = PapillonUtils.getSharedPreferences_UI_Properties(activity);
            userPickerEnabled = shp.getInt("s_sus", 1);
        }

        setupViews(view, context, activity);
    }

    private void setupViews(final View view, final Context context, Activity activity) {
        final Typeface fontTypeFace = Helper.getFontTypeFace(context);

        editText = view.findViewById(R.id.add_text_edit_text);
        editText.setTypeface(fontTypeFace);
        TextView tvDone = view.findViewById(R.id.add_text_done_tv);
        tvDone.setTypeface(fontTypeFace);
        backgroundTextView = view.findViewById(R.id.add_text_background_tv);
        backgroundTextView.setTypeface(fontTypeFace, Typeface.BOLD);
        final SeekBar seekBar = view.findViewById(R.id.seekSize);
        // The background mode is allowed only for type 1, whatever the arguments said.
        if (textType != 1) {
            textBackground = false;
        }


        if (textBackground) {
            backgroundTextView.setTextColor(Color.BLACK);
            backgroundTextView.setBackgroundResource(R.drawable.story_create_border_fill_text_view);

            // Picks white or black text so it stays readable on the colorCode fill.
            if (StoryHelper.isDark(colorCode))
                editText.setTextColor((Color.WHITE));
            else
                editText.setTextColor((Color.BLACK));
            editText.setBackgroundResource(R.drawable.story_create_rounded_edit_text);
            ((GradientDrawable) editText.getBackground()).setColor(colorCode);
        } else {
            // Types 2 and 3 keep their background here because setupMentionInput later gives them
            // a white rounded box.
            if (textType == 1) {
                backgroundTextView.setTextColor(Color.WHITE);
                backgroundTextView.setBackgroundResource(R.drawable.story_create_rounded_border_text_view);
                editText.setBackgroundColor(Color.TRANSPARENT);
            }
            editText.setTextColor(colorCode);
        }


        if (textType == 1) {
            backgroundTextView.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            // The bar stores the size minus 20: a size of 35 gives progress 15, and no size (-1)
            // also gives 15, which is 35 sp.
            seekBar.setProgress(textSize != -1 ? textSize - 20 : 15);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Text size follows the bar live, from 20 sp at progress 0 upward.
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20 + i);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } else {
            textBackground = false;
            backgroundTextView.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            // The bar is hidden, but its progress still sets the size: with no size given,
            // progress 10 makes 30 sp, and the same 20 + progress is reported on Done.
            seekBar.setProgress(textSize != -1 ? textSize - 20 : 10);
        }
        // Applies the starting size for every type, because the listener above was attached after
        // setProgress and never saw that value.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20 + seekBar.getProgress());


        editText.setText(inputText);
        // Puts the cursor after any existing text.
        editText.setSelection(editText.getText().length());
        // Forces the keyboard open so typing can start at once.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        if (textType == 3 && userPickerEnabled == 1) {
            view.findViewById(R.id.add_text_user_picker_relative_layout).setVisibility(View.VISIBLE);
            RecyclerView userRecyclerView = view.findViewById(R.id.add_text_user_picker_recycler_view);
            userRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, true));
            userRecyclerView.setHasFixedSize(true);
            // A tap puts the username into the field; the '@' watcher added later in
            // setupMentionInput prefixes '@' if it is missing. The list is then cleared, the
            // picker hidden and the dialog closed before the text is reported with a null item id.
            userSuggestionAdapter = new Adapter_UserSuggestion(context, activity, new Adapter_UserSuggestion.OnUserSuggestionClickListener() {
                @Override
                public void onUserClicked(HashMap<String, String> user) {
                    editText.setText(user.get("username"));
                    userSuggestionAdapter.updateUsers(new ArrayList<HashMap<String, String>>());
                    view.findViewById(R.id.add_text_user_picker_relative_layout).setVisibility(View.GONE);

                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    dismiss();
                    String inputText = editText.getText().toString();
                    if (!TextUtils.isEmpty(inputText) && textEditor != null) {
                        textEditor.onDone(textBackground, inputText, colorCode, 20 + seekBar.getProgress(), null);
                    }
                }
            });
            userRecyclerView.setAdapter(userSuggestionAdapter);
        } else
            view.findViewById(R.id.add_text_user_picker_relative_layout).setVisibility(View.GONE);

        // The color row is built for every type, and its choice is stored in the shared colorCode
        // that Done reports.
        RecyclerView addTextColorPickerRecyclerView = view.findViewById(R.id.add_text_color_picker_recycler_view);

        addTextColorPickerRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, true));
        addTextColorPickerRecyclerView.setHasFixedSize(true);

        final Adapter_ColorPicker colorPickerAdapter = new Adapter_ColorPicker(activity);
        colorPickerAdapter.setOnColorPickerClickListener(new Adapter_ColorPicker.OnColorPickerClickListener() {
            @Override
            public void onColorPickerClickListener(int colorCode) {
                // Stores the picked color in the fragment's colorCode, not in the parameter that
                // shadows it.
                DialogFragment_TextEditor.this.colorCode = colorCode;
                if (textBackground) {
                    if (StoryHelper.isDark(DialogFragment_TextEditor.this.colorCode)) {
                        editText.setTextColor((Color.WHITE));
                    } else {
                        editText.setTextColor((Color.BLACK));
                    }
                    editText.setBackgroundResource(R.drawable.story_create_rounded_edit_text);
                    ((GradientDrawable) editText.getBackground()).setColor(DialogFragment_TextEditor.this.colorCode);
                } else {
                    // Only type 1 clears the background; types 2 and 3 keep their white box and
                    // change just the text color.
                    if (textType == 1)
                        editText.setBackgroundColor(Color.TRANSPARENT);
                    DialogFragment_TextEditor.this.editText.setTextColor(DialogFragment_TextEditor.this.colorCode);
                }
            }
        });
        addTextColorPickerRecyclerView.setAdapter(colorPickerAdapter);

        //Setting the listener to text view
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismiss, while the view still has a window token.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dismiss();
                String inputText = editText.getText().toString();
                // Empty text closes the dialog without a callback, so blank items are never
                // reported.
                if (!TextUtils.isEmpty(inputText) && textEditor != null) {
                    textEditor.onDone(textBackground, inputText, colorCode, 20 + seekBar.getProgress(), itemId);
                }
            }
        });


        // Flips the background mode, shown only for type 1, and restyles both the toggle and the
        // text from the current colorCode.
        backgroundTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textBackground = !textBackground;
                if (textBackground) {
                    backgroundTextView.setTextColor(Color.BLACK);
                    backgroundTextView.setBackgroundResource(R.drawable.story_create_border_fill_text_view);
                    if (StoryHelper.isDark(DialogFragment_TextEditor.this.colorCode)) {
                        editText.setTextColor((Color.WHITE));
                    } else {
                        editText.setTextColor((Color.BLACK));
                    }
                    editText.setBackgroundResource(R.drawable.story_create_rounded_edit_text);
                    ((GradientDrawable) editText.getBackground()).setColor(DialogFragment_TextEditor.this.colorCode);
                } else {
                    backgroundTextView.setTextColor(Color.WHITE);
                    backgroundTextView.setBackgroundResource(R.drawable.story_create_rounded_border_text_view);
                    editText.setTextColor(DialogFragment_TextEditor.this.colorCode);
                    editText.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });

        // Marks the starting color as selected in the picker row.
        colorPickerAdapter.setSelectedColor(colorCode);
        colorPickerAdapter.notifyDataSetChanged();

        // Runs last, so the white rounded box set for types 2 and 3 replaces any background chosen
        // above.
        switch (textType) {
            case 2:
                setupMentionInput(context, editText, '#', "#hashtag");
                break;
            case 3:
                setupMentionInput(context, editText, '@', "@username");
                break;

        }
    }


    /**
     * Keys missing from the bundle read as 0, false or null, so a missing type would be 0 and
     * match none of the type branches.
     */
    private void readArguments(Bundle args) {
        textType = args.getInt(EXTRA_TEXT_TYPE);
        textSize = args.getInt(EXTRA_TEXT_SIZE);
        colorCode = args.getInt(EXTRA_COLOR_CODE);
        inputText = args.getString(EXTRA_INPUT_TEXT);
        textBackground = args.getBoolean(EXTRA_TEXT_BACKGROUND);
        itemId = args.getString(EXTRA_TEXT_ITEM_ID);
    }

    /**
     * Time of the latest qualifying keystroke in type 3, compared by the delayed suggestion
     * lookup.
     */
    long lastTypedTime = 0;

    private void setupMentionInput(final Context context, final EditText mEditText, final char mentionSign, final String defHint) {
        InputFilter specialCharFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An insertion is dropped when it equals one of these characters, or a run of them
                // as it appears in this string; a longer paste that only contains one passes
                // through.
                if (source != null && "~#@^|$%&*!\n".contains(("" + source))) {
                    return "";
                }
                return null;
            }
        };
        // Mention input always sits on a white rounded box, whatever colorCode is.
        mEditText.setBackgroundResource(R.drawable.story_create_rounded_edit_text);
        ((GradientDrawable) mEditText.getBackground()).setColor(Color.WHITE);

        // The hint shows only while the field is empty.
        if (mEditText.length() <= 0)
            mEditText.setHint(defHint);
        mEditText.setSelection(mEditText.getText().length());

        // Replaces any filters the field already had with this single filter.
        mEditText.setFilters(new InputFilter[]{specialCharFilter}); //disable special chars
        switch (textType) {
            case 2:
                mEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void afterTextChanged(final Editable editable) {
                        if (editable.length() > 0) {
                            // Typing "a" becomes "@a"; the setText re-enters this watcher, which
                            // then sees the sign first and changes nothing more.
                            if (editable.charAt(0) != mentionSign) {
                                mEditText.setHint("");
                                mEditText.setText(mentionSign + editable.toString());
                                mEditText.setSelection(DialogFragment_TextEditor.this.editText.getText().length());
                            } else if (editable.length() == 1 && editable.charAt(0) == mentionSign) {
                                mEditText.setHint(defHint);
                                mEditText.setText("");
                            }
                        }
                    }
                });
                break;
            case 3:
                mEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void afterTextChanged(final Editable editable) {
                        if (editable.length() > 0) {
                            if (editable.charAt(0) != mentionSign) {
                                mEditText.setHint("");
                                // Same prefixing as the hashtag case, with '@' instead of '#'.
                                mEditText.setText(mentionSign + editable.toString());
                                mEditText.setSelection(DialogFragment_TextEditor.this.editText.getText().length());
                            } else if (editable.length() == 1 && editable.charAt(0) == mentionSign) {
                                mEditText.setHint(defHint);
                                mEditText.setText("");
                            }
                            if (userPickerEnabled == 1) {
                                // A lookup needs at least one character after '@'; just "@" clears
                                // the list instead.
                                if (editable.length() > 1 && userSuggestionAdapter != null) {
                                    lastTypedTime = System.currentTimeMillis();
                                    // Each keystroke posts its own check 700 ms later, and the
                                    // check reads the editable as it is when it runs.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The search runs when the text minus '@' has a length
                                            // divisible by 3, or when more than 650 ms have passed
                                            // since the last keystroke. "@abc" (3 letters)
                                            // searches at once, while "@ab" searches only if
                                            // nothing else was typed in the meantime. The leading
                                            // '@' is stripped from the query.
                                            if (editable.length() > 1 && ((editable.toString().length() - 1) % 3 == 0
                                                    || System.currentTimeMillis() - 650 > lastTypedTime))
                                                new GetSuggestedUsers(context, editable.toString().substring(1), new Adapter_UserSuggestion.GetSuggestedUserListener() {

                                                    @Override
                                                    public void onFetched(ArrayList<HashMap<String, String>> users) {
                                                        // Results replace the whole list; failures leave the
                                                        // current list as it is.
                                                        userSuggestionAdapter.updateUsers(users);
                                                    }

                                                    @Override
                                                    public void onFailed(String error) {

                                                    }
                                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }, 700);
                                } else if (userSuggestionAdapter != null) {
                                    userSuggestionAdapter.updateUsers(new ArrayList<HashMap<String, String>>());
                                }
                            }
                        }
                    }
                });
                break;
        }
    }

    /**
     * Must be called for Done and suggestion taps to reach a caller.
     */
    public void setOnTextEditorListener(TextEditor textEditor) {
        this.textEditor = textEditor;
    }
}
