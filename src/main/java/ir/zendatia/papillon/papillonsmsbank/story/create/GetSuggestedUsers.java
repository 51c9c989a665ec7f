/*
 * Looks up users whose names match a search term, on a background thread, for the tagging
 * suggestions in the text editor. doInBackground calls the search endpoint with the user's id and
 * token and turns each returned user into a map with "id", "username" and "pic_url" keys.
 * onPostExecute then passes the list, or the server's message, to one of the listener's two
 * methods.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSuggestedUsers extends AsyncTask<Void, Void, String> {
    private String searchTerm, errorMessage;
    /**
     * Cleared on a non-success reply or an exception, and read once in onPostExecute.
     */
    private boolean success = true;
    private Context context;
    private Adapter_UserSuggestion.GetSuggestedUserListener listener;
    /**
     * Stays null when the search fails.
     */
    private ArrayList<HashMap<String, String>> users;

    public GetSuggestedUsers(Context context, String searchTerm, Adapter_UserSuggestion.GetSuggestedUserListener listener) {
        this.context = context;
        this.listener = listener;
        this.searchTerm = searchTerm;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {

            HashMap<String, String> params = new HashMap<>();
            params.put("hid", UserFunction.getUserHID(context));
            params.put("token", UserFunction.getUserToken(context));

            // The search term is percent-encoded into the path, and the offset is always 0.
            JSONObject responseJSON = JSONParser.get("https://api.storyapp.example/410/user/search-for-suggestions/@search_term/@offset"
                    .replace("@search_term", Uri.encode(searchTerm))
                    .replace("@offset", "0"), params, true, context);
            // Only a "success" value of 1 counts as success; any other value fails with the
            // reply's "message".
            if (responseJSON.getInt("success") == 1) {
                JSONArray usersJSONObject = responseJSON.getJSONArray("users");
                users = new ArrayList<>();
                for (int i = 0; i < usersJSONObject.length(); i++) {
                    JSONObject userJSONObject = usersJSONObject.getJSONObject(i);

                    HashMap<String, String> user = new HashMap<>();
                    user.put("id", userJSONObject.getString("id"));
                    user.put("username", userJSONObject.getString("username"));
                    // Each of the three fields is required, so one user missing a field fails the
                    // whole search.
                    user.put("pic_url", userJSONObject.getString("pic_url"));
                    users.add(user);
                }
            } else {
                success = false;
                // When the reply has no "message", this getString throws, and the catch below
                // still marks the search as failed.
                errorMessage = responseJSON.getString("message");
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
            if (success)
                listener.onFetched(users);
            else
                listener.onFailed(this.errorMessage);
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }

    }
}
