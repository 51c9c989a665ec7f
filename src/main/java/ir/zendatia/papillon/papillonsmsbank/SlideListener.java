package ir.zendatia.papillon.papillonsmsbank;

import android.view.View;
import android.view.animation.Animation;

/** Base of the older screens' slide listeners: does nothing unless a subclass acts when its animation ends. */
class SlideListener implements Animation.AnimationListener {

    /** Hides the view that slid out and slides the next one out or in. */
    static void next(View done, View nextView, Animation nextAnimation) {
        done.setVisibility(View.GONE);
        nextView.setVisibility(View.VISIBLE);
        nextView.startAnimation(nextAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
