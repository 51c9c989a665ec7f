/*
 * Drives a scrolling list that mixes post cards, banner ads at configured positions and, for
 * logged-in users, a horizontal feed row pinned at adapter position 0. Adapter positions are
 * turned into indices of the posts list by subtracting the feed row and the ads placed before
 * them, and toPosition does the reverse when a single row must be refreshed. Like counts and saved
 * flags are kept in SharedPreferences keyed by post id, while like states live in a map shared
 * with the caller. Card buttons open detail, profile, likers and share screens, toggle likes, and
 * save or delete posts through a background task. Results coming back from the detail screen are
 * applied through applyLikeResult.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.oblavio.sdk.AdListener;
import io.oblavio.sdk.BannerAdView;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_PostOptions;
import ir.zendatia.papillon.papillonsmsbank.story.view.Adapter_Feed;
import ir.zendatia.papillon.papillonsmsbank.util.DoubleTapTextView;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;
import ir.zendatia.papillon.papillonsmsbank.util.OnCommentsClosedOrOpened;
import ir.zendatia.papillon.papillonsmsbank.util.OnSpecialClickListener;
import ir.zendatia.papillon.papillonsmsbank.util.RefreshLayoutListener;
import ir.zendatia.papillon.papillonsmsbank.util.PlainHashtagFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PostListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int TYPE_POST = 0;
    /**
     * TYPE_AD also serves as the ad-state code: ads are switched on only when AdManager reports
     * this value for the list banner key, and getItemViewType then returns that same code for ad
     * rows.
     */
    private final int TYPE_AD = 1;
    /**
     * Like counts stored as ints under each post id; toggleLike and bindPostHolder both read and
     * write here.
     */
    private SharedPreferences likeCountPrefs;
    /**
     * A value of 1 under a post id marks that post as saved; any other value, including absent,
     * shows the plain save icon.
     */
    private SharedPreferences savedPrefs;
    private SharedPreferences commentCountPrefs;
    private Activity activity;
    private Typeface typeface;
    private PlainHashtagFormatter clickableTextHelper;
    private Pattern rtlPattern;
    /**
     * This is the same map object the caller passed in, so likes toggled here or applied by
     * applyLikeResult are visible to the caller as well.
     */
    HashMap<String,Boolean> likeStates;
    /**
     * 1 when the user was logged in at construction, else 0; it is passed along with each like
     * status change and is not refreshed afterwards.
     */
    private int loginFlag;
    private Context context;
    private Fragment fragment;
    /**
     * Banner views cached by adapter position, so scrolling back to an ad row reuses the same
     * banner instead of building a new one.
     */
    private SparseArray<BannerAdView> bannerViews;
    private String adUnitId;
    private int adViewType;
    /**
     * -1 disables all ad arithmetic below; otherwise it is the index, counted without the feed
     * row, of the first ad.
     */
    private int adFirstPosition;
    /**
     * Number of posts between two ads; ad rows repeat every adInterval + 1 positions after the
     * first one.
     */
    private int adInterval;

    ArrayList<HashMap<String, String>> posts;
    private boolean hasFeed;
    /**
     * True once feedAdapter has been set on a feed holder; refreshFeed clears it so the next bind
     * attaches the new adapter.
     */
    private boolean feedAttached;
    private Adapter_Feed feedAdapter;
    private final int TYPE_FEED = 2;

    PostListAdapter(Activity activity, Fragment fragment, ArrayList<HashMap<String, String>> posts, HashMap<String,Boolean> likeStates){
        setup(activity, fragment, posts, likeStates, false);
    }
    PostListAdapter(Activity activity, Fragment fragment, ArrayList<HashMap<String, String>> posts, HashMap<String,Boolean> likeStates, boolean hasFeed){
        setup(activity, fragment, posts, likeStates, hasFeed);
    }
    /**
     * Both constructors end up here; a hasFeed argument of true is honoured only when the user is
     * logged in.
     */
    private void setup(Activity activity, Fragment fragment, ArrayList<HashMap<String, String>> posts, HashMap<String,Boolean> likeStates, boolean hasFeed){
        this.activity = activity;
        this.fragment = fragment;
        this.context = activity;
        this.posts       = posts;
        this.likeStates    = likeStates;
        this.hasFeed = hasFeed;

        // Only the field is cleared here; the check just below reads the argument, so the feed
        // adapter is still built when true is passed, while the row itself follows the field.
        if(!UserFunction.isUserLoggedIn(context))
            this.hasFeed = false;

        if(hasFeed) {
            feedAttached = false;
            feedAdapter = new Adapter_Feed(context, activity, fragment, false);
        }

        // Three private preference files hold like counts, comment counts and saved flags, each
        // keyed by post id.
        likeCountPrefs = context.getSharedPreferences("fnum", Context.MODE_PRIVATE);
        commentCountPrefs = context.getSharedPreferences("cnum", Context.MODE_PRIVATE);
        savedPrefs = context.getSharedPreferences("sst", Context.MODE_PRIVATE);
        typeface = Helper.getFontTypeFace(context);
        clickableTextHelper = new PlainHashtagFormatter();//<- To display the post text with clickable parts
        // The class covers the Arabic, Arabic Supplement, Hebrew and Arabic Presentation Forms-B
        // blocks.
        rtlPattern = Pattern.compile("[\u0600-\u06FF\u0750-\u077F\u0590-\u05FF\uFE70-\uFEFF]"); //To detect RTL posts
        loginFlag  = UserFunction.isUserLoggedIn(context)? 1 : 0;

        try {
            // Created first inside the try so the cache exists even when reading the ad settings
            // throws.
            bannerViews = new SparseArray<>();
            adUnitId = AdManager.getAdUnitId(activity,"ad_state_banner_post_list");
            adViewType = AdManager.getAdStateCode(context,"ad_state_banner_post_list");
            adFirstPosition = AdManager.getAdStateCode(context, "ad_state_banner_post_list_first_ad_position");
            adInterval = AdManager.getAdStateCode(context, "ad_state_banner_post_list_items_between_ads");
            // Any ad state other than TYPE_AD turns ads off by setting the first position to -1,
            // which makes isAdPosition always false.
            if (adViewType != TYPE_AD)
                adFirstPosition = -1;
        }
        catch (Exception e){
            PapillonUtils.reportStackTrace(e);
            // Failing to read the ad settings shows the list with no ads at all.
            adFirstPosition = -1;
        }
    }

    /**
     * Builds one of three holder kinds; getItemViewType returns only TYPE_FEED, TYPE_POST, or
     * adViewType when it equals TYPE_AD, so the null branch is not reached by those values.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_AD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_recycler, parent, false);
                return new AdBannerHolder(view);
            case TYPE_POST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.c_post, parent, false);
                return new PostViewHolder(view);
            case TYPE_FEED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_view_feed, parent, false);
                return new FeedViewHolder(view);
            default:
                return null;
        }
    }

    /**
     * Ad positions are tested first, then the feed row, and everything else is a post whose list
     * index is computed by toPostIndex.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(!isAdPosition(position)) {
            if(!isFeedPosition(position)) {
                PostListAdapter.PostViewHolder typedHolder = (PostListAdapter.PostViewHolder) holder;
                bindPostHolder(typedHolder, toPostIndex(position));
            }
            else {
                FeedViewHolder typedHolder = (FeedViewHolder) holder;
                bindFeedHolder(typedHolder);
            }
        }
        else if(getItemViewType(position) == TYPE_AD){
            AdBannerHolder typedHolder = (AdBannerHolder) holder;
            bindAdHolder(typedHolder, position);
        }
    }
    /**
     * With a feed the row at adapter position 0 is always the feed, and every other position is
     * shifted by one.
     */
    private boolean isFeedPosition(int position){
        return hasFeed && position == 0;
    }
    /**
     * The inner adapter is attached only once to a holder. Rebinding the feed row leaves it, and
     * its scroll position, untouched until refreshFeed clears feedAttached; a holder the list
     * made anew for row 0 (as a refresh of the posts may) gets it too.
     */
    private void bindFeedHolder(FeedViewHolder holder) {
        if(feedAdapter != null && (!feedAttached || holder.feedList.getAdapter() != feedAdapter)) {
            holder.feedList.setAdapter(feedAdapter);
            feedAttached = true;
        }
    }

    /**
     * Places the banner for this adapter position into the holder, reusing a cached banner when
     * one exists and creating and caching one otherwise.
     */
    private void bindAdHolder(final AdBannerHolder holder, final int position) {
        try {
            if (bannerViews.get(position) != null) {
                try {
                    // A View can have only one parent, so a cached banner still attached to a
                    // recycled container must be removed from it before it is added here.
                    if (bannerViews.get(position).getParent() != null)
                        ((ViewGroup) bannerViews.get(position).getParent()).removeView(bannerViews.get(position));
                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }
                holder.adContainer.removeAllViews();
                holder.adContainer.addView(bannerViews.get(position));
            } else {
                BannerAdView bannerAdView = new BannerAdView(activity, adUnitId);
                // The listener keeps the holder it was created with, so later load results change
                // that holder's container: it is shown on load and hidden on failure, no fill or
                // no network.
                bannerAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        holder.adContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad() {
                        holder.adContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNoAd() {
                        holder.adContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNoNetwork() {
                        holder.adContainer.setVisibility(View.GONE);
                    }
                });
                // Cached under the adapter position, which is the key the reuse branch above looks
                // up.
                bannerViews.put(position, bannerAdView);
                holder.adContainer.removeAllViews();
                holder.adContainer.addView(bannerAdView);
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Worked example with adFirstPosition 3 and adInterval 5 and no feed: positions 3, 9, 15 and
     * so on are ads, since (9 - 3) % 6 == 0; with a feed the same ads sit at 4, 10, 16.
     */
    private boolean isAdPosition(int position) {
        // Removes the feed row so the ad arithmetic counts from the first post row.
        if(hasFeed)
            position--;
        if (adFirstPosition != -1) {
            if (position == adFirstPosition) {
                return true;
            }
            if (position > adFirstPosition) {
                if (((position - adFirstPosition) % (adInterval + 1)) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills a post card from posts.get(position), where position is already a list index rather
     * than an adapter position, and wires every button of the card to that post's map.
     */
    private void bindPostHolder(final PostListAdapter.PostViewHolder holder, final int position) {
        final HashMap<String, String> map = posts.get(position);
        final String id = map.get("id");
        final String date = map.get("tdate");
        if (date != null) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(date);
        } else
            holder.dateView.setVisibility(View.GONE);
        holder.dateView.setTypeface(typeface);
        holder.userNameView.setText(map.get("u_name"));
        holder.userNameView.setTypeface(typeface);
        // A post the user has liked but whose stored count is 0 is shown and stored as 1, so the
        // count never reads zero next to a filled heart.
        int likeCount = likeCountPrefs.getInt(id, 0);
        final boolean isLiked = isLiked(id);
        if ((likeCount == 0) && isLiked) {
            holder.likeCountView.setText(Helper.number2farsi(1));
            likeCountPrefs.edit().putInt(id, 1).apply();
        } else {
            setCountText(likeCount, holder.likeCountView,true);
        }
        // The click listener keeps the count read at bind time; a like toggled afterwards does not
        // change it until the row is bound again.
        final int finalLikeCount = likeCount;
        holder.likeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no likes the counter click does nothing; otherwise it shows the count and
                // opens the likers list for this post.
                if (finalLikeCount > 0) {
                    PapillonUtils.showLongToast(context, Helper.number2farsi(finalLikeCount) + " لایک");
                    Intent likersIntent = new Intent(activity, Ac_UserList.class);
                    likersIntent.putExtra("title", "لایک کننده ها");
                    likersIntent.putExtra("islikers",true);
                    // Only the @post_id placeholder is replaced here; @offset is left in the URL
                    // as it is.
                    likersIntent.putExtra("url",  "https://api.postapp.example/410/post/likers/@post_id/@offset".replace("@post_id", id));
                    activity.startActivity(likersIntent);
                }
            }
        });
        holder.likeCountView.setTypeface(typeface);

        holder.commentCountView.setTypeface(typeface);
        // Passing false lets setCountText attach a listener that toasts the full comment count,
        // which matters once the count is abbreviated.
        setCountText(commentCountPrefs.getInt(id, 0), holder.commentCountView,false);

        if(!isLiked)
            holder.heartView.setImageResource(R.drawable.heart);
        else
            holder.heartView.setImageResource(R.drawable.heart_on);

        final String text = map.get("content");
        Matcher rtlMatcher = rtlPattern.matcher(text);
        // A single matching character anywhere in the text is enough to right-align the whole
        // post.
        if (rtlMatcher.find()) {
            holder.contentView.setGravity(Gravity.RIGHT);
        } else
            holder.contentView.setGravity(Gravity.LEFT);
        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());//<- Without this, the clickableSpan does not work...
        // The formatter's result is set as spannable text so its clickable parts work together
        // with the movement method set just above.
        holder.contentView.setText(clickableTextHelper.addClickablePart(text), TextView.BufferType.SPANNABLE);
        holder.contentView.setTypeface(typeface);


        //============================================================================comment =======
        View.OnClickListener onCommentClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentIntent = new Intent(context, Ac_Post.class);
                commentIntent.putExtra("map", map);
                // Inside a fragment the detail screen is started for a result with request code
                // 300 and carries this post's list index under the same extra name applyLikeResult
                // later reads.
                if(fragment != null) {
                    commentIntent.putExtra("post_position", position);
                    fragment.startActivityForResult(commentIntent, 300);
                }
                else activity.startActivity(commentIntent);
            }
        };
        //============================================================================comment =======
        //handling OnClickListeners (1/4)
        holder.commentButton.setOnClickListener(onCommentClick);
        // A tap anywhere on the card opens the same detail screen as the comment button.
        holder.cardView.setOnClickListener(onCommentClick);
        holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The options dialog gets the post's own map, and its callbacks write cm_allowed
                // ("2" closed, "1" opened) into that map, so the change stays in the posts list.
                D_PostOptions d_PostOptions = new D_PostOptions(activity, map, new OnCommentsClosedOrOpened() {
                    @Override
                    public void onClosed() {
                        map.put("cm_allowed", "2");
                    }

                    @Override
                    public void onOpened() {
                        map.put("cm_allowed", "1");
                    }
                });
                // The dialog is shown only when it has a window, after its background is made
                // transparent.
                if (d_PostOptions.getWindow() != null) {
                    d_PostOptions.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    d_PostOptions.show();
                }
                return true;
            }
        });
        // The text view splits touches into single, double and long presses, repeating the card's
        // tap and long-press actions and adding like on double tap.
        holder.contentView.setOnSpecialClickListener(new OnSpecialClickListener() {
            @Override
            public void onSingleClick(MotionEvent event) {
                Intent commentIntent = new Intent(context, Ac_Post.class);
                commentIntent.putExtra("map", map);
                if(fragment != null) {
                    commentIntent.putExtra("post_position", position);
                    fragment.startActivityForResult(commentIntent, 300);
                }
                else activity.startActivity(commentIntent);
            }

            @Override
            public void onDoubleClick(MotionEvent event) {
                // onlyLike is true here, so a double tap can like the post but never removes an
                // existing like.
                toggleLike(true, holder, id,map);
            }

            @Override
            public void onLongClick(MotionEvent event) {
                D_PostOptions d_PostOptions = new D_PostOptions(activity, map, new OnCommentsClosedOrOpened() {
                    @Override
                    public void onClosed() {
                        map.put("cm_allowed", "2");
                    }

                    @Override
                    public void onOpened() {
                        map.put("cm_allowed", "1");
                    }
                });
                if (d_PostOptions.getWindow() != null) {
                    d_PostOptions.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    d_PostOptions.show();
                }
            }
        });
        // The image loader is given the fragment when one exists and the activity otherwise.
        if(fragment != null)
            ImageLoader.LoadProfileImage(fragment,holder.userPicView, map.get("u_pic_url"));
        else
            ImageLoader.LoadProfileImage(activity,holder.userPicView, map.get("u_pic_url"));

        //============================================================================up =======
        View.OnClickListener onProfileClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile screen receives the author's name, hid, color and picture URL
                // straight from the post map.
                Intent upIntent = new Intent(context, Ac_UP.class);
                upIntent.putExtra("name", map.get("u_name"));
                upIntent.putExtra("hid", map.get("u_hid"));
                upIntent.putExtra("color", map.get("u_color"));
                upIntent.putExtra("pic_url", map.get("u_pic_url"));
                context.startActivity(upIntent);
            }
        };
        //handling OnClickListeners (2/4)
        holder.userPicView.setOnClickListener(onProfileClick);
        holder.userNameView.setOnClickListener(onProfileClick);

        //========================================================================= heart ======= (to like)
        holder.heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heart button toggles both ways, unlike a double tap.
                toggleLike(false, holder, id,map);
            }
        });

        //===============================================================share/save/copy/report ========

        //handling OnClickListeners (3/4)
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context,R.anim.image_click));
                // Shares the raw post text through the system chooser as plain text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(Intent.createChooser(sendIntent, "به اشتراک گذاری"));
            }
        });
        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context,R.anim.image_click));
                // Copies the unformatted post text, not the spannable version, under the clip
                // label "SMS".
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("SMS", text));
                Toast.makeText(context, "کپی شد", Toast.LENGTH_LONG).show();
            }
        });
        holder.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.reportPost_AlertDialog(id, activity);
            }
        });
        // ============================================ saving ====
        if (savedPrefs.getInt(id, 0) == 1) {
            // The icon reflects the saved flag as read at bind time.
            holder.saveView.setImageResource(R.drawable.save_on);
        }//if the post got saved earlier
        else
            holder.saveView.setImageResource(R.drawable.save);//default save icon

        // The saved flag is read again at click time, so a save finished since binding turns this
        // click into a delete.
        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
                try {
                    if (savedPrefs.getInt(id, 0) != 1) {
                        runSaveTask(map, true, holder.saveView);
                    } else//if it was saved before
                        runSaveTask(map, false, holder.saveView);
                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }
            }
        });
    }
    /**
     * Reads the count from preferences rather than the screen, updates the shared like map, icon,
     * stored count and remote status together, and on a like may trigger auto save.
     */
    private void toggleLike(boolean onlyLike, PostViewHolder holder, String id, HashMap<String, String> map){
        int likeCount = likeCountPrefs.getInt(id, 0);
        if (!isLiked(id)) {// the post has not been liked so far, so we'll like it.
            likeStates.put(id, true);//Like
            holder.heartView.setImageResource(R.drawable.heart_on);
            PapillonUtils.setLikeStatus(context, id, 1, loginFlag);
            likeCount++;
            setCountText(likeCount, holder.likeCountView,true);
            likeCountPrefs.edit().putInt(id, likeCount).apply();
            // Only a new like can start auto save; unliking never deletes a saved post.
            handleAutoSave(map, holder.saveView);
        } else {  // the post has already been liked
            if(!onlyLike) {//double tapping will not disable like icon
                likeStates.put(id, false);//DisLike
                holder.heartView.setImageResource(R.drawable.heart);
                PapillonUtils.setLikeStatus(context, id, 0, loginFlag);
                likeCount--;
                setCountText(likeCount, holder.likeCountView,true);
                likeCountPrefs.edit().putInt(id, likeCount).apply();
            }
        }
        // The heart animates on every call, even for a double tap on a post that is already liked.
        holder.heartView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
    }
    /**
     * Turns an adapter position into an index of posts. Example with adFirstPosition 3, adInterval
     * 5 and no feed: position 10 comes after ads at 3 and 9, so it gives 10 - 2 = 8.
     */
    private int toPostIndex(int position){
        if(hasFeed)
            position--;
        return position - adCountAtPosition(position);
    }

    /**
     * Reverse of toPostIndex. Example with adFirstPosition 3 and adInterval 5: post 8 has 1 + (8 -
     * 3) / 5 = 2 ads before it, giving position 10, or 11 with a feed.
     */
    private int toPosition(int id) {
        // Ads are counted from the post index before the feed shift is applied, since ad positions
        // are defined without the feed row.
        int adCount = (adFirstPosition == -1 || id < adFirstPosition) ? 0 : 1 + (id - adFirstPosition) / adInterval;
        if(hasFeed)
            id++;
        return id + adCount;
    }

    /**
     * Counts the ads at or before a feed-free adapter position. Example with adFirstPosition 3 and
     * adInterval 5: position 10 gives (7 / 6) + 1 = 2.
     */
    private int adCountAtPosition(int position) {
        if(adFirstPosition == -1 || position <= 0)
            return 0;
        return ((position - adFirstPosition) / (adInterval + 1)) + (position >= adFirstPosition ? 1 : 0);
    }

    /**
     * Counts ads needed for postCount posts, including a trailing ad directly after the last post.
     * Example with adFirstPosition 3 and adInterval 5: 9 posts need (6 / 5) + 1 = 2 ads, and 3
     * posts need 1.
     */
    private int adCountForPosts(int postCount) {
        if(adFirstPosition == -1 || postCount <= 0)
            return 0;
        return ((postCount - adFirstPosition) / (adInterval)) + (postCount >= adFirstPosition ? 1 : 0);
    }

    /**
     * Position 0 is the feed whenever the feed is enabled; for every other position ads take
     * priority over posts.
     */
    @Override
    public int getItemViewType(int position) {
        if(hasFeed && position == 0)
            return TYPE_FEED;
        return isAdPosition(position) ? adViewType : TYPE_POST;
    }

    /**
     * Holds only the container into which a banner view is added at bind time.
     */
    private class AdBannerHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;
        AdBannerHolder(View row) {
            super(row);
            adContainer = (LinearLayout) row.findViewById(R.id.ll_adbox);
        }
    }
    /**
     * Looks up every child view once per inflated card so binding only sets values and listeners.
     */
    class PostViewHolder extends RecyclerView.ViewHolder{
        TextView userNameView, dateView, likeCountView, commentCountView;
        DoubleTapTextView contentView;
        LinearLayout heartButton, commentButton, shareButton, copyButton, reportButton, saveButton;
        ImageView userPicView, heartView,saveView;
        View cardView;

        PostViewHolder(View row) {
            super(row);
            userNameView = (TextView) row.findViewById(R.id.tv_user_name);
            dateView = (TextView) row.findViewById(R.id.tv_date);
            contentView = (DoubleTapTextView) row.findViewById(R.id.tv_text);
            likeCountView = (TextView) row.findViewById(R.id.tv_like_num);
            commentCountView = (TextView) row.findViewById(R.id.tv_comment_num);
            userPicView = (ImageView) row.findViewById(R.id.img_user_pic);
            heartView = (ImageView) row.findViewById(R.id.img_heart);
            saveView = (ImageView) row.findViewById(R.id.img_save);
            heartButton = (LinearLayout) row.findViewById(R.id.ll_heart);
            commentButton = (LinearLayout) row.findViewById(R.id.ll_comment);
            shareButton = (LinearLayout) row.findViewById(R.id.ll_share);
            copyButton = (LinearLayout) row.findViewById(R.id.ll_copy);
            reportButton = (LinearLayout) row.findViewById(R.id.ll_report);
            saveButton = (LinearLayout) row.findViewById(R.id.ll_save);
            cardView = row.findViewById(R.id.card_view);
        }
    }

    /**
     * Gives the nested feed list a horizontal layout when the holder is built; its adapter is
     * attached later by bindFeedHolder.
     */
    private class FeedViewHolder  extends RecyclerView.ViewHolder{
        RecyclerView feedList;

        FeedViewHolder(View row) {
            super(row);
            feedList = (RecyclerView) row.findViewById(R.id.recyclerview_feed);
            // The layout is reversed by default and turned back to normal when PapillonUtils.isStoryRTL is
            // false.
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
            if(!PapillonUtils.isStoryRTL(context))
                horizontalLayoutManager.setReverseLayout(false);
            feedList.setLayoutManager(horizontalLayoutManager);
        }
    }
    /**
     * The empty String array matters: doInBackground casts its parameters to String[], and calling
     * with no arguments would pass an Object[] and make that cast throw.
     */
    private void runSaveTask(HashMap<String, String> map, boolean save, ImageView saveView) {
        new SavePostTask(map, save, saveView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Saves only when the saved flag is not already 1; any exception is ignored so a failed auto
     * save never affects the like that caused it.
     */
    private void autoSavePost(HashMap<String, String> map,ImageView saveView) {
        try {
            if (savedPrefs.getInt(map.get("id"), 0) != 1) {//if the post has not been saved yet!
                runSaveTask(map, true, saveView);
            }//else, there is no need to save it again! just let it go.
        }catch (Exception ignored){
        }
    }
    /**
     * Autosave state 1 saves at once, -1 asks the user first and remembers the answer, and any
     * other value does nothing.
     */
    private void handleAutoSave(final HashMap<String, String> map, final ImageView saveView){
        if (Helper.getAutosaveState(context) == 1)//autosave is on
            autoSavePost(map,saveView);
        else if (Helper.getAutosaveState(context) == -1) {//never asked before
            // Confirming turns auto save on and saves this post; declining turns it off, so the
            // question is asked only until the user answers.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle("ذخیره خودکار");
            alertDialog.setMessage("آیا مایلید پست ها پس از منتخب شدن به صورت خودکار ذخیره شوند ؟");
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Helper.setAutosaveState(context, 1);//set autosave state to ON (1)
                    autoSavePost(map,saveView);
                }
            });
            alertDialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Helper.setAutosaveState(context, 0);//set autosave state to OFF (0)
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Inserts the post into, or deletes it from, the local database off the main thread, then
     * updates the save icon on the main thread.
     */
    private class SavePostTask extends AsyncTask {
        HashMap<String, String> map;
        boolean saveOrDelete;
        boolean operationState = true;
        ImageView saveView;

        /**
         * Routes the untyped callback to the String overload below; the cast succeeds because
         * runSaveTask passes a String array.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((String[]) params);
        }

        /**
         * Routes the untyped result to showResult on the main thread.
         */
        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        SavePostTask(HashMap<String, String> map, boolean saveOrDelete,ImageView saveView) {
            this.map = map;
            this.saveOrDelete = saveOrDelete;//save: true and delete: false
            this.saveView = saveView;
        }

        /**
         * saveOrDelete picks insert from the whole map or delete by id; a new database helper is
         * opened for each task and closed when done.
         */
        protected String doInBackground(String... p2) {
            try {
                ContentDbHelper dbHelper = new ContentDbHelper(activity);
                if (saveOrDelete) {
                    dbHelper.posts_insertByMap(map, context);
                } else
                    dbHelper.posts_deleteById(map.get("id"), context);
                dbHelper.close();
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                // A failure is recorded here so showResult leaves the icon unchanged and shows no
                // toast.
                operationState = false;
            }
            return null;
        }

        /**
         * Changes the icon only after a successful operation; a toast appears for saves, while a
         * delete just restores the plain icon.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            if (operationState) {
                if (saveOrDelete) {
                    Toast.makeText(context, "ذخیره شد.", Toast.LENGTH_LONG).show();
                    saveView.setImageResource(R.drawable.save_on);
                } else
                    saveView.setImageResource(R.drawable.save);
            }
        }
    }

    /**
     * An id missing from the shared map counts as not liked.
     */
    private boolean isLiked(String id) {
        try {
            Boolean state = likeStates.get(id);
            if (state != null)
                return state;
            return false;
        }catch (Exception e){
            PapillonUtils.printStackTrace(e);
            return false;
        }
    }

    /**
     * Shows counts under 1000 in full and larger ones abbreviated with a suffix; noneEclestic set
     * to false also makes a click toast the exact count.
     */
    private void setCountText(int count, TextView text,boolean noneEclestic) {
        final String showingText;
        if (count < 1000) {
            showingText = Helper.number2farsi(count);
        } else {
            // Example: 2500 gives log(2500) / log(1000) about 1.13, so exp is 1 and the text
            // becomes 2 followed by 'k'; 1500000 gives exp 2, so 1 followed by 'M'.
            final int exp = (int) (Math.log(count) / Math.log(1000));
            showingText = Helper.number2farsi((int) (count / Math.pow(1000, exp))) + "kMGTPE".charAt(exp - 1);
        }
        // Like counters pass true here, so their likers listener set in bindPostHolder is not
        // replaced.
        if(!noneEclestic)
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, Helper.number2farsi(count),  Toast.LENGTH_LONG).show();
                }
            });
        // The text is set only when it differs from what is already shown.
        if (!text.getText().toString().equals(showingText)) {
            text.setText(showingText);
        }
    }

    /**
     * Example with adFirstPosition 3, adInterval 5, 9 posts and a feed: 9 + 2 ads + 1 = 12 rows.
     */
    @Override
    public int getItemCount() {
        return posts.size() + (adCountForPosts(posts.size())) + (hasFeed ? 1 : 0);
    }

    /**
     * Does nothing until a feed adapter has been attached; then it builds a fresh feed adapter
     * with the refresh listener and rebinds row 0 so bindFeedHolder attaches it.
     */
    public void refreshFeed(RefreshLayoutListener refreshLayoutListener) {
        if(hasFeed && feedAdapter != null && feedAttached) {
            feedAdapter = new Adapter_Feed(context, activity, fragment, true, refreshLayoutListener);
            feedAttached = false;
            notifyItemChanged(0);
        }
    }

    /**
     * Hands the intent to the current feed adapter; any error is reported instead of thrown.
     */
    public void forwardFeedIntent(Intent intent) {
        try {
            if(feedAdapter != null)
                feedAdapter.updateFeedFromIntent(intent);
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Applies a like state returned from the detail screen; it returns early when the post index,
     * post id or like count is missing, or the count is -1.
     */
    public void applyLikeResult(Intent data) {
        try {
            int post_position = data.getIntExtra("post_position", -1);
            if(post_position == -1)
                return;
            String postID = data.getStringExtra("post_id");
            if(!data.hasExtra("post_like_num"))
                return;
            int likeCount = data.getIntExtra("post_like_num", -1);
            boolean isLiked = data.getBooleanExtra("post_like_state", false);
            if(postID == null || likeCount == -1)
                return;
            HashMap<String, String> map = posts.get(post_position);
            // The id check skips the update when the posts list no longer holds the same post at
            // that index; only the shared like map changes, and the rebound row reads it.
            if(map.get("id").equals(postID)) {
                likeStates.put(postID, isLiked);
                notifyItemChanged(toPosition(post_position));
            }
        }
        catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }


    /**
     * The item id is just the adapter position, so ids move with rows whenever ads, the feed or
     * posts shift them.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
