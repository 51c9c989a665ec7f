/*
 * Fetches place suggestions for the location picker in the background and hands them back as Place
 * objects. doInBackground posts the user id, token, location JSON and query to the default
 * endpoint or to a url given in the constructor, parses the reply and stores the result and paging
 * state on the picker. onPostExecute then calls exactly one listener method on the main thread and
 * resets the picker's loading-more state.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.os.AsyncTask;
import android.view.View;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.story.StoryNet;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSuggestedPlaces extends AsyncTask<Void, Void, String> {
    private String errorMessage;
    /**
     * Starts true and is cleared on any failure, which decides which listener method onPostExecute
     * calls.
     */
    private boolean success = true;
    private Ac_PickLocation location;
    private MyLocationListener listener;
    /**
     * Remains null when the request fails.
     */
    private ArrayList<Place> places;
    private JSONObject locationJson;
    private String query, url;

    public interface MyLocationListener {
        void onResult(ArrayList<Place> locations);

        void onFailed(String error);
    }

    GetSuggestedPlaces(Ac_PickLocation location, JSONObject locationJson, String query, MyLocationListener listener) {
        this.location = location;
        this.locationJson = locationJson;
        this.query = query;
        this.listener = listener;
    }

    /**
     * The extra url replaces the default endpoint for this request.
     */
    GetSuggestedPlaces(Ac_PickLocation location, JSONObject locationJson, String query, MyLocationListener listener, String url) {
        this(location, locationJson, query, listener);
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            String url;
            if (this.url == null)
                url = "https://story.storyapp.example/v1/suggest-places";
            else
                url = this.url;


            HashMap<String, String> params = new HashMap<>();
            params.put("user_hid", UserFunction.getUserHID(location));
            params.put("user_token", UserFunction.getUserToken(location));
            params.put("loc", this.locationJson.toString());
            params.put("q", query);

            JSONObject responseJSON = StoryNet.post(url, params, location);
            // A code of 200 means success; any other code, or any exception, counts as failure.
            if (responseJSON.getInt("code") == 200) {
                places = new ArrayList<>();
                JSONObject result = responseJSON.getJSONObject("result");
                JSONArray placesJSON = result.getJSONArray("places");
                for (int i = 0; i < placesJSON.length(); i++) {
                    JSONObject placeJSON = placesJSON.getJSONObject(i);
                    // Only "title" is required; a missing address becomes "", missing lat or lon
                    // 0.0, uuid "-1", source -1 and pic null. lat, lon and source are read as
                    // strings and parsed, so a non-numeric value fails the whole request.
                    Place place = new Place(
                            placeJSON.getString("title"),
                            placeJSON.has("address") ? placeJSON.getString("address") : "",
                            placeJSON.has("lat") ? Double.parseDouble(placeJSON.getString("lat")) : 0.0,
                            placeJSON.has("lon") ? Double.parseDouble(placeJSON.getString("lon")) : 0.0,
                            placeJSON.has("uuid") ? placeJSON.getString("uuid") : "-1",
                            placeJSON.has("source") ? Integer.parseInt(placeJSON.getString("source")) : -1,
                            placeJSON.has("pic") ? placeJSON.getString("pic") : null);
                    places.add(place);
                }

                // Keeps the server's "next_url" on the picker for the next page, and clears it
                // when absent so paging stops.
                if (result.has("next_url")) {
                    location.nextPageToken = result.getString("next_url");
                } else
                    location.nextPageToken = null;
            } else {

                if (responseJSON.has("message"))
                    errorMessage = responseJSON.getString("message");
                success = false;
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
                listener.onResult(places);
            else
                listener.onFailed(errorMessage);

            // Hides the loading indicator and clears loadingMore after either outcome, so another
            // page can be requested.
            location.findViewById(R.id.tv_loading_more).setVisibility(View.GONE);
            location.loadingMore = false;
        } catch (Exception e) {
            // An exception thrown by the listener also lands here, and it skips the loading reset.
            PapillonUtils.reportStackTrace(e);
        }

    }
}
