/*
 * Tests the occasion, music, Ramadan, update, favourites and premium screens under Robolectric,
 * against a server started afresh before each test. Screens are opened by class name with string
 * extras, as a feature row opens them. Tests seed preferences and message packs in the files
 * directory, wait on AppRun conditions, then check the list texts, started intents, request
 * counts, files and preferences. writePack and readPack share one pack format: a JSON object whose
 * messages array holds mid and msg pairs, stored in pack.json with a memoryExist_pack flag beside
 * it.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.BazaarStore;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /**
     * Started again before each test; request counts are read from it through AppRun.requestsTo.
     */
    private StandInServer server;
    private Context app;

    @Before
    public void startServer() {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens a screen as a feature row with onclick_type 1 does: the class named in the app's package, with string extras. */
    @SuppressWarnings("unchecked")
    private Activity open(String className, String... extras) throws Exception {
        // Extras must come as key and value pairs; each pair is added as a string extra.
        Intent intent = new Intent(app, Class.forName(app.getPackageName() + "." + className));
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // The class is resolved again from the intent's component, and setup() takes the activity
        // through create, start and resume.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static boolean loaded(Activity screen) {
        // A screen counts as loaded once its ll_loading view is gone.
        return screen.findViewById(R.id.ll_loading).getVisibility() == View.GONE;
    }

    private static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Header and footer positions are left out; with one header, six rows and one footer the
        // count is 8 and positions 1 to 6 are read.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // Each row is built fresh with no view to reuse, and the text of the given view id is
            // read from it.
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** A downloaded pack "i_j" as Ac_Update leaves it: the file and its memoryExist flag. */
    private void writePack(String pack, String... midsAndTexts) throws Exception {
        JSONArray messages = new JSONArray();
        // Arguments alternate mid and text, so ("101", "x") gives [{"mid":"101","msg":"x"}].
        for (int i = 0; i < midsAndTexts.length; i += 2) messages.put(new JSONObject().put("mid", midsAndTexts[i]).put("msg", midsAndTexts[i + 1]));
        Files.write(new File(app.getFilesDir(), pack + ".json").toPath(), new JSONObject().put("messages", messages).toString().getBytes(StandardCharsets.UTF_8));
        // The memoryExist flag is set next to the file, as a finished download leaves it.
        app.getSharedPreferences("memoryExist", 0).edit().putBoolean("memoryExist_" + pack, true).commit();
    }

    private JSONArray readPack(String pack) throws Exception {
        // Returns the messages array in the order the file stores it.
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), pack + ".json").toPath()), StandardCharsets.UTF_8)).getJSONArray("messages");
    }

    @Test
    public void occasionsListCategoriesWithTheirItemsAndAnItemOpensItsScreenOrToast() throws Exception {
        Activity occasions = open("Ac_Monasebat");
        AppRun.waitFor("the occasions are listed", () -> loaded(occasions));
        ListView list = (ListView) occasions.findViewById(R.id.listview_music);
        // categories by mcor, each followed by its items by mior
        assertEquals(Arrays.asList("ماه مبارک رمضان", "", "", "نوروز", "", ""), texts(list, R.id.mon_cat_title));
        // Row 2 is the first item under the first category.
        assertEquals("آهنگ های ماه رمضان", texts(list, R.id.mon_item_name).get(2));

        // Clicking the item's card starts Music with pid 1 and shprf ramadan.
        list.getAdapter().getView(2, null, list).findViewById(R.id.card_view).performClick();
        Intent music = shadowOf(occasions).getNextStartedActivity();
        assertEquals(Music.class.getName(), music.getComponent().getClassName());
        assertEquals("1", music.getStringExtra("pid"));
        assertEquals("ramadan", music.getStringExtra("shprf"));

        list.getAdapter().getView(5, null, list).findViewById(R.id.card_view).performClick();
        // The item at row 5 opens no screen and only shows a toast.
        assertEquals("نوروزتان پیروز", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void occasionsAreAskedOfTheServerOncePerDay() throws Exception {
        int before = AppRun.requestsTo(server, "/mons/getmons3.php");
        Activity first = open("Ac_Monasebat");
        AppRun.waitFor("the first opening shows the list", () -> loaded(first));
        // The answer is cached in the myMons preferences under mons.
        AppRun.waitFor("the list is cached", () -> app.getSharedPreferences("myMons", 0).contains("mons"));

        Activity second = open("Ac_Monasebat");
        AppRun.waitFor("the second opening shows the list", () -> loaded(second));
        // The adapter holds one entry beyond the six listed rows.
        assertEquals(6, ((ListView) second.findViewById(R.id.listview_music)).getAdapter().getCount() - 1);
        // The second opening made no request, so the cached list was used.
        assertEquals(1, AppRun.requestsTo(server, "/mons/getmons3.php") - before);

        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // A check day one before today makes the next opening ask again; with today as day 100 the
        // stored day is 99.
        app.getSharedPreferences("myMons", 0).edit().putInt("lastTime_checked", today - 1).commit();
        Activity nextDay = open("Ac_Monasebat");
        AppRun.waitFor("the next day's opening shows the list", () -> loaded(nextDay));
        assertEquals(2, AppRun.requestsTo(server, "/mons/getmons3.php") - before);
    }

    private Activity openRamadanMusic() throws Exception {
        // Extras as an occasion item passes them to Music.
        return open("Music", "shprf", "ramadan", "memr", "ramadan", "name", "آهنگ های ماه رمضان", "pid", "1",
                "img", "http://media.backend.example/mons/ramadan.jpg", "toshow", "آهنگ های ویژه", "aulnk", "0");
    }

    @Test
    public void musicPlaysPausesSeeksAndDownloadsAfterThePermissionIsGiven() throws Exception {
        String link = "http://music.app-backend.example/musics/files/ramadan-3.mp3";
        // The player can prepare the link only once its media info is registered, here with a
        // length of 60000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Music music = (Music) openRamadanMusic();
        AppRun.waitFor("the musics are listed", () -> loaded(music));
        ListView list = (ListView) music.findViewById(R.id.listview_music);
        // The list wraps its adapter for the header view, so it is unwrapped to reach MusicAdapter
        // and its players.
        MusicAdapter adapter = (MusicAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The first child after the header is the view of the first music row.
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("دعای افتتاح", ((TextView) row.findViewById(R.id.tv_music_name)).getText().toString());

        row.findViewById(R.id.music_play).performClick();
        // scrolled while it loads: the view now shows the second row, which the first row's player leaves alone
        adapter.getView(1, row, list);
        AppRun.waitFor("the first row streams", () -> adapter.players.get(0).isPlaying());
        // The reused view now shows row 1, so the first row's player leaves its seek bar hidden.
        assertEquals(View.GONE, row.findViewById(R.id.rel_seek).getVisibility());
        // Binding row 0 to the view again lets the pause and seek controls act on the first
        // player.
        adapter.getView(0, row, list);
        row.findViewById(R.id.music_pause).performClick();
        assertFalse(adapter.players.get(0).isPlaying());
        SeekBar seek = (SeekBar) row.findViewById(R.id.seekbar_music);
        seek.setProgress(50);
        // The seek runs on touch release; progress 50 gives 50 percent of 60000 ms, which is
        // 30000.
        shadowOf(seek).getOnTouchListener().onTouch(seek, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppRun.waitFor("the player seeks to the middle", () -> adapter.players.get(0).getCurrentPosition() == 30000);
        // Progress 99 seeks to 59400 ms, so playing again soon reaches the end.
        seek.setProgress(99);
        shadowOf(seek).getOnTouchListener().onTouch(seek, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        row.findViewById(R.id.music_play).performClick();
        AppRun.waitFor("the track plays to its end", () -> !adapter.players.get(0).isPlaying());
        // Play after the end starts the track again.
        row.findViewById(R.id.music_play).performClick();
        AppRun.waitFor("the ended track plays again", () -> adapter.players.get(0).isPlaying());

        row.findViewById(R.id.music_download).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(music).getLastRequestedPermission();
        // Without the storage permission the first download click only requests it, with request
        // code 50.
        assertEquals(50, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the same click saves the track under Papillon/ramadan in
        // external storage.
        row.findViewById(R.id.music_download).performClick();
        File file = new File(Environment.getExternalStorageDirectory(), "Papillon/ramadan/ramadan-3.mp3");
        AppRun.waitFor("the download is marked", () -> app.getSharedPreferences("musicsPref", 0).getBoolean("ramadan_dled_13", false));
        // The saved file holds what the server sent for that link.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("ramadan-3.mp3"));
    }

    @Test
    public void musicIsListedByOrdAndTheSameListIsShownOffline() throws Exception {
        Activity online = openRamadanMusic();
        AppRun.waitFor("the musics are listed", () -> loaded(online));
        List<String> byOrd = Arrays.asList("دعای افتتاح", "ربنا", "مناجات سحر"); // ord 1, 2, 10; the server sends 2, 10, 1
        assertEquals(byOrd, texts((ListView) online.findViewById(R.id.listview_music), R.id.tv_music_name));
        // The sorted list is cached in musicsPref under ramadan_saved.
        AppRun.waitFor("the list is cached", () -> app.getSharedPreferences("musicsPref", 0).contains("ramadan_saved"));

        // With no active network the screen lists the cache, in the same order and with no
        // request.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        int before = AppRun.requestsTo(server, "/musics/getmusics.php");
        Activity offline = openRamadanMusic();
        AppRun.waitFor("the cached musics are listed", () -> loaded(offline));
        assertEquals(byOrd, texts((ListView) offline.findViewById(R.id.listview_music), R.id.tv_music_name));
        assertEquals(before, AppRun.requestsTo(server, "/musics/getmusics.php"));
    }

    @Test
    public void ramadanListsTheServersMessagesUnderItsHeader() throws Exception {
        Activity ramadan = open("Ac_Ramadan");
        AppRun.waitFor("the messages are listed", () -> loaded(ramadan));
        ListView list = (ListView) ramadan.findViewById(R.id.listview_music);
        // The list has one header, which holds tv_header_music.
        assertEquals(1, list.getHeaderViewsCount());
        assertTrue(ramadan.findViewById(R.id.tv_header_music) != null);
        // Position 3 counts the header, so it is the third message.
        assertEquals("سحرهای رمضان را با یاد خدا آغاز کنیم.", list.getAdapter().getItem(3));
        // The back button finishes the screen.
        ramadan.findViewById(R.id.rel_back).performClick();
        assertTrue(ramadan.isFinishing());
    }

    private static int rowOf(ListView list, String name) {
        // Returns the adapter position, header included, of the row whose text1 equals the name,
        // or -1 when no row does, so callers can pass it straight to getView.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(name)) return i;
        }
        return -1;
    }

    private static String countShown(ListView list, String name) {
        View row = list.getAdapter().getView(rowOf(list, name), null, list);
        // text2 of the row shows its new-message count.
        return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void updateDownloadsTheNewMessagesOfEveryCategoryIntoItsPack() throws Exception {
        // The local pack has one message, and the server has four for this category, so three are
        // new.
        writePack("0_0", "101", "دلم برایت تنگ شده، مثل آسمان برای باران.");
        Activity update = open("Ac_Update");
        ListView list = (ListView) update.findViewById(R.id.listview_update);
        AppRun.waitFor("the updated categories are listed", () -> list.getAdapter() != null);
        assertEquals("3 پیامک جدید", countShown(list, "دلتنگی"));

        // The update-all button asks for confirmation first.
        update.findViewById(R.id.rel_update_subcat).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each category leaves the list once updated, until only the headers remain.
        AppRun.waitFor("every category is updated", () -> list.getAdapter().getCount() == list.getHeaderViewsCount());

        // The pack keeps its message first and appends the downloaded ones, ending with mid 122.
        JSONArray pack = readPack("0_0");
        assertEquals(4, pack.length());
        assertEquals("101", pack.getJSONObject(0).getString("mid"));
        assertEquals("122", pack.getJSONObject(3).getString("mid"));
        // The updates preferences store the new total under sms_0_0.
        assertEquals(4, app.getSharedPreferences("updates", 0).getInt("sms_0_0", 0));
    }

    @Test
    public void onlyCategoriesWithFewerMessagesThanTheServerAreOffered() throws Exception {
        writePack("0_0", "101", "a", "102", "b", "103", "c", "122", "d"); // as many as the server
        writePack("0_1", "104", "a", "105", "b", "106", "c", "123", "d", "999", "e"); // more
        writePack("1_0", "107", "a"); // fewer: 3 on the server
        Activity update = open("Ac_Update");
        ListView list = (ListView) update.findViewById(R.id.listview_update);
        AppRun.waitFor("the updated categories are listed", () -> list.getAdapter() != null);
        // Categories holding as many messages as the server or more are not listed.
        assertEquals(-1, rowOf(list, "دلتنگی"));
        assertEquals(-1, rowOf(list, "ابراز علاقه"));
        // One local message against three on the server shows two new.
        assertEquals("2 پیامک جدید", countShown(list, "تولد"));

        // a row downloads its own category only
        list.getAdapter().getView(rowOf(list, "تولد"), null, list).performClick();
        // The clicked category leaves the list and its pack grows to three.
        AppRun.waitFor("the category leaves the list", () -> rowOf(list, "تولد") == -1);
        assertEquals(3, readPack("1_0").length());
        // Other categories stay listed.
        assertTrue(rowOf(list, "نوروز") != -1);
    }

    @Test
    public void favouritesListTheFlaggedMessagesOfThePacksAndSpecialPages() throws Exception {
        writePack("0_0", "101", "پیام نشان شده", "102", "پیام نشان شده و پاک شده", "103", "پیام دیگر");
        // Entries 101 and 102 differ only in d1, and the deleted one is left out of the
        // favourites.
        app.getSharedPreferences("smsProperties", 0).edit().putString("101", "f1_d0_n0_r1")
                .putString("102", "f1_d1_n0_r1").putString("sp_7", "f1_d0_n0_r0").commit();
        // Entry sp_7 in smsProperties refers to the message with sid 7 in special_page1.json.
        JSONArray special = new JSONArray().put(new JSONObject().put("sid", "7").put("message", "پیام ویژه نشان شده"));
        Files.write(new File(app.getFilesDir(), "special_page1.json").toPath(),
                new JSONObject().put("specialMessages", special).toString().getBytes(StandardCharsets.UTF_8));
        // a pack flagged as downloaded whose file is gone
        app.getSharedPreferences("memoryExist", 0).edit().putBoolean("memoryExist_9_9", true).commit();

        Activity favs = open("Ac_Favs");
        ListView list = (ListView) favs.findViewById(R.id.listview_favs);
        AppRun.waitFor("the favourites are listed", () -> list.getAdapter() != null);
        // The missing pack file gives the toast R Error and is skipped.
        assertEquals("R Error", ShadowToast.getTextOfLatestToast());
        // Pack messages come before special ones, two rows in all.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("پیام نشان شده", list.getAdapter().getItem(0));
        assertEquals("پیام ویژه نشان شده", list.getAdapter().getItem(1));
        favs.findViewById(R.id.rel_back).performClick();
        assertTrue(favs.isFinishing());
    }

    /** Plays the store's payment screen: it answers what the store stand-in says. */
    private static void payScreenAnswers(Activity premium) throws Exception {
        // The next activity started for a result must be aimed at the store package.
        ShadowActivity.IntentForResult asked = shadowOf(premium).getNextStartedActivityForResult();
        assertEquals(BazaarStore.PACKAGE, asked.intent.getPackage());
        Intent paid = BazaarStore.pay(premium, asked.intent);
        // pay returns a result intent or null; null is answered as RESULT_CANCELED.
        shadowOf(premium).receiveResult(asked.intent, paid != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, paid);
        // AppRun.run(100) follows the delivered result before the caller makes its checks.
        AppRun.run(100);
    }

    @Test
    public void premiumIsGrantedOnlyByACompletedPurchase() throws Exception {
        // without the store app: the code's own fallback, a toast and the store's page
        Activity noStore = open("Ac_Premium");
        assertEquals("برای دسترسی به این قسمت باید برنامه بازار در گوشی شما نصب شده باشد", ShadowToast.getTextOfLatestToast());
        // The fallback opens the store's web page with a view intent.
        assertEquals("http://cafebazaar.ir/", shadowOf(noStore).getNextStartedActivity().getDataString());

        PackageInfo store = new PackageInfo();
        store.packageName = BazaarStore.PACKAGE;
        // Registering a package with the store's name makes the store app count as installed.
        shadowOf(app.getPackageManager()).installPackage(store);
        Activity premium = open("Ac_Premium");
        AppRun.run(200);
        // A user with no purchase sees the notPremium view and not the member view.
        assertEquals(View.VISIBLE, premium.findViewById(R.id.notPremium).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.rel_prMember).getVisibility());

        premium.findViewById(R.id.rel_pr_1).performClick();
        payScreenAnswers(premium); // unpaid
        // With no payment armed, the store cancels and premium stays off.
        assertFalse(Ac_Splash.isPremium(app));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.notPremium).getVisibility());

        // willPay arms the store to complete the purchase of smspr_2.
        BazaarStore.willPay(app, "smspr_2");
        premium.findViewById(R.id.rel_pr_2).performClick();
        payScreenAnswers(premium);
        assertTrue(Ac_Splash.isPremium(app));
        // The purchased SKU is saved in UI_Properties under isPremium_SKU and the member view is
        // shown.
        assertEquals("smspr_2", app.getSharedPreferences("UI_Properties", 0).getString("isPremium_SKU", ""));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.rel_prMember).getVisibility());
    }
}
