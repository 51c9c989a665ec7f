package io.oblavio.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging and the parameters every SDK request carries.
 */
class SdkUtils {

    private static final String TAG = "Oblavio";

    /** Ad request types start at 1; type 0 is the SDK's own device request. */
    private static final int TYPE_DEVICE = 0;

    static void logException(Exception e) {
        Log.w(TAG, String.valueOf(e), e);
    }

    static void log(String title, String message) {
        Log.v(TAG, title + ": " + message);
    }

    static void logDebug(String title, String message) {
        Log.d(TAG, title + ": " + message);
    }

    static void logWarn(String title, String message) {
        Log.w(TAG, title + ": " + message);
    }

    static void logInfo(String title, String message) {
        Log.i(TAG, title + ": " + message);
    }

    /**
     * Like buildRequestParams, but returns null (meaning: do not send) for an ad type while ads
     * are disabled, while the server's "ciat<type>" switch is off, or when the last request of
     * that type was less than "ciatma<type>" ms ago.
     */
    static HashMap<String, String> prepareRequest(Context context, int type, HashMap<String, String> params,
                                                  boolean forceRefresh, boolean mayAskPermission) {
        try {
            if (type != TYPE_DEVICE) {
                if (!SdkPrefs.isAleEnabled(context) || !SdkPrefs.getBooleanPref(context, "ciat" + type, true)) {
                    return null;
                }
                long now = System.currentTimeMillis();
                long minGap = SdkPrefs.getLongPref(context, "ciatma" + type, 0L);
                if (now - SdkPrefs.getLongPref(context, "ltmciat" + type, 0L) < minGap) {
                    return null;
                }
                SdkPrefs.putLongPref(context, "ltmciat" + type, now);
            }
            return buildRequestParams(context, type, params, forceRefresh, mayAskPermission);
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    /**
     * Returns a new map: the given params plus the device, app, user, location, identity and
     * advertising id values. forceRefresh makes the location, identity and advertising id be
     * looked up again now; mayAskPermission lets the location lookup ask for the permission when
     * the app allowed that (Oblavio.setShowPermissionRequestIfIsNotGranted). Null values are left
     * out, since a form cannot carry them. Returns null on failure.
     */
    static HashMap<String, String> buildRequestParams(Context context, int type, HashMap<String, String> params,
                                                      boolean forceRefresh, boolean mayAskPermission) {
        try {
            HashMap<String, String> request = new HashMap<>();
            putAll(request, params);
            request.put("t", String.valueOf(type));
            request.put("os", String.valueOf(Build.VERSION.SDK_INT));
            request.put("arm", String.valueOf(SdkPrefs.getArmValue(context)));
            request.put("vc", SdkPrefs.getVersionCode(context));
            request.put("dpi", String.valueOf(SdkPrefs.getScreenDensityDpi(context)));
            request.put("tb", String.valueOf(SdkPrefs.getTabletFlag(context)));
            request.put("sp", SdkPrefs.isSpriingEnabled(context) ? "1" : "0");
            putIfSet(request, "pbid", SdkPrefs.getPbid(context));
            putIfSet(request, "op", SdkPrefs.getNetworkOperatorName(context));
            putIfSet(request, "uid", SdkPrefs.getUserIdentifier(context));
            boolean askPermission = mayAskPermission && SdkPrefs.isPermissionRequestEnabled(context);
            putAll(request, SdkPrefs.loadLocationData(context, forceRefresh, askPermission));
            putIfSet(request, "ii", SdkPrefs.loadSdkToken(context, forceRefresh));
            putIfSet(request, "gai", SdkPrefs.loadAdId(context, forceRefresh));
            return request;
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    static HashMap<String, String> buildLocationParams(String latitude, String longitude, String address, String isFine) {
        HashMap<String, String> location = new HashMap<>();
        location.put("loc_latitude", latitude);
        location.put("loc_longitude", longitude);
        location.put("loc_address", address);
        location.put("loc_is_fine", isFine);
        return location;
    }

    /** The identity ("ugi") URLs used until the device registration names others. */
    static String getGeoApiUrls() {
        return "[\"https://core.adsdk.example/v1/ugi\",\"https://core.adnet.example/v1/ugi\"]";
    }

    private static void putAll(HashMap<String, String> target, Map<String, String> source) {
        if (source == null) return;
        for (Map.Entry<String, String> entry : source.entrySet()) {
            putIfSet(target, entry.getKey(), entry.getValue());
        }
    }

    private static void putIfSet(HashMap<String, String> target, String key, String value) {
        if (key != null && value != null) target.put(key, value);
    }
}
