/*
 * Stand-in for Google Play services' GcmPubSub (play-services-gcm), which no registry serves.
 * There is no GCM server behind it: subscribing to a topic only checks its form.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    private GcmPubSub() {
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || !topic.startsWith("/topics/")) throw new IllegalArgumentException("invalid topic " + topic);
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
        subscribe(registrationToken, topic, null);
    }
}
