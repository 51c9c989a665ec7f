package io.oblavio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Report URLs that could not be sent wait in the preferences file "io_oblavio_sdk_inv_1", each
 * under its own URL with a "<url>_created_at" time beside it, until PendingFlusher replays them.
 */
class AdCache {

    private static final String PENDING_FILE = "io_oblavio_sdk_inv_1";

    /**
     * GETs url now, so call it off the main thread. When no reply comes and keepIfFailed is 1,
     * the URL is stored to be sent again later.
     */
    static void handleInvalidateResponse(Context context, String url, int keepIfFailed) {
        String reply = ApiClient.fetchString(url, null);
        if (reply != null) {
            SdkUtils.logDebug("report sent", url);
            return;
        }
        if (keepIfFailed == 1) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PENDING_FILE, Context.MODE_PRIVATE).edit();
            editor.putString(url, url);
            editor.putLong(url + "_created_at", System.currentTimeMillis());
            editor.apply();
            SdkUtils.logWarn("report kept", url);
        }
    }
}
