/*
 * Asks the server to block or unblock comments from one user and updates a list row to match.
 * onPreExecute swaps the status text for a progress bar. doInBackground sends the request and
 * records success and the server's message. onPostExecute restyles the row container and label,
 * writes the new state into followStates at position, and shows a toast. The unblock flag given at
 * construction picks both the endpoint and the look applied.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.Ac_Splash;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BlockOrUnblockComments extends AsyncTask<String, String, String> {

    /**
     * Starts true and is cleared only by a success code other than 1 or by an exception; it is
     * read on the UI thread after doInBackground ends.
     */
    private boolean success = true;
    private Activity activity;
    private ProgressBar progressBar;
    private TextView statusText;
    private String userHid;
    private boolean unblock;
    private String message;
    private Typeface typeface;
    private LinearLayout container;

    private ArrayList<Boolean> followStates;
    private int position;

    public BlockOrUnblockComments(boolean unblock, Activity context, String userHid, ProgressBar progressBar, TextView statusText, LinearLayout container, int position, ArrayList<Boolean> followStates) {
        this.unblock = unblock;
        this.activity = context;
        this.userHid = userHid;
        this.progressBar = progressBar;
        this.container = container;
        this.statusText = statusText;
        this.followStates = followStates;
        this.position = position;

        typeface = Helper.getFontTypeFace(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        container.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected String doInBackground(String... args) {
        try {

            String url;
            // The @user_hid placeholder in the path is replaced by the target user's hid, while
            // the caller's own hid and token go as parameters.
            if (unblock)
                url = "https://api.textcollection.example/410/user/unblock-comments/@user_hid".replace("@user_hid", userHid);
            else
                url = "https://api.textcollection.example/410/user/block-comments/@user_hid".replace("@user_hid", userHid);

            HashMap<String, String> map = new HashMap<>();
            map.put("hid", UserFunction.getUserHID(activity));
            map.put("token", UserFunction.getUserToken(activity));

            JSONObject jsonObject = JSONParser.get(url, map, false, activity);
            int success = jsonObject.getInt("success");
            message = jsonObject.getString("message");
            // Any success value other than 1 counts as failure, but the server's message is still
            // kept and shown.
            if (success != 1) {
                this.success = false;
            }

        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            this.success = false;
            // Fixed fallback text, so onPostExecute has a message to show when the request or the
            // JSON parsing throws.
            message = "مشکلی پیش آمده است.";
        }

        return null;
    }

    @Override
    protected void onPostExecute(String file_url) {

        if (success) {

            if (unblock) {
                container.setBackgroundResource(R.drawable.box_notfollowed);
                statusText.setText("بلاک کن");
                statusText.setTextColor(Color.WHITE);
                statusText.setTypeface(typeface, Typeface.BOLD);

                // The shared list is changed in place so whoever holds followStates sees the new
                // state; position must be a valid index or set throws.
                followStates.set(position, false);

            } else {
                container.setBackgroundResource(R.drawable.box_followed);
                statusText.setText("آنبلاک کن");
                statusText.setTypeface(typeface, Typeface.NORMAL);
                statusText.setTextColor(Color.parseColor("#404040"));

                // true after a successful block request, false after a successful unblock.
                followStates.set(position, true);

            }

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

        } else {

            // On failure the container gets back the drawable of the state it had before
            // onPreExecute cleared it: a failed unblock keeps box_followed, and a failed block
            // keeps box_notfollowed.
            if (unblock) {
                container.setBackgroundResource(R.drawable.box_followed);
            } else {
                container.setBackgroundResource(R.drawable.box_notfollowed);
            }

            if (message != null) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            } else {
                Ac_Splash.showProblem(activity);
            }

        }

        // Runs for both outcomes and undoes what onPreExecute hid and showed.
        progressBar.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
    }

}
