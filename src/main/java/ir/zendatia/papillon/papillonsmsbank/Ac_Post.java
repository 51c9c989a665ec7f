/*
 * Shows one post with its comments and lets the user like, save, share, copy, report and comment
 * on it. The post comes either as a ready map in the intent, which goes straight to setUp, or as
 * an id from a link or extra, which FetchPostTask downloads before calling setUp. setUp builds the
 * list, binds the header views and starts LoadCommentsTask for the first page; scrolling, retry
 * taps and swipe-to-refresh start further LoadCommentsTask or RefreshPostTask runs. The flags
 * loading, refreshing and hasMore are shared by these tasks and listeners and decide when a new
 * load may start. Like counts, comment counts and saved flags live in SharedPreferences keyed by
 * post id, and comment votes in a separate file keyed by comment id.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.annotation.SuppressLint;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_CommentOptions;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_PostOptions;
import ir.zendatia.papillon.papillonsmsbank.util.DoubleTapTextView;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;
import ir.zendatia.papillon.papillonsmsbank.util.OnCommentRemoved;
import ir.zendatia.papillon.papillonsmsbank.util.OnCommentsClosedOrOpened;
import ir.zendatia.papillon.papillonsmsbank.util.OnSpecialClickListener;
import ir.zendatia.papillon.papillonsmsbank.util.HashtagFormatter;
import ir.zendatia.papillon.papillonsmsbank.util.HashtagClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ac_Post extends Activity
{

    /**
     * Created in setupList, so it stays null until setUp has run; the task callbacks check it for
     * null before notifying.
     */
    CommentAdapter commentAdapter;
    private ListView            listView;
    /**
     * Id of the comment being replied to. A row's reply button sets it, and a tap on the reply
     * banner or a successful send clears it. SendCommentTask sends it as replied_id when it is not
     * null.
     */
    private String              replyToId;
    /**
     * Hid of the author of the comment being replied to. canSendComment compares it with the
     * current user's hid so that a user cannot reply to their own comment.
     */
    private String              replyToHid;

    /**
     * Backing list for CommentAdapter, one string map per comment (id, content, totp, ctdate,
     * approved_date, u_* and ru_* fields). reloadComments and RefreshPostTask replace it with a
     * new list, and LoadCommentsTask appends pages to it. The adapter reads this field on every
     * call, so a new list shows after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> comments;
    /**
     * True while another page of comments may exist. LoadCommentsTask sets it from the size of
     * each page, and the scroll listener only pages while it is true.
     */
    private boolean hasMore;
    /**
     * True while a LoadCommentsTask is in flight. It is set before each execute and cleared at the
     * end of showPage, so scroll events and retry taps cannot start a second load at the same
     * time.
     */
    private boolean loading;
    /**
     * Starts true so the scroll listener cannot page before bindPost has run and cleared it.
     * refreshPost sets it again, and RefreshPostTask clears it 1.5 s after it finishes.
     */
    private boolean refreshing = true;
    private SwipeRefreshLayout swipeRefresh;
    private String             postId;
    /**
     * The post on screen as string fields (id, content, tdate, approved_date, cm_allowed, u_name,
     * u_hid, u_color, u_pic_url). RefreshPostTask and the comment-option callbacks change it in
     * place.
     */
    private HashMap<String, String> post;
    /**
     * These three preference files are keyed by post id: "fnum" holds the like count, "cnum" the
     * comment count, and "sst" holds 1 when the post is saved. setupList opens them, so anything
     * that reads them must run after it.
     */
    private SharedPreferences likePrefs;
    private SharedPreferences commentCountPrefs;
    private SharedPreferences savedPrefs;
    /**
     * Counts failed page loads in a row. A successful page resets it to 0, and after the sixth
     * failure in a row showPage clears hasMore.
     */
    int retryCount = 0;

    /**
     * Position of this post in the list of the screen that started this one, or -1 when no
     * post_position extra was given. setLikeResult only sets a result when it is not -1.
     */
    int     listPosition     = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById below. CommentAdapter also looks up views
        // of this layout when it is created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_post);

        // The full-screen loading overlay stays up until loadContent hides it. showError reuses
        // the same overlay as an error panel.
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);

        // This outer catch only reports the error. If it is reached, the overlay stays on screen
        // with its spinner.
        try
        {
            //*SET FONTS
            EditText comment = (EditText) findViewById(R.id.comment_edittext);
            // The comment box gets the app font here, because setupCommentInput only runs once the
            // post is bound.
            comment.setTypeface(Helper.getFontTypeFace(getApplicationContext()));

            Intent              intent              = getIntent();

            //*Get post information
            if (Intent.ACTION_VIEW.equals(intent.getAction()))
            {
                // For a VIEW intent, the post id is whatever follows a fixed post-link prefix, in
                // either its http or its https form. For example, the prefix followed by 123 gives
                // postId 123. A link matching neither form leaves postId null.
                Uri uri = getIntent().getData();
                String url = uri.toString();

                if (url.contains("http://web.example/pub/posts/"))
                    postId = url.replace("http://web.example/pub/posts/", "");
                else if (url.contains("https://web.example/pub/posts/"))
                    postId = url.replace("https://web.example/pub/posts/", "");
                else
                    postId = null;

                // A null id means the link did not match, so the overlay shows an error and a tap
                // on it goes back.
                if (postId != null)
                {
                    // When offline, the overlay shows an error, and tapping it puts the spinner
                    // back, which ends further taps, and starts the fetch without checking the
                    // connection again.
                    if (NetUtil.isConnected(getApplicationContext()))
                        new FetchPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    else showError("ارتباط با اینترنت برقرار نیست", new View.OnClickListener()
                    {
                        // showLoadingState also removes the overlay's click listener, so a second
                        // tap cannot start a second fetch.
                        @Override
                        public void onClick(View v)
                        {
                            showLoadingState();
                            new FetchPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }
                    });
                }
                else
                    showError("لینک مورد نظر نادرست می باشد.", new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // With no usable id there is nothing to load, so the error tap just
                            // closes this screen.
                            onBackPressed();
                        }
                    });
            }
            else
            {
                try
                {
                    // A caller from inside the app passes the whole post as the serializable "map"
                    // extra. If that extra is missing, post is null, post.get throws, and control
                    // moves to the catch below, which tries a plain "id" extra instead.
                    post = (HashMap<String, String>) getIntent().getSerializableExtra("map");
                    postId = post.get("id");

                    try
                    {
                        // The position is optional. Without it listPosition stays -1 and no like
                        // result is returned to the caller.
                        if (intent.hasExtra("post_position"))
                            listPosition = intent.getIntExtra("post_position", -1);
                    }
                    catch (Exception ex)
                    {
                        PapillonUtils.reportStackTrace(ex);
                    }

                    // The post is already in hand here, so setUp runs at once with no network
                    // fetch.
                    setUp();
                }
                catch (Exception ex)
                {
                    try
                    {
                        // Fallback for callers that pass only the id. If there are no extras at
                        // all, getExtras returns null, the call throws, and the inner catch shows
                        // a generic error.
                        postId = getIntent().getExtras().getString("id");

                        if (postId != null)
                        {
                            if (NetUtil.isConnected(getApplicationContext()))
                                new FetchPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            else showError("ارتباط با اینترنت برقرار نیست", new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    showLoadingState();
                                    new FetchPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                                }
                            });
                        }
                        else
                            showError("لینک مورد نظر نادرست می باشد.", new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    onBackPressed();
                                }
                            });
                    }
                    catch (Exception ex_)
                    {
                        // Reached when neither a post map nor an id could be read. The tap action
                        // closes the screen.
                        PapillonUtils.reportStackTrace(ex_);

                        showError("مشکلی پیش آمده است", new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                onBackPressed();
                            }
                        });
                    }
                }
            }
        }
        catch (Exception ex)
        {
            PapillonUtils.reportStackTrace(ex);
        }

        // The back arrow in the action bar behaves like the system back button.
        findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    /**
     * Turns the loading overlay into an error panel. It hides the spinner, shows the retry icon
     * and the given text, and makes the whole overlay clickable with the given listener.
     * showLoadingState undoes each of these steps.
     */
    private void showError(String error, View.OnClickListener listener)
    {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.GONE);

        findViewById(R.id.retry).setVisibility(View.VISIBLE);

        TextView errorView = ((TextView) findViewById(R.id.tv_error));
        errorView.setText(error);
        errorView.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
        errorView.setVisibility(View.VISIBLE);

        // The listener goes on the whole overlay rather than on the retry icon, so a tap anywhere
        // on it counts.
        findViewById(R.id.ll_loading).setOnClickListener(listener);
    }

    /**
     * Runs once per screen from setUp. It adds the header, which holds the post itself, and a
     * footer, sets the adapter, and opens the preference files that bindPost and toggleLike read
     * later.
     */
    private void setupList()
    {
        // Starts true so the first scroll to the end can request a page.
        hasMore  = true;
        comments = new ArrayList<>();

        listView = (ListView) findViewById(R.id.listview); //*I NEED THIS TO KNOW WHEN TO LOAD MORE ITEMS
        // Header and footer are added with isSelectable false. Because the header takes position
        // 0, comment i sits at list position i + 1.
        listView.addHeaderView(getLayoutInflater().inflate(R.layout.c_post_header, null), null,
                                false);
        listView.addFooterView(getLayoutInflater().inflate(R.layout.c_post_footer, null), null,
                                false);

        commentAdapter = new CommentAdapter();

        // The adapter is set after the header and footer are added, as the header-and-footer API
        // on this ListView version needs.
        listView.setAdapter(commentAdapter);

        // Paging is checked only when the scroll state changes, not on every scroll frame.
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                int lastInScreen = Ac_Post.this.listView.getLastVisiblePosition();

                try
                {
                    // A page is requested when no refresh or load is running, more may exist, and
                    // the last visible position has reached comments.size(). Position 2 is
                    // excluded. With 10 comments, comment 10 sits at position 10 and the footer at
                    // 11, so seeing either one requests offset 10.
                    if (!refreshing && hasMore && (lastInScreen != 2) && (lastInScreen >=
                                                                  comments.size()) && !loading)
                    {
                        // When offline, nothing happens and loading stays false, so a later scroll
                        // can try again.
                        if (NetUtil.isConnected(getApplicationContext()))
                        {
                            // The flag is set before the task starts, so further scroll events in
                            // the meantime fail the check above.
                            loading = true;
                            // The offset is the number of comments already held. For example,
                            // after two full pages it is 20.
                            new LoadCommentsTask(comments.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }
                    }
                }
                catch (Exception ex)
                {
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
                    totalItemCount)
            {
            }
        });

        // These names must match the files FetchPostTask writes the counts into before setupList
        // runs.
        likePrefs = getSharedPreferences("fnum", Context.MODE_PRIVATE);
        commentCountPrefs = getSharedPreferences("cnum", Context.MODE_PRIVATE);
        savedPrefs = getSharedPreferences("sst",Context.MODE_PRIVATE);

        // Shows the banner ad for this page type.
        AdManager.showBannerAd(this, "ad_state_banner_post_page_pop_over");
    }

    /**
     * Reverses showError: the overlay shows the spinner again with no message, no retry icon and
     * no click action.
     */
    private void showLoadingState()
    {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_error).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.GONE);
        // Clearing the listener stops a second tap from starting another FetchPostTask while one
        // is running.
        findViewById(R.id.ll_loading).setOnClickListener(null);
    }

    /**
     * Order matters here. setupList opens the preference files and creates the adapter, which
     * bindPost reads and sets, and loadContent then starts the first comment page, which fills
     * that adapter. FetchPostTask calls this after a download, and onCreate calls it when the map
     * was passed in.
     */
    private void setUp()
    {
        try
        {
            //*DON'T CONTINUE IF THE ACTIVITY IS DESTROYED
            if (!Helper.isActivityPresent(this)) return;

            setupList();
            bindPost();
            // Any failure in the three steps is reported and stops the rest. For example, if
            // bindPost throws, no comments are loaded.
            loadContent();
        }
        catch (Exception ex)
        {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    /**
     * Binds the header views and the post-level buttons. It runs once, from setUp. A refresh calls
     * the bind* helpers and setupCommentInput directly and does not call this method.
     */
    private void bindPost()
    {
        // The id is read again from the map, which also covers the case where FetchPostTask filled
        // the map from the server.
        postId = post.get("id");
        Typeface typeface = Helper.getFontTypeFace(getApplicationContext());
        bindTitle(typeface); //*Bind title
        bindUser(typeface); //*Bind user
        bindDetails(typeface); //*Bind details

        // The heart view and the like count view are captured final so the click handlers below
        // can update them.
        final ImageView heartView = (ImageView) findViewById(R.id.img_heart); //*USED IN BELOW CODES.

        //*Set heart icon state
        if(!PapillonUtils.isPostLiked(getApplicationContext(), postId))
            heartView.setImageResource(R.drawable.heart);
        else heartView.setImageResource(R.drawable.heart_on);

        //*LongClick
        findViewById(R.id.card_view).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long press on the post card opens the options dialog. Its callbacks only
                // change cm_allowed in the local map, to "2" when closed and "1" when opened. The
                // comment box changes only when setupCommentInput runs again, for example after a
                // refresh.
                D_PostOptions options = new D_PostOptions(Ac_Post.this, post, new OnCommentsClosedOrOpened()
                {
                    @Override
                    public void onClosed()
                    {
                        post.put("cm_allowed", "2");
                    }

                    @Override
                    public void onOpened()
                    {
                        post.put("cm_allowed", "1");
                    }
                });

                // The dialog is shown only when it has a window, which is needed to give it a
                // transparent background.
                if (options.getWindow() != null)
                {
                    options.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    options.show();
                }

                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        });

        final TextView likeNumView = (TextView) findViewById(R.id.tv_like_num);

        findViewById(R.id.ll_heart).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap on the heart passes isDouble false, so it can unlike as well as like.
                toggleLike(false, postId, heartView, likeNumView);
            }
        });

        //*Report button
        findViewById(R.id.ll_report).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Opens the shared dialog for reporting a post by id.
                Helper.reportPost_AlertDialog(postId, Ac_Post.this);
            }
        });

        final ImageView saveView = (ImageView) findViewById(R.id.img_save);

        //*Set status
        if(savedPrefs.getInt(postId, 0) == 1)
            saveView.setImageResource(R.drawable.save_on);
        else saveView.setImageResource(R.drawable.save);

        // The save button reads the stored flag each time it is tapped. A value of 1 means the
        // post is saved, so the tap removes it; any other value saves it. SavePostTask changes the
        // database and the icon.
        findViewById(R.id.ll_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //*ANIMATION
                v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));

                try
                {
                    // A missing key reads as 0, so a post never saved counts as not saved.
                    if(savedPrefs.getInt(postId, 0) != 1)//*Status is NOT saved
                        savePost(post, true);
                    else savePost(post, false);
                }
                catch (Exception ex)
                {
                    PapillonUtils.printStackTrace(ex);
                }
            }
        });

        // Now that the post is bound, the scroll listener may page and swipe-to-refresh may run.
        refreshing = false;

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The spinner is turned off because this screen starts without a pull-to-refresh in
        // progress.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
               // refreshPost decides whether a refresh may start at all.
               refreshPost();
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green, R.color.red, R.color.yellow);
    }

    /**
     * Binds the post text, date, counts and the share, copy, like-count and gesture handlers. It
     * runs from bindPost and again after each refresh, and each run replaces the listeners on the
     * same views.
     */
    private void bindDetails(Typeface typeface)
    {
        final String content              = post.get("content");
        String       tdate                = post.get("tdate");
        LinearLayout shareLayout      = (LinearLayout) findViewById(R.id.ll_share);
        final ImageView heartView         = (ImageView) findViewById(R.id.img_heart);
        LinearLayout copyLayout     = (LinearLayout) findViewById(R.id.ll_copy);
        DoubleTapTextView textView           = (DoubleTapTextView) findViewById(R.id.tv_text);
        final TextView likeNumView    = (TextView) findViewById(R.id.tv_like_num);
        TextView       commentNumView = (TextView) findViewById(R.id.tv_comment_num);
        TextView       dateView       = (TextView) findViewById(R.id.tv_date);

        likeNumView.setTypeface(typeface);
        commentNumView.setTypeface(typeface);
        dateView.setTypeface(typeface);
        textView.setTypeface(typeface);

        // A post without a date hides the date view instead of showing an empty line.
        if (tdate != null)
        {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(tdate);
        }
        else dateView.setVisibility(View.GONE);

        //*Configuring TextView content
        HashtagFormatter         formatter         = new HashtagFormatter();
        //*SOME HIGHLIGHTING
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The formatter turns each hashtag in the content into a coloured clickable span. A tap
        // opens the tag list with the "#" removed, so "#love" opens the list for "love". The
        // movement method set just above makes the spans respond to taps.
        SpannableStringBuilder sb = formatter.addClickablePart(content, new HashtagClickListener()
        {
            @Override
            public void clickedTag(String tag)
            {
                Intent postList = new Intent(Ac_Post.this, Ac_PostList_ByTag.class);
                postList.putExtra("tag", tag.replace("#", ""));
                startActivity(postList);
            }
        }, 0, "#5677fc");

        // After the text is set, its alignment is chosen. If any Arabic, Hebrew or Arabic
        // presentation-form character appears anywhere in the content, the text is right-aligned;
        // otherwise it is left-aligned.
        textView.setText(sb, TextView.BufferType.SPANNABLE);

        //*Set text direction
        if(Pattern.compile("[\u0600-\u06FF\u0750-\u077F\u0590-\u05FF\uFE70-\uFEFF]").matcher(content).find())
            textView.setGravity(Gravity.RIGHT);
        else textView.setGravity(Gravity.LEFT);

        // A double tap on the text calls toggleLike with isDouble true, which can like but never
        // unlike. A long press opens the same options dialog as the card. A single tap does
        // nothing.
        textView.setOnSpecialClickListener(new OnSpecialClickListener()
        {
            @Override
            public void onSingleClick(MotionEvent e)
            {

            }

            @Override
            public void onDoubleClick(MotionEvent e)
            {
                toggleLike(true, postId, heartView, likeNumView);
            }

            @Override
            public void onLongClick(MotionEvent e)
            {
                D_PostOptions options = new D_PostOptions(Ac_Post.this, post,
                        new OnCommentsClosedOrOpened()
                {
                    @Override
                    public void onClosed()
                    {
                        post.put("cm_allowed", "2");
                    }

                    @Override
                    public void onOpened()
                    {
                        post.put("cm_allowed", "1");
                    }
                });

                if (options.getWindow() != null)
                {
                    options.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    options.show();
                }
            }
        });

        // The comment count is shown with registerClick_ false, so showLikeCount adds a tap that
        // toasts the exact number.
        showLikeCount(commentCountPrefs.getInt(postId, 0), commentNumView, false);

        // The count is read once here and captured by the tap handler below. It is not read again
        // until the next bind, even after toggleLike changes the stored value.
        final int likeCount = likePrefs.getInt(postId, 0);
        boolean isLiked = PapillonUtils.isPostLiked(getApplicationContext(), postId);

        // If the stored count is 0 but isPostLiked reports this post as liked, it shows 1 and
        // stores 1, so the count matches the heart.
        if(likeCount == 0 && isLiked)
        {
            likeNumView.setText(Helper.number2farsi(1));

            likePrefs.edit().putInt(postId, 1).apply();
        }
        else showLikeCount(likeCount, likeNumView, true);

        // showLikeCount is called with registerClick_ true for likes, so this is the only tap
        // handler on the like count.
        likeNumView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The likers list opens only when the count captured at bind time is above zero.
                // The "@offset" placeholder in the address passed to the list screen is left
                // unreplaced.
                if(likeCount > 0)
                {
                    PapillonUtils.showLongToast(getApplicationContext(), Helper.number2farsi(likeCount) + " لایک");

                    /**OPEN LIKERS LIST*/
                    Intent userList = new Intent(Ac_Post.this, Ac_UserList.class);
                    userList.putExtra("title", "لایک کننده ها");
                    userList.putExtra("islikers", true);
                    userList.putExtra("url", "https://api.example/410/post/likers/@post_id/@offset".replace("@post_id", postId));
                    startActivity(userList);
                }
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //*ANIMATION
                v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));

                // Shares the raw content, without hashtag spans, as plain text through the system
                // chooser.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, content);
                startActivity(Intent.createChooser(share, "به اشتراک گذاری"));
            }
        });

        copyLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //*ANIMATION
                v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));

                //*ADD TO CLIPBOARD
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The raw content goes to the clipboard with the label "SMS".
                clipboard.setPrimaryClip(ClipData.newPlainText("SMS", content));

                Toast.makeText(getApplicationContext(), "کپی شد", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Binds the author's name and picture. Both open the author's profile screen with the name,
     * hid, picture and colour from the post map.
     */
    private void bindUser(Typeface typeface)
    {
        TextView  usernameView = (TextView) findViewById(R.id.tv_user_name);
        ImageView userPic      = (ImageView) findViewById(R.id.img_user_pic);

        final String username = post.get("u_name");
        usernameView.setText(username);
        usernameView.setTypeface(typeface, Typeface.BOLD);
        // The image loader fills the view from the URL; what it does for a missing URL is left to
        // it.
        ImageLoader.LoadProfileImage(this, userPic, post.get("u_pic_url"));

        View.OnClickListener viewUserPage = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The fields are read from the map at tap time, so after a refresh the latest
                // author data is passed.
                Intent up = new Intent(Ac_Post.this, Ac_UP.class);
                up.putExtra("name", post.get("u_name"));
                up.putExtra("hid", post.get("u_hid"));
                up.putExtra("pic_url", post.get("u_pic_url"));
                up.putExtra("color", post.get("u_color"));
                startActivity(up);
            }
        };

        //*OPEN USER PAGE
        userPic.setOnClickListener(viewUserPage); //*IMAGE ...
        usernameView.setOnClickListener(viewUserPage);

    }

    /**
     * Sets the title to the first two space-separated words of the content followed by " ...". For
     * example, "good morning dear friends" gives "good morning ...".
     */
    @SuppressLint("SetTextI18n")
    private void bindTitle(Typeface typeface)
    {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setTypeface(typeface);

        String content = post.get("content");
        try
        {
            // Content with fewer than two words makes index 1 throw. The catch reports it, and the
            // title keeps whatever text it had.
            titleView.setText((content.split(" ")[0]) + " " + (content.split(" ")[1]) + " ...");
        }
        catch (Exception ex)
        {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    /**
     * Starts a RefreshPostTask unless the device is offline or a refresh or page load is already
     * running. In that case the swipe spinner is just stopped after 1.5 s and nothing is fetched.
     */
    private void    refreshPost()
    {
        if (!NetUtil.isConnected(getApplicationContext()) || refreshing || loading)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    swipeRefresh.setRefreshing(false);
                }
            }, 1500);
            return;
        }

        // The flag is set before the task starts so another swipe or a scroll page load cannot
        // overlap with it. RefreshPostTask clears it later.
        refreshing = true;
        new RefreshPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Flips the like state of the post. Every caller passes postId as key. When not liked, it sets
     * the heart, records the like, adds one to the stored count, reports the result to the caller
     * and may auto-save. When liked and isDouble is false, it does the reverse. For example, a
     * count of 5 becomes 6 shown and stored. A double tap on a liked post only plays the
     * animation.
     */
    private void    toggleLike(boolean isDouble, String key, ImageView heartView, TextView likeNumView)
    {
        int state;

        // The login state goes to setLikeStatus as 1 for logged in and 0 otherwise. Liking is
        // allowed either way.
        if (UserFunction.isUserLoggedIn(getApplicationContext())) state = 1;
        else state = 0;

        // The count is read from preferences here, not taken from the view, so it matches what
        // bindDetails showed.
        int likeCount = likePrefs.getInt(key, 0);

        if (!PapillonUtils.isPostLiked(getApplicationContext(), postId))
        {
            heartView.setImageResource(R.drawable.heart_on); // *Set like icon

            PapillonUtils.setLikeStatus(getApplicationContext(), postId, 1, state);

            // Pre-increment: the new value is both shown and stored.
            showLikeCount(++likeCount, likeNumView, true);

            likePrefs.edit().putInt(key, likeCount).apply();

            // If the screen was opened from a list, the caller receives the new count and the
            // liked state.
            setLikeResult(likeCount, true);
            // Auto-save is offered only when liking, never when unliking.
            checkAutoSave();
        }
        else if(!isDouble)
        {
            // This branch is reached only for a single tap on a liked post.
            heartView.setImageResource(R.drawable.heart); // *Set unlike icon

            PapillonUtils.setLikeStatus(getApplicationContext(), postId, 0,
                    state);

            // Pre-decrement. A stored count of 0 would become -1 here, and showLikeCount prints
            // negative numbers as they are.
            showLikeCount(--likeCount, likeNumView, true);

            likePrefs.edit().putInt(key, likeCount).apply();

            setLikeResult(likeCount, false);
        }

        // The tap animation plays in every branch, including a double tap that changes nothing.
        heartView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
    }

    /**
     * Shows the loading-more text, starts the first comment page, schedules the interstitial ad
     * and hides the full-screen overlay. The overlay is hidden at once; the comments arrive later
     * in the list.
     */
    private void loadContent()
    {
        TextView loadingState = (TextView) findViewById(R.id.tv_loading_more);
        loadingState.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
        loadingState.setVisibility(View.VISIBLE);

        // reloadComments also sets up the comment box for the current cm_allowed value.
        reloadComments();
        showInterstitialAd();

        findViewById(R.id.ll_loading).setVisibility(View.GONE);
    }

    private void showInterstitialAd()
    {
       // The ad request is delayed by 500 ms, after the overlay has been hidden.
       new Handler().postDelayed(new Runnable()
       {
           @Override
           public void run()
           {
               AdManager.showInterstitialAdByPageType(Ac_Post.this, "ad_state_interstitial_post_page");
           }
       }, 500);
    }

    /**
     * Sets up the comment box, then starts over with an empty list and loads offset 0. loading is
     * set first so the scroll listener cannot request a page while this one runs.
     */
    private void reloadComments()
    {
        //*Bind comment options
        setupCommentInput();

        comments = new ArrayList<>();
        loading = true;
        new LoadCommentsTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Returns cm_allowed as an int. A missing or non-numeric value is reported and gives 1, which
     * setupCommentInput treats as open. For example, "20" gives 20 and null gives 1.
     */
    private int getCommentsAllowed()
    {
        try
        {
            return Integer.parseInt(post.get("cm_allowed"));
        }
        catch(Exception ex)
        {
            PapillonUtils.reportStackTrace(ex);
        }

        return 1;
    }

    /**
     * Runs the database change off the main thread. The task updates the icon when it finishes.
     */
    private void savePost(HashMap<String, String> post, boolean shouldSave)
    {
        SavePostTask saveTask = new SavePostTask(post, shouldSave);
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Saves the post only when the stored flag is not already 1. Errors here are swallowed.
     */
    private void autoSave()
    {
        try
        {
            if(savedPrefs.getInt(post.get("id"), 0) != 1)
                savePost(post, true);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Formats a count for display. Below 1000, including negative values, it is printed in Farsi
     * digits. Above that, exp is the whole number of thousands powers, the suffix is the exp-th
     * letter of "kMGTPE", and the quotient is truncated. For example, 1500 gives exp 1, "k" and 1,
     * so "1k"; 2,500,000 gives exp 2, "M" and 2, so "2M".
     */
    private void showLikeCount(final int count, TextView likeNumView, boolean registerClick_)
    {
        String likeNumStr;

        if (count < 1000) likeNumStr = Helper.number2farsi(count);
        else
        {
            int exp = (int) (Math.log(count) / Math.log(1000));
            String suffix = "" + ("kMGTPE").charAt(exp - 1);
            String cnt_   = Helper.number2farsi((int) (count / Math.pow(1000, exp)));

            likeNumStr = cnt_ + suffix;
        }

        // With registerClick_ false, a tap toasts the exact count. With true, any existing
        // listener on the view is left as it is.
        if(!registerClick_)
        {
            likeNumView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Toast.makeText(getApplicationContext(), Helper.number2farsi(count), Toast.LENGTH_LONG).show();
                }
            });
        }
        // The text is set only when it changed, which avoids a relayout when a rebind shows the
        // same value.
        if(!likeNumView.getText().toString().equals(likeNumStr))
            likeNumView.setText(likeNumStr);
    }

    /**
     * The autosave setting decides the action. With 1, the post is saved. With -1, the user is
     * asked once and the answer is stored as 1, which also saves, or 0. With 0 or any other value,
     * nothing happens.
     */
    private void checkAutoSave()
    {
        if(Helper.getAutosaveState(getApplicationContext()) == 1)
            autoSave();
        else if(Helper.getAutosaveState(getApplicationContext()) == -1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(Ac_Post.this);
            builder.setTitle("ذخیره خودکار");
            builder.setMessage("آیا مایلید پست ها پس از منتخب شدن به صورت خودکار ذخیره شوند ؟");
            builder.setIcon(R.drawable.ic_launcher);
            builder.setPositiveButton("بله", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Helper.setAutosaveState(getApplicationContext(), 1);
                    autoSave();
                }
            });
            builder.setNegativeButton("خیر", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Helper.setAutosaveState(getApplicationContext(), 0);
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Checks in order: login, which otherwise shows the login dialog; replying to one's own
     * comment; the connection; empty text; and a limit of 400 characters. Only when all pass does
     * it return true. The caller removes spaces first, so text of only spaces counts as empty and
     * only non-space characters count toward 400. For example, 450 characters with 60 spaces is
     * 390 and passes.
     */
    private boolean canSendComment(String comment)
    {
        if(!UserFunction.isUserLoggedIn(getApplicationContext()))
        {
            LoginPromptDialog loginReg = new LoginPromptDialog(Ac_Post.this, "برای ارسال نظر باید وارد حساب خود شوید.\n" +
                                                   "اگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");

            if(loginReg.getWindow() != null)
            {
                loginReg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                loginReg.show();
            }
        }
        else if(replyToHid != null && replyToHid.equals(UserFunction.getUserHID(getApplicationContext())))
        {
            Toast.makeText(getApplicationContext(), "امکان پاسخ به نظر خودتان وجود ندارد", Toast.LENGTH_LONG).show();
        }
        else
        {
            if (NetUtil.isConnected_ShowToast(getApplicationContext()))
            {
                if(comment.equals(""))
                    Toast.makeText(getApplicationContext(), "لطفا نظر خود را وارد کنید", Toast.LENGTH_LONG).show();
                else
                {
                    if (comment.length() > 400)
                        Toast.makeText(getApplicationContext(), "نظر شما بلند تر از حد مجاز است", Toast.LENGTH_LONG).show();
                    else return true;
                }
            }
        }

        return false;
    }

    /**
     * cm_allowed 0 or 10, and 2 or 20, put a notice into the input and disable it. Only the
     * default case wires the send button, and it enables an input left closed. This method runs
     * again after every refresh.
     */
    private void setupCommentInput()
    {
        /**FONT*/
        Typeface typeface = Helper.getFontTypeFace(getApplicationContext()); //*SET FONTS

        // The same EditText both takes input and shows the closed-comments notice.
        final EditText comment = (EditText) findViewById(R.id.comment_edittext);
        /**CANCEL REPLY*/
        findViewById(R.id.ll_comment_replied_to).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancelling a reply clears both reply fields, so the next send is a plain
                // comment.
                replyToId = null;
                replyToHid = null;
                findViewById(R.id.ll_replying).setVisibility(View.GONE);
            }
        });

        TextView repliedToName = (TextView) findViewById(R.id.tv_comment_replied_to_name);
        TextView repliedTo = (TextView) findViewById(R.id.tv_comment_replied_to);

        // The reply banner gets the app font each time this method runs.
        repliedToName.setTypeface(typeface);
        repliedTo.setTypeface(typeface);

        /** COMMENTS STATUS*/
        int cmAllowed = getCommentsAllowed();
        // The send listener is cleared first. The closed cases never set it again, so the button
        // does nothing while comments are closed.
        findViewById(R.id.img_send).setOnClickListener(null);
        switch (cmAllowed)
        {
            case 0:
            {
                comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                comment.setText("ارسال نظر برای این پست غیر فعال است.");
                comment.setEnabled(false);
                comment.setFocusable(false);

                break;
            }
            case 2:
            {
                comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                comment.setText("ارسال نظر توسط ارسال کننده پست غیرفعال شده است.");
                comment.setEnabled(false);
                comment.setFocusable(false);

                break;
            }
            case 10:
            {
                comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                comment.setText("ارسال نظر برای این پست غیر فعال است.");
                comment.setEnabled(false);
                comment.setFocusable(false);

                onCommentsDisabled();
                break;
            }
            case 20:
            {
                comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                comment.setText("ارسال نظر توسط ارسال کننده پست غیرفعال شده است.");
                comment.setEnabled(false);
                comment.setFocusable(false);

                onCommentsDisabled();
                break;
            }
            default://*Comments are open
            {
                View.OnClickListener sendComment = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The full text, spaces included, is what gets sent. Only the check uses
                        // the copy without spaces.
                        String c = comment.getText().toString();//*Get the comment

                        if(canSendComment(c.replace(" ", "")))
                        {
                            // Each tap that passes the check starts its own task. The progress
                            // spinner is what shows that a send is in progress.
                            SendCommentTask task = new SendCommentTask(c);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }
                    }
                };

                findViewById(R.id.img_send).setOnClickListener(sendComment);

                // A refresh after the owner opened comments again finds the input still closed by
                // the earlier state, so its notice is cleared and it takes text again.
                if (!comment.isEnabled())
                {
                    comment.setText("");
                    comment.setEnabled(true);
                    // setFocusable(false) also turns off touch focus, so touch focus is turned
                    // back on here for the box to take typing.
                    comment.setFocusableInTouchMode(true);
                }
                break;
            }
        }
    }

    private void onCommentsDisabled()
    {

    }

    /**
     * Binds comment maps to recycled c_comment rows through a view holder. Votes are stored in the
     * comment preference file under the comment id: 1 for up, -1 for down and 0 for none. Each
     * change also appends the id to the "ids_tosend" string. The reply banner views are looked up
     * once from the activity layout, so the adapter must be created after setContentView.
     */
    private class CommentAdapter extends BaseAdapter
    {
        private LayoutInflater      inflater       = null;
        /**
         * These are views of the activity's reply banner, not of a row. Every row's reply button
         * fills the same banner.
         */
        private TextView            repliedToName  = (TextView) findViewById(R.id.tv_comment_replied_to_name);
        private ImageView           repliedToPic   = (ImageView) findViewById(R.id.img_comment_replied_to_pic);
        private HashtagFormatter textParser = new HashtagFormatter();
        private SharedPreferences commentPrefs;
        /**
         * One editor is shared by all rows. Each vote writes through it.
         */
        private SharedPreferences.Editor commentEditor;
        private Typeface typeface;

        CommentAdapter()
        {
            inflater = (LayoutInflater) Ac_Post.this.getSystemService(LAYOUT_INFLATER_SERVICE);

            commentPrefs = PapillonUtils.getSharedPreferences_Comments_PlusAndMinus(getApplicationContext());
            commentEditor = commentPrefs.edit();

            typeface = Helper.getFontTypeFace(getApplicationContext());
        }

        /**
         * Reads the comments field at call time, so a reassigned list shows after
         * notifyDataSetChanged.
         */
        @Override
        public int getCount()
        {
            return comments.size();
        }

        /**
         * Rows are bound from comments directly in getView, so neither items nor ids are looked up
         * through the adapter.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Every property and listener is set on each call, including in the reuse branch. A
         * recycled row would otherwise keep the visibility, icons or listeners of the comment it
         * showed before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;
            CommentAdapter.CommentViewHolder holder = null;

            // A new row is inflated and its holder stored in the tag; a recycled row returns its
            // stored holder.
            if (convertView == null)
            {
                vi = inflater.inflate(R.layout.c_comment, parent, false);
                holder = new CommentAdapter.CommentViewHolder();

                holder.displayName = (TextView) vi.findViewById(R.id.tv_comment_dispname); //*->User name displayed
                holder.contentView = (TextView) vi.findViewById(R.id.tv_comment_content); //*->Text
                holder.replyLabel = (TextView) vi.findViewById(R.id.tv_comment_reply); //*->User name replied to
                holder.dateView = (TextView) vi.findViewById(R.id.tv_comment_date); //*->Created date
                holder.totalView = (TextView) vi.findViewById(R.id.tv_comment_tot); //*->Total
                holder.replyButton = (TextView) vi.findViewById(R.id.tv_comment_reply_to_this_comment); //*->Reply button
                holder.reportButton = (TextView) vi.findViewById(R.id.tv_comments_report_this_comment); //*->Report button
                holder.userPic = (ImageView) vi.findViewById(R.id.img_comment_upic_); //*->User picture
                holder.plusIcon = (ImageView) vi.findViewById(R.id.comment_img_plus); //*->Like thumb
                holder.minusIcon = (ImageView) vi.findViewById(R.id.comment_img_minus); //*->Dislike thumb
                holder.card = vi.findViewById(R.id.card_view);

                vi.setTag(holder);
            }
            else holder = (CommentAdapter.CommentViewHolder) vi.getTag();

            // The position passed in counts comments only, and the adapter ignores the list
            // header.
            final HashMap<String, String> comment = comments.get(position);

            //**************************************HIDDEN*********************************************
            if(comment.containsKey("hidden") && comment.get("hidden").equals("1"))
            {
                // A removed comment stays in the list and only its card is hidden, so the count
                // and the paging offset stay the same.
                holder.card.setVisibility(View.GONE);
                return vi;
            }

            // The card must be shown again because a recycled row may have belonged to a hidden
            // comment.
            holder.card.setVisibility(View.VISIBLE);
        //***************************************ID****************************************************
            final String id = comment.get("id");

            String userPicUrl; //*PROFILE IMAGE

            //*Get image.
            userPicUrl = comment.get("u_pic_url");

            // The picture URL comes from the comment map each time, since the row may be recycled.
            ImageLoader.LoadProfileImage(Ac_Post.this, holder.userPic, userPicUrl);

            //**************************************USERNAME*******************************************
            holder.displayName.setText(comment.get("u_name"));
            holder.displayName.setTypeface(typeface, Typeface.BOLD);

            View.OnClickListener viewUserPage = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent up = new Intent(Ac_Post.this, Ac_UP.class);
                    up.putExtra("name", comment.get("u_name"));
                    up.putExtra("hid", comment.get("u_hid"));
                    up.putExtra("pic_url", comment.get("u_pic_url"));
                    up.putExtra("color", comment.get("u_color"));
                    startActivity(up);
                }
            };

            holder.displayName.setOnClickListener(viewUserPage);
            holder.userPic.setOnClickListener(viewUserPage);

            //**************************************CONTENT********************************************
            holder.contentView.setTypeface(typeface); //*CUSTOM FONT
            holder.replyLabel.setTypeface(typeface);

            /**CONFIGURING TextView content. It allows "#tag" to be clickable*/
            holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            // Hashtags in a comment become clickable in the same way as in the post body.
            SpannableStringBuilder sb = textParser.addClickablePart(comment.get("content"), new HashtagClickListener()
            {
                @Override
                public void clickedTag(String tag)
                {
                    Intent postList = new Intent(Ac_Post.this, Ac_PostList_ByTag.class);
                    postList.putExtra("tag", tag.replace("#", ""));
                    startActivity(postList);
                }
            }, 0, "#5677fc");

            holder.contentView.setText(sb, TextView.BufferType.SPANNABLE);

            //***************************************LONG CLICK******************************************

            View.OnLongClickListener cardLongClick = new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // The options dialog gets the post author's hid along with the comment. If the
                    // comment is removed, the map at this position is marked hidden and the list
                    // is redrawn, which hides the card above.
                    D_CommentOptions options = new D_CommentOptions(Ac_Post.this,
                            comment, post.get("u_hid"), new OnCommentRemoved()
                    {
                        @Override
                        public void onRemove()
                        {
                            comments.get(position).put("hidden", "1");
                            notifyDataSetChanged();
                        }
                    });
                    if (options.getWindow() != null)
                    {
                        options.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        options.show();
                    }

                    return true;
                }
            };
            holder.card.setOnLongClickListener(cardLongClick);
            holder.contentView.setOnLongClickListener(cardLongClick);

            //******************************************DATE**********************************************

            holder.dateView.setTypeface(typeface);

            //*Set comment date
            String date = comment.get("ctdate");

            // Comments without a date hide the date view.
            if (date != null)
            {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(date);
            }
            else holder.dateView.setVisibility(View.GONE);

            //*********************************DISLIKE AND LIKE TOTAL*****************************************

            holder.totalView.setTypeface(typeface, Typeface.BOLD);
            // A missing or non-numeric totp counts as 0.
            int     total    = 0;
            try
            {
                total = Integer.parseInt(comment.get("totp"));
            }
            catch(Exception ex)
            {

            }

            // The stored vote for this comment: 1, -1 or 0, with 0 when the key is missing.
            int val = commentPrefs.getInt(id, 0);

            // If the server total is 0 but a local vote exists, the local vote becomes the total
            // and is written back to totp, so later clicks start from it. For example, totp "0"
            // with a stored -1 shows -1 in red and totp becomes "-1".
            if(total == 0 && val != 0)
            {
                total += val;
                comments.get(position).put("totp", "" + total);
            }

            // Positive totals are green with a plus sign, negative totals red, and zero grey.
            if (total > 0)
            {
                holder.totalView.setTextColor(Color.parseColor("#78c37b"));
                holder.totalView.setText("+" + Helper.number2farsi(total));
            }
            else if (total < 0)
            {
                holder.totalView.setTextColor(Color.parseColor("#e74c3c"));
                holder.totalView.setText(Helper.number2farsi(total));
            }
            else
            {
                holder.totalView.setTextColor(Color.parseColor("#4d4d4d"));
                holder.totalView.setText(Helper.number2farsi(total));
            }

            //*********************************SHOW AND FILL REPLIED_TO**************************************

            if (comment.get("replied_id") != null)
            {
                // The reply label names the user being answered, and a tap on it opens that user's
                // profile from the ru_* fields.
                holder.replyLabel.setVisibility(View.VISIBLE);
                holder.replyLabel.setText("در پاسخ به " + comment.get("ru_name") + " :");

                //*Open user page
                holder.replyLabel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent up = new Intent(Ac_Post.this, Ac_UP.class);
                        up.putExtra("name", comment.get("ru_name"));
                        up.putExtra("hid", comment.get("ru_hid"));
                        up.putExtra("pic_url", comment.get("ru_pic_url"));
                        up.putExtra("color", comment.get("ru_color"));
                        startActivity(up);
                    }
                });
            }
            else
            {
                holder.replyLabel.setVisibility(View.GONE);
                holder.replyLabel.setOnClickListener(null); //*Remove old ClickListener
            }

            //*****************************************TO REPLY*************************************************

            holder.replyButton.setTypeface(typeface); //*Set font
            // Fills the activity's reply banner with this comment's author and stores the comment
            // id and author hid. The next send goes out as a reply to this comment.
            holder.replyButton.setOnClickListener(new View.OnClickListener() //* Reply click registration
            {
                @Override
                public void onClick(View v)
                {
                    repliedToName.setText(comment.get("u_name")); //*SET NAME
                    ImageLoader.LoadProfileImage(Ac_Post.this, repliedToPic, comment.get("u_pic_url"));

                    replyToId = id; //*Set replyTo Id

                    replyToHid = comment.get("u_hid");

                    findViewById(R.id.ll_replying).setVisibility(View.VISIBLE);
                }
            });

            // The report button sends this comment's id to the shared report dialog.
            holder.reportButton.setTypeface(typeface);
            holder.reportButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Helper.reportComment_AlertDialog(id, Ac_Post.this);
                }
            });

            // A final copy of the holder so the click handlers can update this row's views.
            final CommentViewHolder finalHolder = holder;

            //*************************************THUMBS STATUS AND CLICK O HANDLER***************************
            if (val > 0)
            {
                // The stored vote chooses which arrow is highlighted: up for 1, down for -1,
                // neither for 0.
                holder.plusIcon.setImageResource(R.drawable.comments_up_arrow_on);//*Icon before clicking
                holder.minusIcon.setImageResource(R.drawable.comments_down_arrow);
            }
            else if (val < 0)
            {
                holder.plusIcon.setImageResource(R.drawable.comments_up_arrow);//*Icon before clicking
                holder.minusIcon.setImageResource(R.drawable.comments_down_arrow_on);
            }
            else
            {
                holder.plusIcon.setImageResource(R.drawable.comments_up_arrow);//*Icon before clicking
                holder.minusIcon.setImageResource(R.drawable.comments_down_arrow);
            }

            //*LIKE
            holder.plusIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Up-vote handler, which has no login check. If the stored vote is not 1, the
                    // new total is t + 1 - stored vote, so moving from a down-vote adds 2. For
                    // example, t = 3 with a stored -1 gives 5, and with no vote gives 4. If
                    // already up-voted, the vote is undone and the total becomes t - 1.
                    int     t  = 0;
                    String  ids_to_send = commentPrefs.getString("ids_tosend", "");

                    //*Get current total likes or unlikes
                    try
                    {
                        t = Integer.parseInt(comment.get("totp"));
                    }
                    catch(Exception ex)
                    {

                    }

                    // A missing key reads as 0, so a comment with no vote takes this branch.
                    if (commentPrefs.getInt(id, 0) != 1)//*STATUS IS NULL OR UNLIKED BEFORE
                    {
                        int total = (t + 1
                                        - (commentPrefs.getInt(id, 0)));

                        if (total > 0)
                        {
                            finalHolder.totalView.setTextColor(Color.parseColor("#78c37b"));
                            finalHolder.totalView.setText("+" + Helper.number2farsi(total));
                        }
                        else if (total < 0)
                        {
                            finalHolder.totalView.setTextColor(Color.parseColor("#e74c3c"));
                            finalHolder.totalView.setText(Helper.number2farsi(total));
                        }
                        else
                        {
                            finalHolder.totalView.setTextColor(Color.parseColor("#808080"));
                            finalHolder.totalView.setText(Helper.number2farsi(total));
                        }

                        // totp is updated in the map so the next click and the next bind start
                        // from the new total.
                        comments.get(position).put("totp", "" + (total));//**SET TOTAL

                        // The id is appended to the queue string read at the start of the click,
                        // so the same id can appear more than once.
                        commentEditor.putString("ids_tosend", (ids_to_send + id + ","));
                        commentEditor.putInt(id, 1);
                        // commit writes the vote to disk at once, before the icons change.
                        commentEditor.commit();
                        finalHolder.plusIcon.setImageResource(R.drawable.comments_up_arrow_on);
                        finalHolder.minusIcon.setImageResource(R.drawable.comments_down_arrow);
                    }
                    else
                    {
                        //*STATUS IS LIKED BEFORE THEN UNDO IT
                        int res = t - 1;

                        if (res > 0)
                        {
                            finalHolder.totalView.setTextColor(Color.parseColor("#78c37b"));
                            finalHolder.totalView.setText("+" + Helper.number2farsi(res));
                        }
                        else if (res < 0)
                        {
                            finalHolder.totalView.setTextColor(Color.parseColor("#e74c3c"));
                            finalHolder.totalView.setText(Helper.number2farsi(res));
                        }
                        else
                        {
                            finalHolder.totalView.setTextColor(Color.parseColor("#808080"));
                            finalHolder.totalView.setText(Helper.number2farsi(res));
                        }

                        // Undoing an up-vote stores 0 below rather than removing the key, and a
                        // missing key also reads as 0.
                        comments.get(position).put("totp", ""+res);

                        finalHolder.plusIcon.setImageResource(R.drawable.comments_up_arrow);
                        finalHolder.minusIcon.setImageResource(R.drawable.comments_down_arrow);

                        commentEditor.putString("ids_tosend", (ids_to_send + id + ","));
                        commentEditor.putInt(id, 0);
                        commentEditor.commit();
                    }

                    Toast.makeText(getApplicationContext(), "ثبت شد", Toast.LENGTH_LONG).show();
                }
            });

            // Down-vote handler, which needs a login and shows the login dialog otherwise. If the
            // stored vote is not -1, the total becomes t - 1 - stored vote, so moving from an
            // up-vote takes 2 off. For example, t = 4 with a stored 1 gives 2. Undoing a down-vote
            // gives t + 1.
            holder.minusIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (UserFunction.isUserLoggedIn(getApplicationContext()))
                    {
                        int     t  = 0;
                        String  ids_to_send = commentPrefs.getString("ids_tosend", "");

                        try
                        {
                            t = Integer.parseInt(comment.get("totp"));
                        }
                        catch(Exception ex)
                        {

                        }

                        // This branch covers both a fresh vote and a switch from an up-vote.
                        if (commentPrefs.getInt(id, 0) != -1)//*STATUS IS NULL OR UNDISLIKED BEFORE
                        {
                            int res = (t - 1
                                            - (commentPrefs.getInt(id, 0)));

                            if(res > 0)
                            {
                                finalHolder.totalView.setTextColor(Color.parseColor("#78c37b"));
                                finalHolder.totalView.setText("+" + Helper.number2farsi(res));
                            }
                            else if(res < 0)
                            {
                                finalHolder.totalView.setTextColor(Color.parseColor("#e74c3c"));
                                finalHolder.totalView.setText(Helper.number2farsi(res));
                            }
                            else
                            {
                                finalHolder.totalView.setTextColor(Color.parseColor("#808080"));
                                finalHolder.totalView.setText(Helper.number2farsi(res));
                            }

                            comments.get(position).put("totp", "" + (res));//*SET TOTAL

                            commentEditor.putString("ids_tosend", (ids_to_send + id + ","));
                            commentEditor.putInt(id, -1);
                            commentEditor.commit();
                            finalHolder.plusIcon.setImageResource(R.drawable.comments_up_arrow);
                            finalHolder.minusIcon.setImageResource(R.drawable.comments_down_arrow_on);
                        }
                        else
                        {
                            //*STATUS IS DISLIKED BEFORE THEN UNDO IT
                            int res = t + 1;

                            if (res > 0)
                            {
                                finalHolder.totalView.setTextColor(Color.parseColor("#78c37b"));
                                finalHolder.totalView.setText("+" + Helper.number2farsi(res));
                            }
                            else if (res < 0)
                            {
                                finalHolder.totalView.setTextColor(Color.parseColor("#e74c3c"));
                                finalHolder.totalView.setText(Helper.number2farsi(res));
                            }
                            else
                            {
                                finalHolder.totalView.setTextColor(Color.parseColor("#808080"));
                                finalHolder.totalView.setText(Helper.number2farsi(res));
                            }

                            // The map is updated in the undo branch too, so totp and the stored
                            // vote stay in step.
                            comments.get(position).put("totp", "" + (res));

                            commentEditor.putString("ids_tosend", (ids_to_send + id + ","));
                            commentEditor.putInt(id, 0);
                            commentEditor.commit();

                            finalHolder.plusIcon.setImageResource(R.drawable.comments_up_arrow);
                            finalHolder.minusIcon.setImageResource(R.drawable.comments_down_arrow);
                        }

                        Toast.makeText(getApplicationContext(), "ثبت شد", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Down-votes need an account, so this dialog opens instead of recording
                        // anything.
                        LoginPromptDialog loginReg = new LoginPromptDialog(Ac_Post.this, "برای منفی دادن به نظرات باید وارد حساب خود شوید.\n" +
                                                               "اگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو" +
                                                                   " شوید.");

                        if(loginReg.getWindow() != null)
                        {
                            loginReg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            loginReg.show();
                        }
                    }
                }
            });

            return vi;
        }

        /**
         * Holds the row's views so a recycled row skips findViewById.
         */
        class CommentViewHolder
        {
            TextView  displayName;
            TextView  contentView;
            TextView  replyLabel;
            TextView  dateView;
            TextView  totalView;
            TextView  replyButton;
            TextView  reportButton;
            ImageView userPic;
            ImageView plusIcon;
            ImageView minusIcon;
            View card;
        }
    }

    /**
     * Posts a comment in the background and, on the main thread, adds it as a row to the "my
     * comments" layout above the list, not to the comments list. The send icon becomes a spinner
     * while it runs. success is cleared when the response is null, its status is not 1, or reading
     * it throws. The server message is shown whether the send succeeded or failed.
     */
    private class SendCommentTask extends AsyncTask
    {
        /**
         * Filled from the "comment" object of the response. It stays null when that object is
         * absent or fails to parse, and then the row is built from the local profile and the typed
         * text.
         */
        HashMap<String, String> newComment;
        String                  commentText;
        String message;
        /**
         * Starts true, so a response with status 1 but no comment object still counts as a
         * success.
         */
        boolean                 success = true;

        SendCommentTask(String commentText_)
        {
            commentText = commentText_;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            //*SEND COMMENT BUTTON//*Show progress
            findViewById(R.id.progress_send).setVisibility(View.VISIBLE);
            // The send icon is hidden for the whole request and shown again at the end of
            // showSendResult.
            findViewById(R.id.image_send).setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The executor is always given a String array, so this cast holds.
            return sendComment((String[]) params);
        }

        protected String sendComment(String... params)
        {
            try
            {
                HashMap<String, String> postData = new HashMap<>();
                postData.put("hid", UserFunction.getUserHID(getApplicationContext()));
                postData.put("token", UserFunction.getUserToken(getApplicationContext()));
                postData.put("post-id", post.get("id"));
                postData.put("content", commentText);

                // A reply is sent only while a reply target is set.
                if (replyToId != null) postData.put("replied_id", replyToId);

                JSONObject json_comments = JSONParser.post("https://api.example/410/comment/send-for-post/", postData, getApplicationContext());

                // A null response counts as a failure with no message, so showSendResult shows the
                // generic problem notice.
                if (json_comments == null)
                {
                    success = false;
                    return null;
                }

                int status = json_comments.getInt("success");
                // A response without "message" throws here, and the outer catch treats it as a
                // failure.
                message = json_comments.getString("message");

                if (status != 1)
                {
                    success = false;
                    return null;
                }

                try
                {
                    // Returns with success still true and newComment null.
                    if (!json_comments.has("comment")) return null;
                    JSONObject commentJSON = json_comments.getJSONObject("comment");

                    newComment = new HashMap<>();
                    newComment.put("id", commentJSON.getString("id"));
                    // The date is stored already converted by Helper.stringToDate, ready for
                    // display.
                    newComment.put("approved_date", Helper.stringToDate(commentJSON.getString
                            ("approved_date")));
                    newComment.put("content", commentJSON.getString("content"));
                    newComment.put("totp", commentJSON.getString("totp"));

                    try
                    {
                        String replied_id = commentJSON.getString("replied_id");

                        // org.json returns a JSON null as the text "null", so both null and "null"
                        // mean the comment is not a reply. A missing key throws, and the catch
                        // also stores null.
                        if (replied_id != null && !replied_id.equals("null"))
                        {
                            newComment.put("replied_id", replied_id);

                            JSONObject repliedTo = commentJSON.getJSONObject("replied_user");
                            newComment.put("ru_name", repliedTo.getString("name"));
                            newComment.put("ru_hid", repliedTo.getString("hid"));
                            newComment.put("ru_color", repliedTo.getString("color"));
                            newComment.put("ru_pic_url", repliedTo.getString("pic_url"));
                        }
                        else newComment.put("replied_id", null);
                    }
                    catch (Exception ex_)
                    {
                        PapillonUtils.printStackTrace(ex_);
                        newComment.put("replied_id", null);
                    }

                    // A missing user block throws into the catch below, which discards the whole
                    // parsed comment.
                    JSONObject user = commentJSON.getJSONObject("user");
                    newComment.put("u_name", user.getString("name"));
                    newComment.put("u_hid", user.getString("hid"));
                    newComment.put("u_color", user.getString("color"));
                    newComment.put("u_pic_url", user.getString("pic_url"));
                }
                catch (Exception ex)
                {
                    // Setting newComment to null makes showSendResult build the row from local
                    // user data.
                    newComment = null;

                    PapillonUtils.reportStackTrace(ex);
                }
            }
            catch (Exception ex)
            {
                PapillonUtils.reportStackTrace(ex);
                success = false;
                return null;
            }

            return null;
        }

        @SuppressLint("SetTextI18n")
        protected void showSendResult(String result)
        {
            try
            {
                if (success)
                {
                    // The reply target is cleared only on success, so a failed send keeps it for
                    // the next try.
                    replyToId = null;
                    replyToHid = null;
                    findViewById(R.id.ll_replying).setVisibility(View.GONE);

                    /**ADD THE COMMENT TO LIST*/
                    Typeface typeface = Helper.getFontTypeFace(getApplicationContext());

                    LinearLayout myComments = (LinearLayout) findViewById(R.id.ll_mycomment);
                    // A fresh row is inflated here rather than taken from the adapter. It is added
                    // at the top of the "my comments" layout, which a refresh empties when the
                    // comment ids change.
                    final View   view       = getLayoutInflater().inflate(R.layout.c_comment, null);

                    TextView  userName         = (TextView) view.findViewById(R.id.tv_comment_dispname);
                    TextView  commentText      = (TextView) view.findViewById(R.id.tv_comment_content);
                    TextView  repliedTo        = (TextView) view.findViewById(R.id.tv_comment_reply);
                    TextView  commentDate      = (TextView) view.findViewById(R.id.tv_comment_date);
                    final TextView  totalView             = (TextView) view.findViewById(R.id.tv_comment_tot);
                    ImageView userImage        = (ImageView) view.findViewById(R.id.img_comment_upic_);
                    final ImageView plusIcon   = (ImageView) view.findViewById(R.id.comment_img_plus);
                    final ImageView minusIcon = (ImageView) view.findViewById(R.id.comment_img_minus);
                    final View  card = view.findViewById(R.id.card_view);

                    userName.setTypeface(typeface, Typeface.BOLD);
                    commentText.setTypeface(typeface);

                    // Reply and report are hidden on the user's own new comment.
                    view.findViewById(R.id.tv_comment_reply_to_this_comment).setVisibility(View.GONE);
                    view.findViewById(R.id.tv_comments_report_this_comment).setVisibility(View.GONE);

                    if (newComment != null)
                    {
                        // The same vote file and queue key as the adapter, so votes on this row
                        // are stored the same way.
                        final SharedPreferences commentPrefs = PapillonUtils.getSharedPreferences_Comments_PlusAndMinus(getApplicationContext());
                        final SharedPreferences.Editor commentEditor = commentPrefs.edit();

                        final String commentId = newComment.get("id");

                        String userImagePic;

                        //*GET PROFILE IMAGE URL
                        userImagePic = newComment.get("u_pic_url");

                        ImageLoader.LoadProfileImage(Ac_Post.this, userImage, userImagePic);

                        //*SET USER NAME
                        userName.setText(newComment.get("u_name"));
                        userName.setTypeface(typeface, Typeface.BOLD);

                        View.OnClickListener viewUserPage = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent up = new Intent(Ac_Post.this, Ac_UP.class);
                                up.putExtra("name", newComment.get("u_name"));
                                up.putExtra("hid", newComment.get("u_hid"));
                                up.putExtra("pic_url", newComment.get("u_pic_url"));
                                up.putExtra("color", newComment.get("u_color"));
                                startActivity(up);
                            }
                        };

                        //*OPEN USER PAGE
                        userName.setOnClickListener(viewUserPage);
                        userImage.setOnClickListener(viewUserPage);

                        //*SET TEXT
                        commentText.setTypeface(typeface);//*CUSTOM FONT
                        repliedTo.setTypeface(typeface);

                        /**CONFIGURING TextView content. It allows "#tag" to be clickable*/
                        commentText.setMovementMethod(LinkMovementMethod.getInstance());
                        HashtagFormatter         formatter         = new HashtagFormatter();
                        String      comment     = newComment.get("content");
                        SpannableStringBuilder sb_comment  = formatter.addClickablePart(comment, new
                                HashtagClickListener()
                        {
                            @Override
                            public void clickedTag(String tag)
                            {
                                Intent postList = new Intent(Ac_Post.this, Ac_PostList_ByTag.class);
                                postList.putExtra("tag", tag.replace("#", ""));
                                startActivity(postList);
                            }
                        }, 0, "#5677fc");

                        commentText.setText(sb_comment, TextView.BufferType.SPANNABLE);

                        //***************************************LONG CLICK******************************************

                        View.OnLongClickListener cardLongClick = new View.OnLongClickListener()
                        {
                            @Override
                            public boolean onLongClick(View v)
                            {
                                // Removing this comment hides only this row; the comments list is
                                // not touched.
                                D_CommentOptions options = new D_CommentOptions(Ac_Post.this,
                                        newComment, post.get
                                        ("u_hid"), new OnCommentRemoved()
                                {
                                    @Override
                                    public void onRemove()
                                    {
                                        view.setVisibility(View.GONE);
                                    }
                                });
                                if (options.getWindow() != null)
                                {
                                    options.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    options.show();
                                }

                                return true;
                            }
                        };
                        card.setOnLongClickListener(cardLongClick);
                        commentText.setOnLongClickListener(cardLongClick);

                        //*SET COMMENT DATE
                        commentDate.setTypeface(typeface);
                        String date = newComment.get("approved_date");

                        if (date != null)
                        {
                            commentDate.setVisibility(View.VISIBLE);
                            commentDate.setText(date);
                        }
                        else commentDate.setVisibility(View.GONE);

                        //*SET REPLY TO USER NAME
                        if (newComment.get("replied_id") != null)
                        {
                            repliedTo.setVisibility(View.VISIBLE);
                            repliedTo.setText("در پاسخ به " + newComment.get("ru_name") + " :");

                            //*VIEW REPLIED TO USER PAGE
                            repliedTo.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Intent up = new Intent(Ac_Post.this, Ac_UP.class);
                                    up.putExtra("name", newComment.get("ru_name"));
                                    up.putExtra("hid", newComment.get("ru_hid"));
                                    up.putExtra("pic_url", newComment.get("ru_pic_url"));
                                    up.putExtra("color", newComment.get("ru_color"));
                                    startActivity(up);
                                }
                            });
                        }
                        else
                        {
                            repliedTo.setVisibility(View.GONE);
                            repliedTo.setOnClickListener(null); //* Remove old ClickListener ...
                        }

                        //*LIKE TOTAL
                        totalView.setTypeface(typeface, Typeface.BOLD);
                        // The new row starts at a total of 0, whatever totp the server returned.
                        int total = 0;

                        totalView.setTextColor(Color.parseColor("#4d4d4d"));
                        totalView.setText(Helper.number2farsi(total));

                        //*LIKE THUMB
                        plusIcon.setImageResource(R.drawable.comments_up_arrow);
                        minusIcon.setImageResource(R.drawable.comments_down_arrow);

                        // Same up-vote arithmetic as the adapter, using newComment's totp and
                        // commentId. For example, t = 0 with no vote gives 1.
                        plusIcon.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                int     t  = 0;
                                String  ids_to_send = commentPrefs.getString("ids_tosend", "");

                                //*Get current total likes or unlikes
                                try
                                {
                                    t = Integer.parseInt(newComment.get("totp"));
                                }
                                catch(Exception ex)
                                {

                                }

                                if (commentPrefs.getInt(commentId, 0) != 1)//*STATUS IS NULL OR UNLIKED BEFORE
                                {
                                    int total = (t + 1
                                                    - (commentPrefs.getInt(commentId, 0)));

                                    if (total > 0)
                                    {
                                        totalView.setTextColor(Color.parseColor("#78c37b"));
                                        totalView.setText("+" + Helper.number2farsi(total));
                                    }
                                    else if (total < 0)
                                    {
                                        totalView.setTextColor(Color.parseColor("#e74c3c"));
                                        totalView.setText(Helper.number2farsi(total));
                                    }
                                    else
                                    {
                                        totalView.setTextColor(Color.parseColor("#808080"));
                                        totalView.setText(Helper.number2farsi(total));
                                    }

                                    newComment.put("totp", (total) + "");//**SET TOTAL

                                    commentEditor.putString("ids_tosend", (ids_to_send + commentId + ","));
                                    commentEditor.putInt(commentId, 1);
                                    commentEditor.apply();
                                    plusIcon.setImageResource(R.drawable.comments_up_arrow_on);
                                    minusIcon.setImageResource(R.drawable.comments_down_arrow);
                                }
                                else
                                {
                                    //*STATUS IS LIKED BEFORE THEN UNDO IT
                                    int res = t - 1;

                                    if (res > 0)
                                    {
                                        totalView.setTextColor(Color.parseColor("#78c37b"));
                                        totalView.setText("+" + Helper.number2farsi(res));
                                    }
                                    else if (res < 0)
                                    {
                                        totalView.setTextColor(Color.parseColor("#e74c3c"));
                                        totalView.setText(Helper.number2farsi(res));
                                    }
                                    else
                                    {
                                        totalView.setTextColor(Color.parseColor("#808080"));
                                        totalView.setText(Helper.number2farsi(res));
                                    }

                                    newComment.put("totp", res + "");

                                    plusIcon.setImageResource(R.drawable.comments_up_arrow);
                                    minusIcon.setImageResource(R.drawable.comments_down_arrow);

                                    commentEditor.putString("ids_tosend", (ids_to_send + commentId +
                                                                           ","));
                                    commentEditor.putInt(commentId, 0);
                                    commentEditor.commit();
                                }

                                Toast.makeText(getApplicationContext(), "ثبت شد", Toast.LENGTH_LONG).show();
                            }
                        });

                        // Same down-vote arithmetic as the adapter, with the same login
                        // requirement.
                        minusIcon.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (UserFunction.isUserLoggedIn(getApplicationContext()))
                                {
                                    int     t  = 0;
                                    String  ids_to_send = commentPrefs.getString("ids_tosend", "");

                                    //*Get current total likes or unlikes
                                    try
                                    {
                                        t = Integer.parseInt(newComment.get("totp"));
                                    }
                                    catch(Exception ex)
                                    {

                                    }

                                    if (commentPrefs.getInt(commentId, 0) != -1)//***STATUS IS NULL
                                        // OR UNDISLIKED BEFORE
                                    {
                                        int res = (t - 1
                                                        - (commentPrefs.getInt(commentId, 0)));

                                        if (res > 0)
                                        {
                                            totalView.setTextColor(Color.parseColor("#78c37b"));
                                            totalView.setText("+" + Helper.number2farsi(res));
                                        }
                                        else if (res < 0)
                                        {
                                            totalView.setTextColor(Color.parseColor("#e74c3c"));
                                            totalView.setText(Helper.number2farsi(res));
                                        }
                                        else
                                        {
                                            totalView.setTextColor(Color.parseColor("#808080"));
                                            totalView.setText(Helper.number2farsi(res));
                                        }

                                        newComment.put("totp", "" + (res));//**SET TOTAL

                                        commentEditor.putString("ids_tosend", (ids_to_send +
                                                                commentId + ","));
                                        commentEditor.putInt(commentId, -1);
                                        commentEditor.apply();
                                        plusIcon.setImageResource(R.drawable.comments_up_arrow);
                                        minusIcon.setImageResource(R.drawable.comments_down_arrow_on);
                                    }
                                    else
                                    {
                                        //*STATUS IS DISLIKED BEFORE THEN UNDO IT
                                        int res = t + 1;

                                        if (res > 0)
                                        {
                                            totalView.setTextColor(Color.parseColor("#78c37b"));
                                            totalView.setText("+" + Helper.number2farsi(res));
                                        }
                                        else if (res < 0)
                                        {
                                            totalView.setTextColor(Color.parseColor("#e74c3c"));
                                            totalView.setText(Helper.number2farsi(res));
                                        }
                                        else
                                        {
                                            totalView.setTextColor(Color.parseColor("#808080"));
                                            totalView.setText(Helper.number2farsi(res));
                                        }

                                        newComment.put("totp", "" + (res));

                                        commentEditor.putString("ids_tosend", (ids_to_send +
                                                                commentId + ","));
                                        commentEditor.putInt(commentId, 0);
                                        commentEditor.commit();

                                        plusIcon.setImageResource(R.drawable.comments_up_arrow);
                                        minusIcon.setImageResource(R.drawable.comments_down_arrow);
                                    }

                                    Toast.makeText(getApplicationContext(), "ثبت شد", Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    LoginPromptDialog loginReg = new LoginPromptDialog(Ac_Post.this, "برای منفی دادن به نظرات باید وارد حساب خود شوید.\n" +
                                                                           "اگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");

                                    if (loginReg.getWindow() != null)
                                    {
                                        loginReg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                        loginReg.show();
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        //**************************CONFIGURE WITH USER'S DETAILS AND SHOW
                        userImage.setOnClickListener(new View.OnClickListener()
                        {
                            // Without a parsed comment, the row uses the logged-in user's profile,
                            // and the name and picture open that profile.
                            @Override
                            public void onClick(View v)
                            {
                                Intent up = new Intent(Ac_Post.this, Ac_UP.class);
                                up.putExtra("name", UserFunction.getUserDisplayName
                                        (getApplicationContext()));
                                up.putExtra("hid", UserFunction.getUserHID(getApplicationContext
                                        ()));
                                up.putExtra("pic_url", UserFunction.getUserPicUrl
                                        (getApplicationContext()));
                                up.putExtra("color", UserFunction.getUserColor
                                        (getApplicationContext()));
                                startActivity(up);
                            }
                        });

                        userName.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent up = new Intent(Ac_Post.this, Ac_UP.class);
                                up.putExtra("name", UserFunction.getUserDisplayName
                                        (getApplicationContext()));
                                up.putExtra("hid", UserFunction.getUserHID(getApplicationContext
                                        ()));
                                up.putExtra("pic_url", UserFunction.getUserPicUrl
                                        (getApplicationContext()));
                                up.putExtra("color", UserFunction.getUserColor
                                        (getApplicationContext()));
                                startActivity(up);
                            }
                        });

                        //*SET IMAGE
                        ImageLoader.LoadMyProfileImage(getApplicationContext(), userImage);

                        //*SET USER NAME
                        userName.setText(UserFunction.getUserDisplayName(getApplicationContext())); //*SET

                        //*SET COMMENT TEXT
                        commentText.setTypeface(typeface);//*CUSTOM FONT
                        // SendCommentTask.this is needed because a local TextView named
                        // commentText hides the String field that holds the typed text.
                        commentText.setText(SendCommentTask.this.commentText);

                        //*DATE
                        commentDate.setVisibility(View.GONE);

                        //*LIKE TOTAL
                        totalView.setVisibility(View.VISIBLE);
                        // The fallback row shows a total of 0 in grey and has no vote handlers.
                        totalView.setTypeface(typeface, Typeface.BOLD);
                        totalView.setText(Helper.number2farsi(0));
                        totalView.setTextColor(Color.parseColor("#808080"));
                    }

                    // Index 0 puts the newest sent comment at the top of the layout.
                    myComments.addView(view, 0);

                    //*CLEAR COMMENT TEXT AND CLOSE KEYBOARD
                    EditText commentBox = (EditText) findViewById(R.id.comment_edittext);
                    // The box is cleared and the keyboard closed only after a successful send.
                    commentBox.setText("");
                    hideSoftKeyboard(Ac_Post.this, commentBox);

                    // The server's message, when present, is shown after a successful send as
                    // well.
                    if (message != null) //***SHOW SEND RESULT
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // On failure, the server message is shown if there is one; otherwise the
                    // generic problem notice is shown.
                    if (message != null)
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    else Ac_Splash.showProblem(getApplicationContext());
                }
            }
            catch (Exception ex)
            {
                PapillonUtils.reportStackTrace(ex);
            }

            //*SEND COMMENT BUTTON//*Hide progress
            findViewById(R.id.progress_send).setVisibility(View.GONE);
            findViewById(R.id.image_send).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // doInBackground always returns null, so result is null here.
            String res = (String) o;
            showSendResult(res);
        }
    }

    /**
     * Loads one page of comments starting at offset. The background step parses them into
     * loadedComments, and showPage appends them to comments on the main thread and then clears
     * loading.
     */
    private class LoadCommentsTask extends AsyncTask
    {
        JSONArray                       commentsJson;
        ArrayList<HashMap<String, String>> loadedComments;

        int offset;
        /**
         * Cleared by any failure to fetch or parse the page. A cleared flag means the page is not
         * appended.
         */
        boolean ok = true;
        int status = 0;

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadPage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            showPage((String) o);
        }

        /**
         * The offset is the number of comments the list already holds when the task is created.
         */
        LoadCommentsTask(int offset_)
        {
            offset = offset_;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Offline, the loading text is not shown, but the fetch still runs and its failure
            // leads to the retry links.
            if (NetUtil.isConnected(getApplicationContext()))
            {
                findViewById(R.id.tv_loading_more).setVisibility(View.VISIBLE);
                findViewById(R.id.comments_tv_retry).setVisibility(View.GONE);
                findViewById(R.id.comments_img_retry).setVisibility(View.GONE);
            }
        }

        protected String loadPage(String... params)
        {
            try
            {
                // Both placeholders in the address are replaced: the post id and the offset as
                // decimal text.
                String url = "https://api.example/410/comment/post/@post_id/@offset".replace("@post_id", post.get("id")).replace
                        ("@offset", offset + "");

                HashMap<String, String> data = new HashMap<>();
                data.put("uhid", UserFunction.getUserHID(getApplicationContext()));

                // A null response throws on the next line, and the outer catch marks the page as
                // failed.
                JSONObject json_comments = JSONParser.get(url, data, true,
                        getApplicationContext());
                status = json_comments.getInt("success");

                if (status == 1)
                {
                    commentsJson = json_comments.getJSONArray("comments");
                    loadedComments = new ArrayList<>();

                    try
                    {
                        for (int i = 0; i < commentsJson.length(); i++)
                        {
                            JSONObject comment = commentsJson.getJSONObject(i);

                            HashMap<String, String> new_comment = new HashMap<>();

                            new_comment.put("id", comment.getString("id"));
                            new_comment.put("approved_date", comment.getString("approved_date"));
                            // approved_date is kept raw so a refresh can recompute the display
                            // date in ctdate from it.
                            new_comment.put("ctdate", Helper.stringToDate(comment.getString("approved_date")));
                            new_comment.put("content", comment.getString("content"));
                            new_comment.put("totp", comment.getString("totp"));

                            try
                            {
                                String replied_id = comment.getString("replied_id");

                                // JSON null reads as "null" here too, so such comments are stored
                                // as non-replies.
                                if (replied_id != null && !replied_id.equals("null"))
                                {
                                    new_comment.put("replied_id", replied_id);

                                    JSONObject repliedTo = comment.getJSONObject("replied_user");
                                    new_comment.put("ru_name", repliedTo.getString("name"));
                                    new_comment.put("ru_hid", repliedTo.getString("hid"));
                                    new_comment.put("ru_color", repliedTo.getString("color"));
                                    new_comment.put("ru_pic_url", repliedTo.getString("pic_url"));
                                }
                                else new_comment.put("replied_id", null);
                            }
                            catch (Exception ex)
                            {
                                PapillonUtils.printStackTrace(ex);
                                new_comment.put("replied_id", null);
                            }

                            JSONObject user = comment.getJSONObject("user");
                            new_comment.put("u_name", user.getString("name"));
                            new_comment.put("u_hid", user.getString("hid"));
                            new_comment.put("u_color", user.getString("color"));
                            new_comment.put("u_pic_url", user.getString("pic_url"));

                            //*Add to list
                            loadedComments.add(new_comment);
                        }

                        //*More to come?
                        hasMore = !(commentsJson.length() % 10 != 0 || commentsJson.length() == 0);
                    }
                    catch (Exception ex)
                    {
                        // One bad comment fails the whole page, and none of its comments are
                        // appended.
                        ok = false;
                        PapillonUtils.reportStackTrace(ex);
                    }
                }
                else
                {
                    // A status other than 1 ends paging and shows no retry link, because showPage
                    // needs hasMore for that.
                    hasMore = false;
                    ok = false;
                }
            }
            catch (Exception ex)
            {
                // A network or parse failure leaves hasMore unchanged, so showPage can offer a
                // retry.
                PapillonUtils.printStackTrace(ex);
                ok = false;
            }

            return null;
        }

        /**
         * Runs on the main thread. Appends the page or shows retry links, then clears loading in
         * every case.
         */
        protected void showPage(String result)
        {
            try
            {
                // The page goes into whichever list comments refers to now, which may be a list a
                // refresh put in place.
                if(ok) comments.addAll(loadedComments);
                if(ok)
                {
                    retryCount = 0;
                    if(commentAdapter != null) commentAdapter.notifyDataSetChanged();
                }
                // The retry links show only when the load failed and more may exist. On the sixth
                // failure in a row, hasMore is cleared so scrolling stops paging, yet the links
                // still show this time.
                if(!ok && hasMore)
                {
                    if(retryCount > 4) hasMore = false;

                    retryCount++;
                    final TextView retryView = (TextView) findViewById(R.id.comments_tv_retry);
                    retryView.setTypeface(Helper.getFontTypeFace(getApplicationContext()));

                    View.OnClickListener retry = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // A retry needs a connection and no load in progress. It sets hasMore
                            // again, so paging also resumes.
                            if (NetUtil.isConnected_ShowToast(getApplicationContext()) && !loading)
                            {
                                hasMore = true;
                                retryView.setVisibility(View.GONE);
                                findViewById(R.id.comments_img_retry).setVisibility(View.GONE);

                                loading = true;//*Stop other calls while loading
                                // The retry continues from the current size, so no comments are
                                // loaded twice.
                                new LoadCommentsTask(comments.size()).executeOnExecutor(AsyncTask
                                        .THREAD_POOL_EXECUTOR, new String[0]);
                            }
                        }
                    };

                    //**LEAD THE USER TO RETRY SHOWING
                    findViewById(R.id.comments_img_retry).setVisibility(View.VISIBLE);
                    retryView.setVisibility(View.VISIBLE);
                    findViewById(R.id.comments_img_retry).setOnClickListener(retry);
                    retryView.setOnClickListener(retry);
                }
            }
            catch(Exception ex)
            {
                PapillonUtils.reportStackTrace(ex);
            }

            // loading is cleared last, after the adapter update, so scrolling cannot start a page
            // before this one is in the list.
            loading = false;
            findViewById(R.id.tv_loading_more).setVisibility(View.GONE);
        }
    }

    /**
     * Inserts the post into the local database or deletes it by id, then updates the save icon on
     * the main thread. A failure shows nothing and leaves the icon as it was.
     */
    private class SavePostTask extends AsyncTask
    {
        boolean ok = true;
        boolean save;
        /**
         * This field hides the activity's post; it holds the map passed in.
         */
        HashMap<String, String> post;

        SavePostTask(HashMap<String, String> post, boolean save)
        {
            this.post = post;
            this.save = save;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return saveInBackground((String[]) params);
        }

        protected String saveInBackground(String... params)
        {
            try
            {
                ContentDbHelper dbHelper = new ContentDbHelper(getApplicationContext());

                // The choice of insert or delete was fixed when the task was created.
                if(save) dbHelper.posts_insertByMap(post, getApplicationContext());
                else dbHelper.posts_deleteById(post.get("id"), getApplicationContext());

                // The helper is closed only when no exception occurred before this line.
                dbHelper.close();
            }
            catch (Exception ex)
            {
                PapillonUtils.printStackTrace(ex);
                ok = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            super.onPostExecute(o);

            showSaveResult((String) o);
        }

        /**
         * The toast appears only when saving; the icon changes for both saving and removing.
         */
        protected void showSaveResult(String o)
        {
            if(ok)
            {
                if(save)
                    Toast.makeText(getApplicationContext(), "ذخیره شد.", Toast.LENGTH_LONG).show();

                ImageView saveView = (ImageView) findViewById(R.id.img_save);

                if(!save) saveView.setImageResource(R.drawable.save);
                else saveView.setImageResource(R.drawable.save_on);
            }
        }

    }

    /**
     * Downloads the post again, writing into the existing post map, and the first comment page. On
     * success it rebinds the header and the comment box, then replaces or updates the list
     * depending on whether the comment ids changed.
     */
    private class RefreshPostTask extends AsyncTask
    {

        private ArrayList<HashMap<String, String>> fetchedComments;
        boolean                                    ok     = true;
        int                                        status = 0;

        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchPost((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            showRefreshed((String) o);
        }

        protected String fetchPost(String... params)
        {
            try
            {
                // A fresh list for the first page, separate from the comments the adapter is
                // showing.
                fetchedComments = new ArrayList<>();

                /**FETCH POST*/
                try
                {
                    JSONObject json = JSONParser.get("https://api.example/410/post/get/@post_id".replace("@post_id", post
                            .get("id")), null, true, getApplicationContext());
                    // A null response throws here, and the catch marks the refresh as failed; the
                    // comment fetch below still runs.
                    status = json.getInt("success");

                    if (status == 1)
                    {
                        // The post object comes under the "posts" key.
                        JSONObject fetchedPost = json.getJSONObject("posts");

                        //*SAVE FETCHED POST
                        String post_id = fetchedPost.getString("id");
                        // These writes change the map the activity and its dialogs already hold,
                        // so the rebind in showRefreshed reads the new values.
                        post.put("content", fetchedPost.getString("content"));
                        post.put("tdate", Helper.stringToDate(fetchedPost.getString("approved_date")));
                        post.put("approved_date", fetchedPost.getString("approved_date"));
                        post.put("cm_allowed", fetchedPost.getString("cm_allowed"));

                        JSONObject user = fetchedPost.getJSONObject("user");
                        post.put("u_name", user.getString("name"));
                        post.put("u_hid", user.getString("hid"));
                        post.put("u_color", user.getString("color"));
                        post.put("u_pic_url", user.getString("pic_url"));

                        try
                        {
                            // The counts go to the preference files bindDetails reads, so the
                            // rebind shows them. A count that is not a number is logged and both
                            // counts are left as they were.
                            likePrefs.edit().putInt(post_id, Integer.parseInt(fetchedPost.getString
                                    ("like_num"))).apply();

                            commentCountPrefs.edit().putInt(post_id, Integer.parseInt(fetchedPost
                                    .getString("comments_num"))).apply();
                        }
                        catch(Exception ex)
                        {
                            PapillonUtils.printStackTrace(ex);
                        }
                    }
                    else ok = false;
                }
                catch (Exception ex)
                {
                    PapillonUtils.printStackTrace(ex);
                    ok = false;
                }

                /**FETCH COMMENTS*/
                try
                {
                    // Always offset 0, so only the first page is compared with the list.
                    JSONObject json_comments = JSONParser.get("https://api.example/410/comment/post/@post_id/@offset".replace
                            ("@post_id", post.get("id")).replace("@offset", "0"), null, true,
                            getApplicationContext());
                    status = json_comments.getInt("success");

                    if (status == 1)
                    {
                        JSONArray comments = json_comments.getJSONArray("comments");

                        try
                        {
                            for (int i = 0; i < comments.length(); i++)
                            {
                                JSONObject comment = comments.getJSONObject(i);

                                HashMap<String, String> new_comment = new HashMap<>();

                                new_comment.put("id", comment.getString("id"));
                                new_comment.put("approved_date", comment.getString
                                        ("approved_date"));
                                new_comment.put("ctdate", Helper.stringToDate(comment.getString
                                        ("approved_date")));
                                new_comment.put("content", comment.getString("content"));
                                new_comment.put("totp", comment.getString("totp"));

                                try
                                {
                                    String replied_id = comment.getString("replied_id");

                                    if (replied_id != null && !replied_id.equals("null"))
                                    {
                                        new_comment.put("replied_id", replied_id);

                                        JSONObject reply = comment.getJSONObject("replied_user");
                                        new_comment.put("ru_name", reply.getString("name"));
                                        new_comment.put("ru_hid", reply.getString("hid"));
                                        new_comment.put("ru_color", reply.getString("color"));
                                        new_comment.put("ru_pic_url", reply.getString("pic_url"));
                                    }
                                    else new_comment.put("replied_id", null);
                                }
                                catch (Exception ex_)
                                {
                                    PapillonUtils.printStackTrace(ex_);
                                    new_comment.put("replied_id", null);
                                }

                                JSONObject user = comment.getJSONObject("user");
                                new_comment.put("u_name", user.getString("name"));
                                new_comment.put("u_hid", user.getString("hid"));
                                new_comment.put("u_color", user.getString("color"));
                                new_comment.put("u_pic_url", user.getString("pic_url"));

                                //*Add to list
                                fetchedComments.add(new_comment);
                            }
                        }
                        catch (Exception ex)
                        {
                            ok = false;
                            PapillonUtils.printStackTrace(ex);
                        }
                    }
                    else ok = false;
                }
                catch (Exception ex)
                {
                    PapillonUtils.printStackTrace(ex);
                    ok = false;
                }
            }
            catch (Exception ex)
            {
                PapillonUtils.printStackTrace(ex);
                ok = false;
            }

            return null;
        }

        /**
         * Runs on the main thread. It does nothing except stop the spinners when either fetch
         * failed.
         */
        protected void showRefreshed(String result)
        {
            if (ok)
            {
                try
                {
                    postId = post.get("id");
                    Typeface typeface = Helper.getFontTypeFace(getApplicationContext());
                    bindTitle(typeface); //*Bind title
                    bindUser(typeface); //*Bind user
                    bindDetails(typeface); //*Bind details
                    // The comment box is set up again, so a cm_allowed change from the server or
                    // the options dialog takes effect.
                    setupCommentInput();
                }
                catch (Exception ex)
                {
                    PapillonUtils.printStackTrace(ex);
                }

                // An empty first page leaves the current comments as they are.
                if (fetchedComments.size() > 0)
                {
                    if (comments != null && comments.size() > 0)
                    {
                        // Ids are compared position by position over the fetched page. For
                        // example, current ids [5,4,3] against fetched [6,5,4] give 3 differences
                        // and a replacement, while [5,4,3] against [5,4,3] give none. Fetched
                        // positions past the end of the current list throw and are not counted.
                        int diffs = 0;

                        for (int i = 0; i < fetchedComments.size(); i++)
                        {
                            try
                            {
                                if (!fetchedComments.get(i).get("id").equals(comments.get(i).get("id")))
                                    diffs++;
                            }
                            catch (Exception ex)
                            {
                            }
                        }

                        if (diffs > 0 && commentAdapter != null)
                        {
                            // The first page replaces everything, dropping later pages. hasMore is
                            // set again so scrolling can page on from the new size, and the rows
                            // of sent comments above the list are removed.
                            comments = fetchedComments; //*Re-assign comments

                            commentAdapter.notifyDataSetChanged();
                            listView.smoothScrollToPosition(0);
                            hasMore = true;
                            LinearLayout myCommentsPlaceholder = (LinearLayout) findViewById(R.id.ll_mycomment);
                            myCommentsPlaceholder.removeAllViews();
                        }
                        else //*Refresh dates of loaded comments
                        {
                            try
                            {
                                for (int i = 0; i < comments.size(); i++)
                                {
                                    // With no id changes, only the display date of each comment is
                                    // recomputed from its stored approved_date.
                                    comments.get(i).put("ctdate", Helper.stringToDate(comments.get(i).get("approved_date")));

                                    if (commentAdapter != null)
                                        commentAdapter.notifyDataSetChanged();
                                }
                            }
                            catch (Exception ex)
                            {
                                PapillonUtils.printStackTrace(ex);
                            }
                        }
                    }
                    else if (commentAdapter != null)
                    {
                        // With no comments loaded before, the fetched page is used as it is. Here
                        // the sent-comment rows are kept.
                        comments = fetchedComments; //*Re-assign comments

                        commentAdapter.notifyDataSetChanged();
                        listView.smoothScrollToPosition(0);
                        hasMore = true;
                    }
                }
            }

            // The swipe spinner stops whether or not the refresh worked.
            swipeRefresh.setRefreshing(false);

            // refreshing stays true for another 1.5 s, so a new swipe or a scroll page waits
            // during that time.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshing = false;
                }
            }, 1500);
        }
    }

    /**
     * Downloads the post when only its id is known, builds the post map from the response and then
     * calls setUp. On failure it shows the error overlay, and a tap on it starts a fresh fetch.
     */
    private class FetchPostTask extends AsyncTask
    {
        boolean ok = true;
        int status = 0;

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadPost((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {

            showPost((String) o);
        }

        protected String loadPost(String... params)
        {
            try
            {
                // post is reset before the request. After a failure, showPost sets it to null.
                post = new HashMap<>();

                // A null response throws on the next line and makes the fetch fail.
                JSONObject json = JSONParser.get("https://api.example/410/post/get/@post_id".replace("@post_id", postId), null, true, getApplicationContext());
                status = json.getInt("success");

                if(status == 1)
                {
                    JSONObject fetched = json.getJSONObject("posts");

                    post = new HashMap<>();

                    String post_id = fetched.getString("id");
                    // The id stored in the map is the one the server returned.
                    post.put("id", post_id);
                    post.put("content", fetched.getString("content"));
                    post.put("tdate", Helper.stringToDate(fetched.getString("approved_date")));
                    post.put("approved_date", fetched.getString("approved_date"));
                    post.put("cm_allowed", fetched.getString("cm_allowed"));

                    JSONObject user = fetched.getJSONObject("user");
                    post.put("u_name", user.getString("name"));
                    post.put("u_hid", user.getString("hid"));
                    post.put("u_color", user.getString("color"));
                    post.put("u_pic_url", user.getString("pic_url"));

                    try
                    {
                        // setupList, which opens likePrefs and commentCountPrefs, runs only after
                        // this fetch, so the counts are written through the files themselves.
                        getSharedPreferences("fnum", Context.MODE_PRIVATE).edit().putInt(post_id, Integer.parseInt(fetched.getString("like_num")))
                                 .apply();

                        // A count that is not a number only skips the stored counts; the post
                        // itself still loads.
                        getSharedPreferences("cnum", Context.MODE_PRIVATE).edit().putInt(post_id, Integer.parseInt(fetched.getString
                                ("comments_num"))).apply();
                    }
                    catch(Exception ex)
                    {
                        PapillonUtils.printStackTrace(ex);
                    }
                }
                else ok = false;
            }
            catch (Exception ex)
            {
                PapillonUtils.reportStackTrace(ex);
                ok = false;
            }

            return null;
        }

        protected void showPost(String result)
        {
            try
            {
                // setUp runs on the main thread here, after the map is complete.
                if(ok) setUp();
                else
                {
                    // Clearing post means the failed map is not used; the retry fetch builds a new
                    // one.
                    post = null;
                    showError("تلاش دوباره", new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showLoadingState();
                            new FetchPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }
                    });
                }
            }
            catch(Exception ex)
            {
                PapillonUtils.reportStackTrace(ex);
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view. Any failure is only
     * logged.
     */
    public static void hideSoftKeyboard(Activity activity, View view)
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);

            if(imm != null)
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
        catch(Exception ex)
        {
            PapillonUtils.printStackTrace(ex);
        }
    }

    /**
     * Only when the screen was opened with a list position, it sets a result with the position,
     * post id, new like count and liked state for the caller. Each call replaces the previous
     * result, so the caller gets the state from the last toggle.
     */
    private void setLikeResult(int newNum, boolean isLiked)
    {
        try
        {
            if(listPosition != -1)
            {
                setResult(RESULT_OK, new Intent()
                       .putExtra("post_position", listPosition).putExtra("post_id", postId)
                       .putExtra("post_like_num", newNum).putExtra("post_like_state", isLiked));
            }
        }
        catch(Exception ex)
        {
            PapillonUtils.reportStackTrace(ex);
        }
    }
}
