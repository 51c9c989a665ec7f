/*
 * A TextView that feeds every touch to a GestureDetector and reports confirmed single taps, double
 * taps and long presses to one OnSpecialClickListener. super.onTouchEvent is never called, so the
 * TextView's own click and selection handling receives no events.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapTextView extends AppCompatTextView {

    /**
     * Must be set before the first gesture, because each callback calls it without a null check.
     */
    private OnSpecialClickListener specialClickListener;
    GestureDetector gestureDetector;

    public DoubleTapTextView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new DoubleTapGestureListener());
    }

    public DoubleTapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new DoubleTapGestureListener());
    }

    public DoubleTapTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new DoubleTapGestureListener());
    }

    public void setOnSpecialClickListener(OnSpecialClickListener specialClickListener) {
        this.specialClickListener = specialClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only after the double-tap timeout passes without a second tap, so a double tap
            // never also produces a single click.
            specialClickListener.onSingleClick(e);
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            specialClickListener.onDoubleClick(event);
            return super.onDoubleTap(event);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            specialClickListener.onLongClick(event);
            super.onLongPress(event);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown makes onTouchEvent claim the gesture. The view then keeps
            // receiving the later events the detector needs for taps and long presses.
            return true;
        }
    }

}
