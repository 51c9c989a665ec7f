package io.oblavio.sdk;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Blocking JSON requests for the SDK's public calls; run them off the main thread.
 */
class Network {

    /** POSTs params as a form to url; the reply parsed as a JSON object, or null on any failure. */
    static JSONObject requestJson(String url, HashMap<String, String> params) {
        return ApiClient.postJson(url, params != null ? params : new HashMap<String, String>());
    }
}
