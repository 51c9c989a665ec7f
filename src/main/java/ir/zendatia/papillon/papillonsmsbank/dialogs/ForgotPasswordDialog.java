/*
 * Shows a password-reset dialog where the user enters either a mobile number with a country code
 * or an email address, chosen through two tabs over a ViewFlipper. inputMode, set by the tab
 * clicks, decides which field validateInput checks and which field ResetPasswordTask reads in
 * onPreExecute. Once the connectivity and input checks pass, the task posts to the mobile or email
 * reset endpoint through JSONParser. showResult then displays the server's message, hiding the
 * form on success or restoring the send button on failure. The country code comes from a
 * CountryChooserDialog and is kept in countryCode for the next request.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.util.OnCountryCodeChosen;

import java.util.HashMap;

import org.json.JSONObject;

class ForgotPasswordDialog
        extends Dialog {
    public Activity activity;

    /**
     * Mode values compared with inputMode; phoneMode is the starting mode, matching flipper child
     * 0, which is shown first.
     */
    static int emailMode = 2;
    private static int phoneMode = 1;
    private int inputMode = phoneMode;
    /**
     * Country code sent with a mobile request; 98 until the user picks another.
     */
    private int countryCode = 98;
    private String countryLabel = "IR +98";
    private EditText emailInput;
    private EditText phoneInput;
    private TextView countryCodeView;

    ForgotPasswordDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_lp);

        // Uses 90% of the screen width, or 55% when the width exceeds the height.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.90);
        int height = (int) (metrics.heightPixels * 0.90);
        if (width > height)
            width = (int) (metrics.widthPixels * 0.55);

        if (getWindow() != null)
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        initViews();
    }

    private void initViews() {
        Typeface typeface = Helper.getFontTypeFace(activity);
        setupTabs(typeface);
        emailInput = (EditText) findViewById(R.id.lp_email);
        phoneInput = (EditText) findViewById(R.id.lp_phone);
        TextView cancelView = (TextView) findViewById(R.id.lp_cancel);
        final TextView lostPassView = (TextView) findViewById(R.id.lp_lostpass);
        final TextView epsView = (TextView) findViewById(R.id.lp_eps);
        countryCodeView = (TextView) findViewById(R.id.tv_country_code);

        lostPassView.setTypeface(typeface);
        cancelView.setTypeface(typeface);
        emailInput.setTypeface(typeface);
        epsView.setTypeface(typeface);
        phoneInput.setTypeface(typeface);
        countryCodeView.setTypeface(typeface);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        lostPassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, then the input; only after both pass is the
                // message cleared and the task started.
                if (!NetUtil.isConnected_ShowToast(activity))
                    return;

                if (!validateInput())
                    return;

                epsView.setText("");
                new ResetPasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        });

        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener and transparent background are set only when the chooser has a
                // window. A chosen code that is not an integer is logged, and the current code is
                // kept.
                CountryChooserDialog dialog = new CountryChooserDialog(activity, false);
                if (dialog.getWindow() != null) {
                    dialog.setListener(new OnCountryCodeChosen() {
                        @Override
                        public void onChoose(HashMap<String, String> data) {
                            try {
                                setCountryCode(Integer.parseInt(data.get("code")),
                                        data.get("short_name_code"));
                            } catch (Exception e) {
                                PapillonUtils.printStackTrace(e);
                            }
                        }
                    });
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }
            }
        });
    }

    /**
     * Updates the stored code, the stored label and the shown label together.
     */
    private void setCountryCode(final int code, final String shortNameCode) {
        countryCode = code;
        countryLabel = shortNameCode;
        countryCodeView.setText(shortNameCode);
    }

    /**
     * Flipper child 0 holds the phone input and child 1 the email input; each tab returns early
     * when its own child is already shown.
     */
    private void setupTabs(final Typeface typeface) {
        final TextView phoneTab = (TextView) findViewById(R.id.type_phone);
        final TextView emailTab = (TextView) findViewById(R.id.type_email);

        phoneTab.setTypeface(typeface);
        emailTab.setTypeface(typeface);

        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper_phone_mail);

        phoneTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flipper.getDisplayedChild() == 0)
                    return;

                // With two children, showNext from child 1 wraps to child 0, the phone page, and
                // the colors swap to mark the phone tab as active.
                inputMode = phoneMode;
                flipper.setInAnimation(activity, R.anim.slide_in_right);
                flipper.setOutAnimation(activity, R.anim.slide_out_left);
                flipper.showNext();
                phoneTab.setBackgroundColor(Color.parseColor("#ffffff"));
                phoneTab.setTextColor(Color.parseColor("#414042"));
                emailTab.setBackgroundColor(Color.parseColor("#f1f2f2"));
                emailTab.setTextColor(Color.parseColor("#a7a9ac"));
            }
        });

        emailTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flipper.getDisplayedChild() == 1)
                    return;

                // showPrevious from child 0 wraps to the last child, 1, the email page.
                inputMode = emailMode;
                flipper.setInAnimation(activity, R.anim.slide_in_left);
                flipper.setOutAnimation(activity, R.anim.slide_out_right);
                flipper.showPrevious();
                emailTab.setBackgroundColor(Color.parseColor("#ffffff"));
                emailTab.setTextColor(Color.parseColor("#414042"));
                phoneTab.setBackgroundColor(Color.parseColor("#f1f2f2"));
                phoneTab.setTextColor(Color.parseColor("#a7a9ac"));
            }
        });

    }

    /**
     * Checks only the field for the current mode and writes any error to lp_eps. A phone number
     * only has to be non-blank once spaces are removed; an email must also pass
     * Helper.isEmailValid. Hides the message and returns true when the check passes.
     */
    private boolean validateInput() {
        final TextView epsView = (TextView) findViewById(R.id.lp_eps);
        String input;

        if (inputMode == phoneMode) {
            input = phoneInput.getText().toString();

            // Only spaces are stripped, so "  " counts as empty while a tab or newline does not.
            if (input.replace(" ", "").equals("")) {
                epsView.setText("لطفا شماره موبایل خود را وارد کنید");
                epsView.setVisibility(View.VISIBLE);
                return false;
            }
        } else {
            input = emailInput.getText().toString();

            if (input.replace(" ", "").equals("")) {
                epsView.setText("لطفا ایمیل خود را وارد کنید");
                epsView.setVisibility(View.VISIBLE);
                return false;
            }

            if (!Helper.isEmailValid(input)) {
                epsView.setText("ایمیل نامعتبر");
                epsView.setVisibility(View.VISIBLE);
                return false;
            }
        }

        epsView.setVisibility(View.GONE);
        return true;
    }

    /**
     * Sends the reset request: onPreExecute snapshots the input on the UI thread, resetPassword
     * posts it, and showResult shows the outcome. success starts true and is cleared on any
     * failure.
     */
    private class ResetPasswordTask extends AsyncTask {
        String mobile;
        /**
         * Shadows the dialog's int countryCode and holds it as a string for the post data.
         */
        String countryCode;
        String email;
        String message;
        boolean success = true;

        @Override
        protected Object doInBackground(Object[] params) {
            return resetPassword((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            showResult((String) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The send button stays hidden while the request runs, so it cannot start a second
            // task; showResult brings it back only on failure.
            findViewById(R.id.lp_lostpass).setVisibility(View.GONE);
            findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);

            // Only the field for the current mode is read, so exactly one of mobile and email is
            // non-null, and resetPassword picks the endpoint from that.
            if (inputMode == phoneMode) {
                mobile = phoneInput.getText().toString();
                // String concatenation turns 98 into "98".
                countryCode = "" + ForgotPasswordDialog.this.countryCode;
            } else {
                email = emailInput.getText().toString();
            }
        }

        protected String resetPassword(String... params) {
            HashMap<String, String> postData;
            JSONObject response;
            String url;

            try {
                postData = new HashMap<>();
                // mobile is set only in phone mode, so a non-null value selects the mobile
                // endpoint with the number and country code; otherwise the email endpoint gets the
                // email alone.
                if (mobile != null) {
                    url = "https://api.service.example/410/reset-password/mobile";
                    postData.put("mobile", mobile);
                    postData.put("country_code", countryCode);
                } else {
                    url = "https://api.service.example/410/reset-password/email";
                    postData.put("email", email);
                }

                // The response must hold an int "success" and a string "message"; a missing key
                // throws and lands in the catch.
                response = JSONParser.post(url, postData, activity);
                int successInt = response.getInt("success");
                // message is read before success is judged, so the server's text is shown on
                // failure too; if reading success throws, message stays null.
                message = response.getString("message");

                if (successInt != 1)
                    success = false;

            } catch (Exception e) {
                success = false;
            }

            return null;
        }

        /**
         * On success the tabs and inputs are hidden, leaving the message and a relabelled cancel
         * button; the send button stays hidden from onPreExecute. On failure the form stays and
         * the send button returns.
         */
        protected void showResult(String s) {
            super.onPostExecute(s);

            if (success) {
                TextView epsView = (TextView) findViewById(R.id.lp_eps);
                epsView.setText(message);
                epsView.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_loading).setVisibility(View.GONE);
                findViewById(R.id.type_email).setVisibility(View.GONE);
                findViewById(R.id.type_phone).setVisibility(View.GONE);
                findViewById(R.id.flipper_phone_mail).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.lp_cancel)).setText("خروج");
            } else {
                TextView epsView = (TextView) findViewById(R.id.lp_eps);
                // A null message means the request failed before the response supplied one, so
                // generic text is shown.
                if (message == null)
                    epsView.setText("مشکلی پیش آمده است");
                else
                    epsView.setText(message);
                epsView.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_loading).setVisibility(View.GONE);
                findViewById(R.id.lp_lostpass).setVisibility(View.VISIBLE);
            }
        }
    }
}
