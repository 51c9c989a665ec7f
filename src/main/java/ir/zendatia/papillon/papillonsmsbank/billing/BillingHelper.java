package ir.zendatia.papillon.papillonsmsbank.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import standin.BazaarStore;

/**
 * In-app billing through the store app (Cafe Bazaar). Setup fails with an exception when the store
 * app is not installed. A purchase opens the store's payment screen for a result, which comes back
 * through the activity's onActivityResult to handleActivityResult; only a result that says the
 * requested product was paid counts as a purchase. The public key is taken but not used: the tree
 * holds only a placeholder for it, so no purchase signature is checked.
 */
public class BillingHelper {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;

    private int pendingRequestCode = -1;
    private String pendingSku;
    private PurchaseListener pendingListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** Throws IllegalStateException when the store app is not installed. */
    public void startSetup(final SetupListener listener) {
        try {
            context.getPackageManager().getPackageInfo(BazaarStore.PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("the store app is not installed", e);
        }
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(true);
            }
        });
    }

    public void queryInventoryAsync(final InventoryListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (setupDone)
                    listener.onQueryInventoryFinished(true, BazaarStore.ownedSkus(context));
                else
                    listener.onQueryInventoryFinished(false, null);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        pendingRequestCode = requestCode;
        pendingSku = sku;
        pendingListener = listener;
        activity.startActivityForResult(BazaarStore.payIntent(sku), requestCode);
    }

    /** Returns false for a result that is not the pending purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingListener == null || requestCode != pendingRequestCode)
            return false;
        PurchaseListener listener = pendingListener;
        String sku = pendingSku;
        pendingListener = null;
        pendingRequestCode = -1;
        boolean paid = resultCode == Activity.RESULT_OK && data != null
                && sku.equals(data.getStringExtra(BazaarStore.EXTRA_SKU))
                && data.getStringExtra(BazaarStore.EXTRA_PURCHASE_TOKEN) != null;
        listener.onPurchaseFinished(paid, sku);
        return true;
    }

    public void dispose() {
        setupDone = false;
        pendingListener = null;
    }
}
