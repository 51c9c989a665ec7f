/*
 * Shows a user's profile screen: header, counts, bio, a paged post list, and actions to follow,
 * block comments, report, share, view stories and, on the signed-in user's own profile, edit or
 * log out. onCreate resolves a user hid from intent extras or a deep-link URL, then starts
 * ProfileLoadTask. That task fetches the profile and, on the main thread, binds it through
 * loadUser, bindUserData and the pager adapter. The local followings table in ContentDbHelper is
 * the shared record of follow state. Load, follow and block tasks all read or reconcile it, and
 * the two progress flags keep one follow or block request in flight at a time.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_EditProfile;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_NotConfirmed;
import ir.zendatia.papillon.papillonsmsbank.story.view.Ac_View_Stories;
import ir.zendatia.papillon.papillonsmsbank.story.view.CircularStoryImageView;
import ir.zendatia.papillon.papillonsmsbank.story.view.GetUserStories;
import ir.zendatia.papillon.papillonsmsbank.story.view.GetUserStoriesListener;
import ir.zendatia.papillon.papillonsmsbank.util.D_AllowedComments;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;
import ir.zendatia.papillon.papillonsmsbank.util.OnAllowedCommentsChanged;
import ir.zendatia.papillon.papillonsmsbank.util.SyncFollowings;
import ir.zendatia.papillon.papillonsmsbank.util.SyncLikes;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The activity fields are shared between the UI callbacks and the background tasks, and
 * ProfileLoadTask.doInBackground writes several of them directly.
 */
public class Ac_UP extends AppCompatActivity {

    /**
     * At first this may hold a username or a deep-link segment rather than a hid. A successful
     * ProfileLoadTask replaces it with the hid from the response, and every later URL is built
     * from it.
     */
    private String userHid;
    /**
     * Stays null until a profile response includes an id. The story fetch on an avatar tap passes
     * this value as is.
     */
    private String userId = null;

    Typeface typeface;

    private String displayName;
    private String userColor;
    private String picUrl;

    /**
     * True means no follow request is running. A click sets it false before starting
     * FollowUserTask, and onPostExecute sets it back to true.
     */
    private boolean followInProgress = true;
    /**
     * Same idle-when-true rule as followInProgress, applied to BlockCommentsTask.
     */
    private boolean blockInProgress = true;

    /**
     * Set from the profile response. 0 hides the verified badge. Any other value shows it under
     * the header, and only 1 shows the toolbar copy when the header is collapsed.
     */
    int verified = 0;

    /**
     * Set by bindProfile (false) and setupOwnProfile (true). ProfileLoadTask uses it both to
     * choose its request flag and to decide which response fields to read.
     */
    private boolean ownProfile;
    /**
     * Starts at 1. A response for the user's own profile can overwrite it, and so can the
     * allowed-comments dialog callback. The dialog is opened with the current value.
     */
    int allowedComments = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_up);

        // The loading overlay is shown before any parsing, so a later finish() or error still
        // starts from a consistent overlay state.
        showLoadingState();

        AdManager.showBannerAd(this, "ad_state_banner_profile_page_pop_over");

        // refresh is true only when a "hid" extra was supplied. In that case loadUser binds intent
        // extras right away and the network result only refreshes them. Otherwise loadUser is
        // deferred until the server has returned the canonical hid.
        boolean refresh = true;
        try {
            // Anything other than a VIEW intent is treated as an in-app launch with extras. A
            // missing extras bundle throws here and ends in the catch below, which finishes the
            // activity.
            if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) {

                userHid = getIntent().getExtras().getString("hid");
                if (userHid == null) {
                    // A username is used as the lookup key in place of a hid. Binding waits for
                    // the response, which supplies the real hid.
                    String username = getIntent().getExtras().getString("username");
                    if (username != null) {
                        userHid = username;
                        refresh = false;
                    }
                }

            } else {

                // Deep links are accepted under either scheme of the public users path. The prefix
                // is removed, leaving the segment that follows it. Any other URL leaves userHid
                // null and the activity finishes.
                String url = getIntent().getData().toString();
                if (url.contains("http://site.example/pub/users/")) {
                    userHid = url.replace("http://site.example/pub/users/", "");
                } else if (url.contains("https://site.example/pub/users/")) {
                    userHid = url.replace("https://site.example/pub/users/", "");
                } else {
                    userHid = null;
                }

                // Keeps only the first path segment. For example, a link ending in
                // users/abc123/extra reduces to abc123, and a bare users/abc123 stays unchanged.
                if (userHid != null && userHid.contains("/")) {
                    userHid = userHid.substring(0, userHid.indexOf("/"));
                }
                refresh = false;

            }

            if (userHid != null) {

                // The typeface must be loaded before setupViews and every bind method, because
                // they all apply it to their text views.
                typeface = Helper.getFontTypeFace(getApplicationContext());
                setupViews();
                if (refresh) {
                    loadUser();
                }

                if (NetUtil.isConnected(getApplicationContext())) {

                    new ProfileLoadTask(refresh).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {

                    // The anonymous retry listener needs an effectively final copy of refresh.
                    final boolean fin_refresh = refresh;
                    // Offline at start: the overlay becomes a retry target. A tap while still
                    // offline does nothing, so the user can tap again once connected.
                    showError("ارتباط با اینترنت برقرار نیست.", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (NetUtil.isConnected(getApplicationContext())) {

                                showLoadingState();

                                new ProfileLoadTask(fin_refresh).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        }
                    });

                }

            } else {
                finish();
            }
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
            finish();
        }
    }

    /**
     * Resets the shared overlay to spinner mode. The overlay's click listener is cleared so that
     * taps while loading cannot start a second request.
     */
    private void showLoadingState() {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_error).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.GONE);
        findViewById(R.id.ll_loading).setOnClickListener(null);
    }

    /**
     * The whole overlay becomes the retry button. Callers pass the listener that restarts their
     * own load, and showLoadingState removes it again.
     */
    private void showError(String errorMessage, View.OnClickListener onRetryClickListener) {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.VISIBLE);
        TextView errorMsgTv = (TextView) findViewById(R.id.tv_error);
        errorMsgTv.setText(errorMessage);
        errorMsgTv.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
        errorMsgTv.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_loading).setOnClickListener(onRetryClickListener);
    }

    /**
     * Hiding the overlay also acts as the "profile loaded" signal that onResume checks before
     * touching follow state.
     */
    private void hideLoading() {
        findViewById(R.id.ll_loading).setVisibility(View.GONE);
    }

    /**
     * Applies fonts and listeners that do not depend on profile data. It runs before any response,
     * so everything here must work with only userHid known.
     */
    private void setupViews() {

        TextView profile_tv_followers = (TextView) findViewById(R.id.profile_tv_followers_num);
        profile_tv_followers.setTypeface(this.typeface);

        TextView profile_tv_followings = (TextView) findViewById(R.id.profile_tv_followings_num);
        profile_tv_followings.setTypeface(this.typeface);

        TextView profile_tv_points = (TextView) findViewById(R.id.profile_tv_points_num);
        profile_tv_points.setTypeface(this.typeface);

        TextView profile_tv_posts = (TextView) findViewById(R.id.profile_tv_posts_num);
        profile_tv_posts.setTypeface(this.typeface);

        TextView profile_tv_followers_static = (TextView) findViewById(R.id.profile_tv_followers_static);
        profile_tv_followers_static.setTypeface(this.typeface);

        TextView profile_tv_followings_static = (TextView) findViewById(R.id.profile_tv_followings_static);
        profile_tv_followings_static.setTypeface(this.typeface);

        TextView profile_tv_points_static = (TextView) findViewById(R.id.profile_tv_points_static);
        profile_tv_points_static.setTypeface(this.typeface);

        TextView profile_tv_posts_static = (TextView) findViewById(R.id.profile_tv_posts_static);
        profile_tv_posts_static.setTypeface(this.typeface);

        // Toolbar
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("");
            }
        } catch(Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }

        try {
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Shows the toolbar title once the bar has scrolled past two thirds of its
                    // height. For example, with a height of 600 the threshold is 400, so an offset
                    // of -450 shows the title and -300 hides it. The collapsed badge also needs
                    // verified equal to 1.
                    if (appBarLayout.getHeight() * 2 / 3 < - verticalOffset) {
                        findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
                        if (verified == 1) {
                            findViewById(R.id.img_verified_toolbar).setVisibility(View.VISIBLE);
                        }
                    } else {
                        findViewById(R.id.tv_title).setVisibility(View.GONE);
                        findViewById(R.id.img_verified_toolbar).setVisibility(View.GONE);
                    }
                }
            });
        } catch(Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
        // Toolbar

        findViewById(R.id.profile_ll_followers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The follower list screen gets a URL template. Only the user hid is filled in
                // here, and the offset placeholder is left for that screen.
                Intent intent = new Intent(Ac_UP.this, Ac_UserList.class);
                intent.putExtra("title", "دنبال کننده ها");
                intent.putExtra("url", "https://backend.example/410/user/follower/@user_hid/@offset".replace("@user_hid", userHid));
                startActivity(intent);
            }
        });

        findViewById(R.id.fr_acbar_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Shares the public profile link built from the current userHid. Before a response
                // arrives, that may still be a username or a deep-link segment.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://site.example/pub/users/" + userHid);
                startActivity(Intent.createChooser(shareIntent, "به اشتراک گذاری لینک پروفایل"));

            }
        });

        // Background sync runs only for a signed-in user with a connection. SyncLikes starts only
        // when SyncFollowings.start() returns false. Failures are reported and do not stop screen
        // setup.
        if (UserFunction.isUserLoggedIn(getApplicationContext()) && NetUtil.isConnected(getApplicationContext())) {
            try {
                if (!new SyncFollowings(getApplicationContext()).start()) {
                    new SyncLikes(getApplicationContext(), false).start();
                }
                Helper.updateFCM(getApplicationContext());
            } catch (Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }
        }

    }

    /**
     * Builds a new popup on each tap, so the follow and block labels reflect state at that moment.
     * ownProfile chooses between the edit/logout/allowed-comments set and the follow/report/block
     * set. Unused rows and their dividers are hidden so the layout has no stray separators.
     */
    private void showPopupMenu(View target, final boolean followed, final boolean blocked) {

        final PopupWindow popup = new PopupWindow(this);

        View layout = View.inflate(Ac_UP.this, R.layout.popup_profile, null);
        layout.setBackgroundColor(Color.TRANSPARENT);

        popup.setContentView(layout);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup with outside touch and a background drawable set dismisses when the
        // user taps outside it, on older platform versions too.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tv_editprofile = (TextView) layout.findViewById(R.id.tv_editprofile);
        TextView tv_logout = (TextView) layout.findViewById(R.id.tv_logout);
        TextView tv_follow = (TextView) layout.findViewById(R.id.tv_follow);
        TextView tv_report = (TextView) layout.findViewById(R.id.tv_report);
        TextView tv_block_comments = (TextView) layout.findViewById(R.id.tv_block_comments);
        TextView tv_allowed_comments = (TextView) layout.findViewById(R.id.tv_allowed_comments);

        if (ownProfile) {

            tv_report.setVisibility(View.GONE);
            tv_follow.setVisibility(View.GONE);
            tv_allowed_comments.setVisibility(View.VISIBLE);
            layout.findViewById(R.id.popup_divider_2_3).setVisibility(View.GONE);

            tv_editprofile.setTypeface(typeface);
            tv_logout.setTypeface(typeface);
            tv_allowed_comments.setTypeface(typeface);

            tv_editprofile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    D_EditProfile d_ep = new D_EditProfile(Ac_UP.this);
                    // A dialog is shown only when it has a window to make transparent. The popup
                    // is dismissed either way.
                    if (d_ep.getWindow() != null) {
                        d_ep.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        d_ep.show();
                    }
                    popup.dismiss();
                }
            });
            tv_logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Ac_UP.this);
                    alertDialogBuilder.setTitle("آیا می خواهید از حساب کاربری خود خارج شوید ؟");
                    alertDialogBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Logging out also clears the local followings table, so a later
                            // sign-in does not inherit another account's follow state. A database
                            // failure is only logged, and the activity still finishes.
                            Helper.logOutUser(getApplicationContext());

                            try {
                                ContentDbHelper dbHelper = new ContentDbHelper(Ac_UP.this);
                                dbHelper.followings_deleteAll();
                                dbHelper.close();
                            } catch (Exception ex) {
                                PapillonUtils.printStackTrace(ex);
                            }

                            Toast.makeText(Ac_UP.this, "خارج شدید", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.show();
                    popup.dismiss();
                }
            });

            tv_block_comments.setTypeface(typeface);
            // The label and list title contain two zero-width non-joiner characters, used for
            // Persian word joining in the displayed text.
            tv_block_comments.setText("بلاک شده\u200c\u200cها (نظرات)");
            tv_block_comments.setVisibility(View.VISIBLE);
            tv_block_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Ac_UP.this, Ac_UserList.class);
                    intent.putExtra("title", "بلاک شده\u200c\u200cها (نظرات)");
                    intent.putExtra("blocking_comments", true);
                    // The blocked-commenters list is passed a flag that the list screen can use to
                    // change its behaviour, plus the same hid-filled URL template.
                    intent.putExtra("url", "https://backend.example/410/user/blocking-comments/@user_hid/@offset".replace("@user_hid", userHid));
                    startActivity(intent);
                }
            });

            tv_allowed_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog starts from the current allowedComments. Its callback stores the
                    // new value in the activity field only. Nothing here sends it anywhere.
                    D_AllowedComments d_allowedComments = new D_AllowedComments(Ac_UP.this, allowedComments, new OnAllowedCommentsChanged() {
                        @Override
                        public void onChange(int value) {
                            allowedComments = value;
                        }
                    });
                    if (d_allowedComments.getWindow() != null) {
                        d_allowedComments.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        d_allowedComments.show();
                    }
                    popup.dismiss();
                }
            });

        } else {

            tv_editprofile.setVisibility(View.GONE);
            tv_logout.setVisibility(View.GONE);
            tv_allowed_comments.setVisibility(View.GONE);
            layout.findViewById(R.id.popup_divider_1_2).setVisibility(View.GONE);
            layout.findViewById(R.id.popup_divider_4_5).setVisibility(View.GONE);

            try {

                tv_follow.setTypeface(typeface);

                // The follow label is read from the local followings table when the menu opens.
                // Signed-out users always see the follow wording.
                if (UserFunction.isUserLoggedIn(getApplicationContext())) {
                    ContentDbHelper dbHelper = new ContentDbHelper(getApplicationContext());
                    if (dbHelper.followings_IsFollowing(userHid)) {
                        tv_follow.setText("لغو دنبال کردن");
                    } else {
                        tv_follow.setText("دنبال کردن");
                    }
                    dbHelper.close();
                } else {
                    tv_follow.setText("دنبال کردن");
                }
                tv_follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (UserFunction.isUserLoggedIn(getApplicationContext())) {

                            // Guard against double taps: a second tap while a follow request is
                            // running only shows a wait message.
                            if (followInProgress) {

                                followInProgress = false;
                                new FollowUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                PapillonUtils.showLongToast(getApplicationContext(), "در حال انجام درخواست شما ، لطفا صبر کنید");
                            }

                        } else {

                            LoginPromptDialog d_lr = new LoginPromptDialog(Ac_UP.this, "برای دنبال کردن سایر کاربران باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");
                            if (d_lr.getWindow() != null) {
                                d_lr.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                d_lr.show();
                            }

                        }

                        popup.dismiss();
                    }
                });

            } catch(Exception ex) {
                PapillonUtils.printStackTrace(ex);
                tv_follow.setVisibility(View.GONE);
            }

            tv_report.setTypeface(typeface);
            tv_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.reportUser_AlertDialog(userHid, Ac_UP.this);
                    popup.dismiss();
                }
            });

            tv_block_comments.setTypeface(typeface);
            // blocked is the state captured when setupMoreButton last ran. It picks both the label
            // and the action: when blocked is true, BlockCommentsTask calls the unblock endpoint.
            tv_block_comments.setText((blocked) ? "آنبلاک کردن نظرات" : "بلاک کردن نظرات");
            tv_block_comments.setVisibility(View.VISIBLE);
            tv_block_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (UserFunction.isUserLoggedIn(getApplicationContext())) {

                        if (blockInProgress) {

                            blockInProgress = false;
                            new BlockCommentsTask(blocked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            PapillonUtils.showLongToast(getApplicationContext(), "در حال انجام درخواست شما ، لطفا صبر کنید");
                        }

                    } else {
                        LoginPromptDialog d_lr = new LoginPromptDialog(Ac_UP.this, "برای بلاک کردن نظرات سایر کاربران باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");
                        if (d_lr.getWindow() != null) {
                            d_lr.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            d_lr.show();
                        }
                    }
                    popup.dismiss();
                }
            });

        }

        // The fixed offsets nudge the popup 50 pixels right of and 50 pixels above the anchor's
        // bottom-left corner.
        popup.showAsDropDown(target, 50, -50);
    }

    /**
     * On return from other screens, the follow icon is refreshed from the local table for other
     * users' profiles. This only happens once the loading overlay is gone, meaning a profile has
     * been bound and the fab has its follow role.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!this.ownProfile) {

                View view = findViewById(R.id.ll_loading);
                if (view != null && userHid != null && view.getVisibility() == View.GONE) {
                    ContentDbHelper dbHelper = new ContentDbHelper(getApplicationContext());
                    boolean followed = dbHelper.followings_IsFollowing(userHid);
                    updateFollowButton(followed, false);
                    dbHelper.close();
                }
            }
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    /**
     * Binds another user's profile from whatever loadUser gathered: intent extras, which may be
     * null. Name, header colour and avatar are only applied when present. Counts, bio and final
     * values come later from bindUserData. It also wires the fab as a follow toggle and sets its
     * icon from the local table.
     */
    private void bindProfile() {

        findViewById(R.id.profile_ll_followings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Ac_UP.this, Ac_UserList.class);
                intent.putExtra("title", "دنبال شونده ها");
                intent.putExtra("url", "https://backend.example/410/user/following/@user_hid/@offset".replace("@user_hid", userHid));
                startActivity(intent);
            }
        });

        TextView nameTV = (TextView) findViewById(R.id.profile_tv_name);
        nameTV.setTypeface(this.typeface);

        TextView titleTV = (TextView) findViewById(R.id.tv_title);
        titleTV.setTypeface(this.typeface);

        if (this.displayName != null) {
            nameTV.setText(this.displayName);
            titleTV.setText(this.displayName);
        }

        // Must be set here, before any later ProfileLoadTask request, so that request asks for
        // another user's view and parses follow and block flags.
        ownProfile = false;

        if (this.userColor != null) {
            applyHeaderColor();
        }

        final CircularStoryImageView picIV = (CircularStoryImageView) findViewById(R.id.profile_img_user);
        if (picUrl != null) ImageLoader.LoadProfileImage(this, picIV, picUrl);

        picIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (UserFunction.isUserLoggedIn(getApplicationContext())) {
                    // Stories open only while this UI preference is 1, its default when unset.
                    if (PapillonUtils.getSharedPreferences_UI_Properties(Ac_UP.this).getInt("s_vsip", 1) == 1) {

                        // The avatar is put into state 1 before the fetch. Both listener outcomes
                        // set it to state 4.
                        picIV.setState(1);
                        new GetUserStories(Ac_UP.this, userId, 2, createStoriesListener(Ac_UP.this, 2, 0, userId, picIV)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        PapillonUtils.showLongToast(Ac_UP.this, "نمایش استوری در حال حاضر غیرفعال می باشد، لطفا بعدا امتحان کنید.");
                    }
                } else {

                    LoginPromptDialog d_lr = new LoginPromptDialog(Ac_UP.this, "برای مشاهده استوری سایر کاربران باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");
                    if (d_lr.getWindow() != null) {
                        d_lr.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        d_lr.show();
                    }

                }

            }
        });

        // Initial fab icon from local data, before the server's follow flag arrives and possibly
        // corrects it in onPostExecute.
        ContentDbHelper dbHelper = new ContentDbHelper(getApplicationContext());
        boolean followed = dbHelper.followings_IsFollowing(userHid);
        updateFollowButton(followed, false);
        dbHelper.close();

        findViewById(R.id.fab_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (UserFunction.isUserLoggedIn(getApplicationContext())) {
                    if (followInProgress) {

                        followInProgress = false;
                        new FollowUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        PapillonUtils.showLongToast(getApplicationContext(), "در حال انجام درخواست شما ، لطفا صبر کنید");
                    }
                } else {
                    // go to login

                    LoginPromptDialog d_lr = new LoginPromptDialog(Ac_UP.this, "برای دنبال کردن سایر کاربران باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");
                    if (d_lr.getWindow() != null) {
                        d_lr.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        d_lr.show();
                    }

                }

            }
        });

    }

    /**
     * Wraps a story fetch result into a launch of the story viewer. The viewer gets a one-element
     * user list built from this activity's current hid, name and picture, with the selected index
     * pointing at it. On failure the avatar state is restored and the message is toasted only when
     * one was given.
     */
    private GetUserStoriesListener createStoriesListener(final Activity activity, final int userType, final int selUserIndex, final String userId, final CircularStoryImageView imageView) {
        return new GetUserStoriesListener() {
            @Override
            public void onStoriesFetched(String sessionId, ArrayList<HashMap<String, String>> userStories) {

                final Intent intent = new Intent(activity, Ac_View_Stories.class);
                intent.putExtra("view_stories_session_id", sessionId);
                intent.putExtra("view_selected_user_type", userType);

                ArrayList<HashMap<String, String>> users = new ArrayList<>();
                HashMap<String, String> user = new HashMap<>();
                user.put("id", userId);
                user.put("hid", userHid);
                user.put("name", displayName);
                user.put("pic_url", picUrl);
                users.add(user);

                intent.putExtra("view_stories_users", users);
                intent.putExtra("view_stories_selected_user_index", selUserIndex);
                intent.putExtra("view_stories_selected_user_id", userId);
                intent.putExtra("view_stories_user_stories", userStories);

                // The viewer launch is posted 50 ms later on the main looper. The avatar state
                // change and the zoom transition are applied together in that callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        imageView.setState(4);
                        // Started for result with request code 302. onActivityResult only acts on
                        // code 500, so no result from the viewer is handled there.
                        startActivityForResult(intent, 302);
                        activity.overridePendingTransition(R.anim.zoom_out_enter, R.anim.zoom_no_exit);
                    }
                }, 50);

            }

            @Override
            public void onFailed(String errorMessage) {

                imageView.setState(4);

                if (errorMessage != null) {
                    PapillonUtils.showLongToast(Ac_UP.this, errorMessage);
                }

            }
        };
    }

    /**
     * Colours the header, the collapsed toolbar scrim and, from Lollipop on, the status bar. The
     * status bar uses a darker shade: the HSV value is multiplied by 0.8, so a value of 0.65
     * becomes 0.52 while hue and saturation stay the same.
     */
    private void applyHeaderColor() {
        findViewById(R.id.profile_header).setBackgroundColor(getHeaderColor());
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setContentScrimColor(getHeaderColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float[] mHSV = new float[3];
            Color.colorToHSV(getHeaderColor(), mHSV);
            mHSV[2] *= 0.8f;
            int mColor = Color.HSVToColor(mHSV);
            getWindow().setStatusBarColor(mColor);
            collapsingToolbar.setStatusBarScrimColor(mColor);
        }
    }

    /**
     * userColor is expected as hex digits without the leading hash. A null or unparseable value
     * throws inside parseColor and falls back to the fixed default.
     */
    private int getHeaderColor() {
        try {
            return Color.parseColor("#" + this.userColor);
        } catch (Exception ex) {
            return Color.parseColor("#4175A6");
        }
    }

    /**
     * The image only reflects the followed flag. Animation is requested only after a completed
     * follow or unfollow.
     */
    private void updateFollowButton(boolean followed, boolean animate) {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_profile);
        if (animate) fab.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
        if (followed) {
            fab.setImageResource(R.drawable.followed);
        } else {
            fab.setImageResource(R.drawable.follow);
        }
    }

    /**
     * Numbers below 1000 are shown in full. Above that, exp is the power of 1000 that fits and the
     * quotient is truncated. For example, 1500 gives exp 1, suffix k and text 1k, and 2,345,678
     * gives exp 2, suffix M and text 2M. The text view is only updated when the text differs.
     */
    private void setCompactCount(int count, TextView textView) {
        String text;
        if (count < 1000) {
            text = Helper.number2farsi(count);
        } else {
            int exp = (int) (Math.log(count) / Math.log(1000));
            String post = "" + "kMGTPE".charAt(exp - 1);
            text = Helper.number2farsi((int) (count / Math.pow(1000, exp))) + post;
        }
        if (!textView.getText().toString().equals(text)) textView.setText(text);
    }

    /**
     * Own-profile counterpart of bindProfile. Name and colour come from stored account data, the
     * avatar from the account's own image loader, and the fab becomes an edit button instead of a
     * follow toggle.
     */
    private void setupOwnProfile() {

        findViewById(R.id.profile_ll_followings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Ac_UP.this, Ac_UserList.class);
                intent.putExtra("title", "دنبال شونده ها");
                // For the user's own following list, the list screen is also passed refresh=true.
                intent.putExtra("refresh", true);
                intent.putExtra("url", "https://backend.example/410/user/following/@user_hid/@offset".replace("@user_hid", userHid));
                startActivity(intent);
            }
        });

        TextView nameTV = (TextView) findViewById(R.id.profile_tv_name);
        nameTV.setText(displayName);
        nameTV.setTypeface(this.typeface);

        TextView titleTV = (TextView) findViewById(R.id.tv_title);
        titleTV.setText(displayName);
        titleTV.setTypeface(this.typeface);

        // Set before any later ProfileLoadTask, so that request sends i=1 and reads the
        // confirmation and allowed-comments fields.
        ownProfile = true;

        final CircularStoryImageView picIV = (CircularStoryImageView) findViewById(R.id.profile_img_user);
        ImageLoader.LoadMyProfileImage(this, picIV);
        picIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (PapillonUtils.getSharedPreferences_UI_Properties(Ac_UP.this).getInt("s_vsip", 1) == 1) {
                    picIV.setState(1);
                    // Same story flow as bindProfile, with type 4 instead of 2 and no sign-in
                    // check.
                    new GetUserStories(Ac_UP.this, userId, 4, createStoriesListener(Ac_UP.this, 4, 0, userId, picIV)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    PapillonUtils.showLongToast(Ac_UP.this, "نمایش استوری در حال حاضر غیرفعال می باشد، لطفا بعدا امتحان کنید.");
                }

            }
        });

        // Applied unconditionally. A null stored colour falls back to the default in
        // getHeaderColor.
        applyHeaderColor();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_profile);
        fab.setImageResource(R.drawable.edit);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D_EditProfile d_ep = new D_EditProfile(Ac_UP.this);
                if (d_ep.getWindow() != null) {
                    d_ep.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    d_ep.show();
                }
            }
        });
    }

    /**
     * Chooses own versus other profile by comparing userHid with the signed-in hid. It runs once
     * from onCreate when refresh is true, otherwise from ProfileLoadTask after userHid holds the
     * server's hid. Any failure is reported and the screen is left as it was.
     */
    private void loadUser() {
        try {
            if (!userHid.equals(UserFunction.getUserHID(getApplicationContext()))) {

                try {
                    // If any extra lookup fails, all three fields are reset together, so
                    // bindProfile never mixes extras with stale values.
                    this.displayName = getIntent().getExtras().getString("name");
                    this.userColor = getIntent().getExtras().getString("color");
                    this.picUrl = getIntent().getExtras().getString("pic_url");
                } catch(Exception ex) {
                    this.displayName = null;
                    this.userColor = null;
                    this.picUrl = null;
                }

                bindProfile();

            } else {

                this.displayName = UserFunction.getUserDisplayName(getApplicationContext());
                this.userColor = UserFunction.getUserColor(getApplicationContext());
                this.picUrl = UserFunction.getUserPicUrl(getApplicationContext());

                setupOwnProfile();
                // The own-profile menu needs no follow or block state, so both flags are false.
                setupMoreButton(false, false);
            }
        } catch(Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    /**
     * The click listener captures these flags by value, so each state change must call this again
     * to refresh them. ProfileLoadTask and BlockCommentsTask both do.
     */
    private void setupMoreButton(final boolean followed, final boolean blocked) {
        findViewById(R.id.fr_acbar_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, followed, blocked);
            }
        });
    }

    /**
     * Only the header badge is handled here. The toolbar badge is decided in the app bar offset
     * listener from the same field.
     */
    private void updateVerifiedBadge() {

        if (this.verified == 0) {
            findViewById(R.id.img_verified).setVisibility(View.GONE);
        } else {
            findViewById(R.id.img_verified).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Applies a successful profile response to every view and overwrites the cached name, colour
     * and picture fields. For the user's own profile it also stores these values in account
     * storage. Failures inside are reported, and views already updated keep their new values.
     */
    private void bindUserData(String name, String username, String picUrl, String color,
                              String points, String bio, String numFollowers, String numFollowings, int postCount, int autolink, int biomaxlines) {

        try {

            this.displayName = name;
            this.userColor = color;
            this.picUrl = picUrl;

            TextView nameTV = (TextView) findViewById(R.id.profile_tv_name);
            nameTV.setText(this.displayName);

            TextView titleTV = (TextView) findViewById(R.id.tv_title);
            titleTV.setText(this.displayName);

            applyHeaderColor();

            final CircularStoryImageView picIV = (CircularStoryImageView) findViewById(R.id.profile_img_user);
            // The avatar request is skipped if the activity is no longer present.
            if (Helper.isActivityPresent(this)) ImageLoader.LoadProfileImage(this, picIV, this.picUrl);

            TextView bioTV = (TextView) findViewById(R.id.profile_tv_bio);
            // The bio is shown only when it is non-empty and biomaxlines is non-zero. A value of 3
            // keeps the layout's own line limit, and any other non-zero value replaces it.
            // Autolink 1 turns web addresses in the bio into links.
            if (!bio.equals("")) {
                if (biomaxlines != 0) {
                    bioTV.setText(bio);
                    if (biomaxlines != 3) bioTV.setMaxLines(biomaxlines);
                    bioTV.setTypeface(this.typeface);
                    bioTV.setVisibility(View.VISIBLE);
                    if (autolink == 1) Linkify.addLinks(bioTV, Linkify.WEB_URLS);
                } else {
                    bioTV.setVisibility(View.GONE);
                }
            } else {
                bioTV.setVisibility(View.GONE);
            }

            // A non-numeric count throws here. That skips the remaining counts and listeners in
            // this block, while the header and bio above stay bound and the own-profile storage
            // below still runs.
            try {
                TextView pointsTV = (TextView) findViewById(R.id.profile_tv_points_num);
                final int pointsCount = Integer.parseInt(points);
                setCompactCount(pointsCount, pointsTV);
                findViewById(R.id.profile_ll_points).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap shows the exact figure with comma grouping in threes before digit
                        // conversion. For example, 1234567 becomes 1,234,567.
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                        otherSymbols.setGroupingSeparator(',');
                        DecimalFormat decimalFormat = new DecimalFormat();
                        decimalFormat.setDecimalFormatSymbols(otherSymbols);
                        decimalFormat.setGroupingSize(3);

                        String postNumStr = decimalFormat.format(pointsCount);
                        PapillonUtils.showLongToast(getApplicationContext(), Helper.number2farsi(postNumStr));
                    }
                });

                final int followingsCount = Integer.parseInt(numFollowings);
                final int followersCount = Integer.parseInt(numFollowers);

                setCompactCount(followingsCount, (TextView) findViewById(R.id.profile_tv_followings_num));
                setCompactCount(followersCount, (TextView) findViewById(R.id.profile_tv_followers_num));

                // Re-registers the follower listener set in setupViews, now with the count in the
                // list title.
                findViewById(R.id.profile_ll_followers).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Ac_UP.this, Ac_UserList.class);
                        intent.putExtra("title", "دنبال کننده ها" + " (" + Helper.number2farsi(followersCount) + ")");
                        intent.putExtra("url", "https://backend.example/410/user/follower/@user_hid/@offset".replace("@user_hid", userHid));
                        startActivity(intent);
                    }
                });

                // Rebinds the followings list with the count in the title. The own-profile variant
                // keeps the refresh flag used by setupOwnProfile.
                if (!userHid.equals(UserFunction.getUserHID(getApplicationContext()))) {

                    findViewById(R.id.profile_ll_followings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Ac_UP.this, Ac_UserList.class);
                            intent.putExtra("title", "دنبال شونده ها" + " (" + Helper.number2farsi(followingsCount) + ")");
                            intent.putExtra("url", "https://backend.example/410/user/following/@user_hid/@offset".replace("@user_hid", userHid));
                            startActivity(intent);
                        }
                    });
                } else {
                    findViewById(R.id.profile_ll_followings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Ac_UP.this, Ac_UserList.class);
                            intent.putExtra("title", "دنبال شونده ها" + " (" + Helper.number2farsi(followingsCount) + ")");
                            intent.putExtra("refresh", true);
                            intent.putExtra("url", "https://backend.example/410/user/following/@user_hid/@offset".replace("@user_hid", userHid));
                            startActivity(intent);
                        }
                    });
                }

                TextView postsTV = (TextView) findViewById(R.id.profile_tv_posts_num);

                // A post count of zero or below hides the posts number, its label and its divider
                // instead of showing 0.
                if (postCount > 0) {
                    setCompactCount(postCount, postsTV);

                    findViewById(R.id.profile_ll_posts).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                            otherSymbols.setGroupingSeparator(',');
                            DecimalFormat decimalFormat = new DecimalFormat();
                            decimalFormat.setDecimalFormatSymbols(otherSymbols);
                            decimalFormat.setGroupingSize(3);

                            String postNumStr = decimalFormat.format(postCount);
                            PapillonUtils.showLongToast(getApplicationContext(), Helper.number2farsi(postNumStr));
                        }
                    });
                } else {
                    postsTV.setVisibility(View.GONE);
                    findViewById(R.id.profile_tv_posts_static).setVisibility(View.GONE);
                    findViewById(R.id.ll_postnum_divider).setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }

            // ownProfile was set by loadUser before this call on every path, so only the signed-in
            // user's own data is written to account storage. Null bio and username are stored as
            // empty strings.
            if (this.ownProfile) {
                UserFunction.setUserPicUrl(getApplicationContext(), picUrl);
                UserFunction.setUserColor(getApplicationContext(), color);
                UserFunction.setUserName(getApplicationContext(), name);
                UserFunction.setUserBio(getApplicationContext(), (bio == null) ? "" : bio);
                UserFunction.setUser_UserName(getApplicationContext(), (username == null) ? "" : username);
            }

        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 500 is handled. On success the avatar is reset to the placeholder and
        // the account's own image is loaded again.
        switch (requestCode) {
            case 500:
                if (resultCode == RESULT_OK) {
                    try {
                        CircularStoryImageView v = (CircularStoryImageView) findViewById(R.id.profile_img_user);
                        v.setImageResource(R.drawable.guestuser);
                        ImageLoader.LoadMyProfileImage(getApplicationContext(), v);
                    } catch(Exception ex) {
                        PapillonUtils.printStackTrace(ex);
                    }
                }
                break;
        }
    }

    /**
     * Fetches the profile off the main thread into its own fields, then binds on the main thread.
     * Besides its own fields, doInBackground writes the activity's userHid, userId, verified and
     * allowedComments. fin_refresh decides whether loadUser must still run after the response
     * arrives.
     */
    private class ProfileLoadTask extends AsyncTask<String, String, String> {

        boolean ok = true;
        int success = 0;
        String message;

        String picUrl, name, username, color, bio, numFollowers, numFollowings, points;

        int postListType;
        String postListUrl;

        int postCount;
        int autolink;
        int biomaxlines;

        /**
         * The confirmation fields default to 1 whenever missing or unparseable. In onPostExecute a
         * value of 1 never triggers a prompt.
         */
        int mailConfirmed, mobileConfirmed, userConfirmed, showConfirmPrompt;

        boolean isFollowed = false;
        boolean isBlockedComments = false;

        boolean fin_refresh;
        /**
         * refresh false means loadUser has not run yet for this screen, so onPostExecute must run
         * it with the server-supplied hid.
         */
        ProfileLoadTask(boolean refresh) {
            this.fin_refresh = refresh;
        }

        protected String doInBackground(String... args) {

            try {

                String url = ("https://backend.example/410/user/get-profile/@user_hid").replace("@user_hid", userHid);

                HashMap<String, String> params = new HashMap<>();
                params.put("uhid", UserFunction.getUserHID(getApplicationContext()));
                // ownProfile is only set by loadUser(). On the refresh path that has already
                // happened, so "i" is correct. On the username and deep-link paths loadUser() has
                // not run yet, so this sends "0"; for the signed-in user's own profile,
                // onPostExecute then loads again with "1".
                params.put("i", (ownProfile ? "1" : "0"));
                params.put("vcode", Helper.getVersionCode(getApplicationContext()));

                // A null or malformed response throws here or below and lands in the outer catch,
                // which marks the load as failed.
                JSONObject json = JSONParser.get(url, params, true, getApplicationContext());
                success = json.getInt("success");

                if (success == 1) {

                    JSONObject u = json.getJSONObject("user");

                    // The server's hid replaces whatever key was used for the lookup, such as a
                    // username or deep-link segment, so later URLs and database keys use the
                    // canonical hid.
                    userHid = u.getString("hid");
                    if (u.has("id")) userId = u.getString("id");

                    name = u.getString("name");
                    username = u.getString("username");
                    picUrl = u.getString("pic_url");
                    color = u.getString("color");
                    points = u.getString("points");
                    bio = u.getString("bio");
                    if (bio == null) bio = "";
                    numFollowers = u.getString("num_followers");
                    numFollowings = u.getString("num_followings");
                    verified = u.getInt("verified");

                    try {
                        // Unparseable list type falls back to -1, which PostsPagerAdapter handles
                        // through its default branch.
                        postListType = Integer.parseInt(u.getString("postListType"));
                    } catch (Exception ex) {
                        postListType = -1;
                        PapillonUtils.printStackTrace(ex);
                    }
                    postListUrl = u.getString("postListUrl");

                    try {
                        postCount = Integer.parseInt(u.getString("post_count"));
                    } catch(Exception ex) {
                        postCount = 0;
                        PapillonUtils.printStackTrace(ex);
                    }

                    // Only for other users' profiles are follow and block flags read. Flags
                    // missing from the response stay false.
                    if (!ownProfile) {
                        try {
                            if (u.has("is_blocked_comments")) {
                                isBlockedComments = (u.getInt("is_blocked_comments") == 1);
                            }
                            if (u.has("is_followed")) {
                                isFollowed = (u.getInt("is_followed") == 1);
                            }

                            // Reconciles the local followings table with the server: server
                            // followed but local missing means insert, and local present but
                            // server not followed means delete. After this the table matches the
                            // response.
                            ContentDbHelper dbHelper = new ContentDbHelper(getApplicationContext());
                            boolean followed = dbHelper.followings_IsFollowing(userHid);
                            if (isFollowed && !followed) {
                                dbHelper.followings_insertByHid(userHid);
                            } else if (!isFollowed && followed) {
                                dbHelper.followings_delete(userHid);
                            }

                            dbHelper.close();

                        } catch(Exception ex) {
                            PapillonUtils.reportStackTrace(ex);
                        }
                    } else {

                        // The own-profile response may carry the allowed-comments setting. When
                        // the key is absent, the current value is kept.
                        if (u.has("allowed_comments")) {
                            allowedComments = u.getInt("allowed_comments");
                        }

                        try {
                            if (u.has("isMailConfirmed")) {
                                mailConfirmed = Integer.parseInt(u.getString("isMailConfirmed"));
                            } else {
                                mailConfirmed = 1;
                            }
                        } catch (Exception ex) {
                            mailConfirmed = 1;
                            PapillonUtils.printStackTrace(ex);
                        }

                        try {
                            mobileConfirmed = Integer.parseInt(u.getString("isMobileConfirmed"));
                        } catch(Exception ex) {
                            mobileConfirmed = 1;
                            PapillonUtils.printStackTrace(ex);
                        }

                        try {
                            userConfirmed = Integer.parseInt(u.getString("isUserConfirmed"));
                        } catch (Exception ex) {
                            userConfirmed = 1;
                            PapillonUtils.printStackTrace(ex);
                        }

                        try {
                            showConfirmPrompt = Integer.parseInt(u.getString("showConfirmPrompt"));
                        } catch(Exception ex) {
                            showConfirmPrompt = 1;
                            PapillonUtils.printStackTrace(ex);
                        }
                    }

                    // Missing autolink disables linking (0). Missing biomaxlines falls back to 3,
                    // which bindUserData treats as keeping the layout's own line limit.
                    try {
                        autolink = Integer.parseInt(u.getString("autolink"));
                    } catch(Exception ex) {
                        autolink = 0;
                        PapillonUtils.printStackTrace(ex);
                    }
                    try {
                        biomaxlines = Integer.parseInt(u.getString("biomaxlines"));
                    } catch (Exception ex) {
                        biomaxlines = 3;
                        PapillonUtils.printStackTrace(ex);
                    }
                } else {
                    // A non-success response keeps the server message for a toast. A missing
                    // message throws, is caught below, and the load still fails without a message.
                    message = json.getString("message");
                    ok = false;
                }

            } catch (Exception ex) {
                PapillonUtils.printStackTrace(ex);
                ok = false;
            }
            return null;
        }

        protected void onPostExecute(String file_url) {
            try {

                // All UI work is skipped when the activity is no longer present.
                if (Helper.isActivityPresent(Ac_UP.this)) {
                    if (ok) {

                        if (!fin_refresh) {
                            // userHid now holds the server hid, so the own-versus-other choice in
                            // loadUser is made against the canonical value.
                            loadUser();
                            if (ownProfile) {
                                // Own profile reached by username or deep link: the first request
                                // was sent with i=0, so it is discarded and a second load runs
                                // with refresh true. That load sends i=1 and gets the own-profile
                                // fields.
                                new ProfileLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                return;
                            }
                        }
                        // Gives the more menu the server's follow and block flags. For the own
                        // profile both are false and unused there.
                        setupMoreButton(isFollowed, isBlockedComments);
                        updateVerifiedBadge();

                        // The server's follow flag overrides the icon set earlier from local data.
                        // The own profile keeps its edit icon.
                        if (!ownProfile) {
                            if (isFollowed) {
                                updateFollowButton(true, false);
                            } else {
                                updateFollowButton(false, false);
                            }
                        }
                        bindUserData(name, username, picUrl, color, points, bio, numFollowers, numFollowings, postCount, autolink, biomaxlines);

                        // With no posts, the pager is hidden and an empty-state message is shown
                        // in its place.
                        if (postCount == 0) {

                            TextView tvNothing = (TextView) findViewById(R.id.tv_nothing);
                            tvNothing.setTypeface(typeface);
                            tvNothing.setVisibility(View.VISIBLE);
                            findViewById(R.id.myViewPager).setVisibility(View.GONE);

                        } else {

                            ArrayList<Integer> pageTypes = new ArrayList<>();
                            ArrayList<String> pageTitles = new ArrayList<>();
                            ArrayList<String> pageURLs = new ArrayList<>();
                            SparseBooleanArray destroyedPages = new SparseBooleanArray();
                            // Entries for pages 0 and 1 are pre-filled so that destroyItem can
                            // tell on first use that neither has been destroyed yet.
                            for (int i = 0; i < 2; i++) destroyedPages.put(i, false);

                            PapillonUtils.e("list", postListType + "," + postListUrl);

                            // The pager has a single page built from the response's list type and
                            // URL.
                            pageTypes.add(postListType);
                            pageURLs.add(postListUrl);
                            pageTitles.add("آخرین پست ها");

                            ViewPager mViewPager = (ViewPager) findViewById(R.id.myViewPager);
                            PostsPagerAdapter mPAdapter = new PostsPagerAdapter(getSupportFragmentManager(), pageTypes, pageTitles, pageURLs, destroyedPages);
                            mViewPager.setAdapter(mPAdapter);
                            // An offscreen limit of 1 keeps one neighbouring page alive.
                            mViewPager.setOffscreenPageLimit(1);
                            mViewPager.setCurrentItem(0);

                        }

                        hideLoading();

                        // Prompts apply only to the own profile and only when the server asks for
                        // one. For an unconfirmed account, the checks go in order: mobile
                        // unconfirmed, mail unconfirmed, no mobile, no mail. For a confirmed
                        // account the same order uses softer wording. Only the first match shows a
                        // dialog.
                        if (ownProfile) {
                            if (showConfirmPrompt == 1) {
                                if (userConfirmed == 0) {
                                    // user not confirmed
                                    if (mobileConfirmed == 0) {

                                        // mobile not confirmed
                                        String message = "حساب کاربری شما فعال نیست.\n" +
                                                "لطفا با وارد کردن کد ارسال شده حساب خود را فعال کنید.\n\n" +
                                                "در صورتی که شماره موبایل خود را اشتباه وارد کرده اید روی تغییر شماره کلیک کنید.\n";
                                        // The number is appended only when a stored mobile exists.
                                        if (UserFunction.getUserMobile(getApplicationContext()) != null) {
                                            message += "شماره شما : " + UserFunction.getUserMobileNumber(getApplicationContext());
                                        }
                                        message += "\n\n" +
                                                "برای ارسال دوباره کد فعال سازی روی ارسال مجدد کلیک کنید.";

                                        D_NotConfirmed d_notConfirmed = new D_NotConfirmed(Ac_UP.this, "تایید شماره موبایل", message, "تغییر شماره", true, true);
                                        if (d_notConfirmed.getWindow() != null) {
                                            d_notConfirmed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            d_notConfirmed.show();
                                        }

                                    } else if (mailConfirmed == 0) {

                                        // mail not confirmed

                                        String message = "حساب کاربری شما فعال نیست.\n" +
                                                "لطفا با مراجعه به ایمیل خود روی لینک فعال سازی کلیک کنید.\n\n" +
                                                "در صورتی که ایمیل خود را اشتباه وارد کرده اید روی تغییر ایمیل کلیک کنید.\n";
                                        if (UserFunction.getUserMail(getApplicationContext()) != null) message += "ایمیل شما : " + UserFunction.getUserMail(getApplicationContext());
                                        message += "\n\n" +
                                                "برای ارسال دوباره ایمیل فعال سازی روی ارسال مجدد کلیک کنید.";

                                        D_NotConfirmed d_notConfirmed = new D_NotConfirmed(Ac_UP.this, "تایید ایمیل", message, "تغییر ایمیل", false, true);
                                        if (d_notConfirmed.getWindow() != null) {
                                            d_notConfirmed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            d_notConfirmed.show();
                                        }

                                    } else if (mobileConfirmed == -1) {

                                        // no mobile number
                                        String message = "حساب کاربری شما فعال نیست.\n" +
                                                "لطفا با وارد کردن شماره موبایل حساب خود را فعال کنید\n";

                                        D_NotConfirmed d_notConfirmed = new D_NotConfirmed(Ac_UP.this, "شماره موبایل", message, "وارد کردن شماره", true, false);
                                        if (d_notConfirmed.getWindow() != null) {
                                            d_notConfirmed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            d_notConfirmed.show();
                                        }

                                    } else if (mailConfirmed == -1) {

                                        // no mail
                                        String message = "حساب کاربری شما فعال نیست.\n" +
                                                "لطفا با وارد کردن ایمیل حساب خود را فعال نمایید.\n";

                                        D_NotConfirmed d_notConfirmed = new D_NotConfirmed(Ac_UP.this, "ایمیل", message, "وارد کردن ایمیل", false, false);
                                        if (d_notConfirmed.getWindow() != null) {
                                            d_notConfirmed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            d_notConfirmed.show();
                                        }

                                    }
                                } else if (mobileConfirmed == 0) {

                                    // mobile not confirmed
                                    String message = "شماره موبایل شما تایید نشده است.\n" +
                                            "لطفا با وارد کردن کد ارسال شده شماره موبایل خود را تایید کنید.\n\n" +
                                            "در صورتی که شماره موبایل خود را اشتباه وارد کرده اید روی تغییر شماره کلیک کنید.\n";
                                    if (UserFunction.getUserMobile(getApplicationContext()) != null) message += "شماره شما : " + UserFunction.getUserMobileNumber(getApplicationContext()) + "\n";
                                    message += "\n" +
                                            "برای ارسال دوباره کد فعال سازی روی ارسال مجدد کلیک کنید.";

                                    D_NotConfirmed d_notConfirmed = new D_NotConfirmed(Ac_UP.this, "تایید شماره موبایل", message, "تغییر شماره", true, true);
                                    if (d_notConfirmed.getWindow() != null) {
                                        d_notConfirmed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        d_notConfirmed.show();
                                    }

                                } else if (mailConfirmed == 0) {

                                    // mail not confirmed
                                    String message = "ایمیل شما تایید نشده است.\n" +
                                            "لطفا با مراجعه به ایمیل خود روی لینک فعال سازی کلیک کنید.\n\n" +
                                            "در صورتی که ایمیل خود را اشتباه وارد کرده اید روی تغییر ایمیل کلیک کنید.\n";
                                    if (UserFunction.getUserMail(getApplicationContext()) != null) message += "ایمیل شما : " + UserFunction.getUserMail(getApplicationContext()) + "\n";
                                    message += "\n" +
                                            "برای ارسال دوباره ایمیل فعال سازی روی ارسال مجدد کلیک کنید.";

                                    D_NotConfirmed d_notConfirmed = new D_NotConfirmed(Ac_UP.this, "تایید ایمیل", message, "تغییر ایمیل", false, true);
                                    if (d_notConfirmed.getWindow() != null) {
                                        d_notConfirmed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        d_notConfirmed.show();
                                    }

                                } else if (mobileConfirmed == -1) {

                                    // no mobile
                                    String message = "حساب شما دارای شماره موبایل نمی باشد\n" +
                                            "برای بهره مندی از امنیت بیشتر و امکان بازیابی حساب از طریق شماره موبایل لطفا شماره خود را وارد نمایید.\n\n" +
                                            "\nوارد کردن شماره موبایل اختیاری می باشد.";

                                    D_NotConfirmed d_notConfirmed = new D_NotConfirmed(Ac_UP.this, "شماره موبایل", message, "وارد کردن شماره", true, false);
                                    if (d_notConfirmed.getWindow() != null) {
                                        d_notConfirmed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        d_notConfirmed.show();
                                    }

                                } else if (mailConfirmed == -1) {

                                    // no email
                                    String message = "حساب شما دارای ایمیل نمی باشد.\n" +
                                            "برای بهره مندی از امنیت بیشتر و امکان بازیابی حساب از طریق ایمیل لطفا ایمیل خود را وارد نمایید.\n\n" +
                                            "\nوارد کردن ایمیل اختیاری می باشد.";

                                    D_NotConfirmed d_notConfirmed = new D_NotConfirmed(Ac_UP.this, "ایمیل", message, "وارد کردن ایمیل", false, false);
                                    if (d_notConfirmed.getWindow() != null) {
                                        d_notConfirmed.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        d_notConfirmed.show();
                                    }
                                }
                            }
                        }

                        // The interstitial is requested only after a successful load has been
                        // bound.
                        AdManager.showInterstitialAdByPageType(
                                Ac_UP.this,
                                "ad_state_interstitial_profile_page");

                    } else {

                        if (message != null) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }

                        // On failure the overlay becomes a retry target that repeats the load with
                        // the same refresh mode, so a deferred loadUser still runs on a later
                        // success. A tap while offline does nothing.
                        showError("تلاش دوباره", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (NetUtil.isConnected(getApplicationContext())) {

                                    showLoadingState();

                                    new ProfileLoadTask(fin_refresh).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                }
                            }
                        });

                    }
                }
            } catch(Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }
        }
    }

    /**
     * Creates and holds the post-list fragments from parallel lists of types, titles and URLs.
     * Position i reads index i of each list, so the three lists must have the same length.
     * getCount uses the URL list size.
     */
    private class PostsPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<Integer> pageTypes;
        ArrayList<String> pageTitles;
        ArrayList<String> pageURLs;
        SparseBooleanArray destroyedPages;

        PostsPagerAdapter(FragmentManager fm, ArrayList<Integer> pageTypes, ArrayList<String> pageTitles, ArrayList<String> pageURLs, SparseBooleanArray destroyedPages) {
            super(fm);

            this.pageTypes = pageTypes;
            this.pageTitles = pageTitles;
            this.pageURLs = pageURLs;

            this.destroyedPages = destroyedPages;

        }

        @Override
        public Fragment getItem(int i) {

            // Type 105 URLs still contain the user hid placeholder, and it is filled in here with
            // the current userHid. Every other type, including unknown ones, passes its URL
            // through unchanged.
            switch (this.pageTypes.get(i)) {
                case 101: {
                    return Frag_PostList.newInstance(this.pageTypes.get(i), this.pageURLs.get(i));
                }
                case 102: {
                    return Frag_PostList.newInstance(this.pageTypes.get(i), this.pageURLs.get(i));
                }
                case 105: {
                    String url = this.pageURLs.get(i).replace("@user_hid", userHid);
                    return Frag_PostList.newInstance(this.pageTypes.get(i), url);
                }
                default: {
                    return Frag_PostList.newInstance(this.pageTypes.get(i), this.pageURLs.get(i));
                }
            }
        }

        @Override
        public int getCount() {
            return this.pageURLs.size();
        }

        public CharSequence getPageTitle(int position) {
            return this.pageTitles.get(position);
        }

        /**
         * Only positions 0 and 1 are ever passed to the superclass, and each only once, as tracked
         * in destroyedPages. Calls for higher positions and repeat calls leave their fragments in
         * place.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position < 2) {
                if (!destroyedPages.get(position)) {
                    super.destroyItem(container, position, object);
                    destroyedPages.put(position, true);
                }
            }
        }

    }

    /**
     * Toggles follow state for userHid. The action is picked from the local followings table, and
     * on success the table and fab are flipped together. On any outcome followInProgress is set
     * back to true so the next tap is accepted.
     */
    private class FollowUserTask extends AsyncTask<String, String, String> {

        boolean success = true;
        String message;

        protected String doInBackground(String... args) {

            try {

                ContentDbHelper dbHelper = new ContentDbHelper(getApplicationContext());
                String url;
                // Follow versus unfollow depends on the local table, not on the icon. The table
                // must match what the user sees, which ProfileLoadTask ensures by reconciling it.
                if (dbHelper.followings_IsFollowing(userHid)) {
                    url = "https://backend.example/410/user/unfollow/@user_hid".replace("@user_hid", userHid);
                } else {
                    url = "https://backend.example/410/user/follow/@user_hid".replace("@user_hid", userHid);
                }
                dbHelper.close();

                HashMap<String, String> params = new HashMap<>();
                // The request carries the signed-in account's hid and token.
                params.put("hid", UserFunction.getUserHID(getApplicationContext()));
                params.put("token", UserFunction.getUserToken(getApplicationContext()));

                JSONObject json = JSONParser.get(url, params, false, getApplicationContext());
                // The response's success code is read into a local. Any value other than 1 clears
                // the field this task uses in onPostExecute.
                int success = json.getInt("success");
                message = json.getString("message");

                if (success != 1) this.success = false;

            } catch (Exception ex) {
                this.success = false;
                // Network or parsing failures get a fixed generic message, so the failure toast
                // always has text on this path.
                message = "مشکلی پیش آمده است.";
                PapillonUtils.reportStackTrace(ex);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_profile);
            // The fab is blanked while the request runs and given a real icon again in
            // onPostExecute on both success and failure.
            fab.setImageResource(R.drawable.blank);
        }

        protected void onPostExecute(String file_url) {
            try {
                if (success) {

                    ContentDbHelper dbHelper = new ContentDbHelper(getApplicationContext());
                    // The table still holds the pre-request state, so the same lookup used in
                    // doInBackground decides the flip. A row that was present is deleted, with an
                    // unfollowed icon, and a missing row is inserted, with a followed icon.
                    if (dbHelper.followings_IsFollowing(userHid)) {
                        updateFollowButton(false, true);
                        dbHelper.followings_delete(userHid);
                    } else {
                        updateFollowButton(true, true);
                        dbHelper.followings_insertByHid(userHid);
                    }
                    dbHelper.close();

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                } else {

                    // On failure nothing changes in the table. The icon is restored from it
                    // without animation.
                    ContentDbHelper dbHelper = new ContentDbHelper(getApplicationContext());
                    if (dbHelper.followings_IsFollowing(userHid)) {
                        updateFollowButton(true, false);
                    } else {
                        updateFollowButton(false, false);
                    }
                    dbHelper.close();

                    if (message != null) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    } else {
                        Ac_Splash.showProblem(getApplicationContext());
                    }
                }
            } catch(Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }

            // Placed after the try/catch so the follow guard is released even if updating the UI
            // throws.
            followInProgress = true;
        }
    }

    /**
     * Sends a block or unblock of comments for userHid. block holds the state captured when the
     * menu opened: true means currently blocked, so the unblock endpoint is called. On success the
     * more menu is rebuilt with the opposite state.
     */
    private class BlockCommentsTask extends AsyncTask<String, String, String> {

        boolean success = true;
        String message;
        boolean block;

        BlockCommentsTask(boolean block) {
            this.block = block;
        }

        protected String doInBackground(String... args) {

            try {

                String url;
                if (block) {
                    url = "https://backend.example/410/user/unblock-comments/@user_hid".replace("@user_hid", userHid);
                } else {
                    url = "https://backend.example/410/user/block-comments/@user_hid".replace("@user_hid", userHid);
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("hid", UserFunction.getUserHID(getApplicationContext()));
                params.put("token", UserFunction.getUserToken(getApplicationContext()));

                JSONObject json = JSONParser.get(url, params, false, getApplicationContext());
                // As in FollowUserTask, only a success code of 1 keeps the task successful, and
                // exceptions supply a fixed generic message.
                int success = json.getInt("success");
                message = json.getString("message");

                if (success != 1) this.success = false;

            } catch (Exception ex) {
                this.success = false;
                message = "مشکلی پیش آمده است.";
                PapillonUtils.reportStackTrace(ex);
            }
            return null;
        }

        protected void onPostExecute(String file_url) {
            if (success) {

                ContentDbHelper dbHelper = new ContentDbHelper(getApplicationContext());
                boolean followed = dbHelper.followings_IsFollowing(userHid);
                // The more button is rebuilt so the next popup shows the flipped block label and
                // sends the opposite request. The follow flag is re-read from the local table.
                setupMoreButton(followed, !block);
                dbHelper.close();

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                if (message != null) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } else {
                    Ac_Splash.showProblem(getApplicationContext());
                }
            }

            // Released last so a second block tap is accepted only after this result has been
            // applied.
            blockInProgress = true;
        }
    }
}
