/*
 * Registers the device with a remote service in the background and stores the configuration values
 * the service returns. The constructor starts one RegisterDevice task. That task builds the
 * request parameters, posts them, and copies any known config keys from a successful reply into
 * SettingsStore. When it finishes on the UI thread, a failed attempt schedules a fresh task after
 * a delay. Both the number of retries and the delay come from values that earlier successful
 * replies may have stored.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns no state. Creating an instance is enough to start registration.
 */
@SuppressWarnings("unchecked")
class RegisterDeviceManager {

    /**
     * The first attempt starts with retryCount 0 on the shared thread pool, so registration does
     * not wait behind other serial AsyncTasks.
     */
    RegisterDeviceManager(Context context) {
        new RegisterDevice(0, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs one registration attempt. Each retry is a new instance that carries a higher retryCount
     * and the same context, because an AsyncTask can be executed only once.
     */
    public static class RegisterDevice extends AsyncTask<String, String, String> {

        private int retryCount;
        /**
         * Starts true and is cleared only on the failure paths in doInBackground. onPostExecute
         * reads it afterwards to decide whether to retry.
         */
        private boolean succeeded = true;
        private Context context;

        RegisterDevice(int retryCount, Context context) {
            this.retryCount = retryCount;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                HashMap<String, String> postDataParams = new HashMap<>();

                String publisherKey = "YOUR_PUBLISHER_KEY";
                postDataParams.put("ak", publisherKey);

                // "en" is nested under the package-name check, so it is never sent when no package
                // name is stored.
                String publisherPackageName = SettingsStore.getPublisherPackageName(context);
                if (publisherPackageName != null) {

                    postDataParams.put("pkg", publisherPackageName);

                    String extraName = SettingsStore.getExtraName(context);
                    if (extraName != null) {
                        postDataParams.put("en", extraName);
                    }
                }

                // A null result from appendDeviceParams counts as a failed attempt, and no request
                // is sent.
                postDataParams = SdkLogger.appendDeviceParams(context, 0, postDataParams, true, false);

                if (postDataParams == null) {
                    succeeded = false;
                } else {

                    JSONObject result = JsonHttpClient.postJson("https://core.sdk.example/v1/device", postDataParams);

                    // Only a "code" of 200 counts as success. Any other code marks the attempt
                    // failed so onPostExecute can retry.
                    if (result.getInt("code") == 200) {
                        // Errors while reading "result" or "config" are logged here and leave
                        // succeeded true. A 200 reply with an unreadable body is therefore not
                        // retried.
                        try {
                            JSONObject resultObj = result.getJSONObject("result");
                            JSONObject config = resultObj.getJSONObject("config");

                            // The "csoc" block has its own try, so a bad "csoc" value does not
                            // stop the keys after it from being stored.
                            try {
                                if (SettingsStore.hasKey(config, "csoc")) {
                                    JSONObject csoc = config.getJSONObject("csoc");
                                    SettingsStore.saveConfigObject(context, csoc);
                                }
                            } catch (Exception e) {
                                SdkLogger.logException(e);
                            }

                            // Each key is copied only when present. Keys missing from the reply
                            // keep whatever value an earlier reply stored.
                            if (SettingsStore.hasKey(config, "ugi")) {
                                JSONArray ugiArr = config.getJSONArray("ugi");
                                SettingsStore.putString(context, "ugi", ugiArr.toString());
                            }
                            if (SettingsStore.hasKey(config, "rtce")) {
                                SettingsStore.putInt(context, "rtce", config.getInt("rtce"));
                            }
                            if (SettingsStore.hasKey(config, "rtie")) {
                                SettingsStore.putInt(context, "rtie", config.getInt("rtie"));
                            }
                            if (SettingsStore.hasKey(config, "rtav")) {
                                SettingsStore.putInt(context, "rtav", config.getInt("rtav"));
                            }
                            if (SettingsStore.hasKey(config, "rwt")) {
                                // The value is multiplied by 1000 before it is stored as a long.
                                // onPostExecute later uses "rwt" as the postDelayed delay, so 5
                                // becomes a 5000 ms wait.
                                SettingsStore.putLong(context, "rwt", config.getInt("rwt") * 1000);
                            }
                            if (SettingsStore.hasKey(config, "ltil")) {
                                SettingsStore.putLong(context, "ltil", config.getInt("ltil") * 1000);
                            }
                            if (SettingsStore.hasKey(config, "ltii")) {
                                SettingsStore.putLong(context, "ltii", config.getInt("ltii") * 1000);
                            }
                            if (SettingsStore.hasKey(config, "ltig")) {
                                SettingsStore.putLong(context, "ltig", config.getInt("ltig") * 1000);
                            }
                            if (SettingsStore.hasKey(config, "rtre")) {
                                SettingsStore.putInt(context, "rtre", config.getInt("rtre"));
                            }
                            // "rets" and "rgwt" are stored unscaled, unlike the keys above that
                            // are multiplied by 1000.
                            if (SettingsStore.hasKey(config, "rets")) {
                                SettingsStore.putLong(context, "rets", config.getInt("rets"));
                            }
                            if (SettingsStore.hasKey(config, "rgwt")) {
                                SettingsStore.putLong(context, "rgwt", config.getInt("rgwt"));
                            }
                            if (SettingsStore.hasKey(config, "spriingov")) {
                                SettingsStore.putBoolean(context, "spriingov", config.getBoolean("spriingov"));
                            }
                            if (SettingsStore.hasKey(config, "spriingon")) {
                                SettingsStore.putBoolean(context,"spriingon", config.getBoolean("spriingon"));
                            }

                            // Each element's "ciat" number becomes a key suffix. For example,
                            // {ciat:2, ciatv:1, ciatma:30} stores "ciat2"=true and
                            // "ciatma2"=30000.
                            try {
                                if (SettingsStore.hasKey(config, "cipat")) {
                                    JSONArray arr = config.getJSONArray("cipat");
                                    // The catch sits outside the loop. A bad element stops the
                                    // remaining elements from being read, while those already
                                    // stored stay.
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject element = arr.getJSONObject(i);
                                        int ciat = element.getInt("ciat");
                                        boolean ciatv = element.getInt("ciatv") == 1;
                                        SettingsStore.putBoolean(context, "ciat" + ciat, ciatv);
                                        long ciatma = element.getInt("ciatma") * 1000;
                                        SettingsStore.putLong(context, "ciatma" + ciat, ciatma);
                                    }
                                }
                            } catch (Exception e) {
                                SdkLogger.logException(e);
                            }
                        } catch (Exception e) {
                            SdkLogger.logException(e);
                        }
                    } else {
                        succeeded = false;
                    }
                }

            } catch (Exception e) {
                // Any other exception, including a failed request, counts as a failed attempt.
                SdkLogger.logException(e);
                succeeded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (succeeded) {
                    SdkLogger.logInfo("AdHelper", "Register ok");
                } else {
                    SdkLogger.logError("AdHelper", "Consume error");
                    try {
                        // With the default "rtre" of 3, attempts with retryCount 0, 1 and 2 each
                        // schedule another. The attempt with retryCount 3 does not, so at most
                        // four attempts run in all.
                        if (retryCount < SettingsStore.getInt(context, "rtre", 3)) {
                            // The delayed runnable runs on the main thread and only starts the
                            // next task there. The network work stays on the pool.
                            final Handler handler = new Handler();
                            // The delay is the stored "rwt" value in milliseconds, or 3000 if none
                            // has been stored.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new RegisterDevice(retryCount + 1, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, SettingsStore.getLong(context, "rwt", 1000*3));
                        }
                    } catch (Exception e) {
                        SdkLogger.logException(e);
                    }
                }
            } catch (Exception e) {
                SdkLogger.logException(e);
            }
        }
    }
}
