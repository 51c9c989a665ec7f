/*
 * Listener with separate callbacks for a successful refresh and a failed one.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

public interface RefreshLayoutListener {
    void onRefreshed();
    void onFailed();
}
