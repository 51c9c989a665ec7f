package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.oblavio.sdk.ActionsCore;

import ir.zendatia.papillon.papillonsmsbank.Ac_PostList_ByTag;
import ir.zendatia.papillon.papillonsmsbank.Ac_UP;
import ir.zendatia.papillon.papillonsmsbank.Ac_UserList;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.story.StoryConstants;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One story owner's page in Ac_View_Stories. It shows the owner's stories one after another, each
 * for its duration, with a progress segment per story. A tap on the forward half shows the next
 * story and on the other half the previous one; holding pauses. Past the last story (or before
 * the first) it asks the activity for the next (or previous) page.
 *
 * The activity drives it through state: 1 waiting for stories, 4 nothing to show (fetch failed
 * or no story), 5 stories set but no view yet, 6 ready, 7 playing, 8 paused, 9 stopped. 6 and 9
 * can be started; 7 and 8 can be stopped. Every public method may be called before onCreateView.
 */
public class Fragment_Stories extends Fragment implements StoryMoreListener {

    static final int STATE_WAITING = 1;
    static final int STATE_FAILED = 4;
    static final int STATE_STORIES_SET = 5;
    static final int STATE_READY = 6;
    static final int STATE_PLAYING = 7;
    static final int STATE_PAUSED = 8;
    static final int STATE_STOPPED = 9;

    private static final String ARG_POSITION = "position";
    private static final String ARG_USER = "user";

    private static final long TICK_MS = 30;
    /**
     * A press released sooner than this is a tap; a longer one is a hold that only paused.
     */
    private static final long TAP_MAX_MS = 250;
    private static final String URL_VIEWERS = "https://feed.appserver.example/v1/viewers/"
            + StoryConstants.PARAM_STORY_USER_ID + "/" + StoryConstants.PARAM_STORY_ID + "/@offset";

    int state = STATE_WAITING;
    /**
     * Set by the activity while the pager is being dragged; touches then leave playback to it.
     */
    boolean dragging;

    private int position;
    private HashMap<String, String> user;
    private ArrayList<HashMap<String, String>> stories;

    private boolean loading;
    private boolean autoPlayWhenReady;
    /**
     * Paused from the more dialog; only a tap or the dialog's resume clears it.
     */
    private boolean userPaused;
    private boolean pausedByLifecycle;
    private boolean moreDialogOpen;
    private boolean heldByTouch;
    private long touchDownAt;

    private int currentIndex;
    private boolean startIndexChosen;
    /**
     * The last story ran out and the activity was asked for the next page.
     */
    private boolean finished;
    private long currentDuration = StoryConstants.STORY_VIEW_DEFAULT_DURATION;
    private long elapsedBefore;
    /**
     * Uptime at which the ticker last started, or -1 while it is not running.
     */
    private long resumedAt = -1;
    private boolean imageReady;
    private boolean seenRecorded;
    /**
     * Bumped for every story shown, so image callbacks of an earlier story are ignored.
     */
    private int loadToken;
    private HashMap<String, String> moreDialogStory;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (resumedAt < 0)
                return;
            long elapsed = elapsedBefore + (SystemClock.uptimeMillis() - resumedAt);
            setSegmentProgress(currentIndex, (float) elapsed / currentDuration);
            if (elapsed >= currentDuration) {
                resumedAt = -1;
                elapsedBefore = 0;
                nextStory();
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    private View contentView;
    private ImageView storyImage;
    private FrameLayout clickablesFrame;
    private View loadingView;
    private TextView errorText;
    private LinearLayout progressLayout;
    private LinearLayout headerLayout;
    private TextView timeText;
    private View moreButton;
    private View viewersLayout;
    private TextView viewersCountText;
    private ImageView[] viewerImages;
    private TextView seeMoreText;
    private Typeface typeface;
    private boolean rtl;

    public static Fragment_Stories newInstance(int position, HashMap<String, String> user, ArrayList<HashMap<String, String>> stories) {
        Fragment_Stories fragment = new Fragment_Stories();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putSerializable(ARG_USER, user);
        fragment.setArguments(args);

        fragment.position = position;
        fragment.user = user;
        // The list is kept by reference: it is the activity's cached list, so the seen flags and
        // deletions made here reach the activity's result and cache.
        if (stories != null) {
            fragment.stories = stories;
            fragment.state = STATE_STORIES_SET;
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (user == null && getArguments() != null) {
            position = getArguments().getInt(ARG_POSITION);
            user = (HashMap<String, String>) getArguments().getSerializable(ARG_USER);
        }
        if (user == null)
            user = new HashMap<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.story_view_fragment_stories, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        typeface = Helper.getFontTypeFace(context);
        rtl = PapillonUtils.isStoryRTL(context);

        contentView = view.findViewById(R.id.fr_story_content);
        storyImage = view.findViewById(R.id.img_story);
        clickablesFrame = view.findViewById(R.id.fr_story_clickables);
        loadingView = view.findViewById(R.id.pbar_story_loading);
        errorText = view.findViewById(R.id.tv_story_error);
        progressLayout = view.findViewById(R.id.ll_story_progress);
        headerLayout = view.findViewById(R.id.ll_story_header);
        timeText = view.findViewById(R.id.tv_story_time);
        moreButton = view.findViewById(R.id.tv_story_more);
        viewersLayout = view.findViewById(R.id.ll_story_viewers);
        viewersCountText = view.findViewById(R.id.tv_story_viewers_count);
        viewerImages = new ImageView[]{
                view.findViewById(R.id.img_story_viewer_1),
                view.findViewById(R.id.img_story_viewer_2),
                view.findViewById(R.id.img_story_viewer_3)};
        seeMoreText = view.findViewById(R.id.tv_story_see_more);

        errorText.setTypeface(typeface);
        timeText.setTypeface(typeface);
        viewersCountText.setTypeface(typeface);
        seeMoreText.setTypeface(typeface);

        // The pager is turned by 180 degrees for right-to-left paging, so the content is turned
        // back to stand upright.
        if (rtl)
            contentView.setRotation(180f);

        view.findViewById(R.id.ll_story_top).setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x88000000, 0x00000000}));

        setupHeader(view);
        setupTouch();

        if (state == STATE_STORIES_SET) {
            prepare();
        } else if (state == STATE_FAILED) {
            showFailed();
        } else {
            showLoading(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pausedByLifecycle) {
            pausedByLifecycle = false;
            resumePlaying();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (state == STATE_PLAYING) {
            pausePlaying();
            pausedByLifecycle = true;
        }
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(ticker);
        resumedAt = -1;
        elapsedBefore = 0;
        imageReady = false;
        loadToken++;
        // With stories the page is rebuilt at the same story when its view comes back.
        if (state == STATE_READY || state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_STOPPED)
            state = STATE_STORIES_SET;
        contentView = null;
        storyImage = null;
        clickablesFrame = null;
        loadingView = null;
        errorText = null;
        progressLayout = null;
        headerLayout = null;
        timeText = null;
        moreButton = null;
        viewersLayout = null;
        viewersCountText = null;
        viewerImages = null;
        seeMoreText = null;
        super.onDestroyView();
    }

    // region called by Ac_View_Stories

    public void startPlaying() {
        if (getView() == null || (state != STATE_READY && state != STATE_STOPPED)) {
            // Starts as soon as the stories and the view are there.
            if (state != STATE_PLAYING && state != STATE_PAUSED)
                autoPlayWhenReady = true;
            return;
        }
        autoPlayWhenReady = false;
        userPaused = false;
        if (finished) {
            showStory(0);
        }
        state = STATE_PLAYING;
        updateTicker();
    }

    public void setAutoPlayWhenReady(boolean autoPlayWhenReady) {
        this.autoPlayWhenReady = autoPlayWhenReady;
    }

    /**
     * pageChanged is true when the user moved to another page, which rewinds the current story
     * (or, after the last one ran out, the whole set) for a later visit; false when the viewer
     * is closing.
     */
    public void stopPlaying(boolean pageChanged) {
        if (state != STATE_PLAYING && state != STATE_PAUSED)
            return;
        state = STATE_STOPPED;
        pausedByLifecycle = false;
        updateTicker();
        if (pageChanged && getView() != null && stories != null && !stories.isEmpty()) {
            showStory(finished ? 0 : Math.min(currentIndex, stories.size() - 1));
        }
    }

    public void pausePlaying() {
        if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
            updateTicker();
        }
    }

    public void resumePlaying() {
        if (state == STATE_PAUSED && !userPaused && !moreDialogOpen) {
            state = STATE_PLAYING;
            updateTicker();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Shows the spinner while stories are being fetched for a page that has none to show.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (getView() != null && (state == STATE_WAITING || state == STATE_FAILED)) {
            if (loading) {
                errorText.setVisibility(View.GONE);
                showLoading(true);
            } else if (state == STATE_FAILED) {
                showFailed();
            }
        }
    }

    public void setStories(ArrayList<HashMap<String, String>> stories) {
        this.stories = stories;
    }

    /**
     * 5 after setStories prepares the page (and starts it when asked to), 4 shows the failure.
     * Any other value is only stored.
     */
    public void changeState(int newState) {
        state = newState;
        if (getView() == null)
            return;
        if (newState == STATE_STORIES_SET)
            prepare();
        else if (newState == STATE_FAILED)
            showFailed();
    }

    public int getCurrentStoryIndex() {
        return currentIndex;
    }

    // endregion

    // region playback

    /**
     * Builds the progress segments and shows the story to start from: on the first visit the
     * first unseen one, later the one shown last.
     */
    private void prepare() {
        if (stories == null || stories.isEmpty()) {
            state = STATE_FAILED;
            showFailed();
            return;
        }

        if (!startIndexChosen) {
            startIndexChosen = true;
            currentIndex = 0;
            for (int i = 0; i < stories.size(); i++) {
                if (Boolean.parseBoolean(stories.get(i).get(StoryConstants.STORY_UNSEEN))) {
                    currentIndex = i;
                    break;
                }
            }
        }
        if (currentIndex >= stories.size())
            currentIndex = stories.size() - 1;

        buildSegments();
        showStory(finished ? 0 : currentIndex);
        state = STATE_READY;

        if (autoPlayWhenReady)
            startPlaying();
    }

    private void showStory(int index) {
        handler.removeCallbacks(ticker);
        resumedAt = -1;
        elapsedBefore = 0;
        imageReady = false;
        seenRecorded = false;
        finished = false;
        currentIndex = index;
        final int token = ++loadToken;

        HashMap<String, String> story = stories.get(index);
        currentDuration = parseDuration(story);

        for (int i = 0; i < stories.size(); i++)
            setSegmentProgress(i, i < index ? 1f : 0f);

        errorText.setVisibility(View.GONE);
        showLoading(true);
        clickablesFrame.removeAllViews();
        bindStoryDetails(story);

        ImageLoader.LoadStoryImage(this, getContext(), storyImage, story.get(StoryConstants.STORY_PIC_THUMB_URL), story.get(StoryConstants.STORY_PIC_URL),
                new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (token == loadToken && getView() != null) {
                            showLoading(false);
                            errorText.setText("امکان نمایش تصویر وجود ندارد");
                            errorText.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (token == loadToken && getView() != null) {
                            imageReady = true;
                            showLoading(false);
                            placeClickables(token);
                            updateTicker();
                        }
                        return false;
                    }
                },
                null);

        if (index + 1 < stories.size()) {
            HashMap<String, String> next = stories.get(index + 1);
            ImageLoader.PreLoadStoryImage(this, next.get(StoryConstants.STORY_PIC_THUMB_URL), next.get(StoryConstants.STORY_PIC_URL));
        }
    }

    private void nextStory() {
        if (stories == null || stories.isEmpty())
            return;
        if (currentIndex < stories.size() - 1) {
            showStory(currentIndex + 1);
            updateTicker();
        } else {
            setSegmentProgress(currentIndex, 1f);
            finished = true;
            updateTicker();
            moveToNextPage();
        }
    }

    private void previousStory() {
        if (stories == null || stories.isEmpty())
            return;
        if (currentIndex > 0) {
            showStory(currentIndex - 1);
            updateTicker();
        } else {
            // The first story starts over; on a later page the previous page is shown instead.
            showStory(0);
            updateTicker();
            if (position > 0)
                moveToPrevPage();
        }
    }

    /**
     * Runs the ticker exactly while a shown story is playing, keeping the time already played
     * when it stops.
     */
    private void updateTicker() {
        boolean shouldRun = state == STATE_PLAYING && imageReady && !finished && getView() != null;
        if (shouldRun && resumedAt < 0) {
            resumedAt = SystemClock.uptimeMillis();
            markCurrentStorySeen();
            handler.post(ticker);
        } else if (!shouldRun && resumedAt >= 0) {
            elapsedBefore += SystemClock.uptimeMillis() - resumedAt;
            resumedAt = -1;
            handler.removeCallbacks(ticker);
        }
    }

    /**
     * The first time an unseen story plays, it is marked seen in its map (which the activity
     * reads on back) and a view stat is queued for upload.
     */
    private void markCurrentStorySeen() {
        if (seenRecorded)
            return;
        seenRecorded = true;
        try {
            HashMap<String, String> story = stories.get(currentIndex);
            if (!Boolean.parseBoolean(story.get(StoryConstants.STORY_UNSEEN)))
                return;
            story.put(StoryConstants.STORY_UNSEEN, "false");

            Context context = getContext();
            if (context == null)
                return;
            int type = getViewStatsType(context);
            StoriesDB db = new StoriesDB(context);
            db.create(type, story.get(StoryConstants.STORY_USER_ID), story.get(StoryConstants.STORY_ID), System.currentTimeMillis());
            db.close();
            StoryHelper.syncStats(type, context.getApplicationContext());
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    private int getViewStatsType(Context context) {
        if (isMe(context))
            return StoryConstants.STATS_TYPE_VIEWS_ME;
        if (isAdFeed())
            return StoryConstants.STATS_TYPE_VIEWS_AD;
        return StoryConstants.STATS_TYPE_VIEWS;
    }

    private boolean isMe(Context context) {
        String hid = user.get("hid");
        return hid != null && UserFunction.isUserLoggedIn(context) && hid.equals(UserFunction.getUserHID(context));
    }

    /**
     * True for a feed entry with a feed_type other than StoryConstants.FEED_TYPE_NORMAL (an ad).
     */
    private boolean isAdFeed() {
        try {
            String feedType = user.get(StoryConstants.USER_FEED_TYPE);
            return feedType != null && Integer.parseInt(feedType) != StoryConstants.FEED_TYPE_NORMAL;
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return false;
        }
    }

    /**
     * The story's "duration" in milliseconds, or StoryConstants.STORY_VIEW_DEFAULT_DURATION when it is
     * missing or not positive.
     */
    private long parseDuration(HashMap<String, String> story) {
        try {
            long duration = Long.parseLong(story.get(StoryConstants.STORY_DURATION).trim());
            if (duration > 0)
                return duration;
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
        return StoryConstants.STORY_VIEW_DEFAULT_DURATION;
    }

    private void moveToNextPage() {
        Activity activity = getActivity();
        if (activity instanceof Ac_View_Stories)
            ((Ac_View_Stories) activity).moveToNextPage();
    }

    private void moveToPrevPage() {
        Activity activity = getActivity();
        if (activity instanceof Ac_View_Stories)
            ((Ac_View_Stories) activity).moveToPrevPage();
    }

    // endregion

    // region views

    private void setupTouch() {
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownAt = SystemClock.uptimeMillis();
                        heldByTouch = state == STATE_PLAYING;
                        pausePlaying();
                        return true;

                    case MotionEvent.ACTION_UP: {
                        boolean wasHeld = heldByTouch;
                        heldByTouch = false;
                        // A drag of the pager handles playback itself.
                        if (dragging)
                            return true;
                        if (SystemClock.uptimeMillis() - touchDownAt <= TAP_MAX_MS)
                            onTap(event.getX() < v.getWidth() / 2f);
                        else if (wasHeld)
                            resumePlaying();
                        return true;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        boolean wasHeld = heldByTouch;
                        heldByTouch = false;
                        if (!dragging && wasHeld)
                            resumePlaying();
                        return true;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Forward is the right half, or the left half in right-to-left mode. Without stories to show
     * a tap moves between pages.
     */
    private void onTap(boolean leftHalf) {
        boolean forward = rtl == leftHalf;

        if (state != STATE_PLAYING && state != STATE_PAUSED && state != STATE_READY && state != STATE_STOPPED) {
            if (forward)
                moveToNextPage();
            else
                moveToPrevPage();
            return;
        }

        userPaused = false;
        if (state == STATE_PAUSED)
            state = STATE_PLAYING;
        if (forward)
            nextStory();
        else
            previousStory();
    }

    private void setupHeader(View view) {
        TextView nameText = view.findViewById(R.id.tv_story_user_name);
        ImageView userImage = view.findViewById(R.id.img_story_user);
        nameText.setTypeface(typeface, Typeface.BOLD);
        nameText.setText(user.get("name"));
        ImageLoader.LoadProfileImage(this, userImage, user.get("pic_url"));

        // Left-to-right is fixed in the layout; right-to-left mirrors the rows while every child
        // is mirrored back, so the avatar sits at the right and the segments fill leftwards.
        if (rtl) {
            progressLayout.setScaleX(-1f);
            headerLayout.setScaleX(-1f);
            for (int i = 0; i < headerLayout.getChildCount(); i++)
                headerLayout.getChildAt(i).setScaleX(-1f);
        }

        // A missing cl_in_st_pg keeps the owner clickable; "0" or "false" turns it off.
        String clickable = user.get(StoryConstants.USER_CLICKABLE_IN_STORY_PAGE);
        boolean ownerClickable = user.get("hid") != null
                && (clickable == null || clickable.equals("1") || Boolean.parseBoolean(clickable));
        if (ownerClickable) {
            View.OnClickListener openProfile = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), Ac_UP.class);
                    intent.putExtra("hid", user.get("hid"));
                    intent.putExtra("name", user.get("name"));
                    intent.putExtra("pic_url", user.get("pic_url"));
                    startActivitySafely(intent);
                }
            };
            nameText.setOnClickListener(openProfile);
            userImage.setOnClickListener(openProfile);
        }
    }

    private void buildSegments() {
        Context context = getContext();
        progressLayout.removeAllViews();
        int gap = Helper.dpToPx(2, context);
        for (int i = 0; i < stories.size(); i++) {
            FrameLayout segment = new FrameLayout(context);
            segment.setBackgroundColor(0x66FFFFFF);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            params.setMargins(gap, 0, gap, 0);

            View fill = new View(context);
            fill.setBackgroundColor(0xFFFFFFFF);
            fill.setPivotX(0f);
            fill.setScaleX(0f);
            segment.addView(fill, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressLayout.addView(segment, params);
        }
    }

    private void setSegmentProgress(int index, float fraction) {
        if (progressLayout == null || index < 0 || index >= progressLayout.getChildCount())
            return;
        View fill = ((ViewGroup) progressLayout.getChildAt(index)).getChildAt(0);
        fill.setScaleX(Math.max(0f, Math.min(1f, fraction)));
    }

    private void showLoading(boolean show) {
        if (loadingView != null)
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showFailed() {
        if (getView() == null)
            return;
        handler.removeCallbacks(ticker);
        resumedAt = -1;
        showLoading(false);
        progressLayout.removeAllViews();
        clickablesFrame.removeAllViews();
        storyImage.setImageDrawable(null);
        timeText.setText("");
        moreButton.setVisibility(View.GONE);
        viewersLayout.setVisibility(View.GONE);
        seeMoreText.setVisibility(View.GONE);
        errorText.setText(stories != null && stories.isEmpty()
                ? "استوری برای نمایش وجود ندارد"
                : "امکان دریافت استوری وجود ندارد");
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Time, more button, viewers and see-more of the story.
     */
    private void bindStoryDetails(final HashMap<String, String> story) {
        String createdAt = story.get(StoryConstants.STORY_CREATED_AT);
        String time = createdAt != null ? Helper.stringToDate(createdAt) : null;
        timeText.setText(time != null ? time : "");

        // A missing show_more keeps the button; "0" or "false" hides it.
        String showMore = story.get(StoryConstants.STORY_SHOW_MORE);
        boolean more = showMore == null || showMore.equals("1") || Boolean.parseBoolean(showMore);
        moreButton.setVisibility(more ? View.VISIBLE : View.GONE);
        moreButton.setOnClickListener(more ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreDialog(story);
            }
        } : null);

        bindViewers(story);
        bindSeeMore(story);
    }

    private void showMoreDialog(HashMap<String, String> story) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        pausePlaying();
        moreDialogOpen = true;
        moreDialogStory = story;
        // D_StoryMore labels its button "stop playback" for true and hands that flag back as the
        // pause argument of onPauseOrResume.
        D_StoryMore dialog = new D_StoryMore(activity, story, user.get("hid"), story.get(StoryConstants.STORY_USER_ID),
                !userPaused, isAdFeed(), this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                moreDialogOpen = false;
                resumePlaying();
            }
        });
        dialog.show();
    }

    /**
     * viewers is {"count": n, "users": [{"pic_url": ...}, ...]}; up to three avatars are shown and
     * a tap opens the full list.
     */
    private void bindViewers(final HashMap<String, String> story) {
        viewersLayout.setVisibility(View.GONE);
        viewersLayout.setOnClickListener(null);
        for (ImageView image : viewerImages)
            image.setVisibility(View.GONE);

        String viewersJSON = story.get(StoryConstants.STORY_VIEWERS);
        if (viewersJSON == null)
            return;

        try {
            JSONObject viewers = new JSONObject(viewersJSON);
            int count = viewers.optInt(StoryConstants.STORY_VIEWERS_COUNT, 0);
            JSONArray users = viewers.optJSONArray(StoryConstants.STORY_VIEWERS_USERS);
            int shown = users != null ? Math.min(users.length(), viewerImages.length) : 0;

            // Each avatar but the last loses a bite where the next one overlaps it: the overlap
            // (avatar size minus the 18dp step) plus a 2dp gap.
            int bite = Helper.dpToPx(28 - 18 + 2, getContext());
            for (int i = 0; i < shown; i++) {
                JSONObject viewer = users.getJSONObject(i);
                String picUrl = viewer.optString("pic_url", "-1");
                ImageLoader.LoadProfileImageStoryViewers(this, viewerImages[i], picUrl,
                        new CircleCurveTransformation(i < shown - 1 ? bite : 0));
            }

            viewersCountText.setText(Helper.number2farsi(count) + " بازدید");
            viewersLayout.setVisibility(View.VISIBLE);
            viewersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openViewers(story);
                }
            });
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    private void openViewers(HashMap<String, String> story) {
        String url = URL_VIEWERS
                .replace(StoryConstants.PARAM_STORY_USER_ID, "" + story.get(StoryConstants.STORY_USER_ID))
                .replace(StoryConstants.PARAM_STORY_ID, "" + story.get(StoryConstants.STORY_ID));
        Intent intent = new Intent(getActivity(), Ac_UserList.class);
        intent.putExtra("title", "بازدیدکنندگان استوری");
        intent.putExtra("url", url);
        intent.putExtra("isStoryViewers", true);
        startActivitySafely(intent);
    }

    /**
     * see_more is {"type": 1 normal or 2 oblavio, "text", "url"}; an oblavio one also carries the
     * ad's "oc" actions.
     */
    private void bindSeeMore(final HashMap<String, String> story) {
        seeMoreText.setVisibility(View.GONE);
        seeMoreText.setOnClickListener(null);

        String seeMoreJSON = story.get(StoryConstants.STORY_SEE_MORE);
        if (seeMoreJSON == null)
            return;

        try {
            final JSONObject seeMore = new JSONObject(seeMoreJSON);
            final String url = seeMore.optString(StoryConstants.SEE_MORE_URL, null);
            String text = seeMore.optString(StoryConstants.SEE_MORE_TEXT, "");
            seeMoreText.setText(text.length() > 0 ? text : "بیشتر بدانید");
            seeMoreText.setVisibility(View.VISIBLE);
            seeMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (seeMore.optInt(StoryConstants.SEE_MORE_CLICK_TYPE, StoryConstants.SEE_MORE_CLICK_TYPE_NORMAL) == StoryConstants.SEE_MORE_CLICK_TYPE_OBLAVIO)
                        handleOblavioClick(seeMore, url, story);
                    else
                        openUrl(url);
                }
            });
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Each clickable with a box ("x", "y", "width", "height", optional "rotation" in degrees, in
     * pixels of the creator's screen) gets a tap area, scaled from screen_width x screen_height to
     * this page's size. Clickables without a box are not shown.
     */
    private void placeClickables(final int token) {
        clickablesFrame.removeAllViews();
        final HashMap<String, String> story = stories.get(currentIndex);
        final String clickablesJSON = story.get(StoryConstants.STORY_CLICKABLES);
        if (clickablesJSON == null)
            return;

        // Waits for the first layout when the page has no size yet.
        clickablesFrame.post(new Runnable() {
            @Override
            public void run() {
                if (token != loadToken || clickablesFrame == null)
                    return;
                try {
                    float screenWidth = Float.parseFloat(story.get(StoryConstants.STORY_SCREEN_WIDTH));
                    float screenHeight = Float.parseFloat(story.get(StoryConstants.STORY_SCREEN_HEIGHT));
                    if (screenWidth <= 0 || screenHeight <= 0)
                        return;
                    float scaleX = clickablesFrame.getWidth() / screenWidth;
                    float scaleY = clickablesFrame.getHeight() / screenHeight;

                    JSONArray clickables = new JSONArray(clickablesJSON);
                    for (int i = 0; i < clickables.length(); i++) {
                        final JSONObject clickable = clickables.getJSONObject(i);
                        double width = clickable.optDouble("width", 0);
                        double height = clickable.optDouble("height", 0);
                        if (!(width > 0 && height > 0) || !clickable.has("x") || !clickable.has("y"))
                            continue;

                        View area = new View(clickablesFrame.getContext());
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                (int) Math.round(width * scaleX), (int) Math.round(height * scaleY));
                        params.leftMargin = (int) Math.round(clickable.optDouble("x", 0) * scaleX);
                        params.topMargin = (int) Math.round(clickable.optDouble("y", 0) * scaleY);
                        area.setRotation((float) clickable.optDouble("rotation", 0));
                        area.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleClickable(clickable, story);
                            }
                        });
                        clickablesFrame.addView(area, params);
                    }
                } catch (Exception e) {
                    PapillonUtils.reportStackTrace(e);
                }
            }
        });
    }

    private void handleClickable(JSONObject clickable, HashMap<String, String> story) {
        try {
            String text = clickable.optString(StoryConstants.CLICKABLE_TEXT, "");
            switch (clickable.optInt(StoryConstants.CLICKABLE_TYPE)) {
                case StoryConstants.CLICKABLE_TYPE_HASHTAG: {
                    String tag = text.replace("#", "").trim();
                    if (tag.length() == 0)
                        return;
                    Intent intent = new Intent(getActivity(), Ac_PostList_ByTag.class);
                    intent.putExtra("tag", tag);
                    startActivitySafely(intent);
                    break;
                }
                case StoryConstants.CLICKABLE_TYPE_MENTION: {
                    // "user" is either the user object (with hid) or a username.
                    Intent intent = new Intent(getActivity(), Ac_UP.class);
                    Object userValue = clickable.opt(StoryConstants.CLICKABLE_USER);
                    if (userValue instanceof JSONObject && ((JSONObject) userValue).has("hid")) {
                        JSONObject mentioned = (JSONObject) userValue;
                        intent.putExtra("hid", mentioned.getString("hid"));
                        intent.putExtra("name", mentioned.optString("name", null));
                        intent.putExtra("pic_url", mentioned.optString("pic_url", null));
                        intent.putExtra("color", mentioned.optString("color", null));
                    } else {
                        String username = (userValue instanceof String ? (String) userValue : text).replace("@", "").trim();
                        if (username.length() == 0)
                            return;
                        intent.putExtra("username", username);
                    }
                    startActivitySafely(intent);
                    break;
                }
                case StoryConstants.CLICKABLE_TYPE_LOCATION:
                    openPlace(clickable.opt(StoryConstants.CLICKABLE_PLACE));
                    break;
                case StoryConstants.CLICKABLE_TYPE_URL:
                    openUrl(clickable.optString(StoryConstants.CLICKABLE_URL, null));
                    break;
                case StoryConstants.CLICKABLE_TYPE_OBLAVIO:
                    handleOblavioClick(clickable, clickable.optString(StoryConstants.CLICKABLE_URL, null), story);
                    break;
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * place is a Place object (or its JSON text): its url, when it has one, is opened.
     */
    private void openPlace(Object placeValue) throws Exception {
        if (placeValue == null)
            return;
        JSONObject place = placeValue instanceof JSONObject ? (JSONObject) placeValue : new JSONObject(placeValue.toString());
        openUrl(place.optString(StoryConstants.PLACE_URL, ""));
    }

    /**
     * Runs an ad's on-click actions through the oblavio SDK, with the story's request token.
     */
    private void handleOblavioClick(JSONObject clickState, String onClickKey, HashMap<String, String> story) {
        final Context context = getContext();
        if (context == null || onClickKey == null)
            return;
        ActionsCore actions = new ActionsCore.Builder(context) {
            @Override
            public void onClickFailed(int actionType) {
                PapillonUtils.showLongToast(context, "امکان باز کردن این مورد وجود ندارد");
            }
        }.setAdRequestToken(story.get(StoryConstants.STORY_REQUEST_TOKEN)).build();
        actions.handleOnClick(clickState, onClickKey);
    }

    private void openUrl(String url) {
        if (url == null || url.length() == 0)
            return;
        startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void startActivitySafely(Intent intent) {
        try {
            if (getActivity() != null)
                startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PapillonUtils.printStackTrace(e);
            PapillonUtils.showLongToast(getActivity(), "برنامه ای برای باز کردن این مورد یافت نشد");
        }
    }

    // endregion

    // region StoryMoreListener

    @Override
    public void onPauseOrResume(boolean pause) {
        // The dialog is dismissed right after this; its dismiss listener resumes playback unless
        // userPaused is set.
        userPaused = pause;
    }

    @Override
    public void onReport(@Nullable String message) {
        if (message != null && getActivity() != null)
            PapillonUtils.showLongToast(getActivity(), message);
    }

    @Override
    public void onFailedToReport(@Nullable String errorMessage) {
        if (getActivity() != null)
            PapillonUtils.showLongToast(getActivity(), errorMessage != null ? errorMessage : "ارسال گزارش انجام نشد");
    }

    /**
     * Removes the deleted story (the one the more dialog was opened on). With none left the
     * owner has no stories and the next page is shown.
     */
    @Override
    public void onDelete(@Nullable String message) {
        if (getActivity() != null && message != null)
            PapillonUtils.showLongToast(getActivity(), message);
        if (stories == null || moreDialogStory == null)
            return;

        int deleted = stories.indexOf(moreDialogStory);
        moreDialogStory = null;
        if (deleted < 0)
            return;
        stories.remove(deleted);

        if (stories.isEmpty()) {
            user.put(StoryConstants.USER_HAS_STORIES, "false");
            user.put(StoryConstants.USER_UNSEEN, "false");
            state = STATE_FAILED;
            showFailed();
            moveToNextPage();
            return;
        }

        if (getView() == null)
            return;
        if (deleted < currentIndex)
            currentIndex--;
        currentIndex = Math.min(currentIndex, stories.size() - 1);
        buildSegments();
        showStory(currentIndex);
        updateTicker();
    }

    @Override
    public void onFailedToDelete(@Nullable String errorMessage) {
        if (getActivity() != null)
            PapillonUtils.showLongToast(getActivity(), errorMessage != null ? errorMessage : "حذف استوری انجام نشد");
    }

    // endregion
}
