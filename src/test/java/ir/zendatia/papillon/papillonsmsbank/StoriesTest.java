package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.story.view.Ac_View_Stories;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    private StandInServer server;

    @Before
    public void signIn() {
        server = StandInServer.start();
        server.backend.signIn("u1001", "token-1001");
        UserFunction.loginUser(Robolectric.buildActivity(Activity.class).setup().get(),
                "سارا", "sara", null, null, "u1001", "token-1001", "-1", "27ae60");
    }

    @After
    public void backToTheSeed() {
        server.stop();
    }

    /** Clicks the followed-posts tab and returns its list once the feed row has the given rows. */
    private static Frag_PostList feedTab(Ac_MP mp, int rows) throws Exception {
        TabLayout tabs = (TabLayout) mp.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("دنبال شده ها".contentEquals(tabs.getTabAt(i).getText())) ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        }
        for (int i = 0; i < 300; i++) {
            AppRun.run(50);
            for (Fragment f : mp.getSupportFragmentManager().getFragments()) {
                if (f instanceof Frag_PostList && ((Frag_PostList) f).showFeed && f.getView() != null
                        && feedRow((Frag_PostList) f).getChildCount() >= rows) return (Frag_PostList) f;
            }
        }
        throw new AssertionError("no feed row of " + rows);
    }

    private static RecyclerView feedRow(Frag_PostList tab) {
        return (RecyclerView) tab.getView().findViewById(R.id.recyclerview_feed);
    }

    private static TextView name(Frag_PostList tab, int row) {
        return (TextView) feedRow(tab).getChildAt(row).findViewById(R.id.tv_user_display_name);
    }

    /** A name is drawn light grey for a ring with nothing new, dark grey otherwise. */
    private static boolean dimmed(TextView name) {
        return name.getCurrentTextColor() == Color.parseColor("#BDBDBD");
    }

    /** The user pulls the list down. */
    private static void pull(Frag_PostList tab) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private int count(String request) {
        int n = 0;
        for (String r : server.requests.toArray(new String[0])) if (r.contains(request)) n++;
        return n;
    }

    private void waitFor(String request, int times) throws Exception {
        for (int i = 0; i < 200 && count(request) < times; i++) AppRun.run(50);
        assertEquals(request, times, count(request));
    }

    /** Waits for the viewer to close by itself and hands its result back to the page that opened it. */
    private static void returnFrom(Activity viewer, Activity opener) throws Exception {
        for (int i = 0; i < 600 && !viewer.isFinishing(); i++) AppRun.run(50);
        assertTrue(viewer.isFinishing());
        Intent result = shadowOf(viewer).getResultIntent();
        shadowOf(opener).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), result);
        AppRun.run(200);
    }

    @Test
    public void theFeedRowShowsMeThenTheFollowedUsersWithStoriesFromEveryPageAndRefreshesOncePerInterval() throws Exception {
        Frag_PostList tab = feedTab(new AppRun().mainPage(), 4);
        // me, then ali; the two advertisers' rows take no room
        assertEquals("سارا", name(tab, 0).getText().toString());
        assertTrue(dimmed(name(tab, 0)));
        assertEquals("علی", name(tab, 1).getText().toString());
        assertFalse(dimmed(name(tab, 1)));
        assertEquals(View.GONE, feedRow(tab).getChildAt(2).getVisibility());
        assertEquals(2, count("/v1/feed"));

        server.backend.stories.addStory("u1001", System.currentTimeMillis() / 1000, 3000);
        pull(tab);
        waitFor("/v1/me", 2);
        waitFor("/v1/feed", 4);
        for (int i = 0; i < 100 && (feedRow(tab).getChildAt(0) == null || dimmed(name(tab, 0))); i++) AppRun.run(50);
        assertFalse(dimmed(name(tab, 0)));

        // within s_fri only the posts are fetched again
        pull(tab);
        AppRun.run(2000);
        assertEquals(4, count("/v1/feed"));
    }

    @Test
    public void aFeedUsersStoriesPlayThroughTheAdvertisersAndComeBackSeen() throws Exception {
        AppRun app = new AppRun();
        Ac_MP mp = app.mainPage();
        Frag_PostList tab = feedTab(mp, 4);
        feedRow(tab).getChildAt(1).performClick();
        Activity viewer = app.follow(c -> c instanceof Ac_View_Stories, 10000);
        returnFrom(viewer, mp);
        assertTrue(dimmed(name(tab, 1)));
        // the user's and the advertisers' views each went out once enough had gathered
        waitFor("/v1/mark-seen", 2);
        assertEquals(1, count("/v1/user/9001"));
        assertEquals(1, count("ads.example/v1/story-ad"));
        for (String id : new String[]{"501", "502", "504"}) assertTrue(server.backend.stories.seen.get(id).contains("u1001"));
    }
}
