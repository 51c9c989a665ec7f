/*
 * Checks that NetUtil's category and post imports fill a ContentDbHelper database from the server
 * that StandInServer.start() brings up. It also checks that an import fails with an exception when
 * that server cannot be reached. Each test drops the tables first, so the counts reflect only its
 * own import. The failing test stops the server and then restarts it in its finally block, so
 * later tests still find it running.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {

    /**
     * Runs once for the whole class, so both tests share the server started here.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void firstRunImportFillsTheBankWithTheServersCategoriesAndTexts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentDbHelper db = new ContentDbHelper(context);
        // Without dropping the tables, rows left by an earlier run would push the counts, such as
        // the 4 top-level groups and 24 posts, past their expected values.
        db.dropTables();

        NetUtil.importCategories(db, context);
        NetUtil.importPosts(db, context);

        // Parent id "0" selects the top-level groups. The same lookup with "2" returns the two
        // children of group 2.
        ArrayList<HashMap<String, String>> groups = db.cats_getCatsByPID("0");
        assertEquals(4, groups.size());
        assertEquals("عاشقانه", groups.get(0).get("name"));
        assertEquals(2, db.cats_getCatsByPID("2").size());
        assertEquals("تولد", db.cats_getCatNameById("21"));

        // the bank holds the texts of the system author, newest first
        assertEquals(24, db.posts_getAllPostsIds().size());
        // Page 0 of the latest saved posts starts with the newest row, which must be post 124 from
        // author papillon.
        HashMap<String, String> newest = db.posts_getLatestSavedPosts(0).get(0);
        assertEquals("124", newest.get("id"));
        assertEquals("papillon", newest.get("u_hid"));
        assertEquals(3, db.posts_getPostByCatID("21").size());
        db.close();
    }

    @Test
    public void anImportThatCannotReachTheServerThrows() {
        Context context = RuntimeEnvironment.getApplication();
        ContentDbHelper db = new ContentDbHelper(context);
        db.dropTables();
        // start() hands back the running server and stop() shuts it down, so the import below has
        // nothing to connect to.
        StandInServer.start().stop();
        try {
            NetUtil.importCategories(db, context);
            fail("the import went on without the server");
        } catch (Exception expected) {
            // The failed import must leave no top-level categories in the database.
            assertEquals(0, db.cats_getCatsByPID("0").size());
        } finally {
            // Restarted in finally so that later tests find the server up even when an assertion
            // here fails.
            StandInServer.start();
            db.close();
        }
    }
}
