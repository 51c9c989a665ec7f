/*
 * Shows a paged list of users loaded from a URL passed in the launching Intent, with either a
 * per-user "is followed" flag taken from the local database or, for a blocked-users list, a flag
 * that is always true. onCreate reads the extras, builds the adapter over lists the activity owns,
 * and starts a LoadUsersTask at offset 0. The scroll listener starts another task at offset
 * users.size() when the end of the list is reached. Each task parses its page off the main thread
 * into its own lists, and only onPostExecute appends them to the shared lists and refreshes the
 * adapter. loadingMore and hasMore gate the paging, and a loading overlay is shown, turned into a
 * retry error, or hidden by the first page.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.story.StoryNet;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ac_UserList extends Activity {

    String url;
    String title;
    /**
     * When true, every fetched hid is inserted into the local followings table before the
     * following check, so those users come back flagged as followed.
     */
    boolean refresh;
    /**
     * Only for a likers list does the task read "like_num_guest", which drives the guest-likes
     * message on the first page.
     */
    boolean isLikers;
    /**
     * Switches the task to the story endpoint, which is sent the user credentials and reports
     * success as code 200 with users nested under "result".
     */
    boolean isStoryViewers;
    /**
     * Chooses which flag list exists: followingFlags when false, likeFlags when true; the other
     * one stays null, including in the adapter.
     */
    boolean blockingComments;
    UserListAdapter adapter;
    /**
     * True while a next-page task runs, so further scroll callbacks don't start a second one;
     * every onPostExecute resets it.
     */
    boolean loadingMore = false;
    /**
     * Starts true so the first scroll can page; each task overwrites it from the size of the page
     * it received.
     */
    boolean hasMore = true;
    /**
     * Shared with the adapter and appended to only on the main thread; its size is the offset of
     * the next page.
     */
    ArrayList<HashMap<String, String>> users;
    ArrayList<Boolean> followingFlags;
    ArrayList<Boolean> likeFlags;
    Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_ulist);
        showLoading();

        try {
            // If the Intent has no extras, getExtras() returns null and the resulting exception
            // lands in the outer catch, which shows an error whose click goes back.
            title = getIntent().getExtras().getString("title");
            url = getIntent().getExtras().getString("url");
            try {
                // Each optional flag falls back to false if reading it throws; Bundle.getBoolean
                // also returns false for an absent key.
                refresh = getIntent().getExtras().getBoolean("refresh");
            } catch (Exception e) {
                refresh = false;
            }
            try {
                isLikers = getIntent().getExtras().getBoolean("islikers");
            } catch (Exception ex) {
                isLikers = false;
            }
            try {
                isStoryViewers = getIntent().getExtras().getBoolean("isStoryViewers");
            } catch (Exception ex) {
                isStoryViewers = false;
            }
            try {
                blockingComments = getIntent().getExtras().getBoolean("blocking_comments");
            } catch (Exception e) {
                blockingComments = false;
            }

            typeface = Helper.getFontTypeFace(getApplicationContext());
            users = new ArrayList<>();
            // Only the flag list matching blockingComments is created, and onPostExecute appends
            // only to that same list.
            if (!blockingComments) {
                followingFlags = new ArrayList<>();
            } else {
                likeFlags = new ArrayList<>();
            }

            // init list
            RecyclerView recycler_view = (RecyclerView) findViewById(R.id.recyclerview);
            // The adapter gets the same list instances that onPostExecute appends to, so
            // notifyDataSetChanged is enough to show new rows.
            adapter =
                    new UserListAdapter(
                            users,
                            followingFlags,
                            likeFlags,
                            this);

            final LinearLayoutManager layoutManager =
                    new LinearLayoutManager(this);

            recycler_view.setHasFixedSize(true);
            recycler_view.setLayoutManager(layoutManager);
            recycler_view.setAdapter(adapter);
            recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // The next page is requested once the last loaded row is visible: with 10
                    // items, first visible position 4 and 6 children, 4 + 6 >= 10 fires.
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                    // totalItemCount != 0 keeps scrolling from paging before the first page
                    // (loaded separately at offset 0) has arrived.
                    if (pastVisibleItems + visibleItemCount >= totalItemCount &&
                            hasMore &&
                            totalItemCount != 0 &&
                            !loadingMore &&
                            NetUtil.isConnected(getApplicationContext())) {
                        // Set before the task starts so that scroll events during the request are
                        // ignored.
                        loadingMore = true;
                        findViewById(R.id.tv_loading_more).setVisibility(View.VISIBLE);
                        // The offset is the number of rows already appended; after two full pages
                        // of 10 the request uses offset 20.
                        new LoadUsersTask(users.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

            // load users
            new LoadUsersTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // init top bar
            TextView tv_title = (TextView) findViewById(R.id.tv_title);
            tv_title.setText(title);
            tv_title.setTypeface(typeface);
            findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            // Any exception during setup replaces the screen with the error overlay, whose click
            // leaves the activity.
            showError("مشکلی پیش آمده است.", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Runs whether setup succeeded or failed.
        showInterstitialAd();
    }


    /**
     * Loads one page in the background into the task's own fields, which shadow the activity's
     * users and flag lists so the background thread never touches the lists the adapter reads.
     * onPostExecute then merges the page on the main thread.
     */
    private class LoadUsersTask extends AsyncTask<String, Void, String> {

        int offset;
        JSONArray users;
        ArrayList<HashMap<String, String>> items;
        ArrayList<Boolean> followingFlags;
        ArrayList<Boolean> likeFlags;
        /**
         * Starts true; every failure path clears it, and onPostExecute then appends nothing.
         */
        boolean success = true;
        String errorMessage;
        /**
         * Stays 0 unless this is a likers list; 0 means no guest-likes message is shown.
         */
        int guestLikeCount = 0;


        LoadUsersTask(int offset) {
            this.offset = offset;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                if (!isStoryViewers) {
                    String url = Ac_UserList.this.url.replace("@offset", offset + "");
                    JSONObject result = JSONParser.get(
                            url,
                            null,
                            true,
                            getApplicationContext());

                    // A "success" value other than 1 is treated as a server-side refusal whose
                    // "message" is later shown as a toast on the first page.
                    if (result.getInt("success") == 1) {
                        JSONObject j;
                        users = result.getJSONArray("users");
                        if (isLikers) {
                            guestLikeCount = result.getInt("like_num_guest");
                        }
                        // A page counts as full when its size is a non-zero multiple of 10: 10
                        // users gives true, 7 gives false, and 0 gives false.
                        hasMore = (users.length() % 10 == 0 && users.length() != 0);
                        items = new ArrayList<>();

                        // check followings and fill HashMap
                        followingFlags = new ArrayList<>();
                        likeFlags = new ArrayList<>();
                        ContentDbHelper db;
                        // A database failure leaves success false but hasMore true, so a later
                        // scroll can request the same offset again.
                        try {
                            db = new ContentDbHelper(getApplicationContext());
                            for (int i = 0; i < users.length(); i++) {
                                j = users.getJSONObject(i);

                                // add to list
                                HashMap<String, String> map = new HashMap<>();
                                map.put("u_hid", j.getString("hid"));
                                map.put("u_name", j.getString("name"));
                                map.put("u_pic_url", j.getString("pic_url"));
                                map.put("u_color", j.getString("color"));
                                map.put("u_points", j.getString("points"));

                                if (!blockingComments) {
                                    // insert if must
                                    if (refresh) {
                                        // Recording the hid first makes the following check below
                                        // report true for it.
                                        db.followings_insertByHid(j.getString("hid"));
                                    }

                                    // check if following
                                    if (db.followings_IsFollowing(j.getString("hid"))) {
                                        followingFlags.add(true);
                                    } else {
                                        followingFlags.add(false);
                                    }
                                } else {
                                    // Every row of the blocked-users list gets a true flag, and
                                    // the number of flags equals the number of blocked users.
                                    likeFlags.add(true);
                                }

                                items.add(map);
                            }
                            db.close();
                        } catch (Exception e) {
                            success = false;
                            hasMore = true;// retry again
                            PapillonUtils.printStackTrace(e);
                        }
                    } else {
                        hasMore = false; // stop more loading
                        success = false;
                        // If "message" is missing, getString throws and the outer catch keeps
                        // success false with errorMessage null.
                        errorMessage = result.getString("message");
                    }
                } else {
                    // The story-viewers path parses the same user fields and checks the database
                    // the same way. Its query uses the same offset substitution, and the stored
                    // hid and token are posted along with it.
                    String url = Ac_UserList.this.url.replace("@offset", offset + "");
                    HashMap<String, String> _post = new HashMap<>();
                    _post.put("user_hid", UserFunction.getUserHID(Ac_UserList.this));
                    _post.put("user_token", UserFunction.getUserToken(Ac_UserList.this));
                    JSONObject result = StoryNet.get(
                            url,
                            _post,
                            true,
                            getApplicationContext());

                    if (result.getInt("code") == 200) {
                        JSONObject j;
                        users = result.getJSONObject("result").getJSONArray("users");
                        // Same full-page rule as above: a non-zero multiple of 10 users means more
                        // may follow.
                        hasMore = (users.length() % 10 == 0 && users.length() != 0);
                        items = new ArrayList<>();

                        // check followings and fill HashMap
                        followingFlags = new ArrayList<>();
                        ContentDbHelper db;
                        try {
                            db = new ContentDbHelper(getApplicationContext());
                            for (int i = 0; i < users.length(); i++) {
                                j = users.getJSONObject(i);

                                // add to list
                                HashMap<String, String> map = new HashMap<>();
                                map.put("u_hid", j.getString("hid"));
                                map.put("u_name", j.getString("name"));
                                map.put("u_pic_url", j.getString("pic_url"));
                                map.put("u_color", j.getString("color"));
                                map.put("u_points", j.getString("points"));

                                // insert if must
                                if (refresh) {
                                    db.followings_insertByHid(j.getString("hid"));
                                }

                                // check if following
                                if (db.followings_IsFollowing(j.getString("hid"))) {
                                    followingFlags.add(true);
                                } else {
                                    followingFlags.add(false);
                                }

                                items.add(map);
                            }
                            db.close();
                        } catch (Exception e) {
                            success = false;
                            hasMore = true;// retry again
                            PapillonUtils.printStackTrace(e);
                        }
                    } else {
                        hasMore = false; // stop more loading
                        success = false;
                        // The message is optional here, so errorMessage can stay null and no toast
                        // is shown.
                        if (result.has("message")) {
                            errorMessage = result.getString("message");
                        }
                    }
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (success) {
                    if (!blockingComments) {
                        // Flags are appended before items so that, when the adapter refreshes,
                        // both lists have the same length.
                        Ac_UserList.this.followingFlags.addAll(followingFlags);
                    } else {
                        Ac_UserList.this.likeFlags.addAll(likeFlags);
                    }
                    Ac_UserList.this.users.addAll(items);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // first page: show guest likes or empty state, then hide loading
                    if (offset == 0) {
                        // guestLikeCount can only be non-zero for the first page of a likers list.
                        if (guestLikeCount != 0) {
                            // show guest_like users
                            if (Ac_UserList.this.users.size() == 0) {
                                // show guest_like users on center of screen
                                findViewById(R.id.recyclerview).setVisibility(View.GONE);
                                // With no registered likers the list is hidden and the guest-likes
                                // count is shown centered instead.
                                TextView tv_like_num_guest2 = (TextView) findViewById(R.id.tv_like_num_guest2);
                                tv_like_num_guest2.setTypeface(typeface);
                                tv_like_num_guest2.setText(Helper.number2farsi(guestLikeCount) + " لایک توسط کاربران مهمان ثبت شده است");
                                tv_like_num_guest2.setVisibility(View.VISIBLE);
                            } else {
                                // show guest_like users on top of screen
                                TextView tv_like_num_guest = (TextView) findViewById(R.id.tv_like_num_guest);
                                tv_like_num_guest.setTypeface(typeface);
                                tv_like_num_guest.setText(Helper.number2farsi(guestLikeCount) + " لایک توسط کاربران مهمان ثبت شده است");
                                tv_like_num_guest.setVisibility(View.VISIBLE);
                            }
                        }
                        // An empty likeFlags on the first page means no blocked users were
                        // returned, so a centered empty message replaces the list.
                        if (blockingComments && Ac_UserList.this.likeFlags.size() == 0) {
                            findViewById(R.id.recyclerview).setVisibility(View.GONE);
                            TextView tv_like_num_guest2 = (TextView) findViewById(R.id.tv_like_num_guest2);
                            tv_like_num_guest2.setTypeface(typeface);
                            tv_like_num_guest2.setText("کاربری بلاک نشده است.");
                            tv_like_num_guest2.setVisibility(View.VISIBLE);
                        }
                        // Only the first page clears the full-screen overlay; later pages use the
                        // tv_loading_more indicator.
                        hideLoading();
                    }
                } else if (offset == 0) {
                    // first page failed, so show error with retry
                    try {
                        // A failed later page shows nothing; whether scrolling retries depends on
                        // the hasMore value the task left behind.
                        if (errorMessage != null) {
                            Toast.makeText(getApplicationContext(),
                                    errorMessage,
                                    Toast.LENGTH_LONG).show();
                        }
                        // The retry handler requests offset 0 again and appends to the shared
                        // lists on success.
                        showError(
                                "تلاش دوباره",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showLoading();
                                        new LoadUsersTask(0)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                });
                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }
                }
            } catch (Exception e) {
                // Exceptions while updating the views are reported rather than only printed.
                PapillonUtils.reportStackTrace(e);
            }
            // Runs after every outcome, so the next scroll to the end can start another page.
            loadingMore = false;
            findViewById(R.id.tv_loading_more).setVisibility(View.GONE);
        }
    }

    private void showInterstitialAd() {
        // Handler() binds to the calling thread's looper, which is the main thread when called
        // from onCreate, and posts after 500 ms; AdManager decides whether an ad actually appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.showInterstitialAdByPageType(Ac_UserList.this, AdManager.AD_STATE_INTERSTITIAL_USER_LIST);
            }
        }, 500);
    }

    /**
     * Clears the error text and the overlay's click listener, so a tap during loading doesn't
     * start a retry.
     */
    private void showLoading() {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_error).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.GONE);
        findViewById(R.id.ll_loading).setOnClickListener(null);
    }

    /**
     * Reuses the same overlay as showLoading and makes the whole overlay clickable with the given
     * listener.
     */
    private void showError(String errorMessage, View.OnClickListener clickListener) {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.VISIBLE);

        TextView error = (TextView) findViewById(R.id.tv_error);
        error.setText(errorMessage);
        error.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
        error.setVisibility(View.VISIBLE);

        findViewById(R.id.ll_loading).setOnClickListener(clickListener);
    }

    private void hideLoading() {
        findViewById(R.id.ll_loading).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
    }
}
