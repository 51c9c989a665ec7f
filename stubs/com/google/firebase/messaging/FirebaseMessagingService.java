/*
 * Stand-in for Firebase Messaging (FirebaseMessagingService of firebase-messaging), which no
 * registry serves. It is a plain Service with the one callback the app overrides. No Firebase
 * connection exists behind it, so nothing ever delivers a token or a message to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Like the real service, it is started with intents and cannot be bound.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called with a new registration token. The base class keeps nothing.
     */
    public void onNewToken(String token) {
    }
}
