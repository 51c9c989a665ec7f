/*
 * Fetches the signed-in user's profile on a background thread and hands it to a FeedListener.
 * doInBackground sends the user hid and token through StoryNet.get, copies the returned user
 * fields into a string map and adds a feed image state from StoryHelper. onPostExecute then calls
 * onMeUpdated on the main thread. A non-200 code or any exception, including a missing JSON field,
 * clears success, so the listener gets no call at all.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.content.Context;
import android.os.AsyncTask;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;
import ir.zendatia.papillon.papillonsmsbank.story.StoryNet;

import java.util.HashMap;

import org.json.JSONObject;

public class GetMe extends AsyncTask<Void, Void, String> {
    private Context context;
    private FeedListener listener;
    /**
     * Starts true and is cleared on any failure; onPostExecute reads it to decide whether to call
     * the listener.
     */
    private boolean success = true;
    private HashMap<String, String> userInfo;

    GetMe(Context context, FeedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Building Parameters
            HashMap<String, String> params = new HashMap<>();
            params.put("user_hid", UserFunction.getUserHID(context));
            params.put("user_token", UserFunction.getUserToken(context));

            // The response must carry an integer "code"; a null response throws on getInt and ends
            // in the catch below as a failure.
            JSONObject responseJSON = StoryNet.get(
                    "https://feed.appserver.example/v1/me",
                    params,
                    true,
                    context
            );

            if (responseJSON.getInt("code") == 200) {
                JSONObject responseJSONObject = responseJSON.getJSONObject("result");
                JSONObject userJSON = responseJSONObject.getJSONObject("user");

                userInfo = new HashMap<>();
                // id is read as an int and turned into text, so a non-numeric id throws and the
                // whole fetch counts as failed.
                userInfo.put("id", userJSON.getInt("id") + "");
                userInfo.put("hid", userJSON.getString("hid"));
                userInfo.put("name", userJSON.getString("name"));
                userInfo.put("pic_url", userJSON.getString("pic_url"));
                userInfo.put("unseen", userJSON.getString("unseen"));
                userInfo.put("has_stories", userJSON.getString("has_stories"));
                // The state is computed once and stored under both feed_state and
                // feed_state_initial, so both keys start out equal.
                String imageState = StoryHelper.getCircularFeedImageState(userInfo, true) + "";
                userInfo.put("feed_state", imageState);
                userInfo.put("feed_state_initial", imageState);
            } else {
                success = false;
            }

        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            success = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(String unused) {
        try {
            if (success) {
                // userInfo is non-null here, since success stays true only when the 200 branch ran
                // to its end.
                listener.onMeUpdated(userInfo);
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }
}
