/*
 * Drives the whole app through AppRun and checks what the main page does once it is up. It checks
 * the first-run help and changes dialogs and the install or update report. It checks the offer of
 * a newer version from the server's latest_version setting, both optional and forced. It checks
 * that exit sends the queued likes, votes and reports and clears the caches, and that crash
 * reports go through ACRA's dialog to the server. Tests change latest_version in place, so @Before
 * keeps a deep copy and @After puts it back. The JobsRun shadow makes enqueued jobs actually run,
 * which ACRA's sending depends on.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.CachesDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Help;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Long_Message;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_NewVersion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import standin.StandInServer;

/** What Ac_MP does after it starts, on Back and on a crash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AfterStartTest.JobsRun.class)
public class AfterStartTest {

    private StandInServer server;
    private JsonObject latestAsSeeded;

    @Before
    public void keepTheSeededVersion() {
        server = StandInServer.start();
        // A deep copy, because the tests add properties to the very object the server serves, and
        // a plain reference would change along with it.
        latestAsSeeded = latest().deepCopy();
    }

    @After
    public void restoreTheSeededVersion() {
        // Puts the untouched copy back so a raised code or force_update does not leak into the
        // next test.
        server.backend.settings.add("latest_version", latestAsSeeded);
    }

    @Test
    public void theFirstStartShowsHelpAndChangesAndReportsTheInstallOnce() throws Exception {
        int before = server.backend.installs.size();
        // the phone is turned within the main page's first second
        new AppRun().launch(current -> current instanceof Ac_MP, 60000).recreate();
        // Waits until the changes dialog has shown exactly once and a new install report has
        // reached the server.
        AppRun.waitFor(() -> shown(D_Long_Message.class) == 1 && server.backend.installs.size() > before);
        assertEquals(1, shown(D_Help.class));
        // The recreate destroys the first main page, so any help dialog still tied to it would
        // fail here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof D_Help) assertFalse("the help shows on the page that is gone", ((D_Help) dialog).activity.isDestroyed());
        // The report marks a fresh install with is_new "1" and carries version code "450".
        assertEquals("1", server.backend.installs.get(before).get("is_new"));
        assertEquals("450", server.backend.installs.get(before).get("version_code"));

        // A second start in the same test: the first-run state saved above must keep the help, the
        // changes and the install report from repeating.
        new AppRun().mainPage();
        // A second and a half gives any dialog or report time to appear before the counts are
        // checked.
        AppRun.run(1500);
        assertEquals(1, shown(D_Help.class));
        assertEquals(1, shown(D_Long_Message.class));
        assertEquals(0, shown(D_NewVersion.class));
        assertEquals(before + 1, server.backend.installs.size());
    }

    @Test
    public void anUpdatedAppShowsItsChangesAndReportsTheUpdate() throws Exception {
        // as the version before left them
        RuntimeEnvironment.getApplication().getSharedPreferences("firstTime", 0).edit()
                .putBoolean("showedHelp4", false).putBoolean("isItF", false).commit();
        // With the help flagged false as an older version leaves it, the start counts as an
        // update: no help, the changes once, and is_new "0".
        int before = server.backend.installs.size();
        new AppRun().mainPage();
        AppRun.waitFor(() -> shown(D_Long_Message.class) == 1 && server.backend.installs.size() > before);
        assertEquals(0, shown(D_Help.class));
        assertEquals("0", server.backend.installs.get(before).get("is_new"));
    }

    @Test
    public void aNewerVersionIsOfferedWithItsNotesAndItsDownload() throws Exception {
        // 451 is above the 450 the app reports as its version code, so the server's latest version
        // counts as newer.
        latest().addProperty("code", 451);
        latest().addProperty("releasenote", "نسخه تازه");
        JsonArray changelog = new JsonArray();
        changelog.add("استوری ها");
        changelog.add("رفع اشکال");
        latest().add("changelog", changelog);
        latest().addProperty("directlink", "https://smsapp.example/latest/451.apk");

        AppRun app = new AppRun();
        app.mainPage();
        Dialog offer = waitForOffer(1);
        assertEquals("نسخه تازه", text(offer, R.id.tv_releasenote));
        // The changelog array is shown as its items joined by a newline.
        assertEquals("استوری ها\nرفع اشکال", text(offer, R.id.tv_changelog));

        // Download opens a choice dialog; picking tv_camera there starts an ACTION_VIEW intent on
        // the directlink.
        offer.findViewById(R.id.tv_download).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.tv_camera).performClick();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://smsapp.example/latest/451.apk", download.getDataString());
    }

    @Test
    public void anOptionalUpdateIsOfferedOncePerCodeAndAForcedOneAtEveryStart() throws Exception {
        // With no force_update, cancelling the offer for code 451 means the next start shows none:
        // the count stays at 1.
        latest().addProperty("code", 451);
        new AppRun().mainPage();
        waitForOffer(1).findViewById(R.id.tv_cancel).performClick();

        new AppRun().mainPage();
        AppRun.run(1500);
        assertEquals(1, shown(D_NewVersion.class));

        // force_update 2 offers the update again at this start, but Back still dismisses it.
        latest().addProperty("force_update", 2);
        new AppRun().mainPage();
        Dialog forced = waitForOffer(2);
        forced.onBackPressed();
        assertFalse(forced.isShowing());

        // force_update 1 makes the dialog stay up through Back, cancel and later alike.
        latest().addProperty("force_update", 1);
        new AppRun().mainPage();
        Dialog mandatory = waitForOffer(3);
        mandatory.onBackPressed();
        mandatory.findViewById(R.id.tv_cancel).performClick();
        mandatory.findViewById(R.id.tv_later).performClick();
        assertTrue(mandatory.isShowing());
    }

    @Test
    public void exitSendsWhatIsQueuedAndClearsTheCaches() throws Exception {
        // The server must know the user and token before the app sends anything as that user.
        server.backend.signIn("u1001", "token-1001");
        AppRun app = new AppRun();
        Ac_MP mp = app.mainPage();
        UserFunction.loginUser(mp, "سارا", "sara", null, null, "u1001", "token-1001", "-1", "27ae60");
        // queued as the report dialogs, the comment arrows and the like button leave them
        Helper.getSharedPreferences_Reports_Posts(mp).edit().putBoolean("101", true).putString("toReportIds", "101,").commit();
        Helper.getSharedPreferences_Reports_Comments(mp).edit().putBoolean("7", true).putString("toReportIds", "7,").commit();
        Helper.getSharedPreferences_Reports_Users(mp).edit().putBoolean("u1002", true).putString("toReportHids", "u1002,").commit();
        PapillonUtils.getSharedPreferences_Comments_PlusAndMinus(mp).edit().putInt("9", -1).putString("ids_tosend", "9,").commit();
        PapillonUtils.setLikeStatus(mp, "102", 1, 1);
        // Caches must exist before the exit, or the zero count afterwards would prove nothing.
        assertTrue(caches(mp) > 0);

        mp.onBackPressed();
        // Back asks to confirm leaving; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The exit starts Blk again, which carries an exit extra and is finishing.
        Activity relaunched = app.follow(current -> current instanceof Blk && current.isFinishing(), 5000);
        assertTrue(relaunched.getIntent().getBooleanExtra("exit", false));
        assertEquals(0, caches(mp));

        LikesPostsDbHelper likes = new LikesPostsDbHelper(mp);
        // Sending happens in the background, so this waits until the like queue is empty, liked
        // ones were fetched, all three reports arrived and the comment vote landed.
        AppRun.waitFor(() -> likes.get50LikeIdsToSend().isEmpty() && requested("GET api.backend.example/410/user/liked-ones/0")
                && server.backend.flags.size() == 3 && server.backend.commentVotes.containsKey("9"));
        likes.close();
        // ExPostLike and SyncLikes both send the queued likes; whichever runs first empties the queue
        assertTrue(requested("POST api.messages.example/410/post/like/") || requested("POST api.backend.example/410/post/like/"));
        // Each queued report reaches the server keyed as its kind and id.
        assertEquals(new HashSet<>(Arrays.asList("post:101", "comment:7", "user:u1002")), server.backend.flags.keySet());
        assertEquals(Integer.valueOf(-1), server.backend.commentVotes.get("9"));
    }

    @Test
    public void aCrashIsConfirmedInItsDialogAndSentToTheCrashServer() throws Exception {
        // On a device every start is a new process whose MyApplication starts ACRA; Robolectric
        // keeps ACRA's statics from the first test of the JVM, so it is started anew for this one.
        Field started = ACRA.class.getDeclaredField("mApplication");
        // Clearing this static lets ACRA.init run again, as if in a new process.
        started.setAccessible(true);
        started.set(null, null);
        ACRA.init(RuntimeEnvironment.getApplication());
        // The crash reports are recorded in the ads part of the server's backend.
        List<Map<String, String>> reports = server.backend.ads.crashReports;
        int before = reports.size();
        AppRun app = new AppRun();
        app.mainPage();

        // A silent exception is sent without any dialog, so the report count rises by one.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("silent"));
        AppRun.waitFor(() -> reports.size() == before + 1);
        // A handled exception opens ACRA's CrashReportDialog activity, which follow starts.
        ACRA.getErrorReporter().handleException(new IllegalStateException("shown"));
        app.follow(current -> current instanceof CrashReportDialog, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The user's comment goes into the dialog's first EditText, found depth-first.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("بعد از باز کردن پست");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> reports.size() == before + 2);

        // The shown crash is the second report of this test, after the silent one.
        Map<String, String> report = reports.get(before + 1);
        assertTrue(report.get("STACK_TRACE").startsWith("java.lang.IllegalStateException: shown"));
        assertEquals("بعد از باز کردن پست", report.get("USER_COMMENT"));
        assertEquals("450", report.get("APP_VERSION_CODE"));
        // The report carries exactly these fields and no others.
        assertEquals(new HashSet<>(Arrays.asList("APP_VERSION_CODE", "ANDROID_VERSION", "PHONE_MODEL", "CUSTOM_DATA",
                "USER_CRASH_DATE", "TOTAL_MEM_SIZE", "AVAILABLE_MEM_SIZE", "USER_COMMENT", "BRAND", "INSTALLATION_ID",
                "STACK_TRACE", "LOGCAT")), report.keySet());
    }

    private JsonObject latest() {
        return server.backend.settings.getAsJsonObject("latest_version");
    }

    /**
     * Counts across every dialog shown so far in the test, closed ones too, so later counts
     * include earlier ones.
     */
    private static int shown(Class<? extends Dialog> type) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (type.isInstance(dialog)) count++;
        return count;
    }

    /** The n-th new-version dialog of this test, once it is showing. */
    private static Dialog waitForOffer(int n) throws Exception {
        // n is 1-based and offers are taken in the order shown, so n=2 is the second offer of this
        // test.
        AppRun.waitFor(() -> shown(D_NewVersion.class) == n);
        List<Dialog> offers = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof D_NewVersion) offers.add(dialog);
        assertTrue(offers.get(n - 1).isShowing());
        return offers.get(n - 1);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search returning the first view of the type, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static long caches(Activity activity) {
        // Opens a fresh helper for each count and closes it afterwards, so no connection stays
        // open between checks.
        CachesDbHelper db = new CachesDbHelper(activity);
        long count = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "caches");
        db.close();
        return count;
    }

    private boolean requested(String request) {
        // Reads under the same lock on the request list that AppRun.requestsTo takes.
        synchronized (server.requests) {
            return server.requests.contains(request);
        }
    }

    /**
     * Runs each job given to the JobScheduler as the system does: it starts the job's service and
     * hands it the work on a worker thread. ACRA's SenderService is such a job (a JobIntentService,
     * enqueued through the JobScheduler from API 26 on); Robolectric's own JobScheduler only
     * records the job and drops its work, so without this no report would ever be sent.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobsRun extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // The service is built and created on the main looper, as the system would do; the
            // work itself then runs on a pool thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    ServiceController<? extends Service> service = Robolectric.buildService(
                            Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create();
                    // onHandleWork is protected in JobIntentService, so it is reached through
                    // reflection.
                    Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    onHandleWork.setAccessible(true);
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                        try {
                            onHandleWork.invoke(service.get(), work.getIntent());
                        } catch (Exception e) {
                            // Thrown on the worker thread, so a failing job does not surface in
                            // enqueue's caller.
                            throw new IllegalStateException(e);
                        }
                        // Destroy is posted back to the main looper once the work is done, so the
                        // service is never destroyed while its work runs.
                        new Handler(Looper.getMainLooper()).post(service::destroy);
                    });
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Success is returned at once, before the posted work has run.
            return JobScheduler.RESULT_SUCCESS;
        }
    }
}
