/*
 * Taps each main-page tab in the TabLayout, then finds the resumed, visible fragment of the
 * expected class. It waits for that fragment's loading overlay to hide and reads the texts of
 * shown views by id. Request paths come from the server's log, counting only entries added after
 * the size recorded in startServer, so earlier tests' calls are ignored. Tests cover paging and
 * pull-to-refresh, the floating send button, the feed's sign-in gate, user and hashtag lists that
 * open other screens, and rebuilding the tabs after an offline start. Tests that change the
 * server's time-to-live settings restore them in finally.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Sendsms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The main page's tabs, each reached from Ac_MP against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTabsTest {

    private StandInServer server;
    /**
     * Index in the request log where this test begins; requestsTo reads only from here on.
     */
    private int before;

    @Before
    public void startServer() {
        server = StandInServer.start();
        before = server.requests.size();
    }

    /** The paths of this test's requests that contain the given part. */
    private List<String> requestsTo(String part) {
        List<String> found = new ArrayList<>();
        synchronized (server.requests) {
            // Each match is cut to start at the given part, dropping the host, so
            // "/410/post/latest/0" compares exactly.
            for (String request : server.requests.subList(before, server.requests.size())) {
                if (request.contains(part)) found.add(request.substring(request.indexOf(part)));
            }
        }
        return found;
    }

    /** Taps the tab with this name and returns the page it shows. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T openTab(Ac_MP mp, String name, Class<T> type) throws Exception {
        TabLayout tabs = (TabLayout) mp.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        // The tab names are collected so a missing tab's failure message lists the tabs that
        // exist.
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertTrue(names + " has " + name, names.contains(name));
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(names.indexOf(name)).performClick();
        AppRun.run(300);
        for (Fragment f : mp.getSupportFragmentManager().getFragments()) {
            // Neighbouring pages may also be resumed, and several tabs share Frag_PostList. The
            // user-visible hint picks the page actually on screen.
            if (type.isInstance(f) && f.isResumed() && f.getUserVisibleHint()) return (T) f;
        }
        throw new AssertionError("tab " + name + " shows no " + type.getSimpleName());
    }

    /** The texts of the shown views with this id, top to bottom. */
    private static List<String> shown(View root, int id) {
        List<String> texts = new ArrayList<>();
        collect(root, id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        // Only shown views count. A view with this id must be a TextView or the cast fails.
        // Depth-first, parent-before-children order follows the layout, which for a vertical list
        // is top to bottom.
        if (view.getId() == id && view.isShown()) texts.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }

    @Test
    public void theLatestPostsLoadTheNextPageOnScrollAndTheButtonHidesGoingDownAndShowsGoingUp() throws Exception {
        Ac_MP mp = new AppRun().mainPage();
        Frag_PostList latest = openTab(mp, "جدیدترین ها", Frag_PostList.class);
        // The loading overlay becoming GONE marks the first page as loaded.
        AppRun.waitFor(() -> latest.getView().findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        // the newest post first
        assertEquals("صبح یعنی یک فرصت تازه.", shown(latest.getView(), R.id.tv_text).get(0));

        RecyclerView list = latest.getView().findViewById(R.id.recyclerview);
        View fab = mp.findViewById(R.id.fab);
        // A scroll far past the end reaches the bottom and triggers the next page. The wait ends
        // once two latest-posts requests exist and the loading-more line is hidden.
        list.scrollBy(0, 100000);
        AppRun.waitFor(() -> requestsTo("/410/post/latest/").size() == 2 && !latest.getView().findViewById(R.id.tv_loading_more).isShown());
        assertEquals(Arrays.asList("/410/post/latest/0", "/410/post/latest/10"), requestsTo("/410/post/latest/"));
        // Scrolling down hides the send button, and a scroll back up shows it again.
        assertEquals(View.GONE, fab.getVisibility());
        list.scrollBy(0, -300);
        AppRun.waitFor(() -> fab.getVisibility() == View.VISIBLE);
    }

    @Test
    public void theFeedAsksAGuestToLogInAndShowsTheFollowedUsersPostsOnceLoggedIn() throws Exception {
        AppRun.signIn(server);
        Ac_MP mp = new AppRun().mainPage();
        // The page is built while signed in, then the session is removed, so the feed tab loads as
        // a guest and shows the sign-in error.
        UserFunction.logoutUser(mp);
        Frag_PostList feed = openTab(mp, "دنبال شده ها", Frag_PostList.class);
        View overlay = feed.getView().findViewById(R.id.ll_loading);
        assertEquals(Arrays.asList("لطفا وارد شوید."), shown(overlay, R.id.tv_error));
        overlay.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginPromptDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().dismiss();
        AppRun.signIn(server);
        // After signing in, a second tap on the overlay retries the load, and the overlay hides
        // once the feed arrives.
        overlay.performClick();
        AppRun.waitFor(() -> overlay.getVisibility() == View.GONE);
        // u1001 follows u1002 only
        List<String> authors = shown(feed.getView(), R.id.tv_user_name);
        assertTrue(authors.size() > 1);
        // Every author shown must be the single followed user.
        for (String author : authors) assertEquals("علی", author);
    }

    @Test
    public void aUsersPostsTabListsOnlyThatUsersPosts() throws Exception {
        Ac_MP mp = new AppRun().mainPage();
        Frag_PostList papillon = openTab(mp, "پاپیون", Frag_PostList.class);
        AppRun.waitFor(() -> papillon.getView().findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals("تنها ورزشی که مرتب انجام می دهم، پریدن به نتیجه گیری است.", shown(papillon.getView(), R.id.tv_text).get(0));
        for (String author : shown(papillon.getView(), R.id.tv_user_name)) assertEquals("پاپیون", author);
    }

    @Test
    public void theUsersTabsListUsersAndARowOpensTheProfile() throws Exception {
        AppRun.signIn(server);
        AppRun app = new AppRun();
        Ac_MP mp = app.mainPage();
        Frag_Users followers = openTab(mp, "دنبال کنندگان", Frag_Users.class);
        AppRun.waitFor(() -> followers.getView().findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("علی", "مریم"), shown(followers.getView(), R.id.profile_tv_name));

        Frag_Users top = openTab(mp, "کاربران برتر", Frag_Users.class);
        AppRun.waitFor(() -> top.getView().findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("سارا", "علی", "مریم"), shown(top.getView(), R.id.profile_tv_name));
        // Points are in Persian digits and in the same order as the names, highest first.
        assertEquals(Arrays.asList("۱۲۰ امتیاز", "۸۰ امتیاز", "۴۵ امتیاز"), shown(top.getView(), R.id.profile_tv_points));
        // one's own row has no follow button
        assertEquals(Arrays.asList("دنبال کن", "دنبال کن"), shown(top.getView(), R.id.profile_tv_followme));

        RecyclerView rows = top.getView().findViewById(R.id.recyclerview);
        // Child 1 is the second row. app.follow waits up to 10000 for an activity that matches.
        rows.getChildAt(1).findViewById(R.id.profile_tv_name).performClick();
        Activity profile = app.follow(current -> current instanceof Ac_UP, 10000);
        assertTrue(profile instanceof Ac_UP);
        assertEquals("u1002", profile.getIntent().getStringExtra("hid"));
        assertEquals("علی", profile.getIntent().getStringExtra("name"));
        // the profile's own loading ends here, not in the next test
        AppRun.run(2000);
    }

    @Test
    public void aTappedHashtagOpensThePostsHoldingIt() throws Exception {
        AppRun app = new AppRun();
        Ac_MP mp = app.mainPage();
        Frag_Hashtags hashtags = openTab(mp, "هشتگ ها", Frag_Hashtags.class);
        AppRun.waitFor(() -> hashtags.getView().findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        List<String> tags = shown(hashtags.getView(), R.id.tv_htag);
        assertTrue(tags.contains("#نوروز"));

        ListView list = hashtags.getView().findViewById(R.id.listview_);
        // The tag's index among shown tags is used as the ListView child index, which lines up
        // while every row is on screen.
        list.getChildAt(tags.indexOf("#نوروز")).findViewById(R.id.rl_htag).performClick();
        Activity byTag = app.follow(current -> current instanceof Ac_PostList_ByTag
                && !shown(current.getWindow().getDecorView(), R.id.tv_text).isEmpty(), 20000);
        assertEquals("#نوروز", ((TextView) byTag.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(Arrays.asList("هفت سین امسال را با لبخند بچینیم. #نوروز", "نوروزتان پیروز، سال نو مبارک. #نوروز"),
                shown(byTag.getWindow().getDecorView(), R.id.tv_text));
        // Exactly one request for the tag's posts, at offset 0.
        assertEquals(Arrays.asList("/410/post/tag/%D9%86%D9%88%D8%B1%D9%88%D8%B2/0"), requestsTo("/410/post/tag/"));
    }

    @Test
    public void theLoadingTabOfAPageStartedOfflineFetchesTheTabsAndRebuildsThePage() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // the device reports no connection through the first start (its downloads still reach the
        // stand-in), so the splash fetches no tabs and the page is built without them
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Ac_MP mp = new AppRun().mainPage();
        TabLayout tabs = (TabLayout) mp.findViewById(R.id.tabs);
        // With no tabs fetched, the page is built with only two tabs.
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, requestsTo("/410/op/tabs/").size());

        // The connection is restored before the retry so the tab fetch can happen.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        Frag_Loading loading = openTab(mp, "حالت آفلاین", Frag_Loading.class);
        // Tapping the loading overlay fetches the tabs once. The page is rebuilt with five tabs
        // and the latest-posts tab selected.
        loading.getView().findViewById(R.id.ll_loading).performClick();
        AppRun.waitFor(() -> tabs.getTabCount() == 5);
        assertEquals(Arrays.asList("/410/op/tabs/1/0"), requestsTo("/410/op/tabs/"));
        assertEquals("جدیدترین ها", String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
        Frag_PostList latest = openTab(mp, "جدیدترین ها", Frag_PostList.class);
        AppRun.waitFor(() -> shown(latest.getView(), R.id.tv_text).contains("صبح یعنی یک فرصت تازه."));
    }

    @Test
    public void theSendButtonOpensTheSendDialog() throws Exception {
        Ac_MP mp = new AppRun().mainPage();
        Frag_PostList latest = openTab(mp, "جدیدترین ها", Frag_PostList.class);
        AppRun.waitFor(() -> latest.getView().findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        RecyclerView list = latest.getView().findViewById(R.id.recyclerview);
        // Scrolling down and then back up leaves the send button visible, so it can be clicked.
        list.scrollBy(0, 300);
        list.scrollBy(0, -100);
        View fab = mp.findViewById(R.id.fab);
        AppRun.waitFor(() -> fab.getVisibility() == View.VISIBLE);

        fab.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof D_Sendsms);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pagingStopsAfterAShortPageAndARefreshReloadsFromOffsetZero() throws Exception {
        // post pages are not cached, so each load reaches the server
        server.backend.settings.getAsJsonObject("time_to_live").addProperty("posts", 0);
        try {
            Ac_MP mp = new AppRun().mainPage();
            Frag_PostList latest = openTab(mp, "جدیدترین ها", Frag_PostList.class);
            AppRun.waitFor(() -> latest.getView().findViewById(R.id.ll_loading).getVisibility() == View.GONE);
            RecyclerView list = latest.getView().findViewById(R.id.recyclerview);
            View loadingMore = latest.getView().findViewById(R.id.tv_loading_more);
            // 36 posts: pages of 10, 10, 10 and 6
            for (int page = 2; page <= 4; page++) {
                // The loop variable is copied to a final local for the lambda. After scrolling to
                // page n, n requests exist, at offsets 0, 10, 20 and 30.
                int requests = page;
                list.scrollBy(0, 100000);
                AppRun.waitFor(() -> requestsTo("/410/post/latest/").size() == requests && loadingMore.getVisibility() == View.GONE);
            }
            // The fourth page held 6, fewer than 10, so a further scroll to the bottom must not
            // request offset 40. The run gives such a request time to show up.
            list.scrollBy(0, 100000);
            AppRun.run(1000);
            assertEquals(Arrays.asList("/410/post/latest/0", "/410/post/latest/10", "/410/post/latest/20", "/410/post/latest/30"),
                    requestsTo("/410/post/latest/"));

            // The list is scrolled to the top first so the pull gesture refreshes rather than
            // scrolls. The refresh then adds one more request at offset 0.
            list.scrollToPosition(0);
            AppRun.run(500);
            SwipeRefreshLayout swipe = latest.getView().findViewById(R.id.swipe_container);
            AppRun.pullToRefresh(swipe);
            AppRun.waitFor(() -> !swipe.isRefreshing());
            assertEquals(Arrays.asList("/410/post/latest/0", "/410/post/latest/10", "/410/post/latest/20", "/410/post/latest/30",
                    "/410/post/latest/0"), requestsTo("/410/post/latest/"));
        } finally {
            // Restores the posts time to live of 60 for later tests.
            server.backend.settings.getAsJsonObject("time_to_live").addProperty("posts", 60);
        }
    }
}
