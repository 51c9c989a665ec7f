/*
 * Stand-in for Firebase Messaging (FirebaseMessagingService of firebase-messaging), which no
 * registry serves. It is a plain Service with the callbacks the app overrides. No Firebase
 * connection exists behind it: it hands on what it is started with, as the real service does
 * with what the system delivers (a push intent's extras as a message, a new token).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** The actions of the intents the system starts the real service with. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /**
     * Like the real service, it is started with intents and cannot be bound.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null && ACTION_RECEIVE.equals(intent.getAction()) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called with a push message. The base class does nothing with it.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Called with a new registration token. The base class keeps nothing.
     */
    public void onNewToken(String token) {
    }
}
