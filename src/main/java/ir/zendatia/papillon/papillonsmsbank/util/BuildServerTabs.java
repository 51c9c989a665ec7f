/*
 * Turns a main-page JSON description into the tab pager. doInBackground parses the tabs array into
 * three parallel lists (type, title, url) plus a default index and a feed index. onPostExecute
 * converts those indexes to the reversed list order, installs a pager adapter, wires the tab strip
 * and floating button, and shows an interstitial ad. On failure or an empty tab list it clears the
 * stored main-page JSON and starts BuildDefaultTabs instead. Either way, when online, it then
 * records the current day and hour in preferences and hides the button. The adapter maps numeric
 * tab types to fragments and lets each of the first two pages be destroyed only once.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.AdManager;
import ir.zendatia.papillon.papillonsmsbank.Frag_Hashtags;
import ir.zendatia.papillon.papillonsmsbank.Frag_Loading;
import ir.zendatia.papillon.papillonsmsbank.Frag_PostList;
import ir.zendatia.papillon.papillonsmsbank.Frag_SavedOnes;
import ir.zendatia.papillon.papillonsmsbank.Frag_Users;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildServerTabs extends AsyncTask<String, String, String> {

    /**
     * Cleared when the JSON reports failure or parsing throws; onPostExecute then takes the
     * fallback path.
     */
    private boolean success = true;

    private ArrayList<Integer> tabTypes;
    private ArrayList<String> tabTitles;
    private ArrayList<String> tabUrls;

    /**
     * Both indexes start in JSON order, where -1 means unset; onPostExecute maps them to positions
     * in the reversed lists.
     */
    private int defaultIndex = 0;
    int feedIndex = -1;

    private Context context;
    private JSONObject mainPageJson;

    private FragmentActivity activity;

    private SparseBooleanArray loadedPages;

    /**
     * A null mainPageJson makes the first getInt throw NullPointerException, which the outer catch
     * turns into a failed run.
     */
    public BuildServerTabs(JSONObject mainPageJson, FragmentActivity activity) {
        this.mainPageJson = mainPageJson;
        this.activity = activity;
        this.context = activity;
    }

    @Override
    protected String doInBackground(String... strings) {

        tabTitles = new ArrayList<>();
        tabTypes = new ArrayList<>();
        tabUrls = new ArrayList<>();

        try {

            // Any value other than 1 fails the run; a missing key makes getInt throw, which the
            // outer catch also treats as failure.
            if (mainPageJson.getInt("success") != 1) {
                success = false;
                return null;
            }

            try {
                // A missing or non-integer feed_index is not fatal; -1 means no tab is marked as
                // the feed.
                feedIndex = mainPageJson.getInt("feed_index");
            } catch (Exception e) {
                feedIndex = -1;
            }

            JSONArray tabsArray = mainPageJson.getJSONArray("tabs");

            for (int i = 0; i < tabsArray.length(); i++) {

                JSONObject tabJson = tabsArray.getJSONObject(i);

                // The default index is read only from the first tab object and is parsed from a
                // string; any failure gives -1, which later selects the last position.
                if (i == 0) {
                    try {
                        defaultIndex = Integer.parseInt(tabJson.getString("defindex"));
                    } catch (Exception e) {
                        defaultIndex = -1;
                    }
                }

                boolean typeOk = false;

                try {
                    // If the type is missing or not numeric, nothing is added to any list for this
                    // tab, which keeps the lists aligned. A missing name or url after a good type
                    // throws to the outer catch and fails the whole run.
                    tabTypes.add(Integer.parseInt(tabJson.getString("tab_type")));
                    typeOk = true;
                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }

                if (typeOk) {
                    tabTitles.add(tabJson.getString("name"));
                    tabUrls.add(tabJson.getString("url"));
                }

            }

            // After reversal the last tab in the JSON appears at position 0.
            Collections.reverse(tabTypes);
            Collections.reverse(tabTitles);
            Collections.reverse(tabUrls);

        } catch (Exception e) {
            success = false;
            PapillonUtils.printStackTrace(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        if (success && tabTitles.size() > 0) {

            activity.findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);

            if (defaultIndex != -1) {
                // Converts a JSON-order index to its reversed position. With 5 tabs and defindex
                // 1, the result is 4 - 1 = 3, the same tab after reversal; with -1 the result is
                // 4, which is the first JSON tab.
                defaultIndex = (tabTitles.size() - 1) - defaultIndex;
            } else {
                defaultIndex = tabTitles.size() - 1;
            }

            // An index outside the list, such as defindex 7 with 5 tabs giving -3, falls back to
            // the last position.
            if (!(defaultIndex >= 0 && defaultIndex < tabTitles.size())) {
                defaultIndex = tabTitles.size() - 1;
            }

            if (feedIndex != -1) {
                // Same mapping as the default index: with 5 tabs, feed_index 0 becomes position 4.
                feedIndex = (tabUrls.size() - 1) - feedIndex;
            }

            // Out-of-range feed positions become -1 so that no tab matches in the adapter.
            if (!(feedIndex >= 0 && feedIndex < tabUrls.size())) {
                feedIndex = -1;
            }

            // Holds, for positions 0 and 1, whether destroyItem has already let the base class
            // destroy that page; both start false.
            loadedPages = new SparseBooleanArray();
            int loaded_pages_count = 2;
            for (int i = 0; i < loaded_pages_count; i++) {
                loadedPages.put(i, false);
            }

            final ViewPager viewPager = (ViewPager) activity.findViewById(R.id.myViewPager);
            MainPageTabsAdapter adapter = new MainPageTabsAdapter(activity.getSupportFragmentManager(), tabTypes, tabTitles, tabUrls, feedIndex);
            viewPager.setAdapter(adapter);

            TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            Helper.changeTabsFont(context, tabLayout);

            final FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);

            // Selects the mapped default page; the scroll listener below is attached later, so the
            // button state is set explicitly afterwards.
            viewPager.setCurrentItem(defaultIndex);

            viewPager.setOffscreenPageLimit(1);//set number of loaded pages in memory

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Helper.dialog_sendsms(activity);
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // Position is the leftmost visible page; the button hides only while that is
                    // the last tab, which is the first tab in the JSON.
                    if (position == tabTitles.size() - 1) {
                        fab.hide();
                    } else {
                        fab.show();
                    }
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Hidden up front because no scroll callback has fired yet.
            fab.hide();


            activity.findViewById(R.id.ll_loading).setVisibility(View.GONE);

            // The interstitial is requested only on the success path.
            AdManager.showInterstitialAdByPageType(activity, "ad_state_interstitial_main_page");

        } else {

            // On failure the stored main page JSON is cleared and the fallback tabs from BuildDefaultTabs are
            // built. Running on THREAD_POOL_EXECUTOR keeps it from queueing behind tasks on the
            // default serial executor.
            Helper.setMainPageJson(context, null);

            new BuildDefaultTabs(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            Toast.makeText(context, "مشکلی پیش آمده - دوباره امتحان کنید", Toast.LENGTH_LONG).show();
        }

        // This runs after both outcomes. It stores "day,hour" only when that differs from the
        // stored value, and the default "-1,-1" never equals a real one, so the first run always
        // writes. Because the day is the day of the year, the same hour on the same day next year
        // counts as equal.
        if (NetUtil.isConnected(context)) {

            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            SharedPreferences sp = context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE);
            String ltime_m_day_h = sp.getString("ltime_mpage_h", "-1,-1");

            if (!ltime_m_day_h.equals(day + "," + hour)) {

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("ltime_mpage_h", day + "," + hour);
                editor.apply();
            }

        }

        // The button is hidden again after either outcome; any exception from this is logged and
        // not passed on.
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        try {
            fab.hide();
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }

    }


    //-----------------------------------------

    private class MainPageTabsAdapter extends FragmentStatePagerAdapter {

        ArrayList<Integer> tabTypes;
        ArrayList<String> tabTitles;
        ArrayList<String> tabUrls;
        /**
         * The reversed position of the feed tab, or -1 when no tab is the feed.
         */
        int feedIndex;

        MainPageTabsAdapter(FragmentManager fm, ArrayList<Integer> tabTypes, ArrayList<String> tabTitles, ArrayList<String> tabUrls, int feedIndex) {
            super(fm);

            this.tabTypes = tabTypes;
            this.tabTitles = tabTitles;
            this.tabUrls = tabUrls;
            this.feedIndex = feedIndex;
        }

        @Override
        public Fragment getItem(int tabIndex) {
            // Mapping: 99 builds a loading fragment, 100 the saved-items fragment, 101 and 105 a
            // post list, and 102 a post list flagged true only at the feed position. 103 and 104
            // build a users fragment, 106 a hashtags fragment, and any unknown type falls back to
            // a post list.
            switch (tabTypes.get(tabIndex)) {
                case 99:
                    return Frag_Loading.newInstance(tabUrls.get(tabIndex));
                case 100:
                    return Frag_SavedOnes.newInstance();
                case 101:
                case 105:
                    return Frag_PostList.newInstance(tabTypes.get(tabIndex), tabUrls.get(tabIndex));
                case 102:
                    return Frag_PostList.newInstance(tabTypes.get(tabIndex), tabUrls.get(tabIndex), tabIndex == feedIndex);
                case 103:
                case 104:
                    return Frag_Users.newInstance(tabTypes.get(tabIndex), tabUrls.get(tabIndex));
                case 106:
                    return Frag_Hashtags.newInstance(tabUrls.get(tabIndex));
                default:
                    return Frag_PostList.newInstance(tabTypes.get(tabIndex), tabUrls.get(tabIndex));
            }
        }

        @Override
        public int getCount() {
            // The count comes from the titles list, which on the success path has the same length
            // as the other two.
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // the first 2 pages are destroyed at most once; later pages are never destroyed
            if (position < 2) {
                // Positions 0 and 1 were stored as false in onPostExecute. After the first real
                // destroy the flag turns true, and later calls for that position are ignored, so
                // the fragment stays in place.
                if (!loadedPages.get(position)) {
                    super.destroyItem(container, position, object);
                    loadedPages.put(position, true);
                }
            }

        }

    }

}
