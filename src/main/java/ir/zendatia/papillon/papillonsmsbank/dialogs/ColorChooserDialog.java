/*
 * A colour-picker dialog for the profile screen that previews one of nine palette colours live on
 * the host activity and saves the choice to the server. onCreate paints the circles and marks the
 * stored colour, and every tap goes through applyColor, which moves the selection and recolours
 * the activity's header, toolbar and status bar. Closing without saving restores the stored colour
 * through the cancel and dismiss listeners. The positive button starts ChangeColorTask, which
 * reports the server's answer and either stores the colour locally or puts the old preview back.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.util.CircleView;

import java.util.HashMap;

import org.json.JSONObject;

class ColorChooserDialog extends Dialog {
    Typeface typeface;
    public Activity activity;
    private CircleView colorCircle1, colorCircle2, colorCircle3, colorCircle4, colorCircle5, colorCircle6, colorCircle7,
            colorCircle8, colorCircle9;
    /**
     * userColor is the colour stored when the dialog opened and selectedColor is the one being
     * previewed; whether they differ decides both whether a save request is sent and whether
     * closing must revert the preview.
     */
    private String userColor, selectedColor;
    /**
     * Set once a save request starts, so the dismiss listener leaves the preview alone; the task
     * reverts it itself if the save fails.
     */
    private boolean saving;

    ColorChooserDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_choosecolor);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width is 90% of the screen, cut to 55% when that is wider than 90% of the height; e.g.
        // 1920x1080 gives 1728 > 972, so width becomes 1056, while 1080x1920 keeps 972.
        int dialogWidth = (int) (metrics.widthPixels * 0.9);
        int dialogHeight = (int) (metrics.heightPixels * 0.9);

        if (dialogWidth > dialogHeight) {
            dialogWidth = (int) (metrics.widthPixels * 0.55);
        }

        if (getWindow() != null)
            getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        typeface = Helper.getFontTypeFace(activity);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setTypeface(typeface);

        final TextView tv_negetive = (TextView) findViewById(R.id.tv_negetive);
        tv_negetive.setTypeface(typeface);

        final TextView tv_positive = (TextView) findViewById(R.id.tv_positive);
        tv_positive.setTypeface(typeface);

        colorCircle1 = (CircleView) findViewById(R.id.color_1);
        colorCircle2 = (CircleView) findViewById(R.id.color_2);
        colorCircle3 = (CircleView) findViewById(R.id.color_3);
        colorCircle4 = (CircleView) findViewById(R.id.color_4);
        colorCircle5 = (CircleView) findViewById(R.id.color_5);
        colorCircle6 = (CircleView) findViewById(R.id.color_6);
        colorCircle7 = (CircleView) findViewById(R.id.color_7);
        colorCircle8 = (CircleView) findViewById(R.id.color_8);
        colorCircle9 = (CircleView) findViewById(R.id.color_9);

        // The palette entries are hex digits without '#', so the prefix is added before parsing;
        // the palette must have at least nine entries, and a malformed entry makes parseColor
        // throw.
        colorCircle1.setBackgroundColor(Color.parseColor("#" + PapillonUtils.Primary_Colors[0]));
        colorCircle2.setBackgroundColor(Color.parseColor("#" + PapillonUtils.Primary_Colors[1]));
        colorCircle3.setBackgroundColor(Color.parseColor("#" + PapillonUtils.Primary_Colors[2]));
        colorCircle4.setBackgroundColor(Color.parseColor("#" + PapillonUtils.Primary_Colors[3]));
        colorCircle5.setBackgroundColor(Color.parseColor("#" + PapillonUtils.Primary_Colors[4]));
        colorCircle6.setBackgroundColor(Color.parseColor("#" + PapillonUtils.Primary_Colors[5]));
        colorCircle7.setBackgroundColor(Color.parseColor("#" + PapillonUtils.Primary_Colors[6]));
        colorCircle8.setBackgroundColor(Color.parseColor("#" + PapillonUtils.Primary_Colors[7]));
        colorCircle9.setBackgroundColor(Color.parseColor("#" + PapillonUtils.Primary_Colors[8]));

        userColor = UserFunction.getUserColor(activity);
        // Starting equal means nothing will be saved or reverted until a different circle is
        // tapped.
        selectedColor = userColor;

        // The stored colour must be non-null here; if it matches no palette entry, no circle
        // starts selected, though the stored value is still what a revert restores.
        if (userColor.equals(PapillonUtils.Primary_Colors[0])) {
            colorCircle1.setSelected(true);
        } else if (userColor.equals(PapillonUtils.Primary_Colors[1])) {
            colorCircle2.setSelected(true);
        } else if (userColor.equals(PapillonUtils.Primary_Colors[2])) {
            colorCircle3.setSelected(true);
        } else if (userColor.equals(PapillonUtils.Primary_Colors[3])) {
            colorCircle4.setSelected(true);
        } else if (userColor.equals(PapillonUtils.Primary_Colors[4])) {
            colorCircle5.setSelected(true);
        } else if (userColor.equals(PapillonUtils.Primary_Colors[5])) {
            colorCircle6.setSelected(true);
        } else if (userColor.equals(PapillonUtils.Primary_Colors[6])) {
            colorCircle7.setSelected(true);
        } else if (userColor.equals(PapillonUtils.Primary_Colors[7])) {
            colorCircle8.setSelected(true);
        } else if (userColor.equals(PapillonUtils.Primary_Colors[8])) {
            colorCircle9.setSelected(true);
        }

        // A tap only previews the colour; nothing is persisted until the positive button succeeds.
        colorCircle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(PapillonUtils.Primary_Colors[0]);
            }
        });
        colorCircle2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(PapillonUtils.Primary_Colors[1]);
            }
        });
        colorCircle3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(PapillonUtils.Primary_Colors[2]);
            }
        });
        colorCircle4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(PapillonUtils.Primary_Colors[3]);
            }
        });
        colorCircle5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(PapillonUtils.Primary_Colors[4]);
            }
        });
        colorCircle6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(PapillonUtils.Primary_Colors[5]);
            }
        });
        colorCircle7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(PapillonUtils.Primary_Colors[6]);
            }
        });
        colorCircle8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(PapillonUtils.Primary_Colors[7]);
            }
        });
        colorCircle9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(PapillonUtils.Primary_Colors[8]);
            }
        });

        // When a single close fires both listeners, the first revert sets selectedColor back to
        // userColor, so the second check fails and the colour is not applied twice.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (!saving && !userColor.equals(selectedColor))
                    applyColor(userColor);
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!saving && !userColor.equals(selectedColor))
                    applyColor(userColor);
            }
        });

        // Cancel-by-button just dismisses; restoring the previewed colour is left to the dismiss
        // listener.
        tv_negetive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When there is no connection the dialog stays open with the preview in place;
                // picking the already stored colour closes it without a request.
                if (NetUtil.isConnected_ShowToast(activity)) {
                    if (!userColor.equals(selectedColor)) {
                        // Must be set before dismiss() below, otherwise the dismiss listener would
                        // revert the preview the task is about to save.
                        saving = true;
                        new ChangeColorTask(selectedColor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }
                    dismiss();
                }
            }
        });
    }

    /**
     * Selects exactly the circle whose palette entry equals hexColor (none if it is not in the
     * palette), records it as selectedColor and recolours the host activity.
     */
    private void applyColor(String hexColor) {
        colorCircle1.setSelected(hexColor.equals(PapillonUtils.Primary_Colors[0]));
        colorCircle2.setSelected(hexColor.equals(PapillonUtils.Primary_Colors[1]));
        colorCircle3.setSelected(hexColor.equals(PapillonUtils.Primary_Colors[2]));
        colorCircle4.setSelected(hexColor.equals(PapillonUtils.Primary_Colors[3]));
        colorCircle5.setSelected(hexColor.equals(PapillonUtils.Primary_Colors[4]));
        colorCircle6.setSelected(hexColor.equals(PapillonUtils.Primary_Colors[5]));
        colorCircle7.setSelected(hexColor.equals(PapillonUtils.Primary_Colors[6]));
        colorCircle8.setSelected(hexColor.equals(PapillonUtils.Primary_Colors[7]));
        colorCircle9.setSelected(hexColor.equals(PapillonUtils.Primary_Colors[8]));
        selectedColor = hexColor;
        int colorCode = Color.parseColor("#" + hexColor);
        // The host activity must contain views with these ids; both lookups are used without a
        // null check.
        activity.findViewById(R.id.profile_header).setBackgroundColor(colorCode);
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
        toolbarLayout.setContentScrimColor(colorCode);
        // The status bar colour can only be set from Lollipop on, so older devices get the header
        // and toolbar colour only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float[] hsv = new float[3];
            Color.colorToHSV(colorCode, hsv);
            // Darkens by scaling HSV value: a colour with value 1.0 becomes 0.8, hue and
            // saturation unchanged.
            hsv[2] *= 0.8f; // value component
            colorCode = Color.HSVToColor(hsv);
            Window window = activity.getWindow();
            window.setStatusBarColor(colorCode);
            toolbarLayout.setStatusBarScrimColor(colorCode);
        }
    }

    /**
     * Sends the chosen colour to the server off the UI thread; its outcome is kept in success and
     * message rather than in the returned result.
     */
    private class ChangeColorTask extends AsyncTask {
        String color, message;
        boolean success = true;

        ChangeColorTask(String color) {
            this.color = color;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are the empty array passed to executeOnExecutor; saveColor ignores them
            // and always returns null.
            return saveColor((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object json) {
            showResult((String) json);
        }

        protected String saveColor(String... args) {
            try {
                // The colour's hex digits become the last path segment; the user's id and token go
                // as request parameters.
                String url = "https://api.service.example/410/user/change-color/@color"
                        .replace("@color", color);
                final HashMap<String, String> params = new HashMap<>();
                params.put("hid", UserFunction.getUserHID(activity));
                params.put("token", UserFunction.getUserToken(activity));

                JSONObject json = JSONParser.get(url, params, false, activity);
                // success stays true only when the response's success field is 1; a missing field
                // or failed request throws and is caught below.
                int success_status = json.getInt("success");
                message = json.getString("message");
                if (success_status != 1)
                    success = false;
            } catch (Exception ex) {
                PapillonUtils.printStackTrace(ex);
                success = false;
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground; the result argument is always null.
         */
        protected void showResult(String result) {
            if (success) {
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                // The colour is stored locally only after the server accepts it, so a later dialog
                // reads the new value as userColor.
                UserFunction.setUserColor(activity.getApplicationContext(), color);
                try {
                    activity.setResult(Activity.RESULT_OK);
                } catch (Exception ex) {
                    PapillonUtils.printStackTrace(ex);
                }
            } else {
                // The dialog is already dismissed, so this failure path is what restores the
                // previous colour on the activity.
                applyColor(userColor);
                // Used when the server sent no message, such as when the request threw before the
                // message was read.
                if (message == null)
                    message = "\u0645\u0634\u06a9\u0644\u06cc \u062f\u0631 \u062a\u063a\u06cc\u06cc\u0631 \u0631\u0646\u06af \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u067e\u06cc\u0634 \u0622\u0645\u062f\u0647 \u0627\u0633\u062a";
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
