/*
 * Registers the device with a remote endpoint in the background and stores the configuration it
 * returns in SdkPrefs. Constructing an AdRegistrar starts a RegistrationTask on the shared thread
 * pool. doInBackground calls register, which builds and posts the request and sets the registered
 * flag. onPostExecute then calls handleResult on the main thread, which reads that flag. On
 * failure handleResult schedules a new task after the stored "rwt" delay with the incremented
 * retry count, until the stored "rtre" limit is reached. Some keys written here, such as "ltil"
 * and "ltii", are read by LocationTracker and IdentityRefresher.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class AdRegistrar {

    AdRegistrar(Context context) {
        // The first attempt starts at 0, and handleResult compares this count against the "rtre"
        // limit before each retry.
        int retryCount = 0;
        new RegistrationTask(retryCount, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each attempt, retries included, is a new instance because an AsyncTask can be executed only
     * once.
     */
    private static class RegistrationTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Starts true and is cleared only on a non-200 code, a null parameter map or an exception
         * reaching the outer catch. A config value that fails to parse is logged but still counts
         * as registered, so no retry follows.
         */
        private boolean registered = true;
        private int retryCount;

        RegistrationTask(int retryCount, Context context) {
            this.retryCount = retryCount;
            this.context = context;
        }

        /**
         * Runs on the worker thread and always returns null; the outcome reaches handleResult
         * through the registered field instead.
         */
        protected String register(String... params) {
            try {
                String apiUrl;
                HashMap<String, String> queryMap = new HashMap<>();
                queryMap.put("ak", "YOUR_APP_KEY");

                String pkg = SdkPrefs.getPackageName(context);
                // The encoded package name is added only when the plain one is present.
                if (pkg != null) {
                    queryMap.put("pkg", pkg);
                    String encodedPkg = SdkPrefs.encodePackageName(context);
                    if (encodedPkg != null) {
                        queryMap.put("en", encodedPkg);
                    }
                }

                // A null map means the parameters could not be built, which counts as a failed
                // registration and leads to a retry.
                HashMap<String, String> requestData = SdkUtils.buildRequestParams(context, 0, queryMap, false, false);
                if (requestData != null) {
                    // The test endpoint is chosen when the test-ad preference is on.
                    apiUrl = SdkPrefs.isTestAdEnabled(context) ? "https://core.adsdk.example/v1/test/device" :  "https://core.adsdk.example/v1/device";
                    // postJson returns null on any failure, in which case the getInt call below
                    // throws and the outer catch marks the attempt as failed.
                    JSONObject json = ApiClient.postJson(apiUrl, requestData);
                    //  Registration successful
                    if (json.getInt("code") == 200) {
                        try {
                            // A missing result or config object lands in the catch below, which
                            // logs it without clearing registered.
                            JSONObject jsonResponse = json.getJSONObject("result");
                            JSONObject config = jsonResponse.getJSONObject("config");
                            // csoc has its own try, so a bad csoc value does not stop the keys
                            // that follow.
                            try {
                                if (SdkPrefs.hasNonNullKey(config, "csoc")) {
                                    JSONObject socConfig = config.getJSONObject("csoc");
                                    SdkPrefs.setSocConfig(context, socConfig);
                                }
                            } catch (Exception e) {
                                SdkUtils.logException(e);
                            }
                            // The scalar keys are stored in order inside one try. The first key
                            // that fails to parse skips every key after it, including the cipat
                            // list.
                            try {
                                if (SdkPrefs.hasNonNullKey(config, "ugi")) {
                                    JSONArray ugiJson = config.getJSONArray("ugi");
                                    // Save
                                    SdkPrefs.putStringPref(context, "ugi", ugiJson.toString());
                                }
                                if (SdkPrefs.hasNonNullKey(config, "rtce")) {
                                    int rtce = config.getInt("rtce");
                                    // Save
                                    SdkPrefs.putIntPref(context, "rtce", rtce);
                                }
                                if (SdkPrefs.hasNonNullKey(config, "rtie")) {
                                    int rtie = config.getInt("rtie");
                                    // Save
                                    SdkPrefs.putIntPref(context, "rtie", rtie);
                                }
                                if (SdkPrefs.hasNonNullKey(config, "rtav")) {
                                    int rtav = config.getInt("rtav");
                                    // Save
                                    SdkPrefs.putIntPref(context, "rtav", rtav);
                                }
                                // The server sends seconds and the product is stored in
                                // milliseconds, so 5 becomes 5000. This is the retry delay
                                // handleResult reads, with a 3000 ms default.
                                if (SdkPrefs.hasNonNullKey(config, "rwt")) {
                                    // Reference: seconds
                                    int rwt = config.getInt("rwt");
                                    // Save: milliseconds
                                    SdkPrefs.putLongPref(context, "rwt", rwt * 1000);
                                }
                                // Same seconds-to-milliseconds scaling. LocationTracker compares
                                // elapsed time against this value and defaults to 3600000 ms.
                                if (SdkPrefs.hasNonNullKey(config, "ltil")) {
                                    // Reference: seconds
                                    int ltil = config.getInt("ltil");
                                    // Save: milliseconds
                                    SdkPrefs.putLongPref(context, "ltil", ltil * 1000);
                                }
                                // IdentityRefresher uses this as its refresh interval and defaults
                                // to 3600000 ms.
                                if (SdkPrefs.hasNonNullKey(config, "ltii")) {
                                    int ltii = config.getInt("ltii");
                                    // Save: milliseconds
                                    SdkPrefs.putLongPref(context, "ltii", ltii * 1000);
                                }
                                if (SdkPrefs.hasNonNullKey(config, "ltig")) {
                                    int ltig = config.getInt("ltig");
                                    // Save: milliseconds
                                    SdkPrefs.putLongPref(context, "ltig", ltig * 1000);
                                }
                                // This is the retry limit read by handleResult, which defaults to
                                // 3.
                                if (SdkPrefs.hasNonNullKey(config, "rtre")) {
                                    int rtre = config.getInt("rtre");
                                    // Save
                                    SdkPrefs.putIntPref(context, "rtre", rtre);
                                }
                                // Unlike rwt, rets and rgwt are stored as received, with no
                                // scaling.
                                if (SdkPrefs.hasNonNullKey(config, "rets")) {
                                    long rets = config.getInt("rets");
                                    SdkPrefs.putLongPref(context, "rets", rets);
                                }
                                if (SdkPrefs.hasNonNullKey(config, "rgwt")) {
                                    long rwt = config.getInt("rgwt");
                                    SdkPrefs.putLongPref(context, "rgwt", rwt);
                                }
                                if (SdkPrefs.hasNonNullKey(config, "spriingov")) {
                                    boolean isGrowthOnly = config.getBoolean("spriingov");
                                    // Save
                                    SdkPrefs.putBooleanPref(context, "spriingov", isGrowthOnly);
                                }
                                if (SdkPrefs.hasNonNullKey(config, "spriingon")) {
                                    boolean isAllSpringBoard = config.getBoolean("spriingon");

                                    // Save
                                    SdkPrefs.putBooleanPref(context, "spriingon", isAllSpringBoard);
                                }
                                if (SdkPrefs.hasNonNullKey(config, "avcbg")) {
                                    int avcbg = config.getInt("avcbg");
                                    // Save
                                    SdkPrefs.putIntPref(context, "avcbg", avcbg);
                                }
                                if (SdkPrefs.hasNonNullKey(config, "fulgi")) {
                                    int fulgi = config.getInt("fulgi");
                                    // Save
                                    SdkPrefs.putIntPref(context, "fulgi", fulgi);
                                }
                                try {
                                    if (SdkPrefs.hasNonNullKey(config, "cipat")) {
                                        JSONArray cipatArray = config.getJSONArray("cipat");
                                        // Each entry writes two keys suffixed with its ciat
                                        // number, so {ciat:3, ciatv:1, ciatma:60} stores "ciat3" =
                                        // true and "ciatma3" = 60000. A bad entry stops the loop,
                                        // but entries already written stay.
                                        for (int i = 0; i < cipatArray.length(); i++) {
                                            JSONObject cipatObj = cipatArray.getJSONObject(i);

                                            int ciat = cipatObj.getInt("ciat");
                                            // Any ciatv other than 1 stores false.
                                            boolean isAdTypeEnabled = (cipatObj.getInt("ciatv") == 1);

                                            SdkPrefs.putBooleanPref(context, "ciat" + ciat, isAdTypeEnabled);
                                            // Reference: seconds, saved as milliseconds
                                            long ciatma = cipatObj.getInt("ciatma") * 1000;

                                            SdkPrefs.putLongPref(context, "ciatma" + ciat, ciatma);
                                        }
                                    }
                                } catch (Exception e) {
                                    SdkUtils.logException(e);
                                }
                            } catch (Exception e) {
                                SdkUtils.logException(e);
                            }
                        } catch (Exception e) {
                            SdkUtils.logException(e);
                        }
                    } else {
                        // A non-200 code counts as a failure and makes handleResult schedule a
                        // retry.
                        registered = false;
                    }
                } else {
                    registered = false;
                }
            } catch (Exception e) {
                SdkUtils.logException(e);
                registered = false;
            }
            return null;
        }

        /**
         * Runs on the main thread via onPostExecute. On failure it reads the retry limit and delay
         * from prefs written by earlier successful registrations, falling back to 3 retries and
         * 3000 ms.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            try {
                if (registered) {
                    SdkUtils.logDebug("AdHelper", "Register ok");
                } else {
                    SdkUtils.logWarn("AdHelper", "Register error");
                    try {
                        //  Max retries allowed
                        int maxRetries = SdkPrefs.getIntPref(context, "rtre", 3);
                        // With the default limit of 3, retryCount goes 1, 2, 3, and the fourth
                        // failure stops the chain, so at most four requests are made in all.
                        if (retryCount < maxRetries) {
                            retryCount = retryCount + 1;

                            // The no-argument Handler binds to the current thread's looper, which
                            // is the main thread here because onPostExecute runs there.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the field after the increment, so the new task
                                    // continues the count rather than restarting it.
                                    new RegistrationTask(retryCount, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, SdkPrefs.getLongPref(context, "rwt", 3000L));
                        }
                    } catch (Exception e) {
                        SdkUtils.logException(e);
                    }
                }
            } catch (Exception e) {
                SdkUtils.logException(e);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            return register(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResult(s);
        }
    }
}
