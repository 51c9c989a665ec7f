/*
 * Reads and writes the SDK's persisted state, starts its background jobs and gathers device facts
 * for requests. Each load method first constructs a worker object (location, token, advertising
 * id) and then reads the value stored under the key its matching save method writes. Every
 * preference uses the same file, so keys from all methods share one namespace and must not
 * collide. Device facts such as operator, country, density, version and the tablet flag come from
 * platform services and fall back to null, 0 or -1.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers over one preferences file, "io_oblavio_sdk_1", opened in private mode (0). Most
 * getters log and return null, 0 or false on failure instead of throwing.
 */
class SdkPrefs {

    /**
     * Constructs a LocationTracker with the two flags, then returns the four stored location
     * strings passed through SdkUtils.buildLocationParams; any of them may be null if never saved.
     * A failure while constructing the tracker is only logged, and the stored values are still
     * read.
     */
    static HashMap<String, String> loadLocationData(Context context, boolean enabled, boolean fine) {
        try {
            new LocationTracker(context, enabled, fine);
        } catch (Exception e) {
            // This inner catch matters only if logging itself throws; then the method returns null
            // without reading the stored values.
            try {
                SdkUtils.logException(e);
            } catch (Exception er) {
                SdkUtils.logException(er);
                return null;
            }
        }

        try {
            SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
            // The lklla, lkllo, lklad and lklilf keys hold latitude, longitude, address and fine
            // flag as strings, matching the loc_ entries that saveLocationData copies.
            String latitude = prefs.getString("lklla", null);
            String longitude = prefs.getString("lkllo", null);
            String address = prefs.getString("lklad", null);
            String is_fine = prefs.getString("lklilf", null);

            return SdkUtils.buildLocationParams(
                    latitude,
                    longitude,
                    address,
                    is_fine
            );
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    /**
     * A missing loc_ entry stores null, which for SharedPreferences removes that key. A null
     * geoData throws inside the try and is only logged.
     */
    static void saveLocationData(Context context, HashMap<String, String> geoData) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();

            editor.putString("lklla", geoData.get("loc_latitude"));
            editor.putString("lkllo", geoData.get("loc_longitude"));
            editor.putString("lklad", geoData.get("loc_address"));
            editor.putString("lklilf", geoData.get("loc_is_fine"));
            // apply updates the in-memory copy at once and writes to disk in the background, so a
            // following read sees the value, but a process kill before the write may lose it.
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /**
     * Same pattern as loadLocationData: construct IdentityRefresher, then return the string under
     * lkii, or null when it was never saved.
     */
    static String loadSdkToken(Context context, boolean enabled) {
        try {
            new IdentityRefresher(context, enabled);
        } catch (Exception e) {
            try {
                SdkUtils.logException(e);
            } catch (Exception er) {
                SdkUtils.logException(er);
                return null;
            }
        }

        try {
            SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
            return prefs.getString("lkii", null);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    /**
     * Overwrites the stored token; passing null removes the key, so the next loadSdkToken returns
     * null.
     */
    static void saveSdkToken(Context context, String value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
            editor.putString("lkii", value);
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /**
     * Any failure yields null, and encodePackageName then returns null as well.
     */
    static String getPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    /**
     * Same pattern again, with AdvertisingIdFetcher and the lkgai key.
     */
    static String loadAdId(Context context, boolean enabled) {
        try {
            new AdvertisingIdFetcher(context, enabled);
        } catch (Exception e) {
            try {
                SdkUtils.logException(e);
            } catch (Exception er) {
                SdkUtils.logException(er);
                return null;
            }
        }

        try {
            SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
            return prefs.getString("lkgai", null);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    static void saveAdId(Context context, String value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
            editor.putString("lkgai", value);
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /**
     * The timestamp getters return the stored long, or 0 when it is absent or the read fails; each
     * value has its own key (ltmii, ltmgai, ltmlo).
     */
    static Long getTimestampIi(Context context) {
        try {
            return context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).getLong("ltmii", 0);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return 0L;
        }
    }

    /**
     * value is unboxed for putLong, so a null Long throws a NullPointerException that the catch
     * logs, and the old timestamp stays.
     */
    static void setTimestampIi(Context context, Long value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
            editor.putLong("ltmii", value);
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    static Long getTimestampGai(Context context) {
        try {
            return context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).getLong("ltmgai", 0);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return 0L;
        }
    }

    static void setTimestampGai(Context context, Long value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
            editor.putLong("ltmgai", value);
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    static Long getTimestampLo(Context context) {
        try {
            return context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).getLong("ltmlo", 0);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return 0L;
        }
    }

    static void setTimestampLo(Context context, Long value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
            editor.putLong("ltmlo", value);
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /**
     * Example: spriingov true and spriingon false give false even when spriingof is true. With
     * spriingov unset, the result is spriingof, which defaults to false.
     */
    static boolean isSpriingEnabled(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
            boolean hasOverride = prefs.getBoolean("spriingov", false);
            if (hasOverride) {
                //override flag is set, use the override value
                return prefs.getBoolean("spriingon", false);
            } else {
                //no override, use the value set through setSpriingOff
                return prefs.getBoolean("spriingof", false);
            }
        } catch (Exception e) {
            SdkUtils.logException(e);
            return false;
        }
    }

    /**
     * Writes only the non-override value; while spriingov is true, this setter does not change
     * what isSpriingEnabled returns.
     */
    static void setSpriingOff(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
            editor.putBoolean("spriingof", value);
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    static String getUserIdentifier(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
            return prefs.getString("uidentifier", null);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    static void setUserIdentifier(Context context, String value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
            editor.putString("uidentifier", value);
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    static boolean isIlpritsEnabled(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
            return prefs.getBoolean("ilprits", false);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return false;
        }
    }

    static void setIlpritsEnabled(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
            editor.putBoolean("ilprits", value);
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /**
     * Builds the array text by hand: each element is wrapped in double quotes, with a comma after
     * every element but the last. Example: a and b give ["a","b"], an empty list gives [], and a
     * null element appears as "null".
     */
    static String toJsonArray(ArrayList<String> list) {
        StringBuilder jsonString = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i != (list.size() - 1)) {
                jsonString.append("\"").append(list.get(i)).append("\",");
            } else {
                jsonString.append("\"").append(list.get(i)).append("\"");
            }
        }
        jsonString.append("]");

        return jsonString.toString();
    }

    /**
     * Returns null when the telephony service is unavailable.
     */
    static String getNetworkOperatorName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                return manager.getNetworkOperatorName();
            } else {
                return null;
            }
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    /**
     * 0 marks failure here, since a real density is positive.
     */
    static int getScreenDensityDpi(Context context) {
        try {
            return context.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception e) {
            SdkUtils.logException(e);
            return 0;
        }
    }

    /**
     * Returns versionCode as text, for example 42 becomes "42". "-1" means the lookup failed and
     * packageInfo stayed null. "0" comes back only if logging that failure throws or reading
     * versionCode throws.
     */
    static String getVersionCode(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            try {
                SdkUtils.logException(e);
                SdkUtils.logWarn("vError", "error");
            } catch (Exception v) {
                return "0";
            }
        }
        try {
            if (packageInfo != null) {
                return packageInfo.versionCode + "";
            }
        } catch (Exception v) {
            return "0";
        }

        return "-1";
    }

    /**
     * Wraps the generic string and int helpers so that a failure is logged and yields null or 0
     * instead of throwing.
     */
    static String getPbid(Context context) {
        try {
            return getStringPref(context, "pbid", null);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    static int getArmValue(Context context) {
        try {
            return getIntPref(context, "arm", 0);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return 0;
        }
    }

    static int getTabletFlag(Context context) {
        try {
            // 1 for true and 0 for false; -1 when the resource can't be read, so callers can tell
            // a failure apart from a false value.
            return context.getResources().getBoolean(R.bool.isTablet) ? 1 : 0;
        } catch (Exception e) {
            SdkUtils.logException(e);
            return -1;
        }
    }

    static void startBackgroundTask(Context context) {
        // The task starters below construct a job object and drop the reference. Only
        // executeRequest also calls execute on the object it builds.
        new AdRegistrar(context);
    }

    static void executeRequest(Context context, AdWebView adView, int type, HashMap<String, String> payload, boolean interstitial) {
        new AdFetcher(context, adView, type, payload, interstitial).execute();
    }

    static void runDispatchTask(Context context, String url, String ad, int ilptr) {
        new AdConsumer(context, url, ad, ilptr);
    }

    static void runPingTask(Context context, String url, int ilptr) {
        new AdInvalidator(context, url, ilptr);
    }

    static void runJsonTask(JSONObject params) {
        new RequestSender(params);
    }

    static boolean isPackageInstalled(String packagename, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Any exception, including the one for an absent package, yields false; the activity
            // info that GET_ACTIVITIES asks for is discarded.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void setAleEnabled(Context context, boolean enabled) {
        // setAleEnabled and isAleEnabled have no try/catch, so a failure reaches the caller.
        SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
        editor.putBoolean("iale", enabled);
        editor.apply();
    }

    static Boolean isAleEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
        // Defaults to true: Ale stays on until it is explicitly turned off.
        return prefs.getBoolean("iale", true);
    }

    static boolean isAleAllowed(Context context) {
        // The && short-circuits: the preference is read only when NetworkUtils reports a
        // connection.
        return (NetworkUtils.isConnected(context) && isAleEnabled(context));
    }

    /**
     * These generic accessors accept any key in the shared file; of them, only putBooleanPref
     * catches failures, and the others throw to the caller.
     */
    static void putStringPref(Context context, String name, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
        editor.putString(name, value);
        editor.apply();
    }

    static String getStringPref(Context context, String name, String defVal) {
        SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
        return prefs.getString(name, defVal);
    }

    static void putIntPref(Context context, String name, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
        editor.putInt(name, value);
        editor.apply();
    }

    static int getIntPref(Context context, String name, int defVal) {
        SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
        return prefs.getInt(name, defVal);
    }

    static void putLongPref(Context context, String name, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
        editor.putLong(name, value);
        editor.apply();
    }

    static long getLongPref(Context context, String name, long defVal) {
        SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
        return prefs.getLong(name, defVal);
    }

    static void putBooleanPref(Context context, String name, boolean value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
            editor.putBoolean(name, value);
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    static boolean getBooleanPref(Context context, String name, boolean defVal) {
        SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
        return prefs.getBoolean(name, defVal);
    }

    /**
     * Parses the array stored under ugi, or SdkUtils.getGeoApiUrls when unset, and returns element
     * bt. Example: with three elements, bt 1 returns the second entry and bt 3 returns null. A
     * negative bt passes the length check, getString then throws, and the catch returns null; text
     * that can't be parsed also gives null.
     */
    static String getUgiAt(Context context, int bt) {
        try {
            JSONArray array = new JSONArray(getStringPref(context, "ugi",
                    SdkUtils.getGeoApiUrls()
            ));
            if (array.length() > bt) {
                return array.getString(bt);
            } else {
                return null;
            }
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    static boolean hasNonNullKey(JSONObject object, String key) {
        try {
            // A JSON null is held as JSONObject.NULL rather than Java null; isNull treats such a
            // key as null.
            return object.has(key) && !object.isNull(key);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return false;
        }
    }

    static JSONObject getSocConfig(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE);
            // The default text is built on every call, even when csoc is stored, because it is
            // evaluated as the getString argument. Text that can't be parsed makes the method
            // return null.
            return new JSONObject(prefs.getString("csoc", buildDefaultSocConfig()));
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    static void setSocConfig(Context context, JSONObject value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("io_oblavio_sdk_1", Context.MODE_PRIVATE).edit();
            // Stores the whole object as JSON text; a null value throws inside the try and is only
            // logged.
            editor.putString("csoc", value.toString());
            editor.apply();
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    private static String buildDefaultSocConfig() {
        try {
            JSONObject socConfig = new JSONObject();

            JSONObject obj0 = new JSONObject();
            obj0.put("mt", 5);
            obj0.put("tn", "close");
            obj0.put("ry", 1);
            obj0.put("soc", 1);
            socConfig.put("https://core.adnet.example/v1/redirect/close/@req_token", obj0);

            JSONObject obj1 = new JSONObject();
            obj1.put("mt", 1);
            obj1.put("tn", "website");
            obj1.put("co", 1);
            obj1.put("fa", 1);
            obj1.put("ur", "https://adnet.example");
            obj1.put("pg", "com.android.chrome");
            obj1.put("inb", 1);
            obj1.put("soc", 1);
            socConfig.put("https://core.adnet.example/v1/redirect/website/@req_token", obj1);

            JSONObject obj2 = new JSONObject();
            obj2.put("mt", 6);
            obj2.put("tn", "report1");
            obj2.put("ry", 1);
            obj2.put("soc", 1);
            socConfig.put("https://core.adnet.example/v1/redirect/report1/@req_token", obj2);

            JSONObject obj3 = new JSONObject();
            obj3.put("mt", 6);
            obj3.put("tn", "report2");
            obj3.put("ry", 1);
            obj3.put("soc", 1);
            socConfig.put("https://core.adnet.example/v1/redirect/report2/@req_token", obj3);

            JSONObject obj4 = new JSONObject();
            obj4.put("mt", 6);
            obj4.put("tn", "report3");
            obj4.put("ry", 1);
            obj4.put("soc", 1);
            socConfig.put("https://core.adnet.example/v1/redirect/report3/@req_token", obj4);

            JSONObject obj5 = new JSONObject();
            obj5.put("mt", 6);
            obj5.put("tn", "report4");
            obj5.put("ry", 1);
            obj5.put("soc", 1);
            socConfig.put("https://core.adnet.example/v1/redirect/report4/@req_token", obj5);

            return socConfig.toString();
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    // substitutes each character of the dot-less package name through a fixed table
    static String encodePackageName(Context context) {
        String packageName = getPackageName(context);
        if (packageName != null) {
            // Dots are removed first, and each remaining position is mapped on its own, so a name
            // with two dots and 15 other characters yields 15 characters.
            String result = packageName.replace(".", "");
            char[] chArray = new char[result.length()];
            for (int i = 0; i < result.length(); i++) {
                char c = result.charAt(i);
                // Source and target pair by position: a character at index k in source becomes the
                // character at index k in target, so target needs at least as many characters as
                // source. Characters not in source are copied unchanged.
                String source = "NkSqJ5RhaIv38PZo1zYtrLjieCwVsOHdpfF0:n7x4D-TGB9Ay6mEuQ;bMcUXlWK2g_";
                String target = "Pt0lJUxkyi7adGm5eQ8E:cw1ruZ64V3IN-9M2KYSqnOHjWpXfCbzRvhgFTDoLB_As;";

                int idx = source.indexOf(c);
                if (idx != -1) {
                    chArray[i] = target.charAt(idx);
                } else {
                    chArray[i] = c;
                }
            }
            return new String(chArray);
        } else {
            return null;
        }
    }

    static boolean isTestAdEnabled(Context context) {
        try {
            // Reads a boolean meta-data entry from the application manifest; a missing entry gives
            // false. With no meta-data at all, the bundle is null and the call throws; the catch
            // prints the stack trace and the method returns false.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            return bundle.getBoolean("OblavioTestAd");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Whether a location lookup may ask the user for the permission it lacks; off until the app
     * turns it on.
     */
    static boolean isPermissionRequestEnabled(Context context) {
        return getBooleanPref(context, "ispr", false);
    }

    static void setShowPermissionRequest(Context context, boolean value) {
        // Stored under ispr; putBooleanPref logs a write failure instead of throwing.
        putBooleanPref(context, "ispr", value);
    }

    /** True once StartupTask has done its work since the last initialize. */
    static boolean getStartupFlag(Context context) {
        return getBooleanPref(context, "isud", false);
    }

    static void setStartupFlag(Context context, boolean value) {
        // Stored under isud through the same logged boolean write.
        putBooleanPref(context, "isud", value);
    }

    /** The English name of the network's (else the SIM's) country, or null when unknown. */
    static String getCountryName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) return null;
            // Example: a network code "de" is upper-cased to DE and displayed in English as
            // Germany. An empty network code falls back to the SIM's code.
            String iso = manager.getNetworkCountryIso();
            if (iso == null || iso.isEmpty()) iso = manager.getSimCountryIso();
            if (iso == null || iso.isEmpty()) return null;
            return new Locale("", iso.toUpperCase(Locale.US)).getDisplayCountry(Locale.US);
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }

    /** MCC followed by MNC of the registered network, or null when unknown. */
    static String getMccMnc(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkOperator returns one digit string, for example "310260" for MCC 310 and
            // MNC 260. An empty string becomes null, the same as a missing service.
            String operator = manager != null ? manager.getNetworkOperator() : null;
            return operator == null || operator.isEmpty() ? null : operator;
        } catch (Exception e) {
            SdkUtils.logException(e);
            return null;
        }
    }
}
