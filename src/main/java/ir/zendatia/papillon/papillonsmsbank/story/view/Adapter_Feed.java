/*
 * Backs a RecyclerView of story avatars in which row 0 is always the signed-in user's own entry
 * (me) and each later row shows one map from users, shifted by one index. The constructor fills me
 * from stored profile data, then starts two background tasks whose results come back through
 * feedListener, which swaps in the new me or users and refreshes the rows. Tapping an avatar sets
 * it to state 1, fetches that user's stories, then opens the story viewer for result 301. Tapping
 * the own row when it has no stories, or its create button, opens story creation instead. Per-row
 * state lives as strings inside each map under feed_state and feed_state_initial, and
 * updateFeedFromIntent reads back the lists the viewer returns.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;
import ir.zendatia.papillon.papillonsmsbank.story.create.Ac_Create_Story;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;
import ir.zendatia.papillon.papillonsmsbank.util.RefreshLayoutListener;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_Feed extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Entries for rows 1..n; starts empty, so the list shows only the own row until GetFeedUsers
     * reports back.
     */
    private ArrayList<HashMap<String, String>> users;
    /**
     * Backs row 0; holds the placeholder from createMeMap until GetMe delivers a replacement.
     */
    private HashMap<String, String> me;
    private Context context;
    private Activity activity;
    private Fragment fragment;
    /**
     * itemLayoutParams restores a row's size after a recycled view was collapsed with
     * hiddenLayoutParams (0 by 0).
     */
    private FrameLayout.LayoutParams itemLayoutParams, hiddenLayoutParams;
    private FeedListener feedListener;
    private Typeface typeface;
    private RefreshLayoutListener refreshListener;

    /**
     * Builds the adapter with no refresh listener, so refresh success and failure go unreported.
     */
    public Adapter_Feed(Context context, Activity activity, Fragment fragment, boolean showErrorsOnFailed) {
        this(context, activity, fragment, showErrorsOnFailed, null);
    }

    public Adapter_Feed(Context context, Activity activity, Fragment fragment, boolean showErrorsOnFailed, RefreshLayoutListener refreshListener) {
        this.context = context;
        this.activity = activity;
        this.fragment = fragment;
        this.refreshListener = refreshListener;
        itemLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Left, top and bottom margins of 8, 10 and 10 dp, with no right margin.
        itemLayoutParams.setMargins(Helper.dpToPx(8, context), Helper.dpToPx(10, context), 0, Helper.dpToPx(10, context));
        hiddenLayoutParams = new FrameLayout.LayoutParams(0, 0);
        users = new ArrayList<>();
        me = createMeMap();
        // Must run before the tasks below, because they receive feedListener and would otherwise
        // get null.
        initFeedListener();
        typeface = Helper.getFontTypeFace(context);
        // Both tasks run on the thread pool executor, so the users list and the own profile load
        // in parallel and may finish in either order.
        new GetFeedUsers(context, feedListener, showErrorsOnFailed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetMe(context, feedListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initFeedListener() {
        feedListener = new FeedListener() {
            @Override
            public void onMeUpdated(HashMap<String, String> me) {
                Adapter_Feed.this.me = me;
                // Only row 0 depends on me, so only that row is rebound.
                notifyItemChanged(0);
            }

            @Override
            public void onUsersUpdated(ArrayList<HashMap<String, String>> users) {
                Adapter_Feed.this.users = users;
                // The whole list is replaced, so every row is rebound.
                notifyDataSetChanged();
                if (refreshListener != null)
                    refreshListener.onRefreshed();
            }

            @Override
            public void onMeFailed() {

            }

            @Override
            public void onUsersFailed() {
                if (refreshListener != null)
                    refreshListener.onFailed();

            }
        };
    }

    /**
     * Builds the own row from locally stored profile values. With has_stories "false" a tap opens
     * story creation, and both states start at 2 until real data arrives.
     */
    private HashMap<String, String> createMeMap() {
        HashMap<String, String> meMap = new HashMap<>();
        meMap.put("hid", UserFunction.getUserHID(context));
        meMap.put("name", UserFunction.getUserDisplayName(context));
        meMap.put("pic_url", UserFunction.getUserPicUrl(context));
        meMap.put("has_stories", "false");
        meMap.put("unseen", "false");
        meMap.put("feed_state", "2");
        meMap.put("feed_state_initial", "2");
        return meMap;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 for the own row, 1 for every other row.
        switch (viewType) {
            case 0:
                View meView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.story_view_feed_item_me, parent, false);
                return new MeViewHolder(meView);

            case 1:
                View userView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.story_view_feed_item, parent, false);
                return new UserViewHolder(userView);

            default:
                return null;
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            bindMeHolder((MeViewHolder) holder);
        } else {
            // Subtracts one because row 0 is not in users; adapter position 3 binds users.get(2).
            bindUserHolder((UserViewHolder) holder, position - 1);
        }
    }

    private void bindMeHolder(final MeViewHolder holder) {
        bindProfile(holder, me);
        int state = getFeedState(me);
        // State 2 gets the lighter grey #BDBDBD, every other state the darker #828282.
        int displayNameColor = state != 2 ? Color.parseColor("#828282") : Color.parseColor("#BDBDBD");
        holder.nameView.setTextColor(displayNameColor);
        holder.profileImage.setState(state);

        // Opens story creation only when NetUtil reports a connection and the user is logged in.
        // Otherwise it shows the login prompt with a fixed message on a transparent window
        // background, and only if the dialog has a window.
        final View.OnClickListener createStoryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
                if (NetUtil.isConnected_ShowToast(context)) {
                    if (UserFunction.isUserLoggedIn(context)) {
                        Intent startIntent = new Intent(activity, Ac_Create_Story.class);
                        activity.startActivity(startIntent);
                    } else {
                        LoginPromptDialog dialog = new LoginPromptDialog(activity, "\u0628\u0631\u0627\u06cc \u0627\u0631\u0633\u0627\u0644 \u0627\u0633\u062a\u0648\u0631\u06cc \u0628\u0627\u06cc\u062f \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u062e\u0648\u062f \u0634\u0648\u06cc\u062f.\n\u0627\u06af\u0631 \u0642\u0628\u0644\u0627 \u0639\u0636\u0648 \u0634\u062f\u0647 \u0627\u06cc\u062f \u0628\u0627 \u0644\u0645\u0633 \u0648\u0631\u0648\u062f\u060c \u0627\u062f\u0627\u0645\u0647 \u062f\u0647\u06cc\u062f \u062f\u0631 \u063a\u06cc\u0631 \u0627\u06cc\u0646\u0635\u0648\u0631\u062a \u0627\u0632 \u0637\u0631\u06cc\u0642 \u06af\u0632\u06cc\u0646\u0647 \u062b\u0628\u062a \u0646\u0627\u0645 \u0639\u0636\u0648 \u0634\u0648\u06cc\u062f.");
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.show();
                        }
                    }
                }
            }
        };
        // With own stories the row opens the viewer; without them a row tap acts like the create
        // button.
        if (hasStories(me)) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.profileImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
                    if (NetUtil.isConnected_ShowToast(activity)) {
                        if (UserFunction.isUserLoggedIn(activity)) {
                            // State 1 is shown at once while the fetch runs; the listener resets
                            // it to feed_state_initial on success or failure.
                            setFeedState(me, holder.profileImage, 1);
                            // User type 3 and index 0 tell the viewer that its list holds only me.
                            new GetUserStories(context, me, 3, createStoriesListener(activity, 3, 0, me.get("id"), me, holder.profileImage)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            LoginPromptDialog dialog = new LoginPromptDialog(activity, "\u0628\u0631\u0627\u06cc \u0645\u0634\u0627\u0647\u062f\u0647 \u0627\u0633\u062a\u0648\u0631\u06cc \u0633\u0627\u06cc\u0631 \u06a9\u0627\u0631\u0628\u0631\u0627\u0646 \u0628\u0627\u06cc\u062f \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u062e\u0648\u062f \u0634\u0648\u06cc\u062f.\n\u0627\u06af\u0631 \u0642\u0628\u0644\u0627 \u0639\u0636\u0648 \u0634\u062f\u0647 \u0627\u06cc\u062f \u0628\u0627 \u0644\u0645\u0633 \u0648\u0631\u0648\u062f\u060c \u0627\u062f\u0627\u0645\u0647 \u062f\u0647\u06cc\u062f \u062f\u0631 \u063a\u06cc\u0631 \u0627\u06cc\u0646\u0635\u0648\u0631\u062a \u0627\u0632 \u0637\u0631\u06cc\u0642 \u06af\u0632\u06cc\u0646\u0647 \u062b\u0628\u062a \u0646\u0627\u0645 \u0639\u0636\u0648 \u0634\u0648\u06cc\u062f.");
                            if (dialog.getWindow() != null) {
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.show();
                            }
                        }
                    }
                }
            });
        } else {
            holder.itemView.setOnClickListener(createStoryListener);
        }
        // The create button starts story creation in both cases, even when the row itself opens
        // the viewer.
        holder.createStoryButton.setOnClickListener(createStoryListener);
    }

    private void bindUserHolder(final UserViewHolder holder, final int position) {
        final HashMap<String, String> user = users.get(position);
        // Only feed type 1 is shown; a missing or non-numeric type also counts as 1 through
        // getFeedType.
        if (getFeedType(user) == 1) {
            bindProfile(holder, user);
            int state = getFeedState(user);
            int displayNameColor = state != 2 ? Color.parseColor("#828282") : Color.parseColor("#BDBDBD");
            holder.nameView.setTextColor(displayNameColor);
            // State 5 is drawn as 1 here, matching setFeedState.
            if (state != 5)
                holder.profileImage.setState(state);
            else
                holder.profileImage.setState(1);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.profileImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
                    if (NetUtil.isConnected_ShowToast(activity)) {
                        if (UserFunction.isUserLoggedIn(activity)) {
                            setFeedState(user, holder.profileImage, 1);
                            // Passes the list index, not the adapter position, so the viewer can
                            // find this user inside users.
                            new GetUserStories(context, user, 1, createStoriesListener(activity, 1, position, user.get("id"), user, holder.profileImage)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            LoginPromptDialog dialog = new LoginPromptDialog(activity, "\u0628\u0631\u0627\u06cc \u0645\u0634\u0627\u0647\u062f\u0647 \u0627\u0633\u062a\u0648\u0631\u06cc \u0633\u0627\u06cc\u0631 \u06a9\u0627\u0631\u0628\u0631\u0627\u0646 \u0628\u0627\u06cc\u062f \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u062e\u0648\u062f \u0634\u0648\u06cc\u062f.\n\u0627\u06af\u0631 \u0642\u0628\u0644\u0627 \u0639\u0636\u0648 \u0634\u062f\u0647 \u0627\u06cc\u062f \u0628\u0627 \u0644\u0645\u0633 \u0648\u0631\u0648\u062f\u060c \u0627\u062f\u0627\u0645\u0647 \u062f\u0647\u06cc\u062f \u062f\u0631 \u063a\u06cc\u0631 \u0627\u06cc\u0646\u0635\u0648\u0631\u062a \u0627\u0632 \u0637\u0631\u06cc\u0642 \u06af\u0632\u06cc\u0646\u0647 \u062b\u0628\u062a \u0646\u0627\u0645 \u0639\u0636\u0648 \u0634\u0648\u06cc\u062f.");
                            if (dialog.getWindow() != null) {
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.show();
                            }
                        }
                    }
                }
            });
        } else {
            // Other feed types collapse to zero size instead of being removed, so indexes into
            // users stay aligned with adapter positions minus one.
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(hiddenLayoutParams);
        }
    }

    /**
     * Integer.parseInt throws on a missing key (null) as well as on text, and both cases fall back
     * to type 1.
     */
    private int getFeedType(HashMap<String, String> user) {
        try {
            return Integer.parseInt(user.get("feed_type"));
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
        return 1;
    }

    /**
     * Writes the state into the map so later binds redraw it, and updates the visible image at
     * once. State 5 is stored as 5 but drawn as 1.
     */
    private void setFeedState(HashMap<String, String> user, CircularStoryImageView image, int state) {
        user.put("feed_state", state + "");
        if (state == 5)
            image.setState(1);
        else
            image.setState(state);
    }

    /**
     * Builds the callback for one avatar tap; userType decides which list the viewer receives, and
     * user and image are reset to their initial state when the fetch ends.
     */
    private GetUserStoriesListener createStoriesListener(final Activity activity, final int userType, final int position, final String userID, final HashMap<String, String> user, final CircularStoryImageView image) {
        return new GetUserStoriesListener() {
            @Override
            public void onStoriesFetched(final String sessionID, final ArrayList<HashMap<String, String>> retrievedStories) {
                final Intent intent = new Intent(activity, Ac_View_Stories.class);
                intent.putExtra("view_stories_session_id", sessionID);
                intent.putExtra("view_selected_user_type", userType);
                if (userType == 1)
                    intent.putExtra("view_stories_users", users);
                else {
                    ArrayList<HashMap<String, String>> meUser = new ArrayList<>();
                    meUser.add(me);
                    intent.putExtra("view_stories_users", meUser);
                }
                intent.putExtra("view_stories_selected_user_index", position);
                intent.putExtra("view_stories_selected_user_id", userID);
                intent.putExtra("view_stories_user_stories", retrievedStories);
                // The start is delayed by 50 ms on a Handler bound to the current thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Skips the launch when the fragment is no longer added; with no
                            // fragment the activity is used directly.
                            if (fragment == null || fragment.isAdded()) {
                                setFeedState(user, image, getInitialFeedState(user));
                                // Launching through the fragment delivers the result for code 301
                                // to that fragment rather than to the activity.
                                if (fragment != null)
                                    fragment.startActivityForResult(intent, 301);
                                else
                                    activity.startActivityForResult(intent, 301);
                                activity.overridePendingTransition(R.anim.zoom_out_enter, R.anim.zoom_no_exit);
                            }
                        } catch (Exception e) {
                            PapillonUtils.reportStackTrace(e);
                        }
                    }
                }, 50);
            }

            @Override
            public void onFailed(String errorCode) {
                // Restores the pre-tap look; the error code is shown as a long toast only when one
                // is given.
                setFeedState(user, image, getInitialFeedState(user));
                if (errorCode != null)
                    PapillonUtils.showLongToast(context, errorCode);
            }
        };
    }

    /**
     * Resets layout params and visibility because a recycled view may have been collapsed by
     * bindUserHolder. The image loads through the fragment when one is given, otherwise through
     * the activity.
     */
    private void bindProfile(BaseViewHolder holder, HashMap<String, String> user) {
        holder.itemView.setLayoutParams(itemLayoutParams);
        holder.itemView.setVisibility(View.VISIBLE);
        holder.nameView.setText(user.get("name"));
        holder.nameView.setTypeface(typeface);

        if (fragment != null)
            ImageLoader.LoadProfileImage(fragment, holder.profileImage, user.get("pic_url"));
        else
            ImageLoader.LoadProfileImage(activity, holder.profileImage, user.get("pic_url"));
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; null or any other text
     * gives false.
     */
    private boolean hasStories(HashMap<String, String> user) {
        try {
            return Boolean.parseBoolean(user.get("has_stories"));
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return false;
        }
    }

    /**
     * Falls back to state 2 when feed_state is missing or not a number.
     */
    private int getFeedState(HashMap<String, String> user) {
        try {
            return Integer.parseInt(user.get("feed_state"));
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return 2;
        }
    }

    /**
     * Same fallback of 2 for feed_state_initial, the state restored after a story fetch ends.
     */
    private int getInitialFeedState(HashMap<String, String> user) {
        try {
            return Integer.parseInt(user.get("feed_state_initial"));
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        // One extra for the own row, so an empty users list still gives one row.
        return users.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        else
            return 1;
    }

    /**
     * Expects the data returned by the story viewer. A missing view_selected_user_type (-1) or a
     * missing list leaves the feed unchanged. Any failure, including a null intent or a wrong
     * extra type, is reported and the current data is kept.
     */
    public void updateFeedFromIntent(Intent recentData) {
        try {
            int selectedUserType = recentData.getIntExtra("view_selected_user_type", -1);
            if (selectedUserType != -1) {
                ArrayList<HashMap<String, String>> retrievedFeed;
                if (recentData.hasExtra("view_stories_users"))
                    retrievedFeed = (ArrayList<HashMap<String, String>>) recentData.getSerializableExtra("view_stories_users");
                else
                    retrievedFeed = null;

                if (retrievedFeed != null) {
                    // Type 1 replaces the whole users list; any other type takes the first element
                    // as the new me.
                    if (selectedUserType == 1) {
                        applyFeedStates(retrievedFeed);
                        users = retrievedFeed;
                        notifyDataSetChanged();
                    } else {
                        updateFeedStateFromStory(retrievedFeed.get(0), true);
                        me = retrievedFeed.get(0);
                        notifyItemChanged(0);
                    }
                }
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Writes one StoryHelper result into both keys, so later resets through feed_state_initial
     * return to this value.
     */
    private void updateFeedStateFromStory(HashMap<String, String> user, boolean shouldNotifyCurrent) {
        String state = StoryHelper.getCircularFeedImageState(user, shouldNotifyCurrent) + "";
        user.put("feed_state", state);
        user.put("feed_state_initial", state);
    }

    private void applyFeedStates(ArrayList<HashMap<String, String>> retrievedFeed) {
        for (int index = 0; index < retrievedFeed.size(); index++) {
            // Passes false for every listed user, while the own entry above passes true.
            updateFeedStateFromStory(retrievedFeed.get(index), false);
        }
    }

    /**
     * Adds the create-story button that only the own row layout has.
     */
    class MeViewHolder extends BaseViewHolder {
        View createStoryButton;

        MeViewHolder(View view) {
            super(view);
            createStoryButton = view.findViewById(R.id.fr_create_story);
        }
    }

    class UserViewHolder extends BaseViewHolder {
        UserViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Looks up the name and avatar views shared by both row layouts; both layouts must contain
     * these ids.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        CircularStoryImageView profileImage;
        TextView nameView;

        BaseViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.tv_user_display_name);
            profileImage = (CircularStoryImageView) view.findViewById(R.id.img_profile_pic);
        }
    }
}
