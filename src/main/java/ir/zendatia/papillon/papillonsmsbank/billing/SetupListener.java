package ir.zendatia.papillon.papillonsmsbank.billing;

/** Told once BillingHelper.startSetup has reached the store's billing service. */
public interface SetupListener {
    void onSetupFinished(boolean success);
}
