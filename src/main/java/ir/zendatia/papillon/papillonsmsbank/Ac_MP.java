/*
 * Runs the app's main screen: it sets up a right-side drawer menu, search and notification
 * buttons, and tab content built in the background from cached JSON. One second after creation, a
 * runnable does one-time startup work in order: a help dialog, a change-notes dialog, an install
 * or update report to the server, and a new-version prompt. The "firstTime" preference flags link
 * the runnable to InstallLogTask. The runnable reads them to decide what to do, and the task
 * clears them only after the server confirms success, so a failed report is retried on a later
 * launch.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Help;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Long_Message;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_NewVersion;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_SearchChooser;
import ir.zendatia.papillon.papillonsmsbank.util.BuildDefaultTabs;
import ir.zendatia.papillon.papillonsmsbank.util.BuildServerTabs;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Ac_MP extends FragmentActivity {

    /**
     * Built in onCreate, passed to the login prompt dialog, and refreshed in onResume.
     */
    private MenuInit menuInit;
    private DrawerLayout drawerLayout;
    /**
     * Created while the activity is constructed, so it is bound to the main thread, and the
     * delayed runnable can safely show dialogs.
     */
    private final Handler startupHandler = new Handler();
    private Runnable startupRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainpage);

        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setTypeface(Helper.getFontTypeFace((getApplicationContext())));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerListView = (ListView) findViewById(R.id.left_drawer);
        View header = getLayoutInflater().inflate(R.layout.menu, null);
        // isSelectable is false, so tapping the header does nothing. The header is added before
        // setAdapter, which older platform versions require.
        drawerListView.addHeaderView(header, null, false);
        // An empty adapter makes the list show only the inflated menu header.
        drawerListView.setAdapter(new ArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, android.R.id.text1, new String[]{}));
        menuInit = new MenuInit(this);
        menuInit.initMenu();

        findViewById(R.id.menuLogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is opened from the right edge; onBackPressed and onMenuOpened use the
                // same gravity.
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        findViewById(R.id.rel_acbar_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                D_SearchChooser searchDialog = new D_SearchChooser(Ac_MP.this);
                // The dialog is shown only when it has a window. The transparent background lets
                // the dialog layout supply its own visible shape.
                if (searchDialog.getWindow() != null) {
                    searchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    searchDialog.show();
                }
            }
        });

        findViewById(R.id.rel_acbar_notif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this check returns false, nothing else happens on tap.
                if (NetUtil.isConnected_ShowToast(getApplicationContext())) {
                    if (UserFunction.isUserLoggedIn(getApplicationContext())) {

                        Intent intent = new Intent(Ac_MP.this, Ac_Notifications.class);
                        startActivity(intent);

                    } else {
                        // A logged-out user gets a login prompt instead of the notifications
                        // screen.
                        LoginPromptDialog lrDialog = new LoginPromptDialog(Ac_MP.this, "برای مشاهده اعلانات باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.", menuInit);
                        if (lrDialog.getWindow() != null) {
                            lrDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            lrDialog.show();
                        }
                    }
                }
            }
        });

        loadMainPage();

        // Each step reads the "firstTime" preferences on its own, so several dialogs can appear on
        // the same launch.
        startupRunnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences indexPrefs = getSharedPreferences("firstTime", Context.MODE_PRIVATE);
                // A missing key defaults to true, so a fresh install shows help. The flag is
                // written false before the dialog is shown, so help appears at most once, even if
                // showing it fails.
                boolean showedHelp4 = indexPrefs.getBoolean("showedHelp4", true);
                if (showedHelp4) {
                    SharedPreferences.Editor editor = indexPrefs.edit();
                    editor.putBoolean("showedHelp4", false);
                    editor.apply();
                    D_Help helpDialog = new D_Help(Ac_MP.this);
                    if (helpDialog.getWindow() != null) {
                        helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        helpDialog.show();
                    }
                }

                // The key includes the version code, so the change notes appear once per version.
                // For example, version code "7" uses the key "changes_7".
                boolean flogShowChanges = indexPrefs.getBoolean("changes_" + PapillonUtils.APP_VERSION_CODE, true);
                if (flogShowChanges) {
                    SharedPreferences.Editor editor = indexPrefs.edit();
                    editor.putBoolean("changes_" + PapillonUtils.APP_VERSION_CODE, false);
                    editor.apply();
                    D_Long_Message longMessageDialog = new D_Long_Message(Ac_MP.this, PapillonUtils.noticeText, "آخرین تغییرات", false);
                    if (longMessageDialog.getWindow() != null) {
                        longMessageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        longMessageDialog.show();
                    }
                }

                // When offline, no report is sent and no flag changes, so the same report is
                // attempted on a later launch.
                if (NetUtil.isConnected(getApplicationContext())) {
                    boolean fisF = indexPrefs.getBoolean("isItF", true);
                    // isItF chooses between an install report (1) and an update report (0). An
                    // update report is sent only while "updated" plus the version code is still
                    // true.
                    if (fisF) {

                        InstallLogTask install_log = new InstallLogTask(1);
                        install_log.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        boolean fUpdated = indexPrefs.getBoolean("updated" + PapillonUtils.APP_VERSION_CODE, true);
                        if (fUpdated) {

                            InstallLogTask update_log = new InstallLogTask(0);
                            update_log.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }
                    }
                }

                // Runs whether or not the device is online.
                showNewVersionDialog();
            }
        };
        // The one-second delay lets the first layout and the tab-building task start before any
        // dialogs appear.
        startupHandler.postDelayed(startupRunnable, 1000);


        AdManager.showBannerAd(this, "ad_state_banner_main_page_pop_over");
    }

    private void showNewVersionDialog() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);
            // Only a stored value of exactly 1 means a new version is available; any other value,
            // or a missing key, returns at once.
            int avail = sharedPreferences.getInt("new_version_available", 0);

            if (avail != 1) return;

            int force = sharedPreferences.getInt("new_version_force_update", 0);
            String code = sharedPreferences.getString("new_version_code", null);
            String note = sharedPreferences.getString("new_version_releasenote", null);
            String icon = sharedPreferences.getString("new_version_icon", "default");
            String directLink = sharedPreferences.getString("new_version_directlink", "http://smsapp.example/latest/");
            String changelog = sharedPreferences.getString("new_version_changelog", null);

            // The dialog is skipped only when the update is optional and the stored notified code
            // equals the offered code. A forced update (force 0 is optional) is shown on every
            // launch.
            if (!(force == 0 && sharedPreferences.getString("new_version_notified", "0").equals(code))) {

                // Code, changelog and note must all be stored, or no dialog is shown.
                if (code != null && changelog != null && note != null) {

                    D_NewVersion newVersion = new D_NewVersion(this, force, code, note, icon, directLink, changelog);
                    if (newVersion.getWindow() != null) {
                        newVersion.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        // With a forced update, the dialog can't be dismissed by back or by an
                        // outside touch.
                        if (force == 1)
                            newVersion.setCancelable(false);

                        newVersion.show();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading preferences or building the dialog is logged and otherwise
            // ignored.
            PapillonUtils.printStackTrace(e);
        }
    }

    private void loadMainPage() {
        // A parse failure leaves main_page null; any non-JSON exception is swallowed without
        // logging.
        String json = Helper.getMainPageJson(getApplicationContext());
        JSONObject main_page = null;
        try {
            main_page = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        } catch (Exception e) {

        }

        // If parsing fails, main_page stays null and BuildDefaultTabs runs instead of BuildServerTabs.
        if (main_page != null) {

            // The parsed object and this activity go to the background task, which builds the tabs
            // off the main thread.
            BuildServerTabs mp = new BuildServerTabs(main_page, Ac_MP.this);
            mp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {

            new BuildDefaultTabs(Ac_MP.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed does it bring up the
        // exit dialog.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            Helper.showExitDialog(this);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The user info in the drawer is refreshed on each resume, for example after a login
            // in another screen. Exceptions are deliberately swallowed.
            if (menuInit != null)
                menuInit.updateUserInfos();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending startup runnable, so dialogs are never shown on an activity that is
        // already destroyed.
        startupHandler.removeCallbacks(startupRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The hardware menu key toggles the drawer. Returning false keeps the system options menu
        // from opening.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    // Reports an install (isNew == 1) or an update (isNew == 0) to the server
    private class InstallLogTask extends AsyncTask<String, String, String> {
        /**
         * Starts true; runInstallLog sets it false on a non-success reply or on any exception. It
         * is read back on the main thread in onLogResult.
         */
        boolean success = true;
        int isNew;

        InstallLogTask(int isNew) {
            this.isNew = isNew;
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Runs on a pool thread, so the blocking network call stays off the main thread.
            return runInstallLog(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            onLogResult(result);
        }

        /**
         * The status arguments are not used; the request is built entirely from build, market and
         * user data.
         */
        protected String runInstallLog(String... status) {
            try {
                // The version code is sent under the key "version_code"; it is also the suffix of
                // the per-version preference keys.
                String apikey = PapillonUtils.APP_VERSION_CODE;
                String sIsNew = isNew + "";
                String sdk_version = Build.VERSION.SDK_INT + "";
                String android_version = Build.VERSION.RELEASE;
                String market = Market.MARKET_NUM + "";
                // Manufacturer and model are joined with " , ", for example "Acme , X1".
                String phone_model = Build.MANUFACTURER + " , " + Build.MODEL;

                String user_hid = UserFunction.getUserHID(getApplicationContext());

                HashMap<String, String> infos = new HashMap<>();

                infos.put("version_code", apikey);
                infos.put("is_new", sIsNew);
                infos.put("sdk_version", sdk_version);
                infos.put("android_version", android_version);
                infos.put("market", market);
                infos.put("phone_model", phone_model);
                infos.put("user_hid", user_hid);

                JSONObject response = JSONParser.get("https://api.smsapp.example/410/op/log-install/", infos, false, getApplicationContext());
                // Only a "success" value of exactly 1 counts. Any other value, a missing key, or a
                // failed request leaves success false.
                int success2 = response.getInt("success");
                if (success2 != 1) success = false;
            } catch (Exception e) {
                success = false;
                PapillonUtils.printStackTrace(e);
            }

            // The return value is always null; onLogResult ignores it and uses the success field.
            return null;
        }

        protected void onLogResult(String result) {
            super.onPostExecute(result);
            // An install report clears both isItF and the current version's "updated" flag, so no
            // update report follows for that version. An update report clears only the "updated"
            // flag. On failure nothing is written, so the report is retried on a later launch.
            if (success) {
                SharedPreferences indexPrefs = getSharedPreferences("firstTime", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = indexPrefs.edit();
                if (isNew == 1) editor.putBoolean("isItF", false);
                editor.putBoolean("updated" + PapillonUtils.APP_VERSION_CODE, false);
                editor.apply();
            }
        }
    }
}
