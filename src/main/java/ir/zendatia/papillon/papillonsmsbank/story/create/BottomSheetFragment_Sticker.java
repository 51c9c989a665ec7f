/*
 * Bottom sheet showing a three-column grid of stickers from StoryHelper.getSavedStickers; tapping
 * one applies it to the hosting Ac_Create_Story and dismisses the sheet. Each sticker's "type"
 * chooses the action: add an image to the activity's mPhotoEditor, open a text editor whose result
 * is added as text, or start the location picker. The view is built in setupDialog, which also
 * hooks the sheet's behaviour so dragging it hidden dismisses the fragment. The host must be
 * Ac_Create_Story, since the activity is cast and its editor fields are used directly.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class BottomSheetFragment_Sticker extends BottomSheetDialogFragment {
    /**
     * Loaded by the adapter only while null, so a list assigned beforehand is kept.
     */
    ArrayList<HashMap<String, String>> stickers;
    Ac_Create_Story createStoryActivity;
    /**
     * Grid thumbnail edge in pixels, filled by the adapter from preference "s_bssz" (default 400)
     * and used for both width and height.
     */
    int stickerSize = -1;

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.story_create_fragment_bottom_sticker_emoji_dialog, null);
        dialog.setContentView(contentView);

        //Set the coordinator layout behavior
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        // The sheet container's layout params carry the BottomSheetBehavior; installing the
        // callback makes a swipe to hidden dismiss the fragment.
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // instanceof is already false for null, so this also covers a missing behaviour.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            //noinspection ConstantConditions
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }
        // Throws ClassCastException if the host activity is not Ac_Create_Story; applySticker
        // relies on this reference.
        createStoryActivity = (Ac_Create_Story) getActivity();
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        RecyclerView mRvEmoji = (RecyclerView) contentView.findViewById(R.id.rvEmoji);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        mRvEmoji.setLayoutManager(layoutManager);
        // Building the adapter also loads the sticker list and thumbnail size.
        mRvEmoji.setAdapter(new StickerAdapter(getContext()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only the hidden state dismisses; other state changes and sliding are ignored.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    private void applySticker(final HashMap<String, String> sticker) {
        // Falls back to 1, an image sticker, when "type" is missing or not a number, e.g. "abc"
        // throws NumberFormatException, which is reported and leaves 1.
        int actSticker = 1;
        try {
            actSticker = Integer.parseInt(sticker.get("type"));
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }

        try {
            // Types without a case, such as 4, do nothing.
            switch (actSticker) {
                case 1: { // image sticker
                    // Size of the placed image comes from preference "s_pesz" (default 400),
                    // separate from the grid thumbnail size.
                    int theStickerSize = PapillonUtils.getSharedPreferences_UI_Properties(createStoryActivity).getInt("s_pesz", 400);
                    // A missing or malformed "urls" entry becomes an empty array, so addImage
                    // always receives an array.
                    createStoryActivity.mPhotoEditor.addImage(parseUrls(sticker), theStickerSize);
                    createStoryActivity.mTxtCurrentTool.setText(R.string.label_sticker);
                    break;
                }
                // Cases 2 and 3 differ only in the default colour and in the style number passed
                // both to the editor and to addText.
                case 2: {
                    createStoryActivity.mPhotoEditor.setBrushDrawingMode(false);
                    DialogFragment_TextEditor textEditor = DialogFragment_TextEditor.show(createStoryActivity, "", Color.parseColor("#F44336"), 2);
                    textEditor.setOnTextEditorListener(new DialogFragment_TextEditor.TextEditor() {
                        @Override
                        public void onDone(boolean isBackground, String inputText, int colorCode, int styleId, String fontName) {
                            createStoryActivity.mPhotoEditor.addText(isBackground, null, inputText, colorCode, styleId, 2);
                            createStoryActivity.mTxtCurrentTool.setText(R.string.label_text);
                        }
                    });
                    break;
                }
                case 3: {
                    createStoryActivity.mPhotoEditor.setBrushDrawingMode(false);
                    DialogFragment_TextEditor textEditor = DialogFragment_TextEditor.show(createStoryActivity, "", Color.parseColor("#009688"), 3);
                    textEditor.setOnTextEditorListener(new DialogFragment_TextEditor.TextEditor() {
                        @Override
                        public void onDone(boolean isBackground, String inputText, int colorCode, int styleId, String fontName) {
                            createStoryActivity.mPhotoEditor.addText(isBackground, null, inputText, colorCode, styleId, 3);
                            createStoryActivity.mTxtCurrentTool.setText(R.string.label_text);
                        }
                    });
                    break;
                }
                case 5: { // location picker, result handled by the activity
                    Intent intent = new Intent(createStoryActivity, Ac_PickLocation.class);
                    // The location result arrives in the activity's onActivityResult under request
                    // code 90, which must match the check there.
                    createStoryActivity.startActivityForResult(intent, 90);
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are reported, and the click handler still dismisses the sheet afterwards.
            PapillonUtils.reportStackTrace(e);
        }
    }

    private JSONArray parseUrls(HashMap<String, String> staticker) {
        try {
            return new JSONArray(staticker.get("urls"));
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            return new JSONArray();
        }
    }

    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        Context context;

        StickerAdapter(Context context) {
            this.context = context;

            if (stickers == null)
                stickers = StoryHelper.getSavedStickers(context);
            stickerSize = PapillonUtils.getSharedPreferences_UI_Properties(context).getInt("s_bssz", 400);
        }

        @NonNull
        @Override
        public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.story_create_row_sticker, viewGroup, false);
            return new StickerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull StickerViewHolder stickerViewHolder, int i) {
            try {
                final HashMap<String, String> sticker = stickers.get(i);

                // The grid shows the single "url" entry, while applying uses the "urls" array;
                // thumbnails are cached on disk and resized to a stickerSize square.
                Glide.with(context)
                        .load(sticker.get("url"))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).override(stickerSize, stickerSize)).into(stickerViewHolder.imageView);

                stickerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Applied before dismiss so the activity reference and editor are used
                        // while the sheet is still attached.
                        applySticker(sticker);
                        dismiss();
                    }
                });
            } catch (Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }

        class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            StickerViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.imgSticker);
            }
        }
    }

}
