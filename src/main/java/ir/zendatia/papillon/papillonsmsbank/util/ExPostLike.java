/*
 * Pushes locally queued post likes and unlikes to the server in batches. start() builds a
 * "day_of_year,hour" slot string and compares it with the one stored under "ltime_spl_dh" in the
 * "lastTime_checked" preferences. If they differ, it stores the new slot and launches LikeSyncTask
 * on the thread pool. The task first drains the likes, then the unlikes, and finally writes
 * "-1,-1" back, so a later start() is refused only while a sync begun in the same hour has not yet
 * finished.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.os.AsyncTask;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class ExPostLike {
    Context context;

    public ExPostLike(Context context) {
        this.context = context;
    }

    public boolean start() {
        Calendar calendar = Calendar.getInstance();
        // For day 45 of the year at 13:xx this gives "45,13". The default "-1,-1" on the next line
        // never equals a real slot, so the first call always runs.
        String day_hour = calendar.get(Calendar.DAY_OF_YEAR) + "," + calendar.get(Calendar.HOUR_OF_DAY);
        String ltime_spl_dh = context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE).getString("ltime_spl_dh", "-1,-1");
        if (!ltime_spl_dh.equals(day_hour)) {
            // commit() writes synchronously before the task is launched, so a second start() in
            // the same slot already sees the new value and returns false.
            context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE).edit().putString("ltime_spl_dh", day_hour).commit();
            // THREAD_POOL_EXECUTOR lets the sync run alongside other AsyncTasks instead of waiting
            // in the default serial queue.
            new LikeSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            return true;
        } else {
            return false;
        }
    }

    private class LikeSyncTask extends AsyncTask {

        /**
         * One counter serves both phases: it ends the like loop at five failed batches, and it is
         * reset to zero before the unlike phase.
         */
        private int failureCount = 0;

        @Override
        protected Object doInBackground(Object[] params) {
            return syncAll((String[]) params);
        }

        protected String syncAll(String... params) {
            try {
                //try send requests
                LikesPostsDbHelper likesPostsDatabase = new LikesPostsDbHelper(context);
                ArrayList<String> likes;
                do {
                    // A failed batch is left unmarked, so the loop stops only when this query
                    // returns an empty list or failureCount reaches 5.
                    likes = likesPostsDatabase.get50LikeIdsToSend();
                    if (likes.size() > 0) {
                        boolean success = sendLikes(likes);
                        if (success) {
                            for (String ids : likes) {
                                likesPostsDatabase.Update_OldState(ids, 1);
                            }
                        } else {
                            failureCount += 1;
                        }
                    }
                } while (likes.size() > 0 && failureCount < 5);

                // If the like phase stopped after five failures, the unlike phase is skipped
                // entirely for this run.
                if (failureCount < 5) {
                    failureCount = 0;
                    do {
                        likes = likesPostsDatabase.get50UnLikeIdsToSend();
                        if (likes.size() > 0) {
                            boolean success = sendUnlikes(likes);
                            if (success) {
                                for (String ids : likes) {
                                    // A confirmed unlike removes the row outright, whereas a
                                    // confirmed like is only flagged through Update_OldState.
                                    likesPostsDatabase.like_delete(ids);
                                }
                            } else {
                                failureCount += 1;
                            }
                        }
                    } while (likes.size() > 0 && failureCount < 5);
                }

                likesPostsDatabase.close();
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
            }
            // Runs whether the sync succeeded, failed or threw, so the next start() call is not
            // held back by this run.
            context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE).edit().putString("ltime_spl_dh", "-1,-1").apply();
            return null;
        }

        /**
         * Sends the ids as a JSON string under "unlike". hid and token are added only for a
         * logged-in user. It returns true only when the response's "success" equals 1; any
         * exception yields false.
         */
        private boolean sendUnlikes(ArrayList<String> postIds) {
            boolean success = false;
            try {
                HashMap<String, String> params = new HashMap<>();
                if (UserFunction.isUserLoggedIn(context)) {
                    params.put("hid", UserFunction.getUserHID(context));
                    params.put("token", UserFunction.getUserToken(context));
                }
                params.put("unlike", Helper.convertArrayListToJsonString(postIds));
                PapillonUtils.TO_CHANGE_THINGS_INJA();
                JSONObject responseJson = JSONParser.post("https://api.messages.example/410/post/like/", params, context);
                if (responseJson.getInt("success") == 1) {
                    success = true;
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
            }
            return success;
        }

        /**
         * Same request to the same endpoint as sendUnlikes, but the ids go under the "like" key.
         */
        private boolean sendLikes(ArrayList<String> postIds) {
            boolean success = false;
            try {
                HashMap<String, String> params = new HashMap<>();
                if (UserFunction.isUserLoggedIn(context)) {
                    params.put("hid", UserFunction.getUserHID(context));
                    params.put("token", UserFunction.getUserToken(context));
                }
                params.put("like", Helper.convertArrayListToJsonString(postIds));
                PapillonUtils.TO_CHANGE_THINGS_INJA();
                JSONObject responseJson = JSONParser.post("https://api.messages.example/410/post/like/", params, context);
                if (responseJson.getInt("success") == 1) {
                    success = true;
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
            }
            return success;
        }
    }
}
