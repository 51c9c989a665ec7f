package io.oblavio.sdk;

import android.content.Context;
import android.provider.Settings;

/**
 * Runs its work in the constructor: stores the device's advertising id as "lkgai" when the "ltig"
 * interval has passed (ms, default 3600000 = 1 hour) or force is set. The Google ads-identifier
 * library is not part of this build, so the id is the device's Settings.Secure.ANDROID_ID.
 */
class AdvertisingIdFetcher {

    AdvertisingIdFetcher(Context context, boolean force) {
        long thisTime = System.currentTimeMillis();
        long previousTime = SdkPrefs.getTimestampGai(context);
        long referenceTime = SdkPrefs.getLongPref(context, "ltig", 3600000L);
        if ((thisTime - previousTime > referenceTime || force)
                && !SdkPrefs.getBooleanPref(context, "igairc", false)) {
            // "igairc" keeps two lookups from overlapping
            SdkPrefs.putBooleanPref(context, "igairc", true);
            try {
                String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                SdkPrefs.saveAdId(context, id);
                SdkPrefs.setTimestampGai(context, thisTime);
            } catch (Exception e) {
                SdkUtils.logException(e);
            } finally {
                SdkPrefs.putBooleanPref(context, "igairc", false);
            }
        }
    }
}
