/*
 * Posts one summary notification about the signed-in user's activity. When online and logged in,
 * the constructor runs FetchNotifications at most once every two seconds. That task requests
 * per-category counts, and addNotification keeps each of four fixed categories only when the user
 * enabled it and the response includes it. On the UI thread, showSummaryNotification totals the
 * positive counts and posts, or replaces, a single notification that opens Ac_Notifications.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ir.zendatia.papillon.papillonsmsbank.Ac_Notifications;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class Notifications_GetSummary {

    private Context context;

    public Notifications_GetSummary(Context context) {
        try {
            this.context = context;
            if (NetUtil.isConnected(context) && UserFunction.isUserLoggedIn(context)) {
                SharedPreferences lastTime = context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE);
                // The default of 0 lets the first call fetch. A fetch starts only more than 2000
                // ms after the last stored start: with 10000 stored, a call at 11500 is skipped
                // and one at 12001 fetches. The time is stored before the task runs, so failed
                // fetches also count.
                long last_t = lastTime.getLong("ltime_notifications_s_ms", 0);
                Calendar calendar = Calendar.getInstance();
                long now = calendar.getTimeInMillis();
                if (now > last_t + (2 * 1000)) {
                    SharedPreferences.Editor editor = lastTime.edit();
                    editor.putLong("ltime_notifications_s_ms", now);
                    editor.apply(); // commit changes
                    new FetchNotifications().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
    }

    private class FetchNotifications extends AsyncTask {
        /**
         * Built fresh in each fetch and read on the UI thread by deliverNotifications; it stays
         * empty when the request fails.
         */
        ArrayList<HashMap<String, String>> notifications;
        boolean success = true;

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchNotifications((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverNotifications((String) o);
        }

        /**
         * Any success code other than 1, or any exception, clears success. It always returns null.
         */
        protected String fetchNotifications(String... args) {
            notifications=new ArrayList<>();
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("hid", UserFunction.getUserHID(context));
                params.put("token", UserFunction.getUserToken(context));
                JSONObject json = JSONParser.get("https://api.app-backend.example/410/op/get-notif/", params, true, context);
                int success_code = json.getInt("success");
                if (success_code == 1) {
                    JSONObject tmpNotifs = json.getJSONObject("notifs");
                    // Categories are appended in this fixed order, and each is added separately,
                    // so a missing key skips only that category.
                    addNotification(notifications,tmpNotifs, "like_post");
                    addNotification(notifications,tmpNotifs, "comment_post");
                    addNotification(notifications,tmpNotifs, "comment_reply_post");
                    addNotification(notifications,tmpNotifs, "follow");
                } else {
                    success = false;
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                success = false;
            }
            return null;
        }

        protected void deliverNotifications(String file_url) {
            super.onPostExecute(file_url);
            if (success && notifications.size()>0) {
                try {
                    showSummaryNotification(notifications);
                }catch (Exception e){
                    PapillonUtils.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Adds a map with key, message and num for the category when its saved setting is on. A
     * missing category or field is swallowed by the empty catch, so the category is simply left
     * out.
     */
    private void addNotification(ArrayList<HashMap<String, String>> notifications, JSONObject all_notifs,String notifName) {
        try {
            boolean settingEnabled = PapillonUtils.getSavedNotificationsEnabledStatus(context, notifName);
            if (settingEnabled) {
                JSONObject jsonObject = all_notifs.getJSONObject(notifName);
                HashMap<String, String> map = new HashMap<>();
                map.put("key", notifName);
                map.put("message", jsonObject.getString("message"));
                map.put("num", jsonObject.getString("num"));
                notifications.add(map);
                PapillonUtils.e("map",map.toString());
            }
        } catch (Exception e) {

        }
    }


    /**
     * Counts only categories whose num is above zero: activePrefs is how many there are, numbers
     * is their sum, and singleIndex is the last one seen. Example: like_post 2, comment_post 0,
     * follow 3 gives activePrefs 2 and numbers 5, so a generic text containing 5 is shown. With
     * only follow at 3, the follow category's own message is used. A num that is not an integer
     * throws, and nothing is posted.
     */
    private void showSummaryNotification(ArrayList<HashMap<String, String>> notifs){
        try {
            PapillonUtils.e("notifs",notifs.toString());
            int numbers = 0;
            int singleIndex = -1;
            int activePrefs = 0;
            for (int i = 0; i < notifs.size(); i++) {
                int tmpInt = Integer.parseInt(notifs.get(i).get("num"));
                if (tmpInt > 0) {
                    activePrefs++;
                    numbers += tmpInt;
                    singleIndex = i;
                }
            }
            if(numbers>0&&singleIndex!=-1) {
                boolean isSingle = false;
                String message = "";
                if (activePrefs > 1) {
                    // The total is passed through Helper.number2farsi before it is placed in the
                    // text.
                    message = "شما " + Helper.number2farsi(numbers) + " اعلان جدید دارید";
                } else {
                    isSingle = true;
                    message = notifs.get(singleIndex).get("message");
                }
                Intent resultIntent;
                // Both branches open Ac_Notifications.
                if (!isSingle) {
                    resultIntent = new Intent(context, Ac_Notifications.class);
                } else {
                    resultIntent = new Intent(context, Ac_Notifications.class);
                }
                // Request code 0 with FLAG_CANCEL_CURRENT means each summary replaces the previous
                // PendingIntent.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                context,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );
                // Notification Channel is introduced in Oreo
                // So we have to initialize the channel only on device's with API >= 26
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel = new NotificationChannel("Activities_Default", "Activities", importance);
                    // Configure the notification channel.
                    channel.setDescription("Get notification when you have a new activity.");
                    channel.enableLights(true);
                    channel.setLightColor(Color.BLUE);
                    // setImportance runs before creation, so the channel is registered with
                    // default importance.
                    channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setVibrationPattern(new long[]{0});
                    channel.enableVibration(true);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(channel);
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Activities_Default")
                        .setSmallIcon(R.drawable.notif_32) // Set the notification icon
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_72))
                        .setContentTitle("اعلان جدید")
                        .setContentText(message)
                        .setTicker(message) // Set the text that is displayed in the status bar
                        .setAutoCancel(true) // Dismiss the Notification
                        .setContentIntent(resultPendingIntent); // Set the Intent that starts the Activity when user clicks on it

                notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                // The fixed id 26 means each new summary replaces the one already shown instead of
                // stacking.
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Will display the notification in the notification bar
                mNotificationManager.notify(26, notificationBuilder.build());
            }
        }catch (Exception e){
            PapillonUtils.printStackTrace(e);
        }
    }
}
