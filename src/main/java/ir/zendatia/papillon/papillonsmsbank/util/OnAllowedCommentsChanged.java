/*
 * Single-method callback that hands an int to the listener through onChange.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

public interface OnAllowedCommentsChanged
{
    void onChange(int number);
}
