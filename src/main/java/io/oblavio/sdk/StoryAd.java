package io.oblavio.sdk;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class StoryAd {
    /**
     * Requests a story ad.
     *
     * @param context A context for storing and accessing data
     * @param storyAdParams Request params for the story ad
     * @return the ad response as a JSON object, or null on failure
     */

    public static JSONObject getAd(Context context, HashMap<String, String> storyAdParams) {
        // The caller's map is modified in place, gaining "pkg" and "en"; a null map throws, is
        // logged, and null is returned.
        try {
            String countryName = SdkPrefs.getCountryName(context);
            if (countryName != null)
                storyAdParams.put("pkg", countryName);
            String mccMnc = SdkPrefs.getMccMnc(context);
            if (mccMnc != null)
                storyAdParams.put("en", mccMnc);
            final HashMap<String, String> filteredParallaxParams = SdkUtils.prepareRequest(context, 10, storyAdParams, false, SdkPrefs.isAleEnabled(context));
            // A null result from prepareRequest means no network request is made.
            if (filteredParallaxParams == null) return null;
            // The key is added to the map returned by prepareRequest, not to the caller's map.
            filteredParallaxParams.put("ak", "YOUR_ACCESS_KEY");
            return Network.requestJson("https://ads.example/v1/story-ad", filteredParallaxParams);
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
        return null;
    }
}
