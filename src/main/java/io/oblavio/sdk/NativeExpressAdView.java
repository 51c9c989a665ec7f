package io.oblavio.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * This class loads a native express advertisement inside your layout file.
 * If you declare it in your XML file be sure of adding the xmlns:oblavio
 * attribute in your main container like the one below.&lt;br /&gt;
 * &lt;io.oblavio.sdk.NativeExpressAdView&lt;br /&gt;&lt;br /&gt;
 * android:layout_width="match_parent"&lt;br /&gt;
 * android:layout_height="300dp"&lt;br /&gt;
 * android:fadingEdge="none"&lt;br /&gt;
 * oblavio:adUnitId="YOUR_AD_UNIT_ID"&lt;br /&gt;
 * oblavio:expandable="false" /&gt;
 */

public class NativeExpressAdView extends AdWebView {

    /**
     * Ad unit id applied and ad started during construction; there is no separate load call.
     */
    public NativeExpressAdView(Context context, String adUnitId) {
        super(context);
        onPageLoaded(adUnitId);
    }

    /**
     * Inflation path: the ad unit id is read from the XML attributes before start().
     */
    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPageLoaded(readAdUnitId(attrs));
    }

    public NativeExpressAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onPageLoaded(readAdUnitId(attrs));
    }

    /**
     * Order matters: the id and type must be stored before start() injects the ad.
     */
    void onPageLoaded(String adUnitId) {
        // Basics
        setAdUnitId(adUnitId);
        // Native express ad type
        setType(4);
        // Inject the ad
        start();
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        super.dispatchWindowFocusChanged(hasFocus);
        // Focus changes are passed on only after the default dispatch has run.
        handleWindowFocusChanges(hasFocus);
    }
}
