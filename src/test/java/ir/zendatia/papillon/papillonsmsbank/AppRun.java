package ir.zendatia.papillon.papillonsmsbank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
