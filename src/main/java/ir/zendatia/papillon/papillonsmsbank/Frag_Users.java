/*
 * Shows a scrolling, paged list of users fetched as JSON from a URL template, with pull-to-refresh
 * and retry or login overlays. The factory stores the type and URL in arguments; onCreate reads
 * them, onCreateView inflates the layout, and onActivityCreated wires the list and starts the
 * first page load. UsersPageLoader appends one page at the offset equal to the current list size,
 * and UserListLoader re-fetches offset 0 on refresh, swapping the lists only when the order of ids
 * changed. The loading, loadingMore and hasMore flags are shared by both tasks and the scroll
 * listener, and gate when the next request may start.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Frag_Users extends Fragment {
    private View rootView;
    private int fragType;
    private String url;
    private Context context;

    /**
     * Starts true and blocks scroll paging and refresh. It is cleared by the first UsersPageLoader
     * built while the list is empty, and again 1500 ms after each refresh finishes.
     */
    private boolean loading = true;
    /**
     * Set by each page load: true only when the last page held a nonzero multiple of 10 users, so
     * scroll paging stops after a short or empty page.
     */
    private boolean hasMore = true;
    /**
     * True from the moment a scroll triggers a page request until that request's onPostExecute
     * runs, so only one follow-up page is in flight at a time.
     */
    private boolean loadingMore = false;

    /**
     * Rows shown by the adapter; index i here and in followings describe the same user, because
     * both are appended in the same loop iteration.
     */
    private ArrayList<HashMap<String, String>> users;
    private ArrayList<Boolean> followings;
    /**
     * Chosen from fragType in onActivityCreated: 104 sends the stored hid and token with each
     * request, 103 sends no parameters.
     */
    private boolean withAuth;

    /**
     * Assigned only inside the UsersPageLoader constructor when the list is empty, so it is null
     * until the first page load is constructed.
     */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    UserListAdapter adapter;

    private TextView loadingMoreText;
    Typeface fontTypeface;

    private FloatingActionButton fab;

    public static Frag_Users newInstance(int fragtype, String url) {
        Frag_Users fragment = new Frag_Users();
        Bundle args = new Bundle();
        args.putInt("FRAG_TYPE", fragtype);
        args.putString("FRAG_URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is assumed non-null here; without the factory's Bundle this call throws.
        fragType = getArguments().getInt("FRAG_TYPE");
        url = getArguments().getString("FRAG_URL");
        context = getActivity();
    }

    @Override
    public void onResume() {
        // Rebinds every visible row from the current lists when the fragment returns to the
        // foreground; any exception from the adapter is swallowed.
        super.onResume();
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView is set in onCreateView, which runs before this callback, so the loading overlay
        // exists here and starts visible until the first page arrives.
        rootView.findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        try {
            // The floating button lives in the host activity, not in this layout, so it may be
            // absent; null disables the show/hide logic in the scroll listener.
            fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        } catch (Exception e) {
            fab = null;
        }
        fontTypeface = Helper.getFontTypeFace(context);
        loadingMoreText = (TextView) rootView.findViewById(R.id.tv_loading_more);
        loadingMoreText.setTypeface(fontTypeface);
        // Any fragType other than 103 or 104 leaves withAuth false and also matches no case in the
        // initial-load switch below, so nothing is fetched.
        switch (fragType) {
            case 103:
                withAuth = false;
                break;
            case 104:
                withAuth = true;
                break;
        }

        users = new ArrayList<HashMap<String, String>>();
        users = new ArrayList<HashMap<String, String>>();
        followings= new ArrayList<Boolean>();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // The adapter starts with the empty lists created above; page loads later append to these
        // lists and call notifyDataSetChanged.
        adapter = new UserListAdapter(this.users,this.followings,null, getActivity());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Requests the next page when the last item is on screen. Example: 10 items, first visible
        // index 4 and 6 children visible gives 4 + 6 = 10 >= 10, so a load starts with offset
        // users.size() = 10.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                    // totalItemCount != 0 keeps this path from firing before the first page fills
                    // the list; the first page is started by the code below instead.
                    if (!loading && hasMore && totalItemCount != 0 && !loadingMore) {
                        if (NetUtil.isConnected(context)) {
                            loadingMore = true;
                            loadingMoreText.setVisibility(View.VISIBLE);
                            new UsersPageLoader(users.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    }
                }


                try {
                    if (fab != null) {
                        // Scrolling up (negative dy) shows the button and any other scroll,
                        // including dy == 0, hides it.
                        if (dy < 0) {
                            fab.show();
                        } else {
                            fab.hide();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });

        // Initial load: offline shows a retry overlay, and type 104 without a login shows a login
        // overlay; both reuse ll_loading as the tap target.
        if (NetUtil.isConnected(context)) {
            switch (fragType) {
                case 103:
                    new UsersPageLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 104:
                    if (UserFunction.isUserLoggedIn(context)) {
                        new UsersPageLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        try {
                            rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                            rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                            TextView error = (TextView) rootView.findViewById(R.id.tv_error);
                            error.setText("لطفا وارد شوید.");
                            error.setVisibility(View.VISIBLE);
                            error.setTypeface(Helper.getFontTypeFace(context));

                            // Tapping the overlay loads the list directly if a login happened in
                            // the meantime, otherwise opens the login prompt with this fragment
                            // passed in. The prompt is shown only when it has a window.
                            rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (UserFunction.isUserLoggedIn(context)) {
                                        onLoggedIn();
                                    } else {
                                        LoginPromptDialog d_lr = new LoginPromptDialog(getActivity(), "برای مشاهده این صفحه باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.", Frag_Users.this);
                                        if (d_lr.getWindow() != null) {
                                            d_lr.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            d_lr.show();
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            PapillonUtils.printStackTrace(e);
                        }
                    }
                    break;
            }
        } else {
            try {
                rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                TextView error = (TextView) rootView.findViewById(R.id.tv_error);
                error.setText("ارتباط با اینترنت برقرار نیست.");
                error.setVisibility(View.VISIBLE);
                error.setTypeface(Helper.getFontTypeFace(context));
                // The retry handler checks connectivity again on each tap. When connected it
                // removes itself, switches the overlay back to the progress bar and repeats the
                // same per-type decision as the initial load, including the login check for type
                // 104.
                rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetUtil.isConnected(context)) {
                            rootView.findViewById(R.id.ll_loading).setOnClickListener(null);
                            rootView.findViewById(R.id.tv_error).setVisibility(View.GONE);
                            rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                            rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                            switch (fragType) {
                                case 103:
                                    new UsersPageLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    break;
                                case 104:
                                    if (UserFunction.isUserLoggedIn(context)) {
                                        new UsersPageLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        try {
                                            rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                                            rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                                            TextView error = (TextView) rootView.findViewById(R.id.tv_error);
                                            error.setText("لطفا وارد شوید.");
                                            error.setVisibility(View.VISIBLE);
                                            error.setTypeface(Helper.getFontTypeFace(context));

                                            rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (UserFunction.isUserLoggedIn(context)) {
                                                        onLoggedIn();
                                                    } else {
                                                        LoginPromptDialog d_lr = new LoginPromptDialog(getActivity(), "برای مشاهده این صفحه باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.", Frag_Users.this);
                                                        if (d_lr.getWindow() != null) {
                                                            d_lr.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                            d_lr.show();
                                                        }
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            PapillonUtils.printStackTrace(e);
                                        }
                                    }
                                    break;
                            }
                        } else {
                            // Still offline: the error text and retry icon are shown again and the
                            // listener stays attached for the next tap.
                            error.setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                            error.setText("ارتباط با اینترنت برقرار نیست.");
                        }
                    }
                });
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Clears the overlay listener and error views, shows the progress bar, then loads the first
     * page at offset 0. Exceptions are ignored, so nothing happens if the views are gone.
     */
    public void onLoggedIn() {
        try {
            rootView.findViewById(R.id.ll_loading).setOnClickListener(null);
            rootView.findViewById(R.id.retry).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_error).setVisibility(View.GONE);
            rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
            new UsersPageLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without attaching it to the container; the fragment framework
        // attaches the returned view.
        rootView = inflater.inflate(R.layout.frag_users, container, false);
        return rootView;
    }

    /**
     * Fetches one page at a given offset and appends its users to the fragment's lists. The
     * constructor runs on the calling thread, so its field changes happen before the background
     * work starts.
     */
    @SuppressLint("StaticFieldLeak")
    private class UsersPageLoader extends AsyncTask<String, String, String> {

        String errorMessage;
        JSONArray pageUsers;
        boolean success = true;
        int offset;

        UsersPageLoader(int offset) {
            this.offset = offset;

            // Only the first load into an empty list clears loading and installs the refresh
            // listener, which means pull-to-refresh has no listener until this constructor has run
            // once.
            if (users.size() == 0) {
                loading = false;
                swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshUsers();
                    }
                });
                swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green,
                        R.color.red, R.color.yellow);
            }
        }

        @Override
        protected String doInBackground(String... voids) {
            try {
                JSONObject json;
                HashMap<String, String> params = new HashMap<String, String>();
                // Example: offset 20 turns a template containing "@offset" into the same URL with
                // "20" in that place.
                String furl = url.replace("@offset", offset + "");
                if (withAuth) {
                    params.put("hid", UserFunction.getUserHID(context));
                    params.put("token", UserFunction.getUserToken(context));
                    json = JSONParser.get(furl, params, true, context);
                } else {
                    json = JSONParser.get(furl, null, true, context);
                }

                // Any value other than 1 ends paging and marks the load as failed. A thrown
                // exception keeps the previous hasMore and also marks the load as failed.
                if (json.getInt("success") == 1) {
                    pageUsers = json.getJSONArray("users");
                    // Example: 10 or 20 users leave paging on; 7 or 0 users turn it off, since
                    // fewer than a full multiple of 10 is taken as the end of the list.
                    if (pageUsers.length() % 10 == 0 && pageUsers.length() != 0) {
                        hasMore = true;
                    } else {
                        hasMore = false;
                    }
                } else {
                    hasMore = false;
                    success = false;
                    errorMessage = json.getString("message");
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String doInBackgroundRempata) {
            if (success) {
                try {
                    // Each user's follow flag comes from the local database by hid. If any entry
                    // is missing a field, the loop stops there, the users already added stay, and
                    // the rest of the page is dropped.
                    ContentDbHelper c_db = new ContentDbHelper(context);
                    for (int i = 0; i < pageUsers.length(); i++) {
                        JSONObject u = pageUsers.getJSONObject(i);
                        // creating new HashMap
                        HashMap<String, String> user = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        user.put("u_hid", u.getString("hid"));
                        user.put("u_name", u.getString("name"));
                        user.put("u_pic_url", u.getString("pic_url"));
                        user.put("u_color", u.getString("color"));
                        user.put("u_points", u.getString("points"));
                        if (c_db.followings_IsFollowing(u.getString("hid"))) {
                            followings.add(true);
                        } else {
                            followings.add(false);
                        }

                        // adding HashMap to ArrayList
                        users.add(user);
                    }
                    c_db.close();
                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Only the first page decides the overlay: hide it when users exist, otherwise
                // show an empty-list message with no retry listener.
                if (offset == 0) {
                    if (users.size() > 0) {
                        rootView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                        rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                        TextView error = (TextView) rootView.findViewById(R.id.tv_error);
                        error.setText("کاربری موجود نیست.");
                        error.setVisibility(View.VISIBLE);
                        error.setTypeface(Helper.getFontTypeFace(context));
                        rootView.findViewById(R.id.ll_loading).setOnClickListener(null);
                    }
                }
                loadingMoreText.setVisibility(View.GONE);
            } else {
                // Only a failed first page shows a retry overlay. A failed later page clears
                // loadingMore and hides the loading row, so the next scroll to the end requests
                // the same offset again.
                if (offset == 0) {
                    try {
                        rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                        rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                        TextView error = (TextView) rootView.findViewById(R.id.tv_error);
                        // Shows the server's message when the response reported a failure,
                        // otherwise a fixed retry text; an exception during the fetch leaves
                        // errorMessage null.
                        error.setText(errorMessage != null ? errorMessage : "تلاش دوباره");
                        error.setVisibility(View.VISIBLE);
                        error.setTypeface(Helper.getFontTypeFace(context));
                        // A tap resets the overlay to the progress state and starts a fresh
                        // first-page load; the listener removes itself first so repeated taps do
                        // not start extra loads.
                        rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rootView.findViewById(R.id.ll_loading).setOnClickListener(null);
                                rootView.findViewById(R.id.tv_error).setVisibility(View.GONE);
                                rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                                rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                                new UsersPageLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }
                }
            }
            // Runs for both success and failure, so paging is always unblocked and the loading row
            // hidden once a page request completes.
            loadingMoreText.setVisibility(View.GONE);
            loadingMore = false;
        }
    }

    /**
     * Refresh runs only when online and no other load is active; otherwise the spinner is stopped
     * after 1500 ms so the pull gesture still ends.
     */
    private void refreshUsers() {
        if (canRefresh()) {
            // Setting loading here blocks scroll paging and further refreshes until UserListLoader
            // clears it 1500 ms after finishing.
            loading = true;
            new UserListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }, 1500L);
        }
    }

    private boolean canRefresh() {
        return NetUtil.isConnected(context) && !loading && !loadingMore;
    }

    /**
     * Re-fetches the first page into its own lists and replaces the fragment's lists only when the
     * server order differs, so an unchanged list keeps the rows already paged in.
     */
    @SuppressLint("StaticFieldLeak")
    private class UserListLoader extends AsyncTask<String, String, String> {
        ArrayList<HashMap<String, String>> users;
        private ArrayList<Boolean> followings;
        int pageIndex = 0;
        boolean success = true;

        @Override
        protected String doInBackground(String... args) {
            // New lists are built off the main thread and handed over only in onPostExecute, so
            // the adapter never sees a half-filled list.
            users = new ArrayList<HashMap<String, String>>();
            followings = new ArrayList<Boolean>();
            try {
                String furl;
                JSONObject json;
                HashMap<String, String> params = new HashMap<String, String>();
                // Always offset 0: a refresh reloads only the first page, and later pages come
                // back through scrolling.
                furl = url.replace("@offset", 0 + "");
                if (withAuth) {
                    params.put("hid", UserFunction.getUserHID(context));
                    params.put("token", UserFunction.getUserToken(context));
                    json = JSONParser.get(furl, params, true, context);
                } else {
                    json = JSONParser.get(furl, null, true, context);
                }

                if (json.getInt("success") == 1) {
                    JSONArray result = json.getJSONArray("users");
                    try {
                        ContentDbHelper c_db = new ContentDbHelper(context);
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject u = result.getJSONObject(i);
                            HashMap<String, String> user = new HashMap<String, String>();
                            user.put("u_hid", u.getString("hid"));
                            user.put("u_name", u.getString("name"));
                            user.put("u_pic_url", u.getString("pic_url"));
                            user.put("u_color", u.getString("color"));
                            user.put("u_points", u.getString("points"));
                            if (c_db.followings_IsFollowing(u.getString("hid"))) {
                                followings.add(true);
                            } else {
                                followings.add(false);
                            }
                            users.add(user);
                        }
                        c_db.close();
                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                        // Any bad entry fails the whole refresh, unlike UsersPageLoader, which
                        // keeps the entries parsed before the error.
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String doInBackgroundRempata) {
            if (success) {
                if (users.size() > 0) {
                    // Compares ids position by position over the new list's length. Example: old
                    // [a, b, c] and new [a, b, c, d] give dif = 0, because index 3 is past the old
                    // list and the exception is ignored, so nothing is replaced.
                    if (Frag_Users.this.users != null && Frag_Users.this.users.size() > 0) {
                        int dif = 0;
                        for (int i = 0; i < users.size(); i++) {
                            try {
                                if (!users.get(i).get("u_hid").equals(Frag_Users.this.users.get(i).get("u_hid"))) {
                                    dif++;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // On a change, both the fragment and the adapter are pointed at the new
                        // lists, so later page loads append to them. hasMore is reset so scrolling
                        // can page again from the new first page.
                        if (dif > 0 && adapter != null) {
                            (Frag_Users.this).users = users;
                            (Frag_Users.this).followings = followings;
                            adapter.users = users;
                            adapter.followStates=followings;
                            adapter.notifyDataSetChanged();
                            recyclerView.smoothScrollToPosition(0);
                            hasMore = true;
                        }
                    } else if (adapter != null) {
                        Frag_Users.this.users = users;
                        Frag_Users.this.followings = followings;
                        adapter.users = users;
                        adapter.followStates=followings;

                        adapter.notifyDataSetChanged();
                        recyclerView.smoothScrollToPosition(0);
                        hasMore = true;
                    }
                }
            }
            // Stops the spinner at once even on failure, but keeps loading set for another 1500 ms
            // before refresh and paging are allowed again.
            swipeRefresh.setRefreshing(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                }
            }, 1500L);
        }
    }
}
