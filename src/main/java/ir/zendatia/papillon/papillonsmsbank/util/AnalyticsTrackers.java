/*
 * Keeps a single process-wide set of Google Analytics trackers. initialize must run once before
 * getInstance, which otherwise throws. get then creates each Target's tracker on its first request
 * and returns the cached one afterwards. The static methods lock on the class, and get locks on
 * the instance.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import ir.zendatia.papillon.papillonsmsbank.R;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers instance;

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            // A second call fails rather than replacing the instance, so trackers already handed
            // out stay the only ones.
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }


    private final Map<Target, Tracker> trackers = new HashMap<>();


    private final Context appContext;

    private AnalyticsTrackers(Context context) {



        // Only the application context is kept, so this long-lived singleton holds no reference to
        // an Activity.
        appContext = context.getApplicationContext();

    }


    public synchronized Tracker get(Target target) {
        if (!trackers.containsKey(target)) {
            Tracker tracker;
            switch (target) {

                case APP:
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    trackers.put(target, tracker);
                    break;

                default:
                    // Reached only for a Target with no case above; APP is currently the sole
                    // constant.
                    throw new IllegalArgumentException("Unhandled analytics target " + target);

            }
        }
        return trackers.get(target);
    }
}
