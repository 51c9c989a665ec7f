/*
 * Shows a dialog for confirming a mobile-number change with a code sent to that number. When it
 * opens, it either asks the server to send the code right away (autoSend) or shows the given
 * message and starts a countdown, after which the retry button can be used. ResendCodeTask and
 * VerifyCodeTask read input on the UI thread in onPreExecute, post to the server in
 * doInBackground, and update the views in onPostExecute. retryTimeSeconds and countDownTimer are
 * shared: a successful resend sets the next countdown length, and a successful verify cancels the
 * running timer before dismissing.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;

import java.util.HashMap;

import org.json.JSONObject;

public class D_ConfirmMobile extends Dialog {

    private Activity activity;
    private boolean autoSend;
    private CountDownTimer countDownTimer;
    private String mobile;
    private int countryCode;
    private String message;
    /**
     * Countdown length in seconds before retry is allowed. It starts at 120 and is replaced by the
     * server's retry_time after each successful resend, so the next countdown uses the server
     * value.
     */
    private int retryTimeSeconds = 120;
    private EditText codeInput;
    private TextView checkButton;
    private TextView errorText, retryButton;
    private LinearLayout loadingView;

    /**
     * Package-private, so only classes in this dialogs package can create it. message is only
     * shown in the non-autoSend path; autoSend shows the server's reply instead.
     */
    D_ConfirmMobile(Activity activity, boolean autoSend, int countryCode, String mobile, String message) {
        super(activity);
        this.activity = activity;
        this.autoSend = autoSend;
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.message = message;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_confirm_mobile);
        DisplayMetrics displaymetrics = this.activity.getResources().getDisplayMetrics();
        // Worked example on a 1920x1080 landscape screen: width 1728 and height 972, so width is
        // greater and becomes 1056. On a 1080x1920 portrait screen the width stays 972.
        int width = (int) (displaymetrics.widthPixels * 0.9);
        int height = (int) (displaymetrics.heightPixels * 0.9);
        // narrower dialog on wide (landscape) screens
        if (width > height)
            width = (int) (displaymetrics.widthPixels * 0.55);
        // getWindow can be null for a dialog without a window, so the size is only applied when a
        // window exists.
        if (this.getWindow() != null) {
            this.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Must be found before the autoSend branch below, because ResendCodeTask.onPreExecute
        // makes this view visible straight away.
        loadingView = findViewById(R.id.ll_loading_verify);
        initViews();
        if (autoSend)
            new ResendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            // Removing the listener and greying the text keeps retry unusable until onFinish
            // attaches a new listener.
            retryButton.setOnClickListener(null);
            retryButton.setTextColor(Color.parseColor("#808080"));
            errorText.setText(message);
            // With the default 120 this runs for 120000 ms and ticks once a second. Each tick
            // rewrites the label with the time left.
            countDownTimer = new CountDownTimer(retryTimeSeconds * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        retryButton.setText(formatRetryLabel(millisUntilFinished));
                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        // At the end of the countdown the button is turned blue and wired to start
                        // a new ResendCodeTask.
                        retryButton.setText("ارسال مجدد");
                        retryButton.setTextColor(Color.parseColor("#2980b9"));
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new ResendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }
                }
            }.start();
        }
    }

    private void initViews() {
        Typeface fontTypeFace = Helper.getFontTypeFace(this.activity);

        errorText = findViewById(R.id.tv_verify_error);
        codeInput = findViewById(R.id.et_verify_code);
        checkButton = findViewById(R.id.tv_check_code);
        retryButton = findViewById(R.id.tv_verify_retry);

        errorText.setTypeface(fontTypeFace);
        codeInput.setTypeface(fontTypeFace);
        checkButton.setTypeface(fontTypeFace);
        retryButton.setTypeface(fontTypeFace);


        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verification only starts when this connectivity check returns true; otherwise
                // nothing else happens here.
                if (NetUtil.isConnected_ShowToast(activity)) {
                    // Only space characters are removed for this check, so input of nothing but
                    // spaces counts as empty. The code actually sent is read again, unstripped, in
                    // VerifyCodeTask.onPreExecute.
                    if (codeInput.getText().toString().replace(" ", "").equals("")) {
                        errorText.setText("لطفا کد فعال سازی را وارد نمایید");
                    } else {
                        new VerifyCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
    }

    /**
     * Splits milliseconds into minutes and seconds for the retry label. Example: 125400 ms gives
     * 125 s, so mins 2 and secs 5. Seconds are not zero-padded, so 5 stays one digit before
     * Helper.number2farsi converts each number.
     */
    private String formatRetryLabel(long millis) {
        long seconds = millis / 1000;
        int mins = (int) (seconds / 60);
        int secs = (int) (seconds % 60);
        return "ارسال مجدد (" + Helper.number2farsi(mins) + ":" + Helper.number2farsi(secs) + ")";
    }

    private class ResendCodeTask extends AsyncTask<String, String, String> {
        /**
         * Starts true and is set false on any failure in resendCode; showResult picks its branch
         * from this flag.
         */
        boolean success = true;
        String message;
        String mobile, countryCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
            // Clears the retry listener so the button cannot start a second request while this one
            // is running.
            retryButton.setOnClickListener(null);
            mobile = D_ConfirmMobile.this.mobile;
            // Copied on the UI thread before the background work begins; countryCode becomes a
            // String for the post map.
            countryCode = D_ConfirmMobile.this.countryCode + "";
        }

        @Override
        protected String doInBackground(String... params) {
            return resendCode(params);
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }

        /**
         * Posts the mobile, country code and the stored hid and token. A reply with success equal
         * to 1 counts as success and also provides retry_time. Any exception (network error,
         * missing key) makes success false and may leave message null. The return value is always
         * null and is not used.
         */
        protected String resendCode(String... params) {
            try {
                HashMap<String, String> postData = new HashMap<>();
                postData.put("mobile", mobile);
                postData.put("country_code", countryCode);
                postData.put("hid", UserFunction.getUserHID(activity));
                postData.put("token", UserFunction.getUserToken(activity));
                JSONObject json = JSONParser.post(
                        "https://api.service.example/410/user/resend-change-code", postData, activity);
                success = json.getInt("success") == 1;
                message = json.getString("message");
                if (success) {
                    retryTimeSeconds = json.getInt("retry_time");
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                success = false;
            }
            return null;
        }

        /**
         * On success, greys the retry button and starts a new countdown using the updated
         * retryTimeSeconds. On failure, shows the message (or a default when none arrived) in red
         * and makes retry clickable at once. The loading view is hidden in both cases.
         */
        protected void showResult(String s) {
            super.onPostExecute(s);
            if (success) {
                retryButton.setOnClickListener(null);
                retryButton.setTextColor(Color.parseColor("#808080"));
                errorText.setText(message);
                countDownTimer = new CountDownTimer(retryTimeSeconds * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {
                            retryButton.setText(formatRetryLabel(millisUntilFinished));
                        } catch (Exception e) {
                            PapillonUtils.printStackTrace(e);
                        }
                    }

                    @Override
                    public void onFinish() {
                        try {
                            retryButton.setText("ارسال مجدد");
                            retryButton.setTextColor(Color.parseColor("#2980b9"));
                            retryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new ResendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        } catch (Exception e) {
                            PapillonUtils.printStackTrace(e);
                        }
                    }
                }.start();
            } else {
                // message stays null when the request failed before the reply's message was read.
                if (message == null)
                    message = "مشکلی پیش آمده است.";
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(message);
                errorText.setTextColor(Color.parseColor("#ec5c4d"));
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ResendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
            loadingView.setVisibility(View.GONE);
        }
    }

    private class VerifyCodeTask extends AsyncTask<String, String, String> {
        boolean success = true;
        String message;
        /**
         * Read from the input on the UI thread in onPreExecute, because views must not be read
         * from doInBackground.
         */
        String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hiding the check button blocks a second submit until showResult shows it again after
            // a failure.
            checkButton.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            code = codeInput.getText().toString();
        }

        @Override
        protected String doInBackground(String... params) {
            return verifyCode(params);
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }

        /**
         * Sends the stored hid and token with the entered code. On success it saves the mobile
         * from the reply through UserFunction.setUserMobile, still on the background thread,
         * before the dialog closes. Any exception sets success to false.
         */
        protected String verifyCode(String... params) {
            try {
                HashMap<String, String> postData = new HashMap<>();
                postData.put("hid", UserFunction.getUserHID(activity));
                postData.put("token", UserFunction.getUserToken(activity));
                postData.put("code", code);
                JSONObject json = JSONParser.post(
                        "https://api.service.example/410/user/verify-change-mobile", postData, activity);
                success = json.getInt("success") == 1;
                message = json.getString("message");
                if (success) {
                    String newMobile = json.getString("mobile");
                    UserFunction.setUserMobile(activity, newMobile);
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                success = false;
            }
            return null;
        }

        protected void showResult(String s) {
            super.onPostExecute(s);
            if (success) {
                // The timer is cancelled so its callbacks stop updating retryButton after the
                // dialog is dismissed. It is null when no countdown was ever started.
                if (countDownTimer != null)
                    countDownTimer.cancel();
                D_ConfirmMobile.this.dismiss();
                // The toast uses the activity, not the dialog, so it still shows after the dismiss
                // above.
                PapillonUtils.showLongToast(activity, message);
            } else {
                if (message == null)
                    message = "مشکلی پیش آمده است.";
                checkButton.setVisibility(View.VISIBLE);
                errorText.setText(message);
                errorText.setTextColor(Color.parseColor("#ec5c4d"));
            }
            loadingView.setVisibility(View.GONE);
        }
    }
}
