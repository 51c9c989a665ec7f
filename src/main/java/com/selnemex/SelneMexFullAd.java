/*
 * Shows an ad inside an AlertDialog, picking PortraitAdView or LandscapeAdView from the device
 * orientation at the moment show() is called. Option setters may run before or after show(). Each
 * one stores its value in a boxed field, where null means never set, and also forwards it to the
 * current ad view if there is one. show() then replays every set option onto the newly built view,
 * so options given earlier are kept. dismiss() and hide() close the dialog on the UI thread of the
 * owning Activity.
 */
package com.selnemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selnemex.views.BaseAdView;

public class SelneMexFullAd {

    private final static String TAG = SelneMexFullAd.class.getSimpleName();
    private Context context;
    /**
     * Replaced on each show(), so dismiss() closes only the most recent dialog.
     */
    private AlertDialog dialog;
    private SelneMexAdListener listener;
    private String adId;
    private BaseAdView adView;

    // User Options
    private Boolean autoHide;
    private Boolean hasProgressBar;
    private Drawable progressDrawable;
    private Integer timeOutSeconds;

    public SelneMexFullAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
    }

    public SelneMexFullAd(Context context, String adId, SelneMexAdListener listener) {
        this.context = context;
        this.adId = adId;
        this.listener = listener;
    }

    /**
     * Dismissing the full screen ad
     */
    public void dismiss() {
        // Only an Activity context gets the UI-thread hop; with any other context dismiss() does
        // nothing and the dialog stays open.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is null until show() has run, so dismissing before show() does
                    // nothing.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Hiding the full screen ad
     */
    public void hide() {
        dismiss();
    }

    /**
     * Sets whether the ad view hides automatically.
     */
    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
        if (adView != null) {
            adView.setAutoHide(autoHide);
        }
    }

    /**
     * Sets whether the ad view shows a progress bar.
     */
    public void setHasProgressBar(boolean hasProgressBar) {
        this.hasProgressBar = hasProgressBar;
        if (adView != null) {
            adView.setHasProgressBar(hasProgressBar);
        }
    }

    /**
     * Sets the progressbar drawable for the view
     */
    public void setProgressDrawable(Drawable progressDrawable) {
        this.progressDrawable = progressDrawable;
        if (adView != null) {
            adView.setProgressDrawable(progressDrawable);
        }
    }

    /**
     * Sets the timeout in seconds
     */
    public void setTimeOutSeconds(int timeOutSeconds) {
        this.timeOutSeconds = timeOutSeconds;
        if (adView != null) {
            adView.setTimeOutSeconds(timeOutSeconds);
        }
    }

    /**
     * Show the full screen ad
     */
    public void show() {
        // Each call builds a new layout, ad view and dialog; earlier ones are not reused.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setGravity(Gravity.CENTER);
        // Orientation is read only once, here; a later rotation does not swap the view class.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            adView = new PortraitAdView(context, adId, this);
        } else {
            adView = new LandscapeAdView(context, adId, this);
        }
        if (listener != null) {
            adView.setSelneMexAdListener(listener);
        }
        // Options left null keep whatever BaseAdView sets by itself.
        if (autoHide != null) {
            adView.setAutoHide(autoHide);
        }
        if (hasProgressBar != null) {
            adView.setHasProgressBar(hasProgressBar);
        }
        if (progressDrawable != null) {
            adView.setProgressDrawable(progressDrawable);
        }
        if (timeOutSeconds != null) {
            adView.setTimeOutSeconds(timeOutSeconds);
        }
        linearLayout.addView(adView);
        builder.setView(linearLayout);
        // builder.show() both creates and displays the dialog, and the returned instance is kept
        // for dismiss().
        dialog = builder.show();
    }

}
