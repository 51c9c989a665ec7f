/*
 * Tracks connectivity from broadcasts and forwards it to registered listeners. connected stays
 * null until a broadcast settles it. A broadcast that shows no connection but lacks the
 * EXTRA_NO_CONNECTIVITY flag keeps the previous value, and listeners are told that value again.
 */
package io.oblavio.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

class ConnectivityReceiver extends BroadcastReceiver {
    protected List<ConnectivityListener> listeners = new ArrayList<>();
    protected Boolean connected = null;

    public ConnectivityReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored and leave the state unchanged.
        if (intent == null || intent.getExtras() == null)
            return;

        if (NetworkUtils.isConnected(context)) {
            connected = true;
        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            connected = false;
        }

        notifyListeners();
    }

    private void notifyListeners() {
        for (ConnectivityListener listener : listeners) {
            notifyListener(listener);
        }
    }

    private void notifyListener(ConnectivityListener listener) {
        // Nothing is sent while the state is still unknown.
        if (connected == null || listener == null) {
            return;
        }

        if (connected) {
            listener.onConnected();
        } else {
            listener.onDisconnected();
        }
    }

    public void addListener(ConnectivityListener l) {
        listeners.add(l);
        // A new listener is told the current state at once, if it is known.
        notifyListener(l);
    }

    interface ConnectivityListener {
        void onConnected();
        void onDisconnected();
    }
}
