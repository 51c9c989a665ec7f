/*
 * Declares four no-argument callbacks through which a caller is told how an ad load ended.
 */
package io.oblavio.sdk;

public interface AdListener {
    void onAdLoaded();
    void onAdFailedToLoad();
    void onNoAd();
    void onNoNetwork();
}
