/*
 * Tests the older screens Page1, Page2 and Page2_Special under Robolectric. Each test first writes
 * the shared preferences that steer a screen's start-up checks, then opens the screen by
 * reflection from its class name against a server started afresh in start. It waits through AppRun
 * until lists have adapters and loading dialogs are closed, then clicks views and asserts on list
 * rows, titles, started intents, stored preferences, saved files and the records the server
 * backend keeps. Preferences are always written before the screen is opened, so the screen sees
 * them when it starts.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The older screens (Page1, Page2, Page2_Special), opened by class name as a feature row opens them. */
@RunWith(RobolectricTestRunner.class)
public class OldPagesTest {

    /**
     * Started again before every test; tests read its backend records, such as installs, and count
     * requests to it through AppRun.requestsTo.
     */
    private StandInServer server;
    private Context app;

    /**
     * Runs before each test, so every test gets its own server and the application context used
     * for preferences, intents and file paths.
     */
    @Before
    public void start() {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** As Frag_SavedOnes.openActivity does for onclick_type 1: the class named relative to the package. */
    private <T extends Activity> T open(String className, Intent extras) throws Exception {
        // The cast is not checked here, so the class name must name an activity of the type the
        // caller assigns the result to.
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(app.getPackageName() + "." + className);
        // The extras are copied into an intent aimed at the class itself, and setup() takes the
        // activity through create, start and resume before it is returned.
        T activity = Robolectric.buildActivity(type, new Intent(app, type).putExtras(extras)).setup().get();
        AppRun.run(100);
        return activity;
    }

    private Page1 openPage1() throws Exception {
        // not the first start, help seen, this week's category check done
        prefs("firstTime").edit().putBoolean("isItF", false).putBoolean("updated154", false).putBoolean("showedHelp", false).commit();
        prefs("lastTime_checked").edit().putInt("lastTime_checked_cats", Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)).commit();
        return open("Page1", new Intent());
    }

    /**
     * The extras carry the category's group and child positions and its display name; the wait
     * ends only when the list has an adapter and both the progress dialog and any download dialog
     * are closed.
     */
    private Page2 openPage2(int group, int child, String name) throws Exception {
        Page2 page = open("Page2", new Intent().putExtra("groupNumber", group).putExtra("childNumber", child).putExtra("itemName", name));
        // downloadDialog is null when no download was started, and the null test lets the wait end
        // in that case.
        AppRun.waitFor(() -> page.messageList.getAdapter() != null && !page.progressDialog.isShowing()
                && (page.downloadDialog == null || !page.downloadDialog.isShowing()));
        return page;
    }

    /**
     * Same wait as openPage2, but against this screen's loadingDialog.
     */
    private Page2_Special openSpecial() throws Exception {
        Page2_Special page = open("Page2_Special", new Intent());
        AppRun.waitFor(() -> page.messageList.getAdapter() != null && !page.progressDialog.isShowing()
                && (page.loadingDialog == null || !page.loadingDialog.isShowing()));
        return page;
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }

    /** The texts of the message rows the list shows (the header is not a row). */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // Adapter positions include the header views, so the loop starts after them; with one
        // header and three messages the count is 4 and positions 1 to 3 are read, and each item is
        // cast to String because the items are the message texts.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) texts.add((String) list.getAdapter().getItem(i));
        return texts;
    }

    private static View row(ListView list, int i) {
        // The index is counted from the first message, so the header count is added; row(list, 0)
        // is the first message, not the header.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    // Page1

    @Test
    public void page1ListsTheGroupsAndOpensACategoryInPage2() throws Exception {
        Page1 page = openPage1();
        ExpandableListView groups = page.findViewById(R.id.exListviewCats);
        // The expandable list shows four groups, the first taken from its title text.
        assertEquals(4, groups.getExpandableListAdapter().getGroupCount());
        assertEquals("عاشقانه", groups.getExpandableListAdapter().getGroup(0));

        groups.expandGroup(0);
        // getChildView builds the row for group 0, child 1 directly from the adapter, so clicking
        // it runs the same listener a tap on the shown row would.
        View child = groups.getExpandableListAdapter().getChildView(0, 1, false, null, groups);
        assertEquals("ابراز علاقه", ((TextView) child.findViewById(android.R.id.text1)).getText().toString());
        child.performClick();
        // The click must start Page2 with the group and child positions and the row's text as
        // itemName.
        Intent opened = AppRun.nextStarted();
        assertEquals(Page2.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("groupNumber", -1));
        assertEquals(1, opened.getIntExtra("childNumber", -1));
        assertEquals("ابراز علاقه", opened.getStringExtra("itemName"));
    }

    @Test
    public void page1OpensTheUsersSentMessages() throws Exception {
        Page1 page = openPage1();
        // The sent-messages row starts Page2_Special instead of a category list.
        page.findViewById(R.id.rel_ersali).performClick();
        assertEquals(Page2_Special.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theFirstStartOfPage1ReportsTheInstallWelcomesAndTheUpdateButtonOpensTheUpdateCheck() throws Exception {
        // The install count is taken first, so the new record is found at index installs whatever
        // earlier tests or the server's own data left.
        int installs = server.backend.installs.size();
        // Opened without the preferences openPage1 writes, so this counts as the first start.
        Page1 page = open("Page1", new Intent());
        AppRun.waitFor(() -> server.backend.installs.size() > installs);
        // The install report carries state new and version code 154.
        assertEquals("new", server.backend.installs.get(installs).get("state"));
        assertEquals("154", server.backend.installs.get(installs).get("version_code"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof Page1.WelcomeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Besides the welcome dialog, the first start also starts the Help screen.
        assertEquals(app.getPackageName() + ".Help", AppRun.nextStarted().getComponent().getClassName());

        page.findViewById(R.id.rel_page1_update).performClick();
        // The update button starts Ac_Update.
        assertEquals(app.getPackageName() + ".Ac_Update", AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theWeeklyCheckNotifiesOfNewCategoriesAndPage1ShowsThemNextTime() throws Exception {
        // The first-start flags are cleared but lastTime_checked_cats is not written, so the
        // weekly category check runs on this opening.
        prefs("firstTime").edit().putBoolean("isItF", false).putBoolean("updated154", false).putBoolean("showedHelp", false).commit();
        open("Page1", new Intent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check posts notification id 22 and a toast naming the added categories.
        AppRun.waitFor(() -> shadowOf(notifications).getNotification(22) != null);
        assertTrue(ShadowToast.showedToast("دسته بندی های صبح بخیر به برنامه اضافه شدند"));

        Page1 again = open("Page1", new Intent());
        ExpandableListView groups = again.findViewById(R.id.exListviewCats);
        // On the next opening group 3 has two children, the added category at index 1.
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(3));
        assertEquals("صبح بخیر", groups.getExpandableListAdapter().getChild(3, 1));
    }

    @Test
    public void backOnPage1AsksAndExitsThroughTheLauncher() throws Exception {
        Page1 page = openPage1();
        // Back does not close the page at once but shows the exit confirmation.
        page.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("خروج از برنامه", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
        Intent exit = AppRun.nextStarted();
        // The positive button starts Blk with the boolean extra exit set to true and finishes
        // Page1.
        assertEquals(Blk.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exit", false));
        assertTrue(page.isFinishing());
    }

    // Page2

    @Test
    public void page2ListsACategoryWithStarDeletedAndReadFilters() throws Exception {
        // this hour's check is done: the bundled messages only
        Calendar now = Calendar.getInstance();
        // The value is the day of the year and the hour joined by a comma, such as "45,9", under a
        // key that holds group 0 and child 1.
        prefs("lastTime_checked").edit().putString("lastTime_checked_0_1_starNum", now.get(Calendar.DAY_OF_YEAR) + "," + now.get(Calendar.HOUR_OF_DAY)).commit();
        Page2 page = openPage2(0, 1, "ابراز علاقه");
        ListView list = page.messageList;
        // The title ends with the number of listed messages in Persian digits: two here, and one
        // once a row is marked read.
        assertEquals("ابراز علاقه (۲)", page.titleText.getText().toString());
        String first = rows(list).get(0), second = rows(list).get(1);

        row(list, 0).findViewById(R.id.tv_row_star).performClick();
        row(list, 1).findViewById(R.id.tv_row_read).performClick();
        // The row marked read leaves the main list and the starred row stays.
        assertEquals(List.of(first), rows(list));
        assertEquals("ابراز علاقه (۱)", page.titleText.getText().toString());
        row(list, 0).findViewById(R.id.tv_row_delete).performClick();
        // Deleting the last row leaves the main list empty.
        assertEquals(List.of(), rows(list));

        // The top bars filter by state: read shows the second message, star shows nothing, and
        // deleted shows the first, each with the sorted layer made visible.
        page.findViewById(R.id.rel_readTop).performClick();
        assertEquals(List.of(second), rows(list));
        page.findViewById(R.id.rel_starTop).performClick();
        assertEquals(List.of(), rows(list)); // a deleted message is only in the deleted list
        page.findViewById(R.id.rel_garbageTop).performClick();
        assertEquals(List.of(first), rows(list));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rel_sortedLayer).getVisibility());

        page.onBackPressed();
        // Back while a filter is shown hides the sorted layer and returns to the main list, which
        // is empty.
        AppRun.waitFor(() -> page.findViewById(R.id.rel_sortedLayer).getVisibility() == View.GONE);
        assertEquals(List.of(), rows(list));

        // sorting by stars swaps the header for the sorted bar
        page.findViewById(R.id.rel_stars_normal).performClick();
        AppRun.waitFor(() -> page.findViewById(R.id.rel_sorted_stars).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.rel_Header_normal).getVisibility());
    }

    @Test
    public void page2DownloadsTheCategorysNewMessagesToItsFile() throws Exception {
        // Requests are counted from here, so exactly one download per opening is checked.
        int before = AppRun.requestsTo(server, "/apps/smsbank/sms/get_sms.php");
        Page2 page = openPage2(0, 0, "دلتنگی");
        assertEquals(4, rows(page.messageList).size());
        // After the download the list holds four messages.
        assertEquals("هر شب ستاره ها را می شمارم تا به تو برسم.", rows(page.messageList).get(2));
        assertEquals(1, AppRun.requestsTo(server, "/apps/smsbank/sms/get_sms.php") - before);
        // The download sets the memoryExist_0_0 flag and saves the messages in 0_0.json under the
        // files directory, named by group and child.
        assertTrue(prefs("memoryExist").getBoolean("memoryExist_0_0", false));
        assertTrue(new String(Files.readAllBytes(new File(page.getFilesDir(), "0_0.json").toPath()), "UTF-8").contains("کاش می شد دلتنگی را هم پست کرد."));

        // the next visit reads the file
        assertEquals(4, rows(openPage2(0, 0, "دلتنگی").messageList).size());
    }

    // Page2_Special

    @Test
    public void page2SpecialDownloadsTheSentMessagesInPagesOfTheDownloadLimitNewestPageFirst() throws Exception {
        // downloadLimit_sp sets the page size to 5 messages.
        prefs("UI_Properties").edit().putInt("downloadLimit_sp", 5).commit();
        Page2_Special page = openSpecial();
        SharedPreferences memory = prefs("memoryExist");
        int total = memory.getInt("memoryExist_special_total", 0), pages = memory.getInt("memoryExist_special_pageNumbers", 0);
        assertTrue(total >= 12);
        // The page count is total divided by 5 rounded up; with 12 messages (12 + 4) / 5 = 3 pages
        // and the last page holds 12 - 5 * 2 = 2.
        assertEquals((total + 4) / 5, pages);
        assertEquals(total - 5 * (pages - 1), memory.getInt("memoryExist_special_lastPageSize", 0));
        // The first page shown is the newest one, the last stored page with lastPageSize rows, and
        // it is labelled page one.
        assertEquals(total - 5 * (pages - 1), rows(page.messageList).size());
        assertTrue(rows(page.messageList).contains("صبح یعنی یک فرصت تازه."));
        TextView number = page.findViewById(R.id.tv_pageNumber_f);
        assertEquals("۱", number.getText().toString());

        page.findViewById(R.id.rel_nextPage_f).performClick();
        // Next moves currentPage down to pages - 1, a full page of five, labelled two.
        AppRun.waitFor(() -> page.currentPage == pages - 1 && !page.progressDialog.isShowing());
        assertEquals(5, rows(page.messageList).size());
        assertEquals("۲", number.getText().toString());
        page.findViewById(R.id.rel_prePage).performClick();
        // Previous returns to currentPage pages; previous again on the first page only shows a
        // toast.
        AppRun.waitFor(() -> page.currentPage == pages && !page.progressDialog.isShowing());
        assertEquals("۱", number.getText().toString());
        page.findViewById(R.id.rel_prePage).performClick();
        assertTrue(ShadowToast.showedToast("این صفحه اول است"));
    }

    @Test
    public void page2SpecialListsTheSentMessagesOfOneCategory() throws Exception {
        Page2_Special page = openSpecial();
        // The category button shows the spinner, and selecting position 3 reloads the list with
        // that category's title.
        page.findViewById(R.id.rel_cats).performClick();
        Spinner categories = page.findViewById(R.id.spinner_cats);
        categories.setSelection(3);
        AppRun.waitFor(() -> page.titleText.getText().toString().startsWith("خنده و سرگرمی") && !page.progressDialog.isShowing());
        assertTrue(rows(page.messageList).contains("گوشی ام را شارژ کردم، خودم هنوز خالی ام!"));
        // The set drops duplicate subjects, so a one-element list means every row has subject 2.
        assertEquals(List.of("2"), new ArrayList<>(new HashSet<>(page.messageSubjects)));

        // The small back button returns to the list of all sent messages.
        page.findViewById(R.id.rel_smallBack_choosecats).performClick();
        AppRun.waitFor(() -> page.titleText.getText().toString().startsWith("پیامک های ارسالی شما") && !page.progressDialog.isShowing());
    }

    @Test
    public void page2SpecialSearchesBySender() throws Exception {
        Page2_Special page = openSpecial();
        page.findViewById(R.id.rel_searchSender).performClick();
        ((TextView) page.findViewById(R.id.searchInput_SPp)).setText("علی");
        page.findViewById(R.id.rel_searchButtonn).performClick();
        AppRun.waitFor(() -> page.titleText.getText().toString().startsWith("نتایج جستجو") && !page.progressDialog.isShowing());
        assertTrue(page.messageNames.size() >= 4);
        // Every result has the same sender label, and the row view shows it in tv_row_name.
        assertEquals(List.of("ارسال کننده : علی"), new ArrayList<>(new HashSet<>(page.messageNames)));
        assertEquals("ارسال کننده : علی", ((TextView) row(page.messageList, 0).findViewById(R.id.tv_row_name)).getText().toString());
    }

    @Test
    public void likesAreSentOnLeavingAndTheNextVisitCountsTheNewOnes() throws Exception {
        Page2_Special page = openSpecial();
        // likesMap is keyed by "sp_" and the message's sid.
        int before = (Integer) page.likesMap.get("sp_204");
        // Starring the row records f1 in smsProperties under sp_204.
        row(page.messageList, rows(page.messageList).indexOf("رفیق خوب، گنج است. #دوستی")).findViewById(R.id.tv_row_star).performClick();
        assertTrue(prefs("smsProperties").getString("sp_204", "").contains("f1"));
        page.onBackPressed();
        // Leaving the page sends the like; the wait ends when the pending like_204 entry is
        // removed from the updates preferences.
        AppRun.waitFor(() -> !prefs("updates").contains("like_204"));

        // another user likes a message; an hour later the counts are asked again
        server.backend.like("u1003", "210");
        // Clearing lastTime_checked makes the next opening ask the server for the counts again.
        prefs("lastTime_checked").edit().clear().commit();
        Page2_Special again = openSpecial();
        // The recounted likes for sid 204 include this user's own like.
        assertEquals(before + 1, again.likesMap.get("sp_204"));
        again.findViewById(R.id.rel_likess).performClick();
        List<String> byLikes = rows(again.messageList);
        for (int i = 1; i < byLikes.size(); i++) {
            // Sorted by likes, each message has at least as many likes as the next, counted
            // through Page2_Special.count over messageSids.
            assertTrue(Page2_Special.count(again.likesMap, again.messageSids.get(i - 1)) >= Page2_Special.count(again.likesMap, again.messageSids.get(i)));
        }
        again.findViewById(R.id.rel_smallBack_likes).performClick();
        // The new-likes filter shows only the message liked by the other user.
        again.findViewById(R.id.rel_newlikes).performClick();
        assertEquals(List.of("دوستی یعنی همین که هستی."), rows(again.messageList));
    }

    // the settings of the older version

    @Test
    public void theOldSettingsAreReadBack() throws Exception {
        // The older setting keys: reshaped text, a title size of 24, a message size of 22, blue
        // for every font and sorting method 1.
        prefs("UI_Properties").edit().putBoolean("reshape", true).putInt("fontSize_def20", 24).putInt("messageFontSize", 22)
                .putInt("allFontsColor", Color.BLUE).putInt("page1SortingMethod", 1).commit();
        // Sizes are stored in sp and getTextSize returns pixels, so they are multiplied by
        // scaledDensity; 24 sp at a density of 1.5 gives 36 px.
        float sp = app.getResources().getDisplayMetrics().scaledDensity;
        Page1 page = openPage1();
        TextView title = page.findViewById(R.id.tv_title);
        // With reshape set, texts pass through TextFixer.fix before they are shown.
        assertEquals(TextFixer.fix("دسته بندی پیامک ها"), title.getText().toString());
        assertEquals(24 * sp, title.getTextSize(), 0.1);
        ListView flat = page.findViewById(R.id.listview_cats);
        // Sorting method 1 hides the expandable list and shows a flat list of 6 categories.
        assertEquals(View.GONE, page.findViewById(R.id.exListviewCats).getVisibility());
        assertEquals(6, flat.getAdapter().getCount());
        TextView birthday = flat.getAdapter().getView(2, null, flat).findViewById(android.R.id.text1);
        assertEquals(TextFixer.fix("تولد"), birthday.getText().toString());
        assertEquals(Color.BLUE, birthday.getCurrentTextColor());
        // Clicking flat position 2 opens group 1, child 0 in Page2.
        flat.performItemClick(null, 2, 2);
        Intent opened = AppRun.nextStarted();
        assertEquals(1, opened.getIntExtra("groupNumber", -1));
        assertEquals(0, opened.getIntExtra("childNumber", -1));

        Calendar now = Calendar.getInstance();
        // Marks this hour's check for group 1, child 0 as done, so Page2 lists the bundled
        // messages only.
        prefs("lastTime_checked").edit().putString("lastTime_checked_1_0_starNum", now.get(Calendar.DAY_OF_YEAR) + "," + now.get(Calendar.HOUR_OF_DAY)).commit();
        Page2 messages = openPage2(1, 0, "تولد");
        TextView text = row(messages.messageList, 0).findViewById(R.id.tv_row_message);
        assertEquals(22 * sp, text.getTextSize(), 0.1);
        assertEquals(Color.BLUE, text.getCurrentTextColor());
    }
}
