package ir.zendatia.papillon.papillonsmsbank.story;

import android.content.Context;

import ir.zendatia.papillon.papillonsmsbank.ApiClient;
import ir.zendatia.papillon.papillonsmsbank.ApiInterface;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.dbs.CachesDbHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * HTTP calls to the story service, built on the app's Retrofit client. Story replies carry
 * "code" (200 on success), "message" and "result". Every method returns the parsed reply, or null
 * when nothing parseable came back. A non-2xx reply whose body is JSON is returned as well, so
 * callers can show its message.
 */
public class StoryNet {

    /**
     * With isCache, a fresh cached reply for the same url and params is returned without a
     * request, and a new reply with code 200 and a positive "ttl" (seconds) is cached for that
     * long. params may be null.
     */
    public static JSONObject get(String url, HashMap<String, String> params, boolean isCache, Context context) {
        try {
            String cacheKey = buildCacheKey(url, params);
            if (isCache) {
                String cached = getCachedResponse(cacheKey, context);
                if (cached != null) {
                    return new JSONObject(cached);
                }
            }

            ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call;
            if (params != null) {
                call = service.get(url, createHeaders(), params);
            } else {
                call = service.get(url, createHeaders());
            }

            String responseStr = execute(call, url, "STORY_NETWORK_GET", context);
            if (responseStr == null) {
                return null;
            }

            JSONObject response = new JSONObject(responseStr);
            if (isCache) {
                saveResponseToCache(cacheKey, responseStr, getTimeToLiveSeconds(response), context);
            }
            return response;
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e, url);
        }
        return null;
    }

    /**
     * Sends params form-encoded; a null map sends an empty form. Replies are never cached.
     */
    public static JSONObject post(String url, HashMap<String, String> params, Context context) {
        try {
            ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = service.post(url, createHeaders(),
                    params != null ? params : new HashMap<String, String>());

            String responseStr = execute(call, url, "STORY_NETWORK_POST", context);
            if (responseStr == null) {
                return null;
            }
            return new JSONObject(responseStr);
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e, url);
        }
        return null;
    }

    /**
     * Multipart POST: the file goes in partName with the given mime type and every param becomes
     * a text part. The caller's map is left unchanged.
     */
    public static JSONObject uploadFile(String url, Context context, HashMap<String, String> params, String partName, File file, String mimeType) {
        try {
            RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);
            MultipartBody.Part filePart = MultipartBody.Part.createFormData(partName, file.getName(), fileBody);

            HashMap<String, RequestBody> parts = new HashMap<>();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String value = entry.getValue() != null ? entry.getValue() : "";
                    parts.put(entry.getKey(), RequestBody.create(MediaType.parse("multipart/form-data"), value));
                }
            }

            ApiInterface service = ApiClient.getClient_UploadFile(context).create(ApiInterface.class);
            Call<ResponseBody> call = service.uploadFile(url, createHeaders(), parts, filePart);

            String responseStr = execute(call, url, "STORY_NETWORK_UPLOAD_FILE", context);
            if (responseStr == null) {
                return null;
            }
            return new JSONObject(responseStr);
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e, url);
        }
        return null;
    }

    /**
     * Runs the call and returns the body text. A failed reply is logged (when the device is
     * online) and its body is returned only when it is a JSON object.
     */
    private static String execute(Call<ResponseBody> call, String url, String logName, Context context) throws Exception {
        Response<ResponseBody> response = call.execute();

        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body == null) {
                return null;
            }
            String responseStr = body.string();
            PapillonUtils.longInfo(responseStr, "response");
            return responseStr;
        }

        ResponseBody errorBody = response.errorBody();
        String errorStr = errorBody != null ? errorBody.string() : null;
        if (NetUtil.isConnected(context)) {
            PapillonUtils.logToCrashlyticsWithException(logName, url, response.code() + " " + errorStr);
        }
        if (errorStr != null && errorStr.trim().startsWith("{")) {
            return errorStr;
        }
        return null;
    }

    private static HashMap<String, String> createHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("vcode", PapillonUtils.APP_VERSION_CODE);
        return headers;
    }

    /**
     * 0 unless the reply has code 200 and a "ttl".
     */
    private static int getTimeToLiveSeconds(JSONObject response) {
        try {
            if (response.getInt(StoryConstants.RESPONSE_KEY_CODE) == StoryConstants.CODE_OK && response.has(StoryConstants.RESPONSE_KEY_TIME_TO_LIVE)) {
                return response.getInt(StoryConstants.RESPONSE_KEY_TIME_TO_LIVE);
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
        return 0;
    }

    private static String getCachedResponse(String key, Context context) {
        try {
            CachesDbHelper cacheHelper = new CachesDbHelper(context);
            String cachedResponse = cacheHelper.getCache(key);
            cacheHelper.close();
            return cachedResponse;
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
        return null;
    }

    private static void saveResponseToCache(String key, String response, int timeToLiveSeconds, Context context) {
        if (timeToLiveSeconds <= 0) {
            return;
        }
        try {
            // CachesDbHelper takes the lifetime as an int of milliseconds.
            long lifetimeMs = Math.min(timeToLiveSeconds * 1000L, Integer.MAX_VALUE);
            CachesDbHelper cacheHelper = new CachesDbHelper(context);
            cacheHelper.saveCache(key, response, (int) lifetimeMs);
            cacheHelper.close();
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * The url followed by the params in key order, so equal requests share one cache entry.
     */
    private static String buildCacheKey(String url, HashMap<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder key = new StringBuilder(url);
        key.append(url.contains("?") ? "&" : "?");
        boolean first = true;
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!first) {
                key.append("&");
            }
            key.append(entry.getKey()).append("=").append(entry.getValue());
            first = false;
        }
        return key.toString();
    }
}
