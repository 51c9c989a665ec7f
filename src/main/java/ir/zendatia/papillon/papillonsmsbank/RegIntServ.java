/*
 * Keeps the device's push registration in step with the server. onHandleIntent gets the current
 * GCM InstanceID token. When that token differs from the stored one, or the sentTokenToServer flag
 * is false, it unregisters the old token, stores the new one, registers it and, for a logged-in
 * user, links it to the account. It then subscribes the token to each topic in TOPICS. The three
 * server calls each run in their own AsyncTask, and only registerToken sets sentTokenToServer to
 * true, so a later run repeats registration whenever that flag is false.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class RegIntServ extends IntentService {

    /**
     * Each entry becomes a "/topics/" path in subscribeTopics.
     */
    private static final String[] TOPICS = {"global"};

    public RegIntServ() {
        super("RegIntentService");
    }

    /**
     * sentTokenToServer becomes true only when the reply's success value is 1; any other reply or
     * an exception sets it to false.
     */
    private void registerToken(final String token) {
        new AsyncTask<Void, String, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    String sdk = Build.VERSION.SDK_INT + "";
                    String market = Market.MARKET_NUM + "";
                    HashMap<String, String> params2 = new HashMap<String, String>();
                    params2.put("register_id", token);
                    params2.put("sdk", sdk);
                    params2.put("version_code", "405");
                    params2.put("market", market);
                    JSONObject response = JSONParser.get("http://main.service.example/405/gcm/add/", params2, false, getApplicationContext());
                    if (response.getInt("success") == 1) {
                        PapillonUtils.getSharedPreferences_UI_Properties(getApplicationContext()).edit().putBoolean("sentTokenToServer", true).apply();
                        // Records the token with version 405 and the current SDK level through
                        // saveRegistrationInfo.
                        PapillonUtils.saveRegistrationInfo(getApplicationContext(), token, 405, Build.VERSION.SDK_INT);
                    } else {
                        PapillonUtils.getSharedPreferences_UI_Properties(getApplicationContext()).edit().putBoolean("sentTokenToServer", false).apply();
                    }
                } catch (Exception ex) {
                    PapillonUtils.getSharedPreferences_UI_Properties(getApplicationContext()).edit().putBoolean("sentTokenToServer", false).apply();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the versionCode and sdk it is given, and onHandleIntent passes the saved values rather
     * than Build.VERSION.SDK_INT.
     */
    private void removeToken(final String token, final int versionCode, final int sdk) {
        new AsyncTask<Void, String, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    HashMap<String, String> params2 = new HashMap<String, String>();
                    params2.put("register_id", token);
                    params2.put("sdk", sdk + "");
                    params2.put("version_code", versionCode + "");
                    JSONParser.get("http://main.service.example/405/gcm/remove/", params2, false, getApplicationContext());
                } catch (Exception ex) {

                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Links the token to the logged-in user by sending it together with that user's hid and token.
     */
    private void updateGcmId(final String gcmId) {
        new AsyncTask<Void, String, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    HashMap<String, String> params2 = new HashMap<String, String>();
                    params2.put("gcm_regid", gcmId);
                    params2.put("hid", UserFunction.getUserHID(getApplicationContext()));
                    params2.put("token", UserFunction.getUserToken(getApplicationContext()));
                    JSONParser.get("https://main.service.example/405/op/update-gcm-id/", params2, false, getApplicationContext());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    private void subscribeTopics(String token) throws IOException {
        com.google.android.gms.gcm.GcmPubSub pubSub = com.google.android.gms.gcm.GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PapillonUtils.getSharedPreferences_UI_Properties(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The token is requested for the sender ID in the gcm_defaultSenderId resource, with
            // the "GCM" scope.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            String oldToken = MyFirebaseMessagingService.getFcmRegistrationId(getApplicationContext());
            // Example: with the flag true and equal tokens, the code goes straight to subscribing;
            // with the flag false, even an unchanged token is sent again.
            if (!sharedPreferences.getBoolean("sentTokenToServer", false) || !oldToken.equals(token)) {
                // The old token is removed from the server only if it was sent before and is not
                // "-1".
                if (sharedPreferences.getBoolean("sentTokenToServer", false) && !oldToken.equals("-1")) {
                    removeToken(oldToken, PapillonUtils.getSavedAppVersionCode(getApplicationContext()), PapillonUtils.getSavedSdkVersion(getApplicationContext()));
                }
                // Stored right away, before registerToken's request finishes.
                sharedPreferences.edit().putString("fcm_savedRegistrationId", token).apply();
                registerToken(token);
                if (UserFunction.isUserLoggedIn(getApplicationContext())) {
                    updateGcmId(token);
                }
            }
            // Runs on every pass that reaches this point, even when nothing above changed.
            subscribeTopics(token);
        } catch (Exception ex) {
            Log.d("RegIntentService", "Failed to complete token refresh", ex);
            // Any failure clears the flag so the next run registers again.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }
}
