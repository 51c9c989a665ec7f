/*
 * Tells the user that an account contact is not yet confirmed and offers three actions. The change
 * button opens ChangeMobileDialog when mobileConfirmed is true and ChangeProfileDialog otherwise.
 * The resend button works only when showResend is true. It either opens D_ConfirmMobile with the
 * stored mobile number split into a country code and a number, or runs ResendMailTask to ask the
 * server to send the confirmation mail again. Every path that opens another dialog also dismisses
 * this one, while a failed mail request leaves it open.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;

import java.util.HashMap;

import org.json.JSONObject;

public class D_NotConfirmed extends Dialog {


    public Activity activity;
    private String title;
    private String message;
    private String changeButtonText;
    private boolean mobileConfirmed;
    private boolean showResend;


    /**
     * The caller supplies the title, the message and the change button's text. The two flags
     * decide which branch the change and resend buttons take.
     */
    public D_NotConfirmed(Activity a, String title, String message, String changeButtonText, boolean mobileConfirmed, boolean showResend) {
        super(a);
        this.activity = a;
        this.title = title;
        this.message = message;
        this.changeButtonText = changeButtonText;
        this.mobileConfirmed = mobileConfirmed;
        this.showResend = showResend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_notconfirmed);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.9);
        // The width is 90% of the screen width, or 55% of it when 90% of the width exceeds 90% of
        // the height, as in landscape.
        if (width > (int) (metrics.heightPixels * 0.9))
            width = (int) (metrics.widthPixels * 0.55);

        if (getWindow() != null)
            getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

        Typeface tf = Helper.getFontTypeFace(activity);

        TextView title1 = findViewById(R.id.tv_title);
        title1.setTypeface(tf);
        title1.setText(title);

        TextView message1 = findViewById(R.id.tv_message);
        message1.setTypeface(tf);
        message1.setText(message);

        TextView sendagain = findViewById(R.id.tv_sendagain);
        sendagain.setTypeface(tf);

        TextView change = findViewById(R.id.tv_change);
        change.setTypeface(tf);
        change.setText(changeButtonText);

        TextView cancel = findViewById(R.id.tv_cancel);
        cancel.setTypeface(tf);
        cancel.setTypeface(tf);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D_NotConfirmed.this.dismiss();
            }
        });


        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch shows the next dialog only if that dialog has a window, but
                // dismisses this one in every case.
                if (mobileConfirmed) {//change mobile
                    ChangeMobileDialog dialog = new ChangeMobileDialog(activity);
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.show();
                    }
                    D_NotConfirmed.this.dismiss();
                } else {
                    //change email
                    ChangeProfileDialog dialog = new ChangeProfileDialog(activity, 4);
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.show();
                    }
                    D_NotConfirmed.this.dismiss();
                }
            }
        });


        // Without resend, the button gets no listener and its text is cleared, so it stays in the
        // layout but shows nothing.
        if (showResend)
            sendagain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mobileConfirmed) {//send mobile confirm code

                        // The stored mobile may be missing, either as null or as the literal text
                        // "null". In both cases the user only sees a toast and this dialog stays
                        // open.
                        if (UserFunction.getUserMobile(activity) == null || UserFunction.getUserMobile(activity).equals("null"))
                            PapillonUtils.showLongToast(activity, "شماره ای در دستگاه شما ثبت نشده است");
                        else {
                            String mobileArr = UserFunction.getUserMobile(activity);
                            // The stored value is read as "code;number". For example, "1;5550100"
                            // gives mobile "5550100" and cco 1. With no ";", indexOf returns -1,
                            // so mobile becomes the whole string. The call substring(0, -1) then
                            // throws, the exception is caught, and cco stays at 98.
                            String mobile = mobileArr.substring(mobileArr.indexOf(";") + 1);
                            int cco = 98;
                            try {
                                cco = Integer.parseInt(mobileArr.substring(0, mobileArr.indexOf(";")));
                            } catch (Exception e) {
                                PapillonUtils.printStackTrace(e);
                            }
                            D_ConfirmMobile dialog = new D_ConfirmMobile(activity, true, cco, mobile, "");
                            if (dialog.getWindow() != null) {
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.show();
                            }
                            D_NotConfirmed.this.dismiss();

                        }
                    } else {//send email confirm code

                        // The task runs on the thread pool executor rather than the default serial
                        // one, so it does not queue behind other AsyncTasks in the app.
                        new ResendMailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        else
            sendagain.setText("");
    }

    /**
     * Posts the user's hid and token and reports the outcome. The success field starts as true. It
     * is cleared by a server code other than 1 or by any exception, including a null response or a
     * missing key. resultMessage keeps the server's message, if one was read, for either outcome.
     */
    private class ResendMailTask extends AsyncTask<String, String, String> {

        boolean success = true;
        ProgressDialog progressDialog;
        String resultMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("لطفا صبر کنید ...");
            progressDialog.setIndeterminate(true);
            // The spinner cannot be cancelled by the user. showResult closes it on both outcomes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {

                HashMap<String, String> params = new HashMap<>();
                params.put("hid", UserFunction.getUserHID(activity));
                params.put("token", UserFunction.getUserToken(activity));

                PapillonUtils.TO_CHANGE_THINGS_INJA();

                String url = "https://api.sample-service.example/410/user/send-confrim-mail-again/";
                JSONObject json = JSONParser.post(url, params, activity);

                // This local variable shadows the field, which is why the failure below is written
                // through this.success.
                int success = json.getInt("success");
                resultMessage = json.getString("message");
                if (success != 1) {
                    this.success = false;
                }

            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                this.success = false;
            }

            // The result passed on is always null. The outcome travels through the success and
            // resultMessage fields instead.
            return null;
        }

        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * On success, shows the server message in a D_Message and closes both the spinner and this
         * dialog. On failure, shows the server message or a fallback text in a toast and closes
         * only the spinner, so the user can press resend again.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            if (success) {
                // The try covers only creating and showing D_Message, so a failure there still
                // lets both dismiss calls below run.
                try {
                    D_Message dialog = new D_Message(activity, resultMessage, "تایید ایمیل", false);
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.show();
                    }
                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }
                progressDialog.dismiss();
                D_NotConfirmed.this.dismiss();
            } else {
                if (resultMessage == null)
                    resultMessage = "مشکلی پیش آمده است.";
                Toast.makeText(activity, resultMessage, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }

    }

}
