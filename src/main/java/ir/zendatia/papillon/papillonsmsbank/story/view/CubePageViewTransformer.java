/*
 * Makes ViewPager pages turn like the faces of a cube: pages within one width of the centre rotate
 * about their shared edge, and pages farther out are hidden.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CubePageViewTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        // A camera distance of 20 page widths keeps perspective moderate during the 90-degree
        // turns.
        view.setCameraDistance(20 * view.getWidth());
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);
        } else if (position <= 0) { // [-1,0]
            view.setAlpha(1);
            // The leaving page pivots on its right edge; position -0.5 gives rotationY -45.
            view.setPivotX(view.getWidth());
            view.setPivotY(view.getHeight() / 2);
            view.setRotationY(-90f * Math.abs(position));
        } else if (position <= 1) { // (0,1]
            view.setAlpha(1);
            // The entering page pivots on its left edge and reaches 90 degrees at position 1.
            view.setPivotX(0);
            view.setPivotY(view.getHeight() / 2);
            view.setRotationY(90f * Math.abs(position));
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
