/*
 * Fetches the story feed's user list page by page off the main thread and hands it to a
 * FeedListener on the main thread. doInBackground first stores a fresh session id and its renewal
 * time in the story cache, then follows next_url links, turning each JSON user into a string map.
 * Results reach onPostExecute through the users, success and lastMessage fields; the String result
 * is always null. Like any AsyncTask, an instance can be executed only once.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;
import ir.zendatia.papillon.papillonsmsbank.story.StoryNet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFeedUsers extends AsyncTask<Void, Void, String> {

    private Context context;
    private FeedListener listener;
    /**
     * Starts true. A non-200 page or any exception sets it false, and it is restored if some users
     * were already collected.
     */
    private boolean success = true;
    private ArrayList<HashMap<String, String>> users;
    private String lastMessage;
    private boolean showErrors;

    GetFeedUsers(Context context, FeedListener listener, boolean showErrors) {
        this.context = context;
        this.listener = listener;
        this.showErrors = showErrors;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Every run writes a new 22-character session id and its time before any request is
            // made.
            String sessionId = StoryHelper.generateRandomString(22);
            StoryHelper.putStringStoryCacheSharedPreferencesWithKey(context, "session_id", sessionId);
            StoryHelper.putLongStoryCacheSharedPreferencesWithKey(context, "session_id_renew_time",
                    Calendar.getInstance().getTimeInMillis());

            users = new ArrayList<>();

            JSONObject response;
            String nextUrl = null;
            int counter = 0;
            // counter caps the loop at 100 requests even if the server keeps returning next_url.
            do {
                counter++;
                if (nextUrl == null) {
                    String url = "https://story.feedhost.example/v1/feed";
                    HashMap<String, String> params = new HashMap<>();
                    params.put("user_hid", UserFunction.getUserHID(context));
                    params.put("user_token", UserFunction.getUserToken(context));
                    // Only the first request sends user_hid and user_token as params; later pages
                    // use next_url as given, with null params.
                    response = StoryNet.get(url, params, true, context);
                } else {
                    response = StoryNet.get(nextUrl, null, true, context);
                }
                // A response without an integer code throws and is caught below, which fails the
                // whole task.
                int code = response.getInt("code");

                if (response.has("message")) {
                    // The latest message wins and overwrites any earlier page's message.
                    lastMessage = response.getString("message");
                }

                if (code == 200) {
                    JSONObject result = response.getJSONObject("result");

                    try {
                        if (result.has("next_url")) {
                            nextUrl = result.getString("next_url");
                        } else {
                            nextUrl = null;
                        }
                    } catch (Exception e) {
                        PapillonUtils.reportStackTrace(e);
                        nextUrl = null;
                    }

                    JSONArray jsonArray = result.getJSONArray("users");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        HashMap<String, String> user = new HashMap<>();

                        // id and unseen are required. If either is missing, getString throws, the
                        // outer catch sets success false, and no list is delivered, even if
                        // earlier pages were fetched.
                        user.put("id", jsonObject.getString("id"));

                        if (jsonObject.has("hid")) {
                            user.put("hid", jsonObject.getString("hid"));
                        }
                        if (jsonObject.has("name")) {
                            user.put("name", jsonObject.getString("name"));
                        }
                        if (jsonObject.has("pic_url")) {
                            user.put("pic_url", jsonObject.getString("pic_url"));
                        }

                        user.put("unseen", jsonObject.getString("unseen"));
                        if (jsonObject.has("special")) {
                            user.put("special", jsonObject.getString("special"));
                        }
                        // The computed state is stored twice, so feed_state and feed_state_initial
                        // start equal.
                        String s = "" + StoryHelper.getCircularFeedImageState(user, false);
                        user.put("feed_state", s);
                        user.put("feed_state_initial", s);

                        if (jsonObject.has("feed_type")) {
                            user.put("feed_type", jsonObject.getString("feed_type"));
                        } else {
                            // Users without feed_type default to "1".
                            user.put("feed_type", "1");
                        }
                        if (jsonObject.has("ad_user_id")) {
                            user.put("ad_user_id", jsonObject.getString("ad_user_id"));
                        }
                        if (jsonObject.has("ad_user_token")) {
                            user.put("ad_user_token", jsonObject.getString("ad_user_token"));
                        }
                        if (jsonObject.has("cl_in_st_pg")) {
                            user.put("cl_in_st_pg", jsonObject.getString("cl_in_st_pg"));
                        }

                        users.add(user);
                    }

                } else {
                    // A non-200 page stops the loop at the while check.
                    success = false;
                }
            } while (nextUrl != null && success && counter < 100);

            // Keep the users already fetched if a later page failed
            if (!success && users.size() > 0) {
                // Example: page 1 returns 30 users and page 2 returns code 500. success is reset
                // and lastMessage cleared, so the 30 users are delivered with no toast.
                success = true;
                lastMessage = null;
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            success = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        try {
            // Success delivers the list, possibly empty. Failure shows a toast only when
            // showErrors is set, and tells the listener.
            if (success) {
                if (showErrors) {
                    if (lastMessage != null) {
                        Toast.makeText(context, lastMessage, Toast.LENGTH_LONG).show();
                    }
                }

                // users is never null here, because success can only stay true after the list has
                // been created.
                listener.onUsersUpdated(users);
            } else {
                if (showErrors) {
                    if (lastMessage == null) {
                        // A fixed fallback message is used when the server sent none.
                        lastMessage = "مشکلی پیش آمده است.";
                    }
                    Toast.makeText(context, lastMessage, Toast.LENGTH_LONG).show();
                }
                listener.onUsersFailed();
            }
        } catch (Exception e) {
            // Exceptions from the toast or the listener are reported and swallowed.
            PapillonUtils.reportStackTrace(e);
        }
    }
}
