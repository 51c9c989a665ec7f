/*
 * Defines a banner ad view that hands BaseAdView the fixed values 320 and 50 plus the label
 * "Banner".
 */
package com.selnemex;

import android.content.Context;
import android.util.AttributeSet;

import com.selnemex.views.BaseAdView;

public class Banner extends BaseAdView {

	private final static String TAG = Banner.class.getSimpleName();

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs, 320.0F, 50.0F, "Banner");
	}

	/**
	 * Same as the two-argument constructor, but it also forwards a style attribute.
	 */
	public Banner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, 320.0F, 50.0F, "Banner");
	}

}
