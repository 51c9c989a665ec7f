/*
 * Runs a sign-up dialog with a phone mode and an email mode that share the name, username and
 * password fields. Tapping register checks connectivity and validates the inputs. Email mode posts
 * one registration request and logs the user in from its reply. Phone mode asks the user to
 * confirm the number, posts a registration that returns an hid and a retry time, then flips to a
 * code-entry page where a verify request logs the user in. The tasks share the dialog's hid,
 * retryTime and resendTimer fields, and a successful login refreshes the host's menu header and
 * fragment, closes the dialog and shows the server's message.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.firebase.perf.metrics.Trace;

import ir.zendatia.papillon.papillonsmsbank.Ac_UP;
import ir.zendatia.papillon.papillonsmsbank.Frag_PostList;
import ir.zendatia.papillon.papillonsmsbank.Frag_Users;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.MenuInit;
import ir.zendatia.papillon.papillonsmsbank.MyFirebaseMessagingService;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;
import ir.zendatia.papillon.papillonsmsbank.util.OnCountryCodeChosen;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Dialog owning both the registration form and the code-verification page. Its background tasks
 * write shared fields such as hid and retryTime, which later tasks and the countdown read.
 */
class RegisterDialog extends Dialog {
    /**
     * Phone mode is 1 and the email tab sets mode to MODE_PHONE + 1, so any value other than 1
     * means email in validateInputs and in the register click handler.
     */
    private static int MODE_PHONE = 1;
    public Activity activity;

    private int mode = MODE_PHONE;
    /**
     * The countdown that keeps the resend button disabled. It is replaced after each successful
     * registration or resend, and only the current instance is cancelled when verification
     * succeeds.
     */
    private CountDownTimer resendTimer;
    private LinearLayout loadingLayout, verifyLoadingLayout;
    private TextView errorView, verifyErrorView, resendButton,
            registerButton, checkCodeButton, countryCodeView;
    private EditText verifyCodeInput;
    private EditText nameInput;
    private EditText passwordInput;
    private EditText usernameInput;
    private EditText emailInput;
    private EditText phoneInput;
    /**
     * Sent as the country_code parameter with phone registration and resend. The dialog starts at
     * 98 with the matching label until the country chooser replaces both.
     */
    private int countryCode = 98;
    private String countryLabel = "IR +98";
    private String infoMessage;
    /**
     * Set from the phone registration reply on a worker thread and read by the resend and verify
     * tasks. Until a phone registration succeeds, it is still null when those tasks send it.
     */
    private String hid;
    /**
     * Countdown length in seconds, overwritten from the server's retry_time after a successful
     * registration or resend. The default of 120 gives a 120000 ms timer.
     */
    private int retryTime = 120;
    private Frag_PostList postList;
    private MenuInit menu;
    private Frag_Users usersFragment;
    /**
     * Performance trace started when the dialog is created and stopped only after a successful
     * phone verification or email registration. Closing the dialog any other way leaves it
     * running.
     */
    private Trace performanceTrace;

    /**
     * Keeps the host activity and its optional menu and fragments. After login, updateMenuUserInfo
     * uses menu if it is non-null and otherwise updates the activity's menu views directly, and it
     * notifies postList, or usersFragment if postList is null.
     */
    RegisterDialog(Activity activity, MenuInit menu, Frag_PostList postList, Frag_Users usersFragment) {
        super(activity);
        this.activity = activity;
        this.menu = menu;
        this.postList = postList;
        this.usersFragment = usersFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the window rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_r);

        // Sizes the dialog to 90% of the screen width, unless that would exceed 90% of the height,
        // as in landscape, where 55% of the width is used. For 1080x1920 the width is 972; for
        // 1920x1080, 1728 exceeds 972, so the width is 1056.
        DisplayMetrics d = activity.getResources().getDisplayMetrics();
        int aw = (int) (d.widthPixels * 0.9);
        if (aw > (int) (d.heightPixels * 0.9))
            aw = (int) (d.widthPixels * .55);
        if (this.getWindow() != null)
            this.getWindow().setLayout(aw, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        verifyLoadingLayout = (LinearLayout) findViewById(R.id.ll_loading_verify);
        setupViews();
        performanceTrace = Helper.startPerformanceMonitoring("sign_up");
    }

    /**
     * Binds the form views, applies the app typeface, makes the start of the rules text a link,
     * and wires the register and country-code buttons. The verification-page views are set up at
     * the end.
     */
    private void setupViews() {
        Typeface tf = Helper.getFontTypeFace(activity);
        setupModeTabs(tf);
        errorView = (TextView) findViewById(R.id.reg_tv_error);
        TextView rules = (TextView) findViewById(R.id.reg_tv_rules);
        emailInput = (EditText) findViewById(R.id.reg_et_email);
        nameInput = (EditText) findViewById(R.id.reg_et_name);
        passwordInput = (EditText) findViewById(R.id.reg_et_password);
        usernameInput = (EditText) findViewById(R.id.reg_et_username);
        registerButton = (TextView) findViewById(R.id.reg_tv_register);
        countryCodeView = (TextView) findViewById(R.id.tv_country_code);
        phoneInput = (EditText) findViewById(R.id.reg_et_phone);
        errorView.setTypeface(tf);
        rules.setTypeface(tf);
        emailInput.setTypeface(tf);
        nameInput.setTypeface(tf);
        nameInput.setTypeface(tf);
        passwordInput.setTypeface(tf);
        usernameInput.setTypeface(tf);
        registerButton.setTypeface(tf);
        countryCodeView.setTypeface(tf);
        phoneInput.setTypeface(tf);

        // A ClickableSpan only receives taps when the TextView has LinkMovementMethod. Without it,
        // the terms link would be inert.
        rules.setMovementMethod(LinkMovementMethod.getInstance());
        rules.setText("قوانین را می پذیرم", TextView.BufferType.SPANNABLE);

        Spannable spans = (Spannable) rules.getText();

        // Only characters 0 to 6 of the rules text open the terms page in a browser. Changing the
        // text means adjusting these offsets, or setSpan throws if they pass its length.
        spans.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.service.example/pub/terms/android/")));
            }
        }, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The && short-circuits, so validation and its error messages run only when
                // NetUtil reports a connection.
                if ( NetUtil.isConnected_ShowToast(activity) && validateInputs()) {
                    errorView.setText("");
                    // Phone mode does not call the server directly. showPhoneConfirmation starts
                    // RegisterMobileTask only after the user confirms the number.
                    if (mode == MODE_PHONE) {
                        showPhoneConfirmation(phoneInput.getText().toString());
                    }
                    //email
                    else {
                        RegisterEmailTask t = new RegisterEmailTask();
                        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The country picker reports its choice through the OnCountryCodeChosen listener.
                // The listener is attached, and the dialog shown, only if the picker has a window.
                CountryChooserDialog d = new CountryChooserDialog(activity, false);
                if (d.getWindow() != null) {
                    d.setListener(new OnCountryCodeChosen() {
                        @Override
                        public void onChoose(HashMap<String, String> map) {
                            try {
                                // The chosen map's code is parsed as an int. If parsing throws,
                                // the exception is only logged and the previous country code and
                                // label stay in place.
                                setCountryCode(Integer.parseInt(map.get("code")), map.get("short_name_code"));
                            } catch (Exception ex) {
                                PapillonUtils.printStackTrace(ex);
                            }
                        }
                    });
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    d.show();
                }
            }
        });
        setupVerifyViews(tf);
    }


    private void setCountryCode(int code, String label) {
        countryCode = code;
        countryLabel = label;
        countryCodeView.setText(label);
    }

    /**
     * Wires the code-entry page. The check button refuses an input that is blank after removing
     * spaces and otherwise starts VerifyMobileTask, which sends the typed code together with the
     * stored hid.
     */
    private void setupVerifyViews(Typeface tf) {
        verifyErrorView = (TextView) findViewById(R.id.tv_verify_error);
        verifyCodeInput = (EditText) findViewById(R.id.et_verify_code);
        checkCodeButton = (TextView) findViewById(R.id.tv_check_code);
        resendButton = (TextView) findViewById(R.id.tv_verify_retry);
        verifyErrorView.setTypeface(tf);
        verifyCodeInput.setTypeface(tf);
        checkCodeButton.setTypeface(tf);
        resendButton.setTypeface(tf);

        checkCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( NetUtil.isConnected_ShowToast(activity)) {
                    if (verifyCodeInput.getText().toString().replace(" ", "").equals("")) {
                        verifyErrorView.setText("لطفا کد فعال سازی را وارد نمایید");
                        return;
                    }
                    new VerifyMobileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Builds the resend label with a minutes:seconds countdown, each part passed through
     * Helper.number2farsi. For 95000 ms the parts are 1 and 35; seconds are not zero-padded, so
     * 65000 ms gives 1 and 5.
     */
    private String formatResendLabel(long millis) {
        return "ارسال مجدد (" + Helper.number2farsi((int) (millis / (1000 * 60))) + ":" + Helper.number2farsi((int) ((millis / 1000) % 60)) + ")";

    }

    /**
     * Asks the server to send the verification code again for the current mobile number and hid.
     * On success it restarts the countdown with the returned retry_time.
     */
    private class ResendCodeTask extends AsyncTask<String, Void, String> {
        boolean success = true;
        String message;

        /**
         * Copies of the UI values taken in onPreExecute on the main thread, so the worker thread
         * never reads the views.
         */
        String countryCode;
        String mobile;

        @Override
        protected String doInBackground(String... params) {
            return postResendCode(params);

        }

        @Override
        protected void onPostExecute(String result) {
            onPostResendCode(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the listener here prevents a second resend from starting while this one is
            // in flight.
            verifyLoadingLayout.setVisibility(View.VISIBLE);
            resendButton.setOnClickListener(null);
            mobile = phoneInput.getText().toString();
            countryCode = "" + RegisterDialog.this.countryCode;

        }


        /**
         * Runs on the worker thread through doInBackground. Any exception, including a reply
         * missing success or message, leaves success false and message possibly null, which
         * onPostResendCode replaces with a generic text.
         */
        protected String postResendCode(String... params) {
            try {
                HashMap<String, String> d = new HashMap<>();
                d.put("mobile", mobile);
                d.put("country_code", countryCode);
                d.put("hid", hid);

                JSONObject resendJson = JSONParser.post("https://api.service.example/410/auth/resend-code", d, activity);
                int success = resendJson.getInt("success");
                message = resendJson.getString("message");
                if (success != 1) {
                    this.success = false;
                    //failed
                } else {
                    // Written from the worker thread. onPostResendCode reads this value on the
                    // main thread to size the new countdown.
                    retryTime = resendJson.getInt("retry_time");
                }
            } catch (Exception ex) {

                PapillonUtils.printStackTrace(ex);
                this.success = false;
            }
            return null;
        }

        /**
         * Runs on the main thread. Success shows the server message, greys out the resend button
         * and counts down retryTime seconds before re-enabling it. Failure shows the error in red
         * and re-enables resend at once.
         */
        protected void onPostResendCode(String result) {
            super.onPostExecute(result);
            if (success) {
                infoMessage = message;
                resendButton.setOnClickListener(null);
                resendButton.setTextColor(Color.parseColor("#808080"));
                verifyErrorView.setText(infoMessage);
                // Ticks once per second for retryTime * 1000 ms. For example, a retry_time of 60
                // updates the label 60 times, then onFinish turns the button blue again and
                // attaches a new ResendCodeTask starter.
                resendTimer = new CountDownTimer(retryTime * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {
                            resendButton.setText(formatResendLabel(millisUntilFinished));
                        } catch (Exception ex) {
                            PapillonUtils.printStackTrace(ex);
                        }
                    }

                    @Override
                    public void onFinish() {
                        try {
                            resendButton.setText("ارسال مجدد");
                            resendButton.setTextColor(Color.parseColor("#2980b9"));
                            resendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new ResendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        } catch (Exception ex) {
                            PapillonUtils.printStackTrace(ex);
                        }
                    }
                }.start();
            } else {
                if (message == null) {
                    message = "مشکلی پیش آمده است.";
                }
                verifyErrorView.setVisibility(View.VISIBLE);
                verifyErrorView.setText(message);
                // After a failure the button becomes clickable again immediately, with no
                // countdown.
                resendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ResendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                verifyErrorView.setTextColor(Color.parseColor("#ec5c4d"));
            }
            verifyLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the stored hid and the typed code. If the server accepts them, the user is logged in
     * locally from the returned hid, token, mobile and name.
     */
    private class VerifyMobileTask extends AsyncTask<String, Void, String> {
        boolean success = true;
        String message;

        String code;

        @Override
        protected String doInBackground(String... params) {
            return postVerifyCode(params);

        }

        @Override
        protected void onPostExecute(String result) {
            onPostVerifyCode(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The check button is hidden while the request runs, to prevent duplicate submissions,
            // and comes back only on failure. On success the dialog is dismissed instead.
            checkCodeButton.setVisibility(View.GONE);
            verifyLoadingLayout.setVisibility(View.VISIBLE);
            code = verifyCodeInput.getText().toString();
        }


        /**
         * A server success of 1 is not enough on its own. If UserFunction.loginUser returns false,
         * the task reports failure with a generic message.
         */
        protected String postVerifyCode(String... params) {
            try {
                HashMap<String, String> d = new HashMap<>();
                d.put("hid", hid);
                d.put("code", code);
                JSONObject verifyJson = JSONParser.post("https://api.service.example/410/auth/verify-mobile", d, activity);
                int success = verifyJson.getInt("success");
                message = verifyJson.getString("message");
                if (success != 1) {
                    this.success = false;
                    //failed
                } else {
                    String hid = verifyJson.getString("hid");
                    String token = verifyJson.getString("token");
                    String mobile = verifyJson.getString("mobile");
                    String name = verifyJson.getString("name");
                    if (!UserFunction.loginUser(activity, name, "", mobile, null, hid, token, "-1", "4175A6")) {
                        this.success = false;
                        message = "مشکلی پیش آمده است.";
                    }
                }
            } catch (Exception ex) {

                PapillonUtils.printStackTrace(ex);
                this.success = false;
            }
            return null;
        }

        /**
         * On success it refreshes the menu and fragments, cancels the pending resend countdown so
         * it cannot touch the dismissed views, closes the dialog, ends the trace and shows the
         * server message. On failure the check button reappears with the error in red.
         */
        protected void onPostVerifyCode(String result) {
            super.onPostExecute(result);
            if (success) {
                updateMenuUserInfo();
                if (resendTimer != null) {
                    resendTimer.cancel();
                }
                dismiss();
                Helper.stopPerformanceMonitoring(performanceTrace);
                D_Message d = new D_Message(activity, message, "ثبت نام",false);
                if (d.getWindow() != null) {
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    d.show();
                }
            } else {
                if (message == null) {
                    message = "مشکلی پیش آمده است.";
                }
                checkCodeButton.setVisibility(View.VISIBLE);
                verifyErrorView.setText(message);
                verifyErrorView.setTextColor(Color.parseColor("#ec5c4d"));
            }
            verifyLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the host activity's result as RESULT_OK and updates its menu header. It then notifies
     * at most one of the two fragments, preferring postList when both are present.
     */
    private void updateMenuUserInfo() {
        activity.setResult(Activity.RESULT_OK);
        if (menu != null) {
            menu.updateUserInfos();
        } else {
            try {
                // Without a MenuInit, the header views are rewritten directly from the activity.
                // Any exception here is ignored, so a layout without those views does not block
                // the rest of the login handling.
                refreshMenuUserArea();
            } catch (Exception ex) {
            }
        }
        if (postList != null)
            postList.onLoggedIn();
        else if (usersFragment != null)
            usersFragment.onLoggedIn();
    }

    /**
     * Shows the entered number for confirmation. Only the positive button starts
     * RegisterMobileTask; the negative button just closes the alert.
     */
    private void showPhoneConfirmation(String number) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage("آیا شماره " + number + " صحیح است؟");
        b.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RegisterMobileTask r = new RegisterMobileTask();
                r.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        b.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        b.show();
    }

    /**
     * First step of phone sign-up. It posts the form together with the push registration id and
     * country code, and on success stores the hid and retry time, then moves to the code-entry
     * page.
     */
    private class RegisterMobileTask extends AsyncTask<String, Void, String> {
        boolean success = true;
        String message;

        String name, username, password, phone, fcmId, countryCode;

        @Override
        protected String doInBackground(String... params) {
            return postRegisterMobile(params);

        }

        @Override
        protected void onPostExecute(String result) {
            onPostRegisterMobile(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading view and hides the register button until onPostRegisterMobile
            // restores them.
            loadingLayout.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.GONE);
            name = nameInput.getText().toString();
            username = usernameInput.getText().toString();
            phone = phoneInput.getText().toString();
            password = passwordInput.getText().toString();
            // The push registration id is read on the main thread alongside the form values and
            // sent as fcm_regid.
            fcmId = MyFirebaseMessagingService.getFcmRegistrationId(activity);
            countryCode = "" + RegisterDialog.this.countryCode;
        }


        /**
         * Runs on the worker thread. It does not log the user in; the reply only supplies the hid
         * and retry time that the verify and resend steps need.
         */
        protected String postRegisterMobile(String... params) {
            try {
                HashMap<String, String> d = new HashMap<String, String>();
                d.put("name", name);
                d.put("username", username);
                d.put("password", password);
                d.put("fcm_regid", fcmId);
                d.put("mobile", phone);
                d.put("country_code", countryCode);
                JSONObject userJson = JSONParser.post("https://api.service.example/410/auth/register-with-mobile", d, activity);
                int success = userJson.getInt("success");
                message = userJson.getString("message");
                if (success != 1) {
                    this.success = false;
                    //failed
                } else {
                    // Stored on the dialog rather than the task, because the later ResendCodeTask
                    // and VerifyMobileTask instances read it from there.
                    hid = userJson.getString("hid");
                    retryTime = userJson.getInt("retry_time");
                }
            } catch (Exception ex) {

                PapillonUtils.printStackTrace(ex);
                this.success = false;
            }
            return null;
        }

        /**
         * On success it starts the resend countdown and slides the verification flipper forward to
         * the code page. On failure the register button returns and the error appears under the
         * form.
         */
        protected void onPostRegisterMobile(String result) {
            super.onPostExecute(result);
            if (success) {
                infoMessage = message;
                ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper_verify_mobile);
                resendButton.setOnClickListener(null);
                resendButton.setTextColor(Color.parseColor("#808080"));
                verifyErrorView.setText(infoMessage);
                // Same countdown as after a resend: the button stays grey and unclickable for
                // retryTime seconds, then offers a new ResendCodeTask.
                resendTimer = new CountDownTimer(retryTime * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {
                            resendButton.setText(formatResendLabel(millisUntilFinished));
                        } catch (Exception ex) {
                            PapillonUtils.printStackTrace(ex);
                        }
                    }

                    @Override
                    public void onFinish() {
                        try {
                            resendButton.setText("ارسال مجدد");
                            resendButton.setTextColor(Color.parseColor("#2980b9"));
                            resendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new ResendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        } catch (Exception ex) {
                            PapillonUtils.printStackTrace(ex);
                        }
                    }
                }.start();
                // The check skips the slide when child 1, the code page, is already displayed.
                // This can happen when registration succeeds again while that page is showing.
                if (flipper.getDisplayedChild() != 1) {
                    flipper.setInAnimation(activity, R.anim.slide_in_right);
                    flipper.setOutAnimation(activity, R.anim.slide_out_left);
                    flipper.showNext();
                }
            } else {
                if (message == null) {
                    message = "مشکلی پیش آمده است.";
                }
                registerButton.setVisibility(View.VISIBLE);
                errorView.setText(message);
            }
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Single-step email sign-up. A successful reply carries the hid and token directly, so the
     * user is logged in without a verification page.
     */
    private class RegisterEmailTask extends AsyncTask<String, Void, String> {
        boolean success = true;
        String message;

        String name, username, password, fcmId, email;

        @Override
        protected String doInBackground(String... params) {
            return postRegisterEmail(params);

        }

        @Override
        protected void onPostExecute(String result) {
            onPostRegisterEmail(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.GONE);
            name = nameInput.getText().toString();
            username = usernameInput.getText().toString();
            email = emailInput.getText().toString();
            password = passwordInput.getText().toString();
            fcmId = MyFirebaseMessagingService.getFcmRegistrationId(activity);
        }


        /**
         * Runs on the worker thread. Success requires both a server success of 1 and
         * UserFunction.loginUser returning true; if login fails, the server's own message is kept
         * for display.
         */
        protected String postRegisterEmail(String... params) {
            try {
                HashMap<String, String> d = new HashMap<String, String>();
                d.put("name", name);
                d.put("email", email);
                d.put("username", username);
                d.put("password", password);
                d.put("fcm_regid", fcmId);
                JSONObject userJson = JSONParser.post("https://api.service.example/410/auth/register-with-email", d, activity);
                int success = userJson.getInt("success");
                message = userJson.getString("message");
                if (success != 1) {
                    this.success = false;
                    //failed
                } else {
                    String hid = userJson.getString("hid");
                    String token = userJson.getString("token");
                    if (!UserFunction.loginUser(activity, name, "", null, email, hid, token, "-1", "4175A6")) {
                        this.success = false;
                    }
                }
            } catch (Exception ex) {

                PapillonUtils.printStackTrace(ex);
                this.success = false;
            }
            return null;
        }

        /**
         * On success it refreshes the menu and fragment, closes the dialog, stops the trace and
         * shows the server message. On failure the register button returns with the error text.
         */
        protected void onPostRegisterEmail(String result) {
            super.onPostExecute(result);
            if (success) {
                updateMenuUserInfo();
                dismiss();
                Helper.stopPerformanceMonitoring(performanceTrace);
                D_Message d = new D_Message(activity, message, "ثبت نام",false);
                if (d.getWindow() != null) {
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    d.show();
                }
            } else {
                if (message == null) {
                    message = "مشکلی پیش آمده است.";
                }
                registerButton.setVisibility(View.VISIBLE);
                errorView.setText(message);
            }
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the phone and email tabs to the form flipper, in which child 0 holds the phone field
     * and child 1 the email field. Each tab also switches mode and swaps the two tabs' highlight
     * colours.
     */
    private void setupModeTabs(Typeface tf) {
        final TextView phone = (TextView) findViewById(R.id.type_phone);
        final TextView email = (TextView) findViewById(R.id.type_email);
        phone.setTypeface(tf);
        email.setTypeface(tf);
        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper_phone_mail);

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With two children, showNext from child 1 wraps around to child 0, the phone
                // page. The guard makes a tap on the already-active tab do nothing.
                if (flipper.getDisplayedChild() != 0) {
                    mode = MODE_PHONE;
                    flipper.setInAnimation(activity, R.anim.slide_in_right);
                    flipper.setOutAnimation(activity, R.anim.slide_out_left);
                    flipper.showNext();
                    phone.setBackgroundColor(Color.parseColor("#ffffff"));
                    phone.setTextColor(Color.parseColor("#414042"));
                    email.setBackgroundColor(Color.parseColor("#f1f2f2"));
                    email.setTextColor(Color.parseColor("#a7a9ac"));
                }
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showPrevious from child 0 wraps around to child 1, the email page. The slide
                // animations mirror the phone tab's direction.
                if (flipper.getDisplayedChild() != 1) {
                    mode = MODE_PHONE + 1;
                    flipper.setInAnimation(activity, R.anim.slide_in_left);
                    flipper.setOutAnimation(activity, R.anim.slide_out_right);
                    flipper.showPrevious();
                    email.setBackgroundColor(Color.parseColor("#ffffff"));
                    email.setTextColor(Color.parseColor("#414042"));
                    phone.setBackgroundColor(Color.parseColor("#f1f2f2"));
                    phone.setTextColor(Color.parseColor("#a7a9ac"));
                }
            }
        });
    }

    /**
     * Checks the inputs in a fixed order: terms accepted, name, password, username present,
     * username length, then the phone or email field depending on mode. The first failure writes
     * its message to errorView and returns false.
     */
    private boolean validateInputs() {
        CheckBox c = (CheckBox) findViewById(R.id.checkBox1);
        if (!c.isChecked()) {
            errorView.setText("قوانین پذیرفته نشده است");
            return false;
        }
        // The blank checks strip only ordinary spaces, so an input made of other whitespace
        // characters, such as tabs, passes.
        if (nameInput.getText().toString().replace(" ", "").equals("")) {
            errorView.setText("لطفا نام خود را وارد کنید");
            return false;
        }
        if (passwordInput.getText().toString().replace(" ", "").equals("")) {
            errorView.setText("لطفا رمز خود را وارد کنید");
            return false;
        }
        if (usernameInput.getText().toString().replace(" ", "").equals("")) {
            errorView.setText("لطفا نام کاربری را وارد نمایید");
            return false;
        }
        // The length limits count the raw text, spaces included. "a b" has length 3 and passes,
        // while 21 characters fail the maximum of 20.
        if (usernameInput.getText().toString().length() < 3) {
            errorView.setText("نام کاربری باید بیشتر از ۲ حرف باشد");
            return false;
        }
        if (usernameInput.getText().toString().length() > 20) {
            errorView.setText("نام کاربری طولانی است.");
            return false;
        }
        if (mode == MODE_PHONE) {
            if (phoneInput.getText().toString().replace(" ", "").equals("")) {
                errorView.setText("لطفا شماره موبایل خود را وارد کنید");
                return false;
            }

        } else {
            if (emailInput.getText().toString().replace(" ", "").equals("")) {
                errorView.setText("لطفا ایمیل خود را وارد کنید");
                return false;
            }

            // Email mode also requires Helper.isEmailValid. The phone number is only checked for
            // being non-blank.
            if (!Helper.isEmailValid(emailInput.getText().toString())) {
                errorView.setText("لطفا ایمیل خود را صحیح وارد کنید");
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites the activity's menu header from the stored user data. It is used when no MenuInit
     * was passed in, and its caller ignores any exception it throws.
     */
    private void refreshMenuUserArea() {
        TextView tv_user_field = (TextView) activity.findViewById(R.id.menu_tv_user_name);
        TextView tv_user_mail = (TextView) activity.findViewById(R.id.menu_tv_user_mail);
        ImageView ib_user_image = (ImageView) activity.findViewById(R.id.menu_img_user_pic);
        try {
            // Applies the stored user colour as a hex background. Any parse or lookup error is
            // ignored and leaves the previous background.
            activity.findViewById(R.id.menu_user_area).setBackgroundColor(Color.parseColor("#" + UserFunction.getUserColor(activity)));
        } catch (Exception ex) {
        }

        // The menu header shows either the guest state, opening LoginPromptDialog on tap, or the signed-in
        // user, opening Ac_UP with the stored profile fields.
        if (!UserFunction.isUserLoggedIn(activity)) {
            tv_user_mail.setText("ثبت نام / ورود");
            tv_user_field.setText(UserFunction.getUserDisplayName(activity));
            ib_user_image.setImageResource(R.drawable.guestuser);
            activity.findViewById(R.id.menu_user_area_fr).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginPromptDialog d = new LoginPromptDialog(activity, "");
                    if (d.getWindow() != null) {
                        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        d.show();
                    }
                }
            });
        } else {
            tv_user_mail.setText(UserFunction.getUserMail(activity));
            tv_user_field.setText(UserFunction.getUserDisplayName(activity));
            activity.findViewById(R.id.menu_user_area_fr).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent z = new Intent(activity, Ac_UP.class);
                    z.putExtra("name", UserFunction.getUserDisplayName(activity));
                    z.putExtra("hid", UserFunction.getUserHID(activity));
                    z.putExtra("pic_url", UserFunction.getUserPicUrl(activity));
                    z.putExtra("color", UserFunction.getUserColor(activity));
                    activity.startActivity(z);
                }
            });
            // The profile picture is loaded only for a logged-in user; the guest branch sets a
            // fixed image instead.
            ImageLoader.LoadMyProfileImage(activity, ib_user_image);
        }
    }
}
