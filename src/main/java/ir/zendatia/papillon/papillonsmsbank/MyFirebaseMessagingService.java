package ir.zendatia.papillon.papillonsmsbank;

import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.zendatia.papillon.papillonsmsbank.util.NUtil_MSGS;
import ir.zendatia.papillon.papillonsmsbank.util.Notifications_GetSummary;

/**
 * The app's FCM service. It keeps the registration token that the server needs to push
 * notifications to this device (sent as fcm_regid at login, registration and by
 * Helper.updateFCM), and hands the push messages it receives to the code that fetches and shows
 * what they announce.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The key in UI_Properties that PapillonUtils.saveRegistrationInfo writes the token to.
     */
    private static final String SPREF_FCM_REGISTRATION_ID = "fcm_savedRegistrationId";

    /**
     * The weekly marker of Helper.updateFCM, in lastTime_checked.
     */
    private static final String SPREF_LASTTIME_CHECKED_SYNC_FCM_WEEKLY = "ltime_syncfcm_w";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Context context = getApplicationContext();
        PapillonUtils.saveRegistrationInfo(context, token, PapillonUtils.APP_VERSION_CODE_INT, Build.VERSION.SDK_INT);

        // The server still holds the old token. Clearing this week's marker lets updateFCM send
        // the new one now (it does so only for a signed-in user who is online).
        try {
            context.getSharedPreferences(PapillonUtils.SharedPreferences_LASTTIME_CHECKED, Context.MODE_PRIVATE)
                    .edit().remove(SPREF_LASTTIME_CHECKED_SYNC_FCM_WEEKLY).apply();
            Helper.updateFCM(context);
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
    }

    /**
     * A push says what is new by its "type": "public" or "personal" messages from the team, which
     * NUtil_MSGS fetches and shows, or "activities" of other users, which Notifications_GetSummary
     * sums up in one notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        String type = message.getData().get("type");
        if ("public".equals(type) || "personal".equals(type)) {
            new NUtil_MSGS(getApplicationContext(), "public".equals(type));
        } else if ("activities".equals(type)) {
            new Notifications_GetSummary(getApplicationContext());
        }
    }

    /**
     * The saved registration token, or "" while none has been received (request parameters may
     * not be null).
     */
    public static String getFcmRegistrationId(Context context) {
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getString(SPREF_FCM_REGISTRATION_ID, "");
    }
}
