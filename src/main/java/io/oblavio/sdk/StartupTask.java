package io.oblavio.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * The SDK's start-up work: from now on, each time the device gets online the reports that could
 * not be sent earlier are replayed (PendingFlusher). The receiver is registered once per process.
 */
class StartupTask {

    private static ConnectivityReceiver receiver;

    static void run(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (SdkPrefs.getStartupFlag(appContext)) {
            return;
        }
        synchronized (StartupTask.class) {
            if (receiver == null) {
                receiver = new ConnectivityReceiver();
                receiver.addListener(new ConnectivityReceiver.ConnectivityListener() {
                    @Override
                    public void onConnected() {
                        new PendingFlusher(appContext);
                    }

                    @Override
                    public void onDisconnected() {
                        SdkUtils.logDebug("connectivity", "offline, reports wait");
                    }
                });
                // The sticky connectivity broadcast arrives at once, so pending reports are
                // flushed right away when the device is online.
                appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        SdkPrefs.setStartupFlag(appContext, true);
    }
}
