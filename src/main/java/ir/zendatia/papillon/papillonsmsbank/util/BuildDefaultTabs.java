/*
 * Builds a fixed two-tab pager, and BuildServerTabs starts it when the server tab layout cannot be
 * built. doInBackground fills three parallel lists (type, title, url) off the UI thread.
 * onPostExecute then runs on the UI thread: it hands the lists to a pager adapter, wires the tab
 * strip and the floating action button, and hides the loading layout. The lists are filled in one
 * order and then reversed, so the loading-type tab sits at index 0 and the saved-items tab at the
 * last index, which is also the default page. The button is hidden whenever the pager rests on
 * that last tab.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.Frag_Loading;
import ir.zendatia.papillon.papillonsmsbank.Frag_SavedOnes;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;

import java.util.ArrayList;
import java.util.Collections;

public class BuildDefaultTabs extends AsyncTask<String, String, String> {

    private Context context;
    /**
     * Starts true and is cleared only if filling the lists throws; onPostExecute reads it on the
     * UI thread after the background step has finished.
     */
    private boolean succeeded = true;

    /**
     * Parallel lists: entry i of each describes tab i, so they must always be added to and
     * reversed together to stay aligned.
     */
    private ArrayList<Integer> tabTypes;
    private ArrayList<String> tabTitles;
    private ArrayList<String> tabUrls;

    private FloatingActionButton fab;

    private FragmentActivity activity;

    /**
     * The activity doubles as the context, and onPostExecute looks up its views, so it must still
     * hold the pager, tab strip, button and loading layout when the task finishes.
     */
    public BuildDefaultTabs(FragmentActivity activity) {
        this.context = activity;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... strings) {

        // The lists are created before the try, so onPostExecute never sees them null even when
        // building fails.
        tabUrls = new ArrayList<>();
        tabTitles = new ArrayList<>();
        tabTypes = new ArrayList<>();

        try {

            Integer saved = 100;//این نوع صفحه ذخیره شده ها را نمایش می دهد
            tabTypes.add(saved);
            tabTitles.add("ذخیره شده");
            // The adapter never reads the url for type 100, because that fragment is built without
            // one; the entry only keeps the three lists the same length.
            tabUrls.add("abc");

            Integer loading = 99;//این نوع صفحه حالت لودینگ را نمایش می دهد
            tabTypes.add(loading);
            // The title is chosen from connectivity at the moment the task runs and is not updated
            // afterwards.
            String message = NetUtil.isConnected(context) ? "سایر" : "حالت آفلاین";
            tabTitles.add(message);
            tabUrls.add("");

            // Reversal turns types [100, 99] into [99, 100], so position 0 is the loading tab and
            // position 1, the last, is the saved tab.
            Collections.reverse(tabTypes);
            Collections.reverse(tabTitles);
            Collections.reverse(tabUrls);

        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            succeeded = false;
        }

        // The result is unused; the outcome travels through the fields instead.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        if (succeeded && tabUrls.size() > 0) {

            final ViewPager viewPager = (ViewPager) activity.findViewById(R.id.myViewPager);
            LoadingTabsAdapter adapter = new LoadingTabsAdapter(activity.getSupportFragmentManager(), tabTypes, tabTitles, tabUrls, true);
            viewPager.setAdapter(adapter);

            TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            Helper.changeTabsFont(context, tabLayout);

            viewPager.setOffscreenPageLimit(1);//set number of loaded pages in memory
            // With two tabs this selects index 1, the saved tab.
            viewPager.setCurrentItem(tabUrls.size() - 1);//set default tab index

            fab = (FloatingActionButton) activity.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Helper.dialog_sendsms(activity);
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // onPageScrolled fires repeatedly during a swipe with the leftmost visible
                    // page as position, so the button shows as soon as any other page is in view.
                    if (position == tabUrls.size() - 1) {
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

            // Hidden up front because the default page is the last tab and no scroll callback has
            // fired yet.
            fab.hide();

            // The loading layout is hidden only on success; on failure it stays visible and only
            // the toast appears.
            activity.findViewById(R.id.ll_loading).setVisibility(View.GONE);

        } else {
            Toast.makeText(context, "مشکلی پیش آمده - دوباره امتحان کنید", Toast.LENGTH_LONG).show();
        }

    }


    //-----------------------------------------

    private class LoadingTabsAdapter extends FragmentStatePagerAdapter {

        /**
         * These refer to the same list objects as the task's fields, not copies.
         */
        ArrayList<Integer> tabTypes;
        ArrayList<String> tabTitles;
        ArrayList<String> tabUrls;

        boolean withFab;

        LoadingTabsAdapter(FragmentManager fm, ArrayList<Integer> tabTypes, ArrayList<String> tabTitles, ArrayList<String> tabUrls, boolean withFab) {
            super(fm);
            this.withFab = withFab;
            this.tabTypes = tabTypes;
            this.tabTitles = tabTitles;
            this.tabUrls = tabUrls;
        }

        @Override
        public Fragment getItem(int position) {
            // Type 99 and any unknown type both produce a loading fragment for that tab's url;
            // only 100 produces the saved-items fragment.
            switch (tabTypes.get(position)) {
                case 99:
                    return Frag_Loading.newInstance(tabUrls.get(position));
                case 100:
                    return Frag_SavedOnes.newInstance();
                default:
                    return Frag_Loading.newInstance(tabUrls.get(position));
            }
        }

        @Override
        public int getCount() {
            // The count comes from the url list, which matches the other two lists in length.
            return tabUrls.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        /**
         * Left empty, so the base class never removes page fragments: once created they stay in
         * the fragment manager even after leaving the offscreen limit.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

    }

}
