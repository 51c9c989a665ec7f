/*
 * Loads one user's story list and hands it to a GetUserStoriesListener. The list comes from a
 * per-session disk cache, from paged network calls, or from StoryAd.getAd. The constructors store
 * params and parse feed_type once. doInBackground reads the session id, builds the first request
 * according to feedType, then follows next_url for later pages. Each story is flattened into a
 * string map, with nested objects kept as JSON text. A partial result still counts as success,
 * successful lists are written back to the cache, and onPostExecute reports the outcome on the
 * main thread.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.oblavio.sdk.StoryAd;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;
import ir.zendatia.papillon.papillonsmsbank.story.StoryNet;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserStories extends AsyncTask<Void, Void, String> {
    private Context context;
    private GetUserStoriesListener listener;
    /**
     * One map per story with string values only; a cache hit replaces the whole list.
     */
    private ArrayList<HashMap<String, String>> stories;
    /**
     * Read from the story cache preferences at the start of doInBackground and passed to
     * onStoriesFetched. It prefixes the cache keys, and while it is null both cache load and cache
     * save are skipped.
     */
    private String sessionId;
    private int userType;
    private boolean success = true;
    /**
     * Set only when a non-200 response carries a "message"; otherwise onFailed receives null.
     */
    private String errorMessage;
    /**
     * 2 takes stories from StoryAd.getAd and never from the cache. 3 works like the default 1 but
     * also sends is_ad and any ad credentials.
     */
    private int feedType;



    /**
     * Caller-supplied values: id of the story owner, feed_type, and optionally ad_user_id and
     * ad_user_token. The map is kept by reference.
     */
    private HashMap<String, String> params;


    /**
     * Builds params with only id and feed_type "1", so this path uses the cache and sends no ad
     * fields.
     */
    public GetUserStories(Context context, String userId, int userType, GetUserStoriesListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", userId);
        params.put("feed_type", "1");
        init(context, params, userType, listener);
    }

    /**
     * For callers that supply feed_type and the ad fields themselves.
     */
    GetUserStories(Context context, HashMap<String, String> params, int userType, GetUserStoriesListener listener) {
        init(context, params, userType, listener);
    }

    private void init(Context context, HashMap<String, String> params, int userType, GetUserStoriesListener listener) {
        this.context = context;
        this.params = params;
        this.listener = listener;
        this.userType = userType;
        // Cleared here; the real value is read in doInBackground.
        this.sessionId = null;
        parseFeedType();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Null when no session id is stored, which turns caching off for this run.
            sessionId = StoryHelper.getStringStoryCacheSharedPreferencesWithKey(context, "session_id");
            JSONObject responseJSON;
            JSONObject responseJSONObject;
            JSONArray storiesJSONArray;
            JSONObject storyJSON;
            // Null means the next request is the first page, built from params; after that it
            // holds the server's next_url.
            String nextUrl = null;

            stories = new ArrayList<>();

            // to avoid infinite loops
            int pageCount = 0;

            // The body always runs at least once. It repeats while a next_url exists, no page has
            // failed and fewer than 20 requests were made. For example, a server that always
            // returns next_url stops after the 20th request.
            do {
                pageCount++;

                // Only the first pass takes this branch, because the loop ends as soon as nextUrl
                // becomes null.
                if (nextUrl == null) {
                    // getting first page

                    HashMap<String, String> storyParams = new HashMap<>();
                    storyParams.put("user_hid", UserFunction.getUserHID(context));
                    storyParams.put("user_token", UserFunction.getUserToken(context));
                    storyParams.put("user_type", userType + "");

                    if (feedType != 2) {
                        // requesting stories from disk if it is not already read (in case of multiple pages)
                        if (stories.size() == 0) {
                            ArrayList<HashMap<String, String>> cachedStories = loadStoriesFromCache();
                            // A cache hit returns at once with success still true. The cache is
                            // not rewritten, so its stored time stays as it was.
                            if (cachedStories != null) {
                                // we got cached stories
                                stories = cachedStories;
                                // fetched stories from cache
                                return null;
                            }
                        }
                        // Type 3 adds is_ad=1 and forwards each ad credential only if the caller
                        // supplied it.
                        if (feedType == 3) {

                            storyParams.put("is_ad", "1");

                            if (params.get("ad_user_id") != null) {
                                storyParams.put("ad_user_id", params.get("ad_user_id"));
                            }
                            if (params.get("ad_user_token") != null) {
                                storyParams.put("ad_user_token", params.get("ad_user_token"));
                            }

                        }

                        // A null id makes replace throw, which the outer catch turns into a failed
                        // fetch.
                        String userId = params.get("id");
                        responseJSON = StoryNet.get(
                                "https://feed.appserver.example/v1/user/@stories_user_id".replace("@stories_user_id", userId),
                                storyParams,
                                true,
                                context
                        );
                    } else {
                        // ad stories are never read from cache
                        if (params.get("ad_user_id") != null) {
                            storyParams.put("ad_user_id", params.get("ad_user_id"));
                        }
                        if (params.get("ad_user_token") != null) {
                            storyParams.put("ad_user_token", params.get("ad_user_token"));
                        }
                        // The ad response is parsed exactly like a network response: code, then
                        // result with stories and an optional next_url.
                        responseJSON = StoryAd.getAd(context, storyParams);
                    }
                } else {
                    // we are fetching next page (next_url is called with no params)
                    responseJSON = StoryNet.get(nextUrl, null, true, context);
                }

                // A null response marks failure but keeps stories already gathered from earlier
                // pages.
                if (responseJSON != null) {
                    if (responseJSON.getInt("code") == 200) {
                        responseJSONObject = responseJSON.getJSONObject("result");
                        try {
                            // A missing or unreadable next_url ends paging after this page.
                            if (responseJSONObject.has("next_url")) {
                                nextUrl = responseJSONObject.getString("next_url");
                            } else {
                                nextUrl = null;
                            }
                        } catch (Exception e) {
                            PapillonUtils.reportStackTrace(e);
                            nextUrl = null;
                        }
                        // I expect server to return correct next_url when there is more stories
                        // but when it is unsure I only limit the number of pages to prevent
                        // infinite loops

                        storiesJSONArray = responseJSONObject.getJSONArray("stories");

                        // id, user_id, duration, unseen, pic.url, pic.url_thumb and screen width
                        // and height are required. If any is missing, a JSONException reaches the
                        // outer catch and fails the whole task, even if earlier pages loaded.
                        for (int i = 0; i < storiesJSONArray.length(); i++) {
                            storyJSON = storiesJSONArray.getJSONObject(i);

                            HashMap<String, String> story = new HashMap<>();
                            String storyId = storyJSON.getString("id");
                            story.put("id", storyId);
                            story.put("user_id", storyJSON.getString("user_id"));
                            story.put("duration", storyJSON.getString("duration"));
                            story.put("unseen", storyJSON.getString("unseen"));

                            JSONObject picJSON = storyJSON.getJSONObject("pic");

                            story.put("pic_url", picJSON.getString("url"));
                            story.put("pic_thumb_url", picJSON.getString("url_thumb"));

                            // The fields from here down are optional and stored only when present,
                            // so consumers must expect missing keys. Arrays and objects are stored
                            // as their JSON text.
                            if (storyJSON.has("clickables")) {
                                story.put("clickables", storyJSON.getJSONArray("clickables").toString());
                            }

                            JSONObject screenJSON = storyJSON.getJSONObject("screen");
                            story.put("screen_width", screenJSON.getString("width"));
                            story.put("screen_height", screenJSON.getString("height"));

                            if (storyJSON.has("created_at")) {
                                story.put("created_at", storyJSON.getString("created_at"));
                            }

                            if (storyJSON.has("viewers")) {
                                JSONObject viewersJSONObject = storyJSON.getJSONObject("viewers");

                                if (viewersJSONObject != null) {
                                    story.put("viewers", viewersJSONObject.toString());
                                }
                            }

                            if (storyJSON.has("see_more")) {
                                JSONObject seeMore = storyJSON.getJSONObject("see_more");

                                story.put("see_more", seeMore.toString());
                            }

                            if (storyJSON.has("show_more")) {
                                story.put("show_more", storyJSON.getString("show_more"));
                            }

                            if (storyJSON.has("rt")) {
                                story.put("rt", storyJSON.getString("rt"));
                            }

                            stories.add(story);
                        }
                    } else {
                        // This is the only place errorMessage is set.
                        if (responseJSON.has("message")) {
                            errorMessage = responseJSON.getString("message");
                        }
                        success = false;
                    }
                } else {
                    success = false;
                }

            } while (nextUrl != null && success && pageCount < 20);

            // some pages succeeded. That will become success
            if (!success && stories.size() > 0) {
                // For example, pages 1 and 2 yield 15 stories and page 3 returns a non-200 code.
                // The task then succeeds with those 15 stories, and they are cached. A first page
                // with code 200 and an empty array also succeeds, with an empty list.
                success = true;
            }

            if (success) {
                // Once saved, the next run for the same session and id returns this list without
                // any network call.
                saveStoriesToCache();
            }

            return null;
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            // Unlike the non-200 path, an exception fails the task even when pages were already
            // collected.
            success = false;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String unused) {
        // calling onStoriesFetched/onFailed from GetUserStoriesListener
        try {
            if (success) {
                listener.onStoriesFetched(sessionId, stories);
            } else {
                listener.onFailed(errorMessage);
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            // If onStoriesFetched itself throws, onFailed is called as well, so a listener can
            // receive both callbacks.
            listener.onFailed(errorMessage);
        }
    }

    // feed_type is parsed once at start-up, defaulting to 1
    private void parseFeedType() {
        try {
            // A non-numeric value such as "x" throws NumberFormatException and falls back to 1.
            if (params.get("feed_type") != null) {
                feedType = Integer.parseInt(params.get("feed_type"));
            } else {
                feedType = 1;
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            feedType = 1;
        }
    }

    /**
     * Writes the list under "<sessionId>:<id>:stories" and the save time in milliseconds under the
     * same key plus ":time". For example, session "s1" and id "42" give "s1:42:stories".
     */
    private void saveStoriesToCache() {
        try {
            if (sessionId == null) {
                return;
            }
            Gson json = new Gson();
            String storiesJSON = json.toJson(stories);
            if (storiesJSON == null) {
                return;
            }
            StoryHelper.putStringStoryCacheSharedPreferencesWithKey(context, sessionId + ":" + params.get("id") + ":stories", storiesJSON);
            StoryHelper.putLongStoryCacheSharedPreferencesWithKey(context, sessionId + ":" + params.get("id") + ":stories:time", Calendar.getInstance().getTimeInMillis());
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Returns null when there is no session id, no stored entry or a parse error; each of these
     * sends doInBackground to the network.
     */
    private ArrayList<HashMap<String, String>> loadStoriesFromCache() {
        try {
            if (sessionId == null) {
                return null;
            }

            String storiesJSON = StoryHelper.getStringStoryCacheSharedPreferencesWithKey(context, sessionId + ":" + params.get("id") + ":stories");

            if (storiesJSON == null) {
                return null;
            }

            Gson gson = new Gson();
            // The anonymous TypeToken subclass captures the full generic type, so Gson builds
            // ArrayList<HashMap<String, String>> instead of its own default map type.
            Type listType = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();

            return gson.fromJson(storiesJSON, listType);

        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            return null;
        }
    }
}
