/*
 * Shows a dialog with four checkboxes for choosing which notification groups to clear, then posts
 * the choice to a server in the background. Tapping a row toggles its checkbox. The clear button
 * refuses to go on when no box is checked and otherwise starts ClearNotifsTask on the thread pool.
 * The task shows a spinner that cannot be cancelled and sends the user's hid and token with a "1"
 * or "0" for each checkbox. On success it asks the owning Ac_Notifications to refresh and closes
 * this dialog; on failure it keeps the dialog open and shows the server message or a generic
 * problem screen.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.Ac_Notifications;
import ir.zendatia.papillon.papillonsmsbank.Ac_Splash;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;

import java.util.HashMap;

import org.json.JSONObject;

public class D_ClearNotifs extends Dialog {
    Typeface typeface;
    /**
     * The notifications screen that opened this dialog. It supplies resources and toasts, and
     * receives the refresh callback after a successful clear.
     */
    private Ac_Notifications owner;

    public D_ClearNotifs(Ac_Notifications owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_clear_notifs);
        DisplayMetrics metrics = owner.getResources().getDisplayMetrics();
        // The width is 90% of the screen width, unless that is wider than 90% of the height
        // (landscape), in which case 55% of the width is used. Example: on 1920x1080, 1728 > 972,
        // so the width becomes 1056; on 1080x1920 the width stays 972.
        int w = (int) (metrics.widthPixels * 0.9);
        if (w > (int) (metrics.heightPixels * 0.9)) w = (int) (metrics.widthPixels * 0.55);
        // getWindow() is checked for null before the layout is set, and the height wraps the
        // content.
        if (getWindow() != null) getWindow().setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
        typeface = Helper.getFontTypeFace(owner);
        bindViews();
    }


    private void bindViews() {
        TextView tv1 = (TextView) findViewById(R.id.tv_title);
        TextView tv2 = (TextView) findViewById(R.id.tv_notif1);
        TextView tv3 = (TextView) findViewById(R.id.tv_notif2);
        TextView tv4 = (TextView) findViewById(R.id.tv_notif3);
        TextView tv5 = (TextView) findViewById(R.id.tv_notif4);
        tv1.setTypeface(typeface);
        tv2.setTypeface(typeface);
        tv3.setTypeface(typeface);
        tv4.setTypeface(typeface);
        tv5.setTypeface(typeface);

        TextView clear = (TextView) findViewById(R.id.tv_clear);
        clear.setTypeface(typeface);
        TextView cancel = (TextView) findViewById(R.id.tv_cancel);
        cancel.setTypeface(typeface);

        final CheckBox checkbox_notif1 = (CheckBox) findViewById(R.id.checkbox_notif1);
        final CheckBox checkbox_notif2 = (CheckBox) findViewById(R.id.checkbox_notif2);
        final CheckBox checkbox_notif3 = (CheckBox) findViewById(R.id.checkbox_notif3);
        final CheckBox checkbox_notif4 = (CheckBox) findViewById(R.id.checkbox_notif4);


        // Each row container toggles its own checkbox, so the whole row works as the touch target.
        findViewById(R.id.rel_notif1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkbox_notif1.setChecked(!checkbox_notif1.isChecked());
            }
        });

        findViewById(R.id.rel_notif2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkbox_notif2.setChecked(!checkbox_notif2.isChecked());
            }
        });

        findViewById(R.id.rel_notif3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkbox_notif3.setChecked(!checkbox_notif3.isChecked());
            }
        });

        findViewById(R.id.rel_notif4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkbox_notif4.setChecked(!checkbox_notif4.isChecked());
            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                D_ClearNotifs.this.dismiss();
            }
        });


        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent when no box is checked. A long toast asks for a choice, and the
                // dialog stays open.
                if (!checkbox_notif1.isChecked()
                        && !checkbox_notif2.isChecked()
                        && !checkbox_notif3.isChecked()
                        && !checkbox_notif4.isChecked()) {
                    PapillonUtils.showLongToast(owner, "لطفا یکی از گزینه ها را انتخاب کنید");
                } else {
                    new ClearNotifsTask(owner, D_ClearNotifs.this, checkbox_notif1,
                            checkbox_notif2, checkbox_notif3, checkbox_notif4).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

    }

    /**
     * A static nested task, so it reaches the activity, the dialog and the checkboxes only through
     * the fields set in its constructor.
     */
    private static class ClearNotifsTask extends AsyncTask<Void, Void, String> {
        private Ac_Notifications activity;
        private CheckBox checkbox_notif1;
        private CheckBox checkbox_notif2;
        private CheckBox checkbox_notif3;
        private CheckBox checkbox_notif4;
        ProgressDialog progressDialog;
        D_ClearNotifs dialog;
        /**
         * Starts true and is cleared on every failure path in doInBackground. showResult reads it
         * on the UI thread after the task finishes.
         */
        boolean success = true;
        /**
         * Text supplied by the server. It stays null if the request throws before the message is
         * read, and showResult uses that null to pick the fallback.
         */
        String message;

        ClearNotifsTask(Ac_Notifications activity, D_ClearNotifs dialog, CheckBox checkbox_notif1,
                        CheckBox checkbox_notif2, CheckBox checkbox_notif3, CheckBox checkbox_notif4) {
            this.activity = activity;
            this.dialog = dialog;
            this.checkbox_notif1 = checkbox_notif1;
            this.checkbox_notif2 = checkbox_notif2;
            this.checkbox_notif3 = checkbox_notif3;
            this.checkbox_notif4 = checkbox_notif4;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("لطفا صبر کنید ...");
            progressDialog.setIndeterminate(true);
            // The spinner cannot be cancelled, so the user cannot dismiss it while the request
            // runs. showResult dismisses it on both outcomes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                HashMap<String, String> vars = new HashMap<>();
                vars.put("hid", UserFunction.getUserHID(activity));
                vars.put("token", UserFunction.getUserToken(activity));
                // Each checkbox maps to its own notifN field, as "1" when checked and "0"
                // otherwise, read when the task runs.
                vars.put("notif1", checkbox_notif1.isChecked() ? "1" : "0");
                vars.put("notif2", checkbox_notif2.isChecked() ? "1" : "0");
                vars.put("notif3", checkbox_notif3.isChecked() ? "1" : "0");
                vars.put("notif4", checkbox_notif4.isChecked() ? "1" : "0");
                JSONObject jo = JSONParser.get("https://api.service.example/410/op/clear-notifications", vars, false, activity);
                // This local shadows the field, which is why the field is written as this.success
                // below. Any value other than 1 counts as failure, but the message is still kept
                // for display.
                int success = jo.getInt("success");
                message = jo.getString("message");
                if (success != 1) {
                    this.success = false;
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                this.success = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected void showResult(String image_result) {
            // On success the list is refreshed before the toast and the dialog is dismissed. On
            // failure the dialog stays open so the user can try again.
            if (success) {
                this.activity.refreshFromClearNotifDialog();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                dialog.dismiss();
            } else {
                if (message != null)
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                else
                    Ac_Splash.showProblem(activity);
            }
            progressDialog.dismiss();
        }
    }
}
