/*
 * Shows the user's notifications from the server in pages, with scroll-to-end paging, a
 * pull-to-refresh reload and a full-screen loading/error overlay. NotifLoadTask requests one page
 * at an offset and passes the response to Helper.parseNotifications together with the shared
 * notifications and readFlags lists, which the adapter reads directly. NotifRefreshTask fetches
 * the first page into fresh lists and swaps them in when the first page has changed or the caller
 * forces it. The flags busy, loadingMore and hasMore are shared by both tasks and the scroll
 * listener, so a page load and a refresh never start together.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dialogs.D_ClearNotifs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ac_Notifications extends Activity {

    private SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    /**
     * busy starts true and is cleared only when a NotifLoadTask is built while the list is empty,
     * so neither paging nor refresh can start before the first load. A refresh sets it again and
     * releases it 1.5 s after finishing. loadingMore marks a page request in flight. hasMore comes
     * from the size of the last page.
     */
    private boolean busy = true, loadingMore = false, hasMore = true;
    boolean bannerEnabled;
    Typeface typeface;

    /**
     * The adapter holds this same list. After a refresh, both this field and adapter.items point
     * at the new list, so later pages are added to the list on screen.
     */
    private ArrayList<HashMap<String, String>> notifications;
    /**
     * Filled by the same parse call as notifications and handed to the adapter as its
     * followStates.
     */
    private ArrayList<Boolean> readFlags;
    NotificationAdapter adapter;
    private TextView loadingMoreText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_notifications);
        showLoading();

        // The returned flag records whether a banner was placed, and it decides the list's bottom
        // padding below.
        bannerEnabled = AdManager.showBannerAd(Ac_Notifications.this, "ad_state_banner_notification_page_pop_over");
        typeface = Helper.getFontTypeFace(getApplicationContext());

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setTypeface(typeface);
        tvTitle.setText("اعلان ها");

        loadingMoreText = (TextView) findViewById(R.id.tv_loading_more);
        loadingMoreText.setTypeface(typeface);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        notifications = new ArrayList<>();
        readFlags = new ArrayList<>();

        adapter = new NotificationAdapter(Ac_Notifications.this, notifications, readFlags);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(Ac_Notifications.this);
        recyclerView.setHasFixedSize(true);
        // Leaves 60dp under the last row while a banner is shown.
        if (bannerEnabled) {
            recyclerView.setPadding(0, 0, 0, Helper.dpToPx(60, getApplicationContext()));
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                // True once the last item is on screen. For example, first visible position 4 plus
                // 6 visible rows reaches a total of 10.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    // The zero-total check stops paging before the first page arrives. loadingMore
                    // is set right after, so repeated scroll callbacks start at most one request.
                    boolean loadMore = true && (!busy) && (hasMore) && (totalItemCount != 0) && (!loadingMore) && (NetUtil.isConnected(getApplicationContext()));
                    if (loadMore) {
                        loadingMore = true;
                        loadingMoreText.setVisibility(View.VISIBLE);
                        // The current list size is the next offset, so with 10 items loaded the
                        // request starts at offset 10.
                        new NotifLoadTask(notifications.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        // When offline, the overlay shows an error. A tap retries only if a connection exists by
        // then; otherwise the tap does nothing and the error stays.
        if (NetUtil.isConnected(getApplicationContext())) {
            new NotifLoadTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The FCM update runs only on the connected path, not on a later retry.
            Helper.updateFCM(getApplicationContext());
        } else {
            try {
                showError("ارتباط با اینترنت برقرار نیست.", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetUtil.isConnected(getApplicationContext())) {
                            showLoading();
                            new NotifLoadTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
            }
        }

        findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.rel_acbar_sweep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDialog();
            }
        });

        // show the interstitial ad configured for the notifications page
        AdManager.showInterstitialAdByPageType(Ac_Notifications.this, "ad_state_interstitial_notification_page");
    }

    private void showClearDialog() {
        D_ClearNotifs dialog = new D_ClearNotifs(Ac_Notifications.this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Removes the overlay's click listener, so tapping the spinner does nothing.
     */
    private void showLoading() {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_error).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.GONE);
        findViewById(R.id.ll_loading).setOnClickListener(null);
    }

    /**
     * Hides the spinner and makes the whole overlay the retry target, so a tap anywhere on it runs
     * onclick.
     */
    private void showError(String message, View.OnClickListener onclick) {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.VISIBLE);
        TextView tvError = (TextView) findViewById(R.id.tv_error);
        tvError.setText(message);
        tvError.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
        tvError.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_loading).setOnClickListener(onclick);
    }

    private void hideLoading() {
        findViewById(R.id.ll_loading).setVisibility(View.GONE);
    }


    /**
     * ok turns false on any exception or when parsing reports failure. onPostExecute then skips
     * parsing, and only a failed first page shows the retry overlay.
     */
    private class NotifLoadTask extends AsyncTask<String, String, String> {
        int offset, success = 0;
        String message;
        JSONArray notifs;
        boolean ok = true;

        /**
         * Runs on the UI thread. The refresh listener is set only here, so it exists only after a
         * task has been created while the list was empty.
         */
        NotifLoadTask(int offset) {
            this.offset = offset;
            if (notifications.size() == 0) {
                // Clearing busy here is what first enables scroll paging and swipe refresh.
                busy = false;

                // Same view as the one found in onCreate. setRefreshing(false) stops any spinner
                // still shown.
                swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                reloadNotifications(false);
                            }
                        }
                );
                swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green, R.color.red, R.color.yellow);
            }
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();

                // The offset is placed into the URL path, for example .../full-notif/10 for the
                // second page.
                String url = "https://api.messages.example/410/op/full-notif/@offset".replace("@offset", "" + offset);
                params.put("hid", UserFunction.getUserHID(getApplicationContext()));
                params.put("token", UserFunction.getUserToken(getApplicationContext()));
                JSONObject json = JSONParser.get(url, params, true, getApplicationContext());
                success = json.getInt("success");
                if (success == 1) {
                    notifs = json.getJSONArray("notifs");
                    // Pages come in tens. For example, 10 or 20 items keep paging on, while 7 or 0
                    // end it.
                    hasMore = (notifs.length() % 10 == 0) && (notifs.length() != 0);
                } else {
                    // A non-1 response ends paging and leaves notifs unset.
                    message = json.getString("message");
                    hasMore = false;
                }
            } catch (JSONException e) {
                PapillonUtils.printStackTrace(e);
                ok = false;
            } catch (Exception e) {
                ok = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String args) {
            if (ok) {
                // Runs on the UI thread, so the shared lists are changed on the same thread that
                // the adapter reads them from.
                ok = Helper.parseNotifications(notifs, notifications, readFlags, getApplicationContext());
            }

            if (ok) {
                // Only the first page controls the overlay. A failed later page just hides the
                // footer text.
                if (offset == 0) {
                    if (notifications.size() > 0) {
                        hideLoading();
                    } else {
                        // An empty first page keeps the overlay up, with spinner and retry hidden,
                        // the empty-list text shown and no tap action.
                        findViewById(R.id.newpbar).setVisibility(View.GONE);
                        findViewById(R.id.retry).setVisibility(View.GONE);
                        TextView tvError = (TextView) findViewById(R.id.tv_error);
                        tvError.setText("اعلانی موجود نیست.");
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
                        findViewById(R.id.ll_loading).setOnClickListener(null);
                    }
                }
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                loadingMoreText.setVisibility(View.GONE);
            } else if (offset == 0) {
                try {
                    showError("تلاش دوباره", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLoading();
                            new NotifLoadTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }
            }
            loadingMoreText.setVisibility(View.GONE);
            // Cleared in every outcome, so the scroll listener can request again.
            loadingMore = false;
        }
    }

    /**
     * Passes true, so the server's list after the clearing replaces the shown one, even when it is
     * empty or only shorter.
     */
    public void refreshFromClearNotifDialog() {
        // Turns the spinner on here because no swipe gesture started it.
        swipeRefresh.setRefreshing(true);
        reloadNotifications(true);
    }

    private void reloadNotifications(final boolean fromSwipe) {
        // Refusing while busy or loadingMore keeps a refresh from swapping the lists while a page
        // is being added to them.
        if ((NetUtil.isConnected(getApplicationContext())) && (!busy) && (!loadingMore)) {
            busy = true;
            new NotifRefreshTask(fromSwipe).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // When the refresh is refused, the spinner is stopped after 1.5 s instead of staying
            // on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }, 1500);
        }
    }

    /**
     * Loads the first page into its own lists on the background thread. It touches the shown lists
     * only in onPostExecute, which decides whether to swap them in.
     */
    private class NotifRefreshTask extends AsyncTask<String, String, String> {
        int success = 0;
        boolean ok = true, fromSwipe;

        ArrayList<HashMap<String, String>> items;
        private ArrayList<Boolean> itemReadFlags;

        NotifRefreshTask(boolean fromSwipe) {
            this.fromSwipe = fromSwipe;
        }

        @Override
        protected String doInBackground(String... args) {
            items = new ArrayList<>();
            itemReadFlags = new ArrayList<>();
            try {
                HashMap<String, String> params = new HashMap<String, String>();

                String url = "https://api.messages.example/410/op/full-notif/@offset".replace("@offset", "0");
                params.put("hid", UserFunction.getUserHID(getApplicationContext()));
                params.put("token", UserFunction.getUserToken(getApplicationContext()));
                JSONObject json = JSONParser.get(url, params, true, getApplicationContext());
                success = json.getInt("success");
                // A non-1 response or a parse failure sets ok false, so the screen keeps its list
                // and only the spinner stops.
                if (success == 1) {
                    if (!Helper.parseNotifications(json.getJSONArray("notifs"), items, itemReadFlags, getApplicationContext()))
                        ok = false;
                } else {
                    ok = false;
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                ok = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String args) {
            if (ok) {
                int newCount = 0;
                if (items.size() > 0) {
                    if ((notifications != null) && (notifications.size() > 0)) {
                        // Compares created_at position by position. An index past the current list
                        // or a missing field throws and is ignored, so extra rows add nothing. For
                        // example, new [x,a,b] against shown [a,b,c] gives newCount 3.
                        for (int i = 0; i < items.size(); i++) {
                            try {
                                if (!items.get(i).get("created_at").equals(notifications.get(i).get("created_at")))
                                    newCount++;
                            } catch (Exception ignored) {
                            }
                        }
                        // Swaps in the new lists when anything differs or the caller forces it.
                        // hasMore is reset so paging continues from the new size.
                        if ((newCount > 0 || fromSwipe) && (adapter != null)) {
                            notifications = items;
                            readFlags = itemReadFlags;
                            adapter.items = items;
                            adapter.followStates = itemReadFlags;
                            adapter.notifyDataSetChanged();
                            recyclerView.smoothScrollToPosition(0);
                            hasMore = true;
                        } else {
                            try {
                                // With an unchanged first page, each shown item's ntdate is
                                // recomputed from its created_at and the adapter is told to
                                // redraw.
                                for (int i = 0; i < notifications.size(); i++) {
                                    notifications.get(i).put("ntdate", Helper.stringToDate(notifications.get(i).get("created_at")));
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                PapillonUtils.printStackTrace(e);
                            }
                        }
                    } else {
                        // The list was empty, so the overlay is hidden and the new items are taken
                        // whatever fromSwipe is.
                        hideLoading();
                        if (adapter != null) {
                            notifications = items;
                            readFlags = itemReadFlags;
                            adapter.items = items;
                            adapter.followStates = itemReadFlags;
                            adapter.notifyDataSetChanged();
                            recyclerView.smoothScrollToPosition(0);
                            hasMore = true;
                        }
                    }
                } else if (fromSwipe) {
                    // An empty result replaces the list only when forced, which lets a cleared
                    // list show as empty.
                    if (adapter != null) {
                        notifications = items;
                        readFlags = itemReadFlags;
                        adapter.items = items;
                        adapter.followStates = itemReadFlags;
                        adapter.notifyDataSetChanged();
                        recyclerView.smoothScrollToPosition(0);
                        hasMore = true;
                    }
                }
            }
            swipeRefresh.setRefreshing(false);
            // busy is released 1.5 s later, so paging and another refresh stay blocked for that
            // time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                }
            }, 1500);
        }
    }
}
