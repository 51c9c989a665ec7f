/*
 * Flushes queued abuse reports for comments, posts and users to the server's flag endpoints. Each
 * section reads a comma-joined id string from its own preference file, empties that key before
 * sending, and posts the ids as a JSON array. Each section has its own try block, so an error in
 * one still lets the later ones run. The server's responses are not read.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ExReports extends AsyncTask<String, String, String> {

    Context context;

    public ExReports(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
//comments
        try {
            SharedPreferences commentsReportsSharedPref = Helper.getSharedPreferences_Reports_Comments(context);

            String allIds = commentsReportsSharedPref.getString("toReportIds", "");

            // A stored value with no comma, such as a lone "12", is left in place. For "12,34,"
            // split drops the trailing empty piece and yields ["12","34"].
            if (allIds.contains(",")) {
                SharedPreferences.Editor editor = commentsReportsSharedPref.edit();
                // The key is emptied before the request is made, so ids added afterwards start a
                // new list.
                editor.putString("toReportIds", "");
                editor.apply();
                String[] strings = allIds.split(",");
                ArrayList<String> ids = new ArrayList<>();
                for (String id : strings) {
                    if (id != null) {
                        ids.add(id);
                    }
                }
                // For ",," split returns an empty array, so the key is cleared and no request is
                // sent.
                if (ids.size() != 0) {
                    HashMap<String, String> requestParams = new HashMap<>();

                    // The request body carries a JSON array string such as ["12","34"].
                    requestParams.put("ids", new JSONArray(ids).toString());

                    JSONParser.post("https://api.messages.example/410/comment/flag/", requestParams, context);
                }
            }
        } catch (Exception e) {
        }
//post

        try {
            SharedPreferences postsReportsSharedPref = Helper.getSharedPreferences_Reports_Posts(context);

            String allIds = postsReportsSharedPref.getString("toReportIds", "");

            if (allIds.contains(",")) {
                SharedPreferences.Editor editor = postsReportsSharedPref.edit();
                editor.putString("toReportIds", "");
                editor.apply();
                String[] strings = allIds.split(",");
                ArrayList<String> ids = new ArrayList<>();
                for (String id : strings) {
                    if (id != null) {
                        ids.add(id);
                    }
                }
                if (ids.size() != 0) {
                    HashMap<String, String> requestParams = new HashMap<>();

                    requestParams.put("ids", new JSONArray(ids).toString());

                    JSONParser.post("https://api.messages.example/410/post/flag/", requestParams, context);
                }
            }
        } catch (Exception e) {
        }
//user

        try {
            SharedPreferences usersReportsSharedPref = Helper.getSharedPreferences_Reports_Users(context);

            // User reports use the "toReportHids" key and are sent under "hids", unlike the "ids"
            // used by the comment and post sections.
            String allIds = usersReportsSharedPref.getString("toReportHids", "");

            if (allIds.contains(",")) {
                SharedPreferences.Editor editor = usersReportsSharedPref.edit();
                editor.putString("toReportHids", "");
                editor.apply();
                String[] strings = allIds.split(",");
                ArrayList<String> ids = new ArrayList<>();
                for (String id : strings) {
                    if (id != null) {
                        ids.add(id);
                    }
                }
                if (ids.size() != 0) {
                    HashMap<String, String> requestParams = new HashMap<>();

                    requestParams.put("hids", new JSONArray(ids).toString());

                    JSONParser.post("https://api.messages.example/410/user/flag/", requestParams, context);
                }
            }
        } catch (Exception e) {
        }
        // The task has no onPostExecute, so this null result is never used.
        return null;
    }
}
