/*
 * Shows the ad view in a dialog window whose size, background and placement come from two integer
 * modes, plays an enter animation on show, and on dismiss plays a matching exit animation before
 * tearing the view down. The constructor configures the window and loads the enter animation, and
 * show only starts it. Every dismiss goes to dismissAnimated, which either starts an exit
 * animation whose end callback calls closeDialog, or calls closeDialog at once. closeDialog
 * destroys the inherited adView, detaches it from the inherited container and only then calls the
 * superclass dismiss.
 */
package io.oblavio.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * A dialog that shows the ad view with enter and exit animations
 */
class AnimatedDialog extends AdDialog {

	private String backgroundColor;
	private int animationType;
	private int sizeMode;
	private Animation showAnimation;
	/**
	 * Captured once in the constructor and used only while configuring layout, gravity and
	 * background.
	 */
	private Window window;
	/**
	 * Set on the first dismiss, so repeated dismiss calls while an exit animation runs start no
	 * second animation or teardown.
	 */
	boolean dismissing;

	AnimatedDialog(Activity activity, int theme, int animationType, int sizeMode, String backgroundColor) {
		super(activity, theme, false);
		this.animationType = animationType;
		this.sizeMode = sizeMode;
		this.backgroundColor = backgroundColor;

		dismissing = false;
		try {
			window = getWindow();
		} catch (Exception ignored) {
			SdkUtils.logException(ignored);
		}
		// Configures the window and loads the enter animation here, so show only has to start it.
		releaseAdView();
	}

	private void releaseAdView() {
		try {
			// sizeMode 1 shrinks the window to its content over a fully transparent color (alpha
			// 0). sizeMode 2 keeps the theme's layout and paints backgroundColor, which must be
			// text Color.parseColor accepts, such as "#80000000"; otherwise parseColor throws and
			// the catch closes the dialog. Other values leave the window as the theme made it.
			if (sizeMode == 1) {
				//wrap the content on a transparent background
				window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				window.setBackgroundDrawable(new ColorDrawable(0x00000000));
			} else if (sizeMode == 2) {
				//use the given background color
				window.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
			}

			// The gravity pins the window to the edge the slide starts from. Fade (3) keeps the
			// default gravity. Any other animationType leaves showAnimation null, so show plays
			// nothing.
			switch (animationType) {
				case 1: //slide in down out top
					window.setGravity(Gravity.TOP);
					showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
					break;
				case 2: //slide in up out bottom
					window.setGravity(Gravity.BOTTOM);
					showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
					break;
				case 3: //fade in out
					showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			SdkUtils.logException(e);
			// Any failure here, including a bad color string, closes the window through the
			// superclass dismiss and bypasses the animated path.
			super.dismiss();
		}
	}

	/**
	 * Only sizeMode 1 animates the exit. Each animationType 1 to 3 loads the reverse of its enter
	 * animation, and onAnimationEnd calls closeDialog, so teardown waits until the animation
	 * finishes. sizeMode 2 closes at once.
	 */
	private void dismissAnimated() {
		try {
			if (!dismissing) {
				dismissing = true;
				switch (sizeMode) {
					case 1: {
						Animation animation = null;
						switch (animationType) {
							case 1: //slide in down out top
								animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);
								animation.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										closeDialog();
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}
								});
								adView.startAnimation(animation);
								break;
							case 2: //slide in up out bottom
								animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
								animation.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										closeDialog();
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}
								});
								adView.startAnimation(animation);
								break;
							case 3: //fade in out
								animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
								animation.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										closeDialog();
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}
								});
								adView.startAnimation(animation);
								break;
						}
						// Covers an animationType outside 1 to 3, for which no exit animation
						// exists.
						if (animation == null) {
							closeDialog();
						}
						break;
					}
					case 2:
						closeDialog();
						break;
				}
			}
		} catch (Exception e) {
			// closeDialog runs before adView is nulled, so it can still detach and destroy the
			// view.
			closeDialog();
			SdkUtils.logException(e);
			adView = null;
		}
	}

	/**
	 * Tears the web view down in this order: clear its tag and history, remove its children,
	 * detach it from container, then destroy it. The teardown is skipped if either reference is
	 * already null, so a second call only dismisses the window again.
	 */
	private void closeDialog() {
		try {
			if (adView != null && container != null) {
				adView.setTag(null);
				adView.clearHistory();
				adView.removeAllViews();
				container.removeView(adView);
				adView.destroy();
				adView = null;
			}
		} catch (Exception e) {
			SdkUtils.logException(e);
		}
		SdkUtils.logWarn("dialog", "dismissed");
		// Calls the superclass dismiss directly, because this class's own dismiss would re-enter
		// dismissAnimated.
		super.dismiss();
	}

	@Override
	public void show() {
		// The enter animation starts only after the dialog is shown; with no adView or no loaded
		// animation, this is a plain show.
		super.show();
		if (adView != null) {
			if (showAnimation != null) {
				adView.startAnimation(showAnimation);
			}
		}
	}

	@Override
	public void dismiss() {
		// Every dismiss, whether it comes from app code or from the platform, is routed through
		// the animated path.
		dismissAnimated();
	}

}
