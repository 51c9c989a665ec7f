package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesAllDbHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings the signed-in user's likes from the server to this device, in the background.
 * <p>
 * A pass reads GET /410/user/liked-ones/{offset} (hid and token as parameters, answer
 * {"success":1,"ids":[post ids]}) page by page. Each id is recorded in LikesAllDbHelper (likes known to the
 * server) and, when the post has no local row yet, in LikesPostsDbHelper as a like that needs no sending. After
 * the last page, local likes that the server did not list (LikesPostsDbHelper.get50LikeIdsToSync, for example
 * likes made as a guest) are sent to the post like endpoint and recorded in LikesAllDbHelper.
 * <p>
 * A full pass runs at most once per week of the year, and always after a login. The offset
 * reached is stored after each page, so a pass that stops (network failure, app closed) goes on
 * from there at the next start().
 */
public class SyncLikes {

    /**
     * The server's page size. A page shorter than this, or empty, is the last one.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Pages read by one run at most; a longer list is finished by later runs.
     */
    private static final int MAX_PAGES_PER_RUN = 200;

    private static final int MAX_SEND_FAILURES = 5;

    /**
     * One pass at a time in this process, whichever screen starts it.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Counts the login passes requested in this process. A running pass stops when a newer login
     * asks for a fresh one (even by the same user, whose like tables the logout emptied).
     */
    private static final AtomicInteger loginCount = new AtomicInteger(0);

    private final Context context;
    private final boolean afterLogin;

    /**
     * @param afterLogin true right after a login: a full pass from the first page is started
     *                   whatever the week, and is kept pending until it completes
     */
    public SyncLikes(Context context, boolean afterLogin) {
        this.context = context.getApplicationContext();
        this.afterLogin = afterLogin;
    }

    /**
     * Returns at once; true when a pass was started. Nothing starts for a guest, while another
     * pass runs, or when this week's pass is already done and no login pass is pending.
     */
    public boolean start() {
        if (!UserFunction.isUserLoggedIn(context)) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(PapillonUtils.SharedPreferences_LASTTIME_CHECKED, Context.MODE_PRIVATE);
        if (afterLogin) {
            loginCount.incrementAndGet();
            prefs.edit()
                    .putBoolean(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_LIKES_ON_LOGIN, true)
                    .putInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_LIKES_LAST_OFFSET, 0)
                    .commit();
        }

        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        boolean loginPassPending = prefs.getBoolean(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_LIKES_ON_LOGIN, false);
        if (!loginPassPending && prefs.getInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_LIKES_WEEKLY, -1) == week) {
            return false;
        }

        if (!running.compareAndSet(false, true)) {
            return false;
        }
        new SyncTask(UserFunction.getUserHID(context), week, loginCount.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    private class SyncTask extends AsyncTask<Void, Void, Void> {

        private final String userHid;
        private final int week;
        private final int login;

        SyncTask(String userHid, int week, int login) {
            this.userHid = userHid;
            this.week = week;
            this.login = login;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SharedPreferences prefs = context.getSharedPreferences(PapillonUtils.SharedPreferences_LASTTIME_CHECKED, Context.MODE_PRIVATE);
            LikesPostsDbHelper localLikes = null;
            LikesAllDbHelper serverLikes = null;
            try {
                localLikes = new LikesPostsDbHelper(context);
                serverLikes = new LikesAllDbHelper(context);

                if (pullServerLikes(prefs, localLikes, serverLikes)) {
                    pushLocalLikes(localLikes, serverLikes);

                    // The pass is complete: mark the week and clear the pending login pass,
                    // unless a login happened meanwhile (that login's pass is still due).
                    if (isCurrent()) {
                        prefs.edit()
                                .putInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_LIKES_WEEKLY, week)
                                .putInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_LIKES_LAST_OFFSET, 0)
                                .putBoolean(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_LIKES_ON_LOGIN, false)
                                .apply();
                    }
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
            } finally {
                if (localLikes != null) localLikes.close();
                if (serverLikes != null) serverLikes.close();
                running.set(false);
            }
            return null;
        }

        /**
         * Reads pages from the stored offset on. Returns true once the last page was read, false
         * when the run stopped early (failed request, user changed, page limit).
         */
        private boolean pullServerLikes(SharedPreferences prefs, LikesPostsDbHelper localLikes, LikesAllDbHelper serverLikes) throws Exception {
            int offset = prefs.getInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_LIKES_LAST_OFFSET, 0);

            for (int page = 0; page < MAX_PAGES_PER_RUN; page++) {
                if (!isCurrent()) {
                    return false;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("hid", userHid);
                params.put("token", UserFunction.getUserToken(context));
                String url = PapillonUtils.URLS_GET_LIKED_ONES_BY_USER.replace(PapillonUtils.PARAM_OFFSET, String.valueOf(offset));
                JSONObject json = JSONParser.get(url, params, false, context);
                if (json == null || json.getInt("success") != 1) {
                    return false;
                }

                // A logout during the request has emptied the like tables; the page belongs to
                // the previous user and is dropped.
                if (!isCurrent()) {
                    return false;
                }

                JSONArray ids = json.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i);
                    if (!serverLikes.isLiked(id, 1)) {
                        serverLikes.insert(id, 1);
                    }
                    // An existing local row keeps its state (it may hold an unlike not yet
                    // sent), so only missing rows are added.
                    if (!localLikes.isInDB(id)) {
                        localLikes.LikeOrUnlikeNoSync(id, 1, 1);
                    }
                }

                offset += ids.length();
                if (!isCurrent()) {
                    return false;
                }
                prefs.edit().putInt(PapillonUtils.SPREF_LASTTIME_CHECKED_SYNC_LIKES_LAST_OFFSET, offset).apply();

                if (ids.length() < PAGE_SIZE) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sends, 50 at a time, the local likes missing from the server's list. Each sent batch
         * goes into LikesAllDbHelper and is marked as sent in LikesPostsDbHelper, so the next query returns other ids.
         */
        private void pushLocalLikes(LikesPostsDbHelper localLikes, LikesAllDbHelper serverLikes) {
            int failures = 0;
            ArrayList<String> ids;
            do {
                if (!isCurrent()) {
                    return;
                }
                ids = localLikes.get50LikeIdsToSync(context);
                if (ids.size() > 0) {
                    if (sendLikes(ids)) {
                        for (String id : ids) {
                            serverLikes.insert(id, 1);
                            localLikes.Update_OldState(id, 1);
                        }
                    } else {
                        failures++;
                    }
                }
            } while (ids.size() > 0 && failures < MAX_SEND_FAILURES);
        }

        private boolean sendLikes(ArrayList<String> postIds) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("hid", userHid);
                params.put("token", UserFunction.getUserToken(context));
                params.put("like", Helper.convertArrayListToJsonString(postIds));
                JSONObject json = JSONParser.post(PapillonUtils.URLS_LIKES_POSTS, params, context);
                return json != null && json.getInt("success") == 1;
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                return false;
            }
        }

        /**
         * False once the user logged out, another user signed in, or a new login asked for its
         * own pass.
         */
        private boolean isCurrent() {
            return login == loginCount.get()
                    && UserFunction.isUserLoggedIn(context)
                    && userHid.equals(UserFunction.getUserHID(context));
        }
    }
}
