/*
 * Robolectric tests of the main page's saved-texts tab. Each test starts the server through
 * StandInServer.start(), launches the app with AppRun and opens the tab through savedTab. It then
 * drives the tab's ListView with clicks, scrolls and pulls, and checks what the list, the dialogs,
 * the started intents and the server record. savedTab clears the started-activity queue and the
 * ShadowDialog record before returning, so later checks see only what the test itself causes. The
 * tests that like a post or cut the network restore the server in a finally block.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.oblavio.sdk.BannerAdView;

import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_SearchOffline;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Sendsms;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SavedTabTest {

    /** Starts the app, clicks the Saved tab and returns its list once the tab has loaded. */
    private static ListView savedTab(AppRun app) throws Exception {
        // a person's finger puts the screen in touch mode, where a list selects no row by itself
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // the main page with its tabs built (the latest-posts tab may still be loading)
        Activity mainPage = app.launch(current -> current instanceof Ac_MP
                && ((TabLayout) current.findViewById(R.id.tabs)).getTabCount() > 0, 60000);
        // The tab order comes from the server, so the wanted tab is found by its label below
        // rather than by a fixed position.
        TabLayout tabs = (TabLayout) mainPage.findViewById(R.id.tabs);
        // The TabLayout's first child is the strip holding one view per tab, in tab order, so
        // child i of the strip is the view a finger taps for tab i.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // If no tab has this label nothing is clicked, and the poll below ends after its 300
            // passes with a null list.
            if ("بانک پیامک".contentEquals(tabs.getTabAt(i).getText())) strip.getChildAt(i).performClick();
        }
        // Polls up to 300 times with 50 ms of run time each, about 15 seconds, until a list exists
        // and has laid out at least one row; on timeout it returns whatever was last found, which
        // may be null or empty.
        ListView list = null;
        for (int i = 0; i < 300 && (list == null || list.getChildCount() == 0); i++) {
            AppRun.run(50);
            // The tab's fragment exists only after the click, so the fragment manager is searched
            // again on every pass; a later match overwrites an earlier one.
            for (Fragment f : ((Ac_MP) mainPage).getSupportFragmentManager().getFragments()) {
                if (f instanceof Frag_SavedOnes && f.getView() != null) list = (ListView) f.getView().findViewById(R.id.listview);
            }
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The loop above empties the queue of activities started while the app loaded, so
        // AppRun.nextStarted in a test returns only what its own clicks start. Resetting
        // ShadowDialog does the same for dialogs, which shown relies on.
        ShadowDialog.reset();
        return list;
    }

    /**
     * Depth-first, pre-order search that returns the first view the predicate accepts, or null.
     * Used where the wanted view is matched by its type rather than its text, as with the ad
     * banner.
     */
    private static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing the text, as a finger would: the nearest clickable view around it. */
    private static void click(View root, String text) throws Exception {
        // AppRun.find gives the view holding the text, which is often a plain TextView; the loop
        // below climbs its parents to the first one with a click listener, as a tap on the text
        // would reach it.
        View view = AppRun.find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // 300 ms of run time lets the effects of the click, such as an expanded row, a started
        // activity, a dialog or a toast, happen before the caller checks them.
        AppRun.run(300);
    }

    /** Waits for the text to show in the view, as the server's rows arrive after the tab. */
    private static TextView waitForText(View root, String text) throws Exception {
        // Polls up to 200 times 50 ms and then looks once more, so the result is null if the text
        // never appeared.
        for (int i = 0; i < 200 && AppRun.find(root, text) == null; i++) AppRun.run(50);
        return AppRun.find(root, text);
    }

    /**
     * Returns the first dialog in the ShadowDialog record that is of the given type and still
     * showing; dismissed ones are passed over, and if none matches the test fails with the type's
     * name.
     */
    private static Dialog shown(Class<? extends Dialog> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) return dialog;
        }
        throw new AssertionError("no " + type.getSimpleName() + " is shown");
    }

    @Test
    public void aCategoryOpensItsSubCategoriesAndOneOfThemListsItsTextsWithTheirCounts() throws Exception {
        // Before the app starts, user u1002 likes post 122 on the server, so the like count the
        // category screen stores for 122 is 1.
        StandInServer.start().backend.like("u1002", "122");
        // The steps run in their own method so the finally block restores the server even when an
        // assertion fails.
        try {
            categoryToItsTexts();
        } finally {
            // the next start begins again from the seed, without this like
            StandInServer.start().stop();
            StandInServer.start();
        }
    }

    private static void categoryToItsTexts() throws Exception {
        AppRun app = new AppRun();
        ListView list = savedTab(app);
        // The subcategory is already a row of the list but is hidden until its parent category is
        // opened.
        assertFalse(AppRun.find(list, "دلتنگی").isShown());

        // Clicking the category opens it in place, so its subcategories show in the same list
        // without a new screen.
        click(list, "عاشقانه");
        assertTrue(AppRun.find(list, "دلتنگی").isShown());
        assertTrue(AppRun.find(list, "ابراز علاقه").isShown());

        click(list, "دلتنگی");
        // follow waits up to 20 seconds for the category screen whose loading view has gone, which
        // means its texts have arrived.
        Activity byCat = app.follow(current -> current instanceof Ac_PostList_ByCat
                && current.findViewById(R.id.ll_loading).getVisibility() == View.GONE, 20000);
        // The title shows the subcategory name followed by its number of texts in Persian digits.
        assertEquals("دلتنگی (۴)", ((TextView) byCat.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(AppRun.find(byCat.findViewById(R.id.recyclerview), "کاش می شد دلتنگی را هم پست کرد.") != null);
        // the screen asks the server for the texts' like counts and keeps them
        SharedPreferences likes = byCat.getSharedPreferences("fnum", Context.MODE_PRIVATE);
        // The count is stored under the post id once the server replies, so it is polled for up to
        // 5 seconds; 0 is the default and means it is not stored yet.
        for (int i = 0; i < 100 && likes.getInt("122", 0) == 0; i++) AppRun.run(50);
        assertEquals(1, likes.getInt("122", 0));
    }

    @Test
    public void theSavedTextsArePagedTwentyAtATimeAsTheListScrolls() throws Exception {
        StandInServer.start();
        ListView list = savedTab(new AppRun());
        // One extra row above the texts plus the first page of 20.
        assertEquals(1 + 20, list.getCount());

        // A scroll to the end asks for the next page; the bank holds 24 texts, so that page adds
        // only 4.
        scrollToTheEnd(list);
        // Polls up to 5 seconds for the second page, stopping as soon as the 4 texts are in.
        for (int i = 0; i < 100 && list.getCount() < 1 + 24; i++) AppRun.run(50);

        assertEquals(1 + 24, list.getCount());
        // the oldest text of the bank comes last
        list.setSelection(24);
        // After selecting position 24, the last of the 25 rows, the list needs run time to lay
        // that row out before its text can be found among the children.
        AppRun.run(200);
        assertTrue(AppRun.find(list, "دلم برایت تنگ شده، مثل آسمان برای باران.") != null);

        // past the end nothing more comes; a pull to refresh starts again from the first page
        scrollToTheEnd(list);
        AppRun.run(500);
        // The list's parent is the SwipeRefreshLayout, and a pull on it reloads the first page, so
        // the count drops from 25 back to 21.
        AppRun.pullToRefresh((SwipeRefreshLayout) list.getParent());
        // waitFor polls until the refresh has replaced the 24 texts with the first 20.
        AppRun.waitFor(() -> list.getCount() == 1 + 20);
        scrollToTheEnd(list);
        // Paging works again after the refresh: the scroll to the end loads the last 4 texts a
        // second time.
        for (int i = 0; i < 100 && list.getCount() < 1 + 24; i++) AppRun.run(50);
        assertEquals(1 + 24, list.getCount());
    }

    /**
     * Selects the last row so it is on screen, then sends one gesture through the middle of the
     * list: down, a move 200 px up, and up, as a finger dragging the list would.
     */
    private static void scrollToTheEnd(ListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        AppRun.run(200);
        // The three events share the down time t, and their event times are 50 ms apart, so
        // MotionEvent.obtain builds them as one gesture.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 200, 0));
    }

    @Test
    public void theServersRowsShowAboveAndBelowTheCategoriesWithTheAdRow() throws Exception {
        // The server's rows arrive after the tab has loaded, so each label below is waited for
        // with waitForText before its visibility is checked.
        StandInServer server = StandInServer.start();
        ListView list = savedTab(new AppRun());
        for (String text : new String[]{"پیامک های تولد", "جستجو در پیامک های ذخیره شده", "سایت پاپیون",
                "به پاپیون امتیاز دهید", "پاپیون در بازار", "ورود یا ثبت نام", "پیامک خود را بفرستید"}) {
            assertTrue(text, waitForText(list, text).isShown());
        }
        // The server records each request as method plus host and path; this one is the
        // rows-and-items call with the path values the app sends.
        assertTrue(server.requests.contains("GET api.app.example/410/op/rows-and-items/1/450"));
        // The banner is found by its class, since it has no text of its own, and is polled for up
        // to 10 seconds because it shows only after its ad loads.
        View ad = find(list, v -> v instanceof BannerAdView);
        for (int i = 0; i < 200 && !ad.isShown(); i++) AppRun.run(50);
        assertTrue(ad.isShown());
        // Looks through every ad the server served for one of the banner unit of this tab; |=
        // keeps the flag true once any matches.
        boolean adServed = false;
        for (JsonObject served : server.backend.ads.served.values()) {
            adServed |= served.get("unit").getAsString().equals("unit-banner-saved");
        }
        assertTrue(adServed);
    }

    @Test
    public void rowsThatOpenAScreenALinkOrTheMarketStartIt() throws Exception {
        StandInServer.start();
        ListView list = savedTab(new AppRun());
        waitForText(list, "پیامک خود را بفرستید");

        // savedTab emptied the queue of started activities, so each nextStarted after a click
        // returns the intent of that click.
        click(list, "پیامک های تولد");
        Intent byCat = AppRun.nextStarted();
        assertEquals(Ac_PostList_ByCat.class.getName(), byCat.getComponent().getClassName());
        // The category row opens the by-category screen and passes the category id 21 as a string
        // extra.
        assertEquals("21", byCat.getStringExtra("cat_id"));

        click(list, "سایت پاپیون");
        Intent site = AppRun.nextStarted();
        // A link row starts a VIEW intent on the site's address.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://web.example/", site.getDataString());

        // Both the rating row and the market row open the app's own market page.
        String market = "market://details?id=ir.zendatia.papillon.papillonsmsbank";
        click(list, "به پاپیون امتیاز دهید");
        assertEquals(market, AppRun.nextStarted().getDataString());
        click(list, "پاپیون در بازار");
        assertEquals(market, AppRun.nextStarted().getDataString());
        // The market row also shows a toast.
        assertEquals("ممنون از همراهی شما", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsThatOpenADialogShowIt() throws Exception {
        StandInServer.start();
        ListView list = savedTab(new AppRun());
        waitForText(list, "پیامک خود را بفرستید");

        click(list, "جستجو در پیامک های ذخیره شده");
        // shown fails the test unless a D_SearchOffline dialog is showing.
        shown(D_SearchOffline.class);

        click(list, "ورود یا ثبت نام");
        // The login prompt's text is looked up in the dialog window's decor view, where its
        // content lives.
        assertTrue(AppRun.find(shown(LoginPromptDialog.class).getWindow().getDecorView(), "برای همراهی با دوستان وارد شوید") != null);

        click(list, "پیامک خود را بفرستید");
        // The send dialog's text field already holds a preset text when it opens.
        EditText text = (EditText) shown(D_Sendsms.class).findViewById(R.id.sendsms_et_sms);
        assertEquals("پیامک خود را بنویسید", text.getText().toString());
    }

    @Test
    public void offlineTheLastRowsTheServerSentAreShown() throws Exception {
        StandInServer.start();
        // A first start with the server up lets the app receive the rows.
        waitForText(savedTab(new AppRun()), "پیامک های تولد");

        // With the server stopped and no active network, the next start can only show rows the app
        // kept from the earlier start.
        StandInServer.start().stop();
        Context app = RuntimeEnvironment.getApplication();
        // Setting the active network info to null makes the app see no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            ListView list = savedTab(new AppRun());
            assertTrue(waitForText(list, "پیامک های تولد").isShown());
            assertTrue(AppRun.find(list, "پیامک خود را بفرستید").isShown());
        } finally {
            // Restarted so that the following tests find the server running again.
            StandInServer.start();
        }
    }
}
