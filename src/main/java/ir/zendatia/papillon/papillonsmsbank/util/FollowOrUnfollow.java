/*
 * Toggles whether the current user follows another user and updates one row's follow button.
 * onPreExecute swaps the label for a spinner. doInBackground compares the follow flag with the
 * local followings table and calls the follow or unfollow endpoint only when they agree.
 * onPostExecute updates the local table, the button's look and followStates at the given position.
 * If the flag and the table disagree, no request is sent and the button is simply redrawn from the
 * table. If the request fails, only the background is restored from the table and a message is
 * shown.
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
import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FollowOrUnfollow extends AsyncTask<String, String, String> {

    public static final String t_1 = ".N,kSqJ5Rha=Iv38PZ";

    public static final String t_4 = "Ay6mEu\"Q;bM{cUX/lWK2g\\(_@";

    /**
     * succeeded starts true, so a run that skips the request counts as a success. skipRequest and
     * message are set on the background thread and read in onPostExecute.
     */
    private boolean follow, succeeded = true, skipRequest = false;
    private Activity activity;
    private String targetHid, message;
    private Typeface typeface;
    private ProgressBar progressBar;
    private LinearLayout container;
    private TextView label;
    private ArrayList<Boolean> followStates;
    private int position;

    public FollowOrUnfollow(boolean follow, Activity activity,
                            String targetHid, ProgressBar progressBar, TextView label, LinearLayout container, int position, ArrayList<Boolean> followStates) {
        this.follow = follow;
        this.activity = activity;
        this.targetHid = targetHid;
        this.progressBar = progressBar;
        this.container = container;
        this.label = label;
        this.followStates = followStates;
        this.position = position;
        // The font is read once here and reused by every setTypeface call in onPostExecute.
        typeface = Helper.getFontTypeFace(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setVisibility(View.VISIBLE);
        label.setVisibility(View.GONE);
        container.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            ContentDbHelper contentDbHelper = new ContentDbHelper(activity);
            boolean isFollowing = contentDbHelper.followings_IsFollowing(targetHid);
            // With follow=true and the table saying not following, the request is skipped and the
            // button is only redrawn. With follow=true and following, the unfollow endpoint is
            // called.
            skipRequest = (!follow && isFollowing) || (follow && !isFollowing);
            if (!skipRequest) {
                String urlAddress;
                // Re-reads the same table state to pick the endpoint: if the user is already
                // followed the call is an unfollow, otherwise a follow.
                if (contentDbHelper.followings_IsFollowing(targetHid)) {
                    urlAddress = "https://api.messages.example/410/user/unfollow/@user_hid";
                } else {
                    urlAddress = "https://api.messages.example/410/user/follow/@user_hid";
                }
                // Puts the target's hid into the URL path in place of the placeholder.
                urlAddress = urlAddress.replace("@user_hid", targetHid);
                contentDbHelper.close();
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("hid", UserFunction.getUserHID(activity));
                requestParams.put("token", UserFunction.getUserToken(activity));
                JSONObject jsonObject = JSONParser.get(urlAddress, requestParams, false, activity);
                int success = jsonObject.getInt("success");
                // message is read only after "success" parses. If either key is missing, the catch
                // below marks the run failed with a fixed error text.
                message = jsonObject.getString("message");
                if (success != 1) {
                    succeeded = false;
                }
            } else {
                contentDbHelper.close();
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            succeeded = false;
            message = "مشکلی پیش آمده است.";
        }
        return null;
    }

    /**
     * Dark text goes on the "followed" background and white on the "not followed" one.
     */
    private static final int TEXT_COLOR_FOLLOWED = Color.parseColor("#404040");

    private static final int TEXT_COLOR_UNFOLLOWED = Color.WHITE;

    @Override
    protected void onPostExecute(String s) {
        if (succeeded) {
            ContentDbHelper contentDbHelper = new ContentDbHelper(activity);
            if (!skipRequest) {
                // The local table is changed only here, after the server returned success 1. A
                // followed user is deleted and shown as not followed; otherwise the user is
                // inserted and shown as followed.
                if (contentDbHelper.followings_IsFollowing(targetHid)) {
                    container.setBackgroundResource(R.drawable.box_notfollowed);
                    label.setText("دنبال کن");
                    contentDbHelper.followings_delete(targetHid);
                    label.setTextColor(TEXT_COLOR_UNFOLLOWED);
                    label.setTypeface(typeface, Typeface.BOLD);
                    // The caller's shared list is updated as well, so its entry at position
                    // matches the new state.
                    followStates.set(position, false);
                } else {
                    container.setBackgroundResource(R.drawable.box_followed);
                    label.setText("دنبال می کنم");
                    label.setTextColor(TEXT_COLOR_FOLLOWED);
                    label.setTypeface(typeface, Typeface.NORMAL);
                    contentDbHelper.followings_insertByHid(targetHid);
                    followStates.set(position, true);
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            } else {
                //there was no request upload needed, just update views (follow or unfollow)
                if (!contentDbHelper.followings_IsFollowing(targetHid)) {
                    container.setBackgroundResource(R.drawable.box_notfollowed);
                    label.setTextColor(TEXT_COLOR_UNFOLLOWED);
                    label.setTypeface(typeface, Typeface.BOLD);
                    label.setText("دنبال کن");
                    contentDbHelper.followings_delete(targetHid);
                    followStates.set(position, false);
                } else {
                    container.setBackgroundResource(R.drawable.box_followed);
                    label.setText("دنبال می کنم");
                    label.setTypeface(typeface, Typeface.NORMAL);
                    label.setTextColor(TEXT_COLOR_FOLLOWED);
                    contentDbHelper.followings_insertByHid(targetHid);
                    followStates.set(position, true);
                }
            }
            contentDbHelper.close();
        } else {
            //failed to register a follow or unfollow request
            ContentDbHelper contentDbHelper = new ContentDbHelper(activity);
            if (contentDbHelper.followings_IsFollowing(targetHid)) {
                container.setBackgroundResource(R.drawable.box_followed);
            } else {
                container.setBackgroundResource(R.drawable.box_notfollowed);
            }
            contentDbHelper.close();
            if (message != null) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            } else {
                Ac_Splash.showProblem(activity);
            }
        }
        // Runs on every path, so the spinner never stays visible after the task ends.
        progressBar.setVisibility(View.GONE);
        label.setVisibility(View.VISIBLE);
    }
}
