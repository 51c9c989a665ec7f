/*
 * Syncs locally recorded comment votes with the server. It reads the comma-separated ids queued
 * under ids_tosend and compares each id's current vote value with the value stored at the previous
 * sync. Each difference becomes plus or minus entries. The queue is cleared and the snapshot
 * updated first. The entries are then posted in batches of up to 100 ids, each batch as one
 * request through sendCommentIds.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the plus/minus votes on comments that were saved
 * in SharedPreferences to the server, in batches.
 * **/

public class ExCommentVotes extends AsyncTask<String, String, String> {

    Context context;

    public ExCommentVotes(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... args) {

        try {

            // sh holds the current value for each comment id plus the queue; sh2 holds the value
            // recorded at the previous sync.
            final SharedPreferences sh = PapillonUtils.getSharedPreferences_Comments_PlusAndMinus(context);
            final SharedPreferences sh2 = PapillonUtils.getSharedPreferences_Comments_PlusAndMinus_Old(context);

            final SharedPreferences.Editor edit = sh.edit();
            final SharedPreferences.Editor edit2 = sh2.edit();

            String ids_tosend = sh.getString("ids_tosend", "");
            // Work runs only when the queue contains a comma, so a queue holding a single id with
            // no comma is left untouched.
            if (ids_tosend.contains(",")) {

                String[] ids = ids_tosend.split(",");

                HashMap<String, Integer> posMinBetweenNewOld = new HashMap<>();

                for (String id : ids) {

                    if (id != null) {

                        int newVal = sh.getInt(id, 0);
                        int oldVal = sh2.getInt(id, 0);

                        // Unchanged ids are skipped. For a changed id the difference is kept and
                        // the snapshot moves to the new value; for example, old -1 and new 1 give
                        // 2.
                        if (newVal != oldVal) {
                            posMinBetweenNewOld.put(id, newVal - oldVal);

                            edit2.putInt(id, newVal);

                        }

                    }

                }

                // The queue is cleared and both editors applied before any request, so ids in a
                // batch whose request fails are not queued again.
                edit.putString("ids_tosend", "");
                edit.apply();
                edit2.apply();

                ArrayList<String> posArrayL = new ArrayList<>();
                ArrayList<String> posArrayLL = new ArrayList<>();
                ArrayList<String> minArrayL = new ArrayList<>();
                ArrayList<String> minArrayLL = new ArrayList<>();

                //create 4 array list to send comment ids by post way to server!
                for (String key : posMinBetweenNewOld.keySet()) {

                    int value = posMinBetweenNewOld.get(key);
                    // A difference of 2 puts the id in both plus lists, so it goes out in two
                    // separate plus requests, and -2 likewise yields two minus requests.
                    // Differences beyond ±2 are dropped.
                    if (value == 2) {
                        posArrayL.add(key);
                        posArrayLL.add(key);
                    } else if (value == 1) {
                        posArrayL.add(key);
                    } else if (value == -1) {
                        minArrayL.add(key);
                    } else if (value == -2) {
                        minArrayL.add(key);
                        minArrayLL.add(key);
                    }

                }

                // offset counts the ids in the current buffer. A batch is sent at every 100th id
                // and the rest after the loop, so 250 ids give batches of 100, 100 and 50.
                int offset = 0;

                ArrayList<String> bufferArrayList = new ArrayList<>();
                for (String id : posArrayL) {

                    bufferArrayList.add(id);
                    offset++;

                    if (offset % 100 == 0) {

                        sendCommentIds(bufferArrayList, "plus");

                        offset = 0;
                        bufferArrayList = new ArrayList<>();
                    }

                }

                // Also resets offset and buffer for the next list, so a batch never mixes lists or
                // actions.
                if (bufferArrayList.size() > 0) {
                    sendCommentIds(bufferArrayList, "plus");

                    offset = 0;
                    bufferArrayList = new ArrayList<>();
                }


                for (String id : posArrayLL) {

                    bufferArrayList.add(id);
                    offset++;

                    if (offset % 100 == 0) {

                        sendCommentIds(bufferArrayList, "plus");

                        offset = 0;
                        bufferArrayList = new ArrayList<>();
                    }

                }

                if (bufferArrayList.size() > 0) {
                    sendCommentIds(bufferArrayList, "plus");

                    offset = 0;
                    bufferArrayList = new ArrayList<>();
                }


                for (String id : minArrayL) {

                    bufferArrayList.add(id);
                    offset++;

                    if (offset % 100 == 0) {

                        sendCommentIds(bufferArrayList, "minus");

                        offset = 0;
                        bufferArrayList = new ArrayList<>();
                    }

                }

                if (bufferArrayList.size() > 0) {
                    sendCommentIds(bufferArrayList, "minus");

                    offset = 0;
                    bufferArrayList = new ArrayList<>();
                }


                for (String id : minArrayLL) {

                    bufferArrayList.add(id);
                    offset++;

                    if (offset % 100 == 0) {

                        sendCommentIds(bufferArrayList, "minus");

                        offset = 0;
                        bufferArrayList = new ArrayList<>();
                    }

                }

                if (bufferArrayList.size() > 0) {
                    sendCommentIds(bufferArrayList, "minus");
                }

            }

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Posts one batch, using the action ("plus" or "minus") as the key and a JSON array string of
     * the ids as the value. Returns true only when the response's success is 1 and false on any
     * exception; doInBackground ignores the result.
     */
    private boolean sendCommentIds(ArrayList<String> commentIdsYouSuck, String ac) {

        try {
            PapillonUtils.e(ac, commentIdsYouSuck.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put(ac, new JSONArray(commentIdsYouSuck).toString());

            JSONObject jsonObject = JSONParser.post("https://api.textcollection.example/410/comment/plus-minus/", map, context);
            int success = jsonObject.getInt("success");

            return success == 1;

        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return false;
        }

    }

}
