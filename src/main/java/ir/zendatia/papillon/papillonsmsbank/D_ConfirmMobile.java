/*
 * Shows a dialog where the user confirms a changed mobile number by typing a code. VerifyTask
 * posts the entered code with the stored hid and token; on success it saves the mobile number
 * returned by the server and dismisses the dialog. ResendTask posts the mobile number and country
 * code to ask for a new code. A CountDownTimer keeps the retry control inactive for retryTime
 * seconds, then makes it start another ResendTask when clicked. With sendOnInit the first resend
 * runs as soon as the dialog is created; otherwise the countdown starts at once and
 * codeVerifyMessage is shown.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Needs an Activity because its resources give the display metrics used for sizing and it is the
 * context passed to the credential and toast helpers.
 */
public class D_ConfirmMobile extends Dialog {
    private int countryCode;
    private String mobileNumber;
    private String codeVerifyMessage;
    private Activity activity;
    boolean sendOnInit;
    private LinearLayout loadingLayout;
    private TextView errorView;
    private EditText codeInput;
    private TextView retryButton , checkButton;
    private CountDownTimer countDownTimer;
    /**
     * Countdown length in seconds before another resend is allowed; it starts at 120 and is
     * overwritten by the server's retry_time after each successful resend, so every later
     * countdown uses that value.
     */
    private int retryTime = 120;
    public  D_ConfirmMobile(Activity context ,boolean sendOnInit ,int countryCode ,String mobileNumber ,String codeVerifyMessage){
        super(context);
        this.activity = context;
        this.sendOnInit = sendOnInit;
        this.countryCode = countryCode;
        this.mobileNumber = mobileNumber;
        this.codeVerifyMessage = codeVerifyMessage;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_confirm_mobile);
        DisplayMetrics d = this.activity.getResources().getDisplayMetrics();
        // Width and height are both 90% of the screen; e.g. a 1080x1920 portrait screen gives
        // width 972 and height 1728, so the portrait width is kept.
        int width = (int)(0.9 * d.widthPixels);
        int height = (int)(0.9 * d.heightPixels);
        // landscape: use a narrower dialog
        if(width > height){
            // E.g. on a 1920x1080 screen the width 1728 exceeds the height 972, so the width
            // becomes 1056, which is 55% of 1920.
            width = (int)(0.55 * d.widthPixels);
        }
        // Only the width is fixed; the height wraps the content.
        if(this.getWindow() != null)
            this.getWindow().setLayout(width,WindowManager.LayoutParams.WRAP_CONTENT);

        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading_verify);
        // initViews must run before the branch below, because both the countdown and ResendTask
        // use retryButton and errorView.
        initViews();

        if(sendOnInit)
            new ResendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            // Clicks on retry do nothing until the timer finishes, because onFinish is what
            // installs the listener that starts a ResendTask.
            retryButton.setOnClickListener(null);
            retryButton.setTextColor(Color.parseColor("#808080"));
            errorView.setText(codeVerifyMessage);
            // Ticks once a second for retryTime seconds (120000 ms by default), and each tick
            // writes the remaining time into retryButton.
            countDownTimer = new CountDownTimer(
                    retryTime * 1000,
                    1000) {
                @Override
                public void onTick(long l) {
                    try {
                        retryButton.setText(formatCountdown(l));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        retryButton.setText("ارسال مجدد");
                        retryButton.setTextColor(Color.parseColor("#2980b9"));
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new ResendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    private  void initViews(){
        Typeface iranSans = Helper.getFontTypeFace(activity);
        errorView = ((TextView) findViewById(R.id.tv_verify_error));
        codeInput = ((EditText) findViewById(R.id.et_verify_code));
        checkButton = ((TextView) findViewById(R.id.tv_check_code));
        retryButton = ((TextView) findViewById(R.id.tv_verify_retry));

        errorView.setTypeface(iranSans);
        codeInput.setTypeface(iranSans);
        checkButton.setTypeface(iranSans);
        retryButton.setTypeface(iranSans);

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the connectivity check returns false, no verification request is started.
                if(NetUtil.isConnected_ShowToast(activity)) {
                    // Spaces are stripped only for this emptiness test, so input made only of
                    // spaces sends nothing; the text actually sent is read unchanged in
                    // onPreExecute.
                    if (codeInput.getText().toString().replace(" ", "").equals(""))
                        errorView.setText("لطفا کد فعال سازی را وارد نمایید");
                    else
                        new VerifyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }
    /**
     * Splits the remaining milliseconds into whole minutes and leftover seconds, each converted by
     * Helper.number2farsi; e.g. 95000 ms gives 1 and 35.
     */
    private String formatCountdown(long millis) {
        return "ارسال مجدد ("
                + Helper.number2farsi((int)(millis / 1000 / 60)) + ":"
                + Helper.number2farsi((int)(millis / 1000 % 60))
                + ")";
    }
    /**
     * Verifies the typed code; success and message are set on the background thread and read in
     * onPostExecute on the UI thread.
     */
    private class VerifyTask extends AsyncTask<String, String, String> {
        boolean success = true;
        String message;
        String code;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            // The code is read here on the UI thread, before doInBackground runs, so the
            // background work does not touch the EditText.
            code = codeInput.getText().toString();
        }

        protected String verifyCode(String... args) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("hid",UserFunction.getUserHID(activity));
                params.put("token",UserFunction.getUserToken(activity));
                params.put("code",code);
                JSONObject json = JSONParser.post("http://main.app-backend.example/410/user/verify-change-mobile", params);
                // Only success equal to 1 counts as verified; any other value marks failure but
                // keeps the server's message for display.
                int temp = json.getInt("success");
                message = json.getString("message");
                if(temp != 1)
                    success = false;
                else {
                    // On success the mobile number returned by the server is the one stored, not
                    // the number passed to the constructor.
                    String verifiedMobile = json.getString("mobile");
                    UserFunction.saveUserMobile(activity,verifiedMobile);
                }
            } catch (Exception e) {
                // Any exception, such as a missing key or a null response, marks failure; if
                // message was not parsed yet it stays null and onVerifyResult substitutes a
                // generic text.
                e.printStackTrace();
                success = false;
            }
            return null;
        }
        @Override
        protected String doInBackground(String... args) {
            return verifyCode(args);
        }
        @Override
        protected void onPostExecute(String s) {
            onVerifyResult(s);
        }
        protected void onVerifyResult(String s) {
            super.onPostExecute(s);
            if (success) {
                // The countdown is cancelled before dismissing so its callbacks stop updating
                // retryButton once the dialog is gone.
                if(countDownTimer != null)
                    countDownTimer.cancel();
                D_ConfirmMobile.this.dismiss();
                PapillonUtils.showLongToast(activity,message);
            } else {
                if(message == null)
                    message = "مشکلی پیش آمده است.";
                // The check button hidden in onPreExecute is shown again so the user can correct
                // the code and retry.
                checkButton.setVisibility(View.VISIBLE);
                errorView.setText(message);
                errorView.setTextColor(Color.parseColor("#ec5c4d"));
            }
            // The loading view is hidden after either outcome.
            loadingLayout.setVisibility(View.GONE);

        }
    }
    /**
     * Requests a new code; its own mobileNumber and countryCode fields copy the dialog's values in
     * onPreExecute, with countryCode turned into text, e.g. 7 becomes "7".
     */
    private class ResendTask extends AsyncTask<String, String, String> {

        boolean success = true;
        String message;
        String mobileNumber ,countryCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
            // Retry is disabled while the request runs so another tap cannot start a second resend
            // at the same time.
            retryButton.setOnClickListener(null);

            mobileNumber =  D_ConfirmMobile.this.mobileNumber;
            countryCode = "" + D_ConfirmMobile.this.countryCode;
        }

        protected String resendCode(String... args) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("mobile",mobileNumber);
                params.put("country_code",countryCode);
                params.put("hid",UserFunction.getUserHID(activity));
                params.put("token",UserFunction.getUserToken(activity));

                JSONObject json = JSONParser.post("http://main.app-backend.example/410/user/resend-change-code", params);
                int temp = json.getInt("success");
                message = json.getString("message");
                if(temp != 1)
                    success = false;
                else {
                    // The server's retry_time overwrites the dialog's retryTime, so this countdown
                    // and every later one use it.
                    retryTime = json.getInt("retry_time");
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return null;
        }

        @Override
        protected String doInBackground(String... args) {
            return resendCode(args);
        }

        @Override
        protected void onPostExecute(String s) {
            onResendResult(s);
        }

        protected void onResendResult(String s) {
            super.onPostExecute(s);
            if (success) {
                retryButton.setOnClickListener(null);
                retryButton.setTextColor(Color.parseColor("#808080"));
                errorView.setText(message);
                // Same countdown as in onCreate, but with the possibly updated retryTime; e.g.
                // retry_time 60 makes a 60000 ms timer whose label counts down from about one
                // minute.
                countDownTimer = new CountDownTimer(retryTime * 1000, 1000) {
                    @Override
                    public void onTick(long l) {
                        try {
                            retryButton.setText(formatCountdown(l));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFinish() {
                        try {
                            retryButton.setText("ارسال مجدد");
                            retryButton.setTextColor(Color.parseColor("#2980b9"));
                            retryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new ResendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

            } else {
                if(message == null)
                    message = "مشکلی پیش آمده است.";
                // On failure the retry listener is installed again with no countdown, so the user
                // can ask for a new code at once.
                errorView.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ResendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                errorView.setText(message);
                errorView.setTextColor(Color.parseColor("#ec5c4d"));
            }
            loadingLayout.setVisibility(View.GONE);

        }
    }
}
