package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Long_Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Runs the app under Robolectric the way a device would: launches Blk as the launcher does, then
 * starts each activity the app asks for, and lets the main looper, its timers and the background
 * tasks run in real time.
 */
public final class AppRun {

    interface Condition {
        boolean met(Activity current);
    }

    final List<Activity> passed = new ArrayList<>();
    /** Where a picture of each activity is written once it has started, or null for none. */
    File screens;

    /** Launches the app and follows it until the condition holds or the time is up. */
    Activity launch(Condition until, long timeoutMs) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Blk.class.getName());
        started(Robolectric.buildActivity(Blk.class, launcher).setup().get());
        return follow(until, timeoutMs);
    }

    /** Starts the app from the launcher and returns the main page once its tabs are built. */
    Ac_MP mainPage() throws Exception {
        Activity reached = launch(current -> current instanceof Ac_MP
                && current.findViewById(R.id.ll_loading).getVisibility() == View.GONE, 60000);
        if (!(reached instanceof Ac_MP)) throw new AssertionError("the start stopped at " + reached);
        return (Ac_MP) reached;
    }

    /** Keeps starting the activities the app asks for until the condition holds or the time is up. */
    @SuppressWarnings("unchecked")
    Activity follow(Condition until, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        Activity current = passed.get(passed.size() - 1);
        while (System.currentTimeMillis() < deadline && !until.met(current)) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(type, next).setup().get();
                started(current);
            }
            run(50);
        }
        return current;
    }

    /** Starts the app from the launcher and returns the main page once its first-run dialogs (help, then the changes) have shown. */
    Ac_MP mainPageWithItsDialogs() throws Exception {
        Ac_MP mp = mainPage();
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof D_Long_Message); i++) run(50);
        return mp;
    }

    private void started(Activity activity) throws Exception {
        passed.add(activity);
        if (screens != null && !activity.isFinishing()) {
            run(100);
            screenshot(activity, new File(screens, passed.size() + "-" + activity.getClass().getSimpleName() + ".png"));
        }
    }

    /** Lets the app run for the given real time, timers included. */
    public static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Draws the activity's window into a PNG file. */
    static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Signs Sara (u1001) in as a login would leave her. */
    public static void signIn(StandInServer server) {
        server.backend.signIn("u1001", "token-1001");
        UserFunction.loginUser(Robolectric.buildActivity(Activity.class).setup().get(),
                "سارا", "sara", null, null, "u1001", "token-1001", "-1", "27ae60");
    }

    /** Lets the app run until the condition holds; fails if it does not within 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor("not reached in time", condition);
    }

    /** Lets the app run until the condition holds; fails with the message if it does not within 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError(what);
            run(50);
        }
    }

    /** How many of the server's requests so far contain the path. */
    public static int requestsTo(StandInServer server, String path) {
        int count = 0;
        synchronized (server.requests) {
            for (String request : server.requests) if (request.contains(path)) count++;
        }
        return count;
    }

    /** Whether a shown text view in the view or below it contains the text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Whether a shown text view of the screen contains the text. */
    public static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    /** Lets the app run until the screen shows the text; fails if it does not within 20 s. */
    public static void waitToShow(Activity screen, String text) throws Exception {
        waitFor("shows " + text, () -> shows(screen, text));
    }

    /** The first text view in the view or below it whose text is exactly the text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clicks a view and returns the intent the app started. */
    public static Intent intentFrom(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        run(100);
        Intent started = nextStarted();
        assertNotNull(started);
        return started;
    }

    /** What a pull does at its end (the spinner's animation, which then calls the listener, needs drawn frames). */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
