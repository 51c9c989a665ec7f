/*
 * Shows a paged list of posts in a RecyclerView, fetched as JSON from a URL template, with
 * scroll-to-load-more, pull-to-refresh and optional login gating. The arguments set in newInstance
 * are read in onCreate, and onCreateView inflates the layout that onActivityCreated later wires
 * up, so the three must run in that order. onActivityCreated builds PostListAdapter over the
 * fragment's posts list and postStates map, then starts the first LoadMoreTask or shows an offline
 * or login message with a tap-to-retry handler. LoadMoreTask appends later pages to the same list
 * objects, while RefreshTask may replace both objects and hand them to the adapter. The flags
 * isLoading, pullLoading, refreshing and hasMore coordinate the scroll listener, the swipe
 * listener and the two tasks.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.util.RefreshLayoutListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose views and lists are set up in onActivityCreated rather than in the constructor.
 * Until RefreshTask swaps in new objects, posts and postStates are the same instances held by the
 * adapter, so appending to them and calling notifyDataSetChanged is enough to update the screen.
 */
public class Frag_PostList extends Fragment {


    private RecyclerView recyclerView;
    PostListAdapter adapter;
    Context context;

    /**
     * Each post is a map of string fields. This class reads "id" and "approved_date" and writes
     * "tdate". LoadMoreTask appends to it, and RefreshTask may replace it outright.
     */
    private ArrayList<HashMap<String, String>> posts;
    /**
     * Merged from each parsed page and assigned to the adapter's likeStates field whenever a
     * refresh replaces the lists.
     */
    private HashMap<String, Boolean> postStates;

    private TextView loadingMoreText;

    private FloatingActionButton fab;

    /**
     * Read from the arguments. It decides requiresLogin and which branch the first load takes in
     * onActivityCreated.
     */
    private int fragType;
    private String fragUrl;
    /**
     * Set to true only for type 102. When true, both tasks send the user's hid and token with the
     * request.
     */
    private boolean requiresLogin;

    /**
     * Written from LoadMoreTask.doInBackground and reset to true when a refresh replaces the list.
     * While it is false, the scroll listener starts no further pages.
     */
    private boolean hasMore = true;
    /**
     * Set whenever a LoadMoreTask is created and cleared in its onPostExecute. This
     * keeps repeated scroll events from starting duplicate page loads.
     */
    private boolean isLoading = false;

    /**
     * Guards refreshIfStale against re-entry. It starts true and is cleared in onActivityCreated
     * only when showFeed is set.
     */
    private boolean refreshing = true;
    /**
     * True while a RefreshTask is running, which blocks scroll paging. It starts true so that no
     * page load can begin before onActivityCreated clears it.
     */
    private boolean pullLoading = true;

    boolean showFeed;

    private SwipeRefreshLayout swipeRefresh;

    private View rootView;

    /**
     * Public no-argument constructor, which the framework uses when it recreates the fragment.
     * Callers should use newInstance so the arguments exist.
     */
    public Frag_PostList(){}

    /**
     * Packs type, URL and the feed flag into the argument Bundle. That Bundle survives recreation,
     * unlike constructor fields.
     */
    public static Frag_PostList newInstance(int type, String url, boolean showFeed) {
        Frag_PostList fragment = new Frag_PostList();
        Bundle args = new Bundle();
        args.putInt("FRAG_TYPE", type);
        args.putString("FRAG_URL", url);
        args.putBoolean("SHOW_FEED", showFeed);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Leaves SHOW_FEED out, so Bundle.getBoolean in onCreate returns its default of false.
     */
    public static Frag_PostList newInstance(int type, String url) {
        Frag_PostList fragment = new Frag_PostList();
        Bundle args = new Bundle();
        args.putInt("FRAG_TYPE", type);
        args.putString("FRAG_URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is assumed non-null, which holds only for instances built through
        // newInstance.
        fragType = getArguments().getInt("FRAG_TYPE");
        fragUrl = getArguments().getString("FRAG_URL");
        try {
            showFeed = getArguments().getBoolean("SHOW_FEED");
        } catch (Exception e) {
            showFeed = false;
        }

        context = getActivity();
    }

    /**
     * Re-fetches the activity when the cached context is null. The scroll listener uses this
     * before checking connectivity.
     */
    private Context ensureContext(){
        if (context == null) context = getActivity();
        return context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView was assigned in onCreateView, which the lifecycle runs before this method.
        rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);

        //Set LoadingLayout position
        try {
            // Inside Ac_UP, the loading layout is pinned to the top with 15dp of padding instead
            // of keeping its layout position.
            if (getActivity() instanceof Ac_UP) {
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_loading);
                linearLayout.setPadding(0, Helper.dpToPx(15, context), 0, 0);
                linearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
        } catch (Exception e) {PapillonUtils.printStackTrace(e);}


        //LoadingMoreText
        loadingMoreText = (TextView) rootView.findViewById(R.id.tv_loading_more);
        loadingMoreText.setTypeface(Helper.getFontTypeFace(context));
        //fab
        try {
            // The FAB is looked up in the hosting activity, not in this fragment's view. It can be
            // null, and the scroll listener checks for that.
            fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        } catch (Exception e) {
            fab = null;
        }
        // Any type other than the three listed leaves requiresLogin at its default of false.
        switch (fragType) {
            case 101:
                requiresLogin = false;
                break;
            case 102:
                requiresLogin = true;
                break;
            case 105:
                requiresLogin = false;
                break;
        }
        // Fresh lists are created each time this method runs. They are handed to the adapter on
        // the next lines.
        posts = new ArrayList<>();
        postStates = new HashMap<>();

        //prepare recycler
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        adapter = new PostListAdapter(getActivity(), this, posts, postStates, showFeed);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // setHasFixedSize is set because the RecyclerView's own size does not depend on its
        // content.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                try {
                    // Paging triggers when the last visible position reaches the item count.
                    // Example: 3 children visible from position 7 gives lastVisible 10, and with
                    // 10 items a page load starts, provided no refresh or load is running, hasMore
                    // is true and the list is not empty.
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    int lastVisible = firstVisibleItem + visibleItemCount;
                    if ((lastVisible >= totalItemCount) && (!pullLoading) && (hasMore) && (totalItemCount != 0) && (!isLoading)) {
                        if (NetUtil.isConnected(ensureContext())) {
                            // isLoading is set here, before the task is built, so further scroll
                            // events arriving in the same frame see it at once.
                            isLoading = true;
                            loadingMoreText.setVisibility(View.VISIBLE);
                            // The offset is the current list size. For example, after two pages
                            // totalling 20 posts, "@offset" becomes 20.
                            new LoadMoreTask(posts.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                } catch (Exception e) {PapillonUtils.printStackTrace(e);}
                try {
                    if (fab != null) {
                        // Scrolling up (negative dy) shows the FAB, and any other scroll hides it.
                        if (dy < 0) {
                            fab.show();
                        } else {
                            fab.hide();
                        }
                    }
                } catch (Exception e) {}
            }
        });

        //SwipeRefresh
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green, R.color.red, R.color.yellow);
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(false);
        // Clearing pullLoading here is what enables scroll paging and pull-to-refresh for the
        // first time.
        pullLoading = false;
        // In feed mode, a pull runs refreshIfStale for the adapter's feed section and refreshPosts
        // for the post list. Each step is skipped while its own flag says it is already running.
        if (showFeed) {
            refreshing = false;
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (!refreshing) {
                        refreshIfStale();
                    }
                    if (!pullLoading) {
                        refreshPosts();
                    }
                }
            });
        } else {
            // Without a feed, a pull only reloads the first page of posts.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (!pullLoading) {
                        refreshPosts();
                    }
                }
            });
        }

        // First load: connectivity is checked once here. Offline, the loading layout becomes a
        // retry button.
        if (NetUtil.isConnected(context)) {
            switch (fragType) {
                case 101:
                    new LoadMoreTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 102:
                    // For the login-gated type, a user who is not logged in gets a message and a
                    // tap handler instead of a request.
                    if (UserFunction.isUserLoggedIn(context)){
                        new LoadMoreTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        try {
                            rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                            rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                            TextView tvError = (TextView) rootView.findViewById(R.id.tv_error);
                            tvError.setText("لطفا وارد شوید.");
                            tvError.setVisibility(View.VISIBLE);
                            tvError.setTypeface(Helper.getFontTypeFace(context));
                            // A tap loads at once if the user has logged in since; otherwise it
                            // opens LoginPromptDialog with this fragment.
                            rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (UserFunction.isUserLoggedIn(context)) {
                                        onLoggedIn();
                                    } else {
                                        LoginPromptDialog dialog = new LoginPromptDialog(getActivity(), "برای مشاهده این صفحه باید وارد حساب خود شوید.\n" +
                                                "اگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.", Frag_PostList.this);
                                        // The dialog is styled and shown only when it has a
                                        // window.
                                        if (dialog.getWindow() != null) {
                                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            dialog.show();
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {PapillonUtils.printStackTrace(e);}
                    }
                    break;
                case 105:
                    new LoadMoreTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        } else {
            try {
                rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                final TextView tvError = (TextView) rootView.findViewById(R.id.tv_error);
                tvError.setText("ارتباط با اینترنت برقرار نیست.");
                tvError.setVisibility(View.VISIBLE);
                tvError.setTypeface(Helper.getFontTypeFace(context));
                // Each tap rechecks connectivity. If the device is back online, the same per-type
                // first load as above runs.
                rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetUtil.isConnected(context)) {
                            rootView.findViewById(R.id.tv_error).setVisibility(View.GONE);
                            rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                            rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                            // This repeats the initial switch, including the login gate for type
                            // 102.
                            switch (fragType) {
                                case 101:
                                    new LoadMoreTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    break;
                                case 102:
                                    if (UserFunction.isUserLoggedIn(context)) {
                                        new LoadMoreTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        try {
                                            rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                                            rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                                            TextView tvError = (TextView) rootView.findViewById(R.id.tv_error);
                                            tvError.setText("لطفا وارد شوید.");
                                            tvError.setVisibility(View.VISIBLE);
                                            tvError.setTypeface(Helper.getFontTypeFace(context));
                                            rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (UserFunction.isUserLoggedIn(context)) {
                                                        onLoggedIn();
                                                    } else {
                                                        LoginPromptDialog dialog = new LoginPromptDialog(getActivity(), "برای مشاهده این صفحه باید وارد حساب خود شوید.\n" +
                                                                "اگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.", Frag_PostList.this);
                                                        if (dialog.getWindow() != null) {
                                                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                            dialog.show();
                                                        }
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {PapillonUtils.printStackTrace(e);}
                                    }
                                    break;
                                case 105:
                                    new LoadMoreTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    break;
                            }
                        } else {
                            // Still offline: the error and retry views are shown again and the
                            // progress bar is hidden.
                            tvError.setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                            tvError.setText("ارتباط با اینترنت برقرار نیست.");
                        }
                    }
                });
            } catch (Exception e) {PapillonUtils.printStackTrace(e);}
        }
    }

    /* REFRESH */
    private void refreshIfStale(){
        try {
            // This variant of the connectivity check shows a toast when offline. In that case
            // nothing else runs and refreshing stays unchanged.
            if (NetUtil.isConnected_ShowToast(context)) {
                // Set before any callback so another pull cannot start a second feed refresh. It
                // is cleared on success, on failure, or after the stale check.
                refreshing = true;
                final SharedPreferences prefs = context.getSharedPreferences(
                        "lastTime_checked", Context.MODE_PRIVATE);
                // Stored in milliseconds. It defaults to 0 when never saved, so the first pull
                // always counts as stale.
                long lastChecked = prefs.getLong("ltime_story_feed_ms",
                        0);
                final Calendar calendar = Calendar.getInstance();
                long now = calendar.getTimeInMillis();
                SharedPreferences uiPreferences = context.getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);
                // The stored or default value is added directly to the millisecond timestamp.
                // Example: lastChecked 1,000,000 and 5000 give 1,005,000, so now = 1,004,000 skips
                // the refresh and now = 1,006,000 runs it.
                int secondsToStale = uiPreferences.getInt("s_fri", 5000);
                if (now > (lastChecked + secondsToStale)) {
                    // On success, the saved timestamp is the moment this pull started, because
                    // calendar was captured before the call.
                    adapter.refreshFeed(new RefreshLayoutListener() {
                        @Override
                        public void onRefreshed() {
                            //timestamp feed
                            prefs.edit().putLong("ltime_story_feed_ms",
                                    calendar.getTimeInMillis()).apply();
                            refreshing = false;
                            swipeRefresh.setRefreshing(false);
                        }

                        @Override
                        public void onFailed() {
                            refreshing = false;
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                } else {
                    if (showFeed) {
                        // When the feed is fresh, the spinner is kept for 1500 ms before being
                        // hidden.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshing = false;
                                swipeRefresh.setRefreshing(false);
                            }
                        }, 1500);
                    } else {
                        refreshing = false;
                    }
                }
            }
        } catch (Exception e) {PapillonUtils.reportStackTrace(e);}
    }

    /**
     * Starts the first page after login. Removing the tap listener first stops further taps from
     * reopening the login prompt.
     */
    public void onLoggedIn(){
        try {
            // Every step is wrapped in a try, and any exception here is dropped without logging.
            rootView.findViewById(R.id.ll_loading).setOnClickListener(null);
            rootView.findViewById(R.id.retry).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_error).setVisibility(View.GONE);
            rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
            new LoadMoreTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {}
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept in rootView because onActivityCreated and both tasks look up
        // their views through it.
        return rootView = inflater.inflate(R.layout.frag_postlist, container, false);
    }

    /**
     * Fetches one page at a given offset. It parses it off the main thread and merges it into
     * posts and postStates in onPostExecute.
     */
    private class LoadMoreTask extends AsyncTask<String, String, String> {
        JSONArray postsArray;
        private ArrayList<HashMap<String, String>> newPosts;
        private HashMap<String, Boolean> newStates;
        int success = 0;
        boolean ok = true;
        boolean isFirstPage = false;
        int offset;
        /**
         * Runs on the calling thread. isFirstPage is decided by whether the list is empty at
         * construction time, not by the offset passed in.
         */
        LoadMoreTask(int offs){
            offset = offs;
            isLoading = true;
            if (posts.size() == 0) {isFirstPage = true;}

        }
        protected String doInBackground(String... args) {
            try {
                HashMap<String, String> params;
                // Example: with offset 20, "@offset" in the URL becomes "20".
                String theUrl = fragUrl.replace("@offset", offset+"");
                params = new HashMap<>();

                try {
                    // Sends the approved_date of the last loaded post as "lpad". On the first page
                    // the list is empty, so this parameter is omitted.
                    if (posts.size() > 0) params.put("lpad",
                            posts.get(posts.size()-1).get("approved_date"));
                } catch (Exception e) {PapillonUtils.printStackTrace(e);}

                if (requiresLogin) {
                    params.put("hid", UserFunction.getUserHID(context));
                    params.put("token", UserFunction.getUserToken(context));
                }
                // Any exception in the request or JSON handling lands in the outer catch and marks
                // the page as failed.
                JSONObject j = JSONParser.get(theUrl, params, true, context);
                success = j.getInt("success");
                if (success == 1) {
                    postsArray = j.getJSONArray("posts");
                    // More pages are expected only when the page size is a non-zero multiple of
                    // 10. Example: 10 posts gives true, 7 gives false, 0 gives false.
                    hasMore = postsArray.length() % 10 == 0 && postsArray.length() != 0;
                    /* LIKED POSTS ONLINE MARK LIKED */
                    try {
                        // In Ac_PostList_LikedOnline, each returned id missing from the local
                        // likes database is inserted as liked. Errors here are reported but do not
                        // fail the page.
                        if (getActivity() instanceof Ac_PostList_LikedOnline) {
                            LikesPostsDbHelper likesPostsDatabase = new LikesPostsDbHelper(context);
                            for (int i = 0; i < postsArray.length(); i++) {
                                String id = postsArray.getJSONObject(i).getString("id");
                                if (!likesPostsDatabase.isInDB(id)) {
                                    likesPostsDatabase.LikeOrUnlike(id, 1, 1);
                                }
                            }
                            likesPostsDatabase.close();
                        }
                    } catch (Exception e) {PapillonUtils.reportStackTrace(e);}
                    newPosts = new ArrayList<>();
                    newStates = new HashMap<>();
                    // The page is parsed into newPosts and newStates, which onPostExecute adds to
                    // the shown list on the main thread. A false return marks the whole page as
                    // failed.
                    if (!Helper.parseComments(context, postsArray, newPosts, newStates)) {
                        ok = false;
                    }
                } else {
                    ok = false;
                    hasMore = false;
                }
            } catch (Exception e) {PapillonUtils.printStackTrace(e); ok = false;}
            return null;
        }
        /**
         * Runs on the main thread. The shared lists are changed only when the page succeeded.
         */
        protected void onPostExecute(String unused) {
            if (ok) {
                postStates.putAll(newStates);
                posts.addAll(newPosts);
            }
            if (ok) {
                // For the first page, the loading layout is hidden if posts arrived. Otherwise an
                // empty-list message is shown.
                if (isFirstPage) {
                    if (posts.size() > 0) {
                        rootView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
                    } else {
                        if (showFeed) {
                            // In feed mode, the message goes in the view under the feed, stretched
                            // to fill its parent, and the loading layout is hidden.
                            TextView tvError = (TextView) rootView.findViewById(R.id.tv_under_feed_no_post);
                            tvError.setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                            tvError.setTypeface(Helper.getFontTypeFace(context));
                            tvError.setText("پستی موجود نیست.");
                            tvError.setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
                        } else {
                            rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                            rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                            TextView tvError = (TextView) rootView.findViewById(R.id.tv_error);
                            tvError.setText("پستی موجود نیست.");
                            tvError.setVisibility(View.VISIBLE);
                            tvError.setTypeface(Helper.getFontTypeFace(context));
                            // The tap listener is removed so the empty-list message does not act
                            // as a retry button.
                            rootView.findViewById(R.id.ll_loading).setOnClickListener(null);
                        }
                    }
                }
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                // Failures show a retry button only on the first page. A failed later page just
                // hides the loading text, and the next scroll can try again.
                if (isFirstPage) {
                    try {
                        rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                        rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                        TextView tvError = (TextView) rootView.findViewById(R.id.tv_error);
                        tvError.setText("تلاش دوباره");
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setTypeface(Helper.getFontTypeFace(context));
                        rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rootView.findViewById(R.id.tv_error).setVisibility(View.GONE);
                                rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                                rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                                new LoadMoreTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    } catch (Exception e) {PapillonUtils.printStackTrace(e);}
                }
            }
            // Clearing isLoading lets the scroll listener and refreshPosts start new work.
            isLoading = false;
            loadingMoreText.setVisibility(View.GONE);
        }
    }
    /**
     * Fetches the first page again and decides in onPostExecute whether to replace the whole list.
     * It sends no "lpad" parameter.
     */
    private class RefreshTask extends AsyncTask<String, String, String> {
        ArrayList<HashMap<String, String>> newPosts;
        HashMap<String, Boolean> newStates;
        int success = 0;
        boolean ok = true;
        protected String doInBackground(String... args) {
            try {
                HashMap<String, String> params;
                String theUrl = fragUrl.replace("@offset", 0+"");

                JSONObject j;
                params = new HashMap<>();

                if (requiresLogin) {
                    params.put("hid", UserFunction.getUserHID(context));
                    params.put("token", UserFunction.getUserToken(context));
                    // Only the login-gated type sends credentials. Otherwise the parameter map is
                    // passed as null.
                    j = JSONParser.get(theUrl, params, true, context);
                } else {
                    j = JSONParser.get(theUrl, null, true, context);
                }
                success = j.getInt("success");
                if (success == 1) {
                    newPosts = new ArrayList<>();
                    newStates = new HashMap<>();
                    if (!Helper.parseComments(context, j.getJSONArray("posts"), newPosts, newStates)) {
                        ok = false;
                    }
                } else {
                    ok = false;
                }
            } catch (Exception e) {PapillonUtils.printStackTrace(e); ok = false;}
            return null;
        }
        protected void onPostExecute(String result) {

            // ok is tested first, so newPosts is read only after a successful parse, when it is
            // non-null.
            if (ok && newPosts.size() > 0) {
                if (posts != null && posts.size() > 0) {
                    // Ids are compared by position. Example: old ids [5,4,3] and new ids [6,5,4]
                    // differ at all 3 positions. Positions past the end of the old list throw, are
                    // caught and are not counted.
                    int differentPosts = 0;
                    for (int i = 0; i < newPosts.size(); i++) {
                        try {
                            if (!newPosts.get(i).get("id").equals(posts.get(i).get("id"))) {
                                differentPosts += 1;
                            }
                        } catch (Exception e) {}
                    }
                    //different entries
                    if (differentPosts > 0 && adapter != null) {
                        // A changed first page replaces both lists and the adapter's fields,
                        // scrolls to the top and re-enables paging. Pages loaded earlier are
                        // dropped.
                        posts = newPosts;
                        postStates = newStates;
                        adapter.posts = posts;
                        adapter.likeStates = postStates;
                        adapter.notifyDataSetChanged();
                        recyclerView.smoothScrollToPosition(0);
                        hasMore = true;
                    } else {
                        // When nothing changed, each post's "tdate" is recomputed from its
                        // approved_date and the list is redrawn.
                        try {
                            for (int i = 0; i < posts.size(); i++) {
                                posts.get(i).put("tdate", Helper.stringToDate(posts.get(i).get("approved_date")));
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {PapillonUtils.printStackTrace(e);}
                    }
                } else {
                    // With no posts yet, the fetched page is adopted directly.
                    if (adapter != null) {
                        posts = newPosts;
                        postStates = newStates;
                        adapter.posts = posts;
                        adapter.likeStates = postStates;
                        adapter.notifyDataSetChanged();
                        recyclerView.smoothScrollToPosition(0);
                        hasMore = true;
                    }
                }
            }
            // In feed mode the spinner is stopped by refreshIfStale instead. Here only the
            // non-feed spinner is stopped.
            if (!showFeed) {
                swipeRefresh.setRefreshing(false);
            }
            pullLoading = false;
        }
    }

    /**
     * Starts a RefreshTask only when the device is online and no LoadMoreTask is running.
     * Otherwise the spinner is hidden after 1500 ms without fetching.
     */
    private void refreshPosts(){
        try {
            if (NetUtil.isConnected(context) && !isLoading) {
                pullLoading = true;
                new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1500);
            }
        } catch (Exception e) {PapillonUtils.reportStackTrace(e);}
    }

    /**
     * Only RESULT_OK results are handled. Code 300 goes to the adapter's like handler, and code
     * 301 is forwarded only in feed mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 300) {
                    adapter.applyLikeResult(data);
                } else if (showFeed && requestCode == 301) {
                    adapter.forwardFeedIntent(data);
                }
            } catch (Exception e) {PapillonUtils.reportStackTrace(e);}
        }
    }
}
