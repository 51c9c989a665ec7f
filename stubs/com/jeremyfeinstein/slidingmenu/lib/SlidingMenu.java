/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), which no registry serves. Only
 * the members the app calls: a menu view laid over the activity's content from the right side,
 * shown and hidden by toggle(); a touch on the content beside the open menu closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class SlidingMenu extends FrameLayout {

    private final ScrollView menuHolder;

    public SlidingMenu(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        setVisibility(GONE);
        menuHolder = new ScrollView(context);
        menuHolder.setBackgroundColor(Color.WHITE);
        menuHolder.setClickable(true);
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
        addView(menuHolder, new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /** The view shown as the menu. */
    public void setMenu(View menu) {
        menuHolder.removeAllViews();
        menuHolder.addView(menu);
    }

    /** Lays the (closed) menu over the activity's content. */
    public void attachToActivity(Activity activity) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        setVisibility(isMenuShowing() ? GONE : VISIBLE);
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }
}
