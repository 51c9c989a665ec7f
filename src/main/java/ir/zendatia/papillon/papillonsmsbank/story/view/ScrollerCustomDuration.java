/*
 * Scroller that scales the duration of each five-argument startScroll call by a settable factor;
 * the default of 1 keeps timing unchanged.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller{

    private double scrollDurationFactor = 1;

    public ScrollerCustomDuration(Context context) {
        super(context);
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @SuppressLint("NewApi")
    public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }


    public void setScrollDurationFactor(double scrollFactor) {
        scrollDurationFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration is multiplied and truncated to int. With a factor of 2.5, a 250 ms scroll
        // runs for 625 ms; with 0.3 it runs for 75 ms.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scrollDurationFactor));
    }

}
