/*
 * Listener that receives the MotionEvent for long, single or double clicks.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.view.MotionEvent;

public interface OnSpecialClickListener {
    void onLongClick(MotionEvent event);
    void onSingleClick(MotionEvent event);
    void onDoubleClick(MotionEvent event);
}
