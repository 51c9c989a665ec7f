/*
 * Searches locally stored posts for a term passed in the launching intent and lists the matches.
 * onCreate reads the term, and initViews starts SearchPostsTask on the thread pool. The task's
 * background step loads matching posts and their like states into the posts and likes fields. Its
 * UI-thread step then reads those fields to build the adapter, put a count in the title, or show a
 * message.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.util.GetPostsLCNUM;

import java.util.ArrayList;
import java.util.HashMap;

public class Ac_PostList_Search extends Activity {

    private RecyclerView recyclerView;
    /**
     * Each map is one post row, and its "id" key is used to look up the post's like state. The
     * field is assigned on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground.
     */
    private ArrayList<HashMap<String, String>> posts;
    /**
     * Like state keyed by post id, as returned by getLikesByIds for the ids of posts; it is handed
     * unchanged to the adapter.
     */
    private HashMap<String, Boolean> likes;
    private String searchTerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postlist_saved_ones);

        AdManager.showBannerAd(Ac_PostList_Search.this, "ad_state_banner_other_page_pop_over");

        // The launching intent must carry a "searchTerm" extra; with no extras bundle, getExtras()
        // returns null and this line throws.
        searchTerm = getIntent().getExtras().getString("searchTerm");

        initViews();

        AdManager.showInterstitialAdByPageType(Ac_PostList_Search.this, "ad_state_interstitial_other_page");
    }

    Typeface fontTypeface;

    private void initViews() {
        findViewById(R.id.rel_acbar_filter).setVisibility(View.GONE);

        fontTypeface = Helper.getFontTypeFace(getApplicationContext());

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setTypeface(fontTypeface);
        tv_title.setText(searchTerm + " (؟)");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Must run after searchTerm and recyclerView are set, since the task reads both.
        new SearchPostsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // adapter stays null until a search returns at least one post, so this only redraws a
            // list that already exists.
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    PostListAdapter adapter;

    private class SearchPostsTask extends AsyncTask<String, String, String> {

        boolean success = true;

        @Override
        protected String doInBackground(String... params) {
            return searchInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }

        protected String searchInBackground(String... params) {
            try {
                ContentDbHelper dbHelper = new ContentDbHelper(getApplicationContext());
                posts = dbHelper.posts_SearchBySearchTerm(searchTerm);
                dbHelper.close();

                ArrayList<String> ids = new ArrayList<>();
                for (int i = 0; i < posts.size(); i++)
                    ids.add(posts.get(i).get("id"));

                LikesPostsDbHelper likeDbHelper = new LikesPostsDbHelper(getApplicationContext());
                likes = likeDbHelper.getLikesByIds(ids);
                likeDbHelper.close();

            } catch (Exception e) {
                // Any failure in either query, even after posts is assigned, marks the task
                // unsuccessful, so showResults shows the generic error instead of reading posts or
                // likes.
                PapillonUtils.reportStackTrace(e);
                success = false;
            }
            return null;
        }

        protected void showResults(String result) {
            if (success) {
                // Example: five matches hide the loading area, set the title to the term followed
                // by the count converted by number2farsi, and bind the list.
                if (posts.size() > 0) {
                    findViewById(R.id.ll_loading).setVisibility(View.GONE);

                    TextView tv_title = (TextView) findViewById(R.id.tv_title);
                    tv_title.setText(searchTerm + " (" + Helper.number2farsi(posts.size()) + ")");

                    adapter = new PostListAdapter(Ac_PostList_Search.this, null, posts, likes);
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(Ac_PostList_Search.this);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    // Started only after the adapter is attached, with the same posts list the
                    // adapter holds and a null third argument.
                    new GetPostsLCNUM(posts, getApplicationContext(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    // With no matches the loading area stays visible; only its progress bar is
                    // hidden, the message is shown and the title count becomes zero.
                    TextView tv_error = (TextView) findViewById(R.id.tv_error);
                    tv_error.setText("پستی یافت نشد.");

                    TextView tv_title = (TextView) findViewById(R.id.tv_title);
                    tv_title.setText(searchTerm + " (" + Helper.number2farsi(0) + ")");

                    tv_error.setVisibility(View.VISIBLE);
                    findViewById(R.id.newpbar).setVisibility(View.GONE);
                }
            } else {
                TextView tv_error = (TextView) findViewById(R.id.tv_error);
                tv_error.setVisibility(View.VISIBLE);
                tv_error.setText("مشکلی پیش آمده است");

                findViewById(R.id.newpbar).setVisibility(View.GONE);
            }
        }
    }
}
