/*
 * Feeds a RecyclerView with suggested users, each a map of string fields, showing the "username"
 * entry with a shared typeface and passing "pic_url" to ImageLoader for the picture view. The list
 * starts empty and updateUsers swaps it for a new one, which triggers a full rebind. Tapping a row
 * plays a click animation on the picture and hands that row's map to the listener given at
 * construction. GetSuggestedUserListener is a separate callback shape for delivering a fetched
 * list or an error message.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.util.CIMG3;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_UserSuggestion extends RecyclerView.Adapter<Adapter_UserSuggestion.UserViewHolder> {

    private Context context;
    private Activity activity;
    private Typeface fontTypeface;
    /**
     * Replaced by reference in updateUsers rather than copied, and may become null, in which case
     * getItemCount reports zero rows.
     */
    private ArrayList<HashMap<String, String>> users;
    private OnUserSuggestionClickListener userClickListener;

    Adapter_UserSuggestion(Context context, Activity activity, OnUserSuggestionClickListener listener) {
        this.context = context;
        this.activity = activity;
        this.users = new ArrayList<>();
        this.userClickListener = listener;
        // Resolved once here and reused for every bound row instead of being looked up per bind.
        fontTypeface = Helper.getFontTypeFace(context);
    }

    public void updateUsers(ArrayList<HashMap<String, String>> users) {
        this.users = users;
        // The whole list is swapped, so every visible row is rebound rather than diffing
        // individual items.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Not attached to the parent here because the RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_view_user_suggestion, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        bindUser(holder, position);
    }

    private void bindUser(final UserViewHolder holder, int position) {
        // Captured as final so the click listener reports this binding's map; a recycled holder
        // gets a fresh listener on each bind, so a tap always reports the row currently shown.
        final HashMap<String, String> user = users.get(position);
        holder.usernameView.setText(user.get("username"));
        holder.usernameView.setTypeface(fontTypeface);
        ImageLoader.LoadProfileImage(activity, holder.profilePicView, user.get("pic_url"));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.profilePicView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
                // The listener from the constructor is called without a null check, so one must be
                // supplied.
                userClickListener.onUserClicked(user);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (users != null) ? users.size() : 0;
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        CIMG3 profilePicView;
        TextView usernameView;

        UserViewHolder(View itemView) {
            super(itemView);

            usernameView = (TextView) itemView.findViewById(R.id.tv_username);
            profilePicView = (CIMG3) itemView.findViewById(R.id.img_profile_pic);
        }
    }

    public interface OnUserSuggestionClickListener {
        void onUserClicked(HashMap<String, String> user);
    }

    public interface GetSuggestedUserListener {
        void onFetched(ArrayList<HashMap<String, String>> arrayList);

        void onFailed(String error);
    }
}
