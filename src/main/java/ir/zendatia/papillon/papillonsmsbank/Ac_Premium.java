/*
 * Sells premium status through four in-app items and records ownership in preferences. onCreate
 * takes one of three paths: it shows the member panel at once when Ac_Splash.isPremium is true,
 * starts billing setup when online, or shows a retry button that calls restartBilling. When setup
 * succeeds, SetupFinishedHandler queries the inventory, and InventoryHandler marks any owned item
 * before confirmPremium saves it. A tap on a purchase row launches the flow for skus[index]; the
 * result passes through onActivityResult into billingHelper, then to PurchaseFinishedHandler,
 * which calls grantPremium. The static handler classes keep a reference to the activity and write
 * its package-private fields directly.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.adad.Adad;
import ir.zendatia.papillon.papillonsmsbank.billing.BillingHelper;
import ir.zendatia.papillon.papillonsmsbank.billing.InventoryListener;
import ir.zendatia.papillon.papillonsmsbank.billing.PurchaseListener;
import ir.zendatia.papillon.papillonsmsbank.billing.SetupListener;

import java.util.Set;

public class Ac_Premium extends Activity {
    /**
     * Product ids of the four premium offers; position i pairs with requestCodes[i],
     * purchasedFlags[i] and row rel_pr_(i+1), so rel_pr_1 buys index 0.
     */
    static final String[] skus = {"smspr_1", "smspr_2",
            "smspr_3", "smspr_4"};

    /**
     * Request code passed to launchPurchaseFlow for each sku, in the same order as skus.
     */
    static final int[] requestCodes = {1000, 1001, 1002, 1003};

    /**
     * Written by InventoryHandler: true at i when the queried inventory contains skus[i]; sized
     * for the four skus.
     */
    boolean[] purchasedFlags = new boolean[4];

    /**
     * Sku saved as isPremium_SKU; when the inventory holds several items, the last owned one in
     * skus order is kept.
     */
    String purchasedSku = "";
    /**
     * Row whose purchase is in flight, -1 when none; a click sets it and PurchaseFinishedHandler
     * resets it.
     */
    int pendingIndex = -1;
    /**
     * Gate for grantPremium and confirmPremium: neither writes anything until a purchase succeeds
     * or the inventory shows an owned sku.
     */
    boolean purchaseSucceeded = false;

    /**
     * Non-cancelable dialog shown while setup runs; SetupFinishedHandler dismisses it, as does the
     * setup-failure branch.
     */
    public ProgressDialog progressDialog;

    /**
     * Stays null for users who are already premium and when onCreate found no connection; set to
     * null when startSetup throws and in onDestroy.
     */
    BillingHelper billingHelper;

    /**
     * Created once per activity and reused for every purchase launched from any of the four rows.
     */
    PurchaseListener purchaseFinishedListener = new PurchaseFinishedHandler(this);

    InventoryListener inventoryListener = new InventoryHandler(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_premium);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("بارگذاری صفحه ...");
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);

        // For users who are already premium, no billing helper is created, so billingHelper stays
        // null here.
        if (Ac_Splash.isPremium(getApplicationContext())) {

            findViewById(R.id.notPremium).setVisibility(View.GONE);
            findViewById(R.id.rel_prMember).setVisibility(View.VISIBLE);

        } else {

            if (NetUtil.isConnected(getApplicationContext())) {

                progressDialog.show();

                String base64EncodedPublicKey =
                        "YOUR_BAZAAR_RSA_PUBLIC_KEY";

                billingHelper = new BillingHelper(Ac_Premium.this, base64EncodedPublicKey);

                // Initializes in-app billing.
                Log.d("prAc", "Starting setup.");
                try {
                    // Setup reports back asynchronously, but fonts and purchase rows are wired
                    // straight away, so the rows can be tapped before setup has finished.
                    billingHelper.startSetup(new SetupFinishedHandler(this));

                    applyFonts();

                    setPurchaseClickListeners();

                } catch (Exception ex) {

                    // Any exception from startSetup clears the helper so onDestroy skips dispose,
                    // hides the offer, tells the user the store app is needed, and opens its web
                    // page.
                    billingHelper = null;

                    findViewById(R.id.notPremium).setVisibility(View.GONE);

                    Log.e("a", "a");

                    progressDialog.dismiss();

                    Toast.makeText(getApplicationContext(), "برای دسترسی به این قسمت باید برنامه بازار در گوشی شما نصب شده باشد", Toast.LENGTH_LONG).show();

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://cafebazaar.ir/")));
                }

            } else {

                // Offline: both panels are hidden and only the retry button, bound to
                // restartBilling, stays on screen.
                Toast.makeText(getApplicationContext(), "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();

                findViewById(R.id.notPremium).setVisibility(View.GONE);

                findViewById(R.id.rel_prMember).setVisibility(View.GONE);

                Typeface tf = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));

                Button bt_internetRetry = (Button) findViewById(R.id.button1);
                bt_internetRetry.setTypeface(tf);
                bt_internetRetry.setVisibility(View.VISIBLE);
                bt_internetRetry.setOnClickListener(new RetryClickListener(this));
            }

        }

        // Runs on every path: the back area finishes the activity and the two titles get the bold
        // app font.
        RelativeLayout rel_back = (RelativeLayout) findViewById(R.id.rel_back);
        rel_back.setOnClickListener(new PremiumBackClickListener(this));

        Typeface tf = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));

        ((TextView) findViewById(R.id.tv_title)).setTypeface(tf, Typeface.BOLD);

        ((TextView) findViewById(R.id.tv_PrMember)).setTypeface(tf, Typeface.BOLD);

    }

    /**
     * Repeats the online branch of onCreate for the retry button. It hides the button and makes
     * the offer panel visible again, because the offline path hid it, then starts setup with
     * RestartSetupListener. When still offline it only shows a toast, and the retry button stays
     * visible.
     */
    protected void restartBilling() {

        if (NetUtil.isConnected(getApplicationContext())) {

            findViewById(R.id.button1).setVisibility(View.GONE);

            progressDialog.show();

            String base64EncodedPublicKey =
                    "YOUR_BAZAAR_RSA_PUBLIC_KEY";

            billingHelper = new BillingHelper(Ac_Premium.this, base64EncodedPublicKey);

            // Initializes in-app billing.
            Log.d("prAc", "Starting setup.");
            try {
                billingHelper.startSetup(new RestartSetupListener(this));

                findViewById(R.id.notPremium).setVisibility(View.VISIBLE);

                applyFonts();

                setPurchaseClickListeners();

            } catch (Exception ex) {

                billingHelper = null;

                findViewById(R.id.notPremium).setVisibility(View.GONE);

                Log.e("a", "a");

                progressDialog.dismiss();

                Toast.makeText(getApplicationContext(), "برای دسترسی به این قسمت باید برنامه بازار در گوشی شما نصب شده باشد", Toast.LENGTH_LONG).show();

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://cafebazaar.ir/")));
            }

        } else
            Toast.makeText(getApplicationContext(), "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
    }

    /**
     * Loads the typeface named by Ac_Splash.getFontAsset from assets and applies it to the six
     * offer texts; both setup paths call it.
     */
    private void applyFonts() {

        Typeface tf = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));

        ((TextView) findViewById(R.id.tv_t_)).setTypeface(tf);
        ((TextView) findViewById(R.id.tv_t_1)).setTypeface(tf);
        ((TextView) findViewById(R.id.tv_t_2)).setTypeface(tf);
        ((TextView) findViewById(R.id.tv_t_3)).setTypeface(tf);
        ((TextView) findViewById(R.id.tv_t_4)).setTypeface(tf);
        ((TextView) findViewById(R.id.tv_t_down2)).setTypeface(tf);
    }

    /**
     * Binds rows rel_pr_1 to rel_pr_4 to purchase indexes 0 to 3 through the fixed-index listener
     * subclasses.
     */
    private void setPurchaseClickListeners() {

        findViewById(R.id.rel_pr_1).setOnClickListener(new PurchaseOneClickListener(this));

        findViewById(R.id.rel_pr_2).setOnClickListener(new PurchaseTwoClickListener(this));

        findViewById(R.id.rel_pr_3).setOnClickListener(new PurchaseThreeClickListener(this));

        findViewById(R.id.rel_pr_4).setOnClickListener(new PurchaseFourClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d("prAc", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // handleActivityResult returns true when the helper takes the result as its purchase and
        // reports it to purchaseFinishedListener.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
        else {
            Log.d("prAc", "onActivityResult handled by IABUtil.");
        }

    }

    /**
     * Called after a successful purchase. It stores isPremium=true and the sku in UI_Properties
     * (commit writes synchronously), calls Adad.setDisabled(true) and swaps the offer panel for
     * the member panel.
     */
    public void grantPremium() {
        if (purchaseSucceeded) {

            SharedPreferences prefs = getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEd = prefs.edit();

            prefsEd.putBoolean("isPremium", true);
            prefsEd.putString("isPremium_SKU", purchasedSku);
            prefsEd.commit();

            Adad.setDisabled(true);

            findViewById(R.id.notPremium).setVisibility(View.GONE);

            findViewById(R.id.rel_prMember).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does the same writes and panel swap as grantPremium, but is reached from the inventory
     * query; when nothing was owned, purchaseSucceeded is still false and nothing changes.
     */
    public void confirmPremium() {
        if (purchaseSucceeded) {

            SharedPreferences prefs = getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEd = prefs.edit();

            prefsEd.putBoolean("isPremium", true);
            prefsEd.putString("isPremium_SKU", purchasedSku);
            prefsEd.commit();

            Adad.setDisabled(true);

            findViewById(R.id.notPremium).setVisibility(View.GONE);

            findViewById(R.id.rel_prMember).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from dispose is logged and dropped, and the field is cleared either way.
        if (billingHelper != null)
            try {
                billingHelper.dispose();
                Log.e("ex2", "exc");
            } catch (Exception e) {
                Log.e("ex", "exc");
            }
        billingHelper = null;
    }

    /**
     * Clears pendingIndex whatever the outcome; only a success records the sku and grants premium,
     * so a failed or cancelled purchase leaves earlier state as it was.
     */
    static class PurchaseFinishedHandler implements PurchaseListener {
        final Ac_Premium activity;

        PurchaseFinishedHandler(Ac_Premium activity) {
            this.activity = activity;
        }

        @Override
        public void onPurchaseFinished(boolean success, String sku) {
            Log.d("prAc", "Purchase finished: " + sku + " " + success);
            activity.pendingIndex = -1;
            if (success) {
                activity.purchaseSucceeded = true;
                activity.purchasedSku = sku;
                activity.grantPremium();
            }
        }
    }

    static class InventoryHandler implements InventoryListener {
        final Ac_Premium activity;

        InventoryHandler(Ac_Premium activity) {
            this.activity = activity;
        }

        @Override
        public void onQueryInventoryFinished(boolean success, Set<String> ownedSkus) {
            // A failed query returns before touching the flags or calling confirmPremium.
            if (!success)
                return;
            for (int i = 0; i < skus.length; i++) {
                // Example: owned {smspr_2, smspr_4} gives flags false, true, false, true and
                // purchasedSku "smspr_4".
                activity.purchasedFlags[i] = ownedSkus.contains(skus[i]);
                if (activity.purchasedFlags[i]) {
                    activity.purchaseSucceeded = true;
                    activity.purchasedSku = skus[i];
                }
            }
            activity.confirmPremium();
        }
    }

    static class SetupFinishedHandler implements SetupListener {
        final Ac_Premium activity;

        SetupFinishedHandler(Ac_Premium activity) {
            this.activity = activity;
        }

        @Override
        public void onSetupFinished(boolean success) {
            // Dismisses the dialog whatever the setup outcome; the inventory is queried only on
            // success and only while the helper has not been cleared by onDestroy.
            activity.progressDialog.dismiss();
            if (success && activity.billingHelper != null)
                activity.billingHelper.queryInventoryAsync(activity.inventoryListener);
        }
    }

    /**
     * Adds nothing to SetupFinishedHandler; it is the listener for setups started by
     * restartBilling.
     */
    static class RestartSetupListener extends SetupFinishedHandler {
        RestartSetupListener(Ac_Premium activity) {
            super(activity);
        }
    }

    static class RetryClickListener implements View.OnClickListener {
        final Ac_Premium activity;

        RetryClickListener(Ac_Premium activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.restartBilling();
        }
    }

    static class PremiumBackClickListener implements View.OnClickListener {
        final Ac_Premium activity;

        PremiumBackClickListener(Ac_Premium activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    /** Buys skus[index]; the result comes back through onActivityResult. */
    static class PurchaseClickListener implements View.OnClickListener {
        final Ac_Premium activity;
        final int index;

        PurchaseClickListener(Ac_Premium activity, int index) {
            this.activity = activity;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // pendingIndex is set before launching, so it names the row being bought until
            // PurchaseFinishedHandler resets it.
            activity.pendingIndex = index;
            activity.billingHelper.launchPurchaseFlow(activity, skus[index], requestCodes[index], activity.purchaseFinishedListener);
        }
    }

    /**
     * The four subclasses only fix the index: One to Four map to 0 to 3.
     */
    static class PurchaseOneClickListener extends PurchaseClickListener {
        PurchaseOneClickListener(Ac_Premium activity) {
            super(activity, 0);
        }
    }

    static class PurchaseTwoClickListener extends PurchaseClickListener {
        PurchaseTwoClickListener(Ac_Premium activity) {
            super(activity, 1);
        }
    }

    static class PurchaseThreeClickListener extends PurchaseClickListener {
        PurchaseThreeClickListener(Ac_Premium activity) {
            super(activity, 2);
        }
    }

    static class PurchaseFourClickListener extends PurchaseClickListener {
        PurchaseFourClickListener(Ac_Premium activity) {
            super(activity, 3);
        }
    }
}
