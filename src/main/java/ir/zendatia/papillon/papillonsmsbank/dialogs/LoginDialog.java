/*
 * Collects either a mobile number with a country code or an email, plus a password, and signs the
 * user in against the backend. onCreate sizes the window, binds views through bindViews and starts
 * a performance trace. The login button validates input and starts LoginTask: its onPreExecute
 * copies field values on the UI thread, login posts them in the background, and onLoginResult
 * either updates the menu, the calling fragment and the push registration and dismisses, or shows
 * the error and restores the button. loginMode, countryCode and countryLabel are shared by the
 * tab, chooser and task code.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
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
import ir.zendatia.papillon.papillonsmsbank.util.SyncFollowings;
import ir.zendatia.papillon.papillonsmsbank.util.SyncLikes;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginDialog extends Dialog {
    /**
     * Host activity, used for resources, fonts, follow-up dialogs, setResult and the menu views
     * that refreshMenuUser rewrites.
     */
    public Activity ac;
    private static int MODE_PHONE = 1;
    static int MODE_EMAIL = 2;
    private EditText emailField;
    private EditText passwordField;
    private TextView loginButton;
    private LinearLayout loadingLayout;
    private Trace performanceTrace;
    /**
     * These are optional callers to notify after a successful login. Any of them may be null, and
     * onLoginResult checks each before use.
     */
    private MenuInit menu;
    private Frag_PostList postListFragment;
    private Frag_Users usersFragment;
    private TextView errorView;
    private EditText phoneField;
    private TextView countryCodeView;
    /**
     * Selects which form validateInput and LoginTask read. It starts at phone and changes only
     * through the tabs in setupModeTabs.
     */
    private int loginMode = MODE_PHONE;
    /**
     * Dialing code sent as country_code. setCountryCode keeps it together with countryLabel, so
     * the defaults form a matching pair.
     */
    private int countryCode = 98;
    public static final String encodedConstant = "VsO|HdpfF0:n[7x4D-TGB9";
    private String countryLabel = "IR +98";

    /**
     * Package-private; LoginPromptDialog creates it and passes through whichever of menu, fragment
     * and users it was given.
     */
    LoginDialog(Activity activity, MenuInit menu, Frag_PostList fragment, Frag_Users users) {
        super(activity);
        this.ac = activity;
        this.menu = menu;
        this.postListFragment = fragment;
        this.usersFragment = users;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_l);
        DisplayMetrics displayMetrics = ac.getResources().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels * 0.9d);
        if (width > ((int) (displayMetrics.heightPixels * 0.9d))) {
            width = (int) (displayMetrics.widthPixels * 0.55d);
        }
        if (getWindow() != null) {
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // LoginTask toggles this against loginButton to show progress while a request is running.
        loadingLayout = (LinearLayout) this.findViewById(R.id.ll_loading);
        bindViews();


        // Started when the dialog is created and stopped only in the success branch of
        // onLoginResult, so the trace spans from opening to a successful sign-in.
        performanceTrace = Helper.startPerformanceMonitoring("sign_in");

    }

    private void bindViews() {
        Typeface typeFace = Helper.getFontTypeFace(ac);
        setupModeTabs(typeFace);
        errorView = (TextView) this.findViewById(R.id.login_tv_error);
        emailField = (EditText) this.findViewById(R.id.login_et_email);
        passwordField = (EditText) this.findViewById(R.id.login_et_password);
        countryCodeView = (TextView) this.findViewById(R.id.tv_country_code);
        phoneField = (EditText) this.findViewById(R.id.login_et_phone);
        loginButton = (TextView) this.findViewById(R.id.lr_tv_log);
        TextView lostPass = (TextView) this.findViewById(R.id.l_tv_lostpass);
        errorView.setTypeface(typeFace);
        emailField.setTypeface(typeFace);
        passwordField.setTypeface(typeFace);
        loginButton.setTypeface(typeFace);
        lostPass.setTypeface(typeFace);
        phoneField.setTypeface(typeFace);
        countryCodeView.setTypeface(typeFace);
        // Opens the password-reset dialog and closes this one. The dismiss runs even if the new
        // dialog had no window and was not shown.
        lostPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog(ac);
                if (forgotPasswordDialog.getWindow() != null) {
                    forgotPasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    forgotPasswordDialog.show();
                }
                dismiss();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a connection or with invalid input. In the latter case
                // validateInput has already written the reason into errorView.
                if (NetUtil.isConnected_ShowToast(ac)) {
                    if (validateInput()) {
                        // Clears an earlier error before the new attempt.
                        errorView.setText("");
                        // executeOnExecutor runs onPreExecute synchronously on this thread, so
                        // loginButton is hidden before another tap could start a second task.
                        new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }


        });

        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryChooserDialog cc = new CountryChooserDialog(ac, true);
                if (cc.getWindow() != null) {
                    cc.setListener(new OnCountryCodeChosen() {
                        @Override
                        public void onChoose(HashMap<String, String> choose) {
                            try {

                                // Integer.parseInt throws on a missing or non-numeric code. The
                                // exception is only logged, and the previous code and label stay
                                // in place.
                                setCountryCode(Integer.parseInt(choose.get("code")), choose.get("short_name_code"));
                            } catch (Exception e) {
                                PapillonUtils.printStackTrace(e);
                            }
                        }
                    });
                    cc.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    cc.show();
                }
            }
        });
    }

    /**
     * Keeps the sent code and the shown label in step. For example, choosing code "44" with label
     * X sets countryCode to 44 and displays X.
     */
    private void setCountryCode(int i, String string) {
        countryCode = i;
        countryLabel = string;
        countryCodeView.setText(countryLabel);
    }

    private void setupModeTabs(Typeface typeFace) {
        final TextView phoneModeText = (TextView) findViewById(R.id.type_phone);
        final TextView emailModeText = (TextView) findViewById(R.id.type_email);
        phoneModeText.setTypeface(typeFace);
        emailModeText.setTypeface(typeFace);
        final ViewFlipper phoneMailFlipper = (ViewFlipper) findViewById(R.id.flipper_phone_mail);
        phoneModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Child 0 is treated as the phone form, so tapping the phone tab while it is
                // showing does nothing. Otherwise the flipper steps forward to it and the two tab
                // colours swap.
                int i = phoneMailFlipper.getDisplayedChild();
                if (i == 0) return;
                loginMode = MODE_PHONE;
                phoneMailFlipper.setInAnimation(ac, R.anim.slide_in_right);
                phoneMailFlipper.setOutAnimation(ac, R.anim.slide_out_left);
                phoneMailFlipper.showNext();
                phoneModeText.setBackgroundColor(Color.parseColor("#ffffff"));
                phoneModeText.setTextColor(Color.parseColor("#414042"));
                emailModeText.setBackgroundColor(Color.parseColor("#f1f2f2"));
                emailModeText.setTextColor(Color.parseColor("#a7a9ac"));
            }
        });
        emailModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the phone tab: child 1 is the email form, reached with showPrevious
                // and the opposite slide directions.
                int i = phoneMailFlipper.getDisplayedChild();
                if (i == 1) return;
                loginMode = MODE_EMAIL;
                phoneMailFlipper.setInAnimation(ac, R.anim.slide_in_left);
                phoneMailFlipper.setOutAnimation(ac, R.anim.slide_out_right);
                phoneMailFlipper.showPrevious();
                emailModeText.setBackgroundColor(Color.parseColor("#ffffff"));
                emailModeText.setTextColor(Color.parseColor("#414042"));
                phoneModeText.setBackgroundColor(Color.parseColor("#f1f2f2"));
                phoneModeText.setTextColor(Color.parseColor("#a7a9ac"));
            }
        });
    }

    /**
     * Checks in order and stops at the first problem, writing a Persian message into errorView: an
     * empty mobile in phone mode, or an empty or badly formed email in email mode, then an empty
     * password. Only ordinary spaces are stripped for the emptiness test, so "   " counts as
     * empty, while the password actually sent keeps its spaces.
     */
    private boolean validateInput() {
        if (loginMode == MODE_PHONE) {
            if (phoneField.getText().toString().replace(" ", "").equals("")) {
                errorView.setText("لطفا شماره موبایل خود را وارد کنید");
                return false;
            }
        } else {
            if (emailField.getText().toString().replace(" ", "").equals("")) {
                errorView.setText("لطفا ایمیل خود را وارد کنید");
                return false;
            }

            if (!Helper.isEmailValid(emailField.getText().toString())) {
                errorView.setText("ایمیل نامعتبر است");
                return false;
            }
        }
        if (passwordField.getText().toString().replace(" ", "").equals("")) {
            errorView.setText("لطفا رمز عبور خود را وارد کنید");
            return false;
        }
        return true;
    }

    /**
     * Runs one sign-in attempt. Each tap creates a new instance, so its fields start fresh.
     * success starts true, and any failure inside login sets it false.
     */
    private class LoginTask extends AsyncTask {
        String email;
        String password;
        String message;
        boolean success = true;
        String mobile;
        /**
         * Shadows the outer int field. onPreExecute copies LoginDialog.this.countryCode into it as a
         * string for the request.
         */
        String countryCode;

        /**
         * Runs on the UI thread before the background work. It hides the button, shows progress
         * and copies the inputs into the task's own fields, because doInBackground must not read
         * views. Only one of mobile or email is set, and login picks the endpoint by whether
         * mobile is null.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loginButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            password = passwordField.getText().toString();
            if (loginMode == MODE_PHONE) {
                mobile = phoneField.getText().toString();
                countryCode = "" + LoginDialog.this.countryCode;
            } else email = emailField.getText().toString();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The returned value is always null; the outcome travels through success and message
            // instead.
            return login();
        }


        @Override
        protected void onPostExecute(Object login) {
            onLoginResult((String) login);
        }

        protected String login(String... args) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("pass", password);
                String url;
                // mobile is non-null only in phone mode, which selects the mobile endpoint and
                // adds the country code. Otherwise the email endpoint is used.
                if (mobile != null) {
                    url = "https://api.backend.example/410/auth/login-with-mobile";
                    params.put("mobile", mobile);
                    params.put("country_code", countryCode);
                } else {
                    url = "https://api.backend.example/410/auth/login-with-email";
                    params.put("email", email);
                }
                JSONObject json = JSONParser.post(url, params, ac);
                // message is read before success is checked so that the server's failure text can
                // be shown. If success or message is missing, org.json throws, the catch marks
                // failure, and message stays null, which onLoginResult replaces with a default.
                int success = json.getInt("success");
                message = json.getString("message");

                if (success == 1) {
                    String name = json.getString("name");
                    String username = json.getString("username");
                    if (username == null) username = "";
                    String userEmail = null;
                    // email and mobile are optional in the response and stay null when absent. The
                    // other fields use getString, so a missing one throws and fails the login.
                    if (json.has("email")) userEmail = json.getString("email");
                    String userMobile = null;
                    if (json.has("mobile")) userMobile = json.getString("mobile");
                    String userHid = json.getString("hid");
                    String userToken = json.getString("token");
                    String profileImg = json.getString("pic_url");
                    String userColor = json.getString("color");

                    // A false return from UserFunction.loginUser counts as a failed login even
                    // though the server reported success.
                    boolean isJustLoggedIn = UserFunction.loginUser(ac, name, username, userMobile, userEmail, userHid, userToken, profileImg, userColor);
                    if (!isJustLoggedIn) this.success = false;
                } else {
                    this.success = false;
                }

            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                this.success = false;
            }
            return null;
        }


        /**
         * Runs on the UI thread via onPostExecute and acts on the success flag, not on its
         * argument.
         */
        protected void onLoginResult(String result) {
            super.onPostExecute(result);

            if (success) {
                // Follow and like syncing start only when a connection is available; otherwise
                // they are skipped.
                if (NetUtil.isConnected(ac)) {
                    new SyncFollowings(ac).start();
                    new SyncLikes(ac, true).start();
                }
                ac.setResult(Activity.RESULT_OK);
                // Without a MenuInit, the menu views are rewritten directly from the activity. Any
                // exception there, such as the activity lacking those views, is swallowed so the
                // rest of the success path still runs.
                if (menu != null) menu.updateUserInfos();
                else {
                    try {
                        refreshMenuUser();
                    } catch (Exception e) {
                        // ignored
                    }
                }


                // At most one fragment is notified, and the post list takes precedence over the
                // users list.
                if (postListFragment != null) {
                    postListFragment.onLoggedIn();
                } else if (usersFragment != null) {
                    usersFragment.onLoggedIn();
                }

                // Reached only on success, after UserFunction.loginUser has returned true.
                updateFcmId(ac);
                dismiss();
                // Stopped only here, so a failed attempt leaves the trace running for a retry.
                Helper.stopPerformanceMonitoring(performanceTrace);

                Toast.makeText(ac, message, Toast.LENGTH_LONG).show();
            } else {
                // Default Persian text for failures that produced no server message, such as a
                // network or parse error.
                if (message == null) message = "مشکلی پیش آمده است.";

                // Undoes the state set in onPreExecute so the user can correct the input and try
                // again.
                loadingLayout.setVisibility(View.GONE);
                errorView.setText(message);
                loginButton.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Fire-and-forget: posts the FCM registration id with the user's hid and token, logging any
     * exception and ignoring the reply. It is static and takes only a Context, so it holds no
     * reference to the dialog.
     */
    private static void updateFcmId(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try{
                    HashMap<String, String> args = new HashMap<>();
                    args.put("fcm_regid", MyFirebaseMessagingService.getFcmRegistrationId(context));
                    args.put("hid", UserFunction.getUserHID(context));
                    args.put("token", UserFunction.getUserToken(context));
                    PapillonUtils.TO_CHANGE_THINGS_INJA();
                    JSONParser.post("https://api.backend.example/410/op/update-fcm-id", args, context);

                }catch (Exception e){
                    PapillonUtils.printStackTrace(e);
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Rewrites the host activity's menu header. It sets the background from the stored user
     * colour, then shows either guest text and image, with a tap that opens LoginPromptDialog, or
     * the user's mail and name, with a tap that opens Ac_UP with name, hid, picture URL and colour
     * extras.
     */
    private void refreshMenuUser() {
        TextView userName = (TextView) ac.findViewById(R.id.menu_tv_user_name);
        TextView userMail = (TextView) ac.findViewById(R.id.menu_tv_user_mail);
        ImageView userImage = (ImageView) ac.findViewById(R.id.menu_img_user_pic);
        try {
            // Color.parseColor throws on a malformed colour string; that case is ignored and the
            // previous background stays.
            ac.findViewById(R.id.menu_user_area)
                    .setBackgroundColor(Color.parseColor("#" + UserFunction.getUserColor(ac)));
        } catch (Exception e) {
            // ignored
        }
        if (!UserFunction.isUserLoggedIn(ac)) {
            userMail.setText("ثبت نام / ورود");
            userName.setText(UserFunction.getUserDisplayName(ac));
            userImage.setImageResource(R.drawable.guestuser);
            ac.findViewById(R.id.menu_user_area_fr).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LoginPromptDialog dialogLogin = new LoginPromptDialog(ac, "");
                    if (dialogLogin.getWindow() != null) {
                        dialogLogin.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogLogin.show();
                    }
                }
            });

        } else {
            userMail.setText(UserFunction.getUserMail(ac));
            userName.setText(UserFunction.getUserDisplayName(ac));
            ac.findViewById(R.id.menu_user_area_fr).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent userProfile = new Intent(ac, Ac_UP.class);
                    userProfile.putExtra("name", UserFunction.getUserDisplayName(ac));
                    userProfile.putExtra("hid", UserFunction.getUserHID(ac));
                    userProfile.putExtra("pic_url", UserFunction.getUserPicUrl(ac));
                    userProfile.putExtra("color", UserFunction.getUserColor(ac));
                    ac.startActivity(userProfile);
                }
            });
            ImageLoader.LoadMyProfileImage(ac, userImage);
        }
    }
}
