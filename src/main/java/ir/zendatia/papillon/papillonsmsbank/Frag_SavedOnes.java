/*
 * Shows the user's saved posts in a paged list. The list header is a grid of top-level categories
 * whose child-category panels expand on tap, with server-described feature rows and banner ads
 * placed between the grid rows. InitTask loads categories, child categories and the first page of
 * saved posts from the local database and builds the header. It then attaches the header and
 * PostAdapter to the list and starts RowsFetchTask or CachedRowsTask to fill the row slots.
 * Scrolling to the end starts PostsPageTask at the next offset, swipe-to-refresh restarts from
 * offset zero, and the hasMore, isLoading and firstLoad flags keep these loads from overlapping.
 * Like counts, comment counts and save flags are read from SharedPreferences keyed by post id and
 * written back by updateLike and SavePostTask.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.oblavio.sdk.AdListener;
import io.oblavio.sdk.BannerAdView;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_PostOptions;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_SearchOffline;
import ir.zendatia.papillon.papillonsmsbank.util.CSIMG;
import ir.zendatia.papillon.papillonsmsbank.util.DoubleTapTextView;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;
import ir.zendatia.papillon.papillonsmsbank.util.OnCommentsClosedOrOpened;
import ir.zendatia.papillon.papillonsmsbank.util.OnSpecialClickListener;
import ir.zendatia.papillon.papillonsmsbank.util.PlainHashtagFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so that list scroll-state changes drive paging; onScroll itself does
 * nothing.
 */
public class Frag_SavedOnes extends Fragment implements OnScrollListener {

	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Set by the constructor and by reload, and cleared by InitTask or 1.5 s after a PostsPageTask
	 * finishes; while it is true, a pull-to-refresh only stops the spinner instead of starting
	 * another load.
	 */
	private boolean firstLoad;
	private View rootView;
	public static Frag_SavedOnes newInstance() {
		Frag_SavedOnes fragment = new Frag_SavedOnes();
		return fragment;
	}

	public Frag_SavedOnes() {
		firstLoad=true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false because the fragment framework adds the returned view itself;
		// rootView is kept so onActivityCreated and the tasks can look up child views later.
		rootView = inflater.inflate(R.layout.frag_savedones, container, false);
		return rootView;
	}

	/**
	 * Rows bound by PostAdapter, each a map of string fields such as id, content, tdate, u_name
	 * and u_pic_url. InitTask sets the first page, PostsPageTask appends to it, and reload swaps
	 * in an empty list that getCount then sees.
	 */
	private ArrayList<HashMap<String, String>> posts;
	/**
	 * Top-level categories (parent id "0"), each with at least id and name; their order fixes the
	 * index used by arrowViews, subContainers, catImages and catIds.
	 */
	private ArrayList<HashMap<String, String>> categories;
	/**
	 * Child category lists keyed by parent id; buildHeader reads an entry for every category, so
	 * InitTask fills one for each before the header is built.
	 */
	private HashMap<String, ArrayList<HashMap<String, String>>> childCategories;
	PostAdapter adapter;
	Typeface typeface;
	Context context;
	/**
	 * One entry per grid row: the horizontal strip of arrow markers placed under that row's
	 * categories.
	 */
	private ArrayList<View> childRowLayouts;
	/**
	 * One entry per real category in category order; placeholder arrows are not recorded, so index
	 * i always belongs to categories.get(i).
	 */
	private ArrayList<View> arrowViews;
	/**
	 * One entry per grid row: the vertical panel that holds the child groups of that row's
	 * categories.
	 */
	private ArrayList<View> childContainers;
	/**
	 * One entry per real category: the group of child rows for that category, and the only place
	 * findSelected looks for the open category.
	 */
	private ArrayList<View> subContainers;
	/**
	 * catImages and catIds are appended together by addCategoryView, so position i in both refers
	 * to the same category when InitTask loads the icons.
	 */
	private ArrayList<ImageView> catImages;
	private ArrayList<String> catIds;
	ListView listView;

	/**
	 * Pixel width of the default display, read in InitTask before the header is built; it sizes
	 * category icons and feature-row images.
	 */
	private int screenWidth;

	/**
	 * Per-post state keyed by post id: like counts in "fnum", comment counts in "cnum", and save
	 * flags in "sst", where 1 means saved.
	 */
	private SharedPreferences likeCountPrefs;
	private SharedPreferences commentCountPrefs;
	private SharedPreferences savePrefs;
	/**
	 * Slots for feature rows and ads: one above each grid row plus a trailing one after the last,
	 * so slot r sits above grid row r; showRows places a row by its row_id.
	 */
	private ArrayList<LinearLayout> rowContainers;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// context and typeface must be set before InitTask starts, because buildHeader and
		// PostAdapter both read them.
		context = getActivity();
		typeface = Helper.getFontTypeFace(context);

		// Fresh lists each time the activity is created, so the indexes buildHeader records start
		// at zero.
		childRowLayouts = new ArrayList<View>();
		arrowViews = new ArrayList<View>();
		childContainers = new ArrayList<View>();
		this.subContainers = new ArrayList<View>();
		catImages = new ArrayList<ImageView>();
		catIds = new ArrayList<String>();

		tv_loadingMoreView = (TextView) rootView
				.findViewById(R.id.tv_loading_more);
		
		tv_loadingMoreView.setTypeface(typeface);
		

		likeCountPrefs = context.getSharedPreferences("fnum", Context.MODE_PRIVATE);
		commentCountPrefs = context.getSharedPreferences("cnum", Context.MODE_PRIVATE);
		savePrefs = context.getSharedPreferences("sst", Context.MODE_PRIVATE);

		// Runs on the thread-pool executor so that it can run alongside the other tasks instead of
		// waiting on AsyncTask's serial default executor.
		InitTask initTask = new InitTask();
		initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Converts density-independent pixels to pixels and truncates; at density 2.0, toPx(25) gives
	 * 50 and toPx(100) gives 200.
	 */
	private int toPx(int value) {
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				value, r.getDisplayMetrics());

		return px;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The header occupies list position 0, so post k sits at position k+1 and the last post
		// sits at posts.size(); for 20 posts, a last visible position of 20 means the end was
		// reached.
		int lastItemIndex = listView.getLastVisiblePosition();

		try {

			if (hasMore) {
				// Position 0 is the header alone, which covers an empty posts list whose size of 0
				// would otherwise match.
				if (lastItemIndex != 0) {
					if (lastItemIndex == posts.size()) {
						// isLoading stays true until PostsPageTask.onPostExecute, so repeated
						// scroll events at the end start only one page load.
						if (!isLoading) {
							isLoading = true;
							// The offset equals the number of posts already held, so the database
							// returns the rows that follow them.
							PostsPageTask task = new PostsPageTask(
									posts.size());
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}

			// The footer text shows only while a page load is running and the user is at the end
			// of the list.
			if (isLoading && lastItemIndex != 0 && lastItemIndex == posts.size()) {
				tv_loadingMoreView.setVisibility(View.VISIBLE);
			} else {
				tv_loadingMoreView.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			
			
		}
	}

	/**
	 * Pull-to-refresh handler. When no load is settling, it empties posts, resets paging and
	 * reloads from offset 0 with firstLoad set, so the finishing task stops the spinner. Otherwise
	 * it only hides the spinner after 1.5 s.
	 */
	private void reload() {
		if(!firstLoad){
			firstLoad=true;
			// Replacing the list and notifying the adapter clears the screen before the first page
			// arrives; PostsPageTask then appends to this new list.
			posts=new ArrayList<HashMap<String,String>>();
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			hasMore=true;
			isLoading=true;
			PostsPageTask task = new PostsPageTask(0);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			// A refresh started while firstLoad is still true just lets the spinner run for 1.5 s
			// and loads nothing.
			new Handler().postDelayed(new Runnable() {
				public void run()
				{
					swipeRefresh.setRefreshing(false);
			    }
			}, 1500);
		}
	}
	
	/**
	 * Builds the category grid. For each row it adds a row slot, the category row, an arrow strip
	 * and a child panel. With 7 categories and 3 columns it makes rows for 0–2, 3–5 and 6 plus two
	 * invisible placeholders, then a trailing slot. Each category's children are laid out
	 * columnNum per row in their own group.
	 */
	private View buildHeader(int columnNum) {
		// One bar color per category index, used by addCategoryView; an index past the end of the
		// array falls back to black there.
		String[] colors = new String[] { "e8b128", "5868a0", "d65b5b",
				"5aa378", "49a59c", "f29846", "a58367", "d86060", "5a9dff",
				"87b256", "aa5083", "aa5083" };

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout fheader = (LinearLayout) inflater.inflate(
				R.layout.fheader, null);

		rowContainers = new ArrayList<LinearLayout>();
		
		// i has no step here: the column loop below advances it once per column, so each pass of
		// this loop consumes one full grid row.
		for (int i = 0; i < categories.size();) {
			
			// makeRowContainer receives the index of the row's first category (0, columnNum,
			// 2*columnNum…) and uses it only to choose margins.
			LinearLayout rowContainer = makeRowContainer(i);
			rowContainers.add(rowContainer);
			
			// Holds the child groups of every category in this row; selectCategory shows it by row
			// index.
			LinearLayout childContainer = makeChildContainer(i,View.GONE);
			
			fheader.addView(rowContainer);
			
			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			// parentParams is also reused for each child row after the first one.
			LayoutParams parentParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			parentParams.setMargins(toPx(3), toPx(5), toPx(3), toPx(1));
			
			rowLayout.setWeightSum(columnNum);
			rowLayout.setLayoutParams(parentParams);
			
			
			
			LayoutParams firstChildRowParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The first child row has no top margin so it sits right under the arrow strip.
			firstChildRowParams.setMargins(toPx(3), toPx(0), toPx(3), toPx(1));
			
			LayoutParams childRowParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			childRowParams.setMargins(toPx(3), 0, 0, toPx(0));
			
			// This arrow strip has one cell per column, so the arrow under category i lines up
			// with the category cell above it.
			LinearLayout childRowLayout = new LinearLayout(context);
			childRowLayout.setOrientation(LinearLayout.HORIZONTAL);			
			childRowLayout.setWeightSum(columnNum);
			childRowLayout.setLayoutParams(childRowParams);
			childRowLayout.setVisibility(View.GONE);

			for (int j = 0; j < columnNum; j++) {
				
				// Columns past the last category get an invisible placeholder and an invisible
				// arrow, so the last row keeps equal column widths.
				if (i < categories.size()) {
					
					// Recorded in arrowViews so arrowViews.get(i) is the marker under category i.
					View arrow = addArrowView(inflater,childRowLayout);
					arrowViews.add(arrow);
					
					addCategoryView(inflater,i,rowLayout,columnNum,colors);
					
					LinearLayout subContainer = makeChildGroup(i, View.GONE);
					
					// Looks up the child list by the parent's id; a category without an entry here
					// would throw, which InitTask's catch turns into a failed init.
					int childCount = this.childCategories.get(categories.get(i).get("id")).size();
					// Each pass builds one child row of columnNum cells, and the inner loop
					// advances s itself. With 5 children and 3 columns, the first row holds
					// children 0–2; the second holds 3 and 4 plus one empty cell, and the loop
					// then ends.
					for (int s = 0; s < childCount; s++) {
				
						LinearLayout childRow = new LinearLayout(context);
						childRow.setOrientation(LinearLayout.HORIZONTAL);
						childRow.setWeightSum(columnNum);
						if(s!=0){
							childRow.setLayoutParams(parentParams);
						}else{
							childRow.setLayoutParams(firstChildRowParams);
						}
						
						for (int k = 0; k < columnNum; k++) {
							// Cells past the last child are filled with invisible views to keep
							// the widths equal.
							if(s<childCount){
								addChildView(inflater,i,childRow,s);
							}else{
								addEmptyChildView(inflater,childRow);
							}
							s++;
						}
						
						// The inner loop leaves s one past the last cell, and the outer s++ adds
						// one more; stepping back here makes the next row start at the first
						// unused child.
						s=s-1;
						
						subContainer.addView(childRow);
					}
					// subContainers gets exactly one entry per real category, in category order.
					subContainers.add(subContainer);
					childContainer.addView(subContainer);
					
				} else {
					// The placeholder arrow is added to the strip for spacing but not to
					// arrowViews, so arrow indexes stay aligned with categories.
					addArrowView(inflater,childRowLayout);					
					
					addPlaceholderCategory(inflater,rowLayout,columnNum);
				}

				// each column of the row takes the next category
				i++;
			}

			childRowLayouts.add(childRowLayout);
			childContainers.add(childContainer);

			fheader.addView(rowLayout);
			fheader.addView(childRowLayout);
			fheader.addView(childContainer);

		}
		
		// 100 selects the trailing-slot margins, and this slot is the last entry of rowContainers;
		// showRows sends row_id 100 here.
		LinearLayout rowContainer2 = makeRowContainer(100);
		rowContainers.add(rowContainer2);
		fheader.addView(rowContainer2);
		
		return fheader;
	}

	/**
	 * Fills an empty grid column with an invisible cell that takes the same weight-1 share as a
	 * real category.
	 */
	private void addPlaceholderCategory(LayoutInflater inflater,
			LinearLayout rowLayout, int columnNum) {
		
		View postHome = inflater.inflate(R.layout.b_cats, null);

		// this is the important change, each item added to the
		// LinearLayout will have equal weight
		LayoutParams lp111 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lp111.weight = 1;
		postHome.setLayoutParams(lp111);

		TextView textView = (TextView) postHome
				.findViewById(R.id.cats_title);
		// Uses the first category's name so that the invisible cell measures like a real one.
		textView.setText(categories.get(0).get("name"));
		textView.setTypeface(typeface, Typeface.BOLD);

		CSIMG imgView = (CSIMG) postHome.findViewById(R.id.cats_img);
		// The icon is half a column wide; for a 1080 px screen and 3 columns, (1080*50/3)/100 =
		// 180 px.
		int width2 = ((screenWidth * 50) / columnNum) / 100;
		LayoutParams imgParams2 = new LayoutParams(width2, width2);
		imgParams2.gravity = Gravity.CENTER;
		imgView.setLayoutParams(imgParams2);

		// INVISIBLE keeps the cell's space in the row, whereas GONE would let the real cells
		// widen.
		postHome.setVisibility(View.INVISIBLE);

		rowLayout.addView(postHome, 0);
		
		
		
	}

	/**
	 * Adds one category cell to the grid row, with its name, color bar and icon, and records the
	 * icon and id for loading later. A tap on the cell opens or closes the category's child panel
	 * through selectCategory.
	 */
	private void addCategoryView(LayoutInflater inflater, int i,
			LinearLayout rowLayout, int columnNum, String[] colors) {
		final int index = i;
		final int columnNumFinal = columnNum;
		
		View postHome = inflater.inflate(R.layout.b_cats, null);
		
		LayoutParams lp111 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lp111.weight = 1;
		postHome.setLayoutParams(lp111);

		TextView textView = (TextView) postHome.findViewById(R.id.cats_title);
		textView.setText(categories.get(i).get("name"));
		textView.setTypeface(typeface);

		LinearLayout ll_2dp = (LinearLayout) postHome.findViewById(R.id.cats_2dp);
		
		// Categories beyond the color table make colors[i] throw, and the catch gives them a black
		// bar instead.
		try{
			ll_2dp.setBackgroundColor(Color.parseColor("#" + colors[i]));
		}catch(Exception e){
			ll_2dp.setBackgroundColor(Color.parseColor("#" + "000000"));
		}
		
		
		CSIMG imgView = (CSIMG) postHome.findViewById(R.id.cats_img);
		// The icon side is 55% of a column, capped at 100 dp. For 1080 px and 3 columns, 1080*55/3
		// = 19800 and /100 gives 198 px; at density 3 the cap is 300 px, so 198 is kept.
		int mviw = (screenWidth * 55  / columnNum) / 100;
		if(mviw> toPx(100))
			mviw=toPx(100);
		LayoutParams imgParams2 = new LayoutParams(mviw, mviw);
		imgParams2.setMargins(0, toPx(25), 0, toPx(30));
		imgParams2.gravity = Gravity.CENTER;
		imgView.setLayoutParams(imgParams2);

		// InitTask later loads the asset named after catIds.get(i) into catImages.get(i), so both
		// lists must grow together.
		catImages.add(imgView);
		catIds.add(categories.get(i).get("id"));
		
		LinearLayout linearLayout = (LinearLayout) postHome
				.findViewById(R.id.cats_ll);
		linearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Final copies are needed because the anonymous listener captures them; the row is
				// later derived as index / columnNumFinal.
				selectCategory(index,columnNumFinal);
				
			}
		});

		// Inserting at index 0 places each new cell before earlier ones, so a row lists its
		// categories in reverse order of addition.
		rowLayout.addView(postHome, 0);
	}

	/**
	 * Keeps at most one category open. It finds the open one s and its row r, then either opens
	 * index, closes it when it is already open, swaps panels within the same row, or closes the
	 * old row and opens the new one. With 3 columns and 4 open, tapping 5 swaps within row 1,
	 * while tapping 0 closes row 1 and opens row 0.
	 */
	private void selectCategory(int index, int columns) {
		int indexRow=index/columns;
		
		int s = findSelected();
		// When nothing is open, s is -1 and r becomes 0 through integer division, but the first
		// branch never reads r.
		int r = s / columns;
		
		//show
		if(s==-1){
			childRowLayouts.get(indexRow).setVisibility(View.VISIBLE);
			arrowViews.get(index).setVisibility(View.VISIBLE);
			childContainers.get(indexRow).setVisibility(View.VISIBLE);
			subContainers.get(index).setVisibility(View.VISIBLE);
		}
		
		//hide
		else if(s==index){
			subContainers.get(s).setVisibility(View.GONE);
			childContainers.get(r).setVisibility(View.GONE);
			arrowViews.get(s).setVisibility(View.INVISIBLE);
			childRowLayouts.get(r).setVisibility(View.GONE);
		}
		
		//hide and show same row
		else if(r==indexRow){
			subContainers.get(s).setVisibility(View.GONE);
			arrowViews.get(s).setVisibility(View.INVISIBLE);
			
			arrowViews.get(index).setVisibility(View.VISIBLE);
			subContainers.get(index).setVisibility(View.VISIBLE);
		}
		
		//hide and show different row
		else{
			subContainers.get(s).setVisibility(View.GONE);
			childContainers.get(r).setVisibility(View.GONE);
			arrowViews.get(s).setVisibility(View.INVISIBLE);
			childRowLayouts.get(r).setVisibility(View.GONE);
			
			childRowLayouts.get(indexRow).setVisibility(View.VISIBLE);
			arrowViews.get(index).setVisibility(View.VISIBLE);
			childContainers.get(indexRow).setVisibility(View.VISIBLE);
			subContainers.get(index).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the index of the first category whose child group is visible, or -1 when none is;
	 * selectCategory keeps at most one visible.
	 */
	private int findSelected() {
		int out=-1;
		for (int i = 0; i < categories.size(); i++) {
			// Indexes subContainers by category position, which relies on it holding one entry per
			// category in the same order.
			if(subContainers.get(i).getVisibility()==View.VISIBLE){
				out=i;
				break;
			}
		}
		return out;
	}

	/**
	 * Adds a weight-1 arrow cell to the strip, hidden until its category is selected, and returns
	 * it so the caller can record it.
	 */
	private View addArrowView(LayoutInflater inflater, LinearLayout rowLayout) {
		View post1 = inflater.inflate(R.layout.b_arrows, null);
		LayoutParams lp1 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lp1.weight = 1;

		post1.setLayoutParams(lp1);

		ImageView imageView2 = (ImageView) post1
				.findViewById(R.id.cats_img);
		// FrameLayout params because the arrow image sits inside a frame; its width is fixed at 25
		// dp and its height wraps.
		FrameLayout.LayoutParams imgParams3 = new FrameLayout.LayoutParams(toPx(25),
				LayoutParams.WRAP_CONTENT);
		imgParams3.gravity = Gravity.CENTER;
		imageView2.setLayoutParams(imgParams3);

		post1.setVisibility(View.INVISIBLE);

		rowLayout.addView(post1, 0);

		return post1;

		
	}

	/**
	 * Adds one child category cell; a tap opens Ac_PostList_ByCat with that child's id as cat_id.
	 */
	private View addChildView(LayoutInflater inflater, int index,	LinearLayout rowLayout, int childIndex) {
		View post1 = inflater.inflate(R.layout.b_catchilds, null);
		LayoutParams lp1 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lp1.weight = 1;

		post1.setLayoutParams(lp1);
		
		String id = this.categories.get(index).get("id");
		
		// childIndex is the position in the parent's child list; buildHeader only passes values
		// below the list size.
		final HashMap<String, String> catMap = this
				.childCategories.get(id).get(childIndex);

		TextView textView = (TextView) post1
				.findViewById(R.id.cats_title);
		textView.setText(catMap.get("name"));
		textView.setTypeface(typeface);

		post1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent=new Intent(context,Ac_PostList_ByCat.class);
				intent.putExtra("cat_id", catMap.get("id"));
				context.startActivity(intent);
				
			}
		});

		rowLayout.addView(post1, 0);

		return post1;

	}

	/**
	 * Invisible filler cell that pads the last child row to columnNum cells, so real children keep
	 * equal widths.
	 */
	private View addEmptyChildView(LayoutInflater inflater, LinearLayout rowLayout) {
		View post1 = inflater.inflate(R.layout.b_catchilds, null);

		LayoutParams lp1 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lp1.weight = 1;

		post1.setLayoutParams(lp1);

		TextView textView = (TextView) post1
				.findViewById(R.id.cats_title);
		
		
		textView.setTypeface(typeface);

		post1.setVisibility(View.INVISIBLE);

		rowLayout.addView(post1, 0);
		

		return post1;

		
	}

	/**
	 * Creates a hidden slot for feature rows or ads; showRows makes it visible once something is
	 * added. i == 0 drops the top margin for the slot above the first row, and i == 100 drops the
	 * bottom margin for the trailing slot.
	 */
	private LinearLayout makeRowContainer(int i) {
		LinearLayout childContainer = new LinearLayout(context);
		childContainer.setOrientation(LinearLayout.VERTICAL);
		childContainer.setVisibility(View.GONE);
		
		LayoutParams lpchilds = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		if (i == 0) {
			lpchilds.setMargins(0, 0, 0, toPx(2));
		} else if (i == 100) {
			lpchilds.setMargins(0, toPx(2), 0, 0);
		} else {
			lpchilds.setMargins(0, toPx(2), 0, toPx(5));
		}
		childContainer.setLayoutParams(lpchilds);

		return childContainer;
	}

	/**
	 * Creates a grid row's child panel, right-aligned both as a child of its parent and for its
	 * own content, with visibility given by mode.
	 */
	private LinearLayout makeChildContainer(int i,int mode) {
		LinearLayout childContainer = new LinearLayout(context);
		childContainer.setOrientation(LinearLayout.VERTICAL);
		childContainer.setVisibility(mode);
		
		LayoutParams lpchilds = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		if (i == 0) {
			lpchilds.setMargins(0, toPx(1), 0, toPx(1));
		} else if (i == 100) {
			lpchilds.setMargins(0, toPx(1), 0, toPx(1));
		} else {
			lpchilds.setMargins(0, toPx(1), 0, toPx(1));
		}
		lpchilds.gravity=Gravity.RIGHT;
		childContainer.setGravity(Gravity.RIGHT);
		childContainer.setLayoutParams(lpchilds);

		return childContainer;
	}

	/**
	 * Creates one category's group of child rows, right-aligned and with no margins, with
	 * visibility given by mode.
	 */
	private LinearLayout makeChildGroup(int i,int mode) {
		LinearLayout childContainer = new LinearLayout(context);
		childContainer.setOrientation(LinearLayout.VERTICAL);
		childContainer.setVisibility(mode);
		
		LayoutParams lpchilds = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		if (i == 0) {
			lpchilds.setMargins(0, 0, 0, 0);
		} else if (i == 100) {
			lpchilds.setMargins(0, 0, 0, 0);
		} else {
			lpchilds.setMargins(0, 0, 0, 0);
		}
		lpchilds.gravity=Gravity.RIGHT;
		childContainer.setGravity(Gravity.RIGHT);
		childContainer.setLayoutParams(lpchilds);

		return childContainer;
	}
	
	/**
	 * hasMore turns false once a page comes back empty, which stops further paging. isLoading is
	 * true while a PostsPageTask runs; onScrollStateChanged checks it before starting a task, and
	 * reload sets it before starting one.
	 */
	private boolean hasMore = true;
	private boolean isLoading = false;

	/**
	 * Binds posts to post cards. Counters and icons come from SharedPreferences, and the card's
	 * actions are wired here: open, like, profile, share, copy, report, save and options.
	 */
	private class PostAdapter extends BaseAdapter {

		private LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PlainHashtagFormatter txt = new PlainHashtagFormatter();
		/**
		 * Matches any character in the Arabic, Arabic Supplement, Hebrew or Arabic Presentation
		 * Forms-B Unicode ranges; getView uses a match to right-align a post.
		 */
		Pattern ir = Pattern
				.compile("[\\u0600-\\u06FF\\u0750-\\u077F\\u0590-\\u05FF\\uFE70-\\uFEFF]");

		int isUserLoggedIn;

		/**
		 * Login state is read once when the adapter is created, as 1 or 0, and passed to
		 * setLikeStatus on every like change.
		 */
		PostAdapter() {
			isUserLoggedIn = UserFunction.isUserLoggedIn(context) ? 1 : 0;
		}

		@Override
		public int getCount() {
			return posts.size();
		}

		/**
		 * getView reads posts directly by position, so getItem and getItemId carry no data.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			TextView userName;
			TextView dateText;

			DoubleTapTextView postText;
			TextView likeCount;
			TextView commentCount;
			ImageView userPic;
			ImageView heart;
			ImageView saveIcon;
			LinearLayout ll_heart;
			LinearLayout ll_comment;
			LinearLayout ll_share;
			LinearLayout ll_copy;
			LinearLayout ll_report;
			LinearLayout ll_save;
			View card_view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// The ViewHolder caches the card's child views on first inflation; recycled views
			// reuse it through the tag.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.c_post, parent, false);

				holder = new ViewHolder();
				holder.userName = (TextView) convertView
						.findViewById(R.id.tv_user_name);
				holder.dateText = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.postText = (DoubleTapTextView) convertView
						.findViewById(R.id.tv_text);
				holder.likeCount = (TextView) convertView
						.findViewById(R.id.tv_like_num);
				holder.commentCount = (TextView) convertView
						.findViewById(R.id.tv_comment_num);
				holder.userPic = (ImageView) convertView
						.findViewById(R.id.img_user_pic);
				holder.heart = (ImageView) convertView
						.findViewById(R.id.img_heart);
				holder.saveIcon = (ImageView) convertView
						.findViewById(R.id.img_save);

				holder.ll_heart = (LinearLayout) convertView
						.findViewById(R.id.ll_heart);
				holder.ll_comment = (LinearLayout) convertView
						.findViewById(R.id.ll_comment);
				holder.ll_share = (LinearLayout) convertView
						.findViewById(R.id.ll_share);
				holder.ll_copy = (LinearLayout) convertView
						.findViewById(R.id.ll_copy);
				holder.ll_report = (LinearLayout) convertView
						.findViewById(R.id.ll_report);
				holder.ll_save = (LinearLayout) convertView
						.findViewById(R.id.ll_save);

				holder.card_view = convertView
						.findViewById(R.id.card_view);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every listener below is set again on each bind because a recycled card still holds
			// listeners bound to its previous post.
			final HashMap<String, String> post = posts.get(position);
			final String postId=post.get("id");
			String tdate =post.get("tdate");
			// Posts without tdate hide the date line, and a recycled card shows it again when the
			// next post has one.
			if(tdate!=null){
				holder.dateText.setVisibility(View.VISIBLE);
				holder.dateText.setText(tdate);
			}else{
				holder.dateText.setVisibility(View.GONE);
			}
			
			holder.dateText.setTypeface(typeface);
			holder.userName.setText(post.get("u_name"));
			holder.userName.setTypeface(typeface);
			
			
			// likes is captured at bind time, so the count-click listener below uses this value
			// even after a later like changes the stored count.
			final int likes=likeCountPrefs.getInt(postId, 0);
			boolean liked=PapillonUtils.isPostLiked(context, postId);
			// A post marked liked whose stored count is 0 is shown and stored as 1, so the counter
			// is never below the user's own like.
			if(likes==0 && liked){
				holder.likeCount.setText(Helper.number2farsi(1));
				likeCountPrefs.edit().putInt(postId, 1).apply();
			}else{
				setCountText(likes, holder.likeCount,true);
			}
			
			
			
			// Only a positive count reacts: it shows the count as a toast and opens Ac_UserList in
			// likers mode with this post's id in the request URL.
			holder.likeCount.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(likes>0){
						PapillonUtils.showLongToast(context, Helper.number2farsi(likes)+" \u0644\u0627\u06cc\u06a9");
						Intent i = new Intent(getActivity(), Ac_UserList.class);
						i.putExtra("title","\u0644\u0627\u06cc\u06a9 \u06a9\u0646\u0646\u062f\u0647 \u0647\u0627");
						i.putExtra("islikers",true);
						i.putExtra("url", "https://api.app.example/410/post/likers/@post_id/@offset".replace("@post_id", postId));
						getActivity().startActivity(i);
					}
					
				}
			});
			
			holder.likeCount.setTypeface(typeface);
			holder.commentCount.setTypeface(typeface);
			
			// With isLikeOnOff false, setCountText also makes the comment counter show the full
			// number in a toast when tapped.
			int cNum=commentCountPrefs.getInt(postId, 0);
			setCountText(cNum, holder.commentCount,false);
			
			if(!liked){
				holder.heart.setImageResource(R.drawable.heart);
			}else{
				holder.heart.setImageResource(R.drawable.heart_on);
			}
			
			final String content=post.get("content");
			// find() succeeds on the first right-to-left character anywhere in the content, so
			// mixed text is right-aligned.
			Matcher m = ir.matcher(content);
			if (m.find()) {
				holder.postText.setGravity(Gravity.RIGHT);
			} else {
				holder.postText.setGravity(Gravity.LEFT);
			}

			// LinkMovementMethod lets the spans created by addClickablePart receive taps.
			holder.postText.setMovementMethod(LinkMovementMethod.getInstance());
			holder.postText.setText(
					txt.addClickablePart(content),
					TextView.BufferType.SPANNABLE);
			holder.postText.setTypeface(typeface);

			
			// Shared by the comment button and the card body; it passes the whole post map to
			// Ac_Post with request code 301.
			OnClickListener listener=new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, Ac_Post.class);
					i.putExtra("map", post);
					startActivityForResult(i, 301);
					
				}
			};

			holder.ll_comment.setOnClickListener(listener);
			holder.card_view.setOnClickListener(listener);
			
			// A long press opens the post options dialog. Its callbacks write cm_allowed into this
			// post's map ("1" when opened, "2" when closed), so later opens see the new state.
			OnLongClickListener longListener=new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					D_PostOptions d = new D_PostOptions(getActivity(), post,
							new OnCommentsClosedOrOpened() {

								@Override
								public void onOpened() {
									post.put("cm_allowed", "1");
								}

								@Override
								public void onClosed() {
									post.put("cm_allowed", "2");
								}
							});

					// The transparent background and show happen only when the dialog has a
					// window.
					if (d.getWindow() != null) {
						// change background before showing
						d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

						// show dialog
						d.show();
					}
					return true;
				}
			};
			holder.card_view.setOnLongClickListener(longListener);
			
			// A final alias so the listeners below can reach this card's views.
			final ViewHolder holderRef=holder;
			
			
			holder.postText.setOnSpecialClickListener(new OnSpecialClickListener() {

				@Override
				public void onSingleClick(MotionEvent event) {
					Intent i = new Intent(context, Ac_Post.class);
					i.putExtra("map", post);
					startActivityForResult(i, 301);
				}

				@Override
				public void onDoubleClick(MotionEvent event) {
					// A double tap passes isLikeOnly true, so it can like but never unlike.
					updateLike(true, holderRef, postId, post);
				}

				@Override
				public void onLongClick(MotionEvent event) {
					D_PostOptions d = new D_PostOptions(getActivity(), post,
							new OnCommentsClosedOrOpened() {

								@Override
								public void onOpened() {
									post.put("cm_allowed", "1");
								}

								@Override
								public void onClosed() {
									post.put("cm_allowed", "2");
								}
							});

					if (d.getWindow() != null) {
						// change background before showing
						d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

						// show dialog
						d.show();
					}
				}
			});

			// Loads the poster's picture from u_pic_url into the recycled image view.
			ImageLoader.LoadProfileImage(Frag_SavedOnes.this, holder.userPic, post.get("u_pic_url"));
			
			// Avatar and name both open Ac_UP with the poster's name, hid, color and picture URL.
			OnClickListener listener2=new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, Ac_UP.class);
					i.putExtra("name", post.get("u_name"));
					i.putExtra("hid", post.get("u_hid"));
					i.putExtra("color", post.get("u_color"));
					i.putExtra("pic_url", post.get("u_pic_url"));
					context.startActivity(i);
				}
			};
			holder.userPic.setOnClickListener(listener2);
			holder.userName.setOnClickListener(listener2);

			holder.ll_heart.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The heart button passes isLikeOnly false, so it toggles between liked and
					// not liked.
					updateLike(false, holderRef, postId, post);
				}
			});

			holder.ll_share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(context,
							R.anim.image_click));
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					// Shares the raw content, not the spanned text shown on the card.
					sendIntent.putExtra(Intent.EXTRA_TEXT, content);
					sendIntent.setType("text/plain");
					context.startActivity(Intent.createChooser(sendIntent, "\u0628\u0647 \u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc"));

				}
			});

			holder.ll_copy.setOnClickListener(new OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {

					v.startAnimation(AnimationUtils.loadAnimation(context,
							R.anim.image_click));

					// Copies the raw content to the clipboard with label "SMS" and confirms with a
					// long toast.
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData
							.newPlainText("SMS", content);
					clipboard.setPrimaryClip(clip);
					
					Toast.makeText(context,
							"\u06a9\u067e\u06cc \u0634\u062f", Toast.LENGTH_LONG).show();
					
				}
			});

			holder.ll_report.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Helper.reportPost_AlertDialog(postId, getActivity());
				}
			});
			
			// Only a stored 1 counts as saved; a missing key reads as 0.
			if(savePrefs.getInt(postId, 0)==1){
				holder.saveIcon.setImageResource(R.drawable.save_on);
			}else{
				holder.saveIcon.setImageResource(R.drawable.save);
			}

			holder.ll_save.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					v.startAnimation(AnimationUtils.loadAnimation(context,R.anim.image_click));

					try {
						// The saved flag is read again at tap time, not taken from bind time, to
						// decide between saving and removing.
						if (savePrefs.getInt(postId, 0) != 1) {
							// user just saved the post
							startSaveTask(post, true,
									holderRef.saveIcon);

						} else {
							startSaveTask(post, false,
									holderRef.saveIcon);
						}

					} catch (Exception e1) {
						PapillonUtils.printStackTrace(e1);
					}

				}
			});
			
			return convertView;
		}

		/**
		 * Toggles or sets the like. Not liked: mark it liked, add 1 to the stored count and
		 * trigger the auto-save path. Liked with isLikeOnly false: mark it unliked and subtract 1.
		 * Liked with isLikeOnly true: only the animation runs.
		 */
		private void updateLike(boolean isLikeOnly, ViewHolder holder,
				String postId,HashMap<String, String> post) {
			// The count is read fresh from prefs, not from the bind-time value, so repeated
			// toggles add up correctly.
			int likes=likeCountPrefs.getInt(postId, 0);
			
			if(!PapillonUtils.isPostLiked(context, postId)){
				//we liked this post at first
				holder.heart.setImageResource(R.drawable.heart_on);
				PapillonUtils.setLikeStatus(context, postId,1,isUserLoggedIn);
				setCountText(likes+1, holder.likeCount,true);
				// The count is written back under the post id so that later binds and getView's
				// repair check see it.
				likeCountPrefs.edit().putInt(postId, Integer.valueOf(likes+1)).apply();
				
				//auto save
				saveWithConfirm(post,holder.saveIcon);
				
			}else{
				if(!isLikeOnly){
					holder.heart.setImageResource(R.drawable.heart);
					PapillonUtils.setLikeStatus(context, postId,0,isUserLoggedIn);
					setCountText(likes-1, holder.likeCount,true);
					likeCountPrefs.edit().putInt(postId, Integer.valueOf(likes-1)).apply();
				}
			}
			
			// The heart animates on every call, including a double tap on an already liked post.
			holder.heart.startAnimation(AnimationUtils.loadAnimation(context,
					R.anim.image_click));
			
			
		}
	}

	/**
	 * Writes a counter in short form and, for non-like counters, adds a tap-to-toast of the exact
	 * value. The text is replaced only when it differs from the current text.
	 */
	private void setCountText(int num, TextView textView,final boolean isLikeOnOff) {
		String s;
		// Values below 1000, including zero and negatives, are shown whole through
		// Helper.number2farsi.
		if (num < 1000) {
			s= Helper.number2farsi(num);
		}else{
			
			double c;
			int exp;
			String suffix;
			double pow;
			
			c = num;
			// exp is the number of thousand-groups. 1500 gives exp 1, suffix "k" and 1500/1000 =
			// 1.5, truncated to 1, so the text is number2farsi(1) followed by k. 2,500,000 gives
			// exp 2 and "2M", and the int range never goes past "G".
			exp = (int) (Math.log(c) / Math.log(1000));
			suffix = "kMGTPE".charAt(exp-1)+ "";
		    pow=Math.pow(1000, exp);
		    
		    c = c /pow;
		    
		    s= Helper.number2farsi((int)c) + suffix;
		 }

		// Only counters passed with false get the toast listener; like counters keep the listener
		// getView set for them.
		if(!isLikeOnOff){
			textView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(context, Helper.number2farsi(num),Toast.LENGTH_LONG).show();
				
			}
		});}

		// Skipping an identical setText avoids needless relayout while cards are rebound during
		// scrolling.
		if(!textView.getText().toString().equals(s)){
			textView.setText(s);
			
		}
		
	}

	/**
	 * Follows the auto-save setting after a like. State 1 saves at once, and state -1 means not
	 * yet chosen, so it asks. Yes stores 1 and saves; no stores 0. Any other state, such as 0,
	 * does nothing.
	 */
	private void saveWithConfirm(final HashMap<String, String> postMap,
			final ImageView saveIcon) {

		if (Helper.getAutosaveState(context) == 1) {
			autoSave(postMap, saveIcon);
		} else if (Helper.getAutosaveState(context) == -1) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle("\u0630\u062e\u06cc\u0631\u0647 \u062e\u0648\u062f\u06a9\u0627\u0631");
			builder.setMessage("\u0622\u06cc\u0627 \u0645\u0627\u06cc\u0644\u06cc\u062f \u067e\u0633\u062a \u0647\u0627 \u067e\u0633 \u0627\u0632 \u0645\u0646\u062a\u062e\u0628 \u0634\u062f\u0646 \u0628\u0647 \u0635\u0648\u0631\u062a \u062e\u0648\u062f\u06a9\u0627\u0631 \u0630\u062e\u06cc\u0631\u0647 \u0634\u0648\u0646\u062f \u061f");
			builder.setIcon(R.drawable.ic_launcher);

			// Add the buttons
			builder.setPositiveButton("\u0628\u0644\u0647",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Storing 1 before saving means later likes save without asking again.
							Helper.setAutosaveState(context, 1);
							autoSave(postMap, saveIcon);
						}
					});
			builder.setNegativeButton("\u062e\u06cc\u0631", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Helper.setAutosaveState(context, 0);
					// User cancelled the dialog
					dialog.cancel();
				}
			});

			builder.show();
		}

	}

	/**
	 * Saves the post only when its flag in savePrefs is not 1, so a like on an already saved post
	 * starts no task; any exception here is dropped.
	 */
	private void autoSave(HashMap<String, String> postMap, ImageView saveIcon) {
		try {
			if (savePrefs.getInt(postMap.get("id"), 0) != 1) {
				// user just saved the post
				startSaveTask(postMap, true, saveIcon);
			}
		} catch (Exception e1) {
		}

	}

	/**
	 * Runs the database insert or delete on the thread pool; saveIcon is updated on the UI thread
	 * when the task completes.
	 */
	private void startSaveTask(HashMap<String, String> postMap, boolean isSave,
			ImageView saveIcon) {
		SavePostTask savePostTask = new SavePostTask(postMap, isSave, saveIcon);
		savePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	/************************************** AsyncTasks **************************************/
	
	private class PostsPageTask extends AsyncTask<String, String, String> {

		/**
		 * success guards postsTemp: when the query throws, postsTemp may stay null and
		 * onPostExecute must not read it.
		 */
		boolean success=true;
		ArrayList<HashMap<String, String>> postsTemp;
		private int off;
		public PostsPageTask(int offset) {
			this.off=offset;
		}

		/**
		 * Opens a database helper for one page, reads the saved posts from offset off and closes
		 * the helper again.
		 */
		protected String doInBackground(String... args) {
			try {
				ContentDbHelper dbHelper=new ContentDbHelper(context);
				postsTemp= dbHelper.posts_getLatestSavedPosts(off);
				dbHelper.close();	
				
				
			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
				success = false;
			}

			return null;
		}

		protected void onPostExecute(String file_url) {
			
			
				if (success) {
					// An empty page means the end was reached; setting hasMore false stops
					// onScrollStateChanged from asking again. A failed load leaves hasMore
					// unchanged, so a later scroll can retry.
					if(postsTemp.size()>0){
						posts.addAll(postsTemp);
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
					}else{
						hasMore=false;
					}
				}
			
			// Cleared on both success and failure so that paging is not blocked after an error.
			isLoading=false;
			
			
			tv_loadingMoreView.setVisibility(View.GONE);
			
			// Under a refresh, the spinner stops now and firstLoad stays true for another 1.5 s,
			// so a second pull during that time only spins.
			if(firstLoad){
				swipeRefresh.setRefreshing(false);
				//after time it does not matter to be refreshed or not
				new Handler().postDelayed(new Runnable() {
					public void run()
					{
						firstLoad=false;	
				    }
				}, 1500);
			}
		}

	}
		
	/**
	 * Inserts or deletes one saved post in the local database and, on success, updates the given
	 * save icon and, when saving, shows a toast.
	 */
	private class SavePostTask extends AsyncTask<String, String, String> {

		boolean success = true;
		HashMap<String, String> postMap;
		boolean isSave;
		ImageView saveIcon;

		public SavePostTask(HashMap<String, String> map, boolean save,
				ImageView saveIcon2) {
			this.postMap = map;
			this.isSave = save;
			this.saveIcon = saveIcon2;
		}

		protected String doInBackground(String... args) {
			try {
				ContentDbHelper dbHelper = new ContentDbHelper(context);
				// Insert receives the whole post map, while delete needs only its id.
				if (isSave) {
					dbHelper.posts_insertByMap(postMap, context);
				} else {
					dbHelper.posts_deleteById(postMap.get("id"), context);
				}

				dbHelper.close();

			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
				success = false;
			}

			return null;
		}

		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);

			// On failure the icon is left as it was.
			if (success) {
				if (isSave) {
					Toast.makeText(context, "\u0630\u062e\u06cc\u0631\u0647 \u0634\u062f.",
							Toast.LENGTH_LONG).show();
					saveIcon.setImageResource(R.drawable.save_on);
				} else {
					saveIcon.setImageResource(R.drawable.save);
				}
			}

		}

	}

	/**
	 * Runs the startup sequence: loading view, then database reads, screen measuring and header
	 * building, then list setup. Only the last step calls RowsFetchTask or CachedRowsTask and
	 * installs the refresh listener.
	 */
	private class InitTask extends AsyncTask<String, String, String> {

		boolean success = true;
		View header;
		int columnNum;

		@Override
		protected void onPreExecute() {
			rootView.findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		protected String doInBackground(String... args) {
			try {
				ContentDbHelper dbHelper=new ContentDbHelper(context);
				childCategories = new HashMap<String, ArrayList<HashMap<String, String>>>();
				// Parent id "0" selects the top-level categories; each one's children are then
				// fetched by its id.
				categories = dbHelper.cats_getCatsByPID("0");
				for (int i = 0; i < categories.size(); i++) {
					ArrayList<HashMap<String, String>> child = dbHelper
							.cats_getCatsByPID(categories.get(i)
									.get("id"));
					childCategories.put(categories.get(i).get("id"),
							child);
				}
				// The first page of saved posts is read at offset 0 here, so later pages start
				// from posts.size().
				posts= dbHelper.posts_getLatestSavedPosts(0);
				dbHelper.close();
				
				// screenWidth must be set before buildHeader, which sizes every icon from it.
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				screenWidth = size.x;
				
				// The dimension comes back in pixels; dividing by density and calling toPx turns
				// it back into pixels with toPx's truncation.
				float mboxwidth=getResources().getDimension(R.dimen.mainboxwidth);
				int mbw = (int) (mboxwidth/getResources().getDisplayMetrics().density);
				int bw = toPx(mbw);
				// Columns are screen width over box width, clamped to 2..3. With 1080 px and 400
				// px boxes, 2 columns; with 1440 px, 3; with 2000 px, 5 becomes 3.
				columnNum = screenWidth / bw;
				
				if(columnNum<2)
					columnNum=2;
				if(columnNum>3)
					columnNum=3;
				
				
				header = buildHeader(columnNum);
				
			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
				success = false;
			}

			return null;
		}

		protected void onPostExecute(String file_url) {
			// When any startup step failed, the loading view stays up and no adapter, scroll
			// listener or refresh listener is installed.
			if(success) {
				listView = (ListView) rootView.findViewById(R.id.listview);
				// Passing false for isSelectable keeps the category header from being a selectable
				// list item; it still takes position 0.
				listView.addHeaderView(header, null, false);
				adapter = new PostAdapter();
				listView.setAdapter(adapter);
				listView.setOnScrollListener(Frag_SavedOnes.this);

				// Loads each category's icon from assets/imgs/<id>.png, with R.drawable.blank as
				// the placeholder, relying on catImages and catIds lining up with categories.
				for (int i = 0; i < categories.size(); i++) {
					ImageLoader.LoadImage(Frag_SavedOnes.this,
							catImages.get(i), Uri
							.parse("file:///android_asset/imgs/"
									+ catIds.get(i)
									+ ".png"), R.drawable.blank, true);
				}
				
				rootView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
				
				// The network version of the rows is used when connected, and the copy cached by
				// RowsFetchTask otherwise; both receive the column count.
				if(NetUtil.isConnected(context)){
					RowsFetchTask rowsTask = new RowsFetchTask(columnNum);
					rowsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					CachedRowsTask cachedRowsTask = new CachedRowsTask(columnNum);
					cachedRowsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
				
				// Cleared here so that the first pull-to-refresh runs reload's full path.
				firstLoad=false;
				// swipeRefresh is only assigned here, and reload and PostsPageTask use it only
				// after this listener can fire.
				swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
				swipeRefresh.setOnRefreshListener(new OnRefreshListener() {
					
					@Override
					public void onRefresh() {
						reload();
						
					}
				});
				swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green, R.color.red,R.color.yellow);
				
				
				
			}

		}
	}
	
	/**
	 * Rebuilds the row list from the JSON last cached by RowsFetchTask and shows it; no cache, a
	 * status other than 1 or a parse error shows nothing.
	 */
	private class CachedRowsTask extends AsyncTask<String, String, String> {

		boolean success = true;
		/**
		 * Holds the column count given by InitTask, which onPostExecute passes to showRows.
		 */
		private int page;

		private ArrayList<HashMap<String, String>> rows;
		
		public CachedRowsTask(int pag) {
			this.page=pag;
		}

		
		protected String doInBackground(String... args) {
			
			try {
				rows = new ArrayList<HashMap<String, String>>();
				// Reads the same JSON object RowsFetchTask stored, so both tasks parse identical
				// fields.
				String rows_items_svpage = PapillonUtils
						.getSharedPreferences_UI_Properties(context).getString("rows_items_svpage",
								null);
				
				if(rows_items_svpage!=null){
					JSONObject jObj=new JSONObject(rows_items_svpage);
					int status = jObj.getInt("success");

					// Each row needs row_id, row_type, title, url, json_toopen and json_toshow; a
					// missing field throws and drops the whole list.
					if (status == 1) {
						JSONArray jo = jObj.getJSONArray("rows");
						for (int i = 0; i < jo.length(); i++) {
							JSONObject jo2 = jo.getJSONObject(i);

							HashMap<String, String> map = new HashMap<String, String>();
							map.put("row_id", jo2.getString("row_id"));
							map.put("row_type", jo2.getString("row_type"));
							map.put("title", jo2.getString("title"));
							map.put("url", jo2.getString("url"));
							map.put("json_toopen",
									jo2.getString("json_toopen"));
							map.put("json_toshow",
									jo2.getString("json_toshow"));

							rows.add(map);
						}
					} else {
						success = false;
					}
				}else{
					success = false;
				}
				
			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
				success = false;
			}

			return null;
		}

		protected void onPostExecute(String file_url) {

			if (success) {
				try{
					showRows(rows, page);
				} catch (Exception e) {
					PapillonUtils.printStackTrace(e);
				}
				
			}

		}

	}
	/**
	 * Downloads the row definitions, shows them and caches the raw response for CachedRowsTask. It
	 * also records the day of year and hour of the successful fetch.
	 */
	private class RowsFetchTask extends AsyncTask<String, String, String> {

		JSONObject jObj;
		boolean success = true;
		/**
		 * Holds the column count given by InitTask, which onPostExecute passes to showRows.
		 */
		private int page;

		private ArrayList<HashMap<String, String>> rows;
		
		public RowsFetchTask(int pag) {
			this.page=pag;
		}

		protected String doInBackground(String... args) {
			
			String pagex=""+1;//only for the first page now
			
			rows = new ArrayList<HashMap<String, String>>();
			try {
				String rows_items_getUrl = "https://api.app.example/410/op/rows-and-items/@page/@vcode".replace(
						"@page", pagex);
				
				rows_items_getUrl=rows_items_getUrl.replace("@vcode", PapillonUtils.APP_VERSION_CODE);//version code
				
				// The whole response is kept in jObj because onPostExecute caches it verbatim.
				jObj = JSONParser.get(rows_items_getUrl, null,true, context);
				
				int status = jObj.getInt("success");

				if (status == 1) {
					JSONArray jo = jObj.getJSONArray("rows");
					for (int i = 0; i < jo.length(); i++) {
						JSONObject jo2 = jo.getJSONObject(i);

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("row_id", jo2.getString("row_id"));
						map.put("row_type", jo2.getString("row_type"));
						map.put("title", jo2.getString("title"));
						map.put("url", jo2.getString("url"));
						map.put("json_toopen", jo2.getString("json_toopen"));
						map.put("json_toshow", jo2.getString("json_toshow"));

						rows.add(map);
					}
				} else {
					success = false;
				}
				
				// The check time is written as "dayOfYear,hour"; for example, 3 pm on day 45 gives
				// "45,15".
				if(success){
					Calendar calendar = Calendar.getInstance();
        			int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        			int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        			
        			PapillonUtils.getSharedPreferences_UI_Properties(context).edit()
					.putString("rows_items_svpage_last_time_checked",
							dayOfYear+","+ hourOfDay).apply();
				}

			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
				success = false;
			}

			return null;
		}

		protected void onPostExecute(String file_url) {

			if (success) {
				try{
					// The response is cached only after showRows returns without an exception, so
					// the offline copy is always one that was shown successfully.
					showRows(rows, page);

					PapillonUtils
					.getSharedPreferences_UI_Properties(context)
					.edit()
					.putString("rows_items_svpage",
							jObj.toString())
					.apply();
					
				} catch (Exception e) {
					PapillonUtils.printStackTrace(e);
				}
					
			}

		}

	}

	/**
	 * Places feature rows and ads into the row slots by row_id. Indexes below the slot count go to
	 * that slot, and 100 goes to the trailing slot. Any other index, a null view or a row that
	 * throws is skipped.
	 */
	private void showRows(ArrayList<HashMap<String, String>> rows, int columns) {
		
		// Earlier content is removed first, so calling this again replaces the rows instead of
		// adding to them.
		for (int i = 0; i < rowContainers.size(); i++) {
			if(rowContainers.get(i).getChildCount()>0){
				rowContainers.get(i).removeAllViews();
			}
		}
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < rows.size(); i++) {
			try{
				int row_type = Integer.parseInt(rows.get(i).get("row_type"));
				int index = Integer.parseInt(rows.get(i).get("row_id"));
				
				View v = null;
				// For ads, url holds the publisher id for the banner view.
				if(row_type==1){//ad
					String pub_id=rows.get(i).get("url");
					LinearLayout ad = (LinearLayout) inflater.inflate(R.layout.area_home_oblavio, null);
					v=ad;
					BannerAdView adView = new BannerAdView(getActivity(),pub_id);
					// The ad wrapper is hidden on load failure, no fill or no network, and shown
					// again only once an ad loads.
					AdListener listener = new AdListener() {
						
						@Override
						public void onAdFailedToLoad() {
							ad.setVisibility(View.GONE);
						}
						
						@Override
						public void onAdLoaded() {
							ad.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onNoAd() {
							ad.setVisibility(View.GONE);
						}

						@Override
						public void onNoNetwork() {
							ad.setVisibility(View.GONE);
						}
						};
					adView.setAdListener(listener);
					ad.removeAllViews();
					ad.addView(adView);
					
				}else{//normal row
					// buildFeatureRow returns null for rows it cannot or should not show, and the
					// null check below skips them.
					v = buildFeatureRow(inflater,rows.get(i),columns);
				}
				
				
				if(v!=null){
					// With 7 categories and 3 columns there are 4 slots: ids 0–2 go above grid
					// rows 0–2, while id 3 and id 100 both go to the trailing slot.
					if(index<rowContainers.size()){
						rowContainers.get(index).addView(v);
						rowContainers.get(index).setVisibility(View.VISIBLE);
					}else if (index==100){
						rowContainers.get(rowContainers.size()-1).addView(v);
						rowContainers.get(rowContainers.size()-1).setVisibility(View.VISIBLE);
					}
				}
			
			} catch (Exception e) {
			}
		}

	}

	
	/**
	 * Builds one feature row from its two JSON strings: json_toshow sets the look and json_toopen
	 * the tap action. It returns null when the action type is unknown, when type 6 applies but the
	 * user is logged in, or when a required field is missing.
	 */
	private View buildFeatureRow(LayoutInflater inflater,HashMap<String, String> row, int columns) {
		View out=null;
		
		try {
			
			String strJson_ToShow = row.get("json_toshow");
			JSONObject json = new JSONObject(strJson_ToShow);
			
			// background_color, text, text_color, text_bold, img_url and onclick_type are
			// required; without them an exception is thrown and the row is null.
			final int backgroundColor=Color.parseColor("#"+json.getString("background_color"));
			
			String strJson_ToOpen = row.get("json_toopen");
			JSONObject jsonOpen = new JSONObject(strJson_ToOpen);
			
			// The toast is optional: missing or empty means none, and otherwise it is shown after
			// the row's action.
			String toast=null;
			try{
				toast=jsonOpen.getString("toast");
				if(toast.equals(""))
					toast=null;
			}catch (Exception e) {
				PapillonUtils.printStackTrace(e);
			}
			
			OnClickListener listener=null;
			// An onclick_type outside 1–8 matches no case, leaves listener null and so produces no
			// row.
			int type =Integer.parseInt(jsonOpen.getString("onclick_type")); 
			
			switch (type) {
			// Type 1 opens an activity in this app by class name, with extras in openActivity's
			// "###" format.
			case 1:
				
				final String className = jsonOpen.getString("class_name");
				final String extras = jsonOpen.getString("extras");
				final String finalToast = toast;
				
				listener=new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						openActivity(className, extras);
						
						if(finalToast!=null){
							PapillonUtils.showLongToast(context, finalToast);
						}
					}
				};
				
				break;

			// Type 2 opens url with ACTION_VIEW.
			case 2:
				
				final String url = jsonOpen.getString("url");
				final String finalToast2 = toast;
				
				listener=new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
						
						if(finalToast2!=null){
							PapillonUtils.showLongToast(context, finalToast2);
						}
					}
				};
				
				break;
				
			// Types 3 and 4 both take app_package and url; 3 calls Market.OpenAppInMarket and 4
			// calls Market.openMarketOrFallback.
			case 3:
				
				final String app_package = jsonOpen.getString("app_package");
				final String gmUrl = jsonOpen.getString("url");
				final String finalToast3 = toast;
				
				listener=new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Market.OpenAppInMarket(context, app_package, gmUrl);
						
						if(finalToast3!=null){
							PapillonUtils.showLongToast(context, finalToast3);
						}
					}
				};
				
				break;
				
			case 4:
				
				final String packageName=jsonOpen.getString("app_package");
				final String maketUrl=jsonOpen.getString("url");
				final String finalToast4 = toast;
				
				listener=new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Market.openMarketOrFallback(context, packageName, maketUrl);
						
						if(finalToast4!=null){
							PapillonUtils.showLongToast(context, finalToast4);
						}
					}
				};
				
				break;
				
			// Type 5 does nothing but show its toast.
			case 5:
				
				final String finalToast6 = toast;
				
				listener=new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						/*Nothing extra*/
						
						if(finalToast6!=null){
							PapillonUtils.showLongToast(context, finalToast6);
						}
					}
				};
				
				break;
				
			// Type 6 is shown only to logged-out users and opens a login prompt with the given
			// content; for logged-in users the row is dropped.
			case 6:
				
				if(!UserFunction.isUserLoggedIn(context)){
					final String content=jsonOpen.getString("content");
					final String finalToast7 = toast;
					
					listener=new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							LoginPromptDialog d = new LoginPromptDialog(getActivity(),content);
							if (d.getWindow() != null) {
								// change background before showing
								d.getWindow().setBackgroundDrawable(
										new ColorDrawable(0x00000000));

								// show dialog
								d.show();
							}
							
							if(finalToast7!=null){
								PapillonUtils.showLongToast(context, finalToast7);
							}
						}
					};
					
				}else{
					listener=null;
				}
				
				break;
				
			// Type 7 opens the offline search dialog.
			case 7:
				
				final String finalToast8 = toast;
				
				listener=new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						D_SearchOffline d = new D_SearchOffline(getActivity());
						// change background before showing
						d.getWindow()
								.setBackgroundDrawable(
										new ColorDrawable(0x00000000));
						// show dialog
						d.show();
						
						if(finalToast8!=null){
							PapillonUtils.showLongToast(context, finalToast8);
						}
					}
				};
				
				break;
				
			// Type 8 opens the SMS dialog for content when it is longer than one character, and
			// the general send-SMS dialog otherwise.
			case 8:
				
				final String numSend=jsonOpen.getString("content");
				final String finalToast9 = toast;
				listener=new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (numSend.length() > 1) {
							Helper.showSendSmsDialog(getActivity(), numSend);
						} else {
							Helper.dialog_sendsms(getActivity());
						}
						
						if(finalToast9!=null){
							PapillonUtils.showLongToast(context, finalToast9);
						}
					}
				};
				
				break;
			}
			
			if(listener==null){
				out=null;
			}else{
			
				out = inflater.inflate(R.layout.b_row_feature,null);
				
				//first, setup the image
				
					out.findViewById(R.id.img_row).setVisibility(View.VISIBLE);
					
					//2.get margins
					int marginLeft = 0;
					// Each margin is in dp and defaults to 0 when missing or not a number.
					try {
						marginLeft = Integer.parseInt(json.getString("img_margin_left"));
					} catch (Exception e) {
					}
					int marginTop = 0;
					try {
						marginTop = Integer.parseInt(json.getString("img_margin_top"));
					} catch (Exception e) {
					}
					int marginRight = 0;
					try {
						marginRight = Integer.parseInt(json.getString("img_margin_right"));
					} catch (Exception e) {
					}
					int marginBottom = 0;
					try {
						marginBottom = Integer.parseInt(json.getString("img_margin_bottom"));
					} catch (Exception e) {
					}
					
					//3.get image
					String imgUrl = json.getString("img_url");
					ImageView imgView=(ImageView) out.findViewById(R.id.img_row);
					
					//4.setup image view
					int widthPs = ((screenWidth * 3) / columns) / 2;
					FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
							widthPs, LayoutParams.WRAP_CONTENT);
					
					
					buttonLayoutParams.gravity = Gravity.RIGHT
							| Gravity.CENTER_VERTICAL;
					
					buttonLayoutParams.setMargins(toPx(marginLeft),
							toPx(marginTop),
							toPx(marginRight),
							toPx(marginBottom));
					
					imgView.setLayoutParams(buttonLayoutParams);
					
					//5.load
					ImageLoader.LoadImage(Frag_SavedOnes.this, imgView,imgUrl, R.drawable.blank, false);
				
				out.findViewById(R.id.ll_text).setVisibility(View.VISIBLE);
				// The text takes columns-2 of a weight sum of columns, at least 1: 1 of 3 with
				// three columns, and 1 of 2 with two.
				int textWeight = columns - 2;
				if (textWeight < 1) {
					textWeight = 1;
				}
				LinearLayout mLinearLayout = (LinearLayout) out.findViewById(R.id.ll_text);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				lp.setMargins(toPx(10), toPx(5), toPx(10),toPx(5));
				mLinearLayout.setWeightSum(columns);
				mLinearLayout.setLayoutParams(lp);

				String text=json.getString("text");
				
				int textColor=Color.parseColor("#"+json.getString("text_color"));
				boolean isBold=json.getBoolean("text_bold");
				// Text size is in sp and defaults to 14 when text_size is missing or not a number.
				int size=14;
				try {
					size=Integer.parseInt(json.getString("text_size"));
				} catch (Exception e) {
					PapillonUtils.printStackTrace(e);
				}
				
				TextView textView=new TextView(context);
				if(isBold){
					textView.setTypeface(typeface,Typeface.BOLD);
				}else{
					textView.setTypeface(typeface);
				}
				
				textView.setText(text);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
				
				LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
						0,
						LayoutParams.WRAP_CONTENT,
						textWeight);
				
				textViewLayoutParams.gravity = Gravity.CENTER;
				textView.setLayoutParams(textViewLayoutParams);
				textView.setGravity(Gravity.CENTER);
				
				textView.setTextColor(textColor);
				
				mLinearLayout.addView(textView);
				
				// The listener is set on the frame holding the whole row, so a tap anywhere on it
				// runs the action.
				FrameLayout layout=(FrameLayout) out.findViewById(R.id.fr_row);
				layout.setBackgroundColor(backgroundColor);
				layout.setOnClickListener(listener);
				
			}
			
		} catch (Exception e) {
			PapillonUtils.printStackTrace(e);
			out = null;
		}
		return out;
	}
	
	/**
	 * Opens the activity named by className in this app's package with typed extras. A missing
	 * class, a malformed extra value or an unknown extra type cancels the launch and calls
	 * Ac_Splash.showProblem instead.
	 */
	private void openActivity(String className,String extras) {
		boolean isOpenExecuted=true;
		String package_name = null;
		
		Class<?> cls = null;
		
		package_name=context.getPackageName();
		// className is relative to the app package; "Ac_Post" resolves to the package name plus
		// ".Ac_Post".
		String fullClassPath = package_name + "." + className;
		try {
			cls = Class.forName(fullClassPath);
		} catch (ClassNotFoundException e1) {
			isOpenExecuted=false;
			PapillonUtils.printStackTrace(e1);
		}
	
		
		if(isOpenExecuted){
			
			Intent intent = new Intent(context, cls);

			if(extras!=null && !extras.equals("")){
				try{
					// Extras are type###key###value triples;
					// "int###count###5###string###title###Hi" puts count=5 and title="Hi".
					String[] split=extras.split("###");
					// A split count that is not a multiple of three ignores the extras and still
					// opens the activity; String.split drops trailing empty parts, so
					// "string###k###" gives 2 parts and falls here.
					if(split.length%3==0){
						for (int s = 0; s < split.length && isOpenExecuted; s=s+3) {
							String type = split[s];
							String key = split[s + 1];
							String value = split[s + 2];
							
							switch (type) {
								case "string":
								case "String":
									intent.putExtra(key, value); break;
								case "int":
								case "Int":
									intent.putExtra(key, Integer.parseInt(value)); break;
								case "boolean":
								case "Boolean":
									intent.putExtra(key, Boolean.parseBoolean(value)); break;
								// Only string, int and boolean types are accepted, in lower or
								// capitalised form; any other type ends the loop and cancels the
								// launch.
								default:
									// unknown extra type: do not open
									isOpenExecuted=false; break;
							}
						}
					}
				}catch (Exception e) {
					PapillonUtils.printStackTrace(e);
					isOpenExecuted=false;
				}
				
				
			}
			
			
			if(isOpenExecuted){
				startActivity(intent);
			}
		}
		
		if(!isOpenExecuted){
			Ac_Splash.showProblem(context);
		}
		
	}

	/**
	 * Paging is driven by onScrollStateChanged alone, so this callback is left empty.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Footer text shown while a further page is loading; it is hidden again when each
	 * PostsPageTask finishes.
	 */
	private TextView tv_loadingMoreView;
	
}
