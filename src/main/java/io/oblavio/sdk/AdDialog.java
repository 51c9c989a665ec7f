/*
 * Presents an AdWebView in a dialog. showAdView links the view to the dialog, sets cancelability
 * from the ad request result, then after 50 ms wraps the view in a centered LinearLayout as the
 * content. With releaseOnDismiss, dismissing runs releaseAdView; the back key always ends in
 * dismiss.
 */
package io.oblavio.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * A dialog that shows an ad view inside a centered container and releases the ad view
 * when it is dismissed.
 */

class AdDialog extends Dialog {
    /**
     * Stays null until the delayed runnable in showAdView builds it, which is why releaseAdView
     * checks it.
     */
    protected LinearLayout container;
    AdWebView adView;
    private Activity activity;

    AdDialog(Activity activity, @StyleRes int themeResId, boolean releaseOnDismiss) {
        super(activity, themeResId);
        this.activity = activity;
        // Without this flag no listener is set, so dismissing leaves the ad view alive.
        if (releaseOnDismiss) {
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    releaseAdView();
                    SdkUtils.log("dialog", "onDismiss");
                }
            });
        }
    }

    /**
     * The view is detached from its container before destroy(); adView is nulled so a second
     * dismiss does nothing. If container is still null, the view is destroyed without detaching.
     */
    private void releaseAdView() {
        try {
            if (adView != null) {
                adView.setTag(null);
                adView.clearHistory();
                adView.removeAllViews();
                if (container != null) {
                    container.removeView(adView);
                }
                adView.destroy();
                adView = null;
            }
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    void showAdView(AdWebView initializedAdView) {
        adView = initializedAdView;
        adView.setParentDialog(this);
        // When the key is absent the Dialog default applies; a value of 1 makes the dialog
        // cancelable, any other value such as 0 does not, and a read failure falls back to
        // cancelable.
        if (adView.existInJSON(adView.getAdReqResult(), "cn")) {
            try {
                final JSONObject adRequestResult = adView.getAdReqResult();
                setCancelable(adRequestResult.getInt("cn") == 1);
            } catch (Exception e) {
                setCancelable(true);
                SdkUtils.logException(e);
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A dismissal during the 50 ms delay may already have released the view and nulled
                // this field.
                if (adView == null) {
                    return;
                }
                try {
                    container = new LinearLayout(activity);
                    container.setGravity(Gravity.CENTER);
                    container.addView(adView);
                    setContentView(container);
                } catch (Exception e) {
                    SdkUtils.logException(e);
                    // Failing to attach closes the dialog, which also destroys the view when
                    // releaseOnDismiss was set.
                    dismiss();
                }
            }
        }, 50);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
