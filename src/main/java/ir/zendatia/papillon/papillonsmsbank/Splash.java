/*
 * Runs the launch screen: on create, two background tasks start together on the shared thread
 * pool, one sending device details to the server and one moving stored data out of older layouts.
 * The server task only writes settings (version-update details, a like threshold, ad switches and
 * unit ids) and never moves the screen on. When the migration task finishes, it reads the
 * first-time database flag. If setup has already succeeded it starts GetMainPageTabs; otherwise it
 * starts DbSetupTask, which builds and fills the content database and then opens the main page or
 * fetches its tabs. Progress between launches is kept as boolean flags in the "firstTime"
 * preferences file.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import ir.adad.client.Adad;
import ir.zendatia.papillon.papillonsmsbank.util.GetMainPageTabs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Splash extends Activity {
    /**
     * Key in the "firstTime" preferences that records whether first-time database setup is still
     * pending. MigrationTask reads it and DbSetupTask sets it to false on success, so renaming it
     * makes every install run setup once more.
     */
    private final String dbFlagKey = "isItF_db_2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_splash);

        // Keeps the screen from sleeping while the splash's network and database tasks run; the
        // flag lasts only as long as this window, which finish() in showMainPage ends.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Errors from initializing the Adad client are only logged, so a failure there does not
        // stop the splash flow.
        try {
            Adad.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.splash_tv_mid)).setTypeface(Helper.getFontTypeFace(getApplicationContext()));

        // Both tasks go on the parallel thread pool instead of AsyncTask's default serial
        // executor, so the server call does not delay migration. Nothing orders the two against
        // each other, and only MigrationTask leads on to the next screen.
        new GeneralInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        new MigrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

    }

    /**
     * Starts the main activity and finishes this one, so Back from the main page does not return
     * to the splash. It is public so that callers holding this activity, such as the
     * GetMainPageTabs instance it is handed to, can reach it.
     */
    public void showMainPage() {
        startActivity(new Intent(Splash.this, Ac_MP.class));
        finish();
    }

    /**
     * Static helper that shows a long toast with a fixed error text on any given context; it needs
     * no Splash instance.
     */
    public static void showProblem(Context context) {
        Toast.makeText(context,
                "مشکلی پیش آمده است.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Creates the content tables and loads the first and second data sets into them on a worker
     * thread. Then, on the UI thread, it records success and picks the next screen. Any exception
     * anywhere in that chain marks the run as failed.
     */
    private class DbSetupTask extends AsyncTask<String, Void, String> {
        /**
         * Starts true and is set false only by the catch in doInBackground; onPostExecute reads it
         * on the UI thread after the background work has finished.
         */
        boolean flagSaved = true;

        @Override
        protected String doInBackground(String... strings) {
            ContentDbHelper dbHelper = null;
            try {
                dbHelper = new ContentDbHelper(getApplicationContext());
                dbHelper.createTables();
                // The two loads run in order on the same open helper; if the first one throws, the
                // second never runs and the success flag is not saved.
                NetUtil.loadFirstData(dbHelper, getApplicationContext());
                NetUtil.loadSecondData(dbHelper, getApplicationContext());
                // Close sits inside the try, so the catch below closes the helper itself when a
                // step failed before reaching this line.
                dbHelper.close();
            } catch (Exception e) {
                flagSaved = false;
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
            // The result is unused; onPostExecute decides from flagSaved instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (flagSaved) {
                SharedPreferences sharedPreferences = getSharedPreferences("firstTime", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                // Writing false means the next launch's MigrationTask skips setup and goes
                // straight to GetMainPageTabs. apply() saves asynchronously, but the new value is
                // visible to readers in this process at once.
                preferencesEditor.putBoolean(dbFlagKey, false).apply();

                if (NetUtil.isConnected(getApplicationContext())) {
                    // A stored main-page JSON lets the app open the main page directly. Without
                    // one, GetMainPageTabs fetches it while the progress bar shows, and only when online.
                    // Offline, the main page opens even with no JSON.
                    if (Helper.getMainPageJson(getApplicationContext()) == null) {
                        findViewById(R.id.splash_tv_bot).setVisibility(View.INVISIBLE);
                        findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                        new GetMainPageTabs(Splash.this, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    } else {
                        showMainPage();
                    }
                } else {
                    showMainPage();
                }


            } else {
                // On failure the flag stays true, so the next launch runs setup again. This screen
                // stays up with the progress bar showing, and nothing else is started.
                Toast.makeText(getApplicationContext(), "مشکلی پیش آمده ، دوباره امتحان کنید", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Posts device and app details to the server and copies the reply into preference files:
     * version-update info and the like threshold into "UI_Properties", ad switches and unit ids
     * into "adMngr". When the call or a required field fails, onPostExecute writes a fixed set of
     * ad defaults instead.
     */
    private class GeneralInfoTask extends AsyncTask<String, Void, String> {
        /**
         * Status read from the reply. Only 1 leads to any preference writes; any other value
         * leaves every file untouched while ok stays true.
         */
        int success = 0;
        /**
         * Cleared by the outer catch, for example when the post yields no usable reply and reading
         * "success" throws, or when a required ad field in "info" is missing.
         */
        boolean ok = true;

        @Override
        protected String doInBackground(String... strings) {

            try {
                String vcode = PapillonUtils.APP_VERSION_CODE;
                String sdk_version = "" + Build.VERSION.SDK_INT;
                String android_version = Build.VERSION.RELEASE;
                String market = "" + Market.MARKET_NUM;
                String phone_model = Build.MANUFACTURER + " , " + Build.MODEL;
                String user_hid = UserFunction.getUserHID(getApplicationContext());

                // These six values form the post body. All of them are strings, and numeric ones
                // such as the SDK level are turned into text by concatenation.
                HashMap<String, String> postParametersToSend = new HashMap<String, String>();
                postParametersToSend.put("vcode", vcode);
                postParametersToSend.put("sdk_version", sdk_version);
                postParametersToSend.put("android_version", android_version);
                postParametersToSend.put("market", market);
                postParametersToSend.put("phone_model", phone_model);
                postParametersToSend.put("user_hid", user_hid);
                JSONObject json = JSONParser.post("https://main.api-host.example/410/op/general-info", postParametersToSend);

                // getInt throws when the key is absent or not numeric; that goes to the outer
                // catch and leads to the default ad settings.
                success = json.getInt("success");

                if (success == 1) {
                    // A cache_state of 0 rebuilds the cache database before anything else from the
                    // reply is stored.
                    if (json.getInt("cache_state") == 0) {
                        CachesDbHelper cacheStore = new CachesDbHelper(getApplicationContext());
                        cacheStore.rebuild();
                        cacheStore.close();
                    }

                    //update info
                    try {
                        // The update block has its own catch, so a malformed update section does
                        // not block the info and ad settings below it.
                        int new_version_available = json.getInt("new_version_available");
                        SharedPreferences uiPropsPrefs = getSharedPreferences("UI_Properties", MODE_PRIVATE);
                        SharedPreferences.Editor uiPropsPrefsEditor = uiPropsPrefs.edit();
                        uiPropsPrefsEditor.putInt("new_version_available", new_version_available);
                        // Update details are read only when an update is available. A missing
                        // detail field throws before apply, so none of them are saved and the
                        // catch stores 0 instead.
                        if (new_version_available == 1) {
                            int new_version_force_update = json.getInt("new_version_force_update");
                            String new_version_name = json.getString("new_version_name");
                            String new_version_releasenote = json.getString("new_version_releasenote");
                            String new_version_icon = json.getString("new_version_icon");
                            String new_version_directlink = json.getString("new_version_directlink");
                            JSONArray new_version_changelog_array = json.getJSONArray("new_version_changelog");

                            uiPropsPrefsEditor.putInt("new_version_force_update", new_version_force_update);
                            uiPropsPrefsEditor.putString("new_version_name", new_version_name);
                            uiPropsPrefsEditor.putString("new_version_releasenote", new_version_releasenote);
                            uiPropsPrefsEditor.putString("new_version_icon", new_version_icon);
                            uiPropsPrefsEditor.putString("new_version_directlink", new_version_directlink);

                            // Joins the changelog entries with newlines and no trailing one: for
                            // ["a", "b", "c"] the result is "a\nb\nc", and an empty array gives an
                            // empty string.
                            StringBuilder tmpStringBuilder = new StringBuilder();
                            for (int i = 0; i < new_version_changelog_array.length(); i++) {
                                if (i != new_version_changelog_array.length() - 1) {
                                    tmpStringBuilder.append(new_version_changelog_array.get(i).toString()).append("\n");
                                } else {
                                    tmpStringBuilder.append(new_version_changelog_array.get(i).toString());
                                }
                            }

                            uiPropsPrefsEditor.putString("new_version_changelog", tmpStringBuilder.toString());
                        }
                        uiPropsPrefsEditor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                        //incase of any error - consider that there no new updates for the user
                        SharedPreferences uiPropsPrefs = getSharedPreferences("UI_Properties", MODE_PRIVATE);
                        SharedPreferences.Editor uiPropsPrefsEditor = uiPropsPrefs.edit();
                        // After any failure in the update block only new_version_available is
                        // reset to 0; detail keys stored by an earlier run are left in place.
                        uiPropsPrefsEditor.putInt("new_version_available", 0);
                        uiPropsPrefsEditor.apply();
                    }


                    // getJSONObject throws if "info" is missing, which skips all ad writes and
                    // sends the task to the outer catch.
                    JSONObject infoObject = json.getJSONObject("info");

                    try {
                        SharedPreferences uiPropsPrefs = getSharedPreferences("UI_Properties", MODE_PRIVATE);
                        SharedPreferences.Editor uiPropsPrefsEditor = uiPropsPrefs.edit();
                        // The threshold write has its own catch, so a missing "mltsp" value only
                        // leaves the previously stored threshold as it was.
                        uiPropsPrefsEditor.putInt("sp_min_likes_to_send_posts", infoObject.getInt("mltsp"));
                        uiPropsPrefsEditor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    SharedPreferences adMngr = getSharedPreferences("adMngr", MODE_PRIVATE);
                    SharedPreferences.Editor adMngrEditor = adMngr.edit();
                    // All sixteen ad switches go into one editor that is applied once at the end.
                    // If any getInt throws, none of them are saved and the outer catch sets ok to
                    // false.
                    adMngrEditor.putInt("ad_state_banner_post_list", infoObject.getInt("ad_state_banner_post_list"));
                    adMngrEditor.putInt("ad_state_banner_post_list_first_ad_position", infoObject.getInt("ad_state_banner_post_list_first_ad_position"));
                    adMngrEditor.putInt("ad_state_banner_post_list_items_between_ads", infoObject.getInt("ad_state_banner_post_list_items_between_ads"));
                    adMngrEditor.putInt("ad_state_banner_main_page_pop_over", infoObject.getInt("ad_state_banner_main_page_pop_over"));
                    adMngrEditor.putInt("ad_state_banner_profile_page_pop_over", infoObject.getInt("ad_state_banner_profile_page_pop_over"));
                    adMngrEditor.putInt("ad_state_banner_post_page_pop_over", infoObject.getInt("ad_state_banner_post_page_pop_over"));
                    adMngrEditor.putInt("ad_state_banner_notification_page_pop_over", infoObject.getInt("ad_state_banner_notification_page_pop_over"));
                    adMngrEditor.putInt("ad_state_banner_other_page_pop_over", infoObject.getInt("ad_state_banner_other_page_pop_over"));
                    adMngrEditor.putInt("ad_state_interstitial_main_page", infoObject.getInt("ad_state_interstitial_main_page"));
                    adMngrEditor.putInt("ad_state_interstitial_category_page", infoObject.getInt("ad_state_interstitial_category_page"));
                    adMngrEditor.putInt("ad_state_interstitial_post_page", infoObject.getInt("ad_state_interstitial_post_page"));
                    adMngrEditor.putInt("ad_state_interstitial_profile_page", infoObject.getInt("ad_state_interstitial_profile_page"));
                    adMngrEditor.putInt("ad_state_interstitial_notification_page", infoObject.getInt("ad_state_interstitial_notification_page"));
                    adMngrEditor.putInt("ad_state_interstitial_other_page", infoObject.getInt("ad_state_interstitial_other_page"));
                    adMngrEditor.putInt("ad_state_interstitial_random_num", infoObject.getInt("ad_state_interstitial_random_num"));
                    adMngrEditor.putInt("ad_state_interstitial_per_day", infoObject.getInt("ad_state_interstitial_per_day"));
                    adMngrEditor.apply();

                    try {
                        SharedPreferences.Editor adMngrEditor2 = adMngr.edit();
                        // Each unit id key is made by replacing "ad_state" in a switch key with
                        // "ad_unit_id", so "ad_state_banner_post_list" becomes
                        // "ad_unit_id_banner_post_list". The same name is read from "info" and
                        // written to "adMngr", so switch names and unit id names must stay in
                        // step.
                        adMngrEditor2.putString("ad_state_banner_main_page_pop_over".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_banner_main_page_pop_over".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_banner_profile_page_pop_over".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_banner_profile_page_pop_over".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_banner_post_page_pop_over".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_banner_post_page_pop_over".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_banner_notification_page_pop_over".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_banner_notification_page_pop_over".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_banner_other_page_pop_over".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_banner_other_page_pop_over".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_banner_post_list".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_banner_post_list".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_interstitial_main_page".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_interstitial_main_page".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_interstitial_category_page".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_interstitial_category_page".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_interstitial_post_page".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_interstitial_post_page".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_interstitial_profile_page".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_interstitial_profile_page".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_interstitial_notification_page".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_interstitial_notification_page".replace("ad_state", "ad_unit_id")));
                        adMngrEditor2.putString("ad_state_interstitial_other_page".replace("ad_state", "ad_unit_id"), infoObject.getString("ad_state_interstitial_other_page".replace("ad_state", "ad_unit_id")));
                        // These ids share one editor, so a single missing id discards all twelve.
                        // The switches already applied above are kept, and this failure does not
                        // clear ok.
                        adMngrEditor2.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Defaults are written only when ok is false; a reply whose success is not 1 leaves
            // earlier stored ad settings as they were.
            if (!ok) {
                try {
                    SharedPreferences adMngr = getSharedPreferences("adMngr", MODE_PRIVATE);
                    SharedPreferences.Editor adMngrEditor = adMngr.edit();
                    // Fixed fallback values. The post-list banner is set to 0 with first position
                    // -1 and 10 items between ads. Pop-over banners and interstitials are 1 for
                    // every page except notifications, which get 0. The random number is 100 and
                    // the per-day value is 1.
                    adMngrEditor.putInt("ad_state_banner_post_list", 0);
                    adMngrEditor.putInt("ad_state_banner_post_list_first_ad_position", -1);
                    adMngrEditor.putInt("ad_state_banner_post_list_items_between_ads", 10);

                    adMngrEditor.putInt("ad_state_banner_main_page_pop_over", 1);
                    adMngrEditor.putInt("ad_state_banner_profile_page_pop_over", 1);
                    adMngrEditor.putInt("ad_state_banner_post_page_pop_over", 1);
                    adMngrEditor.putInt("ad_state_banner_notification_page_pop_over", 0);
                    adMngrEditor.putInt("ad_state_banner_other_page_pop_over", 1);

                    adMngrEditor.putInt("ad_state_interstitial_main_page", 1);
                    adMngrEditor.putInt("ad_state_interstitial_category_page", 1);
                    adMngrEditor.putInt("ad_state_interstitial_post_page", 1);
                    adMngrEditor.putInt("ad_state_interstitial_profile_page", 1);
                    adMngrEditor.putInt("ad_state_interstitial_notification_page", 0);
                    adMngrEditor.putInt("ad_state_interstitial_other_page", 1);

                    adMngrEditor.putInt("ad_state_interstitial_random_num", 100);
                    adMngrEditor.putInt("ad_state_interstitial_per_day", 1);

                    adMngrEditor.apply();

                    // A second editor removes all twelve unit id keys, built the same way as in
                    // doInBackground, so no id from an earlier reply stays paired with these
                    // defaults.
                    SharedPreferences.Editor adMngrEditor2 = adMngr.edit();

                    adMngrEditor2.remove("ad_state_banner_main_page_pop_over".replace("ad_state", "ad_unit_id"));
                    adMngrEditor2.remove("ad_state_banner_profile_page_pop_over".replace("ad_state", "ad_unit_id"));
                    adMngrEditor2.remove("ad_state_banner_post_page_pop_over".replace("ad_state", "ad_unit_id"));
                    adMngrEditor2.remove("ad_state_banner_notification_page_pop_over".replace("ad_state", "ad_unit_id"));
                    adMngrEditor2.remove("ad_state_banner_other_page_pop_over".replace("ad_state", "ad_unit_id"));

                    adMngrEditor2.remove("ad_state_banner_post_list".replace("ad_state", "ad_unit_id"));

                    adMngrEditor2.remove("ad_state_interstitial_main_page".replace("ad_state", "ad_unit_id"));
                    adMngrEditor2.remove("ad_state_interstitial_category_page".replace("ad_state", "ad_unit_id"));
                    adMngrEditor2.remove("ad_state_interstitial_post_page".replace("ad_state", "ad_unit_id"));
                    adMngrEditor2.remove("ad_state_interstitial_profile_page".replace("ad_state", "ad_unit_id"));
                    adMngrEditor2.remove("ad_state_interstitial_notification_page".replace("ad_state", "ad_unit_id"));
                    adMngrEditor2.remove("ad_state_interstitial_other_page".replace("ad_state", "ad_unit_id"));

                    adMngrEditor2.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

    }

    /**
     * Runs two one-time data migrations, each guarded by its own "firstTime" flag that defaults to
     * true, then picks the next step from dbFlagKey. Each migration catches its own errors, so a
     * failure in one does not stop the other or the move to onPostExecute.
     */
    private class MigrationTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar on the UI thread before the background work starts; it stays
            // visible into the task started afterwards.
            findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            //migration old to 3
            SharedPreferences sharedPreferences = getSharedPreferences("firstTime", Context.MODE_PRIVATE);

            try {
                // A missing flag means not yet migrated. The flag is written false only at the end
                // of the inner try, so an exception before that point repeats this migration on
                // the next launch.
                if (sharedPreferences.getBoolean("oldtover3", true)) {
                    try {

                        //check whether every listed "updated" flag is set
                        boolean allPortSuccess = true;
                        // The key "updated" plus each number is read with a default of true. Only
                        // a key stored as false means older data still needs importing, so on a
                        // fresh install every key is missing and the import is skipped.
                        int[] portlistarray = {141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 200, 201};
                        for (int i = 0; i < portlistarray.length; i++) {
                            boolean success = sharedPreferences.getBoolean("updated" + portlistarray[i], true);
                            if (!success) {
                                allPortSuccess = false;
                            }
                        }
                        // When all keys read true nothing is imported, but the flag below is still
                        // cleared.
                        if (allPortSuccess) {
                            //   No need to import
                        } else {

                            //Sync the user if it"s logged in and has not been synced already
                            if(UserFunction.isUserLoggedIn(getApplicationContext())){
                                // User data is migrated only for a logged-in user who is not yet
                                // marked as synced.
                                if(!UserFunction.isSynced(getApplicationContext())){
                                    Helper.migrateUserData(getApplicationContext());
                                }
                            }

                            //get like list
                            ContentDbHelper dbHelper3 = new ContentDbHelper(getApplicationContext());
                            // The liked post ids from the content database decide which entries of
                            // the old "smsAttrs" file are converted; entries for any other id are
                            // dropped by the clear below.
                            ArrayList<String> likelist = dbHelper3.getLikedPostIds();
                            dbHelper3.close();

                            SharedPreferences fstSp = getSharedPreferences("fst", MODE_PRIVATE);
                            SharedPreferences sstSp = getSharedPreferences("sst", MODE_PRIVATE);
                            SharedPreferences.Editor fstEditor = fstSp.edit();
                            SharedPreferences.Editor sstEditor = sstSp.edit();

                            SharedPreferences oldtstdSp = getSharedPreferences("smsAttrs", MODE_PRIVATE);
                            SharedPreferences.Editor oldtstdEditor = oldtstdSp.edit();


                            for (int i = 0; i < likelist.size(); i++) {
                                String currentPostId = likelist.get(i);
                                // Each old value is a flag string, and a missing entry reads as
                                // "f0_d0_n1_r0", which matches neither test. For "f1_d1_n1_r0",
                                // "fst" gets 1 and "sst" gets -1 for that post.
                                String likestate = oldtstdSp.getString(currentPostId, "f0_d0_n1_r0");
                                if (likestate.contains("f1")) {
                                    fstEditor.putInt(currentPostId, 1);
                                }
                                if (likestate.contains("d1")) {
                                    sstEditor.putInt(currentPostId, -1);
                                }
                            }
                            fstEditor.apply();
                            sstEditor.apply();

                            // Cleared after the conversion loop, so every liked id has been read
                            // before the old file is emptied.
                            oldtstdEditor.clear();
                            oldtstdEditor.apply();


                        }
                        // Reached both when nothing needed importing and after a completed import.
                        sharedPreferences.edit().putBoolean("oldtover3", false).apply();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //migration 300s to 400s


            try {
                // The main page JSON is cleared first, so a later step has to fetch it again. The
                // flag is still set false when the import below fails, because that failure is
                // caught inside.
                if (sharedPreferences.getBoolean("300tover400", true)) {

                    //remove the main page json
                    Helper.setMainPageJson(getApplicationContext(), null);

                    try {
                        // As with the earlier keys, a missing "updated300" reads as true and skips
                        // the import.
                        boolean b300 = sharedPreferences.getBoolean("updated300", true);
                        if (!b300) {
                            //try to sync the user if logged in
                            if(UserFunction.isUserLoggedIn(getApplicationContext())){
                                UserFunction.syncUser(getApplicationContext());
                            }
                            ContentDbHelper db = new ContentDbHelper(getApplicationContext());
                            // Legacy content is imported into the content database, and that
                            // helper is closed before the like store is opened.
                            db.importLegacy(getApplicationContext());
                            db.close();
                            try {
                                // Reads every entry of "fst", the file the earlier migration fills
                                // with 1 for liked posts.
                                Map newData = getSharedPreferences("fst", MODE_PRIVATE).getAll();
                                if (newData != null) {
                                    // Computed once before the loop, as 1 when a user is logged in
                                    // and 0 otherwise, and passed along with every like.
                                    int userExists = UserFunction.isUserLoggedIn(getApplicationContext()) ? 1 : 0;
                                    LikesPostsDbHelper likeStore = new LikesPostsDbHelper(getApplicationContext());
                                    for (Map.Entry<String, Object> tmpMapData : (Set<Map.Entry<String, Object>>) newData.entrySet()) {
                                        try {
                                            // Values are parsed through their text form, so an
                                            // Integer 1 and a String "1" both count. Only 1 is
                                            // sent as a like; a value that does not parse is
                                            // logged, that entry is skipped and the loop goes on.
                                            int liked = Integer.parseInt(tmpMapData.getValue().toString());
                                            if (liked == 1) {
                                                try {
                                                    likeStore.LikeOrUnlike(tmpMapData.getKey(), 1,userExists);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    likeStore.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // Each older file is emptied with its own apply. A failure stops
                                // the remaining clears, but not the flag write below.
                                getSharedPreferences("upsms", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("visNumPref", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("cmpl", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("visitstatePref", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("changedstatepref", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("reportstatePref", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("deffavstatePref", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("favstatePref", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("rst", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("vst", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("dfst", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("vnum", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("chgs", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("cmrp", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("favchds", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("repchds", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("vischds", MODE_PRIVATE).edit().clear().apply();
                                getSharedPreferences("vischdsl11", MODE_PRIVATE).edit().clear().apply();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    sharedPreferences.edit().putBoolean("300tover400", false).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            SharedPreferences sharedPreferences = getSharedPreferences("firstTime", Context.MODE_PRIVATE);

            // The flag defaults to true, so a missing key means the first-time database setup has
            // not yet succeeded. Only DbSetupTask writes false, and only after every setup step
            // completes. False goes straight to GetMainPageTabs; true runs DbSetupTask first.
            boolean isItFDb = sharedPreferences.getBoolean(dbFlagKey, true);
            // This path starts GetMainPageTabs even when a main page JSON is stored, unlike
            // DbSetupTask's success path, which opens the main page directly in that case.
            if (!isItFDb) {
                findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                findViewById(R.id.splash_tv_bot).setVisibility(View.INVISIBLE);
                new GetMainPageTabs(Splash.this, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

            } else {


                TextView textView = (TextView) findViewById(R.id.splash_tv_bot);
                // The bottom text gets the app font before it is shown, as the middle text does in
                // onCreate.
                textView.setTypeface(Helper.getFontTypeFace(getApplicationContext()));

                textView.setVisibility(View.VISIBLE);
                findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                // Setup starts only after both migrations have finished, because it is launched
                // from this callback on the UI thread.
                new DbSetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

            }

        }

    }

}
