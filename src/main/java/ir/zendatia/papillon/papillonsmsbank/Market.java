package ir.zendatia.papillon.papillonsmsbank;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Market {

    public static int MARKET_NUM = 2;
    public static String MARKET_NAME_PERSIAN = "گوگل پلی";
    /**
     * Web store page, used as the fallback target and as the link shared from the menu.
     */
    public static String MARKET_APP_URL = "https://play.google.com/store/apps/details?id=ir.zendatia.papillon.papillonsmsbank";

    public static int OBLAVIO_MARKET_NUM = 1;
    static String marketId = "googleplay";
    /**
     * Joined with "://details?id=" and a package name to form the store URI in every method here.
     */
    private static String marketScheme = "market";
    private static String playStorePackage = "com.android.vending";

    // Opens the app page in the market app without keeping it in the history; falls back to the web URL.
    static void openMarketOrFallback(Context context, String packageName, String fallbackUrl) {
        try {
            Uri uri = Uri.parse(marketScheme + "://details?id=" + packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen off the back stack; NEW_DOCUMENT with
            // MULTIPLE_TASK opens it as its own task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(goToMarket);
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(fallbackUrl)));
        }
    }

    /**
     * Returns the store intent when some activity can handle it, else a plain view intent for
     * fallbackUrl. A thrown exception also leads to the fallback.
     */
    public static Intent OpenAppInMarketToComment_Intent(Context context, String packageName, String fallbackUrl) {
        try {
            Uri uri = Uri.parse(marketScheme + "://details?id=" + packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            if (goToMarket.resolveActivity(context.getPackageManager()) != null) return goToMarket;
        } catch (Exception e) {
        }
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse(fallbackUrl));
    }

    /**
     * Same flow as openMarketOrFallback: it uses fallbackUrl only if the launch throws, so a
     * device with no handler for the scheme ends up on the web page.
     */
    public static void OpenAppInMarket(Context context, String packageName, String fallbackUrl) {
        try {
            Uri uri = Uri.parse(marketScheme + "://details?id=" + packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(goToMarket);
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(fallbackUrl)));
        }
    }

    /**
     * Same resolve-then-fallback choice as OpenAppInMarketToComment_Intent.
     */
    public static Intent OpenAppInMarket_Intent(Context context, String packageName, String fallbackUrl) {
        Uri uri;
        try {
            uri = Uri.parse(marketScheme + "://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            if (intent.resolveActivity(context.getPackageManager()) != null) return intent;
        } catch (Exception e) {
        }
        return new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(fallbackUrl));
    }

    /**
     * Targets this app's own package with the same flags but no resolvability check or fallback,
     * which is why it needs no Context.
     */
    public static Intent OpenAppInMarket_Intent_ForNewVersionNotification() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(marketScheme + "://details?id=" + PapillonUtils.APP_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

}
