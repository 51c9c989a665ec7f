/*
 * Callback with one no-argument method, onRemove, for implementers to react.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

public interface OnCommentRemoved
{
    void onRemove();
}
