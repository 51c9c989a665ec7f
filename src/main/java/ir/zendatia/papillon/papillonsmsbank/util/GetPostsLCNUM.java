/*
 * Refreshes locally stored like and comment counts for a list of posts, at most once per clock
 * hour for a given key. The background step checks the hourly stamp and connectivity, then sends
 * post ids in batches of 50. Each nonzero count is written into the fnum and cnum preferences
 * under its post id. A shared succeeded flag collects the outcome of every batch, and the
 * main-thread step uses it to decide whether to record the hour stamp.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPostsLCNUM extends AsyncTask<String, String, String> {

    private ArrayList<HashMap<String, String>> posts;
    private Context context;
    /**
     * Created once in the constructor and reused by every batch. Each apply in fetchLikes writes
     * whatever has been queued on them so far.
     */
    private SharedPreferences.Editor editor_myLike;
    private SharedPreferences.Editor editor_myComment;
    /**
     * Names the hourly stamp. A null key turns off both the hourly skip and the stamp.
     */
    private String key;
    /**
     * Starts true and is only ever set to false, then read by onPostExecute after the background
     * step ends.
     */
    private boolean succeeded = true;


    public GetPostsLCNUM(ArrayList<HashMap<String, String>> posts, Context context, String key) {

        SharedPreferences myLike = context.getSharedPreferences("fnum", Context.MODE_PRIVATE);
        SharedPreferences myComment = context.getSharedPreferences("cnum", Context.MODE_PRIVATE);
        editor_myLike = myLike.edit();
        editor_myComment = myComment.edit();

        this.context = context;
        this.posts = posts;
        this.key = key;
    }

    @Override
    protected String doInBackground(String... strings) {

        try {

            boolean canFetch = shouldFetch();
            // Skipped and offline runs count as failures, so no stamp is written and a later run
            // in the same hour can try again.
            if (NetUtil.isConnected(context) && canFetch) {

                ArrayList<String> ids = new ArrayList<String>();

                // With 120 posts, ids are sent at i = 49 and i = 99, 50 each, and the remaining 20
                // go after the loop. With exactly 100 posts, nothing is left over.
                for (int i = 0; i < posts.size(); ++i) {

                    ids.add(posts.get(i).get("id"));

                    // send ids in batches of 50
                    if ((i + 1) % 50 == 0) {
                        if (!fetchLikes(ids)) {
                            succeeded = false;
                        }
                        ids = new ArrayList<String>();
                    }

                }


                if (ids.size() > 0) {
                    if (!fetchLikes(ids)) {
                        succeeded = false;
                    }
                }

            } else {
                succeeded = false;
            }

        } catch (Exception e) {

            PapillonUtils.printStackTrace(e);

            // request failed
            succeeded = false;
        }
        return null;
    }

    private boolean fetchLikes(ArrayList<String> ids) {
        try {

            HashMap<String, String> params = new HashMap<>();

            // All ids in a batch are sent as one JSON array string, for example ["12","15"].
            params.put("ids", new JSONArray(ids).toString());

            JSONObject res = JSONParser.get("https://api.service.example/410/post/lc-by-id/", params, true, context);

            int success = res.getInt("success");
            if (success == 1) {
                JSONArray likes = res.getJSONArray("likes");

                int iNum = 0;
                int cNum = 0;
                for (int i = 0; i < likes.length(); ++i) {
                    JSONObject like = likes.getJSONObject(i);

                    String id = like.getString("id");

                    iNum = 0;
                    try {
                        // A missing or non-numeric count becomes 0, and zero counts are never
                        // written. A stored count is therefore kept rather than replaced by 0.
                        iNum = Integer.parseInt(like.getString("like_num"));
                    } catch (Exception e) {
                    }
                    if (iNum != 0) {
                        editor_myLike.putInt(id, iNum);
                    }


                    cNum = 0;
                    try {
                        cNum = Integer.parseInt(like.getString("comments_num"));
                    } catch (Exception e) {
                    }
                    if (cNum != 0) {
                        editor_myComment.putInt(id, cNum);
                    }
                }

                // An exception inside the loop skips these applies. The puts made before it stay
                // queued on the shared editors and land with a later batch's apply.
                editor_myLike.apply();
                editor_myComment.apply();
            } else {
                return false;
            }

        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(String s) {
        // Runs on the main thread. The stamp is recorded only when the run was not skipped,
        // offline, stopped by an exception or left with a failed batch, and a null key records nothing.
        if (succeeded) {
            if (key != null) {
                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_YEAR);
                int hour = cal.get(Calendar.HOUR_OF_DAY);


                SharedPreferences lastTimes = context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE);
                SharedPreferences.Editor lastTimesEditor = lastTimes.edit();
                lastTimesEditor.putString("ltime_lc_h_" + key, day + "," + hour);
                lastTimesEditor.apply();
            }
        }
    }

    private boolean shouldFetch() {
        // skip if ltime_lc_h_key was already checked in the current hour
        if (key != null) {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_YEAR);
            int hour = cal.get(Calendar.HOUR_OF_DAY);

            SharedPreferences lastTimes = context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE);

            String lastTime = lastTimes.getString("ltime_lc_h_" + key, "0,0");

            // Stamps are "day,hour" strings built from DAY_OF_YEAR and HOUR_OF_DAY, for example
            // "45,9". The default "0,0" cannot match because days start at 1, so a key with no
            // stamp always fetches.
            boolean isSame = lastTime.equals(day + "," + hour);

            if (isSame) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }
}
