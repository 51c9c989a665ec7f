/*
 * A dialog for choosing one of four allowed-comments options and sending the choice to the server.
 * onCreate sizes the window and checks the radio that matches the option passed in. It wires each
 * radio and its row to a listener that checks that option and clears the other three. The positive
 * button reads the checked option, starts submitAllowedComments and closes the dialog at once. The
 * request then finishes on its own, calls the listener's onChange only on success, and shows a
 * toast.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;

import java.util.HashMap;

import org.json.JSONObject;

public class D_AllowedComments extends Dialog {

    public Activity activity;
    private RadioButton radioAllowed1, radioAllowed2, radioAllowed3, radioAllowed4;
    /**
     * The caller's current option, read only in onCreate to preselect a radio.
     */
    private int allowedOption;
    private OnAllowedCommentsChanged listener;
    Typeface typeface;

    public D_AllowedComments(Activity c, int allowedOption, OnAllowedCommentsChanged listener) {
        super(c);
        this.activity = c;
        this.allowedOption = allowedOption;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_allowed_comments);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Uses 80% of the screen width, or 55% when 80% of the width exceeds 80% of the height.
        // For example, 1920x1080 gives 1536 > 864, so the width becomes 1056.
        int width = (int) (metrics.widthPixels * 0.8);
        int height = (int) (metrics.heightPixels * 0.8);
        if (width > height)
            width = (int) (metrics.widthPixels * 0.55);

        // The height stays wrap_content; the computed height serves only the comparison above.
        if (getWindow() != null)
            this.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        typeface = Helper.getFontTypeFace(activity);

        TextView tv_allowed1 = (TextView) findViewById(R.id.tv_allowed1);
        TextView tv_allowed2 = (TextView) findViewById(R.id.tv_allowed2);
        TextView tv_allowed3 = (TextView) findViewById(R.id.tv_allowed3);
        TextView tv_allowed4 = (TextView) findViewById(R.id.tv_allowed4);
        tv_allowed1.setTypeface(typeface);
        tv_allowed2.setTypeface(typeface);
        tv_allowed3.setTypeface(typeface);
        tv_allowed4.setTypeface(typeface);

        radioAllowed1 = (RadioButton) findViewById(R.id.radio_allowed1);
        radioAllowed2 = (RadioButton) findViewById(R.id.radio_allowed2);
        radioAllowed3 = (RadioButton) findViewById(R.id.radio_allowed3);
        radioAllowed4 = (RadioButton) findViewById(R.id.radio_allowed4);

        // Values outside 1 to 4 match no case and leave the radios as the layout sets them.
        switch (allowedOption) {
            case 1:
                radioAllowed1.setChecked(true);
                radioAllowed2.setChecked(false);
                radioAllowed3.setChecked(false);
                radioAllowed4.setChecked(false);
                break;
            case 2:
                radioAllowed1.setChecked(false);
                radioAllowed2.setChecked(true);
                radioAllowed3.setChecked(false);
                radioAllowed4.setChecked(false);
                break;
            case 3:
                radioAllowed1.setChecked(false);
                radioAllowed2.setChecked(false);
                radioAllowed3.setChecked(true);
                radioAllowed4.setChecked(false);
                break;
            case 4:
                radioAllowed1.setChecked(false);
                radioAllowed2.setChecked(false);
                radioAllowed3.setChecked(false);
                radioAllowed4.setChecked(true);
                break;
        }

        // Each listener keeps the choice single by hand, checking its own radio and clearing the
        // other three. The same listener goes on the radio and on its row, so tapping either one
        // selects the option.
        View.OnClickListener listener1 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioAllowed1.setChecked(true);
                radioAllowed2.setChecked(false);
                radioAllowed3.setChecked(false);
                radioAllowed4.setChecked(false);
            }
        };

        View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioAllowed1.setChecked(false);
                radioAllowed2.setChecked(true);
                radioAllowed3.setChecked(false);
                radioAllowed4.setChecked(false);
            }
        };

        View.OnClickListener listener3 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioAllowed1.setChecked(false);
                radioAllowed2.setChecked(false);
                radioAllowed3.setChecked(true);
                radioAllowed4.setChecked(false);
            }
        };

        View.OnClickListener listener4 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioAllowed1.setChecked(false);
                radioAllowed2.setChecked(false);
                radioAllowed3.setChecked(false);
                radioAllowed4.setChecked(true);
            }
        };

        radioAllowed1.setOnClickListener(listener1);
        findViewById(R.id.rel_allowed1).setOnClickListener(listener1);

        radioAllowed2.setOnClickListener(listener2);
        findViewById(R.id.rel_allowed2).setOnClickListener(listener2);

        radioAllowed3.setOnClickListener(listener3);
        findViewById(R.id.rel_allowed3).setOnClickListener(listener3);

        radioAllowed4.setOnClickListener(listener4);
        findViewById(R.id.rel_allowed4).setOnClickListener(listener4);

        TextView tv_positive = (TextView) findViewById(R.id.tv_positive);
        tv_positive.setTypeface(typeface);
        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first checked radio, in order 1 to 4, wins; the value stays 1 if none is
                // checked.
                int opt = 1;
                if (radioAllowed1.isChecked())
                    opt = 1;
                else if (radioAllowed2.isChecked())
                    opt = 2;
                else if (radioAllowed3.isChecked())
                    opt = 3;
                else if (radioAllowed4.isChecked())
                    opt = 4;

                // The request completes after the dialog is gone, so its result is reported
                // through the activity context and the listener, not through this dialog.
                submitAllowedComments(activity, opt, listener);
                dismiss();
            }
        });

        // Closes without sending anything or calling the listener.
        TextView tv_negetive = (TextView) findViewById(R.id.tv_negetive);
        tv_negetive.setTypeface(typeface);
        tv_negetive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    /**
     * Static and given only the context, option and listener, so the task holds no reference to
     * the dialog. It runs on THREAD_POOL_EXECUTOR, so it can overlap other AsyncTasks instead of
     * queuing behind them.
     */
    private static void submitAllowedComments(final Context context, final int opt, final OnAllowedCommentsChanged listener) {
        new AsyncTask<Void, Void, String>() {

            String message;
            boolean success = true;

            @Override
            protected String doInBackground(Void... args) {

                try {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("hid", UserFunction.getUserHID(context));
                    map.put("token", UserFunction.getUserToken(context));
                    // The option is sent as its decimal string, so 3 becomes "3".
                    map.put("allowed_comments", opt + "");

                    JSONObject js = JSONParser.post("https://api.textcollection.example/410/user/change-allowed-comments", map, context);
                    int success = js.getInt("success");
                    message = js.getString("message");
                    // A success value other than 1 marks failure, and message keeps what the
                    // server returned.
                    if (success != 1) {
                        this.success = false;
                    }

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                    // Every throwing step comes at or before reading message, so message is still
                    // null here, and onPostExecute substitutes a fallback.
                    this.success = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(String file_url) {
                super.onPostExecute(file_url);

                try {

                    if (success) {
                        // The caller learns the new option only after the server has accepted it.
                        listener.onChange(opt);
                    } else if (message == null) {
                        message = "مشکلی پیش آمد، لطفا دوباره امتحان کنید";
                    }

                    // Shown on both outcomes. A null listener makes onChange throw, the catch
                    // swallows it, and no toast appears.
                    PapillonUtils.showLongToast(context, message);

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
    }

}
