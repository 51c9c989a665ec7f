/*
 * Runs the splash screen's start-up work and picks the first screen to show. onCreate starts three
 * background tasks on the shared thread pool, so they run side by side. One of them,
 * VersionCheckTask, asks the server which base-URL state to use, trying https first and then http.
 * PrefsMigrationTask performs one-time moves of old per-post preferences, and its UI-thread
 * callback then either fetches the main-page tabs or, if the content database was never completed,
 * starts DbCreationTask. All of these share the "firstTime" preferences file as their record of
 * which steps are done. The static getters read display settings from the UI_Properties
 * preferences, with defaults that apply when a key is missing.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.Trace;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.util.GetMainPageTabs;
import ir.zendatia.papillon.papillonsmsbank.util.GeneralInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Ac_Splash extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_splash);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((TextView) findViewById(R.id.splash_tv_mid)).setTypeface(Helper.getFontTypeFace(getApplicationContext()));

        // executeOnExecutor with THREAD_POOL_EXECUTOR lets these tasks run at the same time
        // instead of one after another on AsyncTask's default serial executor. The navigation in
        // PrefsMigrationTask does not wait for the version check. The empty String[] is passed as
        // the whole params array, which is what lets each doInBackground cast objects to String[]
        // without failing.
        new GeneralInfo(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});

        new VersionCheckTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
        // The activity itself is passed so that the task's UI-thread callbacks can reach its views
        // and call showMainPage. The application context is used for preferences and databases.
        new PrefsMigrationTask(this, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
    }

    public void showMainPage() {
        Intent intent = new Intent(Ac_Splash.this, Ac_MP.class);
        startActivity(intent);
        // finish() takes the splash off the back stack, so pressing back on the main page does not
        // return here.
        finish();
    }

    /**
     * Shows a long toast with a fixed Persian message, using whatever context the caller supplies.
     */
    public static void showProblem(Context context) {
        Toast.makeText(context, "مشکلی پیش آمده است.", Toast.LENGTH_LONG).show();
    }

    /** The font file (in assets) chosen in the settings, droid.ttf until one is chosen. */
    public static String getFontAsset(Context context) {
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getString("fontFamily", "droid.ttf");
    }

    /** Whether the settings ask for Persian text to be joined by the app (TextFixer). */
    public static boolean needsTextFix(Context context) {
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getBoolean("reshape", false);
    }

    // The older screens' settings, as MenuItems_Settings stores them in UI_Properties.
    public static int getFontSize(Context context) {
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getInt("fontSize_def20", 20);
    }

    public static int getMessageFontSize(Context context) {
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getInt("messageFontSize", 18);
    }

    public static int getDownloadLimit(Context context) {
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getInt("downloadLimit_sp", 200);
    }

    /**
     * The colour is stored as a packed ARGB int, so black is the default until a colour is saved.
     */
    public static int getFontColor(Context context) {
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getInt("allFontsColor", Color.BLACK);
    }

    public static boolean isHighlightEnabled(Context context) {
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getBoolean("highlight", false);
    }

    /** Page1's list: 0 expandable, otherwise flat. */
    public static int getListType(Context context) {
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getInt("page1SortingMethod", 0);
    }

    /** Set only by a completed purchase in Ac_Premium. */
    public static boolean isPremium(Context context) {
        return PapillonUtils.getSharedPreferences_UI_Properties(context).getBoolean("isPremium", false);
    }

    private static class VersionCheckTask extends AsyncTask {

        Context context;

        /**
         * Holds the last "success" value parsed from a response. Only 1 counts as an answer.
         */
        int success = 0;
        /**
         * Cleared when an attempt fails and set again before the http retry. It ends true only if
         * some attempt parsed a successful result and the URL-state update did not throw.
         */
        boolean ok = true;
        /**
         * Set only when an attempt succeeds, so -1 means neither scheme answered.
         */
        int urlType = -1; // 1 = https, 2 = http
        /**
         * Server-chosen URL state read from result.bus: 0 lets the app decide, while 1 or 2 name a
         * state directly.
         */
        int bus = 1;

        VersionCheckTask(Context c) {
            context = c;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return checkServerUrls((String[]) objects);
        }

        /**
         * The args are not used. Only the app version code and SDK level are posted. Returns null,
         * and the task has no onPostExecute, so its only effects are stored URL state and reported
         * errors.
         */
        protected String checkServerUrls(String... args) {

            /**
             * اول تست سلامت آدرس دومین ها باید بشه.
             * بر اساس اون باید home url را تنظیم کنیم
             */
            try {

                String vcode = PapillonUtils.APP_VERSION_CODE;
                String sdkVersion = "" + Build.VERSION.SDK_INT;
                HashMap<String, String> postData = new HashMap<>();
                postData.put("vcode", vcode);
                postData.put("sdk_version", sdkVersion);

                try {
                    JSONObject json = JSONParser.get("https://api.app.example/410/op/check-url", postData, true, context);

                    if (json != null) {
                        success = json.getInt("success");
                        if (success == 1) {
                            JSONObject result = json.getJSONObject("result");
                            bus = result.getInt("bus");
                            urlType = 1;
                        } else {
                            ok = false;
                        }
                    } else {
                        ok = false;
                    }

                } catch (Exception e) {
                    PapillonUtils.reportStackTrace(e);
                    ok = false;
                }

                // Reached when the https request threw, returned null or reported success other
                // than 1. The same request is then retried over http with the same post data.
                if (!ok) {
                    ok = true;

                    try {
                        JSONObject json = JSONParser.get("http://api.app.example/410/op/check-url", postData, true, context);

                        if (json != null) {
                            success = json.getInt("success");
                            if (success == 1) {
                                JSONObject result = json.getJSONObject("result");
                                bus = result.getInt("bus");
                                urlType = 2;
                            } else {
                                ok = false;
                            }
                        } else {
                            ok = false;
                        }

                    } catch (Exception e) {
                        PapillonUtils.reportStackTrace(e);
                        ok = false;
                    }
                }
            } catch (Exception e) {
                PapillonUtils.reportStackTrace(e);
                ok = false;
            }

            try {
                // Nothing is changed when both attempts failed or the device is offline, so the
                // previously active base URL stays. Example: https fails, then http answers with
                // success 1 and bus 0, which gives urlType 2 and sets state 2. If http answers
                // with bus 2 instead, state 2 is set directly. A bus outside 0 to 2 changes
                // nothing.
                if (ok && NetUtil.isConnected(context)) {
                    if (bus == 0) {
                        // the server leaves the choice to the app: use the URL that answered
                        if (urlType != -1) {
                            Helper.updateActiveBaseUrlState(urlType, context);
                        }
                    } else if (bus == 1 || bus == 2) {
                        // the server names the URL state to use
                        Helper.updateActiveBaseUrlState(bus, context);
                    }
                }
            } catch (Exception e) {
                ok = false;
                PapillonUtils.reportStackTrace(e);
            }

            return null;
        }
    }

    /**
     * Rebuilds the local content database from the server. On the UI thread it then records
     * completion and moves on toward the main page.
     */
    private static class DbCreationTask extends AsyncTask
    {
        /**
         * Stays true unless the drop, the imports or the helper setup throw. onDbCreated uses it
         * to choose between continuing and showing an error toast.
         */
        boolean ok = true;
        Ac_Splash activity;
        Context context;

        DbCreationTask(Ac_Splash a, Context c) {
            activity = a;
            context = c;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return createDatabase((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            onDbCreated((String) object);
        }

        /**
         * Dropping first means that a retry after a partial import starts from empty tables.
         * Categories are imported before posts. The finally block closes the helper and stops the
         * "creation_of_db" trace even when an import throws.
         */
        protected String createDatabase(String... string){
            try {

                Trace performanceTrace = Helper.startPerformanceMonitoring("creation_of_db");

                ContentDbHelper dbHelper = new ContentDbHelper(context);
                try {

                    /**
                     * اینجا دیگه باید همه جدول ها دراپ بشن
                     */
                    dbHelper.dropTables();

                    /**
                     * مراحل دانلود و ایجاد جدول ها
                     */
                    NetUtil.importCategories(dbHelper, context);
                    NetUtil.importPosts(dbHelper, context);

                } finally {
                    dbHelper.close();

                    Helper.stopPerformanceMonitoring(performanceTrace);
                }


            } catch (Exception e) {
                PapillonUtils.reportStackTrace(e);
                ok = false;
            }
            return null;
        }

        /**
         * Runs on the UI thread by way of onPostExecute, so it may touch the activity's views.
         */
        protected void onDbCreated( String string) {
            super.onPostExecute(string);

            /**
             * در صورت اتمام ایجاد جدول، این موضوع در حافظه ثبت می شود
             * تا دفعات بعدی برای ساخت دوباره جدول ها تلاش نشود.
             */
            if (ok) {
                SharedPreferences firsttime = context.getSharedPreferences("firstTime", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = firsttime.edit();
                // Writing false here is what sends later launches down the GetMainPageTabs branch
                // of navigateAfterMigration. After a failure the key keeps its default true, so
                // the next launch rebuilds the database again.
                ed.putBoolean("isItF_db_2", false);
                ed.apply();

            /**
             * داده های main page ایجاد شود.
             */
                if (NetUtil.isConnected(context)) {

                    // A cached main-page JSON lets the app skip the tabs request. Offline, the
                    // main page is opened with whatever is stored.
                    String json = Helper.getMainPageJson(context);
                    if (json == null) {

                        activity.findViewById(R.id.splash_tv_bot).setVisibility(View.INVISIBLE);
                        activity.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);

                        new GetMainPageTabs(activity, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    } else {
                        activity.showMainPage();
                    }
                } else {
                    activity.showMainPage();
                }
            } else {
                // On failure the splash stays open with its progress bar and no navigation
                // happens.
                Toast.makeText(context, "مشکلی پیش آمده ، دوباره امتحان کنید", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Performs the version-to-version preference migrations off the UI thread, then decides what
     * to load next. Because the next step starts only in onPostExecute, the migration reads post
     * ids before DbCreationTask can drop any table.
     */
    private static class PrefsMigrationTask extends AsyncTask
    {
        Ac_Splash activity;
        Context context;

        PrefsMigrationTask(Ac_Splash a, Context c) {
            activity = a;
            context = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread before doInBackground, so the progress bar is
            // visible during the whole migration.
            activity.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return migratePreferences((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            navigateAfterMigration((String) object);
        }

        protected String migratePreferences(String... string) {

            SharedPreferences stf = context.getSharedPreferences("firstTime", Context.MODE_PRIVATE);

            try {
                // Each migration is guarded by a "firstTime" flag that defaults to true, so it is
                // attempted on any launch where the flag was never cleared, including a fresh
                // install.
                if (stf.getBoolean("oldtover3", true)) {
                    try {

                        boolean haveNewVersion = false;

                        int[] pnums = {141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 200, 201};
                        for (int pnum: pnums) {
                            // An "updated<n>" key counts only when it is stored as false. A
                            // missing key defaults to true and is ignored, so on a fresh install
                            // haveNewVersion stays false and only the flag is cleared.
                            if (!stf.getBoolean("updated" + pnum, true)) {
                                haveNewVersion = true;
                            }
                        }

                        if (haveNewVersion) {

                            if (UserFunction.isUserLoggedIn(context)) {
                                // A logged-in user is logged out when syncHidFromUid returns
                                // false.
                                if (!UserFunction.syncHidFromUid(context)) {
                                    Helper.logOutUser(context);
                                }
                            }

                            /** این متد از دیتابیس id پست ها را می¬خواند
                             */
                            ContentDbHelper dbHelper = new ContentDbHelper(context);
                            ArrayList<String> postsIds = dbHelper.posts_getAllPostsIds();
                            dbHelper.close();

                            /**
                             * this is for likes
                             */
                            SharedPreferences fSp = context.getSharedPreferences("fst", Context.MODE_PRIVATE);
                            /**
                             * this is for dislikes
                             */
                            SharedPreferences sSp = context.getSharedPreferences("sst", Context.MODE_PRIVATE);
                            SharedPreferences.Editor f_editor = fSp.edit();
                            SharedPreferences.Editor s_editor = sSp.edit();

                            /**
                             * ویژگی های قدیمی پست ها از این شئ از حافظه گوشی بازیابی می¬شود
                             */

                            SharedPreferences sharedPreferences = context.getSharedPreferences("smsAttrs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            for (String id: postsIds) {
                                // The default "f0_d0_n1_r0" contains neither "f1" nor "d1", so
                                // posts with no saved attributes are skipped. Example:
                                // "f1_d0_n1_r0" stores 1 in fst only, while "f0_d1_n1_r0" stores
                                // -1 in sst only.
                                String attrs = sharedPreferences.getString(id, "f0_d0_n1_r0");

                                if (attrs.contains("f1")) {
                                    f_editor.putInt(id, 1);
                                }

                                if (attrs.contains("d1")) {
                                    s_editor.putInt(id, -1);
                                }
                            }
                            f_editor.apply();
                            s_editor.apply();

                            // The old attribute file is cleared only after both new editors have
                            // been applied.
                            editor.clear();
                            editor.apply();
                        }
                        // This line sits inside the inner try, so an exception earlier in this
                        // migration leaves the flag true and the migration runs again on the next
                        // launch.
                        stf.edit().putBoolean("oldtover3", false).apply();

                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
            }


            try {
                if (stf.getBoolean("300tover400", true)) {

                    /**
                     * اگر main page از قبل پر شده بود،
                     * باید دوباره آن را پر کنیم.
                     */
                    Helper.setMainPageJson(context, null);

                    try {
                        /**
                         * بررسی بروز رسانی به 400
                         */
                        boolean haveNewVersion = false;

                        int[] pnums = {300};
                        for (int pnum: pnums) {
                            if (!stf.getBoolean("updated" + pnum, true)) {
                                haveNewVersion = true;
                            }
                        }

                        if (haveNewVersion) {

                            if (UserFunction.isUserLoggedIn(context)) {
                                UserFunction.refreshTokenAndPicUrl(context);
                            }

                            ContentDbHelper dbHelper = new ContentDbHelper(context);
                            dbHelper.old300To400(context);
                            dbHelper.close();

                            /**
                             * انتقال اطلاعات مربوط به پسندیده¬های قدیمی به پایگاه داده
                             */
                            try {
                                // These are the likes written to "fst" by the first migration, or
                                // stored by earlier versions. Running both migrations in order on
                                // one launch therefore carries old smsAttrs likes into the likes
                                // database. Dislikes in "sst" are not moved.
                                SharedPreferences sharedPreferences = context.getSharedPreferences("fst", Context.MODE_PRIVATE);

                                // get all from new likes
                                Map<String, ?> likedsFrom240 = sharedPreferences.getAll();

                                if (likedsFrom240 != null) {
                                    boolean loggedIn = UserFunction.isUserLoggedIn(context);


                                    LikesPostsDbHelper likesPostsDatabase = new LikesPostsDbHelper(context);

                                    for (Map.Entry<String, ?> entry: likedsFrom240.entrySet()) {

                                        try {
                                            // Values written with putInt read back as Integer, so
                                            // toString gives "1". Each entry has its own try, so
                                            // one unparsable entry does not stop the rest. The
                                            // last argument records whether the user was logged in
                                            // at migration time.
                                            if (Integer.parseInt(entry.getValue().toString()) == 1) {
                                                try {

                                                    likesPostsDatabase.LikeOrUnlike(entry.getKey(), 1, loggedIn ? 1 : 0);

                                                } catch (Exception e) {
                                                    PapillonUtils.printStackTrace(e);
                                                }
                                            }
                                        } catch (Exception e) {
                                            PapillonUtils.printStackTrace(e);
                                        }
                                    }


                                    likesPostsDatabase.close();

                                }

                            } catch (Exception e) {
                                PapillonUtils.printStackTrace(e);
                            }

                            /**
                             * Remove ShrPref
                             */
                            try {
                                // Each of these preference files is emptied through its own
                                // editor. Any exception skips the remaining files but still
                                // reaches the flag below.
                                context.getSharedPreferences("upsms", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("visNumPref", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("cmpl", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("visitstatePref", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("changedstatepref", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("reportstatePref", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("deffavstatePref", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("favstatePref", Context.MODE_PRIVATE).edit().clear().apply();

                                context.getSharedPreferences("rst", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("vst", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("dfst", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("vnum", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("chgs", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("cmrp", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("favchds", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("repchds", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("vischds", Context.MODE_PRIVATE).edit().clear().apply();
                                context.getSharedPreferences("vischdsl11", Context.MODE_PRIVATE).edit().clear().apply();
                            } catch (Exception e) {
                                PapillonUtils.printStackTrace(e);
                            }
                        }
                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }

                    // Unlike the first migration, this flag is cleared outside the inner try. The
                    // 300-to-400 step therefore runs at most once, even if parts of it failed.
                    stf.edit().putBoolean("300tover400", false).apply();
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
            }

            return null;
        }


        /**
         * Runs on the UI thread once migration is done. Both branches keep the progress bar
         * visible while the next task works.
         */
        protected void navigateAfterMigration(String string)
        {
            super.onPostExecute(string);

            // A missing key defaults to true, so any launch before DbCreationTask has succeeded
            // takes the database-creation branch.
            boolean isItFirst = context.getSharedPreferences("firstTime", Context.MODE_PRIVATE).getBoolean("isItF_db_2", true);
            if (!isItFirst) {

                /*
                main page
                 */

                activity.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.splash_tv_bot).setVisibility(View.INVISIBLE);

                new GetMainPageTabs(activity, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            } else {


                // The bottom text is shown in the app's font only while the database is being
                // built. The other branch hides it.
                TextView tv = (TextView) activity.findViewById(R.id.splash_tv_bot);
                tv.setTypeface(Helper.getFontTypeFace(context));
                tv.setVisibility(View.VISIBLE);

                activity.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                new DbCreationTask(activity, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            }
        }
    }

}
