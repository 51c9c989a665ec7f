/*
 * Stand-in for the store app's in-app billing (Cafe Bazaar), which cannot be had here. It answers
 * as a store where nothing is paid: a purchase ends unpaid and the user owns nothing, unless a
 * test's own call (willPay) says the user pays for a product; that purchase then completes and
 * the product is owned. Its state is kept per device (the application).
 */
package standin;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class BazaarStore {

    public static final String PACKAGE = "com.farsitel.bazaar";
    public static final String ACTION_PAY = "ir.cafebazaar.pardakht.PAY";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_PURCHASE_TOKEN = "purchase_token";

    private static final class Device {
        final Set<String> willPay = new HashSet<>();
        final Set<String> owned = new HashSet<>();
    }

    private static final Map<Context, Device> devices = new WeakHashMap<>();

    private static synchronized Device device(Context context) {
        Context app = context.getApplicationContext();
        if (!devices.containsKey(app)) devices.put(app, new Device());
        return devices.get(app);
    }

    /** The store's payment screen for a product. */
    public static Intent payIntent(String sku) {
        return new Intent(ACTION_PAY).setPackage(PACKAGE).putExtra(EXTRA_SKU, sku);
    }

    /** The user will pay when the payment screen for this product next opens. */
    public static synchronized void willPay(Context context, String sku) {
        device(context).willPay.add(sku);
    }

    /** What the payment screen returns as data: the purchase when paid, null when not (then cancelled). */
    public static synchronized Intent pay(Context context, Intent payIntent) {
        String sku = payIntent.getStringExtra(EXTRA_SKU);
        if (!device(context).willPay.remove(sku)) return null;
        device(context).owned.add(sku);
        return new Intent().putExtra(EXTRA_SKU, sku).putExtra(EXTRA_PURCHASE_TOKEN, "token-" + sku);
    }

    public static synchronized Set<String> ownedSkus(Context context) {
        return new HashSet<>(device(context).owned);
    }
}
