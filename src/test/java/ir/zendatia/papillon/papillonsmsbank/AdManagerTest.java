/*
 * Checks AdManager against settings seeded into its preferences. A banner placement with state 1
 * and a unit id gets one view in the screen's ad box, which becomes visible. A placement at state
 * 0 returns false and leaves the box gone and empty. An interstitial shows once and, past its
 * daily count, neither shows nor requests another ad. getAdStateCode gives per-placement defaults
 * until a stored value replaces them. Each test writes the preferences, calls AdManager, then runs
 * the looper through AppRun until a view or dialog appears.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * The preferences file the tests seed and read back; AdManager must read the same file, or the
     * seeded states would have no effect.
     */
    private static SharedPreferences ads(Context context) {
        return context.getSharedPreferences("adMngr", Context.MODE_PRIVATE);
    }

    /**
     * A bare Activity with the a_withviewpager layout, which holds the ll_adbox view the banner
     * goes into, so the app itself need not be launched.
     */
    private static Activity screenWithAdBox() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.a_withviewpager);
        return activity;
    }

    @Test
    public void aBannerLoadsAndShowsWhereItsStateIsOneAndStaysHiddenAtZero() throws Exception {
        // Started before the banner is asked for, so its ad request has a server to answer it.
        StandInServer.start();
        Activity activity = screenWithAdBox();
        // commit writes the values synchronously, so they are in place before showBannerAd reads
        // them.
        ads(activity).edit().putInt("ad_state_banner_other_page_pop_over", 1)
                .putString("ad_unit_id_banner_other_page_pop_over", "unit-banner-other")
                .putInt("ad_state_banner_post_page_pop_over", 0).commit();
        LinearLayout box = (LinearLayout) activity.findViewById(R.id.ll_adbox);

        assertTrue(AdManager.showBannerAd(activity, "ad_state_banner_other_page_pop_over"));
        // Polls at most 100 times for 100 ms each, about 10 s, and stops as soon as the box turns
        // visible.
        for (int i = 0; i < 100 && box.getVisibility() != View.VISIBLE; i++) AppRun.run(100);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(1, box.getChildCount());

        // A second, fresh screen, so the state-0 placement is checked on a box the first banner
        // never touched.
        Activity other = screenWithAdBox();
        LinearLayout otherBox = (LinearLayout) other.findViewById(R.id.ll_adbox);
        // With state 0 the call returns false; the box staying GONE with no child shows nothing
        // was added.
        assertEquals(false, AdManager.showBannerAd(other, "ad_state_banner_post_page_pop_over"));
        assertEquals(View.GONE, otherBox.getVisibility());
        assertEquals(0, otherBox.getChildCount());
    }

    @Test
    public void anInterstitialShowsWithinTheDailyCapAndNotPastIt() throws Exception {
        StandInServer server = StandInServer.start();
        Activity activity = screenWithAdBox();
        // every page visit draws an ad (1 in 1), one a day
        ads(activity).edit().putInt("ad_state_interstitial_random_num", 1)
                .putInt("ad_state_interstitial_per_day", 1)
                .putInt("ad_state_interstitial_post_page", 1)
                .putString("ad_unit_id_interstitial_post_page", "unit-full-post").commit();

        AdManager.showInterstitialAdByPageType(activity, "ad_state_interstitial_post_page");
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) AppRun.run(100);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown != null && shown.isShowing());
        // The day's shown count is kept in the same preferences; at 1 it has reached the per-day
        // count of 1 seeded above.
        assertEquals(1, ads(activity).getInt("ad_state_interstitial_today_showed", 0));
        // How many ads the server has handed out so far, compared again after the capped call.
        int served = server.backend.ads.served.size();

        // Clears the recorded dialogs, so a null latest dialog afterwards means the second call
        // showed none.
        ShadowDialog.reset();
        AdManager.showInterstitialAdByPageType(activity, "ad_state_interstitial_post_page");
        AppRun.run(1000);
        assertNull(ShadowDialog.getLatestDialog());
        // An unchanged count means the call past the daily count did not even ask the server for
        // an ad.
        assertEquals(served, server.backend.ads.served.size());
    }

    @Test
    public void unsetAdStatesFallBackToEachPlacesDefaultAndStoredStatesWin() {
        Context context = RuntimeEnvironment.getApplication();
        // No stored values yet: the list banner is off, has first position -1 and 10 items between
        // ads, the main pop-over is on, the notification interstitial is off.
        assertEquals(0, AdManager.getAdStateCode(context, "ad_state_banner_post_list"));
        assertEquals(-1, AdManager.getAdStateCode(context, "ad_state_banner_post_list_first_ad_position"));
        assertEquals(10, AdManager.getAdStateCode(context, "ad_state_banner_post_list_items_between_ads"));
        assertEquals(1, AdManager.getAdStateCode(context, "ad_state_banner_main_page_pop_over"));
        assertEquals(0, AdManager.getAdStateCode(context, "ad_state_interstitial_notification_page"));
        // A key no placement knows also falls back to 0.
        assertEquals(0, AdManager.getAdStateCode(context, "ad_state_of_an_unknown_place"));

        ads(context).edit().putInt("ad_state_banner_main_page_pop_over", 0)
                .putInt("ad_state_banner_post_list_items_between_ads", 5).commit();
        // A stored 0 overrides the main pop-over's default of 1, and a stored 5 overrides the
        // default of 10.
        assertEquals(0, AdManager.getAdStateCode(context, "ad_state_banner_main_page_pop_over"));
        assertEquals(5, AdManager.getAdStateCode(context, "ad_state_banner_post_list_items_between_ads"));
        // No unit id was stored for this placement, so null comes back.
        assertNull(AdManager.getAdUnitId(context, "ad_state_banner_profile_page_pop_over"));
    }
}
