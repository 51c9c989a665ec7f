/*
 * Drives the main page's drawer and action-bar entries under Robolectric and checks what each
 * click produces: a dialog of the right class, an activity started with the right extras, or an
 * intent handed to other apps. Each test builds the main page through AppRun and clicks views by
 * id. dialogFrom waits briefly and returns the newly shown dialog; open checks the started intent,
 * builds that activity from it and runs it. Signed-in tests call AppRun.signIn before mainPage so
 * the drawer is built with the user's data. A StandInServer is started before each test; its
 * backend seeds likes and its request log shows which calls were made.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Help;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_SearchChooser;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Sendsms;
import ir.zendatia.papillon.papillonsmsbank.story.create.Ac_Create_Story;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Set by startServer before every test. Tests use server.backend to seed server data and
     * server.requests to check the calls the app made.
     */
    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    /** The main page once its first-run dialogs (help, then the changes) have shown. */
    private Ac_MP mainPage() throws Exception {
        return new AppRun().mainPageWithItsDialogs();
    }

    /** Answers yes in the alert dialog shown last. */
    private static void yes() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the click's handlers time to run (AppRun.run with 100) before the caller checks
        // the screen.
        AppRun.run(100);
    }

    /** Clicks a view and returns the dialog it shows. */
    private Dialog dialogFrom(Activity screen, int id) throws Exception {
        // The dialog that was latest before the click is kept so the assertNotSame below proves
        // the click showed a new dialog. Without it, an earlier dialog that is still latest, such
        // as a first-run dialog, would pass the checks.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(id).performClick();
        AppRun.run(100);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotSame(before, shown);
        assertTrue(shown.isShowing());
        return shown;
    }

    /** Clicks a view and returns the activity it starts, running. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Activity screen, int id, Class<T> type) throws Exception {
        Intent started = AppRun.intentFrom(screen, id);
        // The target class is checked before building, so a click that starts the wrong screen
        // fails here.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Robolectric does not launch the started activity itself. It is built from the captured
        // intent, so it sees the same extras, and setup runs it through to resumed.
        T activity = Robolectric.buildActivity(type, started).setup().get();
        AppRun.run(300);
        // A screen that closes itself while starting, for example after rejecting its intent,
        // would be finishing here.
        assertFalse(activity.isFinishing());
        return activity;
    }

    @Test
    public void searchAnnouncementsSendPostAboutAndHelpOpen() throws Exception {
        Ac_MP mp = mainPage();
        assertTrue(dialogFrom(mp, R.id.rel_acbar_search) instanceof D_SearchChooser);
        Ac_Messages messages = open(mp, R.id.rel_announcements, Ac_Messages.class);
        // The fromMenu extra tells the announcements screen it was opened from the drawer.
        assertTrue(messages.getIntent().getBooleanExtra("fromMenu", false));
        assertTrue(dialogFrom(mp, R.id.rel_sendsms) instanceof D_Sendsms);
        open(mp, R.id.rel_about, About.class);
        assertTrue(dialogFrom(mp, R.id.rel_help) instanceof D_Help);
    }

    @Test
    public void aGuestIsAskedToSignInForNotificationsTheUserAreaAndSendingAStory() throws Exception {
        Ac_MP mp = mainPage();
        // For a guest, the user field shows the sign-up / sign-in label instead of an account.
        assertEquals("ثبت نام / ورود", ((TextView) mp.findViewById(R.id.menu_tv_user_mail)).getText().toString());
        // Each of these three entries needs an account, so for a guest it shows LoginPromptDialog
        // instead of opening its screen.
        assertTrue(dialogFrom(mp, R.id.rel_acbar_notif) instanceof LoginPromptDialog);
        assertTrue(dialogFrom(mp, R.id.menu_user_area_fr) instanceof LoginPromptDialog);
        assertTrue(dialogFrom(mp, R.id.rel_send_story) instanceof LoginPromptDialog);
    }

    @Test
    public void aSignedInUserOpensNotificationsTheirProfileAndStoryCreation() throws Exception {
        // Signing in before mainPage lets the page fill the drawer header from the signed-in
        // account.
        AppRun.signIn(server);
        Ac_MP mp = mainPage();
        assertEquals("سارا", ((TextView) mp.findViewById(R.id.menu_tv_user_name)).getText().toString());
        open(mp, R.id.rel_acbar_notif, Ac_Notifications.class);
        Ac_UP profile = open(mp, R.id.menu_user_area_fr, Ac_UP.class);
        // The profile intent's extras (hid, name, pic_url, color) must match the account set up by
        // AppRun.signIn.
        assertEquals("u1001", profile.getIntent().getStringExtra("hid"));
        assertEquals("سارا", profile.getIntent().getStringExtra("name"));
        assertEquals("-1", profile.getIntent().getStringExtra("pic_url"));
        assertEquals("27ae60", profile.getIntent().getStringExtra("color"));
        open(mp, R.id.rel_send_story, Ac_Create_Story.class);
    }

    @Test
    public void aGuestsFavouritesAreTheLocallyLikedTextsWithTheServersCounts() throws Exception {
        // Two other users like post 104 on the server, so its server count is 2. The guest's own
        // like is recorded only in the local database below.
        server.backend.like("u1002", "104");
        server.backend.like("u1003", "104");
        Ac_MP mp = mainPage();
        LikesPostsDbHelper likes = new LikesPostsDbHelper(mp);
        likes.LikeOrUnlike("104", 1, 1);
        likes.close();
        Ac_PostList_Liked favourites = open(mp, R.id.rel_favorites, Ac_PostList_Liked.class);
        AppRun.waitToShow(favourites, "تو بهترین اتفاق زندگی منی.");
        // The title counts the one locally liked post, in Persian digits.
        assertEquals("منتخب شده ها (۱)", ((TextView) favourites.findViewById(R.id.tv_title)).getText().toString());
        SharedPreferences likeCounts = mp.getSharedPreferences("fnum", 0);
        // The server's count reaches the "fnum" preferences asynchronously. The loop polls up to
        // 100 times, 100 each, roughly ten seconds, and stops as soon as 2 is stored.
        for (int i = 0; i < 100 && likeCounts.getInt("104", 0) != 2; i++) AppRun.run(100);
        assertEquals(2, likeCounts.getInt("104", 0));
    }

    @Test
    public void aSignedInUsersFavouritesOnlineAreTheServersLikedOnes() throws Exception {
        AppRun.signIn(server);
        // This like exists only on the server, so the shown post proves the online list comes from
        // there. The request check confirms the liked-ones call at offset 0.
        server.backend.like("u1001", "204");
        Ac_MP mp = mainPage();
        Ac_PostList_LikedOnline favourites = open(mp, R.id.rel_favorites, Ac_PostList_LikedOnline.class);
        AppRun.waitToShow(favourites, "رفیق خوب، گنج است.");
        assertTrue(server.requests.contains("GET api.posts.example/410/post/liked-ones/0"));
    }

    @Test
    public void offlineASignedInUserGetsTheLocallyLikedTexts() throws Exception {
        AppRun.signIn(server);
        Ac_MP mp = mainPage();
        // Clearing the active network after the page is built makes the device look offline.
        // Favourites then opens the local list and shows a toast saying so.
        shadowOf((ConnectivityManager) mp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(mp, R.id.rel_favorites, Ac_PostList_Liked.class);
        assertEquals("نمایش موارد ذخیره شده", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareRateAndContactHandTheirIntentsToOtherApps() throws Exception {
        Ac_MP mp = mainPage();
        // Sharing wraps a SEND intent in a chooser. The inner intent carries the market link as
        // its text.
        Intent share = AppRun.intentFrom(mp, R.id.rel_sendApp);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Market.MARKET_APP_URL, send.getStringExtra(Intent.EXTRA_TEXT));

        Intent rate = AppRun.intentFrom(mp, R.id.rel_comment_on_market);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens the market details page for the app's own package.
        assertEquals("market://details?id=" + PapillonUtils.APP_PACKAGE, rate.getDataString());

        // a mail app is installed
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        // An activity with a mailto SENDTO filter is registered so the contact entry has an app
        // that can take its intent.
        shadowOf(mp.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mp.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        Intent mail = AppRun.intentFrom(mp, R.id.rel_ContactUs);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The contact intent addresses the support mailbox through a mailto URI.
        assertEquals("mailto:support@messages.example", mail.getDataString());
    }

    @Test
    public void settingsShowTheImageCacheSizeAndDeleteIt() throws Exception {
        Ac_MP mp = mainPage();
        // The picture cache folder is created under the cache dir and given one file of 1572864
        // bytes. 1572864 / 1048576 = 1.5, so settings must show "1.5 MB".
        File cache = new File(mp.getCacheDir(), "image_manager_disk_cache");
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "picture"))) {
            out.write(new byte[1572864]);
        }
        Ac_Settings settings = open(mp, R.id.rel_Settings, Ac_Settings.class);
        TextView size = (TextView) settings.findViewById(R.id.tv_cache_size_pictures);
        assertEquals("1.5 MB", size.getText().toString());

        // Deleting asks for confirmation. After yes() the label reads "0 MB" and the file is gone.
        settings.findViewById(R.id.rel_delete_cache_pictures).performClick();
        yes();
        assertEquals("0 MB", size.getText().toString());
        assertFalse(new File(cache, "picture").exists());
    }

    @Test
    public void settingsAreStoredAndReadBackWhenTheScreenOpensAgain() throws Exception {
        Ac_MP mp = mainPage();
        Ac_Settings settings = open(mp, R.id.rel_Settings, Ac_Settings.class);
        int[] rows = {R.id.rel_notif1, R.id.rel_notif2, R.id.rel_notif3, R.id.rel_notif4,
                R.id.rel_autosave_onlike, R.id.rel_story_rtl};
        // One click on each row flips its checkbox once.
        for (int row : rows) settings.findViewById(row).performClick();
        // Leaving with back asks whether to save. Confirming stores the values and finishes the
        // screen.
        settings.onBackPressed();
        yes();
        assertTrue(settings.isFinishing());

        // Given one flip per row, the stored values show the starting state: notifications and
        // story RTL were on, and auto-save was off (now 1).
        assertFalse(PapillonUtils.getSavedNotificationsEnabledStatus(mp, PapillonUtils.NOTIFICATIONS_TYPE_like_post));
        assertFalse(PapillonUtils.getSavedNotificationsEnabledStatus(mp, PapillonUtils.NOTIFICATIONS_TYPE_follow));
        assertEquals(1, Helper.getAutosaveState(mp));
        assertFalse(PapillonUtils.isStoryRTL(mp));

        // A new Ac_Settings instance has to read the stored values, so its checkboxes show what
        // was saved, not what the old screen held.
        Ac_Settings again = open(mp, R.id.rel_Settings, Ac_Settings.class);
        int[] boxes = {R.id.checkbox_notif1, R.id.checkbox_notif2, R.id.checkbox_notif3, R.id.checkbox_notif4,
                R.id.checkbox_autosave_onlike, R.id.checkbox_story_rtl_state};
        boolean[] expected = {false, false, false, false, true, false};
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(expected[i], ((CheckBox) again.findViewById(boxes[i])).isChecked());
        }
    }
}
