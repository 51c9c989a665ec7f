package io.oblavio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

/**
 * Opens a link in a Chrome Custom Tab, tinted with the app's primary color ("apc") when the app
 * set one.
 */
class CustomTabsOpener {

    void openUrl(Context context, Uri uri) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder().setShowTitle(true);
        int primaryColor = SdkPrefs.getIntPref(context, "apc", 0);
        if (primaryColor != 0) {
            builder.setToolbarColor(primaryColor);
        }
        CustomTabsIntent customTabsIntent = builder.build();
        // Callers check first that Chrome is installed
        customTabsIntent.intent.setPackage("com.android.chrome");
        if (!(context instanceof Activity)) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        customTabsIntent.launchUrl(context, uri);
    }
}
