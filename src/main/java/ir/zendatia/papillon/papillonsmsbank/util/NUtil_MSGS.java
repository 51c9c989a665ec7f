/*
 * Pulls new public or personal messages from the backend, stores them in the local database and
 * posts up to three of them as system notifications. The constructor limits work to once per
 * calendar hour for each scope, then starts FetchValidIds, which downloads the ids the server
 * lists and, on the UI thread, drops ids already stored before handing the rest to FetchMessages.
 * That task downloads the full records and a large icon for each, inserts each record, and passes
 * both lists to showNotifications. showNotifications uses buildClickIntent to turn a record's
 * click instructions into an Intent. The isPublic flag chosen at construction picks the endpoints
 * and whether credentials are sent.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ir.zendatia.papillon.papillonsmsbank.Ac_Messages;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.Market;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NUtil_MSGS {
    private Context context;
    /**
     * Set once in the constructor and read by both tasks: true targets the public endpoints and
     * leaves out the user's hid and token.
     */
    private boolean isPublic;
    public NUtil_MSGS(Context context,boolean isPublic) {
        try {
            this.context = context;
            this.isPublic=isPublic;
            if (NetUtil.isConnected(context)) {
                Calendar cal = Calendar.getInstance();
                // The throttle key is day-of-year and hour joined by a comma, so each scope
                // fetches at most once per hour. At day 45, 09:10 the stored value becomes "45,9".
                // A second call at 09:50 matches it and does nothing, while a call at 10:05
                // produces "45,10" and fetches again.
                int lastDay = cal.get(Calendar.DAY_OF_YEAR);
                int lastHour = cal.get(Calendar.HOUR_OF_DAY);
                // Public and personal checks keep separate keys in the same preferences file, so
                // one scope never throttles the other.
                String fileName = "ltime_msgs_personal_h";
                if (isPublic)
                    fileName = "ltime_msgs_public_h";
                SharedPreferences lastTime = context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE);
                // The default "-1,-1" can never equal a real day and hour pair, so the first run
                // on a device always fetches.
                String savedDay_hour = lastTime.getString(fileName, "-1,-1");
                if (!savedDay_hour.equals(lastDay + "," + lastHour)) {
                    // The new key is saved before the task starts, so a failed or empty fetch
                    // still uses up the current hour and is not retried until the hour changes.
                    SharedPreferences.Editor editor = lastTime.edit();
                    editor.putString(fileName, (lastDay + "," + lastHour));
                    editor.apply();
                    // The empty String array becomes the task's params, which is why
                    // doInBackground can cast them back to String[].
                    new FetchValidIds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            }
        }catch (Exception e){
            PapillonUtils.printStackTrace(e);
        }
    }

    /**
     * First stage: asks the server which message ids exist for this scope, then removes the ones
     * already stored locally before handing the remainder to FetchMessages.
     */
    private class FetchValidIds extends AsyncTask {
        /**
         * Filled in the background, then read and trimmed in filterAndFetch on the UI thread;
         * success records whether the request and parsing finished without error.
         */
        ArrayList<String> validIds;
        boolean success = true;
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchValidIds((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            filterAndFetch((String) o);
        }

        /**
         * Runs off the main thread and sends version, SDK level, market number and login state;
         * the personal scope also sends hid and token. Only a response whose success is 1 fills
         * validIds. Any other code, or any exception such as a missing "messages" array or "id"
         * field, clears success. It always returns null, so onPostExecute receives null.
         */
        protected String fetchValidIds(String... args) {
            try {
                validIds = new ArrayList<>();
                String sdk = Build.VERSION.SDK_INT + "";
                String market = Market.MARKET_NUM + "";
                String is_registered = (UserFunction.isUserLoggedIn(context) ? 1 : 0) + "";
                String link;
                HashMap<String, String> params = new HashMap<>();
                params.put("version_code", "450");
                params.put("sdk", sdk);
                params.put("market", market);
                params.put("is_registered", is_registered);
                if (isPublic) {
                    link = "https://api.app-backend.example/410/messages/public-valid-ids/";
                }else{
                    link="https://api.app-backend.example/410/messages/personal-valid-ids/";
                    params.put("hid", UserFunction.getUserHID(context));
                    params.put("token", UserFunction.getUserToken(context));
                }
                JSONObject json = JSONParser.get(link, params, true, context);
                int success_code = json.getInt("success");
                if (success_code == 1) {
                    JSONArray msgs = json.getJSONArray("messages");
                    for (int i = 0; i < msgs.length(); i++) {
                        JSONObject msg = msgs.getJSONObject(i);
                        validIds.add(msg.getString("id"));
                    }
                }else{
                    success = false;
                }
            } catch (Exception e) {
                success = false;
                PapillonUtils.printStackTrace(e);
            }
            return null;

        }

        protected void filterAndFetch(String file_url) {
            super.onPostExecute(file_url);
            // Nothing happens unless the fetch succeeded and returned at least one id.
            if (success && validIds.size() > 0) {
                ContentDbHelper dbHelper = new ContentDbHelper(context);
                ArrayList<String> old_ids = dbHelper.messages_getAllIds();
                dbHelper.close();
                Log.e("rcIDS", validIds.toString());
                Log.e("oldIDS", old_ids.toString());
                // Removes every server id already present locally. j is stepped back after each
                // removal so the element that shifts into slot j is also checked, which removes
                // duplicates as well. Example: validIds ["5","7","7"] with old_ids ["7"] leaves
                // ["5"].
                for (int i = 0; i < old_ids.size(); i++) {
                    for (int j = 0; j < validIds.size(); j++) {
                        if (validIds.get(j).equals(old_ids.get(i))) {
                            validIds.remove(j);
                            j--;
                        }
                    }
                }
                if (validIds.size() > 0) {
                    // Connectivity is checked again before the second request. When offline, the
                    // remaining ids are not stored, so a later run will list them again.
                    if (NetUtil.isConnected(context)) {
                        new FetchMessages(validIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }
                }
            }
        }
    }

    /**
     * Second stage: downloads the full records for the given ids, saves each one to the database
     * and keeps them, with their large icons, for showNotifications.
     */
    private class FetchMessages extends AsyncTask {
        ArrayList<String> ids;
        ArrayList<HashMap<String, String>> messages;
        /**
         * Kept parallel to messages: each loop iteration adds one bitmap before adding its map, so
         * images.get(i) is the icon of messages.get(i).
         */
        ArrayList<Bitmap> images;
        boolean success = true;

        FetchMessages(ArrayList<String> ids) {
            this.ids = ids;
            messages = new ArrayList<>();
            images=new ArrayList<>();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchMessages((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverMessages((String) o);
        }

        protected String fetchMessages(String... args) {
            try {
                HashMap<String, String> params = new HashMap<>();
                // The ids are sent as one JSON array string, for example ["12","15"].
                params.put("ids", new JSONArray(ids).toString());
                String link;
                if (isPublic) {
                    link = "https://api.app-backend.example/410/messages/public-by-id/";
                }else{
                    link="https://api.app-backend.example/410/messages/personal-by-id/";
                    params.put("hid", UserFunction.getUserHID(context));
                    params.put("token", UserFunction.getUserToken(context));
                }
                JSONObject json = JSONParser.get(link, params, true, context);
                int success_code = json.getInt("success");
                if (success_code == 1) {
                    // Each record is inserted as soon as it is parsed. If a later record throws,
                    // the earlier rows stay in the database, success becomes false and nothing is
                    // shown. Those stored ids are then filtered out on the next run.
                    ContentDbHelper dbHelper = new ContentDbHelper(context);
                    try {
                    JSONArray msgs = json.getJSONArray("messages");
                    for (int i = 0; i < msgs.length(); i++) {
                        JSONObject msg = msgs.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", msg.getString("id"));
                        map.put("type", msg.getString("type"));
                        // Every downloaded record starts as unseen.
                        map.put("seen", "0");
                        map.put("message_title", msg.getString("message_title"));
                        map.put("message_text", msg.getString("message_text"));
                        map.put("message_image", msg.getString("message_image"));
                        map.put("message_date", msg.getString("message_date"));
                        map.put("message_json_todo", msg.getString("message_json_todo"));
                        map.put("message_toast", msg.getString("message_toast"));
                        map.put("message_has_auto_link", msg.getString("message_has_auto_link"));
                        map.put("message_is_html", msg.getString("message_is_html"));
                        map.put("notif_title", msg.getString("notif_title"));
                        map.put("notif_text", msg.getString("notif_text"));
                        map.put("notif_text_small", msg.getString("notif_text_small"));
                        map.put("notif_ticker", msg.getString("notif_ticker"));
                        map.put("notif_summary", msg.getString("notif_summary"));
                        map.put("notif_json_todo", msg.getString("notif_json_todo"));
                        map.put("notif_has_sound", msg.getString("notif_has_sound"));
                        // The value "0" selects the bundled notif_72 icon; any other value is
                        // treated as an image URL and downloaded.
                        if(msg.getString("notif_icon_large").equals("0")){
                            images.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.notif_72));
                        }else {
                            try {
                                URL url = new URL(msg.getString("notif_icon_large"));
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                InputStream input = null;
                                try {
                                    connection.setDoInput(true);
                                    connection.connect();
                                    input = connection.getInputStream();
                                    // decodeStream returns null for data it cannot decode, and
                                    // that null is still added, which keeps the two lists aligned.
                                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                                    images.add(myBitmap);
                                } finally {
                                    if (input != null) {
                                        try {
                                            input.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    // The stream and the connection are released even when reading
                                    // fails.
                                    connection.disconnect();
                                }
                            } catch (Exception e) {
                                // Any download failure falls back to the bundled icon, so the
                                // record keeps its paired image.
                                images.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_72));
                            }
                        }
                        messages.add(map);
                        dbHelper.messages_insert(map);
                    }
                    } finally {
                        dbHelper.close();
                    }
                }else{
                    success=false;
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                success=false;
            }
            return null;
        }

        protected void deliverMessages(String file_url) {
            super.onPostExecute(file_url);
            // Notifications are posted only after a successful fetch that produced at least one
            // record.
            if (success && messages.size()>0) {
                PapillonUtils.e("newMessages",messages.toString());
                try {
                    showNotifications(messages,images);
                }catch (Exception e){
                    PapillonUtils.printStackTrace(e);
                }
            }
        }
    }


    /**
     * Runs on the UI thread. The loop index counts every record, not only the ones shown, so the
     * cap of three covers the first three records in server order: with types [2,1,1,3] only the
     * two type 1 records are posted. Type 1 opens whatever buildClickIntent describes, type 3
     * opens Ac_Messages, and other types get no notification. Each record has its own try, so one
     * bad record does not stop the rest.
     */
    private void showNotifications(final ArrayList<HashMap<String, String>> messages,ArrayList<Bitmap> images) {
        // At most one notification per batch plays the default sound: the first one whose
        // notif_has_sound is "1".
        boolean soundPlayed=false;
        for (int i = 0; i < messages.size() && i <3; i++) {
            try {

                HashMap<String, String> map = messages.get(i);
                int type=Integer.parseInt(map.get("type"));
                if(type==1||type==3) {
                    CharSequence notif_ticker = map.get("notif_ticker");
                    CharSequence notif_title = map.get("notif_title");
                    CharSequence notif_text_small = map.get("notif_text_small");
                    String notif_text = map.get("notif_text");
                    String notif_summary = map.get("notif_summary");
                    Intent resultIntent;
                    if (type == 1) {
                        resultIntent = buildClickIntent(map);
                    } else {
                        resultIntent=new Intent(context, Ac_Messages.class);
                    }
                    // A null intent means the click instructions could not be turned into an
                    // Intent, so that record is skipped.
                    if(resultIntent!=null) {
                        // The id plus 220 is used as both request code and notification id. Id 15
                        // gives 235, so a record posted again with the same id replaces its
                        // earlier notification and, through FLAG_CANCEL_CURRENT, its earlier
                        // PendingIntent. A non-numeric id throws and skips the record.
                        PendingIntent resultPendingIntent =
                                PendingIntent.getActivity(
                                        context,
                                        Integer.parseInt(map.get("id")) + 220,
                                        resultIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT
                                );
                        // Notification Channel is introduced in Oreo
                        // So we have to initialize the channel only on device's with API >= 26
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel channel = new NotificationChannel("General_Default", "General", importance);
                            // Configure the notification channel.
                            channel.setDescription("General notifications.");
                            channel.enableLights(true);
                            channel.setLightColor(Color.BLUE);
                            // setImportance runs before createNotificationChannel, so the channel
                            // is registered with default importance rather than the high value
                            // passed to the constructor.
                            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                            channel.setVibrationPattern(new long[]{0});
                            channel.enableVibration(true);
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.createNotificationChannel(channel);
                        }
                        // The same channel id is passed on every version; NotificationCompat
                        // ignores it below API 26.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "General_Default")
                                .setSmallIcon(R.drawable.notif_32) // Set the notification icon
                                .setLargeIcon(images.get(i))
                                .setContentTitle(notif_title)
                                .setContentText(notif_text_small)
                                .setTicker(notif_ticker) // Set the text that is displayed in the status bar
                                .setAutoCancel(true) // Dismiss the Notification
                                .setContentIntent(resultPendingIntent); // Set the Intent that starts the Activity when user clicks on it
                        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                        bigText.bigText(notif_text);
                        bigText.setBigContentTitle(notif_title);
                        // An empty or "0" summary means no summary line is shown.
                        if (!notif_summary.equals("") && !notif_summary.equals("0"))
                            bigText.setSummaryText(notif_summary);
                        builder.setStyle(bigText);
                        builder.setPriority(Notification.PRIORITY_DEFAULT);
                        boolean hasSound = map.get("notif_has_sound").equals("1");
                        if (hasSound && !soundPlayed) {
                            soundPlayed=true;
                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        }
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.notify(Integer.parseInt(map.get("id")) + 220, builder.build());
                    }
                }
            }catch (Exception e){
                PapillonUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Turns the JSON in notif_json_todo into an Intent according to onclick_type. Type 1 builds an
     * in-app class with typed extras, 2 a VIEW intent for a URL, 3 and 4 intents from the Market
     * helpers for an app package and deep link, and 5 an empty Intent. It returns null on any
     * parse or lookup failure, and also for an unlisted onclick_type, because intent is never
     * assigned in that case.
     */
    private Intent buildClickIntent(HashMap<String, String> map) {
        boolean success = true;
        Intent intent = null;
        try {
            String notif_json_todo = map.get("notif_json_todo");
            JSONObject jsonObject = new JSONObject(notif_json_todo);
            int item_type = Integer.parseInt(jsonObject.getString("onclick_type"));
            switch (item_type) {
                case 1:
                    String classNameString = jsonObject.getString("class_name");
                    String extras = jsonObject.getString("extras");
                    Class targetClass = null;
                    // class_name is relative to the application package: "Ac_Messages" becomes the
                    // package name followed by ".Ac_Messages".
                    String fullClassName = context.getPackageName() + "." + classNameString;
                    if (fullClassName != null) {
                        try {
                            targetClass = Class.forName(fullClassName);
                        } catch (ClassNotFoundException e) {
                            PapillonUtils.e("er", e.toString());
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                    if (success) {
                        intent = new Intent(context, targetClass);
                        // An empty extras string launches the class with no extras.
                        if (!extras.equals("")) {
                            try {
                                // extras are "type###key###value" triples joined by "###"
                                String[] all_extras = extras.split("###");
                                // Tokens must come in whole triples. Example:
                                // "int###count###3###string###tab###news" adds count=3 and
                                // tab="news". split drops trailing empty tokens, so
                                // "string###k###" yields two tokens and fails this check.
                                if (all_extras.length % 3 == 0) {
                                    for (int i = 0; i < all_extras.length; i = i + 3) {
                                        String type = all_extras[i];
                                        String key = all_extras[i + 1];
                                        String value = all_extras[i + 2];
                                        switch (type) {
                                            case "int":
                                            case "Int":
                                                intent.putExtra(key, Integer.parseInt(value));
                                                break;
                                            case "Boolean":
                                            case "boolean":
                                                // parseBoolean gives true only for "true" in any
                                                // letter case; any other text gives false.
                                                intent.putExtra(key, Boolean.parseBoolean(value));
                                                break;
                                            case "String":
                                            case "string":
                                                intent.putExtra(key, value);
                                                break;
                                            default:
                                                // An unknown type name fails the whole intent, and
                                                // the loop stops at that triple.
                                                success = false;
                                                break;
                                        }
                                        if (!success)
                                            break;
                                    }
                                } else {
                                    PapillonUtils.e("parse error", "");
                                    success = false;
                                }
                            } catch (Exception e) {
                                // A non-numeric int value throws here, which also makes the method
                                // return null.
                                success = false;
                            }
                        }
                    }
                    break;
                case 2:
                    String uri2 = jsonObject.getString("url");
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri2));
                    break;

                case 3:
                    String app_package3 = jsonObject.getString("app_package");
                    String deep_link3 = jsonObject.getString("url");//deep link
                    intent = Market.OpenAppInMarket_Intent(context,app_package3, deep_link3);
                    break;

                case 4:
                    String app_package4 = jsonObject.getString("app_package");
                    String deep_link4 = jsonObject.getString("url");//deep link
                    intent = Market.OpenAppInMarketToComment_Intent(context,app_package4, deep_link4);
                    break;

                case 5:
                    // Produces an Intent with no action or component.
                    intent = new Intent();
                    break;
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            success = false;
        }
        if (success)
            return intent;
        return null;
    }
}
