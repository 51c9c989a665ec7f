/*
 * Composes and uploads a text post. The dialog holds a text box (optionally prefilled), a subject
 * view that opens CategoryPickerDialog with this dialog, and send and cancel buttons. Send checks
 * that the user is logged in, runs validateText and then checkTagCount, turns the hashtags into a
 * JSON array string, swaps the send button for a progress view and starts SendPostTask. The
 * performance trace begun in onCreate is stopped only on the task's success path; on failure the
 * send button comes back and the error is shown.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.Trace;

import ir.zendatia.papillon.papillonsmsbank.Ac_Splash;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class D_Sendsms extends Dialog {

    public Activity ac;
    /**
     * Category id sent as cat_id. initViews sets it to "0", so validateText's null check fails
     * only if the value is later set to null.
     */
    String catId;
    TextView subjectView;
    private Trace perfTrace;
    /**
     * Text put in the box on creation. It is null with the one-argument constructor, which leaves
     * the box as the layout defines it.
     */
    private String presetText;

    public D_Sendsms(Activity ac) {
        super(ac);
        this.ac = ac;
    }

    public D_Sendsms(Activity ac, String s) {
        super(ac);
        this.ac = ac;
        this.presetText = s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.d_sendsms);


        DisplayMetrics metrics = ac.getResources().getDisplayMetrics();
        // 90% of the screen width, or 55% when the 90% width exceeds the 90% height.
        int width = (int) (metrics.widthPixels * 0.9);
        int height = (int) (metrics.heightPixels * 0.9);


        if (width > height) {
            width = (int) (metrics.widthPixels * 0.55);
        }

        if (getWindow() != null) {
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        initViews();

        // The trace starts after the views are ready and is stopped only when SendPostTask
        // succeeds.
        perfTrace = Helper.startPerformanceMonitoring("upload_post");

    }


    private void initViews() {


        catId = "0";

        //UI init
        Typeface fontTypeface = Helper.getFontTypeFace(ac);

        TextView title = findViewById(R.id.sendsms_tv_title);
        final EditText editText = findViewById(R.id.sendsms_et_sms);
        final TextView ok = findViewById(R.id.sendsms_tv_send);
        TextView cancel = findViewById(R.id.sendsms_tv_cancel);
        subjectView = findViewById(R.id.sendsms_tv_subject);

        title.setTypeface(fontTypeface);
        editText.setTypeface(fontTypeface);
        ok.setTypeface(fontTypeface);
        cancel.setTypeface(fontTypeface);
        subjectView.setTypeface(fontTypeface);

        if (presetText != null) {
            editText.setText(presetText);
        }

        //Category picker
        subjectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryPickerDialog categoryPickerDialog = new CategoryPickerDialog(ac, D_Sendsms.this);
                categoryPickerDialog.show();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D_Sendsms.this.cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A logged-out user gets the LoginPromptDialog login prompt instead, and nothing is sent.
                if (UserFunction.isUserLoggedIn(ac)) {

                    //Validate input
                    String text = editText.getText().toString();

                    // Content checks run first, then the tag count. Each check shows its own toast
                    // and stops the send when it fails.
                    if (!validateText(text)) {
                        return;
                    }

                    if (!checkTagCount(text)) {
                        return;
                    }

                    // Text Tags
                    String tags = buildHashtagsJson(text);


                    // Hiding the send button while the task runs stops a second tap from starting
                    // another upload. SendPostTask shows it again on failure.
                    D_Sendsms.this.findViewById(R.id.sendsms_tv_send).setVisibility(View.GONE);
                    D_Sendsms.this.findViewById(R.id.progress_send).setVisibility(View.VISIBLE);

                    SendPostTask sendPostTask = new SendPostTask(text, tags);
                    sendPostTask
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                } else {

                    final LoginPromptDialog d_lr = new LoginPromptDialog(ac, "برای ارسال پست باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");

                    if (d_lr.getWindow() != null) {
                        d_lr.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        d_lr.show();
                    }
                }
            }
        });

    }


    /**
     * Checks run in a fixed order and stop at the first failure: empty text, missing category,
     * more than 1500 chars, fewer than 20 chars. A 10-char text therefore fails only the last
     * check. Lengths count UTF-16 chars.
     */
    private boolean validateText(String text) {
        //text
        if (TextUtils.isEmpty(text)) {
            showToast("لطفا متن پست خود را وارد کنید.");
            return false;
        }

        if (catId == null) {
            showToast("دسته بندی را انتخاب کنید.");
            return false;
        }

        if (text.length() > 1500) {
            showToast("حداکثر طول مجاز ۱۵۰۰ حرف می باشد.");
            return false;
        }
        if (text.length() < 20) {
            showToast("حداقل طول مجاز ۲۰ حرف می باشد.");
            return false;
        }

        return true;
    }

    private void showToast(String msg) {
        Toast.makeText(ac, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Scans the text once, with pos marking the last '#' seen (-1 outside a tag). A space or
     * newline ends a tag, which is kept only if at least one char follows the '#'. A char followed
     * by '#' ends the current tag and is included in it, and the last char ends a tag that runs to
     * the end. For example, "hi #a #b" yields "a" at the space and "b" at the end; "# x" yields
     * nothing; "#a#b" yields "a" and "b".
     */
    private String buildHashtagsJson(String string) {
        if (string != null) {
            List<String> vals = new ArrayList<>();

            int pos = -1;
            try {
                for (int i = 0; i < string.length(); i++) {

                    if (string.charAt(i) == '#') {
                        pos = i;
                    } else if (string.charAt(i) == ' ' ||
                            string.charAt(i) == '\n' ||
                            (i == string.length() - 1 && pos != -1)
                    ) {

                        // True only when the last char belongs to the tag, so the substring must
                        // include it.
                        boolean lastInTag = i == string.length() - 1 && string.charAt(i) != ' ' && string.charAt(i) != '\n';
                        if (pos != -1 && (i != pos + 1 || lastInTag)) {
                            //check if tag is not Empty

                            String s;
                            // When the last char is not a separator, the tag runs to the end of the
                            // string, so that char is included.
                            if (lastInTag) {
                                //we are in end of string
                                s = string.substring(pos, i + 1);
                            } else {
                                s = string.substring(pos, i);
                            }
                            // Removes every '#' in the slice, not just the leading one.
                            s = s.replace("#", "");
                            vals.add(s);
                        }
                        pos = -1;
                    } else if (i < string.length() - 1 && (string.charAt(i + 1) == '#')) {

                        if (pos != -1) {
                            //check if tag is not Empty

                            String s;
                            if (i == string.length() - 1) {
                                //we are in end of string
                                s = string.substring(pos, i + 1);
                            } else {
                                s = string.substring(pos, i + 1);
                            }
                            s = s.replace("#", "");
                            vals.add(s);
                        }
                        pos = -1;

                    }

                }

                //Remove duplicates
                vals = new ArrayList<>(new LinkedHashSet<>(vals));

                JSONArray array = new JSONArray(vals);
                PapillonUtils.e("tags", array.toString());
                // The LinkedHashSet has already removed duplicates in first-seen order, so "#a #b
                // #a" gives ["a","b"]. An empty list returns null rather than "[]".
                if (vals.size() == 0) {
                    return null;
                }

                return new JSONArray(vals).toString();

            } catch (Exception e) {
                // Any exception during the scan is treated as no tags.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Repeats the hashtag scan to count unique tags, allowing at most 15. Here only a space is a
     * separator, so a newline stays inside the tag: "#a\n#b" counts "a\n" and "b". Null input or
     * an exception lets the send go ahead.
     */
    private boolean checkTagCount(String string) {
        if (string != null) {
            List<String> vals = new ArrayList<>();

            int pos = -1;
            try {
                for (int i = 0; i < string.length(); i++) {

                    if (string.charAt(i) == '#') {
                        pos = i;
                    } else if (string.charAt(i) == ' ' ||
                            (i == string.length() - 1 && pos != -1)
                    ) {

                        boolean lastInTag = i == string.length() - 1 && string.charAt(i) != ' ';
                        if (pos != -1 && (i != pos + 1 || lastInTag)) {
                            //check if tag is not Empty

                            String s;
                            if (lastInTag) {
                                //we are in end of string
                                s = string.substring(pos, i + 1);
                            } else {
                                s = string.substring(pos, i);
                            }
                            s = s.replace("#", "");
                            vals.add(s);
                        }
                        pos = -1;
                    } else if (i < string.length() - 1 && (string.charAt(i + 1) == '#')) {

                        if (pos != -1) {
                            //check if tag is not Empty

                            String s;
                            if (i == string.length() - 1) {
                                //we are in end of string
                                s = string.substring(pos, i + 1);
                            } else {
                                s = string.substring(pos, i + 1);
                            }
                            s = s.replace("#", "");
                            vals.add(s);
                        }
                        pos = -1;

                    }

                }

                //Remove duplicates
                vals = new ArrayList<>(new LinkedHashSet<>(vals));

                // The count is taken after removing duplicates, so one tag repeated many times
                // counts once.
                if (vals.size() > 15) {
                    Toast.makeText(ac, "تعداد تگ ها بیشتر از حد مجاز می باشد", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;

            } catch (Exception e) {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Uploads the post off the UI thread. Content and hashtags are fixed when the task is built;
     * catId is read from the dialog when the request is made.
     */
    private class SendPostTask extends AsyncTask<String, String, String> {

        boolean success = true;
        String message;
        String content, hashtags;

        private SendPostTask(String content, String hashtags) {
            this.content = content;
            this.hashtags = hashtags;
        }

        @Override
        protected String doInBackground(String... args) {

            try {

                HashMap<String, String> argus = new HashMap<>();

                argus.put("hid", UserFunction.getUserHID(ac));
                argus.put("token", UserFunction.getUserToken(ac));

                argus.put("cat_id", catId);

                argus.put("content", content);

                // The hashtags parameter is sent only when at least one tag was found.
                if (hashtags != null) {
                    argus.put("hashtags", hashtags);
                }
                JSONObject jObj = JSONParser.post("https://api.textposts.example/410/post/send-post/", argus, ac);
                int success = jObj.getInt("success");
                // Read before the success check, so a refused post still has a server message to
                // show.
                message = jObj.getString("message");

                if (success != 1) {
                    this.success = false;
                }
            } catch (Exception e) {
                // Network errors, JSON errors and missing keys all count as a failed send.
                this.success = false;
                PapillonUtils.printStackTrace(e);
            }


            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

            if (success) {
                Toast.makeText(ac, message, Toast.LENGTH_LONG).show();
                D_Sendsms.this.cancel();

                // End Performance
                Helper.stopPerformanceMonitoring(perfTrace);

            } else {
                // Shows the send button again and hides the progress view so the user can retry.
                D_Sendsms.this.findViewById(R.id.sendsms_tv_send).setVisibility(View.VISIBLE);
                D_Sendsms.this.findViewById(R.id.progress_send).setVisibility(View.GONE);
                // Shows the server message when one was read; otherwise Ac_Splash.showProblem
                // reports the failure.
                if (message != null) {
                    showToast(message);
                } else {
                    Ac_Splash.showProblem(ac);
                }
            }
        }
    }

}
