/*
 * Full-screen story viewer that pages horizontally through a list of users, one Fragment_Stories
 * page per user. onCreate reads the users, the selected index or id, the user type and a session
 * id from the intent, and works out visibleUsers and startIndex. It then sets up a ViewPager whose
 * adapter caches one fragment per position. The page listener and preloadStories start and stop
 * playback and fetch each user's stories with GetUserStories into storiesByUserId. When the viewer
 * closes, onBackPressed syncs stats, rewrites each loaded user's unseen flag, caches the stories
 * per session and returns the users list as the result.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Ac_View_Stories extends AppCompatActivity {

    /**
     * Story lists already fetched, keyed by the user's "id" value; a user with no entry has not
     * been loaded yet.
     */
    ViewPager_CustomDuration viewPager;
    ArrayList<HashMap<String, String>> users;
    HashMap<String, ArrayList<HashMap<String, String>>> storiesByUserId;
    StoriesPagerAdapter pagerAdapter;
    int currentPage;
    /**
     * Filled by the adapter's destroyItem with the story index each user's page had reached when
     * it was torn down.
     */
    HashMap<String, Integer> savedPositions;

    /**
     * Either the same list as users or a filtered list holding the same map objects, so edits to
     * these maps also show in users.
     */
    ArrayList<HashMap<String, String>> visibleUsers;
    int selectedUserIndex;
    int userType;
    int startIndex;
    String sessionId;
    String selectedUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView because requestWindowFeature, called inside it, must come
        // before content is set.
        setupFullscreen();
        setContentView(R.layout.story_view_a_view_stories);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        showLoadingState();
        updateViewPagerRotation();

        storiesByUserId = new HashMap<>();
        savedPositions = new HashMap<>();

        Intent intent = getIntent();

        // Without this extra, userType keeps its default of 0, which follows the non-type-1 paths
        // below.
        if (intent.hasExtra("view_selected_user_type"))
            userType = intent.getIntExtra("view_selected_user_type", -1);

        if (intent.hasExtra("view_stories_users"))
            users = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("view_stories_users");
        else
            users = null;

        if (intent.hasExtra("view_stories_selected_user_index"))
            selectedUserIndex = intent.getIntExtra("view_stories_selected_user_index", -1);
        else
            selectedUserIndex = -1;

        if (intent.hasExtra("view_stories_selected_user_id"))
            selectedUserId = intent.getStringExtra("view_stories_selected_user_id");
        else
            selectedUserId = null;

        ArrayList<HashMap<String, String>> s = null;

        try {
            if (intent.hasExtra("view_stories_user_stories"))
                s = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("view_stories_user_stories");

        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }

        if (s != null) {
            // Stories passed in with the intent belong to the selected user, so they are stored
            // under selectedUserId and that user's page need not fetch them.
            storiesByUserId.put(selectedUserId, s);
        }

        if (intent.hasExtra("view_stories_session_id"))
            sessionId = intent.getStringExtra("view_stories_session_id");
        else
            sessionId = null;

        // Type 1 also needs a session id, so without one it shows the same error instead of the
        // pager.
        if (users == null)
            showError("امکان دریافت استوری وجود ندارد", null);
        else if (userType == 1 && sessionId == null)
            showError("امکان دریافت استوری وجود ندارد", null);
        else {
            computeVisibleUsers();
            setupViewPager();
        }
    }

    private void updateViewPagerRotation() {
        // Resets the pager's rotation to zero unless the story direction is right-to-left.
        if (!PapillonUtils.isStoryRTL(this))
            findViewById(R.id.sent_pic_viewpager).setRotation(0.0f);
    }

    /**
     * For type 1, when the selected user is unseen, only unseen users are kept and startIndex is
     * moved to the selected user's place in the shorter list. Example: users A unseen, B seen, C
     * unseen, with selectedUserIndex 2, gives visibleUsers [A, C] and startIndex 1. Otherwise the
     * full list and the original index are used. selectedUserIndex must be a valid index into
     * users for type 1.
     */
    private void computeVisibleUsers() {
        if (userType == 1) {
            if (Boolean.parseBoolean(users.get(selectedUserIndex).get("unseen"))) {
                visibleUsers = new ArrayList<>();

                for (int i = 0; i < users.size(); i++) {
                    HashMap<String, String> user = users.get(i);

                    if (Boolean.parseBoolean(user.get("unseen")))
                        visibleUsers.add(user);

                    // Runs after the add, so for the selected unseen user size minus one is its
                    // own new index.
                    if (i == selectedUserIndex)
                        startIndex = visibleUsers.size() - 1;
                }
            } else {
                visibleUsers = users;
                startIndex = selectedUserIndex;
            }
        } else {
            visibleUsers = users;
            startIndex = selectedUserIndex;
        }
    }

    private void setupViewPager() {
        // The page listener may fire during setAdapter and setCurrentItem, so currentPage is reset
        // first and then set to startIndex before the listener compares against it.
        currentPage = 0;

        viewPager = findViewById(R.id.sent_pic_viewpager);
        viewPager.setScrollDurationFactor(2.0d);
        viewPager.setPageTransformer(false, new CubePageViewTransformer());
        viewPager.addOnPageChangeListener(createPageChangeListener());

        pagerAdapter = new StoriesPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        currentPage = startIndex;
        viewPager.setCurrentItem(startIndex);
        // Keeps two pages on each side of the current one attached, so neighbours are ready for
        // the cube transition.
        viewPager.setOffscreenPageLimit(2);

        // If the start page's fragment is already in state 6 it plays at once; otherwise it is
        // flagged to start playing itself when it becomes ready.
        Fragment_Stories s = getFragmentAt(startIndex);
        if (s.state == 6)
            s.startPlaying();
        else
            s.setAutoPlayWhenReady(true);

        // Only type 1 fetches stories lazily, here for the next two pages and the previous one
        // relative to startIndex.
        if (userType == 1) {
            preloadStories(1);
            preloadStories(-1);
            preloadStories(2);
        }

        showContent();
    }

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            int scrollStartItem;
            int scrollEndItem;

            @Override
            public void onPageSelected(int position) {
                // Ignores repeated selection of the current page, so playback and stats change
                // only on a real page change.
                if (currentPage != position) {
                    int oldPosition = currentPage;

                    // The page being left stops its playback if it is in state 7 or 8 and loses
                    // its autoplay flag, so it does not start later in the background.
                    Fragment_Stories oldSelected = getFragmentAt(currentPage);

                    if (oldSelected != null) {
                        oldSelected.setAutoPlayWhenReady(false);
                        if (oldSelected.state == 7 || oldSelected.state == 8)
                            oldSelected.stopPlaying(true);
                    }

                    Fragment_Stories newSelected = getFragmentAt(position);

                    if (newSelected != null) {
                        if (newSelected.state == 6 || newSelected.state == 9)
                            newSelected.startPlaying();
                        else
                            newSelected.setAutoPlayWhenReady(true);
                    }

                    // Computed before currentPage is updated, so it compares the new page with the
                    // old one.
                    boolean forward = position >= currentPage;
                    currentPage = position;

                    // Preloads three pages ahead in the direction of travel. Example: moving from
                    // page 4 to 5 asks for pages 6, 7 and 8.
                    if (userType == 1) {
                        if (forward) {
                            preloadStories(1);
                            preloadStories(2);
                            preloadStories(3);
                        } else {
                            preloadStories(-1);
                            preloadStories(-2);
                            preloadStories(-3);
                        }
                    }

                    if (!isSpecialUserType()) {
                        StoryHelper.syncStats(1, getApplicationContext());

                        try {
                            // Uses the page just left, saved as oldPosition before currentPage
                            // changed, to decide whether the extra stats sync applies.
                            if (isSpecialFeed(visibleUsers.get(oldPosition))) {
                                StoryHelper.syncStats(4, getApplicationContext());
                            }
                        } catch (Exception ex) {
                            PapillonUtils.reportStackTrace(ex);
                        }
                    } else {
                        StoryHelper.syncStats(2, getApplicationContext());
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag pauses the page it started on; when scrolling ends on that same page,
                // playback resumes. If the drag ends on another page, onPageSelected has already
                // started that page's playback, so only the dragging flag is cleared here.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    scrollStartItem = viewPager.getCurrentItem();
                    Fragment_Stories s = getFragmentAt(scrollStartItem);
                    s.pausePlaying();
                    s.dragging = true;
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollEndItem = viewPager.getCurrentItem();

                    if (scrollStartItem == scrollEndItem) {
                        Fragment_Stories s = getFragmentAt(scrollStartItem);
                        s.resumePlaying();
                        s.dragging = false;
                    } else {
                        Fragment_Stories s = getFragmentAt(viewPager.getCurrentItem());
                        s.dragging = false;
                    }
                } else {
                    // Settling clears the dragging flag on whichever page is current.
                    Fragment_Stories s = getFragmentAt(viewPager.getCurrentItem());
                    s.dragging = false;
                }
            }
        };
    }

    /**
     * Treats a feed as special when feed_type is present and is not 1; an unparseable value counts
     * as not special.
     */
    private boolean isSpecialFeed(HashMap<String, String> feed) {
        try {
            return feed.get("feed_type") != null && Integer.parseInt(feed.get("feed_type")) != 1;
        } catch (Exception ex) {
            PapillonUtils.printStackTrace(ex);
            return false;
        }
    }

    /**
     * The argument is an offset from currentPage, not an absolute index. Example: with currentPage
     * 3, offset -2 loads index 1. It returns early for an index outside the list, for a user whose
     * stories are already stored, for a missing fragment or for a fragment already loading, so
     * each user is fetched at most once at a time.
     */
    private void preloadStories(int position) {
        try {
            int index = currentPage + position;
            final String userId;

            if (index < 0 || index >= visibleUsers.size())
                return;

            userId = visibleUsers.get(index).get("id");

            if (storiesByUserId.get(userId) != null)
                return;

            final Fragment_Stories f = getFragmentAt(index);

            if (f == null)
                return;

            if (f.isLoading())
                return;

            // Marked before the task starts, so a second preload for the same page returns at
            // isLoading instead of starting another request.
            f.setLoading(true);
            // Runs on the thread pool so several preloads can fetch in parallel instead of
            // queueing on the serial executor.
            new GetUserStories(this, visibleUsers.get(index), userType,
                    createStoriesListener(index, userId, f)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    private GetUserStoriesListener createStoriesListener(final int position, final String userId, final Fragment_Stories f) {
        return new GetUserStoriesListener() {
            @Override
            public void onStoriesFetched(String message, ArrayList<HashMap<String, String>> stories) {
                // The first list stored for a user is kept, but the fragment always gets the list
                // from this fetch.
                if (storiesByUserId.get(userId) == null)
                    storiesByUserId.put(userId, stories);

                if (f != null) {
                    f.setStories(stories);
                    f.setLoading(false);
                    f.changeState(5);
                }
            }

            @Override
            public void onFailed(String message) {
                f.setLoading(false);
                f.changeState(4);
            }
        };
    }

    /**
     * Goes through the adapter's cache, so it returns the same fragment instance the pager uses,
     * creating it if that position was never requested.
     */
    private Fragment_Stories getFragmentAt(int position) {
        return (Fragment_Stories) pagerAdapter.getItem(position);
    }

    public void moveToNextPage() {
        // On the last page, moving forward closes the viewer through onBackPressed instead of
        // wrapping around.
        if (currentPage < visibleUsers.size() - 1) { // There is at least one next page
            viewPager.setCurrentItem(currentPage + 1, true);
        } else {
            onBackPressed();
        }
    }

    public void moveToPrevPage() {
        if (currentPage > 0) // There is at least one previous page
            viewPager.setCurrentItem(currentPage - 1, true);
    }

    @Override
    public void onBackPressed() {
        try {
            Fragment_Stories s = getFragmentAt(currentPage);
            // Stops the current page before closing, so it neither keeps playing nor starts later
            // while the activity finishes.
            s.setAutoPlayWhenReady(false);
            if (s.state == 7 || s.state == 8)
                s.stopPlaying(false);
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }

        try {
            try {
                if (!isSpecialUserType()) {
                    StoryHelper.syncStats(1, getApplicationContext());
                    StoryHelper.syncStats(4, getApplicationContext());
                } else {
                    StoryHelper.syncStats(2, getApplicationContext());
                }

                // A user's unseen flag becomes "true" if any loaded story is still unseen and
                // "false" otherwise. Users whose stories never loaded keep their old flag. Because
                // visibleUsers holds the same maps as users, these updates reach the list that
                // returnResult sends back.
                try {
                    for (int i = 0; i < visibleUsers.size(); i++) {
                        String id = visibleUsers.get(i).get("id");
                        boolean unseen = false;

                        ArrayList<HashMap<String, String>> s = storiesByUserId.get(id);

                        // Stories of this user were never loaded
                        if (s == null)
                            continue;

                        for (int j = 0; j < s.size(); j++) {
                            if (Boolean.parseBoolean(s.get(j).get("unseen"))) {
                                unseen = true;
                                break;
                            }
                        }

                        visibleUsers.get(i).put("unseen", "" + unseen);
                    }
                } catch (Exception ex) {
                    PapillonUtils.reportStackTrace(ex);
                }

                saveStoriesToCache();
                // The result must be set before super.onBackPressed finishes the activity, or the
                // caller would not receive it.
                returnResult();
            } catch (Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }
            super.onBackPressed();
            overridePendingTransition(R.anim.zoom_no_enter, R.anim.zoom_in_exit);

        } catch (Exception ex) {
            // If anything above fails, the activity still closes, without the custom exit
            // animation.
            PapillonUtils.reportStackTrace(ex);
            super.onBackPressed();
        }
    }

    private void returnResult() {
        setResult(Activity.RESULT_OK, new Intent()
                .putExtra("view_selected_user_type", userType)
                .putExtra("view_stories_users", users));
    }

    /**
     * Without a session id nothing is cached. Each loaded user's stories are stored as Gson JSON
     * under sessionId:id:stories, with the save time in milliseconds under
     * sessionId:id:stories:time; users never loaded are skipped.
     */
    private void saveStoriesToCache() {
        try {
            if (sessionId == null)
                return;

            for (int i = 0; i < visibleUsers.size(); i++) {
                String id = visibleUsers.get(i).get("id");

                ArrayList<HashMap<String, String>> s = storiesByUserId.get(id);

                if (s != null) {
                    String json = new Gson().toJson(s);

                    if (json == null)
                        break;

                    StoryHelper.putStringStoryCacheSharedPreferencesWithKey(this.getApplicationContext(), sessionId + ":"
                            + id + ":stories", json);

                    StoryHelper.putLongStoryCacheSharedPreferencesWithKey(this.getApplicationContext(), sessionId + ":"
                            + id + ":stories:time", Calendar.getInstance().getTimeInMillis());
                }
            }
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    private void showLoadingState() {
        findViewById(R.id.ll_loading_transparent).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar_transparent).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_error_transparent).setVisibility(View.GONE);
        findViewById(R.id.retry_transparent).setVisibility(View.GONE);
        findViewById(R.id.fr_retry_transparent).setVisibility(View.GONE);
        findViewById(R.id.fr_retry_transparent).setOnClickListener(null);
    }

    /**
     * Reuses the loading overlay, swapping the progress bar for the error text and a retry area. A
     * null listener removes any earlier click handler, as in the calls from onCreate.
     */
    private void showError(String err, View.OnClickListener retry) {
        findViewById(R.id.ll_loading_transparent).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar_transparent).setVisibility(View.GONE);
        findViewById(R.id.retry_transparent).setVisibility(View.VISIBLE);
        findViewById(R.id.fr_retry_transparent).setVisibility(View.VISIBLE);


        TextView errorText = findViewById(R.id.tv_error_transparent);
        errorText.setText(err);

        errorText.setTypeface(Helper.getFontTypeFace(getApplicationContext()));

        errorText.setVisibility(View.VISIBLE);
        findViewById(R.id.fr_retry_transparent).setOnClickListener(retry);
    }

    private void showContent() {
        findViewById(R.id.ll_loading_transparent).setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Immersive flags are added only on KitKat and later, where they exist; earlier versions get
     * only the fullscreen layout flags.
     */
    private void hideSystemUi() {
        try {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    private void setupFullscreen() {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Whenever the system bars reappear, the listener hides them again, so the viewer
            // stays full-screen.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    hideSystemUi();
                }
            });
            hideSystemUi();
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    private boolean isSpecialUserType() {
        try {
            return userType == 3 || userType == 4;
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
            return false;
        }
    }

    class StoriesPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position, so getItem returns one fragment per position for as long as this
         * adapter lives, including after the state adapter has destroyed that page.
         */
        private SparseArray<Fragment_Stories> fragmentCache = new SparseArray<>();

        StoriesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment_Stories f = fragmentCache.get(position);

            if (f != null)
                return f;

            // Passes any stories already stored for this user, or null when none have been fetched
            // yet.
            f = Fragment_Stories.newInstance(position, visibleUsers.get(position), storiesByUserId.get(visibleUsers.get(position).get("id")));
            fragmentCache.put(position, f);
            return f;
        }

        @Override
        public int getCount() {
            return visibleUsers.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return visibleUsers.get(position).get("id");
        }

        /**
         * Saves how far the user got on this page under the user's id before the base class
         * removes the fragment.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                Fragment_Stories s = getFragmentAt(position);
                savedPositions.put(visibleUsers.get(position).get("id"), s.getCurrentStoryIndex());
            } catch (Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }
            super.destroyItem(container, position, object);
        }
    }
}
