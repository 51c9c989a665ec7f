/*
 * Feeds a RecyclerView with notification rows, each a string map from `items`, plus a list of
 * follow flags read at the same index. Each bind parses the row's "type" and chooses which of the
 * post excerpt, comment excerpt and follow button show, hiding the rest because holders are
 * reused. Tapping the avatar opens the user's profile screen with name, id, picture and colour
 * extras, and tapping the post or comment text opens the post by "p_id". The follow button either
 * starts a background follow/unfollow task or, for a user who is not logged in, shows a login
 * prompt dialog.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.util.FollowOrUnfollow;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

class NotificationAdapter extends RecyclerView.Adapter {

    /**
     * The same Activity is kept in both `activity` and `context`; `activity` is used wherever a
     * screen is started or a dialog is built.
     */
    Activity activity;
    Context context;
    Typeface typeface;
    ArrayList<HashMap<String, String>> items;
    /**
     * One flag per entry of `items`, at the same position, so it must hold at least as many
     * entries as `items`; true selects the "following" look and makes a click unfollow.
     */
    ArrayList<Boolean> followStates;

    NotificationAdapter(Activity activity, ArrayList<HashMap<String, String>> notifications, ArrayList<Boolean> followStates) {
        context = this.activity = activity;
        items = notifications;
        this.followStates = followStates;
        // Loaded once here and reused for every row instead of per bind.
        typeface = Helper.getFontTypeFace(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // `viewType` is ignored: every row uses the single notification layout.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder this adapter hands out is built by
        // `inflateViewHolder`.
        bindViewHolder((NotificationViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding a recycled row does no
     * view searches.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView messageView;
        TextView dateView;
        ImageView userImage;
        View seenView;
        TextView postView;
        TextView moreView;
        LinearLayout followLayout;
        TextView followView;
        ProgressBar followProgress;

        NotificationViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
            messageView = (TextView) itemView.findViewById(R.id.tv_notif);
            moreView = (TextView) itemView.findViewById(R.id.tv_notif_more);
            postView = (TextView) itemView.findViewById(R.id.tv_post);
            userImage = (ImageView) itemView.findViewById(R.id.img_user);
            followView = (TextView) itemView.findViewById(R.id.profile_tv_followme);
            followProgress = (ProgressBar) itemView.findViewById(R.id.progressBar_followme);
            followLayout = (LinearLayout) itemView.findViewById(R.id.profile_follow_me);
            seenView = itemView.findViewById(R.id.img_seen);
        }
    }

    public NotificationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Passing `false` lets RecyclerView attach the row itself while the parent still supplies
        // its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.c_notif, parent, false);
        return new NotificationViewHolder(view);
    }

    public void bindViewHolder(NotificationViewHolder viewHolder, int position) {

        final HashMap<String, String> item = items.get(position);
        // A missing or non-numeric "type" throws NumberFormatException here, before any view is
        // set, unlike "seen" below, which has a fallback.
        final int type = Integer.parseInt(item.get("type"));

        viewHolder.dateView.setTypeface(typeface);
        viewHolder.messageView.setTypeface(typeface);
        viewHolder.dateView.setText(item.get("ntdate"));

        // A missing or unparsable "seen" falls back to 0, which shows the unseen marker; any other
        // number hides it, e.g. "1" gives GONE and "abc" gives VISIBLE.
        int seen;
        try {
            seen = Integer.parseInt(item.get("seen"));
        } catch (Exception ignored) {
            seen = 0;
        }
        if (seen == 0) {
            viewHolder.seenView.setVisibility(View.VISIBLE);
        } else
            viewHolder.seenView.setVisibility(View.GONE);


        //set user image
        ImageLoader.LoadProfileImage(activity, viewHolder.userImage, item.get("u_pic_url"));
        // A new listener replaces the previous one on each bind, so a recycled holder always opens
        // the profile of the row now shown.
        viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, Ac_UP.class);
                intent.putExtra("name", item.get("u_name"));
                intent.putExtra("hid", item.get("u_hid"));
                intent.putExtra("pic_url", item.get("u_pic_url"));
                intent.putExtra("color", item.get("u_color"));
                activity.startActivity(intent);
            }
        });

        viewHolder.messageView.setText(item.get("message"));

        // Every branch sets each optional section to visible or gone, because a recycled holder
        // keeps whatever the previous row showed. Types 2 and 3 bind the same sections, type 4
        // shows only the follow button, and any other number leaves just the message, date and
        // avatar.
        switch (type) {
            case 1:
                bindPostContent(item, viewHolder);
                hideCommentContent(viewHolder);
                hideFollowButton(viewHolder);
                break;
            case 2:
                bindPostContent(item, viewHolder);
                bindCommentContent(item, viewHolder);
                hideFollowButton(viewHolder);
                break;
            case 3:
                bindPostContent(item, viewHolder);
                bindCommentContent(item, viewHolder);
                hideFollowButton(viewHolder);
                break;
            case 4:
                hideCommentContent(viewHolder);
                hidePostContent(viewHolder);
                bindFollowButton(item, viewHolder, position);
                break;
            default:
                hideCommentContent(viewHolder);
                hidePostContent(viewHolder);
                hideFollowButton(viewHolder);
        }
    }

    private void bindPostContent(final HashMap<String, String> item, NotificationViewHolder viewHolder) {
        viewHolder.postView.setVisibility(View.VISIBLE);
        // Only the post excerpt is italic, which sets it apart from the comment text beneath it.
        viewHolder.postView.setTypeface(typeface, Typeface.ITALIC);
        viewHolder.postView.setText(item.get("p_content"));
        viewHolder.postView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, Ac_Post.class);
                intent.putExtra("id", item.get("p_id"));
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Tapping the comment text opens the same post screen as the post excerpt, keyed by "p_id"; no
     * comment id is passed.
     */
    private void bindCommentContent(final HashMap<String, String> item, NotificationViewHolder holder) {
        holder.moreView.setVisibility(View.VISIBLE);
        holder.moreView.setTypeface(typeface);
        holder.moreView.setText(item.get("c_content"));
        holder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, Ac_Post.class);
                intent.putExtra("id", item.get("p_id"));
                activity.startActivity(intent);
            }
        });
    }

    private void bindFollowButton(final HashMap<String, String> item, final NotificationViewHolder viewHolder, final int position) {
        // Hidden when the row's user id equals the stored id of the current user; when logged out
        // the stored id is "-1", so the button shows for every other id.
        if (!item.get("u_hid").equals(UserFunction.getUserHID(activity))) {
            viewHolder.followLayout.setVisibility(View.VISIBLE);

            if (followStates.get(position)) {
                viewHolder.followLayout.setBackgroundResource(R.drawable.box_followed);
                viewHolder.followView.setText("دنبال می کنم");
                viewHolder.followView.setTextColor(Color.parseColor("#404040"));
                viewHolder.followView.setTypeface(typeface);
            } else {
                viewHolder.followLayout.setBackgroundResource(R.drawable.box_notfollowed);
                viewHolder.followView.setText("دنبال کن");
                viewHolder.followView.setTextColor(Color.WHITE);
                viewHolder.followView.setTypeface(typeface, Typeface.BOLD);
            }

            viewHolder.followView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (UserFunction.isUserLoggedIn(activity)) {
                        // The flag is read at click time rather than captured at bind time, so a
                        // change written into `followStates` after binding decides whether this
                        // click follows or unfollows.
                        boolean isFollowing = followStates.get(position);
                        // The task gets this row's progress bar, label and layout, plus the
                        // position and the shared flag list. The thread-pool executor lets it run
                        // beside other AsyncTasks instead of waiting on the default serial queue.
                        new FollowOrUnfollow(isFollowing, activity, item.get("u_hid"), viewHolder.followProgress, viewHolder.followView, viewHolder.followLayout, position, followStates)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        LoginPromptDialog dlr = new LoginPromptDialog(activity, "برای دنبال کردن سایر کاربران باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");
                        // The dialog is only shown when it has a window; a ColorDrawable of 0 is
                        // fully transparent, so only the dialog layout's own background is
                        // visible.
                        if (dlr.getWindow() != null) {
                            dlr.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            dlr.show();
                        }
                    }
                }
            });

        } else
            viewHolder.followLayout.setVisibility(View.GONE);
    }

    /**
     * Each hide helper touches one section only, so callers combine them to clear what the row's
     * type does not use.
     */
    private void hidePostContent(NotificationViewHolder holder) {
        holder.postView.setVisibility(View.GONE);
    }

    private void hideCommentContent(NotificationViewHolder holder) {
        holder.moreView.setVisibility(View.GONE);
    }

    private void hideFollowButton(NotificationViewHolder holder) {
        holder.followLayout.setVisibility(View.GONE);
    }
}
