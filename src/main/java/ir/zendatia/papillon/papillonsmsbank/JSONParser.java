/*
 * Runs blocking HTTP requests through a Retrofit ApiInterface and turns each reply into a
 * JSONObject or a raw string, returning null or a fallback string on failure instead of throwing.
 * Each public method first passes the URL through applyHttpFallback, then builds a cache key with
 * appendQueryParams. The GET methods and postRawString can read that key from the CachesDbHelper
 * store before calling the network, and they write the body back only when the reply has success 1
 * and a positive time_to_live. Every request carries a vcode header, and a logged error reply
 * clears a flag so the later parse failure is not reported again. call.execute() blocks, so these
 * methods belong off the UI thread.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.content.Context;

import ir.zendatia.papillon.papillonsmsbank.dbs.CachesDbHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class JSONParser {

    /**
     * Reads the cached body for a full URL key. Any database error is reported and treated as a
     * miss by returning null, so callers fall through to the network.
     */
    private static String getCachedResponse(String url, Context context) {
        try {
            CachesDbHelper cacheHelper = new CachesDbHelper(context);
            String cachedResponse = cacheHelper.getCache(url);
            cacheHelper.close();
            return cachedResponse;
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
        return null;
    }

    /**
     * Only a positive time-to-live is stored, so a reply without a usable time_to_live is never
     * cached.
     */
    private static void saveResponseToCache(String url, String response, int timeToLiveSeconds, Context context) {
        if (timeToLiveSeconds > 0) {
            try {
                CachesDbHelper cacheHelper = new CachesDbHelper(context);
                // Seconds become milliseconds in long arithmetic and are clamped to
                // Integer.MAX_VALUE: 3600 s gives 3,600,000 ms, while anything above 2,147,483 s
                // is capped.
                cacheHelper.saveCache(url, response, (int) Math.min(timeToLiveSeconds * 1000L, Integer.MAX_VALUE));
                cacheHelper.close();
            } catch (Exception e) {
                PapillonUtils.reportStackTrace(e);
            }
        }
    }

    /**
     * Returns the parsed reply, or null on any failure: network error, non-JSON body or error
     * reply. With isCache true, a stored body for url plus params is used without touching the
     * network.
     */
    public static JSONObject get(String url, HashMap<String, String> params, boolean isCache, Context context) {
        // Cleared once an error body has been logged, so the exception that the null body then
        // raises at parse time is not reported a second time.
        boolean ShowCrashlytics = true;
        url = applyHttpFallback(url, context);
        String responseStr = null;
        JSONObject parsedJson = null;

        try {
            // thisUrl serves only as the cache key and for logging; the service builds the request
            // itself from url and params separately.
            String thisUrl = appendQueryParams(url, params);

            if (isCache)
                responseStr = getCachedResponse(thisUrl, context);

            if (responseStr == null) {

                Retrofit retrofit = ApiClient.getClient();
                ApiInterface service = retrofit.create(ApiInterface.class);

                HashMap<String, String> headers = new HashMap<>();
                headers.put("vcode", PapillonUtils.APP_VERSION_CODE);
                Call<ResponseBody> call;

                // A null params map selects the service overload that takes no query map.
                if (params != null) {
                    call = service.get(url, headers, params);
                } else {//just get some variables in header
                    call = service.get(url, headers);
                }

                PapillonUtils.logTrace("thisUrl", thisUrl);
                Response<ResponseBody> response = call.execute();

                // A successful reply with no body leaves responseStr null.
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        responseStr = body.string();
                    }
                } else {
                    ResponseBody errorBody = response.errorBody();
                    // Error bodies are logged only while the device reports a connection; offline
                    // failures keep the flag set and are reported from the catch instead.
                    if (errorBody != null && NetUtil.isConnected(context)) {
                        responseStr = null;
                        PapillonUtils.logToCrashlyticsWithException("NETWORK_GET", url, errorBody.string());
                        ShowCrashlytics = false;
                    }
                }

                if (responseStr != null) {
                    PapillonUtils.longInfo(responseStr, "response");

                    if (isCache) {
                        int timeToLive = 0;
                        try {
                            // Probes the body for success and time_to_live. A non-JSON body, or
                            // one missing success, throws here and leaves timeToLive at 0, so
                            // saveResponseToCache skips it.
                            JSONObject jsonResponse = new JSONObject(responseStr);
                            int success = jsonResponse.getInt("success");
                            if (success == 1 && jsonResponse.has("time_to_live"))
                                timeToLive = jsonResponse.getInt("time_to_live");
                        } catch (Exception ignore) {
                        }

                        saveResponseToCache(thisUrl, responseStr, timeToLive, context);
                    }
                }
            }

            // A null responseStr, from an empty body or an error reply, makes this constructor
            // throw, and the catch turns that into a null return.
            parsedJson = new JSONObject(responseStr);

        } catch (Exception e) {
            if (ShowCrashlytics) {
                PapillonUtils.reportStackTrace(e, url);
            }

        }
        return parsedJson;
    }

    /**
     * Like get, but hands back the body text unparsed. It starts as an empty string, so an
     * empty-body success, an error reply or an early exception returns "" rather than null.
     */
    public static String getRawString(String url, HashMap<String, String> params, boolean isCache, Context context) {
        boolean ShowCrashlytics = true;
        url = applyHttpFallback(url, context);
        String responseStr = "";

        try {
            String thisUrl = appendQueryParams(url, params);

            String cachedResponse = null;
            if (isCache)
                cachedResponse = getCachedResponse(thisUrl, context);

            if (cachedResponse == null) {

                Retrofit retrofit = ApiClient.getClient();
                ApiInterface service = retrofit.create(ApiInterface.class);

                HashMap<String, String> headers = new HashMap<>();
                headers.put("vcode", PapillonUtils.APP_VERSION_CODE);
                Call<ResponseBody> call;

                if (params != null) {
                    call = service.get(url, headers, params);
                } else {
                    call = service.get(url, headers);
                }

                PapillonUtils.logTrace("thisUrl", thisUrl);

                Response<ResponseBody> response = call.execute();

                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        responseStr = body.string();
                    }
                } else {
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null && NetUtil.isConnected(context)) {
                        PapillonUtils.logToCrashlyticsWithException("NETWORK_GET_RAW", url, errorBody.string());
                        ShowCrashlytics = false;
                    }
                }

                // responseStr is never null here because it starts as "". An error reply therefore
                // reaches the cache step, where parsing "" fails and timeToLive stays 0, so
                // nothing is stored.
                if (responseStr != null) {
                    PapillonUtils.longInfo(responseStr, "response");

                    if (isCache) {
                        int timeToLive = 0;
                        try {
                            JSONObject jsonResponse = new JSONObject(responseStr);
                            int success = jsonResponse.getInt("success");
                            if (success == 1 && jsonResponse.has("time_to_live"))
                                timeToLive = jsonResponse.getInt("time_to_live");
                        } catch (Exception ignore) {
                        }

                        saveResponseToCache(thisUrl, responseStr, timeToLive, context);
                    }
                }

            } else {
                responseStr = cachedResponse;
            }
        } catch (Exception e) {
            if (ShowCrashlytics) {
                PapillonUtils.reportStackTrace(e, url);
            }
        }

        return responseStr;
    }

    /**
     * Sends params to service.post with no cache, and the query-style URL built from them appears
     * only in the trace log. Returns null on any failure, as get does.
     */
    public static JSONObject post(String url, HashMap<String, String> params, Context context) {
        boolean ShowCrashlytics = true;
        url = applyHttpFallback(url, context);
        String responseStr = null;
        JSONObject jsonObject = null;

        try {
            String thisPostUrl = appendQueryParams(url, params);

            Retrofit retrofit = ApiClient.getClient();
            ApiInterface service = retrofit.create(ApiInterface.class);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("vcode", PapillonUtils.APP_VERSION_CODE);
            Call<ResponseBody> call = service.post(url, headers, params);

            PapillonUtils.logTrace("thisPostUrl", thisPostUrl);
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    responseStr = body.string();
                }
            } else {
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null && NetUtil.isConnected(context)) {
                    responseStr = null;
                    PapillonUtils.logToCrashlyticsWithException("NETWORK_POST", url, errorBody.string());
                    ShowCrashlytics = false;
                }
            }

            if (responseStr != null) {
                PapillonUtils.longInfo(responseStr, "response");
            }

            jsonObject = new JSONObject(responseStr);

        } catch (Exception e) {
            if (ShowCrashlytics) {
                PapillonUtils.reportStackTrace(e, url);
            }
        }
        return jsonObject;
    }

    /**
     * POST counterpart of getRawString: a cached body keyed by url plus params is returned without
     * a request, and a fresh body is stored under the same key when its time_to_live allows.
     */
    public static String postRawString(String url, HashMap<String, String> params, boolean isCache, Context context) {
        boolean ShowCrashlytics = true;
        url = applyHttpFallback(url, context);
        String responseStr = "";

        try {
            String thisPostUrl = appendQueryParams(url, params);

            String cachedResponse = null;
            if (isCache)
                cachedResponse = getCachedResponse(thisPostUrl, context);

            if (cachedResponse == null) {

                Retrofit retrofit = ApiClient.getClient();
                ApiInterface service = retrofit.create(ApiInterface.class);

                HashMap<String, String> headers = new HashMap<>();
                headers.put("vcode", PapillonUtils.APP_VERSION_CODE);
                Call<ResponseBody> call = service.post(url, headers, params);

                PapillonUtils.logTrace("thisPostUrl", thisPostUrl);
                Response<ResponseBody> response = call.execute();
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        responseStr = body.string();
                    }
                } else {
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null && NetUtil.isConnected(context)) {
                        PapillonUtils.logToCrashlyticsWithException("NETWORK_POST_RAW", url, errorBody.string());
                        ShowCrashlytics = false;
                    }
                }

                if (responseStr != null) {
                    PapillonUtils.longInfo(responseStr, "response");

                    if (isCache) {
                        int timeToLive = 0;
                        try {
                            JSONObject jsonResponse = new JSONObject(responseStr);
                            int success = jsonResponse.getInt("success");
                            if (success == 1 && jsonResponse.has("time_to_live"))
                                timeToLive = jsonResponse.getInt("time_to_live");
                        } catch (Exception ignore) {
                        }

                        // Cached under the URL-with-params key, so a later postRawString with the
                        // same url and params reads this body instead of posting again.
                        saveResponseToCache(thisPostUrl, responseStr, timeToLive, context);
                    }
                }

            } else {
                responseStr = cachedResponse;
            }
        } catch (Exception ex) {
            if (ShowCrashlytics) {
                PapillonUtils.reportStackTrace(ex, url);
            }
        }

        return responseStr;
    }

    /**
     * Sends one file as a multipart part named partName, with the params as text parts, through
     * the upload client obtained from the context. A null params map throws at the iteration below
     * and ends in a null result.
     */
    static JSONObject uploadFile(String url, Context context, HashMap<String, String> params, String partName, String filePath, String mimeType) {
        boolean ShowCrashlytics = true;
        url = applyHttpFallback(url, context);
        String responseStr = null;
        JSONObject jsonObject = null;

        try {

            RequestBody file;
            File originalFile;
            originalFile = new File(filePath);

            file = RequestBody.create(
                    MediaType.parse(mimeType), originalFile);

            MultipartBody.Part filePart = MultipartBody.Part.createFormData(partName, originalFile.getName(), file);

            Retrofit retrofit = ApiClient.getClient_UploadFile(context);
            ApiInterface service = retrofit.create(ApiInterface.class);

            // moves every parameter into a multipart body, emptying the given map
            HashMap<String, RequestBody> map = new HashMap<>();
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> e = iterator.next();
                map.put(e.getKey(), RequestBody.create(MediaType.parse("multipart/form-data"), e.getValue()));
                iterator.remove();
            }
            HashMap<String, String> headers = new HashMap<>();
            headers.put("vcode", PapillonUtils.APP_VERSION_CODE);
            Call<ResponseBody> call = service.uploadFile(url, headers, map, filePart);

            PapillonUtils.logTrace("thisPostUrl", url);
            Response<ResponseBody> response = call.execute();

            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    responseStr = body.string();
                }
            } else {
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null && NetUtil.isConnected(context)) {
                    responseStr = null;
                    PapillonUtils.logToCrashlyticsWithException("NETWORK_UPLOAD_FILE", url, errorBody.string());
                    ShowCrashlytics = false;
                }
            }

            if (responseStr != null) {
                PapillonUtils.longInfo(responseStr, "response");
            }

            // Null after an error reply or an empty body, so this throws and the method returns
            // null.
            jsonObject = new JSONObject(responseStr);

        } catch (Exception e) {
            if (ShowCrashlytics) {
                PapillonUtils.reportStackTrace(e, url);
            }
        }
        return jsonObject;
    }

    /**
     * Joins key=value pairs with '&' after a '?', then drops the trailing '&'. For example, url
     * "u" with {a=1, b=2} gives "u?a=1&b=2", with pair order following HashMap iteration. Null or
     * empty params leave url unchanged.
     */
    private static String appendQueryParams(String url, HashMap<String, String> params) {
        if (params != null && params.size() > 0) {
            StringBuilder urlStr = new StringBuilder(url);
            urlStr.append("?");
            for (String key : params.keySet()) {
                urlStr.append(key).append("=").append(params.get(key)).append("&");
            }
            String tmp = urlStr.toString();
            url = tmp.substring(0, tmp.length() - 1);
        }
        return url;
    }

    /**
     * Switches the https form of the API base to plain http only when the active base URL state is
     * 2. The check-url endpoint keeps its https address in every state, and URLs outside that base
     * pass through replace unchanged.
     */
    private static String applyHttpFallback(String url, Context context) {
        if (Helper.getActiveBaseUrlState(context) != 2
                || url.equals("https://api.backend.example/410/op/check-url")) {
            return url;
        }
        return url.replace("https://api.backend.example/410", "http://api.backend.example/410");
    }
}
