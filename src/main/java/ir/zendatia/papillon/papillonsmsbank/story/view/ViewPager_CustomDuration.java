package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;

import java.lang.reflect.Field;

public class ViewPager_CustomDuration extends ViewPager{

    private ScrollerCustomDuration scroller = null;

    public ViewPager_CustomDuration(Context context) {
        super(context);
        postInitViewPager();
    }

    public ViewPager_CustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    // replaces the pager's private scroller with one whose duration can be scaled
    private void postInitViewPager() {
        try {
            Class<?> viewpager = ViewPager.class;
            // Fields "mScroller" and "sInterpolator" must exist on the bundled ViewPager class. If
            // either is absent, the error is reported and the default scroller stays in place.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = viewpager.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            this.scroller = new ScrollerCustomDuration(getContext(),
                    (Interpolator) interpolator.get(null));
            scroller.set(this, this.scroller);
        }
        catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Takes effect only when the reflective swap in postInitViewPager succeeded.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        scroller.setScrollDurationFactor(scrollFactor);
    }

}
