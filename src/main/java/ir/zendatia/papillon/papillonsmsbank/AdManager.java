/*
 * Decides whether and where ads appear from values in the "adMngr" SharedPreferences, falling back
 * to built-in defaults. For banners, loadBannerInto checks the tag's state code, looks up a unit
 * id under a derived key, and the ad listener switches the container's visibility. Interstitials
 * pass a daily cap, the tag's state and a random 1-in-N draw before loading. When one loads it is
 * shown, and the day and count keys are updated, which feed the next cap check.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import io.oblavio.sdk.AdListener;
import io.oblavio.sdk.BannerAdView;
import io.oblavio.sdk.InterstitialAd;

import java.util.Calendar;
import java.util.Random;

/**
 * مدیریت تبلیغات
 * قابلیت تعیین درصد و میزان نمایش در اینتر استریال
 */

public class AdManager {

    /**
     * AD_STATE_KEY is replaced by AD_UNIT_ID_KEY to get a tag's unit-id key:
     * "ad_state_banner_post_list" becomes "ad_unit_id_banner_post_list".
     */
    public static final String AD_STATE_KEY = "ad_state";
    public static final String AD_UNIT_ID_KEY = "ad_unit_id";

    /**
     * Each tag string is also the preference key of its state code.
     */
    public static final String AD_STATE_BANNER_POST_LIST = "ad_state_banner_post_list";
    public static final String AD_STATE_BANNER_POST_LIST_FIRST_AD_POSITION = "ad_state_banner_post_list_first_ad_position";
    public static final String AD_STATE_BANNER_POST_LIST_ITEMS_BETWEEN_ADS = "ad_state_banner_post_list_items_between_ads";
    public static final String AD_STATE_BANNER_MAIN_PAGE_POP_OVER = "ad_state_banner_main_page_pop_over";
    public static final String AD_STATE_BANNER_PROFILE_PAGE_POP_OVER = "ad_state_banner_profile_page_pop_over";
    public static final String AD_STATE_BANNER_POST_PAGE_POP_OVER = "ad_state_banner_post_page_pop_over";
    public static final String AD_STATE_BANNER_NOTIFICATION_PAGE_POP_OVER = "ad_state_banner_notification_page_pop_over";
    public static final String AD_STATE_BANNER_OTHER_PAGE_POP_OVER = "ad_state_banner_other_page_pop_over";
    public static final String AD_STATE_INTERSTITIAL_MAIN_PAGE = "ad_state_interstitial_main_page";
    public static final String AD_STATE_INTERSTITIAL_PROFILE_PAGE = "ad_state_interstitial_profile_page";
    public static final String AD_STATE_INTERSTITIAL_POST_PAGE = "ad_state_interstitial_post_page";
    public static final String AD_STATE_INTERSTITIAL_USER_LIST = "ad_state_interstitial_user_list";
    public static final String AD_STATE_INTERSTITIAL_CATEGORY_PAGE = "ad_state_interstitial_category_page";
    public static final String AD_STATE_INTERSTITIAL_NOTIFICATION_PAGE = "ad_state_interstitial_notification_page";
    public static final String AD_STATE_INTERSTITIAL_OTHER_PAGE = "ad_state_interstitial_other_page";
    /**
     * Key for N in the 1-in-N interstitial draw; unset means 100.
     */
    public static final String AD_STATE_INTERSTITIAL_RANDOM_NUM = "ad_state_interstitial_random_num";
    /**
     * Key for the maximum number of interstitials shown per day; unset means 1.
     */
    public static final String AD_STATE_INTERSTITIAL_PER_DAY = "ad_state_interstitial_per_day";


    /**
     * Returns a stored value for the tag exactly as stored, or otherwise the tag's built-in
     * default. 1000 is the "absent" sentinel, so a stored 1000 also falls back to the default.
     */
    static int getAdStateCode(Context context, String ad_tag) {
        int state = 0;
        /*
         * 0 ==> not_show
         * 1 ==> show
         * */
        try {
            int state_code = context.getSharedPreferences("adMngr", Context.MODE_PRIVATE).getInt(ad_tag, 1000);
            if (state_code != 1000) {
                // current sp has entry, so return
                return state_code;
            } else {
                // sp hasn't entry, so return hard coded
                switch (ad_tag) {
                    case AD_STATE_BANNER_POST_LIST:
                        state = 0;
                        break;
                    // Position and count tags reuse the state-code channel: default first ad
                    // position -1, and 10 items between ads.
                    case AD_STATE_BANNER_POST_LIST_FIRST_AD_POSITION:
                        state = -1;
                        break;
                    case AD_STATE_BANNER_POST_LIST_ITEMS_BETWEEN_ADS:
                        state = 10;
                        break;
                    case AD_STATE_BANNER_MAIN_PAGE_POP_OVER:
                        state = 1;
                        break;
                    case AD_STATE_BANNER_PROFILE_PAGE_POP_OVER:
                        state = 1;
                        break;
                    case AD_STATE_BANNER_POST_PAGE_POP_OVER:
                        state = 1;
                        break;
                    case AD_STATE_BANNER_NOTIFICATION_PAGE_POP_OVER:
                        state = 0;
                        break;
                    case AD_STATE_BANNER_OTHER_PAGE_POP_OVER:
                        state = 1;
                        break;
                    case AD_STATE_INTERSTITIAL_MAIN_PAGE:
                        state = 1;
                        break;
                    case AD_STATE_INTERSTITIAL_PROFILE_PAGE:
                        state = 1;
                        break;
                    case AD_STATE_INTERSTITIAL_POST_PAGE:
                        state = 1;
                        break;
                    case AD_STATE_INTERSTITIAL_USER_LIST:
                        state = 1;
                        break;
                    case AD_STATE_INTERSTITIAL_CATEGORY_PAGE:
                        state = 1;
                        break;
                    case AD_STATE_INTERSTITIAL_NOTIFICATION_PAGE:
                        state = 0;
                        break;
                    case AD_STATE_INTERSTITIAL_OTHER_PAGE:
                        state = 1;
                        break;
                    default:
                        state = 0;
                        break;
                }
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            state = 0;
        }

        // Only reached with a default or after an exception, since stored values return earlier;
        // any value other than 0, 1, 10 or -1 becomes 0.
        switch (state) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 10:
                // for AD_STATE_BANNER_POST_LIST_ITEMS_BETWEEN_ADS the value is the item count between ads
                return 10;
            case -1:
                return -1;
        }
        return 0;
    }

    /**
     * Returns null when no unit id is stored for the derived key or reading fails; callers pass
     * that null on to the SDK unchanged.
     */
    static String getAdUnitId(Context context, String ad_tag) {
        try {
            String ad_id_tag = ad_tag.replace(AD_STATE_KEY, AD_UNIT_ID_KEY);
            String ad_unit_id = context.getSharedPreferences("adMngr", Context.MODE_PRIVATE).getString(ad_id_tag, null);
            return ad_unit_id;
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
        return null;
    }


    /**
     * Only state 1 creates a banner; any other state hides the container. The banner is added at
     * once, but the container becomes visible only when the SDK reports a load, and is hidden on
     * failure, no ad or no network. Returning true means a banner was added, not that an ad
     * loaded.
     */
    static boolean loadBannerInto(final Activity activity, String ad_tag, final LinearLayout container) {
        try {
            int state = getAdStateCode(activity, ad_tag);
            if (state == 1) {
                BannerAdView mBanner = new BannerAdView(activity, getAdUnitId(activity, ad_tag));
                mBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        container.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad() {
                        container.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNoAd() {
                        container.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNoNetwork() {
                        container.setVisibility(View.GONE);
                    }
                });
                container.addView(mBanner);
                return true;
            } else {
                container.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            try {
                container.setVisibility(View.GONE);
            } catch (Exception ex) {
                PapillonUtils.printStackTrace(ex);
            }
        }
        return false;
    }

    /**
     * If the activity has no ll_adbox view, the resulting exception is caught inside
     * loadBannerInto and false is returned.
     */
    static boolean showBannerAd(Activity activity, String ad_tag) {
        try {
            LinearLayout ll_ad = (LinearLayout) activity.findViewById(R.id.ll_adbox);
            return loadBannerInto(activity, ad_tag, ll_ad);
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
        return false;
    }

    private static int getRandomNumLimit(Context context) {
        // Random.nextInt needs a positive bound, so a stored 0 or negative value throws;
        // showInterstitialAdByPageType catches it and no ad is shown.
        int randNumLimit = context.getSharedPreferences("adMngr", Context.MODE_PRIVATE).getInt(AD_STATE_INTERSTITIAL_RANDOM_NUM, 100);
        return randNumLimit;
    }

    /**
     * Allows a show on any day-of-year different from the last stored one. Otherwise it allows one
     * only while today's count is below the per-day limit: with limit 1 and one ad shown today, 1
     * < 1 fails, and the next day passes again.
     */
    private static boolean canShowInterstitial(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("adMngr", Context.MODE_PRIVATE);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // get keys
        int lastTime = sharedPreferences.getInt("ad_state_interstitial_last_time_showed", 0);// init: 0
        int todayShowedCount = sharedPreferences.getInt("ad_state_interstitial_today_showed", 0);// init: 0
        int perDay = sharedPreferences.getInt(AD_STATE_INTERSTITIAL_PER_DAY, 1);// init: 1
        if (lastTime != today) {
            return true;
        } else if (todayShowedCount < perDay){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in order: daily cap, then the tag's state code, then the random draw inside
     * maybeShowInterstitial.
     */
    public static void showInterstitialAdByPageType(final Activity activity, String adTag) {
        try {
            if (canShowInterstitial(activity)) {
                int state = getAdStateCode(activity, adTag);
                maybeShowInterstitial(activity, state, adTag);
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
    }

    /**
     * Draws from [0, N) and continues only on 0, so with the default N of 100 the chance is 1 in
     * 100. Only state 1 then loads an ad; other non-zero codes draw but show nothing.
     */
    private static void maybeShowInterstitial(final Activity activity, int state, String adTag) {
        if (state == 0) {
            // just return, dont show intersitital
        } else {
            int randNum = new Random().nextInt(getRandomNumLimit(activity));
            if (randNum == 0) {
                if (state == 1) {
                    showInterstitial(activity, adTag);
                }
            }
        }
    }

    /**
     * prepareAd starts loading, and the ad is shown from onAdLoaded. The daily count changes only
     * after a load, so failed or empty loads never use up the daily allowance.
     */
    private static void showInterstitial(final Activity activity, String adTag) {
        try {
            final InterstitialAd ad = new InterstitialAd(activity);
            ad.setAdUnitId(getAdUnitId(activity, adTag));
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    try {
                        ad.show(activity);
                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }
                    // increase today showed count
                    try {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("adMngr", Context.MODE_PRIVATE);
                        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                        int lastTime = sharedPreferences.getInt("ad_state_interstitial_last_time_showed", 0);
                        int currentCount = sharedPreferences.getInt("ad_state_interstitial_today_showed", 0);
                        // start a new count on a new day
                        if (lastTime != today) {
                            currentCount = 0;
                        }
                        // Example: last day 40 with count 1 and today 41 resets the count, so 1
                        // and 41 are saved.
                        sharedPreferences.edit().putInt("ad_state_interstitial_today_showed", currentCount + 1).apply();
                        sharedPreferences.edit().putInt("ad_state_interstitial_last_time_showed", today).apply();
                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }

                }

                @Override
                public void onAdFailedToLoad() {

                }

                @Override
                public void onNoAd() {

                }

                @Override
                public void onNoNetwork() {

                }
            });
            ad.prepareAd();
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
    }
}
