/*
 * Binds a list of user records, each a string map, to RecyclerView rows that show a name, points,
 * an avatar and one action button. Two Boolean lists, kept parallel to the user list by position,
 * decide what the button does. When the follow list is present the button toggles following;
 * otherwise it toggles blocking, using the block list. A tap on the button either passes the row's
 * position, views and state list to a background task on the shared thread pool, or asks a
 * signed-out user to log in. Taps on the avatar or name open the profile screen with the row's
 * fields.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.util.BlockOrUnblockComments;
import ir.zendatia.papillon.papillonsmsbank.util.FollowOrUnfollow;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    /**
     * One map per row; the keys read here are u_name, u_points, u_hid, u_pic_url and u_color.
     */
    ArrayList<HashMap<String, String>> users;
    /**
     * Indexed like users. When null, every row switches to block mode, so blockStates must then
     * have an entry for each position.
     */
    ArrayList<Boolean> followStates;
    private ArrayList<Boolean> blockStates;
    Activity activity;
    Typeface typeface;

    /**
     * The lists are kept by reference, so changes made to them elsewhere appear on the next bind.
     * The typeface is resolved once here rather than for each row.
     */
    UserListAdapter(ArrayList<HashMap<String, String>> users
            , ArrayList<Boolean> followStates
            , ArrayList<Boolean> blockStates
            , Activity activity) {
        this.users = users;
        this.followStates = followStates;
        this.blockStates = blockStates;
        this.activity = activity;
        typeface = Helper.getFontTypeFace(activity);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, final int position) {
        final HashMap<String, String> user = users.get(position);


        holder.nameText.setText(user.get("u_name"));
        holder.nameText.setTypeface(typeface);
        int point = 0;
        try {
            // A missing or non-numeric value falls into the catch and leaves point at 0, which
            // hides the points text below. For example, "12" shows 12 passed through
            // Helper.number2farsi, while "abc" hides the text.
            point = Integer.parseInt(user.get("u_points"));
        } catch (Exception ex) {
        }

        // Both branches set visibility because a recycled holder keeps whatever state the previous
        // row left on it.
        if (point != 0) {
            holder.pointsText.setText(Helper.number2farsi(point) + " امتیاز");
            holder.pointsText.setTypeface(typeface);
            holder.pointsText.setVisibility(View.VISIBLE);
        } else
            holder.pointsText.setVisibility(View.GONE);

        // The signed-in user's own row gets no action button. Every map must contain u_hid, since
        // equals is called on its value.
        if (!user.get("u_hid").equals(UserFunction.getUserHID(activity))) {
            holder.followMeLayout.setVisibility(View.VISIBLE);


            // Without follow states the list works on block states instead
            if (followStates != null) {
                // Background, label, color and weight are all set in each branch, so a holder
                // reused from a row in the other state does not keep that row's look.
                if (followStates.get(position)) {
                    holder.followMeLayout.setBackgroundResource(R.drawable.box_followed);
                    holder.followMeText.setText("دنبال می کنم");
                    holder.followMeText.setTextColor(Color.parseColor("#404040"));
                    holder.followMeText.setTypeface(typeface, Typeface.NORMAL);
                } else {
                    holder.followMeLayout.setBackgroundResource(R.drawable.box_notfollowed);
                    holder.followMeText.setText("دنبال کن");
                    holder.followMeText.setTextColor(Color.WHITE);
                    holder.followMeText.setTypeface(typeface, Typeface.BOLD);
                }
            } else {
                if (blockStates.get(position)) {
                    holder.followMeLayout.setBackgroundResource(R.drawable.box_followed);
                    holder.followMeText.setText("آنبلاک کن");
                    holder.followMeText.setTextColor(Color.parseColor("#404040"));
                    holder.followMeText.setTypeface(typeface, Typeface.NORMAL);
                } else {
                    holder.followMeLayout.setBackgroundResource(R.drawable.box_notfollowed);
                    holder.followMeText.setText("بلاک کن");
                    holder.followMeText.setTextColor(Color.WHITE);
                    holder.followMeText.setTypeface(typeface, Typeface.BOLD);
                }
            }
        } else
            holder.followMeLayout.setVisibility(View.GONE);


        // The listener captures this bind's position and user. Because binding runs again whenever
        // a holder is reused, each bind replaces the listener and the tap acts on the row
        // currently shown.
        holder.followMeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserFunction.isUserLoggedIn(activity)) {
                    if (followStates != null) {
                        // The state is read when the button is tapped, not when the row is bound,
                        // so it reflects any change made to the list since binding. The task also
                        // receives the list and position so it can work on this row.
                        boolean followed = followStates.get(position);
                        new FollowOrUnfollow(followed, activity,
                                user.get("u_hid"), holder.progressBar, holder.followMeText,
                                holder.followMeLayout, position, followStates).executeOnExecutor
                                (AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        boolean blocked = blockStates.get(position);
                        new BlockOrUnblockComments(blocked, activity,
                                user.get("u_hid"), holder.progressBar, holder.followMeText,
                                holder.followMeLayout, position, blockStates).executeOnExecutor
                                (AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {

                    // The same login prompt is used in block mode too.
                    LoginPromptDialog d = new LoginPromptDialog(activity, "" +
                            "برای دنبال کردن سایر کاربران باید وارد حساب خود شوید.\n" +
                            "اگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");
                    // The dialog is shown only when it has a window, because the transparent
                    // background is set on that window.
                    if (d.getWindow() != null) {
                        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        d.show();
                    }
                }
            }
        });

        // A single listener is shared by the avatar and the name, so both open the same profile
        // screen with the row's fields as extras under the keys shown.
        View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Ac_UP.class);
                intent.putExtra("name", user.get("u_name"));
                intent.putExtra("hid", user.get("u_hid"));
                intent.putExtra("pic_url", user.get("u_pic_url"));
                intent.putExtra("color", user.get("u_color"));
                activity.startActivity(intent);
            }
        };

        holder.avatarImage.setOnClickListener(profileClickListener);
        holder.nameText.setOnClickListener(profileClickListener);

        // This runs on every bind, so a recycled avatar view gets this row's picture.
        ImageLoader.LoadProfileImage(activity, holder.avatarImage, user.get("u_pic_url"));

    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        final View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.b_ulist, parent, false);
        return new UserViewHolder(itemView);
    }

    /**
     * Looks up the row's views once per holder, so each bind reuses them instead of searching the
     * layout again.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {
        TextView pointsText, nameText;
        ImageView avatarImage;
        TextView followMeText;
        LinearLayout followMeLayout;
        ProgressBar progressBar;

        UserViewHolder(View parent) {
            super(parent);

            nameText = (TextView) parent.findViewById(R.id.profile_tv_name);
            pointsText = (TextView) parent.findViewById(R.id.profile_tv_points);
            avatarImage = (ImageView) parent.findViewById(R.id.profile_img_user);
            followMeText = (TextView) parent.findViewById(R.id.profile_tv_followme);
            followMeLayout = (LinearLayout) parent.findViewById(R.id.profile_follow_me);
            progressBar = (ProgressBar) parent.findViewById(R.id.progressBar_followme);
        }
    }
}
