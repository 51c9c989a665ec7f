/*
 * Shows a small options dialog for one comment, with actions that depend on who is viewing it. A
 * logged-in user who wrote the comment or owns the post gets a delete action. A post owner viewing
 * someone else's comment also gets two bulk-delete actions. Anyone else gets only a report action.
 * Each action hands the comment's "id" entry to a Helper confirmation dialog and then closes this
 * dialog; remove actions also pass the matching REMOVE_TYPE value and the removal listener.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.util.OnCommentRemoved;

import java.util.HashMap;

public class D_CommentOptions extends Dialog {

    /**
     * Removal scope values, each passed to Helper.removeComment_AlertDialog from the menu row that
     * matches it.
     */
    public static final int REMOVE_TYPE_1_ONE_COMMENT = 1;
    public static final int REMOVE_TYPE_2_ALL_COMMENTS_ON_CURRENT_POST = 2;
    public static final int REMOVE_TYPE_3_ALL_COMMENTS_ON_ALL_POSTS_OF_THIS_USER = 3;
    public Activity activity;
    Typeface typeface;
    /**
     * Must contain "u_hid" for the author check and "id" for every action.
     */
    private HashMap<String, String> commentData;
    private String postOwnerHid;
    private OnCommentRemoved removalListener;

    public D_CommentOptions(Activity activity, HashMap<String, String> commentData, String postOwnerHid, OnCommentRemoved removalListener) {
        super(activity);
        this.activity = activity;
        this.commentData = commentData;
        this.postOwnerHid = postOwnerHid;
        this.removalListener = removalListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_commentoptions);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The width is 80% of the screen width, or 55% of the width when 80% of the width exceeds
        // 80% of the height.
        int w = (int) (metrics.widthPixels * 0.8);
        if (w > (int) (metrics.heightPixels * 0.8)) w = (int) (metrics.widthPixels * 0.55);
        if (getWindow() != null) getWindow().setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
        typeface = Helper.getFontTypeFace(activity);

        // isUserLoggedIn is tested first, so the hid comparisons only run for a logged-in user.
        // Matching either the comment author's hid or postOwnerHid hides the report row.
        if (UserFunction.isUserLoggedIn(activity) && (UserFunction.getUserHID(activity).equals(commentData.get("u_hid")) || UserFunction.getUserHID(activity).equals(postOwnerHid))) {
            findViewById(R.id.tv_report).setVisibility(View.GONE);

            TextView delete_this_comment = (TextView) findViewById(R.id.tv_delete);
            delete_this_comment.setTypeface(typeface);
            delete_this_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Helper.removeComment_AlertDialog(REMOVE_TYPE_1_ONE_COMMENT, commentData.get("id"), activity, removalListener);
                    dismiss();
                }
            });

            // The bulk deletes appear only for the post owner viewing another user's comment. An
            // owner viewing their own comment sees only the single delete.
            if (UserFunction.getUserHID(activity).equals(postOwnerHid) && !UserFunction.getUserHID(activity).equals(commentData.get("u_hid"))) {
                TextView delete_comments_of_this_user = (TextView) findViewById(R.id.tv_delete_all_of_this_user_in_current_post);
                TextView delete_all_of_this_user = (TextView) findViewById(R.id.tv_delete_all_of_this_user_in_all_of_your_posts);
                delete_comments_of_this_user.setTypeface(typeface);
                delete_all_of_this_user.setTypeface(typeface);

                delete_comments_of_this_user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Helper.removeComment_AlertDialog(REMOVE_TYPE_2_ALL_COMMENTS_ON_CURRENT_POST, commentData.get("id"), activity, removalListener);
                        dismiss();
                    }
                });

                delete_all_of_this_user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Helper.removeComment_AlertDialog(REMOVE_TYPE_3_ALL_COMMENTS_ON_ALL_POSTS_OF_THIS_USER, commentData.get("id"), activity, removalListener);
                        dismiss();
                    }
                });

            } else {
                findViewById(R.id.tv_delete_all_of_this_user_in_current_post).setVisibility(View.GONE);
                findViewById(R.id.tv_delete_all_of_this_user_in_all_of_your_posts).setVisibility(View.GONE);
            }

        } else {
            // Reached when the user is not logged in, or is neither the author nor the post owner.
            // All delete rows are hidden, and only report is wired.
            findViewById(R.id.tv_delete).setVisibility(View.GONE);
            findViewById(R.id.tv_delete_all_of_this_user_in_current_post).setVisibility(View.GONE);
            findViewById(R.id.tv_delete_all_of_this_user_in_all_of_your_posts).setVisibility(View.GONE);

            TextView tv_report = (TextView) findViewById(R.id.tv_report);
            tv_report.setTypeface(typeface);
            tv_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Helper.reportComment_AlertDialog(commentData.get("id"), activity);
                    // Each handler dismisses this dialog right after opening the confirmation
                    // dialog, so it is gone whether or not the user confirms.
                    dismiss();
                }
            });
        }

    }
}
