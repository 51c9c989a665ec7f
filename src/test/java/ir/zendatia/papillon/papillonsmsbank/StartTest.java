/*
 * Checks the app's first start. With the server up, AppRun.mainPage reaches the main page, whose
 * tabs and local content database the first download filled. With the server stopped, the app
 * stays on the splash screen and shows a toast. The failure test restarts the server in a finally
 * block so later tests find it running.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theFirstStartDownloadsTheBankAndShowsTheServersTabs() throws Exception {
        StandInServer.start();
        Activity reached = new AppRun().mainPage();

        TabLayout tabs = (TabLayout) reached.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        // String.valueOf turns each tab's CharSequence label into a String, so the list compares
        // by equals with the expected names.
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(String.valueOf(tabs.getTabAt(i).getText()));
        // the server's order, reversed for the right-to-left tab bar
        assertEquals(Arrays.asList("پاپیون", "کاربران برتر", "هشتگ ها", "جدیدترین ها", "بانک پیامک"), names);

        // Opens the app's content database directly. It must hold 24 posts and 4 categories whose
        // parent id is "0", the top level.
        ContentDbHelper db = new ContentDbHelper(reached);
        assertEquals(24, db.posts_getAllPostsIds().size());
        assertEquals(4, db.cats_getCatsByPID("0").size());
        // Closes the helper so the database is not left open for later tests.
        db.close();
    }

    @Test
    public void aFailedFirstDownloadKeepsTheSplashAndSaysSo() throws Exception {
        StandInServer.start().stop();
        try {
            // Launches and waits up to 30 seconds for any toast to appear, then returns the
            // activity current at that moment.
            Activity current = new AppRun().launch(activity -> ShadowToast.getTextOfLatestToast() != null, 30000);
            assertTrue(current instanceof Ac_Splash);
            assertEquals("مشکلی پیش آمده ، دوباره امتحان کنید", ShadowToast.getTextOfLatestToast());
        } finally {
            StandInServer.start();
        }
    }
}
