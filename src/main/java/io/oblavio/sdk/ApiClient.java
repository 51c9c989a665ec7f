/*
 * Synchronous HTTP helpers over an ApiService created from RetrofitProvider's Retrofit instance.
 * Each call blocks on execute, so callers must run it off the main thread, as the AsyncTasks in
 * this package do. Each method reads the body as a string, logs it, and returns either that string
 * or a parsed JSONObject. Exceptions are caught and logged, and the method then returns null, so
 * callers must check for null.
 */
package io.oblavio.sdk;

import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

class ApiClient {

    static String fetchString(String url, HashMap<String, String> queryMap) {
        String res = null;
        try {
            ApiService apiService = RetrofitProvider.getRetrofit().create(ApiService.class);

            Call<ResponseBody> call;
            // A null map selects the ApiService method that takes no query map.
            if (queryMap != null) {
                call = apiService.getUrlWithQuery(url, queryMap);
            } else {
                call = apiService.getUrl(url);
            }
            Response<ResponseBody> response = call.execute();

            ResponseBody responseBody = response.body();
            // Retrofit gives a null body for a non-2xx response, so this line throws and the
            // method returns null.
            res = responseBody.string();

           // The rebuilt URL is only logged; it is not used for the request.
           String thisUrl = buildUrl(url, queryMap);

            SdkUtils.logWarn("thisUrl", thisUrl);
            SdkUtils.logInfo(res, "response");
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
        return res;
    }

    static JSONObject fetchJson(String url, HashMap<String, String> queryMap) {
        JSONObject res = null;
        try {
            ApiService apiService = RetrofitProvider.getRetrofit().create(ApiService.class);

            Call<ResponseBody> call;
            if (queryMap != null) {
                call = apiService.patchForm(url, queryMap);
            } else {
                call = apiService.patchUrl(url);
            }
            Response<ResponseBody> response = call.execute();

            ResponseBody responseBody = response.body();
            String responseString = responseBody.string();

            String thisUrl = buildUrl(url, queryMap);

            SdkUtils.logWarn("thisUrl", thisUrl);
            SdkUtils.logInfo(responseString, "response");

            // Invalid JSON throws here and the method returns null, even though the body was read.
            res = new JSONObject(responseString);
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
        return res;
    }

    static JSONObject postJson(String url, HashMap<String, String> queryMap) {
        JSONObject res = null;
        try {
            ApiService apiService = RetrofitProvider.getRetrofit().create(ApiService.class);
            // The map is sent as form data. A null map is passed straight through, unlike in the
            // fetch methods.
            Call<ResponseBody> call = apiService.postForm(url, queryMap);

            ResponseBody responseBody = call.execute().body();
            String responseString = responseBody.string();

            SdkUtils.logWarn("thisPostUrl", url);
            SdkUtils.logInfo(responseString, "json2");

            res = new JSONObject(responseString);
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
        return res;
    }

    /**
     * Builds a readable URL for logs only: url "u" with {a=1, b=2} gives "u?a=1&b=2", in HashMap
     * iteration order and without encoding. An empty or null map returns url unchanged.
     */
    private static String buildUrl(String url, HashMap<String, String> queryMap) {

        String res;
        String key;
        String value;
        if (queryMap != null && queryMap.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder(url);
            stringBuilder.append("?");
            for (Object data : queryMap.keySet()) {
                key = (String) data;
                value = queryMap.get(key);
                stringBuilder.append(key);
                stringBuilder.append("=");
                stringBuilder.append(value);
                stringBuilder.append("&");
            }

            res = stringBuilder.toString();
            // Drops the trailing "&" left by the loop.
            res = res.substring(0, res.length() - 1);
        }
        else {
            res = url;
        }
        return res;
    }

    static String postString(String url, HashMap<String, String> queryMap) {
        String responseString = null;
        try {
            ApiService apiService = RetrofitProvider.getRetrofit().create(ApiService.class);
            // Makes the same request as postJson but returns the raw body, so a non-JSON response
            // still comes back.
            Call<ResponseBody> call = apiService.postForm(url, queryMap);

            Response<ResponseBody> responseResponse = call.execute();
            ResponseBody responseBody = responseResponse.body();
            responseString = responseBody.string();

            SdkUtils.logWarn("thisPostUrl", url);
            SdkUtils.logInfo(responseString, "json2");
        } catch (Exception e) {
            SdkUtils.logException(e);
        }

        return responseString;
    }
}
