package io.oblavio.sdk;

import android.content.Context;
import android.os.Handler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This class is the main SDK class and it can be used for global SDK configurations. It's a
 * good suggestion to initialize this at startup (onCreate()) by passing your publisher ID.
 */

public class Oblavio {

    /**
     * If your app is released on this market use this to the SDK to set. You can use this to
     * set any place else but it would be a waste of time.
     *
     * @see #setReleasedMarket(Context, int)
     */
    public final static int MARKET_GOOGLE_PLAY = 1;

    /**
     * If your app is released on this market use this to the SDK to set. You can use this to
     * set any place else but it would be a waste of time.
     *
     * @see #setReleasedMarket(Context, int)
     */
    public final static int MARKET_CAFE_BAZAAR = 2;

    /**
     * If your app is released on this market use this to the SDK to set. You can use this to
     * set any place else but it would be a waste of time.
     *
     * @see #setReleasedMarket(Context, int)
     */
    public final static int MARKET_MYKET = 3;

    /**
     * If your app is released on this market use this to the SDK to set. You can use this to
     * set any place else but it would be a waste of time.
     *
     * @see #setReleasedMarket(Context, int)
     */
    public final static int MARKET_IRAN_APPS = 4;

    /**
     * If your app is released on this market use this to the SDK to set. You can use this to
     * set any place else but it would be a waste of time.
     *
     * @see #setReleasedMarket(Context, int)
     */
    public final static int MARKET_AVVAL_MARKET = 5;

    /**
     * If your app is released on this market use this to the SDK to set. You can use this to
     * set any place else but it would be a waste of time.
     *
     * @see #setReleasedMarket(Context, int)
     */
    public final static int MARKET_CANDO = 6;

    /**
     * If your app is released on this market use this to the SDK to set. You can use this to
     * set any place else but it would be a waste of time.
     *
     * @see #setReleasedMarket(Context, int)
     */
    public final static int MARKET_CHARKHONEH = 7;

    /**
     * If your app is released on this market use this to the SDK to set. You can use this to
     * set any place else but it would be a waste of time.
     *
     * @see #setReleasedMarket(Context, int)
     */
    public final static int MARKET_OTHER = 100;

    /**
     * Source retention only: it leaves no trace at runtime, so any int still reaches
     * setReleasedMarket.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Markets {
    }

    /**
     * Entrance types run from 0 (NONE) to 3 (FADE).
     */
    public final static int EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_NONE = 0;

    public final static int EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_DOWN = 1;

    public final static int EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_UP = 2;

    public final static int EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_FADE = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ExpandableAdEntranceTypes {
    }

    /**
     * Initialize Oblavio's core objects
     *
     * @param context A context for storing and accessing data
     * @param publisherID Your publisher ID
     */

    public static void initialize(final Context context, String publisherID) {
        // Every failure is logged and swallowed, so initialize never throws; an exception here
        // skips all later steps, including the deferred startup.
        try {
            storePublisherId(context, publisherID);
            // configureDefaults catches its own exceptions, so a failure inside it does not stop
            // the request below.
            configureDefaults(context);
            // The flag is true only when "fulgi" is 1, which is also its default when unset.
            SdkUtils.prepareRequest(context, 0, null, SdkPrefs.getIntPref(context, "fulgi", 1) == 1, false);
            // new Handler() binds to the calling thread's Looper; on a thread without one it
            // throws and the deferred startup never runs. The delay comes from "rgwt", default
            // 1000 ms.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SdkPrefs.startBackgroundTask(context);
                }
            }, SdkPrefs.getLongPref(context, "rgwt", 1000L));
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    private static void storePublisherId(Context context, String publisherID) {
        // Stored as given; null or empty ids are not rejected.
        SdkPrefs.putStringPref(context, "pbid", publisherID);
    }

    private static void configureDefaults(Context context) {
        try {
            // These flags are reset on every call, so calling initialize again clears them.
            SdkPrefs.putBooleanPref(context, "iiirc", false);
            SdkPrefs.putBooleanPref(context, "igairc", false);
            SdkPrefs.putBooleanPref(context, "ilrc", false);
            // The startup flag is cleared before StartupTask runs.
            SdkPrefs.setStartupFlag(context, false);
            StartupTask.run(context);
            // Ads are re-enabled on every initialize, overriding an earlier disableAds; this line
            // is skipped if StartupTask throws.
            SdkPrefs.setAleEnabled(context, true);
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /**
     * Sets whether a permission request is shown when a needed permission is not granted.
     *
     * @param Context A context for storing and accessing data
     * @param isTurnedOn Whether users can or can't grant permission manually if they needed
     */

    public static void setShowPermissionRequestIfIsNotGranted(Context Context, boolean isTurnedOn) {
        try {
            SdkPrefs.setShowPermissionRequest(Context, isTurnedOn);
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /**
     * To identify a user in your app you can specify an identifier such as name or whatever
     * you prefer for his/her profile.
     *
     * @param Context A context for storing and accessing data
     * @param userIdentifier It's an identifier to call the user like when you're saying hi
     */

    public static void setUserIdentifier(Context Context, String userIdentifier) {
        try {
            SdkPrefs.setUserIdentifier(Context, userIdentifier);
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /**
     * Prevent a user from seeing our ads.
     *
     * @param Context a context for storing and accessing data
     * @see #enableAds(Context)
     */

    public static void disableAds(Context Context) {
        // Unlike the setters above, there is no try/catch, so exceptions from SdkPrefs reach
        // the caller.
        SdkPrefs.setAleEnabled(Context, false);
    }

    /**
     * Allow a user to see our ads.
     *
     * @param Context a context for storing and accessing data
     * @see #disableAds(Context)
     */

    public static void enableAds(Context Context) {
        SdkPrefs.setAleEnabled(Context, true);
    }

    /**
     * Stores your app's primary color for the SDK.
     *
     * @param Context a context for storing and accessing data
     * @param color The preferred color Oblavio uses for your parent component
     */

    public static void setPrimaryColor(Context Context, int color) {
        // Stored as given, with no validation.
        SdkPrefs.putIntPref(Context, "apc", color);
    }

    /**
     * Stores the market your app is released on.
     *
     * @param Context a context for storing and accessing data
     * @param myReleasedMarket the market your app is released to
     * @see #setPrimaryColor(Context, int)
     * @see #MARKET_CAFE_BAZAAR
     * @see #MARKET_MYKET
     * @see #MARKET_IRAN_APPS
     * @see #MARKET_AVVAL_MARKET
     * @see #MARKET_CANDO
     * @see #MARKET_CHARKHONEH
     */

    public static void setReleasedMarket(Context Context, int myReleasedMarket) {
        // Any int is stored; it is not checked against the MARKET_* constants.
        SdkPrefs.putIntPref(Context, "arm", myReleasedMarket);
    }
}
