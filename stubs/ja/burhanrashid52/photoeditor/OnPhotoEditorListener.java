/*
 * Stand-in for ja.burhanrashid52.photoeditor (the modified PhotoEditor edition this app was
 * written against), which no registry serves.
 */
package ja.burhanrashid52.photoeditor;

import android.view.View;

/**
 * Callbacks from PhotoEditor about the items on its canvas.
 */
public interface OnPhotoEditorListener {

    /**
     * A text item was tapped. rootView carries an ExtendedTag; the other values are read from it.
     */
    void onEditTextChangeListener(View rootView, String text, int colorCode, int textSize, boolean backgroundMode);

    /**
     * An item or a brush stroke was added (also when undo/redo brings one back).
     */
    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    /**
     * Items were removed in bulk by clearAllViews.
     */
    void onRemoveViewListener(int numberOfAddedViews);

    /**
     * One item or brush stroke was removed (by undo or by dropping it on the trash view).
     */
    void onRemoveViewListener(ViewType viewType, int numberOfAddedViews);

    /**
     * An item started being dragged, or a brush stroke started.
     */
    void onStartViewChangeListener(ViewType viewType);

    /**
     * The drag or brush stroke reported by onStartViewChangeListener ended.
     */
    void onStopViewChangeListener(ViewType viewType);
}
