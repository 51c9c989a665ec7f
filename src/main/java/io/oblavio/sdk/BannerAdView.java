/*
 * An ad view that configures itself from constructor arguments or layout attributes and starts
 * loading at construction. A non-expandable banner gets type 1. An expandable one gets type 3 plus
 * ExpandableAdOptions built from the child entrance type and transformable flag. Window focus
 * changes are passed on to the parent view's focus handler after the normal dispatch.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class BannerAdView extends AdWebView {

    public BannerAdView(Context context) {
        super(context);
        loadAd2(null, false);
    }

    public BannerAdView(Context context, boolean expandable) {
        super(context);
        loadAd2(null, expandable);
    }

    public BannerAdView(Context context, String adUnitId) {
        super(context);
        loadAd2(adUnitId, false);
    }

    public BannerAdView(Context context, String adUnitId, boolean expandable) {
        super(context);
        loadAd2(adUnitId, expandable);
    }

    /**
     * This constructor and the next always make the banner expandable.
     */
    public BannerAdView(Context context, String adUnitId, int childEntranceType, boolean transformable) {
        super(context);
        loadAdWithOptions(adUnitId, true, childEntranceType, transformable);
    }

    public BannerAdView(Context context, String adUnitId, int childEntranceType) {
        super(context);
        loadAdWithOptions(adUnitId, true, childEntranceType, false);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * Expandable banners made this way use entrance type 0 with transformable true.
     */
    private void loadAd2(String adUnitId, boolean expandable){
        loadAdWithOptions(adUnitId, expandable, 0, true);
    }

    private void readAttributes(AttributeSet attrs){
        String adUnitId = readAdUnitId(attrs);
        boolean expandable = readExpandable(attrs);
        int childEntranceType = readChildEntranceType(attrs);
        boolean transformable = readTransformable(attrs);

        loadAdWithOptions(adUnitId, expandable, childEntranceType, transformable);
    }

    /**
     * start() runs only after the unit id, type and, for expandable banners, the options have been
     * set.
     */
    private void loadAdWithOptions(String adUnitId, boolean expandable, int childEntranceType, boolean transformable){
        setAdUnitId(adUnitId);

        if(!expandable) setType(1);
        else {
            setType(3);
            setExpandableAdOptions(createExpandableOptions(childEntranceType, transformable));
        }
        start();
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus)
    {
        super.dispatchWindowFocusChanged(hasFocus);
        handleWindowFocusChanges(hasFocus);
    }

    private ExpandableAdOptions createExpandableOptions(int childEntranceType, boolean transformable){
        return new ExpandableAdOptions.Builder()
                .childEntranceType(childEntranceType)
                .transformable(transformable)
                .build();
    }
}
