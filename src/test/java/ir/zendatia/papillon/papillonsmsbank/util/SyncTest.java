/*
 * Runs SyncLikes and SyncFollowings against a StandInServer with user u1001 signed in. Each sync
 * must fill its local table from the backend. start() then returns false for a second pass in the
 * same week, unless it is given the flag that the first likes call passes after a login. Results
 * appear only after background work, so the tests poll with AppRun.run.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ir.zendatia.papillon.papillonsmsbank.AppRun;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private StandInServer server;
    private Activity activity;

    /**
     * Signs the same id and token in on the backend and in the app, so that sync requests are
     * accepted for u1001.
     */
    @Before
    public void signIn() {
        server = StandInServer.start();
        server.backend.signIn("u1001", "token-1001");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserFunction.loginUser(activity, "سارا", "sara", null, null, "u1001", "token-1001", "-1", "27ae60");
    }

    @Test
    public void likesAreSyncedOnceAWeekAndAgainAfterALogin() throws Exception {
        server.backend.like("u1001", "104");
        // The request count taken before the sync lets the test count only the requests that the
        // sync itself makes.
        int before = AppRun.requestsTo(server, "/410/user/liked-ones/");

        assertTrue(new SyncLikes(activity, true).start());
        LikesPostsDbHelper likes = new LikesPostsDbHelper(activity);
        // Polls in steps of AppRun.run(100), up to 100 times, until the liked post 104 reaches the
        // local table.
        for (int i = 0; i < 100 && !likes.isLiked("104"); i++) AppRun.run(100);
        assertTrue(likes.isLiked("104"));
        // The extra run gives any duplicate request time to show in the count, so the test sees
        // exactly one.
        AppRun.run(300);
        assertEquals(1, AppRun.requestsTo(server, "/410/user/liked-ones/") - before);

        // this week's pass is done
        assertFalse(new SyncLikes(activity, false).start());
        // a login asks for a new pass
        assertTrue(new SyncLikes(activity, true).start());
        // After the login-forced pass, the test waits until a second request to liked-ones has
        // been counted.
        for (int i = 0; i < 100 && AppRun.requestsTo(server, "/410/user/liked-ones/") - before < 2; i++) AppRun.run(100);
        assertEquals(2, AppRun.requestsTo(server, "/410/user/liked-ones/") - before);
        likes.close();
    }

    @Test
    public void followingsAreSyncedOnceAWeek() throws Exception {
        ContentDbHelper db = new ContentDbHelper(activity);
        assertTrue(new SyncFollowings(activity).start());
        // Expects the server's data to make u1002 followed and u1003 not followed, which checks
        // that only the returned followings are stored.
        for (int i = 0; i < 100 && !db.followings_IsFollowing("u1002"); i++) AppRun.run(100);
        assertTrue(db.followings_IsFollowing("u1002"));
        assertFalse(db.followings_IsFollowing("u1003"));
        AppRun.run(300);

        // A second call in the same week must decline to start.
        assertFalse(new SyncFollowings(activity).start());
        db.close();
    }
}
