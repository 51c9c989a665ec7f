/*
 * Shows a search box above a tabbed pager of search results. On activity creation it wires the
 * keyboard search action, a search button and a back button, then loads the tabs once with a
 * placeholder term. performSearch reloads only when the trimmed term differs from the last one.
 * SearchTask builds index-aligned lists of codes, titles and URLs on a background thread. On the
 * UI thread it installs a fresh SearchPagerAdapter over them, resets the pageLoaded flags that the
 * adapter reads and writes, and hides the loading view.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class Frag_Search extends Fragment {
    Context context;
    View rootView;
    EditText searchEdit;
    String lastSearchTerm;
    /**
     * Updated by the page-change listener and passed as the initial page of the next search, so
     * the selected tab survives a new query.
     */
    int currentPage = 0;
    /**
     * Null until the first showTabs runs; each showTabs replaces it with keys 0 to 4 set to false.
     */
    SparseBooleanArray pageLoaded;

    public static Frag_Search newInstance() {
        Frag_Search fragment_home = new Frag_Search();
        return fragment_home;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frag_search, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stays visible until showTabs hides it.
        rootView.findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        searchEdit = (EditText) rootView.findViewById(R.id.search_et_term);
        searchEdit.setTypeface(Helper.getFontTypeFace(context));
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
        rootView.findViewById(R.id.rel_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
        rootView.findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Starting from the placeholder means a blank search right after opening is ignored as
        // unchanged.
        lastSearchTerm = "@emptySearchTerm";
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.myViewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
        // Page 3 is out of range for the single tab built in loadTabs: with urls.size() of 1,
        // showTabs sees 3 > 0 and resets it to 0.
        new SearchTask(lastSearchTerm, 3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void performSearch() {
        Ac_Post.hideSoftKeyboard(getActivity(), searchEdit);
        String term = searchEdit.getText().toString().trim();
        if (term.isEmpty()) {
            term = "@emptySearchTerm";
        }
        if (!term.equals(lastSearchTerm)) {
            lastSearchTerm = term;
            // On the thread pool, tasks may overlap, and each one installs its own adapter when it
            // finishes.
            new SearchTask(lastSearchTerm, currentPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class SearchPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<Integer> codes;
        ArrayList<String> titles;
        ArrayList<String> urls;

        SearchPagerAdapter(FragmentManager fm, ArrayList<Integer> codes, ArrayList<String> titles, ArrayList<String> urls) {
            super(fm);
            this.codes = codes;
            this.titles = titles;
            this.urls = urls;
        }

        @Override
        public Fragment getItem(int position) {
            // Every branch builds Frag_Users from the code and URL at the same index, so the lists
            // must stay aligned.
            switch (codes.get(position)) {
                case 103:
                    return Frag_Users.newInstance(codes.get(position), urls.get(position));
                case 104:
                    return Frag_Users.newInstance(codes.get(position), urls.get(position));
                default:
                    return Frag_Users.newInstance(codes.get(position), urls.get(position));
            }
        }

        @Override
        public int getCount() {
            // The count follows urls, so codes and titles must be at least as long.
            return urls.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Positions 5 and above never reach super.destroyItem; their destroy calls are ignored.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // each of the first five pages is destroyed at most once
            if (position < 5) {
                // A true flag means this page already went through super once. Because showTabs
                // resets the flags, each of these pages can be destroyed once again after every
                // new search.
                if (!pageLoaded.get(position)) {
                    super.destroyItem(container, position, object);
                    pageLoaded.put(position, true);
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    /**
     * The task is started with no parameters, so strings is empty and the result is always null;
     * the work relies on the fields instead.
     */
    private class SearchTask extends AsyncTask<String, String, String> {

        ArrayList<String> urls;
        ArrayList<String> titles;
        ArrayList<Integer> codes;
        int initialPage;
        String searchTerm;

        SearchTask(String search, int initialPage) {
            this.searchTerm = search;
            this.initialPage = initialPage;
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadTabs(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            showTabs(s);
        }

        protected String loadTabs(String... strings) {
            urls = new ArrayList<>();
            titles = new ArrayList<>();
            codes = new ArrayList<>();
            try {
                codes.add(103);
                titles.add("کاربر");
                // Real terms are percent-encoded so characters such as spaces or slashes stay
                // inside one path segment; for example, "a b" becomes "a%20b". The placeholder
                // goes into the URL as it is.
                String pathTerm = searchTerm.equals("@emptySearchTerm") ? searchTerm : Uri.encode(searchTerm);
                // Only @search_term is replaced here; @offset stays in the URL handed to the page.
                urls.add("https://api.messages.example/410/user/search/@search_term/@offset".replace("@search_term", pathTerm));
                // All three lists are reversed together so their indexes stay aligned; with one
                // entry the order does not change.
                Collections.reverse(codes);
                Collections.reverse(titles);
                Collections.reverse(urls);
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
            }
            return null;
        }

        protected void showTabs(String result) {
            // Any page outside 0 to size-1 falls back to the first tab.
            if (initialPage < 0 || initialPage > urls.size() - 1) {
                initialPage = 0;
            }
            // Fresh flags go with the fresh adapter, so destroy tracking from an earlier search
            // does not carry over.
            pageLoaded = new SparseBooleanArray();
            for (int i = 0; i < 5; i++) {
                pageLoaded.put(i, false);
            }
            ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.myViewPager);
            SearchPagerAdapter tabPagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), codes, titles, urls);
            viewPager.setAdapter(tabPagerAdapter);
            tabPagerAdapter.notifyDataSetChanged();
            TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            Helper.changeTabsBoldFont(context.getApplicationContext(), tabLayout);
            // Keeps one page on each side of the current one alive.
            viewPager.setOffscreenPageLimit(1);
            // This is set after the adapter and tabs are attached, so the pager has items to
            // select.
            viewPager.setCurrentItem(initialPage);
            rootView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
        }
    }
}
