/*
 * Sends queued story stats of one type from StoriesDB to the server on a background thread.
 * start() runs a SyncTask on the thread-pool executor. The task first checks a per-type timestamp
 * in shared preferences as a two-minute guard. It then drains unsynced rows in batches of 50: a
 * logged-in user uploads each batch and marks it synced, while for a logged-out user the batch is
 * deleted. Finally it purges old synced rows, closes the database and clears the guard.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.story.StoryNet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class SyncStoryStats {
    private int statsType;
    private Context context;

    public SyncStoryStats(Context context, int statsType) {
        this.context = context;
        this.statsType = statsType;
    }

    public void start() {
        SyncTask task = new SyncTask(context, statsType);

        // Using THREAD_POOL_EXECUTOR keeps this task from waiting behind other AsyncTasks on the
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class SyncTask extends AsyncTask<String, String, String> {
        private Context context;
        private int statsType;

        /**
         * Counts failed uploads over all batches in one run; the drain loop stops at 5.
         */
        private int failureCount = 0;

        SyncTask(Context context, int statsType) {
            this.context = context;
            this.statsType = statsType;
        }

        protected String syncStats(String... args) {
            try {
                // skip if another sync started less than two minutes ago
                // (prevents multiple syncs when feed items are recreated)

                SharedPreferences prefs = context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE);
                // 0 when never set or after a completed run, so the check below passes.
                long lastTime = prefs.getLong(lastSyncKey(), 0);
                Calendar c = Calendar.getInstance();
                long currentTime = c.getTimeInMillis();

                // 120000 ms is two minutes. With a guard stored at time t, a run at t + 90000 is
                // skipped and one at t + 120001 proceeds.
                if (currentTime > lastTime + 120000L) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The timestamp is written before any work, so a run starting meanwhile sees
                    // it and skips.
                    editor.putLong(lastSyncKey(), currentTime);
                    editor.apply();

                    StoriesDB db = new StoriesDB(context);

                    ArrayList<HashMap<String, String>> stats;
                    // Each pass re-reads the first 50 unsynced rows. For example, 120 rows that
                    // all upload go out as 50, 50 and 20, and the fourth query finds none. A
                    // failed upload leaves its batch unsynced, so the same rows are retried until
                    // 5 failures.
                    do {
                        stats = db.getStatsToSend(statsType, 50);

                        if (stats.size() > 0) {
                            if (UserFunction.isUserLoggedIn(context)) {
                                // Rows are marked synced one by one only after the server answers
                                // with code 200.
                                if (uploadStats(stats)) {
                                    int statsSize = stats.size();
                                    for (int i = 0; i < statsSize; i++) {
                                        HashMap<String, String> stat = stats.get(i);
                                        String userId = stat.get("user_id");
                                        String id = stat.get("id");

                                        db.setSynced(statsType, userId, id);
                                    }
                                } else {
                                    failureCount++;
                                }
                            } else {
                                // Without a logged-in user the rows are deleted instead of
                                // uploaded, so they are never sent.
                                int statsSize = stats.size();
                                for (int i = 0; i < statsSize; i++) {
                                    HashMap<String, String> stat = stats.get(i);
                                    String userId = stat.get("user_id");
                                    String id = stat.get("id");

                                    db.delete(statsType, userId, id);
                                }
                            }
                        }

                    } while (stats.size() > 0 && failureCount < 5);

                    // The cutoff is measured from the time taken at the start of this run.
                    purgeOldStats(db, c);

                    db.close();

                    // we reset lastSent time only when no exception is thrown
                    SharedPreferences.Editor userChecked = context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE).edit();
                    // If an exception skips this reset, the stored time stays, and further runs of
                    // this type wait out the two minutes.
                    userChecked.putLong(lastSyncKey(), 0);
                    userChecked.apply();
                }

            } catch (Exception e) {
                PapillonUtils.reportStackTrace(e);
            }

            return null;
        }

        @Override
        protected String doInBackground(String... args) {
            // args are ignored.
            return syncStats(args);
        }

        // delete synced stats older than one day
        private void purgeOldStats(StoriesDB db, Calendar c) {
            long currentTime = c.getTimeInMillis();
            // 86400000 ms is one day.
            db.deleteOldStats(statsType, currentTime - 86400000L);
        }

        /**
         * Posts the batch as a JSON array of id and user_id maps under "stories", with the user
         * hid and token. Types 1, 2 and 4 use the mark-seen path; 5 and every other type use the
         * report path. Types 2, 4 and 5 also send "type". Returns true only for code 200; a null
         * result or any exception returns false.
         */
        private boolean uploadStats(ArrayList<HashMap<String, String>> stats) {
            try {
                String url;

                HashMap<String, String> params = new HashMap<>();
                params.put("user_hid", UserFunction.getUserHID(context));
                params.put("user_token", UserFunction.getUserToken(context));

                Gson json = new Gson();
                String statsStr = json.toJson(stats);
                params.put("stories", statsStr);

                switch (statsType) {
                    case 1:
                        url = "https://feed.appserver.example/v1/mark-seen";
                        break;

                    case 2:
                        url = "https://feed.appserver.example/v1/mark-seen";
                        params.put("type", statsType + "");
                        break;

                    case 4:
                        url = "https://feed.appserver.example/v1/mark-seen";
                        params.put("type", statsType + "");
                        break;

                    case 5:
                        url = "https://feed.appserver.example/v1/report";
                        params.put("type", statsType + "");
                        break;

                    default:
                        url = "https://feed.appserver.example/v1/report";
                        break;
                }

                JSONObject result = StoryNet.post(url, params, context);

                return result.getInt("code") == 200;

            } catch (Exception e) {
                PapillonUtils.reportStackTrace(e);
            }

            return false;
        }

        private String lastSyncKey() {
            // One key per stats type, so each type has its own guard.
            return "ltime_story_sync_stats_ms_" + statsType;
        }
    }
}
