package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Requests one ad for an AdWebView: POSTs the request params to the ad server (the test endpoint
 * when the manifest meta-data "OblavioTestAd" is true) and hands the outcome to the view. The
 * server answers {"code": 200, "result": {...}} with an ad, code 204 when it has none for the
 * request, and another code when the request is refused.
 */
class AdFetcher extends AsyncTask<Void, Void, JSONObject> {

    private static final int CODE_AD = 200;
    private static final int CODE_NO_AD = 204;

    private final String url;
    private final WeakReference<AdWebView> adViewRef;
    private final int type;
    private final HashMap<String, String> payload;
    private final boolean interstitial;

    AdFetcher(Context context, AdWebView adView, int type, HashMap<String, String> payload, boolean interstitial) {
        this.url = SdkPrefs.isTestAdEnabled(context) ? "https://core.adsdk.example/v1/test/ad" : "https://core.adsdk.example/v1/ad";
        this.adViewRef = new WeakReference<>(adView);
        this.type = type;
        this.payload = payload;
        this.interstitial = interstitial;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        return ApiClient.postJson(url, payload);
    }

    @Override
    protected void onPostExecute(JSONObject reply) {
        AdWebView adView = adViewRef.get();
        // The view was dropped before the reply came: nothing to show the ad in
        if (adView == null) {
            return;
        }
        try {
            int code = reply == null ? -1 : reply.optInt("code", -1);
            if (code == CODE_AD && reply.optJSONObject("result") != null) {
                adView.showAd(reply.getJSONObject("result"), interstitial);
            } else if (code == CODE_NO_AD) {
                adView.onAdRequestDone(AdWebView.OUTCOME_NO_AD);
            } else {
                SdkUtils.logWarn("ad request failed", "type " + type + ", code " + code);
                adView.onAdRequestDone(AdWebView.OUTCOME_FAILED);
            }
        } catch (Exception e) {
            SdkUtils.logException(e);
            adView.onAdRequestDone(AdWebView.OUTCOME_FAILED);
        }
    }
}
