/*
 * Hosts the online search screen in a ViewPager once the device reports a network connection.
 * onCreate shows the loading panel and calls loadContent, which either builds the pager or shows
 * an error whose tap handler retries the check. showLoading, showError and hideLoading switch the
 * same loading, progress, error and retry views. SearchPagerAdapter supplies a fresh Frag_Search
 * for each page.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class Ac_SearchOnline extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_search_online);

        showLoading();
        loadContent();

        AdManager.showBannerAd(Ac_SearchOnline.this, "ad_state_banner_other_page_pop_over");
        AdManager.showInterstitialAdByPageType(Ac_SearchOnline.this, "ad_state_interstitial_other_page");
    }

    private void loadContent() {
        if (NetUtil.isConnected(getApplicationContext())) {
            setupPager();
        } else {
            // Tapping the loading area retries only when a connection is now present; otherwise
            // the tap does nothing and the error stays.
            showError("ارتباط با اینترنت برقرار نیست.", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetUtil.isConnected(getApplicationContext())) {
                        showLoading();
                        setupPager();
                    }
                }
            });
        }
    }

    private void setupPager() {
        // numberOfTabs sizes destroyedPages and the offscreen limit, while the page count comes
        // from titles. With one title added, the pager shows one page and the limit is 1.
        int numberOfTabs = 2;
        ArrayList<String> titles = new ArrayList<>();
        HashMap<Integer, Boolean> destroyedPages = new HashMap<>();
        for (int i = 0; i < numberOfTabs; i++)
            destroyedPages.put(i, false);

        titles.add("جستجو");

        ViewPager pager = (ViewPager) findViewById(R.id.myViewPager);
        pager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager(), titles, destroyedPages));
        pager.setOffscreenPageLimit(numberOfTabs - 1);
        pager.setCurrentItem(0);
        hideLoading();
    }

    private void showLoading() {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_error).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.GONE);
        // Clearing the listener set by showError stops taps during loading from running setupPager
        // again.
        findViewById(R.id.ll_loading).setOnClickListener(null);
    }

    private void showError(String error, View.OnClickListener clickListener) {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.VISIBLE);
        TextView tv_error = (TextView) findViewById(R.id.tv_error);
        tv_error.setText(error);
        tv_error.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
        tv_error.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_loading).setOnClickListener(clickListener);
    }

    private void hideLoading() {
        findViewById(R.id.ll_loading).setVisibility(View.GONE);
    }

    private class SearchPagerAdapter extends FragmentStatePagerAdapter {
        ArrayList<String> titles;
        HashMap<Integer, Boolean> destroyedPages;

        SearchPagerAdapter(FragmentManager fm, ArrayList<String> titles, HashMap<Integer, Boolean> destroyedPages) {
            super(fm);
            this.titles = titles;
            this.destroyedPages = destroyedPages;
        }

        @Override
        public Fragment getItem(int position) {
            // The position is ignored, so every page gets a new instance of the same fragment.
            return Frag_Search.newInstance();
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Positions 2 and above never reach the map lookup because of the short-circuit. This
         * matters because the map only holds keys 0 and 1, and unboxing a missing entry would
         * throw. Once a page is marked true, later destroy calls for it skip super.destroyItem and
         * return without effect.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each of the first two pages is destroyed at most once
            if (position < 2 && destroyedPages.get(position) == false) {
                super.destroyItem(container, position, object);
                destroyedPages.put(position, true);
            }
        }
    }
}
