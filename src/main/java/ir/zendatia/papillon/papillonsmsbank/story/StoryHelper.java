package ir.zendatia.papillon.papillonsmsbank.story;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;

import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.story.view.CircularStoryImageView;
import ir.zendatia.papillon.papillonsmsbank.story.view.StoriesDB;
import ir.zendatia.papillon.papillonsmsbank.story.view.StoryMoreListener;
import ir.zendatia.papillon.papillonsmsbank.story.view.SyncStoryStats;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared story helpers: the color and sticker catalogue, the story cache preferences, stats
 * syncing, feed ring states and the delete/report actions.
 */
public class StoryHelper {

    private static final String STORY_CACHE_PREFERENCES = "story_cache";

    private static final String URL_DELETE = "https://feed.appserver.example/v1/delete";
    private static final String URL_COLORS_LIST = "https://feed.appserver.example/v1/colors-list";
    private static final String URL_STICKERS_LIST = "https://feed.appserver.example/v1/stickers-list";

    /**
     * UI_Properties keys of the stored catalogue; the versions are the ones GeneralInfo compares
     * with the server's.
     */
    private static final String SP_COLORS = "s_colors";
    private static final String SP_STICKERS = "s_stickers";
    private static final String SP_COLORS_VERSION = "s_lcv";
    private static final String SP_STICKERS_VERSION = "s_lsv";

    private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    // region colors and stickers

    /**
     * The colors stored by getLatestColors; empty until the list has been fetched.
     */
    public static ArrayList<Integer> getSavedColors(Context context) {
        ArrayList<Integer> colors = new ArrayList<>();
        try {
            String saved = PapillonUtils.getSharedPreferences_UI_Properties(context).getString(SP_COLORS, null);
            if (saved != null) {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length(); i++) {
                    colors.add(array.getInt(i));
                }
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            colors.clear();
        }
        return colors;
    }

    /**
     * The stickers stored by getLatestStickers, each with "id", "type", "url" (thumbnail) and
     * "urls" (a JSON array of image urls). Types above StoryConstants.STICKER_MAXIMUM_SUPPORTED_TYPE are
     * left out. Empty until the list has been fetched.
     */
    public static ArrayList<HashMap<String, String>> getSavedStickers(Context context) {
        ArrayList<HashMap<String, String>> stickers = new ArrayList<>();
        try {
            String saved = PapillonUtils.getSharedPreferences_UI_Properties(context).getString(SP_STICKERS, null);
            if (saved == null) {
                return stickers;
            }

            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                JSONObject stickerJSON = array.getJSONObject(i);
                int type = stickerJSON.optInt(StoryConstants.STICKERS_TYPE, StoryConstants.STICKER_TYPE_NORMAL);
                if (type > StoryConstants.STICKER_MAXIMUM_SUPPORTED_TYPE) {
                    continue;
                }

                HashMap<String, String> sticker = new HashMap<>();
                sticker.put(StoryConstants.STICKERS_ID, stickerJSON.optString(StoryConstants.STICKERS_ID));
                sticker.put(StoryConstants.STICKERS_TYPE, type + "");
                String url = stickerJSON.optString(StoryConstants.STICKERS_URL, null);
                sticker.put(StoryConstants.STICKERS_URL, url);

                JSONArray urls = stickerJSON.optJSONArray(StoryConstants.STICKERS_URLS);
                if (urls == null) {
                    urls = new JSONArray();
                    if (url != null) {
                        urls.put(url);
                    }
                }
                sticker.put(StoryConstants.STICKERS_URLS, urls.toString());
                stickers.add(sticker);
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
        return stickers;
    }

    /**
     * Fetches result.colors (color strings such as "#FF0000", or ints) and stores them with
     * result.version as s_lcv. Runs the request on the calling thread, so call it off the main
     * thread.
     */
    public static void getLatestColors(Context context) {
        try {
            JSONObject response = StoryNet.get(URL_COLORS_LIST, createUserParams(context), false, context);
            if (response == null || response.getInt(StoryConstants.RESPONSE_KEY_CODE) != StoryConstants.CODE_OK) {
                return;
            }

            JSONObject result = response.getJSONObject(StoryConstants.RESPONSE_KEY_RESULT);
            JSONArray colorsJSON = result.getJSONArray("colors");
            JSONArray colors = new JSONArray();
            for (int i = 0; i < colorsJSON.length(); i++) {
                Object color = colorsJSON.get(i);
                try {
                    if (color instanceof Number) {
                        colors.put(((Number) color).intValue());
                    } else {
                        colors.put(Color.parseColor(color.toString().trim()));
                    }
                } catch (Exception e) {
                    // One unreadable color is skipped; the rest are kept.
                    PapillonUtils.printStackTrace(e);
                }
            }

            SharedPreferences.Editor editor = PapillonUtils.getSharedPreferences_UI_Properties(context).edit();
            editor.putString(SP_COLORS, colors.toString());
            if (result.has("version")) {
                editor.putInt(SP_COLORS_VERSION, result.getInt("version"));
            }
            editor.apply();
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Fetches result.stickers (objects with id, type, url and urls) and stores them with
     * result.version as s_lsv. Runs the request on the calling thread, so call it off the main
     * thread.
     */
    public static void getLatestStickers(Context context) {
        try {
            JSONObject response = StoryNet.get(URL_STICKERS_LIST, createUserParams(context), false, context);
            if (response == null || response.getInt(StoryConstants.RESPONSE_KEY_CODE) != StoryConstants.CODE_OK) {
                return;
            }

            JSONObject result = response.getJSONObject(StoryConstants.RESPONSE_KEY_RESULT);
            JSONArray stickers = result.getJSONArray("stickers");

            SharedPreferences.Editor editor = PapillonUtils.getSharedPreferences_UI_Properties(context).edit();
            editor.putString(SP_STICKERS, stickers.toString());
            if (result.has("version")) {
                editor.putInt(SP_STICKERS_VERSION, result.getInt("version"));
            }
            editor.apply();
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * True when the color's perceived brightness is below half, so light text reads better on it.
     */
    public static boolean isDark(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
        return brightness < 0.5;
    }

    // endregion

    // region story cache preferences

    public static void putStringStoryCacheSharedPreferencesWithKey(Context context, String key, String value) {
        getStoryCacheSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putLongStoryCacheSharedPreferencesWithKey(Context context, String key, long value) {
        getStoryCacheSharedPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * Null when the key is absent or holds no string.
     */
    public static String getStringStoryCacheSharedPreferencesWithKey(Context context, String key) {
        try {
            return getStoryCacheSharedPreferences(context).getString(key, null);
        } catch (ClassCastException e) {
            PapillonUtils.printStackTrace(e);
            return null;
        }
    }

    private static SharedPreferences getStoryCacheSharedPreferences(Context context) {
        return context.getSharedPreferences(STORY_CACHE_PREFERENCES, Context.MODE_PRIVATE);
    }

    // endregion

    /**
     * Random letters and digits, e.g. for a story session id of StoryConstants.SESSION_ID_LENGTH.
     */
    public static String generateRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
        }
        return builder.toString();
    }

    /**
     * The CircularStoryImageView state of a feed avatar. For the current user (isMe): no stories
     * is disable, unseen stories active, and only seen stories none. For others: unseen is
     * active (special when "special" is true) and seen is disable.
     */
    public static int getCircularFeedImageState(HashMap<String, String> user, boolean isMe) {
        boolean unseen = Boolean.parseBoolean(user.get(StoryConstants.USER_UNSEEN));

        if (isMe) {
            if (!Boolean.parseBoolean(user.get(StoryConstants.USER_HAS_STORIES))) {
                return CircularStoryImageView.STATE_DISABLE;
            }
            return unseen ? CircularStoryImageView.STATE_ACTIVE : CircularStoryImageView.STATE_NONE;
        }

        if (!unseen) {
            return CircularStoryImageView.STATE_DISABLE;
        }
        return isTrue(user.get(StoryConstants.USER_SPECIAL)) ? CircularStoryImageView.STATE_SPECIAL : CircularStoryImageView.STATE_ACTIVE;
    }

    // region stats

    /**
     * Starts SyncStoryStats for the type once StoriesDB holds at least
     * PapillonUtils.getMinimumStatsToSend of its stats waiting to be sent.
     */
    public static void syncStats(int type, Context context) {
        try {
            StoriesDB db = new StoriesDB(context);
            int count = db.getStatsToSendCount(type);
            db.close();

            if (count > 0 && count >= PapillonUtils.getMinimumStatsToSend(context, type)) {
                new SyncStoryStats(context, type).start();
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Queues a report of the story for the next stats upload. fromFeed marks a story of an ad
     * entry in the feed (feed_type other than 1), which is reported as StoryConstants.STATS_TYPE_REPORT_AD;
     * other stories use StoryConstants.STATS_TYPE_REPORT. storyHid is the id the story is filed under (its
     * user_id).
     */
    public static void reportStory(Activity activity, String storyHid, String storyId, boolean fromFeed) {
        try {
            Context context = activity.getApplicationContext();
            int type = fromFeed ? StoryConstants.STATS_TYPE_REPORT_AD : StoryConstants.STATS_TYPE_REPORT;

            StoriesDB db = new StoriesDB(context);
            db.create(type, storyHid, storyId, System.currentTimeMillis());
            db.close();

            syncStats(type, context);
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    // endregion

    /**
     * Asks for confirmation, then deletes the story on the server. The listener gets onDelete or
     * onFailedToDelete on the main thread, with the server's message when there is one.
     */
    public static void deleteStory_AlertDialog(final String storyId, final Activity activity, final StoryMoreListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("حذف استوری");
        builder.setMessage("آیا مایلید این استوری به طور کامل حذف شود؟");
        builder.setIcon(R.drawable.report);
        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Offline, the connectivity helper shows its own toast and no request is sent.
                if (NetUtil.isConnected_ShowToast(activity)) {
                    new DeleteStoryTask(activity.getApplicationContext(), storyId, listener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

    private static class DeleteStoryTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String storyId;
        private StoryMoreListener listener;
        private String message;

        DeleteStoryTask(Context context, String storyId, StoryMoreListener listener) {
            this.context = context;
            this.storyId = storyId;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                HashMap<String, String> params = createUserParams(context);
                params.put(StoryConstants.STORY_ID, storyId);

                JSONObject response = StoryNet.post(URL_DELETE, params, context);
                if (response == null) {
                    return false;
                }
                if (response.has(StoryConstants.RESPONSE_KEY_MESSAGE)) {
                    message = response.getString(StoryConstants.RESPONSE_KEY_MESSAGE);
                }
                return response.getInt(StoryConstants.RESPONSE_KEY_CODE) == StoryConstants.CODE_OK;
            } catch (Exception e) {
                PapillonUtils.reportStackTrace(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if (listener == null) {
                    return;
                }
                if (success) {
                    listener.onDelete(message);
                } else {
                    listener.onFailedToDelete(message);
                }
            } catch (Exception e) {
                PapillonUtils.reportStackTrace(e);
            }
        }
    }

    private static HashMap<String, String> createUserParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_hid", UserFunction.getUserHID(context));
        params.put("user_token", UserFunction.getUserToken(context));
        return params;
    }

    /**
     * "true" (any case) or "1".
     */
    private static boolean isTrue(String value) {
        return value != null && (Boolean.parseBoolean(value) || value.trim().equals("1"));
    }
}
