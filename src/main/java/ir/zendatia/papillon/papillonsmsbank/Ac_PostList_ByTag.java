/*
 * Shows the posts that carry one hashtag, taken from the launching intent's "tag" extra, in a
 * single-page ViewPager. onCreate shows the loading overlay, then setupViews sets a "#tag" title.
 * When a connection exists, setupPager builds the page lists, wraps them in TagPagerAdapter and
 * hides the overlay. When offline, showError keeps the overlay up with a tap-to-retry listener
 * that runs the same pager setup once a connection is back. Each setupPager call creates new lists
 * and a new pagesLoaded map and hands them to the adapter by reference.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.graphics.Typeface;
import android.net.Uri;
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

/**
 * Extends the support FragmentActivity so getSupportFragmentManager can supply the fragment
 * manager that the pager adapter needs.
 */
public class Ac_PostList_ByTag extends FragmentActivity {


    ///////////////////////////////
    /////////// onCreate //////////
    ///////////////////////////////

    private String tag;
    Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before showLoading, whose findViewById lookups only find views once this
        // layout is set. The tag is read before setupViews because both the title and the URL use
        // it; if the intent has no extras, getExtras returns null and onCreate throws.
        setContentView(R.layout.a_withviewpager);

        // show loading
        showLoading();


        // banner
        AdManager.showBannerAd(this, "ad_state_banner_other_page_pop_over");

        // extract tag from previous page
        tag = getIntent().getExtras().getString("tag");

        // set up views
        setupViews();

        // interstitial
        AdManager.showInterstitialAdByPageType(this, "ad_state_interstitial_other_page");

    }


    ///////////////////////////////
    /////// setup views ///////////
    ///////////////////////////////

    private void setupViews() {

        // font for all views
        typeface = Helper.getFontTypeFace(getApplicationContext());

        // set tag as activity title
        TextView tv_actitle = (TextView) findViewById(R.id.tv_title);
        tv_actitle.setTypeface(typeface);
        // A tag "news" is shown as "#news".
        tv_actitle.setText("#" + tag);

        // check for internet connection
        if (NetUtil.isConnected(getApplicationContext())) {
            // online
            setupPager();
        }
        else {
            // offline
            showError("ارتباط با اینترنت برقرار نیست.", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checks the connection on every tap; while still offline the tap does
                    // nothing and the error stays on screen.
                    if (NetUtil.isConnected(getApplicationContext())) {
                        // showLoading hides the error and removes this listener, so further taps
                        // cannot start a second setupPager.
                        showLoading();
                        setupPager();
                    }
                }
            });
        }

        findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Ac_PostList_ByTag.this.onBackPressed();
            }
        });

    }

    ///////////////////////////////
    ///////// setup pager /////////
    ///////////////////////////////

    private void setupPager() {

        // data for pager
        ArrayList<Integer> pageIds = new ArrayList<>();
        // The three lists are parallel and indexed by pager position: getCount reads pageUrls,
        // while getItem and getPageTitle read the other two, so all three must keep the same
        // length.
        ArrayList<String> pageTitles = new ArrayList<>();
        ArrayList<String> pageUrls = new ArrayList<>();
        HashMap<Integer, Boolean> pagesLoaded = new HashMap<>();

        // set up pagesLoaded with "notLoaded" state
        for (int i = 0; i < 2; i++) {
            // Keys 0 and 1 must exist because destroyItem unboxes loadedPages.get(position) for
            // those positions, and a missing key would throw a NullPointerException.
            pagesLoaded.put(i, false);
        }

        // single page : posts with this tag
        pageIds.add(101);
        // Uri.encode escapes the tag, so "a b" gives .../tag/a%20b/@offset; the @offset marker is
        // left in place here.
        pageUrls.add("https://api.posts.example/410/post/tag/@hashtag/@offset".replace("@hashtag", Uri.encode(tag)));
        pageTitles.add(tag);

        // view pager
        ViewPager pager = (ViewPager) findViewById(R.id.myViewPager);
        pager.setAdapter(new TagPagerAdapter(getSupportFragmentManager(), pageIds, pageTitles, pageUrls, pagesLoaded));
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(0);

        // hide loading
        hideLoading();

    }

    ///////////////////////////////
    ///////// tag pager ///////////
    ///////////////////////////////


    private class TagPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<Integer> pageIds;
        ArrayList<String> pageTitles;
        ArrayList<String> pageUrls;
        HashMap<Integer, Boolean> loadedPages;


        TagPagerAdapter(FragmentManager fm, ArrayList<Integer> pageIds, ArrayList<String> pageTitles, ArrayList<String> pageUrls, HashMap<Integer, Boolean> loadedPages) {
            super(fm);
            this.pageIds = pageIds;
            this.pageTitles = pageTitles;
            this.pageUrls = pageUrls;
            this.loadedPages = loadedPages;
        }

        @Override
        public Fragment getItem(int i) {
            // Builds a new Frag_PostList from the id and URL at the same index; with one page,
            // only index 0 is requested.
            return Frag_PostList.newInstance(pageIds.get(i), pageUrls.get(i));
        }

        @Override
        public int getCount() {
            return pageUrls.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        // destroy each of the first two pages only once
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the first destroy request for position 0 or 1 reaches the superclass and sets
            // its flag to true. Later requests for those positions, and every request for position
            // 2 and up, are ignored, so the fragment is not removed again.
            if (position < 2) {
                if (!loadedPages.get(position)) {
                    super.destroyItem(container, position, object);
                    loadedPages.put(position, true);
                }
            }
        }
    }

    ///////////////////////////////
    ////////// loading ////////////
    ///////////////////////////////

    private void showLoading() {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_error).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.GONE);
        // Clears any retry listener so taps on the overlay do nothing while loading.
        findViewById(R.id.ll_loading).setOnClickListener(null);
    }

    private void showError(String error, View.OnClickListener retry) {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.VISIBLE);

        TextView tv_error = (TextView) findViewById(R.id.tv_error);
        tv_error.setText(error);
        tv_error.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
        tv_error.setVisibility(View.VISIBLE);

        // The listener goes on the whole overlay, so a tap anywhere on it retries.
        findViewById(R.id.ll_loading).setOnClickListener(retry);
    }

    private void hideLoading() {
        // Hides only the container; the progress bar and error views keep their state until the
        // next showLoading or showError.
        findViewById(R.id.ll_loading).setVisibility(View.GONE);
    }

    ///////////////////////////////
    ////////////// END ////////////
    ///////////////////////////////

}
