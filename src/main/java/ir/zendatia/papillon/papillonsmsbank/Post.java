/*
 * Shows one post with its comments and lets the user like, save, share, copy or report it, and
 * post, reply to and vote on comments. onCreate gets the post in one of two ways: from a
 * serialized map extra, or from an id (taken from a view link or an "id" extra) that LoadPostTask
 * fetches. Either way bindPost fills the header views, and loadComments then pages comments
 * through LoadCommentsTask into the shared comments list that CommentAdapter renders. Like counts,
 * comment counts and the saved flag are cached per post id in three SharedPreferences files opened
 * in init. The reply target chosen in the adapter is held in replyToId and replyToHid until
 * SendCommentTask succeeds or the user cancels it.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ir.zendatia.papillon.papillonsmsbank.util.HashtagClickListener;
import ir.zendatia.papillon.papillonsmsbank.util.HashtagFormatter;

public class Post extends Activity {
	private ListView listView;
	private String postId;
	/**
	 * Id and author hid of the comment being replied to; both are null when not replying. A row's
	 * reply button sets them, and tapping the reply bar or a successful send clears them.
	 */
	private String replyToId;
	private String replyToHid;
	/**
	 * loadingMore stops a second page request from starting while one is running. hasMore stays
	 * false until a loaded page holds a nonzero multiple of ten comments.
	 */
	private boolean loadingMore;
	private boolean hasMore;
	/**
	 * Post fields keyed by names such as id, content, u_name and cm_allowed, filled from the
	 * intent map or by LoadPostTask.
	 */
	private HashMap<String, String> post;
	/**
	 * Loaded comments in display order, one map per comment. Pages are appended here and
	 * CommentAdapter reads them by index.
	 */
	private ArrayList<HashMap<String, String>> comments;
	CommentAdapter commentAdapter;
	/**
	 * Per-post caches keyed by post id: like count, saved flag (1 means saved) and comment count.
	 * init opens all three.
	 */
	private SharedPreferences likePrefs;
	private SharedPreferences savedPrefs;
	private SharedPreferences commentPrefs;

	/**
	 * Must run after setContentView and before bindPost. It builds the list with a non-selectable
	 * header and footer, creates the adapter (whose fields look up views in the content layout)
	 * and opens the preference files that bindPost reads.
	 */
	private void init() {
		comments = new ArrayList<>();
		listView = (ListView) findViewById(R.id.listview);
		LayoutInflater inflater = getLayoutInflater();
		View header = inflater.inflate(R.layout.c_sms_header, null);
		View footer = inflater.inflate(R.layout.c_sms_footer, null);
		// The header takes list position 0, so comment i sits at position i + 1 and the footer at
		// comments.size() + 1.
		listView.addHeaderView(header, null, false);
		listView.addFooterView(footer, null, false);
		commentAdapter = new CommentAdapter();
		listView.setAdapter(commentAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// onScrollStateChanged fires only when the scroll state changes, not on every
				// frame, so the end-of-list check runs when a fling or drag starts or stops.
				int amountVisible = listView.getLastVisiblePosition();
				try{
					// With the header at position 0, the last comment is at position
					// comments.size(), so a last visible position at or past it means the end of
					// the list is in view. A request starts only if more pages are expected, none
					// is running and the device is online. The offset is the number of comments
					// already held, e.g. 10 after the first full page.
					if (hasMore && amountVisible != 2 && amountVisible >= comments.size()) {
						if (loadingMore) return;
						if (!NetUtil.isConnected(getApplicationContext())) return;
						// Set before the task starts. LoadCommentsTask.onPostExecute clears it
						// whether or not the load worked.
						loadingMore = true;
						new LoadCommentsTask(comments.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}catch (Exception e){}


			}
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		EditText editText = (EditText) findViewById(R.id.comment_edittext);
		Typeface typeface = FormatUtils.getTypeface(getApplicationContext());
		editText.setTypeface(typeface);

		findViewById(R.id.rel_acbar_back).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		likePrefs = getSharedPreferences("fnum", Context.MODE_PRIVATE);
		commentPrefs = getSharedPreferences("cnum", Context.MODE_PRIVATE);
		savedPrefs = getSharedPreferences("sst", Context.MODE_PRIVATE);
		ActivityHelper.initScreen(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * shows the likes and comments count
	 *
	 * @param value number to show
	 * @param tv    view to show number
	 * @param isStringValue if false, a click on the view shows the full number
	 */
	private void showCount(int value, TextView tv, boolean isStringValue) {
		// Values under 1000 are shown in full. Larger ones are divided by the largest power of
		// 1000 not above them, truncated, and given the suffix letter for that power. Example:
		// 1500 gives exp 1 and suffix k, and 1500 / 1000 = 1.5 truncates to 1, so the text is
		// "1k". 2,500,000 gives exp 2 and "2M".
		String showString;
		if (value < 1000) {
			showString = FormatUtils.formatNumber(value);
		} else {
			int exp = (int) (Math.log(value) / Math.log(1000));
			char c = "kMGTPE".charAt(exp - 1);
			showString = FormatUtils.formatNumber((int) (value / Math.pow(1000, exp)))
					+ "" + c;
		}
		// The abbreviated text drops digits, so views bound with isStringValue false get a tap
		// that reveals the exact figure.
		if (!isStringValue)
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(getApplicationContext(), FormatUtils.formatNumber(value), Toast.LENGTH_LONG).show();
				}
			});
		// The text is set only when it differs, so rebinding with the same value leaves the view
		// untouched.
		boolean isSetted = tv.getText().toString().equals(showString);
		if (!isSetted) tv.setText(showString);
	}
	/**
	 * shows the loading layout with an error message
	 *
	 * @param errorTxt error text
	 * @param onClickListener loading layout onclick listener
	 */
	private void showError(String errorTxt, View.OnClickListener onClickListener) {
		// Reuses the loading overlay: hides the spinner, shows the retry image and message, and
		// makes the whole overlay run the given action on tap. showLoading reverses this.
		findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.newpbar).setVisibility(View.GONE);
		findViewById(R.id.retry).setVisibility(View.VISIBLE);
		TextView tv = (TextView) findViewById(R.id.tv_error);
		tv.setText(errorTxt);
		tv.setTypeface(FormatUtils.getTypeface(getApplicationContext()));
		tv.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_loading).setOnClickListener(onClickListener);
	}

	/**
	 * Runs the database insert or delete off the main thread. SavePostTask updates the save icon
	 * when it finishes.
	 */
	private void savePost(HashMap<String, String> post, boolean isSave) {
		new SavePostTask(post, isSave).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * checks comment content
	 *
	 * @param replacedSpaces comment content
	 * @return true if content is valid
	 */
	private boolean validateComment(String replacedSpaces) {
		// Checks run in this order and only the first failing one reports: not logged in (login
		// prompt), replying to one's own comment, no connection (the NetUtil call shows its own
		// toast), empty, shorter than 3 characters, longer than 400 characters. Length is measured
		// on the text with spaces removed, so "a b" counts as 2 and is rejected as too short.
		boolean isValidComment = true;
		if (!UserPrefs.isLoggedIn(getApplicationContext())) {
			isValidComment = false;
			LoginPromptDialog d=new LoginPromptDialog(this,"برای ارسال نظر باید عضو شوید\nعضویت رایگان است. اگر قبلا عضو شده اید با لمس ورود ، ادامه دهید");
			d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			d.show();
		} else if (replyToHid != null && replyToHid.equals(UserPrefs.getHid(getApplicationContext()))) {
			isValidComment = false;
			Toast.makeText(getApplicationContext(), "امکان پاسخ به نظر خودتان وجود ندارد", Toast.LENGTH_LONG).show();
		} else if (!NetUtil.isConnected_ShowToast(getApplicationContext())) {
			isValidComment = false;
		} else if (replacedSpaces.equals("")) {
			Toast.makeText(getApplicationContext(), "لطفا نظر خود را وارد کنید", Toast.LENGTH_LONG).show();
			isValidComment = false;
		} else if (replacedSpaces.length() < 3) {
			Toast.makeText(getApplicationContext(), "نظر شما کوتاه تر از حد مجاز است", Toast.LENGTH_LONG).show();
			isValidComment = false;
		} else if (replacedSpaces.length() > 400) {
			Toast.makeText(getApplicationContext(), "نظر شما بلند تر از حد مجاز است", Toast.LENGTH_LONG).show();
			isValidComment = false;
		}
		return isValidComment;
	}
	/**
	 * Puts the overlay back into its spinner state and removes the retry click, so taps during a
	 * load do nothing.
	 */
	private void showLoading() {
		findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_error).setVisibility(View.GONE);
		findViewById(R.id.retry).setVisibility(View.GONE);
		findViewById(R.id.ll_loading).setOnClickListener(null);
	}
	private static void hideKeyboard(Activity activity, View view) {
		InputMethodManager inputManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token comes from the given view, so that view must be attached to a window for the
		// keyboard to close.
		inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	/**
	 * sets up reply to view and send button
	 *
	 * @param cmAllowed if "0", the comment input is disabled
	 */
	private void setupReply(String cmAllowed) {
		// loadComments calls this once the post is known, so cm_allowed comes from the post map.
		final EditText commentEditText = (EditText) findViewById(R.id.comment_edittext);
		// Tapping the reply bar cancels the reply. Both reply fields go back to null, so the next
		// send is a top-level comment.
		findViewById(R.id.ll_comment_replied_to).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				replyToId = null;
				replyToHid = null;
				findViewById(R.id.ll_replying).setVisibility(View.GONE);
			}
		});

		TextView replyNoToV = (TextView) findViewById(R.id.tv_comment_replied_to_name);
		TextView replytoNameV = (TextView) findViewById(R.id.tv_comment_replied_to);
		Typeface typeface = FormatUtils.getTypeface(getApplicationContext());
		replyNoToV.setTypeface(typeface);
		replytoNameV.setTypeface(typeface);
		// The send button gets a listener only when comments are allowed. With "0", the input is
		// filled with a notice and disabled, and the button stays without a listener.
		if (!cmAllowed.equals("0")) {
			findViewById(R.id.img_send).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String txt = commentEditText.getText().toString();
					// Validation sees the space-stripped text, but the task sends the original
					// text with its spaces.
					if (validateComment(txt.replace(" ", ""))) {
						new SendCommentTask(txt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});
		} else {
			commentEditText.setText("ارسال نظر برای این پست غیر فعال است.");
			commentEditText.setEnabled(false);
			commentEditText.setFocusable(false);
		}
	}
	/**
	 * called after post is fetched from list or from internet, fills the views
	 *
	 */
	private void bindPost() {
		// Requires post to be set and the preference files opened by init. It runs on the main
		// thread, both from onCreate and from LoadPostTask.onPostExecute, and ends by starting the
		// comment load.
		Typeface typeface = FormatUtils.getTypeface(getApplicationContext());
		TextView titleTV = (TextView) findViewById(R.id.tv_title);
		titleTV.setTypeface(typeface);
		final String content = post.get("content");

		try{
			// The title is the first two space-separated words plus an ellipsis, e.g. "Good
			// morning friends" becomes "Good morning ...". Content with a single word makes index
			// 1 throw; the catch leaves the title text unchanged.
			String first_to_words_of_content = content.split(" ")[0] + " " + content.split(" ")[1] + " ...";
			titleTV.setText(first_to_words_of_content);
		}catch (Exception e){
		}

		TextView authorTV = (TextView) findViewById(R.id.tv_user_name);
		final TextView likesTV = (TextView) findViewById(R.id.tv_like_num);
		final TextView commentNumTV = (TextView) findViewById(R.id.tv_comment_num);
		final TextView dateTV = (TextView) findViewById(R.id.tv_date);
		TextView contentTV = (TextView) findViewById(R.id.tv_text);
		final CIMG3 imageView = (CIMG3) findViewById(R.id.img_user_pic);
		final ImageView likeImg = (ImageView) findViewById(R.id.img_heart);
		LinearLayout likeLayout = (LinearLayout) findViewById(R.id.ll_heart);
		LinearLayout shareLayout = (LinearLayout) findViewById(R.id.ll_share);
		LinearLayout copyLayout = (LinearLayout) findViewById(R.id.ll_copy);
		LinearLayout reportLayout = (LinearLayout) findViewById(R.id.ll_report);
		LinearLayout saveLayout = (LinearLayout) findViewById(R.id.ll_save);
		final ImageView saveImg = (ImageView) findViewById(R.id.img_save);
		// This local id comes from the map and keys the three preference caches. The like state
		// below is looked up with the field this.postId instead.
		final String postId = post.get("id");

		final String tdate = post.get("tdate");
		if (tdate != null) {
			dateTV.setVisibility(View.VISIBLE);
			dateTV.setText(tdate);
		} else dateTV.setVisibility(View.GONE);
		dateTV.setTypeface(typeface);
		authorTV.setText(post.get("u_name"));
		authorTV.setTypeface(typeface, Typeface.BOLD);

		// Cached like count, written by LoadPostTask from the server and by the like button here.
		int savedLikes = likePrefs.getInt(postId, 0);
		final int likes = savedLikes;

		final boolean liked = PostPrefs.isLiked(getApplicationContext(), this.postId);
		// A post the user liked whose cached count is 0 is shown and stored as 1, so a liked post
		// never shows zero likes.
		if (savedLikes == 0 && liked) {
			likesTV.setText(FormatUtils.formatNumber(1));
			likePrefs.edit().putInt(postId, 1).apply();
		} else showCount(likes, likesTV, true);
		// likes is the count read at bind time, and tapping the number opens the likers list only
		// when it was above zero. showCount above was called with isStringValue true, so this is
		// the only click listener on the view.
		likesTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (likes > 0) {
					PostPrefs.showMessage(getApplicationContext(), FormatUtils.formatNumber(likes) + " لایک");
					Intent i = new Intent(Post.this, Ac_UserList.class);
					i.putExtra("title", "لایک کننده ها");
					i.putExtra("islikers", true);
					String url = "http://main.api.example/405/post/likers/@post_id/@offset".replace("@post_id", postId);
					i.putExtra("url", url);
					startActivity(i);
				}
			}
		});

		likesTV.setTypeface(typeface);

		commentNumTV.setTypeface(typeface);

		int commentNum = commentPrefs.getInt(postId, 0);
		// The comment count uses isStringValue false, so tapping it toasts the full number.
		showCount(commentNum, commentNumTV, false);
		if (!liked) {
			likeImg.setImageResource(R.drawable.heart);
		} else {
			likeImg.setImageResource(R.drawable.heart_on);
		}

		// Any single character from the Arabic, Arabic Supplement, Hebrew or Arabic Presentation
		// Forms-B ranges right-aligns the content; otherwise it is left-aligned.
		Pattern arabic = Pattern.compile("[\u0600-\u06FF\u0750-\u077F\u0590-" +
				"\u05FF\uFE70-\uFEFF]");
		if(arabic.matcher(content).find()) {
			contentTV.setGravity(Gravity.RIGHT);
		}else {
			contentTV.setGravity(Gravity.LEFT);
		}

		HashtagFormatter hashtagFormatter = new HashtagFormatter();
		// LinkMovementMethod makes the clickable hashtag spans respond to taps. A tag tap opens
		// the tag list with the # stripped.
		contentTV.setMovementMethod(LinkMovementMethod.getInstance());
		contentTV.setText(
				hashtagFormatter.format(
						content, new HashtagClickListener() {
							@Override
							public void onTagClick(String baseWord) {
								Intent i = new Intent(Post.this,Ac_PostList_ByTag.class);
								i.putExtra("tag", baseWord.replace("#",""));
								startActivity(i);
							}
						}, 0,"#5677fc"),TextView.BufferType.SPANNABLE);
		contentTV.setTypeface(typeface);

		ImageLoader.loadPic(getApplicationContext(), imageView, post.get("u_pic_url"));
		View.OnClickListener userOpenClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Post.this, Ac_UP.class);
				intent.putExtra("name", post.get("u_name"));
				intent.putExtra("hid", post.get("u_hid"));
				intent.putExtra("pic_url", post.get("u_pic_url"));
				intent.putExtra("color", post.get("u_color"));
				startActivity(intent);
			}
		};
		imageView.setOnClickListener(userOpenClickListener);
		authorTV.setOnClickListener(userOpenClickListener);
		// A long press on the card or on the content opens the post menu dialog with the whole
		// post map.
		View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				PostMenuDialog cdd = new PostMenuDialog(Post.this, post);
				cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				cdd.show();
				return true;
			}
		};
		(findViewById(R.id.card_view)).setOnLongClickListener(onLongClickListener);
		contentTV.setOnLongClickListener(onLongClickListener);
		// Login state is captured once here and passed to every later like toggle, so logging in
		// while this screen stays open does not change it.
		final int loginStatus = UserPrefs.isLoggedIn(getApplicationContext())?1:0;

		likeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The toggle reads the current cached count, not the bind-time likes value, so
				// repeated taps stay consistent. With 4 cached, a like shows and stores 5, and a
				// later unlike goes back to 4. Only liking triggers the auto-save prompt.
				int beforeClick = likePrefs.getInt(postId, 0);
				if (!PostPrefs.isLiked(getApplicationContext(), Post.this.postId)) {
					likeImg.setImageResource(R.drawable.heart_on);

					PostPrefs.setLiked(getApplicationContext(), Post.this.postId, 1, loginStatus);

					showCount(beforeClick + 1, likesTV, true);
					likePrefs.edit().putInt(postId, beforeClick + 1).apply();
					promptAutoSave();
				} else {
					likeImg.setImageResource(R.drawable.heart);

					PostPrefs.setLiked(getApplicationContext(), Post.this.postId, 0, loginStatus);
					showCount(beforeClick - 1, likesTV, true);
					likePrefs.edit().putInt(postId, beforeClick - 1).apply();
				}
				likeImg.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
			}
		});

		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(Intent.createChooser(sendIntent, "به اشتراک گذاری"));
			}
		});
		copyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("SMS", content);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getApplicationContext(), "کپی شد", Toast.LENGTH_LONG).show();
			}
		});
		reportLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FormatUtils.reportPost(postId, Post.this);
			}
		});
		// The save icon reflects savedPrefs at bind time. Each tap then saves or removes based on
		// the current flag, and SavePostTask sets the icon after the database call.
		if (savedPrefs.getInt(postId, 0) == 1) saveImg.setImageResource(R.drawable.save_on);
		else saveImg.setImageResource(R.drawable.save);
		saveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
				try {
					if (savedPrefs.getInt(postId, 0) != 1) {
						savePost(post, true);
					} else {
						savePost(post, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// Comments load only after the post is bound, because LoadCommentsTask builds its URL from
		// post.
		loadComments();
	}
	/**
	 * Shows the loading-more text, sets up the reply bar and send button, and starts the first
	 * page at offset 0. It then hides the full-screen overlay straight away, while the task
	 * appends to comments later.
	 */
	private void loadComments() {
		TextView loadingMore = (TextView) findViewById(R.id.tv_loading_more);
		loadingMore.setTypeface(FormatUtils.getTypeface(getApplicationContext()));
		loadingMore.setVisibility(View.VISIBLE);
		setupReply(post.get("cm_allowed"));
		LoadCommentsTask loadCommentsTask = new LoadCommentsTask(0);
		loadCommentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		ActivityHelper.onPostLoaded(this);
		findViewById(R.id.ll_loading).setVisibility(View.GONE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_post);
		findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
		// The layout must be set first, because init and the CommentAdapter fields look up views
		// in it.
		init();
		Intent intent = getIntent();
		String action = intent.getAction();
		// For a view intent, the post id is the link text after a fixed http or https prefix, e.g.
		// the prefix followed by 123 gives 123. A link with neither prefix gives null and an error
		// whose tap leaves the screen.
		if (Intent.ACTION_VIEW.equals(action) ) {
			Uri data = getIntent().getData();
			String scheme = data.toString();
			if (scheme.contains("http://site.example/pub/posts/")) {
				postId = scheme.replace("http://site.example/pub/posts/", "");
			} else if (scheme.contains("https://site.example/pub/posts/")) {
				postId = scheme.replace("https://site.example/pub/posts/", "");
			} else postId = null;
			if (postId != null) {
				// When offline, a tap on the error overlay retries the fetch directly, without
				// switching back to the spinner.
				if (NetUtil.isConnected(getApplicationContext())) {
					LoadPostTask loadPostTask = new LoadPostTask();
					loadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showError("ارتباط با اینترنت برقرار نیست", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							LoadPostTask loadPostTask = new LoadPostTask();
							loadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
				}
			} else {
				showError("لینک مورد نظر نادرست می باشد.", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBackPressed();
					}
				});
			}
		} else {
			// Otherwise the caller passes either the full post map or only an id. A missing map
			// leaves post null, so post.get throws and the catch falls back to the id extra. A
			// missing extras bundle throws again and shows the generic error.
			try {
				post = (HashMap<String, String>) intent.getSerializableExtra("map");
				postId = post.get("id");
				bindPost();
			}catch (Exception e) {
				try {
					Bundle bundle = intent.getExtras();
					postId = bundle.getString("id");
					if (postId != null) {
						if (NetUtil.isConnected(getApplicationContext())) {
							LoadPostTask loadPostTask = new LoadPostTask();
							loadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							showError("ارتباط با اینترنت برقرار نیست", new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									LoadPostTask loadPostTask = new LoadPostTask();
									loadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							});
						}
					} else {
						showError("لینک مورد نظر نادرست می باشد.", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								onBackPressed();
							}
						});
					}
				} catch (Exception _e) {
					_e.printStackTrace();
					showError("مشکلی پیش آمده است", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							onBackPressed();
						}
					});
				}
			}
		}
	}

	/**
	 * Fetches one page of comments for the current post, starting at offset, and appends it to
	 * comments on the main thread. accepted records whether the response arrived and parsed.
	 */
	private class LoadCommentsTask extends AsyncTask<String, Integer, String> {
		JSONArray commentsJsonArray;
		int success = 0;
		boolean accepted=true;
		int offset;
		public LoadCommentsTask(int offset) {
			this.offset = offset;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.tv_loading_more).setVisibility(View.VISIBLE);
		}

		protected String doInBackground(String... args) {
			try {
				// The offset is written into the URL, so each page is requested by how many
				// comments are already held.
				JSONObject commentsJAsonObject = HttpClient.get("http://main.api.example/405/comment/post/@post_id/@offset"
						.replace("@post_id", post.get("id")).replace("@offset", offset + ""),true,getApplicationContext());
				success = commentsJAsonObject.getInt("success");
				if (success == 1) {
					commentsJsonArray = commentsJAsonObject.getJSONArray("comments");
				} else {
					// A response with success other than 1 stops further paging. An exception
					// leaves hasMore as it was, so scrolling can try again.
					accepted=false;
					hasMore=false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				accepted=false;
			}
			return null;
		}
		/**
		 * adds loaded comments to list if list is loaded successfully
		 *
		 */
		protected void onPostExecute(String file_url) {
			if(accepted) {
				try {
					for (int i = 0; i < commentsJsonArray.length(); i++) {
						JSONObject commentObject = commentsJsonArray.getJSONObject(i);
						HashMap<String, String> commentMap = new HashMap<String, String>();
						String commentId= commentObject.getString("id");
						commentMap.put("id", commentId);
						commentMap.put("approved_date", FormatUtils.formatDate(commentObject.getString("approved_date")));
						commentMap.put("content", commentObject.getString("content"));

						commentMap.put("totp", commentObject.getString("totp"));

						// org.json turns a JSON null into the string "null", so both that and a
						// real null mean the comment is not a reply. A missing replied_id key
						// throws and is caught, which also marks it as no reply. The ru_ fields
						// are filled only for replies.
						try{
							String repliedId = commentObject.getString("replied_id");
							if (repliedId != null && !repliedId.equals("null")) {
								commentMap.put("replied_id", repliedId);
								JSONObject repliedUserObject = commentObject.getJSONObject("replied_user");
								commentMap.put("ru_name", repliedUserObject.getString("name"));
								commentMap.put("ru_hid", repliedUserObject.getString("hid"));
								commentMap.put("ru_color", repliedUserObject.getString("color"));
								commentMap.put("ru_pic_url", repliedUserObject.getString("pic_url"));
							} else commentMap.put("replied_id", null);
						}catch (Exception e){
							e.printStackTrace();
							commentMap.put("replied_id", null);
						}

						JSONObject commentUserObject = commentObject.getJSONObject("user");
						commentMap.put("u_name", commentUserObject.getString("name"));
						commentMap.put("u_hid", commentUserObject.getString("hid"));
						commentMap.put("u_color", commentUserObject.getString("color"));
						commentMap.put("u_pic_url", commentUserObject.getString("pic_url"));
						// Each comment is appended as soon as it is parsed. A failure partway
						// keeps the earlier ones in the list, but the adapter is not notified.
						comments.add(commentMap);
					}
					// A page counts as full at ten: 10 or 20 comments keep paging on, while 7 or 0
					// stop it.
					hasMore=commentsJsonArray.length() % 10 == 0 && commentsJsonArray.length() != 0;
				} catch (Exception e) {
					accepted = false;
					e.printStackTrace();
				}
			}
			if(accepted && commentAdapter!=null) commentAdapter.notifyDataSetChanged();
			// Always cleared, so a failed load does not block the next scroll-triggered request.
			loadingMore=false;
			findViewById(R.id.tv_loading_more).setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the comment, plus the reply target when set, with the user's hid and token. On success
	 * it shows the new comment locally without reloading the comments list.
	 */
	private class SendCommentTask extends AsyncTask<String, Integer, String> {
		String comment;
		boolean accepted = true;
		String updateMessage;

		public SendCommentTask(String comment) {
			this.comment = comment;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Swaps the send image for a progress indicator; onPostExecute swaps them back
			// whatever the outcome.
			findViewById(R.id.progress_send).setVisibility(View.VISIBLE);
			findViewById(R.id.image_send).setVisibility(View.GONE);
		}

		protected String doInBackground(String... args) {
			try {
				HashMap<String, String> arg = new HashMap<String, String>();
				arg.put("hid", UserPrefs.getHid(getApplicationContext()));
				arg.put("token", UserPrefs.getToken(getApplicationContext()));
				arg.put("post-id", post.get("id"));
				arg.put("content", comment);
				// replied_id is added only while a reply target is set.
				if (replyToId != null) arg.put("replied_id", replyToId);
				String url = "http://main.api.example/405/comment/send-for-post/";
				JSONObject json = HttpClient.post(url, arg);
				int succ = json.getInt("success");
				// The message is read before success is checked, so it can be shown on failure
				// too.
				updateMessage = json.getString("message");
				if (succ != 1) {
					accepted = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				accepted = false;
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			// On success the reply state is cleared and a new comment row is inflated and placed
			// at the top of ll_mycomment, outside the adapter. It shows the user's own name and
			// picture, a score of 0, no date and no reply or report buttons.
			if (accepted) {
				replyToId = null;
				replyToHid = null;
				findViewById(R.id.ll_replying).setVisibility(View.GONE);
				Typeface face = FormatUtils.getTypeface(getApplicationContext());
				LinearLayout llComments = (LinearLayout) findViewById(R.id.ll_mycomment);
				View _layout = getLayoutInflater().inflate(R.layout.c_comment, null);
				TextView dispNameTextView = (TextView) _layout.findViewById(R.id.tv_comment_dispname);
				TextView commentTextView = (TextView) _layout.findViewById(R.id.tv_comment_content);

				CIMG3 imageView = (CIMG3) _layout.findViewById(R.id.img_comment_upic_);
				View.OnClickListener userOpenClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Post.this, Ac_UP.class);
						intent.putExtra("name", UserPrefs.getName(getApplicationContext()));
						intent.putExtra("hid", UserPrefs.getHid(getApplicationContext()));
						intent.putExtra("pic_url", UserPrefs.getPicUrl(getApplicationContext()));
						intent.putExtra("color", UserPrefs.getColor(getApplicationContext()));
						startActivity(intent);
					}
				};
				imageView.setOnClickListener(userOpenClickListener);
				dispNameTextView.setOnClickListener(userOpenClickListener);
				ImageLoader.loadOwnPic(getApplicationContext(), imageView);
				TextView dateTV = (TextView) _layout.findViewById(R.id.tv_comment_date);
				TextView scoreTV = (TextView) _layout.findViewById(R.id.tv_comment_tot);
				View replyBtn = _layout.findViewById(R.id.tv_comment_reply_to_this_comment);
				replyBtn.setVisibility(View.GONE);
				View reportBtn = _layout.findViewById(R.id.tv_comments_report_this_comment);
				reportBtn.setVisibility(View.GONE);
				dispNameTextView.setText(UserPrefs.getName(getApplicationContext()));
				dispNameTextView.setTypeface(face, Typeface.BOLD);
				commentTextView.setText(comment);
				commentTextView.setTypeface(face);
				llComments.addView(_layout, 0);
				dateTV.setVisibility(View.GONE);
				scoreTV.setVisibility(View.VISIBLE);
				scoreTV.setTypeface(face, Typeface.BOLD);
				scoreTV.setText(FormatUtils.formatNumber(0));
				scoreTV.setTextColor(Color.parseColor("#808080"));
				final EditText commentEditText = (EditText) findViewById(R.id.comment_edittext);
				commentEditText.setText("");
				hideKeyboard(Post.this, commentEditText);
					try {
						// Position 1 is the first row after the header view.
						listView.setSelection(1);
					}catch (Exception e){
				        e.printStackTrace();
					}

				if (updateMessage != null)
					Toast.makeText(getApplicationContext(), updateMessage, Toast.LENGTH_LONG).show();
			} else {
				// On failure the server message is shown when there is one; otherwise Splash shows
				// a generic error.
				if (updateMessage != null)
					Toast.makeText(getApplicationContext(), updateMessage, Toast.LENGTH_LONG).show();
				else
					Splash.showError(getApplicationContext());
			}
			findViewById(R.id.progress_send).setVisibility(View.GONE);
			findViewById(R.id.image_send).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * saves the post if it is not saved yet
	 *
	 */
	private void autoSavePost() {
		// Saves only when the saved flag is not 1. Any exception, such as post being null, is
		// swallowed.
		try {
			boolean isSaved = savedPrefs.getInt(post.get("id"), 0) == 1;
			if (!isSaved) {
				savePost(post, true);
			}
		} catch (Exception e) {
		}
	}
	private void promptAutoSave() {
		// Mode 1 saves right away. Mode -1 means not yet chosen, so the user is asked and the
		// answer stores 1 (and saves) or 0. Any other value, including 0, does nothing. Only the
		// like button calls this.
		if (FormatUtils.getAutoSaveMode(getApplicationContext()) == 1) {
			autoSavePost();
		} else if (FormatUtils.getAutoSaveMode(getApplicationContext()) == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Post.this);
			builder.setTitle("ذخیره خودکار");
			builder.setMessage("آیا مایلید پیامک ها پس از منتخب شدن به صورت خودکار ذخیره شوند ؟");
			builder.setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FormatUtils.setAutoSaveMode(getApplicationContext() , 1);
					autoSavePost();
				}
			});

			builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FormatUtils.setAutoSaveMode(getApplicationContext() , 0);
					dialog.cancel();
				}
			});
			builder.show();
		}
	}
	/**
	 * Fetches the post by the field postId and rebuilds post with the keys that bindPost and the
	 * other tasks read.
	 */
	private class LoadPostTask extends AsyncTask<String, Integer, String> {
		int success = 0;
		boolean accepted = true;
		protected String doInBackground(String... args) {
			// post is replaced at once, so on failure it is left as an empty map.
			post = new HashMap<String, String>();
			try {
				String detailUrl = "http://main.api.example/405/post/get/@post_id".replace("@post_id", postId);
				JSONObject postObject = HttpClient.get(detailUrl,true,getApplicationContext());
				success = postObject.getInt("success");
				if (success == 1) {
					JSONObject p = postObject.getJSONObject("posts");
					post = new HashMap<String, String>();
					String postId = p.getString("id");
					post.put("id", postId);
					post.put("content", p.getString("content"));
					// tdate holds the formatted date for display, and approved_date keeps the raw
					// server value.
					post.put("tdate", FormatUtils.formatDate(p.getString("approved_date")));
					post.put("approved_date", p.getString("approved_date"));
					post.put("cm_allowed", p.getString("cm_allowed"));
					JSONObject userObj = p.getJSONObject("user");
					post.put("u_name", userObj.getString("name"));
					post.put("u_hid", userObj.getString("hid"));
					post.put("u_color", userObj.getString("color"));
					post.put("u_pic_url", userObj.getString("pic_url"));
					// The counts are parsed in their own try, so a bad like or comment count only
					// skips the cache update and does not fail the post load. bindPost shows the
					// cached values.
					try{
						int likeNum = Integer.parseInt(p.getString("like_num"));
						likePrefs.edit().putInt(postId, likeNum).apply();
						int commentNum = Integer.parseInt(p.getString("comments_num"));
						commentPrefs.edit().putInt(postId, commentNum).apply();
					}catch (Exception e){e.printStackTrace();}
				} else {
					accepted = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				accepted = false;
			}
			return null;
		}
		protected void onPostExecute(String file_url) {
			if (accepted) {
				bindPost();
			} else {
				// On failure, the retry tap returns the overlay to its spinner state and starts a
				// fresh task.
				showError("تلاش دوباره", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showLoading();
						LoadPostTask loadPostTask = new LoadPostTask();
						loadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
			}
		}
	}

	/**
	 * saves or removes a post to internal database
	 *
	 */
	private class SavePostTask extends AsyncTask<String, Integer, String> {
		HashMap<String, String> post;
		boolean isSave;
		/**
		 * Any database exception clears this. No toast is shown then, and the icon is left as it
		 * was.
		 */
		boolean resultOK=true;
		public SavePostTask(HashMap<String, String> post, boolean isSave) {
			this.post = post;
			this.isSave = isSave;

		}
		protected String doInBackground(String... args) {
			try {
				ContentDbHelper _db = new ContentDbHelper(getApplicationContext());
				if (isSave) _db.insertPost(post, getApplicationContext());
				else _db.deletePost(post.get("id"),getApplicationContext());
				_db.close();
			} catch (Exception e) {
				resultOK = false;
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(String file_url) {

			super.onPostExecute(file_url);
			// Only saving shows a toast. The icon is set to match the action just done.
			if(resultOK) {
				if (isSave) Toast.makeText(getApplicationContext(), "ذخیره شد.", Toast.LENGTH_LONG).show();

				ImageView imageView = (ImageView) findViewById(R.id.img_save);
				if (!isSave) imageView.setImageResource(R.drawable.save);
				else imageView.setImageResource(R.drawable.save_on);
			}
		}
	}
	/**
	 * Renders comments by index through a view holder. Its fields are initialized when init
	 * constructs the adapter, after setContentView, so the reply bar views it holds already exist.
	 */
	private class CommentAdapter extends BaseAdapter {
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		class CommentViewHolder{//views to show single comment items
			TextView dispNameTextView,commentTextView,replyToTextView,dateTextView;
			TextView scoreTextView,replyBtn,reportBtn;
			CIMG3 imageView;
			ImageView plusImg,minusImg;
			View commentCardView;
		}

		Typeface typeface = FormatUtils.getTypeface(getApplicationContext());
		/**
		 * Reply bar name and picture views, filled when a row's reply button is tapped.
		 */
		TextView replyNoToV = (TextView) findViewById(R.id.tv_comment_replied_to_name);
		ImageView replytoImgV = (ImageView) findViewById(R.id.img_comment_replied_to_pic);
		HashtagFormatter hashtagFormatter=new HashtagFormatter();
		/**
		 * Vote preferences: an int per comment id for the user's vote, and the string ids_tosend
		 * listing the ids voted on.
		 */
		private SharedPreferences likeShP =PostPrefs.getVotePrefs(getApplicationContext());
		private SharedPreferences.Editor likeShPEditor = likeShP.edit();


		public int getCount() {
			return comments.size(); // number of comments
		}

		/**
		 * getItem and getItemId return fixed values; the shown code does not rely on them.
		 */
		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0;
		}

		public View getView(final int k, View convertView, ViewGroup vg) {
			View rowView=convertView;
			final CommentViewHolder holder;
			// Rows are recycled, so every view and listener below is set on each call, including
			// clearing listeners that a previous comment needed.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.c_comment, vg, false);
				holder = new CommentViewHolder();
				holder.dispNameTextView = (TextView) rowView.findViewById(R.id.tv_comment_dispname);
				holder.commentTextView = (TextView) rowView.findViewById(R.id.tv_comment_content);
				holder.replyToTextView = (TextView) rowView.findViewById(R.id.tv_comment_reply);
				holder.dateTextView = (TextView) rowView.findViewById(R.id.tv_comment_date);
				holder.scoreTextView = (TextView) rowView.findViewById(R.id.tv_comment_tot);
				holder.replyBtn = (TextView) rowView.findViewById(R.id.tv_comment_reply_to_this_comment);
				holder.reportBtn = (TextView) rowView.findViewById(R.id.tv_comments_report_this_comment);
				holder.imageView = (CIMG3) rowView.findViewById(R.id.img_comment_upic_);
				holder.plusImg = (ImageView) rowView.findViewById(R.id.comment_img_plus);
				holder.minusImg = (ImageView) rowView.findViewById(R.id.comment_img_minus);
				holder.commentCardView=rowView.findViewById(R.id.card_view);
				rowView.setTag(holder);
			}else holder=(CommentViewHolder) rowView.getTag();
			final String cId = comments.get(k).get("id");
			// This is the list's own map, so changes to totp made below persist in comments.
			final HashMap<String, String> trueComments = comments.get(k);
			String url = trueComments.get("u_pic_url");

			ImageLoader.loadPic(getApplicationContext(), holder.imageView,url);
			holder.dispNameTextView.setText(trueComments.get("u_name"));
			holder.dispNameTextView.setTypeface(typeface, Typeface.BOLD);
			View.OnClickListener userOpenClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Post.this, Ac_UP.class);
					intent.putExtra("name", trueComments.get("u_name"));
					intent.putExtra("hid", trueComments.get("u_hid"));
					intent.putExtra("pic_url", trueComments.get("u_pic_url"));
					intent.putExtra("color", trueComments.get("u_color"));
					startActivity(intent);
				}
			};
			holder.dispNameTextView.setOnClickListener(userOpenClickListener);
			holder.imageView.setOnClickListener(userOpenClickListener);
			holder.commentTextView.setTypeface(typeface);
			holder.replyToTextView.setTypeface(typeface);

			holder.commentTextView.setMovementMethod(LinkMovementMethod.getInstance());

			holder.commentTextView.setText(
					hashtagFormatter.format(
							trueComments.get("content"), new HashtagClickListener() {
								@Override
								public void onTagClick(String baseWord) {
									Intent i = new Intent(Post.this,Ac_PostList_ByTag.class);
									i.putExtra("tag", baseWord.replace("#",""));
									startActivity(i);
								}
							}, 0,"#5677fc"),TextView.BufferType.SPANNABLE);

			View.OnLongClickListener onLongClickListener=new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					CommentMenuDialog cdd = new CommentMenuDialog(Post.this, trueComments);
					cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					cdd.show();
					return true;
				}
			};

			holder.commentCardView.setOnLongClickListener(onLongClickListener);

			holder.commentTextView.setOnLongClickListener(onLongClickListener);
			holder.dateTextView.setTypeface(typeface);
			String dateStr= trueComments.get("approved_date");
			if (dateStr != null) {
				holder.dateTextView.setVisibility(View.VISIBLE);
				holder.dateTextView.setText(dateStr);
			} else {
				holder.dateTextView.setVisibility(View.GONE);
			}
			holder.scoreTextView.setTypeface(typeface, Typeface.BOLD);
			// A missing or unparsable totp counts as 0.
			int value = 0;
			try {
				value = Integer.parseInt(trueComments.get("totp"));

			} catch (Exception e) {
			}
			// the user's own vote stored locally (1, -1 or 0)
			int likeShPedValue =likeShP.getInt(cId, 0);
			// The local vote is added only when the server score is 0, and the sum is written back
			// to totp. For example, totp "0" with a stored vote of 1 shows +1, and totp becomes
			// "1". A nonzero server score is shown as is.
			if (value == 0 && likeShPedValue != 0) {
				value += likeShPedValue;
				HashMap<String, String> trueRComments = comments.get(k);
				trueRComments.put("totp", value + "");
			}
			// Positive, negative and zero scores each get their own color, and only a positive
			// score gets a plus sign.
			if (value > 0) {
				holder.scoreTextView.setTextColor(Color.parseColor("#78c37b"));
				holder.scoreTextView.setText("+" + FormatUtils.formatNumber(value));
			} else if (value < 0) {
				holder.scoreTextView.setTextColor(Color.parseColor("#e74c3c"));
				holder.scoreTextView.setText(FormatUtils.formatNumber(value));

			} else {
				holder.scoreTextView.setTextColor(Color.parseColor("#4d4d4d"));
				holder.scoreTextView.setText(FormatUtils.formatNumber(value));

			}
			// Only replies show the "in reply to" line, which opens the replied-to user's profile.
			// Other rows hide it and drop its listener.
			if (trueComments.get("replied_id") != null) {
				holder.replyToTextView.setVisibility(View.VISIBLE);
				holder.replyToTextView.setText("در پاسخ به " + trueComments.get("ru_name") + " :");
				holder.replyToTextView.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Post.this, Ac_UP.class);
						intent.putExtra("name",trueComments.get("ru_name"));
						intent.putExtra("hid",trueComments.get("ru_hid"));
						intent.putExtra("pic_url",trueComments.get("ru_pic_url"));
						intent.putExtra("color",trueComments.get("ru_color"));
						startActivity(intent);
					}
				});
			} else {
				holder.replyToTextView.setVisibility(View.GONE);
				holder.replyToTextView.setOnClickListener(null);
			}
			holder.replyBtn.setTypeface(typeface);
			// Sets the reply target to this comment and its author, which the send task and the
			// self-reply check in validateComment read.
			holder.replyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					replyNoToV.setText(trueComments.get("u_name"));
					ImageLoader.loadPic(getApplicationContext(), replytoImgV, trueComments.get("u_pic_url"));
					replyToId = cId;
					replyToHid = trueComments.get("u_hid");
					findViewById(R.id.ll_replying).setVisibility(View.VISIBLE);
				}
			});
			holder.reportBtn.setTypeface(typeface);
			holder.reportBtn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FormatUtils.reportComment(cId,Post.this);
				}
			});
			// The arrows mirror the stored vote: up highlighted for 1, down highlighted for -1,
			// neither for 0.
			if (likeShPedValue > 0) {
				holder.plusImg.setImageResource(R.drawable.comments_up_arrow_on);
				holder.minusImg.setImageResource(R.drawable.comments_down_arrow);
			} else if (likeShPedValue < 0) {
				holder.plusImg.setImageResource(R.drawable.comments_up_arrow);
				holder.minusImg.setImageResource(R.drawable.comments_down_arrow_on);
			} else {
				holder.plusImg.setImageResource(R.drawable.comments_up_arrow);
				holder.minusImg.setImageResource(R.drawable.comments_down_arrow);
			}
			holder.plusImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Up vote, starting from the current totp. A new up vote adds 1 and removes
					// any previous vote, so before 3 with a stored -1 gives 3 + 1 - (-1) = 5, and
					// with no vote gives 4. Tapping again when the vote is already 1 undoes it:
					// before - 1, stored vote 0. Either way the comment id and a comma are
					// appended to ids_tosend, so a comment voted on twice appears twice.
					String prevIds = likeShP.getString("ids_tosend", "");
					int before = 0;
					try {
						before = Integer.parseInt(trueComments.get("totp"));
					} catch (Exception e) {}
					if (likeShP.getInt(cId, 0) != 1) {
						int after = before + 1;
						after = after - likeShP.getInt(cId, 0);

						if (after > 0) {
							holder.scoreTextView.setTextColor(Color.parseColor("#78c37b"));
							holder.scoreTextView.setText("+" + FormatUtils.formatNumber(after));
						} else if (after < 0) {
							holder.scoreTextView.setTextColor(Color.parseColor("#e74c3c"));
							holder.scoreTextView.setText(FormatUtils.formatNumber(after));
						} else {
							holder.scoreTextView.setTextColor(Color.parseColor("#808080"));
							holder.scoreTextView.setText(FormatUtils.formatNumber(after));
						}
						HashMap<String, String> trueRComments = comments.get(k);
						trueRComments.put("totp", after + "");
						likeShPEditor.putString("ids_tosend", prevIds + cId + ",");
						likeShPEditor.putInt(cId, 1);
						// commit writes synchronously, so the stored vote is in place before the
						// next tap reads it.
						likeShPEditor.commit();
						holder.plusImg.setImageResource(R.drawable.comments_up_arrow_on);
						holder.minusImg.setImageResource(R.drawable.comments_down_arrow);

					} else {
						int after = before - 1;
						if (after > 0) {
							holder.scoreTextView.setTextColor(Color.parseColor("#78c37b"));
							holder.scoreTextView.setText("+" + FormatUtils.formatNumber(after));
						} else if (after < 0) {
							holder.scoreTextView.setTextColor(Color.parseColor("#e74c3c"));
							holder.scoreTextView.setText(FormatUtils.formatNumber(after));

						} else {
							holder.scoreTextView.setTextColor(Color.parseColor("#808080"));
							holder.scoreTextView.setText(FormatUtils.formatNumber(after));
						}
						HashMap<String, String> trueRComments = comments.get(k);
						trueRComments.put("totp", after + "");
						holder.plusImg.setImageResource(R.drawable.comments_up_arrow);
						holder.minusImg.setImageResource(R.drawable.comments_down_arrow);
						likeShPEditor.putString("ids_tosend", prevIds + cId + ",");
						likeShPEditor.putInt(cId, 0);
						likeShPEditor.commit();
					}
					Toast.makeText(getApplicationContext(), "ثبت شد", Toast.LENGTH_LONG).show();

				}

			});
			holder.minusImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Down votes require login; the up vote above does not check it.
					if (UserPrefs.isLoggedIn(getApplicationContext())) {
						String prevIds = likeShP.getString("ids_tosend", "");
						int before = 0;
						try {
							before = Integer.parseInt(trueComments.get("totp"));
						} catch (Exception e) {}
						// Mirror of the up vote. Before 3 with a stored 1 gives 3 - 1 - 1 = 1.
						// When the vote is already -1, it is undone with before + 1 and stored 0.
						if (likeShP.getInt(cId, 0) != -1) {
							int after = before - 1;
							after = after - likeShP.getInt(cId, 0);

							if (after > 0) {
								holder.scoreTextView.setTextColor(Color.parseColor("#78c37b"));
								holder.scoreTextView.setText("+" + FormatUtils.formatNumber(after));
							} else if (after < 0) {
								holder.scoreTextView.setTextColor(Color.parseColor("#e74c3c"));
								holder.scoreTextView.setText(FormatUtils.formatNumber(after));

							} else {
								holder.scoreTextView.setTextColor(Color.parseColor("#808080"));
								holder.scoreTextView.setText(FormatUtils.formatNumber(after));
							}
							HashMap<String, String> trueRComments = comments.get(k);
							trueRComments.put("totp", after + "");
							likeShPEditor.putString("ids_tosend", prevIds + cId + ",");
							likeShPEditor.putInt(cId, -1);
							likeShPEditor.commit();
							holder.plusImg.setImageResource(R.drawable.comments_up_arrow);
							holder.minusImg.setImageResource(R.drawable.comments_down_arrow_on);

						} else {
							int after = before + 1;
							if (after > 0) {
								holder.scoreTextView.setTextColor(Color.parseColor("#78c37b"));
								holder.scoreTextView.setText("+" + FormatUtils.formatNumber(after));
							} else if (after < 0) {
								holder.scoreTextView.setTextColor(Color.parseColor("#e74c3c"));
								holder.scoreTextView.setText(FormatUtils.formatNumber(after));

							} else {
								holder.scoreTextView.setTextColor(Color.parseColor("#808080"));
								holder.scoreTextView.setText(FormatUtils.formatNumber(after));
							}
							HashMap<String, String> trueRComments = comments.get(k);
							trueRComments.put("totp", after + "");
							likeShPEditor.putString("ids_tosend", prevIds + cId + ",");
							likeShPEditor.putInt(cId, 0);
							likeShPEditor.commit();
							holder.plusImg.setImageResource(R.drawable.comments_up_arrow);
							holder.minusImg.setImageResource(R.drawable.comments_down_arrow);
						}
						Toast.makeText(getApplicationContext(), "ثبت شد", Toast.LENGTH_LONG).show();
					} else {
						LoginPromptDialog d=new LoginPromptDialog(
								Post.this,"برای منفی دادن به نظرات باید عضو شوید\nعضویت رایگان است. اگر قبلا عضو شده اید با لمس ورود ، ادامه دهید");
						d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						d.show();
					}

				}

			});
			return rowView;
		}
	}
}
