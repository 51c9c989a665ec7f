/*
 * Lets the user change the saved mobile number. onCreate sizes the dialog, splits the stored
 * "countryCode;number" value into the country label and the number field, and wires the buttons.
 * Tapping the country label opens a CountryChooserDialog, whose choice comes back through
 * setCountry. Save checks connectivity and a non-blank number, then runs ChangeMobileTask. The
 * task posts the number with the user's hid and token; on success it opens D_ConfirmMobile and
 * closes this dialog, and otherwise it shows a toast.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.util.OnCountryCodeChosen;

import java.util.HashMap;

import org.json.JSONObject;

class ChangeMobileDialog extends Dialog {

    public Activity activity;
    Typeface fontTypeface;
    private EditText phoneEdit;
    /**
     * Dialing code sent to the server. It stays 98 when the stored value has no parseable code,
     * for example when no mobile is saved yet.
     */
    private int countryCode = 98;
    private TextView countryCodeView;
    /**
     * Text shown on the country view. It keeps this default only while the code is 98; otherwise
     * it becomes the stored code's digits or the chooser's short name.
     */
    private String countryLabel = "IR +98";

    ChangeMobileDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.d_changemobile);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The dialog takes 90% of the screen width. On a 1920x1080 screen the 90% width (1728)
        // exceeds the 90% height (972), so the width drops to 55%, which is 1056 px.
        int width = (int) (metrics.widthPixels * 0.9);
        int height = (int) (metrics.heightPixels * 0.9);


        if (width > height) {
            width = (int) (metrics.widthPixels * 0.55);
        }

        if (getWindow() != null) {
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        fontTypeface = Helper.getFontTypeFace(activity);

        TextView title = findViewById(R.id.tv_title);
        title.setTypeface(fontTypeface);

        //Save
        TextView positive = findViewById(R.id.tv_positive);
        positive.setTypeface(fontTypeface);
        //Cancel
        TextView negetive = findViewById(R.id.tv_negetive);
        negetive.setTypeface(fontTypeface);

        negetive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Country code picker and phone number field

        countryCodeView = findViewById(R.id.tv_country_code);
        countryCodeView.setTypeface(fontTypeface);

        phoneEdit = findViewById(R.id.reg_et_phone);
        phoneEdit.setTypeface(fontTypeface);

        // Stored mobile has the form "countryCode;number"
        String number = "";
        String country_c = "";
        String code_c = UserFunction.getUserMobile(activity);
        // For a stored "44;7700900" this gives number "7700900" and country_c "44". A null value
        // or the literal "null" leaves both empty.
        if (code_c != null && !code_c.equals("null")) {
            number = code_c.substring(code_c.indexOf(";") + 1);
            country_c = code_c.substring(0, code_c.indexOf(";"));
        }
        // Parsing an empty country_c throws; the exception is logged and countryCode stays at 98.
        try {
            countryCode = Integer.parseInt(country_c);
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
        // For code 98 the default "IR +98" label is kept. Any other stored code shows only its
        // digits, for example "44".
        if (countryCode != 98) {
            countryLabel = country_c;
        }

        phoneEdit.setText(number);
        countryCodeView.setText(countryLabel);


        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetUtil.isConnected_ShowToast(activity)) {
                    //check fields
                    String plate = phoneEdit.getText().toString().replace(" ", "");
                    if (plate.equals("")) {
                        PapillonUtils.showLongToast(activity, "لطفا شماره موبایل خود را وارد کنید");
                    } else {
                        ChangeMobileTask changeMobileTask = new ChangeMobileTask();
                        changeMobileTask
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is set up and shown only when it has a window; otherwise the tap
                // does nothing.
                CountryChooserDialog countryChooserDialog = new CountryChooserDialog(activity, false);
                if (countryChooserDialog.getWindow() != null) {
                    countryChooserDialog.setListener(new OnCountryCodeChosen() {

                        @Override
                        public void onChoose(HashMap<String, String> code) {
                            // If "code" is missing or not numeric, parsing throws here; the error
                            // is logged and the current country is kept.
                            try {
                                setCountry(Integer.parseInt(code.get("code")), code.get("short_name_code"));
                            } catch (Exception e) {
                                PapillonUtils.printStackTrace(e);
                            }
                        }
                    });
                    countryChooserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    countryChooserDialog.show();
                }
            }
        });

    }

    /**
     * Updates the code sent to the server and the label together, so the view matches the request.
     * It is called from the chooser callback.
     */
    void setCountry(int countryCode, String shortName) {
        this.countryCode = countryCode;
        this.countryLabel = shortName;

        countryCodeView.setText(shortName);
    }

    /**
     * Sends the change request off the UI thread. A non-cancelable spinner covers the dialog from
     * onPreExecute until onPostExecute, on both outcomes.
     */
    private class ChangeMobileTask extends AsyncTask<String, String, String> {

        boolean success = true;
        String message;
        String countryCode, mobile;
        int retryTime;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Field values are read here on the UI thread, before the background work starts. The
            // int code is turned into the string form the request needs.
            mobile = phoneEdit.getText().toString();
            countryCode = "" + ChangeMobileDialog.this.countryCode;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("لطفا صبر کنید ...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            try {

                HashMap<String, String> argus = new HashMap<>();

                argus.put("hid", UserFunction.getUserHID(activity));
                argus.put("token", UserFunction.getUserToken(activity));
                argus.put("country_code", countryCode);
                argus.put("mobile", mobile);

                JSONObject jObj = JSONParser.post("https://api.textposts.example/410/user/change-mobile", argus, activity);
                int success = jObj.getInt("success");
                // The message is read before the success check, so a refusal from the server still
                // has text for the toast. An exception before this line leaves it null.
                message = jObj.getString("message");
                if (success != 1) {
                    this.success = false;
                } else {
                    retryTime = jObj.getInt("retry_time");
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                // Network errors, missing keys and malformed JSON all end here and count as a
                // failed change.
                this.success = false;
            }


            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);

            if (success) {

                // The confirm dialog gets the outer dialog's current int code, the mobile read in
                // onPreExecute and the server message.
                D_ConfirmMobile confirmMobileDialog = new D_ConfirmMobile(activity, false, ChangeMobileDialog.this.countryCode, mobile, message);
                if (confirmMobileDialog.getWindow() != null) {
                    confirmMobileDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    confirmMobileDialog.show();
                }

                dismiss();

            } else {
                // Uses a generic text when no server message was read.
                if (message == null) {
                    message = "مشکلی پیش آمده است.";
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            progressDialog.dismiss();
        }
    }
}
