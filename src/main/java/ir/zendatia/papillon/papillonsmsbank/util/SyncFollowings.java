package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings the list of users that the signed-in user follows into the local followings table
 * (ContentDbHelper), in the background, so follow buttons show the right state without asking
 * the server.
 * <p>
 * A pass reads GET /410/user/following-to-sync/{user hid}/{offset} (hid and token as
 * parameters, answer {"success":1,"hids":[followed users' hids]}) page by page and adds the
 * missing hids. It only adds: a follow removed on another device is corrected when that profile
 * is opened (Ac_UP compares with the server), and logout empties the table.
 * <p>
 * A full pass runs at most once per week of the year; logout resets the week, so the first
 * start() after a login runs one. The offset reached is stored after each page, so a pass that
 * stops goes on from there at the next start().
 */
public class SyncFollowings {

    /**
     * The server's page size. A page shorter than this, or empty, is the last one.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Pages read by one run at most; a longer list is finished by later runs.
     */
    private static final int MAX_PAGES_PER_RUN = 200;

    /**
     * One pass at a time in this process.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private final Context context;

    public SyncFollowings(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns at once; true when a pass was started. Nothing starts for a guest, while another
     * pass runs, or when this week's pass is already done.
     */
    public boolean start() {
        if (!UserFunction.isUserLoggedIn(context)) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(PapillonUtils.SharedPreferences_LASTTIME_CHECKED, Context.MODE_PRIVATE);
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        if (prefs.getInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_FOLLOWINGS_WEEKLY, -1) == week) {
            return false;
        }

        if (!running.compareAndSet(false, true)) {
            return false;
        }
        new SyncTask(UserFunction.getUserHID(context), week).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    private class SyncTask extends AsyncTask<Void, Void, Void> {

        private final String userHid;
        private final int week;

        SyncTask(String userHid, int week) {
            this.userHid = userHid;
            this.week = week;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SharedPreferences prefs = context.getSharedPreferences(PapillonUtils.SharedPreferences_LASTTIME_CHECKED, Context.MODE_PRIVATE);
            ContentDbHelper db = null;
            try {
                db = new ContentDbHelper(context);
                if (pullFollowings(prefs, db) && isCurrent()) {
                    prefs.edit()
                            .putInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_FOLLOWINGS_WEEKLY, week)
                            .putInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_FOLLOWINGS_LAST_OFFSET, 0)
                            .apply();
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
            } finally {
                if (db != null) db.close();
                running.set(false);
            }
            return null;
        }

        /**
         * Reads pages from the stored offset on. Returns true once the last page was read, false
         * when the run stopped early (failed request, user changed, page limit).
         */
        private boolean pullFollowings(SharedPreferences prefs, ContentDbHelper db) throws Exception {
            int offset = prefs.getInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_FOLLOWINGS_LAST_OFFSET, 0);

            for (int page = 0; page < MAX_PAGES_PER_RUN; page++) {
                if (!isCurrent()) {
                    return false;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("hid", userHid);
                params.put("token", UserFunction.getUserToken(context));
                String url = PapillonUtils.URLS_USERS_GET_FOLLOWING_TO_SYNC
                        .replace(PapillonUtils.PARAM_USER_HID, URLEncoder.encode(userHid, "UTF-8"))
                        .replace(PapillonUtils.PARAM_OFFSET, String.valueOf(offset));
                JSONObject json = JSONParser.get(url, params, false, context);
                if (json == null || json.getInt("success") != 1) {
                    return false;
                }

                // A logout during the request has emptied the table; the page belongs to the
                // previous user and is dropped.
                if (!isCurrent()) {
                    return false;
                }

                JSONArray hids = json.getJSONArray("hids");
                for (int i = 0; i < hids.length(); i++) {
                    // Skips hids already in the table.
                    db.followings_insertByHid(hids.getString(i));
                }

                offset += hids.length();
                if (!isCurrent()) {
                    return false;
                }
                prefs.edit().putInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_FOLLOWINGS_LAST_OFFSET, offset).apply();

                if (hids.length() < PAGE_SIZE) {
                    return true;
                }
            }
            return false;
        }

        /**
         * False once the user logged out or another user signed in.
         */
        private boolean isCurrent() {
            return UserFunction.isUserLoggedIn(context) && userHid.equals(UserFunction.getUserHID(context));
        }
    }
}
