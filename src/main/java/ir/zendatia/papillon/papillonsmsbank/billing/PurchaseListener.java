package ir.zendatia.papillon.papillonsmsbank.billing;

/** Told how a purchase started by BillingHelper.launchPurchaseFlow ended. */
public interface PurchaseListener {
    /** success is true only for a completed (paid) purchase of sku. */
    void onPurchaseFinished(boolean success, String sku);
}
