/*
 * An AdDialog that always releases its ad view on dismiss and can tint its window from the "dbc"
 * string in the ad request result.
 */
package io.oblavio.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.StyleRes;

/**
 * An AdDialog whose window background color is taken from the ad request result.
 */

class ColorDialog extends AdDialog {
    ColorDialog(Activity activity) {
        super(activity, 0, true);
    }

    ColorDialog(Activity activity, @StyleRes int themeResId) {
        super(activity, themeResId, true);
    }

    /**
     * Call after showAdView has set adView; before that, or on a color string Color.parseColor
     * rejects, the exception is caught and logged and the background stays unchanged.
     */
    void applyBackgroundColor() {
        try {
            String dialogBackgroundColor = null;
            if (adView.existInJSON(adView.getAdReqResult(), "dbc"))
                dialogBackgroundColor = adView.getAdReqResult().getString("dbc");
            if (getWindow() != null && dialogBackgroundColor != null)
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(dialogBackgroundColor)));
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }
}
