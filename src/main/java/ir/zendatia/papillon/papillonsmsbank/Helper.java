/*
 * Collects static helpers for an Android client of a posts-and-comments service: session teardown,
 * server calls for removing posts and comments and for opening or closing commenting, confirmation
 * dialogs, JSON feed parsing, relative-date formatting, report bookkeeping, drawable tinting, tab
 * fonts and cache cleanup. Each server call follows one pattern: a dialog confirms, NetUtil checks
 * connectivity, then an AsyncTask posts a form map (hid, token and ids) through JSONParser.post
 * and reports back on the UI thread. Persistent state lives in SharedPreferences files
 * (UI_Properties, fnum, cnum, the report files, lastTime_checked) and in the local database
 * helpers. The parsers fill caller-owned lists and maps rather than returning new ones.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesAllDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Sendsms;
import ir.zendatia.papillon.papillonsmsbank.util.OnCommentRemoved;
import ir.zendatia.papillon.papillonsmsbank.util.OnCommentsClosedOrOpened;
import ir.zendatia.papillon.papillonsmsbank.util.calendar.CivilDate;
import ir.zendatia.papillon.papillonsmsbank.util.calendar.DateConverter;
import ir.zendatia.papillon.papillonsmsbank.util.calendar.PersianDate;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Helper {
    /**
     * Clears the signed-in session in two independent steps, each with its own try, so a failure
     * sending the registration reset does not stop the local cleanup.
     */
    public static void logOutUser(final  Context context){

        try {
            // The HID and token are read here, before logoutUser runs below, so the background
            // request still carries the old credentials even though the session is cleared right
            // after; "-1" is the value sent as the new registration id.
            updateFcmId("-1",context,UserFunction.getUserHID(context),UserFunction.getUserToken(context));
        }catch (Exception e){
            PapillonUtils.printStackTrace(e);
        }

        try {

            // Local data is wiped after the session: the followings table, then both like stores,
            // each helper closed before the next is opened.
            UserFunction.logoutUser(context);
            ContentDbHelper contentDb=new ContentDbHelper(context);
            contentDb.followings_deleteAll();
            contentDb.close();

            LikesPostsDbHelper db=new LikesPostsDbHelper(context);
            db.removeAll();
            db.close();

            LikesAllDbHelper db2=new LikesAllDbHelper(context);
            db2.removeAll();
            db2.close();

        }catch (Exception e){
            PapillonUtils.printStackTrace(e);
        }

    }

    /**
     * Fire-and-forget: the result is discarded and any error is only logged, so callers get no
     * signal of success.
     */
    private static void updateFcmId(final String value,final Context context,final String hid,final String token){
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                try {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("fcm_regid", value);
                    map.put("hid", hid);
                    map.put("token", token);
                    JSONParser.post("https://api.messages.example/410/op/update-fcm-id", map,context);

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }

                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Builds the JSON array text by hand, quoting each element and putting a comma after every
     * element but the last; e.g. [a, b] gives ["a","b"] and an empty list gives [].
     */
    public static String convertArrayListToJsonString(ArrayList<String> arr){
        StringBuilder builder=new StringBuilder();
        builder.append("[");

        for(int i=0;i<arr.size();i++){
            if(i!=arr.size()-1){
                builder.append("\"");
                builder.append(arr.get(i));
                builder.append("\"");
                builder.append(",");
            }else {
                builder.append("\"");
                builder.append(arr.get(i));
                builder.append("\"");
            }
        }
        builder.append("]");

        return builder.toString();
    }

    /**
     * The list as a JSON array with one object per map, e.g. [{"id":"1","name":"a"}].
     */
    public static String toJsonString(ArrayList<HashMap<String, String>> list) {
        // Each map becomes one JSONObject with its string entries; an empty list yields [].
        JSONArray array = new JSONArray();
        for (HashMap<String, String> map : list) {
            array.put(new JSONObject(map));
        }
        return array.toString();
    }

    /**
     * Only the presence of the package matters; the PackageInfo itself is discarded.
     */
    public static boolean isAppInstalled(String packageName,Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which the
            // catch turns into false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Delegates to the platform's email pattern; a null argument would throw rather than return
     * false.
     */
    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Opens a mail composer for the support address with an empty subject, and does nothing when
     * no app can handle it.
     */
    static void sendSupportEmail(Activity activity){
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@messages.example")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        // resolveActivity returns null when no app handles the intent; skipping startActivity then
        // avoids an ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Sends the remove request in the background and shows the outcome as a long toast; the
     * caller's UI is not updated here.
     */
    static void removePost(final String postId,final Context context){

        new AsyncTask<Void, Void, String>() {

            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // writes visible to the UI thread callback.
            boolean success=true;
            String message;

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                try {
                    // The fallback message is used only when the request failed before the
                    // server's message was read; on success the server's own message is shown.
                    if (!success && message==null){
                        message="مشکلی در حذف پست پیش آمد ، لطفا دوباره امتحان کنید";
                    }
                    PapillonUtils.showLongToast(context, message);

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }

            }

            @Override
            protected String doInBackground(Void... params) {

                try {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("hid", UserFunction.getUserHID(context));
                    map.put("token", UserFunction.getUserToken(context));
                    map.put("post_id", postId);
                    JSONObject result = JSONParser.post("https://api.messages.example/410/post/remove-post/", map,context);


                    // A response whose success field is anything other than 1 counts as a failure,
                    // but its message is still kept and shown.
                    int suc = result.getInt("success");
                    message = result.getString("message");

                    if (1 != suc) {

                        success=false;

                    }

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                    success=false;
                }

                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Same request-and-toast pattern as removePost, but the caller's closer is told only on
     * success, on the UI thread, before the toast.
     */
    private static void removeComment(final int removeType,final String commentId,final Context context,final OnCommentRemoved closer){
        new AsyncTask<Void, Void, String>() {

            boolean success=true;
            String message;

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                try {

                    // On failure the closer is never called, so the comment stays in the caller's
                    // view.
                    if(success){
                        closer.onRemove();
                    }else {
                        if(message==null){
                            message="مشکلی در حذف نظر پیش آمد ، لطفا دوباره امتحان کنید";
                        }
                    }

                    PapillonUtils.showLongToast(context, message);

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }

            }

            @Override
            protected String doInBackground(Void... params) {

                try {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("hid", UserFunction.getUserHID(context));
                    map.put("token", UserFunction.getUserToken(context));
                    map.put("comment_id", commentId);
                    // removeType is sent as its decimal text; removeComment_AlertDialog only lets
                    // through 1, 2 or 3.
                    map.put("remove_type", removeType+"");
                    JSONObject result = JSONParser.post("https://api.messages.example/410/comment/remove-comment/", map,context);


                    int suc = result.getInt("success");
                    message = result.getString("message");

                    if (1 != suc) {

                        success=false;

                    }

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                    success=false;
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null,(Void)null);
    }

    /**
     * Loads the bundled font asset anew on each call; callers that apply it to many views call
     * this once first.
     */
    public static Typeface getFontTypeFace(Context context){
        return Typeface.createFromAsset(context.getAssets(), "sl.ttf");
    }

    /**
     * Either confirms exit with a dialog or exits at once, depending on the showExitDialog flag,
     * which defaults to true.
     */
    static void showExitDialog(final Activity activity){

        final SharedPreferences prefs=activity.getSharedPreferences("UI_Properties",Context.MODE_PRIVATE);

        if(prefs.getBoolean("showExitDialog",true)) {

            AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);

            builder2.setTitle("خروج از برنامه");

            // The "don't show again" checkbox appears only after showExitCheckBox has been set,
            // which only the neutral rating button below does.
            if(prefs.getBoolean("showExitCheckBox",false)) {

                View l_v = View.inflate(activity, R.layout.b_dialog_exit, null);

                builder2.setView(l_v);

                CheckBox checkBox = l_v.findViewById(R.id.checkBox_showExit);

                // Checking the box stores the inverse in showExitDialog, so a checked box makes
                // later calls skip the dialog and exit directly.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putBoolean("showExitDialog", !b);

                        editor.apply();
                    }
                });
            }

            builder2.setIcon(R.drawable.ic_launcher);

            builder2.setPositiveButton("خروج", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Exit works by relaunching the package's launch activity with CLEAR_TOP,
                    // which removes activities above it, passing exit=true in the extras, then
                    // finishing this activity.
                    Intent i1 = activity.getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                    i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("exit", true);
                    i1.putExtras(bundle);
                    activity.startActivity(i1);
                    activity.finish();
                }
            });

            builder2.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });

            // The neutral button records that the user reached the rating step, which unlocks the
            // checkbox on the next exit dialog, then opens the store page.
            builder2.setNeutralButton("نظر دهید", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    try {

                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putBoolean("showExitCheckBox", true);

                        editor.apply();

                        Market.openMarketOrFallback(activity, PapillonUtils.APP_PACKAGE, Market.MARKET_APP_URL);

                        Toast.makeText(activity, "با ۵ ستاره از ما حمایت کنید", Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }

                }
            });

            builder2.show();

        }else {

            // Same exit sequence as the positive button, used when the dialog is turned off.
            Intent i = activity.getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle=new Bundle();
            bundle.putBoolean("exit",true);
            i.putExtras(bundle);
            activity.startActivity(i);
            activity.finish();
        }

    }

    /**
     * Asks for confirmation and, if the device is online, starts removePost; offline, NetUtil
     * shows its own toast and nothing is sent.
     */
    public static void removePost_AlertDialog(final String postId, final Activity activity){

        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle("حذف پست");
        builder.setMessage("آیا مایلید این پست به طور کامل حذف شود؟");
        builder.setIcon(R.drawable.report);
        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(NetUtil.isConnected_ShowToast(activity)){
                    removePost(postId,activity);
                }
            }
        });

        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        builder.show();

    }

    /**
     * removeType picks the scope the message describes: 1 is the single comment, 2 is this user's
     * comments on this post, 3 is this user's comments on all the caller's posts.
     */
    public static void removeComment_AlertDialog(final int removeType, final String commentId, final Activity activity,final OnCommentRemoved closer){
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle("حذف نظر");
        if(removeType==1){
            builder.setMessage("آیا مایلید این نظر به طور کامل حذف شود؟");
        }else if(removeType==2){
            builder.setMessage("آیا مایلید نظرات این کاربر در این پست به طور کامل حذف شود؟");
        }else if(removeType==3){
            builder.setMessage("آیا مایلید نظرات این کاربر در تمام پست های شما به طور کامل حذف شود؟");
        }else {
            // Any other removeType returns before a dialog is built, so nothing is shown and no
            // request is made.
            return;
        }

        builder.setIcon(R.drawable.report);
        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(NetUtil.isConnected_ShowToast(activity)){
                    removeComment(removeType, commentId,activity,closer);
                }
            }
        });

        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        builder.show();
    }

    /**
     * Turns a Unix time in seconds into a relative Persian label: minutes, hours or days ago, then
     * one or two weeks ago, then a Persian calendar date from 21 days on.
     */
    public static String stringToDate(String unixSeconds) {
        try {

            // convert seconds to milliseconds
            Calendar cal = Calendar.getInstance();
            // Seconds are multiplied by 1000L as a long, so large timestamps do not overflow int
            // arithmetic; non-numeric text throws here and the catch returns the input unchanged.
            cal.setTimeInMillis(Long.parseLong(unixSeconds) * 1000L);


            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(System.currentTimeMillis());


            long diff=cal2.getTimeInMillis()-cal.getTimeInMillis();


            // Integer division truncates toward zero, so a time up to a day in the future still
            // gives 0 days and falls through to the finer checks below.
            int diffDays = (int) (diff / (24 * 60 * 60 * 1000));

            if(diffDays<0){
                return null;
            }else if(diffDays<1){


                // With diffDays 0 the modulo changes nothing; e.g. a diff of 90 minutes gives
                // 5400000 / 3600000 = 1 hour, shown as one hour ago.
                int diffhours = (int) (diff / (60 * 60 * 1000) % 24);

                if(diffhours<0){
                    return null;
                }else if(diffhours<1){


                    // e.g. a diff of 45 minutes gives 45; a diff of 30 minutes in the future gives
                    // -30 and returns null, while under a minute either way gives 0 and the
                    // "moments ago" text.
                    int diffmins = (int) (diff / (60 * 1000) % 60);

                    if(diffmins<0){
                        return null;
                    }else if(diffmins==0){
                        return "چند لحظه پیش";

                    }else {
                        return Helper.number2farsi(diffmins) + " دقیقه پیش";
                    }
                }else {
                    return Helper.number2farsi(diffhours) + " ساعت پیش";
                }
            }else if(diffDays<7){
                return Helper.number2farsi(diffDays) + " روز پیش";

            }else if(diffDays<14){

                return "یک هفته پیش";

            }else if(diffDays<21){
                return "دو هفته پیش";

            }else {
                // From 21 days the absolute date is converted to the Persian calendar and shown as
                // day, month name and the year modulo 100, all in Persian digits.
                PersianDate pdate = DateConverter.civilToPersian(new CivilDate(cal));

                return Helper.number2farsi(pdate.getDayOfMonth()) + " " + pdate.getMonthName() + " " + Helper.number2farsi(pdate.getYear() % 100);
            }
        } catch (Exception e) {
            return unixSeconds;
        }
    }

    /**
     * Converts the int to its decimal text and reuses the string version; a minus sign passes
     * through unchanged.
     */
    public static String number2farsi(int timeDiff) {
        return number2farsi(Integer.toString(timeDiff));
    }

    /**
     * Replaces each ASCII digit 0-9 with its Persian digit; other characters are left as they are.
     */
    public static String number2farsi(String timeDiff) {

        HashMap<String, String> numbers = new HashMap<>();
        numbers.put("0", "۰");
        numbers.put("1", "۱");
        numbers.put("2", "۲");
        numbers.put("3", "۳");
        numbers.put("4", "۴");
        numbers.put("5", "۵");
        numbers.put("6", "۶");
        numbers.put("7", "۷");
        numbers.put("8", "۸");
        numbers.put("9", "۹");

        // The HashMap visits digits in no fixed order, which is harmless because the replacements
        // contain no ASCII digits for a later pass to match; each key is a single-digit regex that
        // matches only itself.
        for (Map.Entry<String, String> entry : numbers.entrySet()) {
            timeDiff = timeDiff.replaceAll(entry.getKey(), entry.getValue());
        }

        return timeDiff;
    }

    /**
     * Scales by display density and truncates; e.g. 10 dp at density 2.75 gives 27 px.
     */
    public static int dpToPx(int dp,Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    /**
     * Parses a page of posts: each appends a string map to dataset, caches its like and comment
     * counts by post id, and user_likes receives the user's like flag for every parsed id.
     */
    static boolean parseComments(Context context,JSONArray posts, ArrayList<HashMap<String, String>> dataset,HashMap<String,Boolean> user_likes){

        try {

            // Like counts go to the fnum file and comment counts to cnum, both keyed by post id,
            // so other screens can read counts without the feed.
            SharedPreferences sharedPreferences_likes=context.getSharedPreferences("fnum",Context.MODE_PRIVATE);
            SharedPreferences sharedPreferences_comments=context.getSharedPreferences("cnum",Context.MODE_PRIVATE);

            SharedPreferences.Editor editor_likes=sharedPreferences_likes.edit();
            SharedPreferences.Editor editor_comments=sharedPreferences_comments.edit();

            ArrayList<String> ids=new ArrayList<>();

            for (int i = 0; i < posts.length(); i++) {

                JSONObject jo = posts.getJSONObject(i);

                HashMap<String, String> map = new HashMap<>();

                String id = jo.getString("id");


                map.put("id", id);

                String content = jo.getString("content");

                map.put("content", content);

                // tdate holds the display label from stringToDate, while approved_date keeps the
                // raw seconds for later recomputation.
                map.put("tdate", stringToDate(jo.getString("approved_date")));
                map.put("approved_date", jo.getString("approved_date"));
                map.put("cm_allowed",jo.getString("cm_allowed"));
                map.put("cat_id",jo.getString("cat_id"));

                JSONObject user = jo.getJSONObject("user");

                map.put("u_name", user.getString("name"));
                map.put("u_hid", user.getString("hid"));
                map.put("u_color", user.getString("color"));

                map.put("u_pic_url", user.getString("pic_url"));

                // Bad count values are only logged, so the post is still added with whatever
                // counts were cached before.
                try {
                    editor_likes.putInt(id, Integer.parseInt(jo.getString("like_num")));
                    editor_comments.putInt(id, Integer.parseInt(jo.getString("comments_num")));
                }catch (Exception e){
                    PapillonUtils.printStackTrace(e);
                }


                dataset.add(map);

                ids.add(id);

            }

            // Both editors are applied once after the loop rather than per post, so the counts
            // become visible together.
            editor_likes.apply();
            editor_comments.apply();

            try {

                LikesPostsDbHelper db=new LikesPostsDbHelper(context);
                // The database lookup runs once for all ids collected above; if it throws, every
                // id is marked as not liked so user_likes still has an entry per post.
                user_likes.putAll(db.getLikesByIds(ids));
                db.close();

            }catch (Exception e){
                PapillonUtils.printStackTrace(e);
                for(int i=0;i<ids.size();i++){
                    user_likes.put(ids.get(i),false);
                }
            }

            return true;
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            return false;
        }
    }

    /**
     * commit writes synchronously and returns only after the save, unlike the apply calls used
     * elsewhere in this class.
     */
    public static void setMainPageJson(Context context,String mainPageResponseJson){
        SharedPreferences sharedPreferences = context.getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor=sharedPreferences.edit();

        editor.putString("mpjs",mainPageResponseJson);

        editor.commit();
    }

    /**
     * Returns null when no main-page response has been stored yet.
     */
    static String getMainPageJson(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);
        return sharedPreferences.getString("mpjs",null);
    }

    /**
     * Stores the autosave state as an int in UI_Properties; getAutosaveState reads the same key.
     */
    static void setAutosaveState(Context context,int value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor=sharedPreferences.edit();

        editor.putInt("autosave",value);

        editor.apply();
    }

    static int getAutosaveState(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("autosave",-1);//-1: not set
    }

    /**
     * Reports are tracked in three separate files, so comments, posts and users each get their own
     * id flags and pending-id list.
     */
    public static SharedPreferences getSharedPreferences_Reports_Comments(Context context){
        return  context.getSharedPreferences("reports_comments",Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences_Reports_Posts(Context context){
        return  context.getSharedPreferences("reports_posts",Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences_Reports_Users(Context context){
        return  context.getSharedPreferences("reports_users",Context.MODE_PRIVATE);
    }

    /**
     * Shows the report dialog only for posts not already flagged on this device; otherwise just
     * tells the user it was reported before.
     */
    public static void reportPost_AlertDialog(final String postId, final Activity activity){

        final  SharedPreferences sharedPreferences=getSharedPreferences_Reports_Posts(activity);

        if(!sharedPreferences.getBoolean(postId,false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("گزارش پست نامناسب");
            builder.setMessage("لطفا جهت ایجاد محیطی مناسب در صورت مشاهده پست های خلاف قوانین و نامناسب ، بر روی دکمه گزارش کلیک کنید");
            builder.setIcon(R.drawable.report);
            builder.setPositiveButton("گزارش", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The report is recorded only while online: the post id is flagged true, and
                    // it is appended with a trailing comma to toReportIds, e.g. "12," becomes
                    // "12,40," after reporting 40.
                    if(NetUtil.isConnected_ShowToast(activity)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(postId, true);
                        editor.putString("toReportIds", sharedPreferences.getString("toReportIds", "") + postId + ",");

                        editor.apply();
                        Toast.makeText(activity, "گزارش ارسال شد ، با تشکر از همکاری شما", Toast.LENGTH_LONG).show();
                    }
                }
            });

            builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });

            builder.show();

        }else {
            Toast.makeText(activity, "شما قبلا این پست را گزارش داده اید", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as reportPost_AlertDialog, using the comments report file, whose toReportIds list
     * is separate from the posts one.
     */
    public static void reportComment_AlertDialog(final String commentId, final Activity activity){

        final  SharedPreferences sharedPreferences=getSharedPreferences_Reports_Comments(activity);

        if(!sharedPreferences.getBoolean(commentId,false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("گزارش نظر");
            builder.setMessage("لطفا جهت ایجاد محیطی مناسب در صورت مشاهده نظرات خلاف قوانین و نامناسب ، بر روی دکمه گزارش کلیک کنید");
            builder.setIcon(R.drawable.report);
            builder.setPositiveButton("گزارش", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(NetUtil.isConnected_ShowToast(activity)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(commentId, true);
                        editor.putString("toReportIds", sharedPreferences.getString("toReportIds", "") + commentId + ",");

                        editor.apply();
                        Toast.makeText(activity, "گزارش ارسال شد ، با تشکر از همکاری شما", Toast.LENGTH_LONG).show();
                    }
                }
            });

            builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });

            builder.show();

        }else {
            Toast.makeText(activity, "شما قبلا این نظر را گزارش داده اید", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow for users, keyed by hid, with the pending list stored under toReportHids.
     */
    static void reportUser_AlertDialog(final String hid, final Activity activity){

        final  SharedPreferences sharedPreferences=getSharedPreferences_Reports_Users(activity);

        if(!sharedPreferences.getBoolean(hid,false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("گزارش کاربر");
            builder.setMessage("لطفا جهت ایجاد محیطی مناسب در صورت مشاهده صفحات کاربری خلاف قوانین و نامناسب ، بر روی دکمه گزارش کلیک کنید");
            builder.setIcon(R.drawable.report);
            builder.setPositiveButton("گزارش", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(NetUtil.isConnected_ShowToast(activity)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(hid, true);
                        editor.putString("toReportHids", sharedPreferences.getString("toReportHids", "") + hid + ",");

                        editor.apply();
                        Toast.makeText(activity, "گزارش ارسال شد ، با تشکر از همکاری شما", Toast.LENGTH_LONG).show();
                    }
                }
            });

            builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });

            builder.show();

        }else {
            Toast.makeText(activity, "شما قبلا این کاربر را گزارش داده اید", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The transparent window background lets the dialog's own layout define its visible shape
     * instead of the default dialog frame.
     */
    public static void dialog_sendsms(Activity context){

        D_Sendsms dialog=new D_Sendsms(context);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
    }

    /**
     * Same as dialog_sendsms but passes numberContent through to the dialog's constructor.
     */
    static void showSendSmsDialog(Activity activity,String numberContent){

        D_Sendsms dialog=new D_Sendsms(activity,numberContent);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
    }

    /**
     * Sets the app font on each tab label; relies on the TabLayout's first child being the
     * container of tab views, each holding its text view among its children.
     */
    public static void changeTabsFont(Context context, TabLayout tabLayout) {

        try {

            Typeface typeface = getFontTypeFace(context);

            // If the layout differs, a cast or null access throws and the catch leaves the tabs
            // with their current font.
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);

            int tabsCount = vg.getChildCount();

            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(typeface);
                    }
                }
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
    }

    /**
     * Parses notifications into dataset and, in step with it, ntIsFollowings, so the follow flag
     * at each index belongs to the notification at the same index.
     */
    static boolean parseNotifications(JSONArray jsonArray, ArrayList<HashMap<String, String>> dataset, ArrayList<Boolean> ntIsFollowings, Context context){

        try {

            ContentDbHelper db=new ContentDbHelper(context);

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each item has its own try, so a malformed notification is skipped and the rest
                // still load.
                try {

                    JSONObject jo = jsonArray.getJSONObject(i);

                    HashMap<String, String> map = new HashMap<>();
                    boolean isItemValid = false;
                    int type = Integer.parseInt(jo.getString("type"));
                    map.put("type", type + "");


                    map.put("message", jo.getString("message"));

                    map.put("seen", jo.getString("seen"));

                    map.put("created_at", jo.getString("created_at"));

                    map.put("ntdate", stringToDate(jo.getString("created_at")));


                    JSONObject user = jo.getJSONObject("user");

                    String hid = user.getString("hid");

                    map.put("u_name", user.getString("name"));
                    map.put("u_hid", hid);


                    map.put("u_pic_url", user.getString("pic_url"));
                    map.put("u_color", user.getString("color"));

                    // Type 1 needs a post, types 2 and 3 need both a post and a comment, type 4
                    // needs neither, and any other type leaves isItemValid false and is dropped.
                    switch (type) {
                        case 1:

                            isItemValid = putPostInfo(jo, map);

                            break;
                        case 2:

                            if (putPostInfo(jo, map) && putCommentInfo(jo, map)) {
                                isItemValid = true;
                            }

                            break;
                        case 3:

                            if (putPostInfo(jo, map) && putCommentInfo(jo, map)) {
                                isItemValid = true;
                            }

                            break;
                        case 4:

                            isItemValid = true;

                            break;
                    }

                    // Both lists are appended only for valid items, keeping them the same length.
                    if (isItemValid) {

                        if(db.followings_IsFollowing(hid)){
                            ntIsFollowings.add(true);
                        }else {
                            ntIsFollowings.add(false);
                        }


                        dataset.add(map);
                    }


                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }

            }

            db.close();

            return true;

        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return false;
        }
    }

    /**
     * Copies the nested post's id and content into p_id and p_content; false means the post object
     * or a field was missing, and p_id may already be set.
     */
    private static boolean putPostInfo(JSONObject jo,HashMap<String, String> map){

        try {

            JSONObject post = jo.getJSONObject("post");

            map.put("p_id", post.getString("id"));

            map.put("p_content", post.getString("content"));

            return true;
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return false;
        }


    }

    /**
     * Copies the nested comment's id and content into c_id and c_content, with the same
     * false-on-missing rule as putPostInfo.
     */
    private static boolean putCommentInfo(JSONObject jo,HashMap<String, String> map){

        try {
            JSONObject comment =jo.getJSONObject("comment");

            map.put("c_id",comment.getString("id"));

            map.put("c_content",comment.getString("content"));

            return true;
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return false;
        }


    }

    /**
     * A zero resource id yields null; otherwise the vector loader is tried first and the general
     * drawable loader is the fallback when it throws.
     */
    private static Drawable loadVectorDrawable(Context context,int drawableId){
        if (drawableId != 0) {
            //check if the first method working. if it is not work , you will get an exception.
            try {
                return VectorDrawableCompat.create(context.getResources(), drawableId, null);
            }catch (Exception e){
                return ContextCompat.getDrawable(context, drawableId);
            }

        } else return null;
    }

    public static void setImageDrawableByColor(Context context,ImageView imageView, int drawableId,int color){
        try {
            // tintDrawable catches its own errors and returns null. That null falls back to the
            // plain resource, as the catch below does.
            Drawable tinted = tintDrawable(loadVectorDrawable(context,drawableId), color,false);
            if (tinted != null) {
                imageView.setImageDrawable(tinted);
            } else {
                imageView.setImageResource(drawableId);
            }
        }catch (Exception e){
            PapillonUtils.printStackTrace(e);
            imageView.setImageResource(drawableId);
        }
    }

    /**
     * With useColorfilter the drawable itself gets a SRC_IN filter; otherwise it is wrapped and
     * mutated so the tint stays off other users of the same drawable state.
     */
    private static Drawable tintDrawable(Drawable sourceDrawable, @ColorInt int color, boolean useColorfilter) {
        try {
            if (useColorfilter) {
                sourceDrawable.clearColorFilter();
                sourceDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                sourceDrawable.invalidateSelf();
                return sourceDrawable;
            } else {
                Drawable wrappedDrawable = DrawableCompat.wrap(sourceDrawable).mutate();
                DrawableCompat.setTint(wrappedDrawable, color);
                return wrappedDrawable;
            }
        }catch (Exception e){
            // Any failure, including a null source, returns null, which setImageDrawableByColor
            // treats as "use the plain resource".
            PapillonUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * Returns the versionCode as text, "-1" when the package info lookup fails, and "0" only if
     * something else in this method throws.
     */
    static String getVersionCode(Context context){

        try {

            PackageInfo pInfo;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }catch (Exception e){
                PapillonUtils.printStackTrace(e);
                PapillonUtils.e("vError", "error");
                pInfo=null;
            }


            String vCode="-1";

            if(pInfo!=null){
                vCode=pInfo.versionCode+"";
            }


            return vCode;

        } catch (Exception e) {
            return "0";
        }

    }

    /**
     * Same traversal as changeTabsFont, but applies the font in bold.
     */
    static void changeTabsBoldFont(Context context, TabLayout tabLayout) {

        try {

            Typeface typeface = getFontTypeFace(context);

            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);

            int tabsCount = vg.getChildCount();

            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(typeface,Typeface.BOLD);
                    }
                }
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
    }

    /**
     * Re-sends the messaging registration id at most once per week of the year, and only for a
     * logged-in, connected user.
     */
    public static void updateFCM(final Context context) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                try {

                    if (UserFunction.isUserLoggedIn(context) && NetUtil.isConnected(context)) {

                        Calendar now=Calendar.getInstance();
                        int weekNum = now.get(Calendar.WEEK_OF_YEAR);

                        SharedPreferences sharedPreferences=context.getSharedPreferences("lastTime_checked",Context.MODE_PRIVATE);

                        // The week number is saved before the request, so a failed request is not
                        // retried until the stored week differs; since only WEEK_OF_YEAR is
                        // compared, the same week number in a later year also matches.
                        if(sharedPreferences.getInt("ltime_syncfcm_w",-1)!=weekNum) {

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("ltime_syncfcm_w", weekNum);
                            editor.apply();

                            HashMap<String, String> map = new HashMap<>();
                            map.put("fcm_regid", MyFirebaseMessagingService.getFcmRegistrationId(context));
                            map.put("hid", UserFunction.getUserHID(context));
                            map.put("token", UserFunction.getUserToken(context));
                            JSONParser.post("https://api.messages.example/410/op/update-fcm-id", map,context);
                        }
                    }

                }catch (Exception e){
                    PapillonUtils.printStackTrace(e);
                }
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null,(Void)null);
    }

    /**
     * Stores an int under "bus" in UI_Properties; getActiveBaseUrlState returns 1 when it was
     * never set.
     */
    public static void updateActiveBaseUrlState(int state,Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("bus",state);

        editor.apply();
    }

    public static int getActiveBaseUrlState(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);

        return sharedPreferences.getInt("bus",1);
    }

    /**
     * Returns false for an absent key and for any exception from the lookup, which is only logged.
     */
    public static boolean existInJSON(JSONObject jsonObject,String key){
        try {
            return jsonObject.has(key) && jsonObject.get(key) != null;
        }catch (Exception e){
            PapillonUtils.printStackTrace(e);
            return false;
        }
    }

    /**
     * Sums file sizes under the named folder inside the app cache directory; any failure is
     * reported and counts as 0.
     */
    static long getCacheSize(Context context,String cacheDirectoryName) {
        try {
            File cacheDir = new File(context.getCacheDir(), File.separator+cacheDirectoryName);
            long size = getDirectorySize(cacheDir);
            return size;
        }catch (Exception e){
            PapillonUtils.reportStackTrace(e);
            return 0;
        }

    }

    /**
     * Recurses into subfolders and adds plain file lengths; listFiles returns null for a missing
     * or unreadable folder, so that case ends in the catch and yields 0.
     */
    private static long getDirectorySize(File dir) {
        try {
            long size = 0;

            for (File file : dir.listFiles()) {
                if (file != null && file.isDirectory()) {
                    size += getDirectorySize(file);
                } else if (file != null && file.isFile()) {
                    size += file.length();
                }
            }
            return size;
        }catch (Exception e){
            PapillonUtils.printStackTrace(e);
            return 0;
        }

    }

    /**
     * Deletes the folder only if it exists; failures are reported, not thrown.
     */
    public static void deleteGlideDefaultCacheDirectory(Context context){

        try {
            //deleting glide default cache directory
            File cacheDir = new File(context.getCacheDir(), File.separator+"image_manager_disk_cache");

            if (cacheDir.exists())
                deleteDirectory(cacheDir);

        }catch (Exception e){
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Deletes depth-first, since a folder can only be removed once empty, and stops at the first
     * child that fails; a null or missing path returns false.
     */
    private static boolean deleteDirectory(File path) {

        try {
            if (path != null && path.isDirectory()) {
                for (String child : path.list()) {
                    boolean success = deleteDirectory(new File(path, child));

                    if (!success) {
                        return false;
                    }
                }

                return path.delete();
            }

            if (path != null && path.isFile()) {
                return path.delete();
            }

            return false;
        }catch (Exception e){
            PapillonUtils.reportStackTrace(e);
            return false;
        }

    }

    /**
     * Returns a started trace, or null if it could not be created; pass the result to
     * stopPerformanceMonitoring, which accepts null.
     */
    public static Trace startPerformanceMonitoring(String name){
        try {

            Trace myTrace =FirebasePerformance.getInstance().newTrace(name);

            myTrace.start();

            return myTrace;

        }catch (Exception e){
            PapillonUtils.reportStackTrace(e);
            return null;
        }
    }

    public static void stopPerformanceMonitoring(Trace trace){
        try {

            if(trace!=null){
                trace.stop();
            }

        }catch (Exception e){
            PapillonUtils.reportStackTrace(e);
        }
    }

    public static int getIntSharedPreferencesWithKey(Context context,String key,int defaultValue){
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getInt(key, defaultValue);
    }

    /**
     * isDestroyed exists only from API 17, so older devices check just null and isFinishing.
     */
    public static boolean isActivityPresent(Activity activity){
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return activity != null && !activity.isDestroyed() && !activity.isFinishing();
            }

            return activity != null && !activity.isFinishing();

        }catch (Exception e){
            PapillonUtils.reportStackTrace(e);
            return false;
        }

    }

    /**
     * Reuses the exit dialog layout, relabelling its text; the checkbox state becomes the hide
     * flag sent with the close request.
     */
    public static void closeCommenting_AlertDialog(final String postId, final Activity activity,final OnCommentsClosedOrOpened listener){
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle("غیرفعال کردن نظرات");

        builder.setMessage("آیا مایلید امکان ارسال نظر برای این پست غیرفعال شود ؟");
        builder.setIcon(R.drawable.menu_comment);

        View l_v=View.inflate(activity,R.layout.b_dialog_exit,null);

        TextView textView=l_v.findViewById(R.id.textView1);

        textView.setText("نظرات قدیمی را هم نمایش نده");

        builder.setView(l_v);

        final CheckBox hide=l_v.findViewById(R.id.checkBox_showExit);

        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(NetUtil.isConnected_ShowToast(activity)){
                    sendCloseCommenting(postId,activity,hide.isChecked(),listener);
                }
            }
        });

        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        builder.show();

    }

    /**
     * Same request pattern as removeComment; hide is sent as "1" or "0", and listener.onClosed
     * runs only on success.
     */
    private static void sendCloseCommenting(final String postId, final Context context,final boolean hide,final OnCommentsClosedOrOpened listener){
        new AsyncTask<Void, Void, String>() {

            boolean success=true;
            String message;

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                try {

                    if(success){
                        listener.onClosed();
                    }else {
                        if(message==null){
                            message="مشکلی پیش آمد، لطفا دوباره امتحان کنید";
                        }
                    }

                    PapillonUtils.showLongToast(context, message);

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }

            }

            @Override
            protected String doInBackground(Void... params) {

                try {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("hid", UserFunction.getUserHID(context));
                    map.put("token", UserFunction.getUserToken(context));
                    map.put("post_id", postId);
                    map.put("hide", hide?"1":"0");
                    JSONObject result = JSONParser.post("https://api.messages.example/410/post/close-commenting", map,context);


                    int suc = result.getInt("success");
                    message = result.getString("message");

                    if (1 != suc) {

                        success=false;

                    }

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                    success=false;
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null,(Void)null);
    }

    public static void openCommenting_AlertDialog(final String postId, final Activity activity,final OnCommentsClosedOrOpened listener){
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle("فعال کردن نظرات");

        builder.setMessage("آیا مایلید امکان ارسال نظر برای این پست فعال شود ؟");
        builder.setIcon(R.drawable.menu_comment);

        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(NetUtil.isConnected_ShowToast(activity)){
                    sendOpenCommenting(postId,activity,listener);
                }
            }
        });

        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        builder.show();

    }

    /**
     * Mirrors sendCloseCommenting without the hide flag, calling listener.onOpened only on
     * success.
     */
    private static void sendOpenCommenting(final String postId, final Context context,final OnCommentsClosedOrOpened listener){
        new AsyncTask<Void, Void, String>() {

            boolean success=true;
            String message;

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                try {

                    if(success){
                        listener.onOpened();
                    }else {
                        if(message==null){
                            message="مشکلی پیش آمد، لطفا دوباره امتحان کنید";
                        }
                    }

                    PapillonUtils.showLongToast(context, message);

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }

            }

            @Override
            protected String doInBackground(Void... params) {

                try {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("hid", UserFunction.getUserHID(context));
                    map.put("token", UserFunction.getUserToken(context));
                    map.put("post_id", postId);
                    JSONObject result = JSONParser.post("https://api.messages.example/410/post/open-commenting", map,context);


                    int suc = result.getInt("success");
                    message = result.getString("message");

                    if (1 != suc) {

                        success=false;

                    }

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                    success=false;
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null,(Void)null);
    }
}
