/*
 * Lists the posts of one category from the local content database in one of three modes chosen
 * from a popup: all posts, only the liked ones, or all posts sorted by a per-post count kept in
 * the "fnum" preferences. Each mode change runs PostLoadTask. It reads the posts and their like
 * states on a background thread, then builds a new adapter, sets the title and starts
 * GetPostsLCNUM for the loaded posts. The loading flag is set in onPreExecute and cleared at the
 * end of onPostExecute, so the popup refuses a new mode while a load is running.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.util.GetPostsLCNUM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Ac_PostList_ByCat extends Activity {

    private RecyclerView recyclerView;
    private String catId;
    /**
     * Replaced by every load and also handed to GetPostsLCNUM.
     */
    private ArrayList<HashMap<String, String>> posts;
    PostListAdapter adapter;
    private HashMap<String, Boolean> likesById;
    private boolean loading = false;
    /**
     * 1 means all posts, 2 liked only, 3 sorted by fnum count. The popup sets it before the load
     * starts.
     */
    private int sortMode = 1;
    /**
     * Set only in mode 1. The first load always uses mode 1, so modes 2 and 3 keep the name it
     * read.
     */
    private String catName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postlist_saved_ones);
        AdManager.showBannerAd(Ac_PostList_ByCat.this, "ad_state_banner_other_page_pop_over");
        // The category id comes from the launching intent's cat_id extra and is used by every
        // load.
        catId = getIntent().getExtras().getString("cat_id");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        new PostLoadTask(sortMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        bindHeaderButtons();
    }

    private void bindHeaderButtons() {
        findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.rel_acbar_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPopup(v);
            }
        });
    }

 @Override
 public void onBackPressed() {
  super.onBackPressed();
  // Replaces the default exit animation with a zoom.
  overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
 }

 /**
  * The popup is built anew on each tap, so the bold entry always matches the current sortMode.
  */
 private void showFilterPopup(View v) {
        Typeface typeface = Helper.getFontTypeFace(getApplicationContext());
        final PopupWindow popup = new PopupWindow(this);
        final View layout = View.inflate(Ac_PostList_ByCat.this, R.layout.popup_filter, null);
        layout.setBackgroundColor(Color.TRANSPARENT);
        popup.setContentView(layout);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets a tap outside the popup dismiss it.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvAll = ((TextView) layout.findViewById(R.id.tv_all));
        if (sortMode == 1) {
            tvAll.setTypeface(typeface, Typeface.BOLD);
        } else {
            tvAll.setTypeface(typeface);
        }
        tvAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option uses the same check: while loading or when it is already chosen,
                // only a toast is shown. The popup closes either way.
                if (loading || (sortMode == 1)) {
                    PapillonUtils.showLongToast(getApplicationContext(), "قبلا انتخاب شده است");
                } else {
                    sortMode = 1;
                    new PostLoadTask(sortMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                popup.dismiss();
            }
        });

        TextView tvMyLikes = ((TextView) layout.findViewById(R.id.tv_mylikes));
        if (sortMode == 2) {
            tvMyLikes.setTypeface(typeface, Typeface.BOLD);
        } else {
            tvMyLikes.setTypeface(typeface);
        }
        tvMyLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loading || (sortMode == 2)) {
                    PapillonUtils.showLongToast(getApplicationContext(), "قبلا انتخاب شده است");
                } else {
                    sortMode = 2;
                    new PostLoadTask(sortMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                popup.dismiss();
            }
        });

        TextView tvUserLikes = ((TextView) layout.findViewById(R.id.tv_userlikes));
        if (sortMode == 3) {
            tvUserLikes.setTypeface(typeface, Typeface.BOLD);
        } else {
            tvUserLikes.setTypeface(typeface);
        }
        tvUserLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loading || (sortMode == 3)) {
                    PapillonUtils.showLongToast(getApplicationContext(), "قبلا انتخاب شده است");
                } else {
                    sortMode = 3;
                    new PostLoadTask(sortMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                popup.dismiss();
            }
        });

        // Anchored below the filter button, shifted 50px right and 50px up.
        popup.showAsDropDown(v, 50, -50);
    }

    private class PostLoadTask extends AsyncTask<String, String, String> {
        boolean ok = true;
        int mode;

        PostLoadTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work, so the popup rejects new choices at
            // once.
            loading = true;
            findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                ContentDbHelper mdb = new ContentDbHelper(getApplicationContext());
                switch (mode) {
                    case 1:
                        // Reset first, so a failed name lookup leaves an empty name in the title.
                        catName = "";
                        try {
                            catName = mdb.cats_getCatNameById(catId);
                        } catch (Exception e) {
                            PapillonUtils.printStackTrace(e);
                            catName = "";
                        }
                        posts = mdb.posts_getPostByCatID(catId);
                        break;
                    case 2:
                        LikesPostsDbHelper ldb = new LikesPostsDbHelper(getApplicationContext());
                        // Mode 2 takes the whole category and keeps the posts whose id the likes
                        // database reports as liked.
                        ArrayList<HashMap<String, String>> tPostList = mdb.posts_getPostByCatID(catId);
                        posts = new ArrayList<>();
                        for (int i = 0; i < tPostList.size(); i++) {
                            if (ldb.isLiked(tPostList.get(i).get("id")))
                                posts.add(tPostList.get(i));
                        }
                        ldb.close();
                        break;
                    case 3:
                        final SharedPreferences preferences = getSharedPreferences("fnum", MODE_PRIVATE);
                        posts = mdb.posts_getPostByCatID(catId);
                        // Posts with a higher count come first, and ids absent from fnum count as
                        // 0. For example, counts 5 and 2 give compare = 2 - 5 = -3, so the post
                        // with 5 is placed first.
                        Collections.sort(posts, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> hashMap, HashMap<String, String> t1) {
                                return compareById(hashMap, t1);
                            }

                            /**
                             * Orders by the count stored under each post id in "fnum", highest first.
                             */
                            public int compareById(final HashMap<String, String> id1, final HashMap<String, String> id2) {
                                String pid1 = id1.get("id");
                                String pid2 = id2.get("id");
                                return preferences.getInt(pid2, 0) - preferences.getInt(pid1, 0);
                            }
                        });
                        break;
                    default:
                        // An unknown mode marks failure, which makes onPostExecute leave the
                        // screen.
                        ok = false;
                }
                // The content database is closed before like states are fetched for the ids of the
                // posts in their final order.
                mdb.close();
                ArrayList<String> idsToCheck = new ArrayList<>();
                for (int i = 0; i < posts.size(); i++) {
                    idsToCheck.add(posts.get(i).get("id"));
                }
                LikesPostsDbHelper ldb = new LikesPostsDbHelper(getApplicationContext());
                likesById = ldb.getLikesByIds(idsToCheck);
                ldb.close();
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                ok = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (ok) {
                    // A new adapter and layout manager are set on every load, so the list restarts
                    // at the top for each mode.
                    adapter = new PostListAdapter(Ac_PostList_ByCat.this, null, posts, likesById);
                    final LinearLayoutManager layoutManager = new LinearLayoutManager(Ac_PostList_ByCat.this);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    TextView tvTitle = (TextView) findViewById(R.id.tv_title);
                    tvTitle.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
                    // Title is the category name with the post count in Farsi digits.
                    tvTitle.setText(catName + " (" + Helper.number2farsi(posts.size()) + ")");
                    GetPostsLCNUM gplcn = new GetPostsLCNUM(posts, getApplicationContext(), catId);
                    gplcn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    findViewById(R.id.ll_loading).setVisibility(View.GONE);
                    // show the interstitial ad configured for the category page
                    AdManager.showInterstitialAdByPageType(Ac_PostList_ByCat.this, "ad_state_interstitial_category_page");
                } else {
                    // On failure the activity closes and Ac_Splash.showProblem reports the
                    // problem.
                    onBackPressed();
                    Ac_Splash.showProblem(getApplicationContext());
                }
            } catch (Exception e) {
                // Errors while building the view are reported, not rethrown, so loading is still
                // cleared below.
                PapillonUtils.reportStackTrace(e);
            }
            loading = false;
        }
    }
}
