/*
 * Callback pair that signals a closed or an opened state.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

public interface OnCommentsClosedOrOpened {
    void onClosed();
    void onOpened();
}
