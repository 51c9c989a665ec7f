package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ir.adad.Adad;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page2_Special extends Activity{

	ListView messageList ;

	SharedPreferences memoryPrefs;
	SharedPreferences smsPrefs;

	ImageView topLeftArrowImage;
	TextView titleText  ;
	JSONArray specialMessagesJson ;
	SlidingMenu slidingMenu ;

	RelativeLayout sidePanel;

	RelativeLayout topLeftArrowLayout;
	RelativeLayout starTopLayout;
	RelativeLayout readTopLayout;
	RelativeLayout garbageTopLayout;

	ArrayList<HashMap<String,String>> allMessages = new ArrayList<HashMap<String,String>>();
	Helper pageState = new Helper();
	ArrayList<String> messageBodies;
	ArrayList<String> messageSids ;
	ArrayList<String> messageNames ;
	ArrayList<String> messageSubjects ;
	boolean isLoading = false;

	int totalMessages ;
	int downloadedCount = 0;
	int lastPageSize ;

	TextView headerText;
	LinearLayout headerMain;

	Button actionButton ;
	ProgressDialog loadingDialog ;
	TextView footerText;

	//for slide in/out menu items
	TranslateAnimation slideInRightAnim = null;
	TranslateAnimation slideInCategoriesAnim = null;
	TranslateAnimation slideInLikesAnim = null;
	TranslateAnimation slideOutRightAnim = null;
	TranslateAnimation slideOutCategoriesAnim = null;
	TranslateAnimation slideOutLikesAnim = null;

	RelativeLayout searchLayout;
	RelativeLayout categoriesLayout;
	boolean isSearchMode = false;

	ProgressDialog progressDialog;

	HashMap likesMap;
	HashMap newLikesMap;

	boolean isFirstLoad = true;

	String pageTitle = "پیامک های ارسالی شما";

	boolean isRefreshing = false;
	boolean isCancelled = false;

	int pageTimeoutMs = 2000;
	int pageSize = 200;
	int currentPage = 1;
	boolean isCategoriesShown = false;



	String[] categoryNames;
	boolean isLikesShown = false;



	boolean isSearchInputShown = false;
	RelativeLayout sortedLikeLayout;

	LinearLayout footPagesLayout;

	LinearLayout headPagesLayout;

	RelativeLayout sortedNewLikeLayout;

	boolean isNewLikesShown = false;

	String searchQuery = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_page2);

		// Labels are kept in this order.
		categoryNames = new String[]{
				"بدون دسته بندی",
				"سایر موضوعات",
				"خنده و سرگرمی",
				"عاشقانه",
				"جدید",
				"احساسات",
				"غمگین",
				"روابط",
				"زیبا",
				"فلسفی و پندآموز",
				"مذهبی",
				"رفاقت و دوستی",
				"شعر و ضرب المثل",
				"ورزشی",
				"تبریک و تسلیت",
				"مناسبت ها",
				"زبان انگلیسی",
				"زبان های دیگر"
		};

		// The stored page size replaces the default of 200 before any loading starts.
		pageSize = Ac_Splash.getDownloadLimit(getApplicationContext());

		//ads
		if(Ac_Splash.isPremium(getApplicationContext())) Adad.setDisabled(true);

		memoryPrefs = getSharedPreferences("memoryExist", 0);
		smsPrefs = getSharedPreferences("smsProperties", 0);

		likesMap = new HashMap();
		newLikesMap = new HashMap();
		// From API 11 on, plain execute() runs tasks one after another on a single thread. The
		// thread pool executor lets this task run alongside the other tasks started by this
		// screen.
		if(Build.VERSION.SDK_INT<11) {
			InitTask2 task = new InitTask2(this);
			task.execute();
		}else{
			InitTask2 task = new InitTask2(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}


	}
	protected void startDownload() {
		// Without a stored value the count defaults to 1, not 0. With totalMessages 500 and
		// nothing stored, the dialog announces 499.
		downloadedCount = memoryPrefs.getInt("memoryExist_special_total",1);
		lastPageSize = memoryPrefs.getInt("memoryExist_special_lastPageSize",0);


		loadingDialog = new ProgressDialog(this) ;
		loadingDialog.setMessage("Downloading " + (totalMessages - downloadedCount) + " SMS");
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL) ;
		loadingDialog.setCancelable(false);

		if(Build.VERSION.SDK_INT<11) {
			DownloadTask task = new DownloadTask(this);
			task.execute();
		}else{
			DownloadTask task = new DownloadTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	final void loadMessagesFromFile() {
		String result = null;
		// The flag stays true only when the file was opened and fully read. Any failure clears it,
		// parsing is skipped, and allMessages keeps its previous contents.
		boolean exceptionOccured = true ;

		BufferedReader br = null;

		// Only the file for the highest page number is read, which is the page numbered
		// memoryExist_special_pageNumbers.
		int pageNumber = memoryPrefs.getInt("memoryExist_special_pageNumbers",1);
		try {
			br = new BufferedReader(new FileReader(new File(getFilesDir() + File.separator + "special_page"+ pageNumber +".json")));

		}catch (FileNotFoundException e) {
			e.printStackTrace();
			exceptionOccured = false;
		}


		StringBuilder sb = new StringBuilder("");

		try {
			String line = "";
			while((line =br.readLine())!=null)
			{
				sb.append(line);
			}
			br.close();
		}catch (IOException e) {
			e.printStackTrace();
			exceptionOccured = false;
		}catch(Exception e){
			exceptionOccured = false;
		}

		if(exceptionOccured){
			result = sb.toString();
		}

		// Load messages from the JSON array
		if(exceptionOccured){
			// The list is replaced before parsing begins, so a JSON error part way through leaves
			// only the entries parsed before it.
			allMessages = new ArrayList<HashMap<String,String>>();
			JSONObject tmp;
			try {
				tmp = new JSONObject(result);
				specialMessagesJson = tmp.getJSONArray("specialMessages");
				for(int i=0; i<specialMessagesJson.length(); i++){
					JSONObject tmp2 = specialMessagesJson.getJSONObject(i);
					HashMap<String, String> message = new HashMap<String,String>();
					// The stored id carries an "sp_" prefix, and that prefixed form is the key
					// used for every smsPrefs lookup in the filter methods.
					message.put("sid", "sp_" + tmp2.getString("sid"));
					// An empty sender name gets a placeholder. Any other name gets the sender
					// label in front of it.
					if(tmp2.getString("name").equals("")){
						message.put("name", "بدون نام");
					}else{
						message.put("name", "ارسال کننده : " + tmp2.getString("name"));
					}
					message.put("subject", tmp2.getString("subject"));
					message.put("message", tmp2.getString("message"));

					allMessages.add(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}catch(Exception ee){}
		}

	}




	final void saveMessagesToFile(JSONArray messageArray, int pageNumber) {

		JSONObject finalJsonForFile = new JSONObject();
		try {
			finalJsonForFile.put("specialMessages", messageArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The file name and the "specialMessages" key must match what loadMessagesFromFile
			// reads. Saving the same pageNumber again overwrites that file.
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getFilesDir() + File.separator + "special_page"+pageNumber+".json")));
			bw.write(finalJsonForFile.toString());
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}




	final void setupSlidingMenu() {
		// The menu logo is wired up only after the sliding menu exists, because its listener acts
		// on that menu.
		slidingMenu = new SlidingMenuBuilder(this).build();

		// Events
		ImageView menuLogo = (ImageView) findViewById(R.id.menuLogo);
		menuLogo.setOnClickListener(new MenuLogoClickListener2(this));

	}

	final void setupTopBarListeners() {
		// Find views
		topLeftArrowLayout = (RelativeLayout) findViewById(R.id.rel_topLeftArrow);
		topLeftArrowImage = (ImageView) findViewById(R.id.img_topLeftArrow);
		starTopLayout = (RelativeLayout) findViewById(R.id.rel_starTop);
		garbageTopLayout = (RelativeLayout) findViewById(R.id.rel_garbageTop);
		readTopLayout = (RelativeLayout) findViewById(R.id.rel_readTop);

		// The animations must exist before the click listeners that start them are attached.
		createSlideAnimations();

		topLeftArrowLayout.setOnClickListener(new TopLeftArrowClickListener(this));

		starTopLayout.setOnClickListener(new StarTopClickListener2(this));

		garbageTopLayout.setOnClickListener(new GarbageTopClickListener2(this));
		readTopLayout.setOnClickListener(new ReadTopClickListener2(this));
	}

	/**
	 * -1.0 relative to parent means one full parent width to the left. The slide-in animations
	 * come from the left edge, the slide-out ones leave toward it, and each takes 400 ms.
	 */
	private void createSlideAnimations() {
		slideInRightAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideInRightAnim.setDuration(400);
		slideInRightAnim.setAnimationListener(new SlideInRightEndListener(this));

		slideInCategoriesAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideInCategoriesAnim.setDuration(400);
		slideInCategoriesAnim.setAnimationListener(new SlideInCategoriesEndListener(this));

		slideInLikesAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideInLikesAnim.setDuration(400);
		slideInLikesAnim.setAnimationListener(new SlideInLikesEndListener(this));


		slideOutRightAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideOutRightAnim.setDuration(400);
		slideOutRightAnim.setAnimationListener(new SlideOutRightEndListener(this));

		slideOutCategoriesAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideOutCategoriesAnim.setDuration(400);
		slideOutCategoriesAnim.setAnimationListener(new SlideOutCategoriesEndListener(this));

		slideOutLikesAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideOutLikesAnim.setDuration(400);
		slideOutLikesAnim.setAnimationListener(new SlideOutLikesEndListener(this));

	}

	public void showNormalMessages() {
		// Create new message list
		messageBodies = new ArrayList<String>();
		messageSids = new ArrayList<String>();
		messageNames = new ArrayList<String>();
		messageSubjects = new ArrayList<String>();
		for (int i=0; i<allMessages.size(); i++) {
			// The state string is a set of flags matched with contains(). A sid with no stored
			// state uses the default "f0_d0_n1_r0", so it counts as unread and not deleted, and it
			// lands in the normal list.
			String tmp = smsPrefs.getString((String)allMessages.get(i).get("sid"), "f0_d0_n1_r0");
			// Normal means not read (r0) and not deleted (d0).
			if (tmp.contains("r0") && tmp.contains("d0")==true) {
				messageBodies.add((String)allMessages.get(i).get("message"));
				messageSids.add((String)allMessages.get(i).get("sid"));
				messageNames.add((String)allMessages.get(i).get("name"));
				messageSubjects.add((String)allMessages.get(i).get("subject"));
			}
		}
	}

	public void showDeletedMessages() {

		// Create new message list
		messageBodies = new ArrayList<String>();
		messageSids = new ArrayList<String>();
		messageNames = new ArrayList<String>();
		messageSubjects = new ArrayList<String>() ;
		for (int i=0; i<allMessages.size(); i++) {
			String tmp = smsPrefs.getString((String)allMessages.get(i).get("sid"), "f0_d0_n1_r0");
			// Deleted messages are listed whatever their other flags are.
			if (tmp.contains("d1")) {
				messageBodies.add((String)allMessages.get(i).get("message"));
				messageSids.add((String)allMessages.get(i).get("sid"));
				messageNames.add((String)allMessages.get(i).get("name"));
				messageSubjects.add((String)allMessages.get(i).get("subject"));
			}
		}


	}

	public void showStarredMessages() {
		// Create new message list
		messageBodies = new ArrayList<String>();
		messageSids = new ArrayList<String>();
		messageNames = new ArrayList<String>();
		messageSubjects = new ArrayList<String>();
		for (int i=0; i<allMessages.size(); i++) {
			String tmp = smsPrefs.getString((String)allMessages.get(i).get("sid"), "f0_d0_n1_r0");
			// Starred messages that are deleted are left out here and appear only in the deleted
			// list.
			if (tmp.contains("f1") && tmp.contains("d0")) {
				messageBodies.add((String)allMessages.get(i).get("message"));
				messageSids.add((String)allMessages.get(i).get("sid"));
				messageNames.add((String)allMessages.get(i).get("name"));
				messageSubjects.add((String)allMessages.get(i).get("subject"));
			}
		}
	}

	public void showReadMessages() {
		// Create new message list
		messageBodies = new ArrayList<String>();
		messageSids = new ArrayList<String>();
		messageNames = new ArrayList<String>();
		messageSubjects = new ArrayList<String>();
		for (int i=0; i<allMessages.size(); i++) {
			String tmp = smsPrefs.getString((String)allMessages.get(i).get("sid"), "f0_d0_n1_r0");
			if (tmp.contains("r1") && tmp.contains("d0") ) {
				messageBodies.add((String)allMessages.get(i).get("message"));
				messageSids.add((String)allMessages.get(i).get("sid"));
				messageNames.add((String)allMessages.get(i).get("name"));
				messageSubjects.add((String)allMessages.get(i).get("subject"));
			}
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		slidingMenu.c(true);
		return false;
	}

	@Override
	public void onBackPressed() {
		// Each back press undoes one layer only, checked in this order. The activity is finished
		// only when no menu, panel, search, category or likes view is open.
		if(slidingMenu.c()) {
			slidingMenu.c(true);
		}else{
			if(sidePanel.getVisibility()==View.VISIBLE){
				// The panel slides up by its parent's full height (Y from 0 to -1). It starts
				// after 100 ms and runs for 300 ms.
				TranslateAnimation hideSidePanel = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f ,
						Animation.RELATIVE_TO_PARENT, 0.0f , Animation.RELATIVE_TO_SELF, 0.0f , Animation.RELATIVE_TO_PARENT, -1.0f);
				hideSidePanel.setDuration(300);
				hideSidePanel.setStartOffset(100);
				hideSidePanel.setAnimationListener(new BackPanelEndListener(this));
				sidePanel.startAnimation(hideSidePanel);

			}
			else if(isSearchInputShown){
				isSearchInputShown=false;
				loadPage(currentPage);
				setHeaderMode("normal");
			}
			else if(isNewLikesShown){
				isNewLikesShown=false;
				loadPage(currentPage);
				setHeaderMode("normal");
			}
			else if(isCategoriesShown){
				isCategoriesShown=false;
				loadPage(currentPage);
				setHeaderMode("normal");
			}
			else if(isLikesShown){
				// Leaving the likes view resets isFirstLoad and rebuilds the normal list from
				// allMessages as it already stands, without reading the file again.
				isFirstLoad=true;
				isLikesShown = false;

				progressDialog.setCancelable(true);
				progressDialog.show();

				// Rebuild the list of unread, not deleted messages
				showNormalMessages();

				progressDialog.dismiss();

				setHeaderMode("normal");
				messageList.setAdapter(new MessageAdapter(getApplicationContext(), messageBodies, messageSids, messageNames, messageSubjects, this, "normal",titleText,pageTitle,likesMap,newLikesMap));

				// On devices that need it, the title goes through TextFixer before it is shown.
				// The count is the size of the normal list just rebuilt.
				if(Ac_Splash.needsTextFix(getApplicationContext()))
					titleText.setText(TextFixer.fix(pageTitle + " (" + Helper.number2farsi(messageBodies.size()) + ")"));
				else
					titleText.setText(pageTitle + " (" + Helper.number2farsi(messageBodies.size()) + ")");
			}

			else{

				super.onBackPressed();

				// Must come right after finishing, or the exit animation is not applied.
				overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

				// Both tasks are started after the activity has begun finishing. Likes are saved
				// only if any were collected, and sync runs only with a connection.
				if(likesMap.size()>0){
					if(Build.VERSION.SDK_INT<11) {
						SaveLikesTask task = new SaveLikesTask(this);
						task.execute();
					}else{
						SaveLikesTask task = new SaveLikesTask(this);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}

				if(NetUtil.isConnected(getApplicationContext())){
					if(Build.VERSION.SDK_INT<11) {
						SyncTask task = new SyncTask(this);
						task.execute();
					}else{
						SyncTask task = new SyncTask(this);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}


				}
			}
		}

	}

	final View createHeaderView() {

		// Inflating with a null root means the layout's own root layout parameters are not
		// applied.
		View view = getLayoutInflater().inflate(R.layout.box_page2_header_sp, null);

		return view;
	}

	public void loadPage(int pageNum){
		// currentPage is set before the task starts, so the task and shouldRefreshLikes both see
		// the new page.
		currentPage = pageNum;

		if(Build.VERSION.SDK_INT<11) {
			PageLoadTask task = new PageLoadTask(this);
			task.execute();
		}else{
			PageLoadTask task = new PageLoadTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		TextView nextPage_tv = (TextView) findViewById(R.id.tv_nextPage);
		TextView prePage_tv = (TextView) findViewById(R.id.tv_prePage);
		TextView pageNumber_tv = (TextView) findViewById(R.id.tv_pageNumber);

		TextView nextPage_f_tv = (TextView) findViewById(R.id.tv_nextPage_f);
		TextView prePage_f_tv = (TextView) findViewById(R.id.tv_prePage_f);
		TextView pageNumber_f_tv = (TextView) findViewById(R.id.tv_pageNumber_f);

		// On internal page 1 there is no later page, so "next" is greyed out. Its listener still
		// gets set and decides for itself what to do.
		if(pageNum == 1){
			findViewById(R.id.rel_nextPage).setOnClickListener( new NextPageClickListener(this));
			findViewById(R.id.rel_nextPage_f).setOnClickListener( new NextPageFooterClickListener(this));
			findViewById(R.id.rel_nextPage_f).setBackgroundResource(R.drawable.box_page2_backg_notselected);
			findViewById(R.id.rel_nextPage).setBackgroundResource(R.drawable.box_page2_backg_notselected);

			nextPage_f_tv.setTextColor(Color.parseColor("#aaaaaa"));
			nextPage_tv.setTextColor(Color.parseColor("#aaaaaa"));

		}
		else {
			// The listeners capture pageNum at this moment, so they must be set again on every
			// loadPage call.
			findViewById(R.id.rel_nextPage).setOnClickListener( new NextPageToPageClickListener(this, pageNum));
			findViewById(R.id.rel_nextPage_f).setOnClickListener( new NextPageFooterToPageClickListener(this, pageNum));
			findViewById(R.id.rel_nextPage_f).setBackgroundResource(R.drawable.box_p2_selector);
			findViewById(R.id.rel_nextPage).setBackgroundResource(R.drawable.box_p2_selector);

			nextPage_f_tv.setTextColor(Color.parseColor("#000000"));
			nextPage_tv.setTextColor(Color.parseColor("#000000"));
		}
		// On the highest internal page there is no earlier page, so "previous" is greyed out.
		if(memoryPrefs.getInt("memoryExist_special_pageNumbers",1) == pageNum){
			findViewById(R.id.rel_prePage).setOnClickListener( new PrePageClickListener(this));
			findViewById(R.id.rel_prePage_f).setOnClickListener( new PrePageFooterClickListener(this));
			findViewById(R.id.rel_prePage_f).setBackgroundResource(R.drawable.box_page2_backg_notselected);
			findViewById(R.id.rel_prePage).setBackgroundResource(R.drawable.box_page2_backg_notselected);

			prePage_f_tv.setTextColor(Color.parseColor("#aaaaaa"));
			prePage_tv.setTextColor(Color.parseColor("#aaaaaa"));

		}
		else {
			findViewById(R.id.rel_prePage).setOnClickListener( new PrePageToPageClickListener(this, pageNum));
			findViewById(R.id.rel_prePage_f).setOnClickListener( new PrePageFooterToPageClickListener(this, pageNum));
			findViewById(R.id.rel_prePage_f).setBackgroundResource(R.drawable.box_p2_selector);
			findViewById(R.id.rel_prePage).setBackgroundResource(R.drawable.box_p2_selector);

			prePage_f_tv.setTextColor(Color.parseColor("#000000"));
			prePage_tv.setTextColor(Color.parseColor("#000000"));
		}


		// Pages are shown in reverse: the label is pageNumbers - pageNum + 1. With 5 stored pages,
		// pageNum 1 shows 5 and pageNum 5 shows 1, so internal page 1 is the last one displayed.
		pageNumber_f_tv.setText(Helper.number2farsi(memoryPrefs.getInt("memoryExist_special_pageNumbers",1) - pageNum + 1));
		pageNumber_tv.setText(Helper.number2farsi(memoryPrefs.getInt("memoryExist_special_pageNumbers",1) - pageNum + 1));



	}


	public void setupFooterAndSearch() {
		headerMain = (LinearLayout) findViewById(R.id.ll_Header_main);
		searchLayout = (RelativeLayout) findViewById(R.id.rel_searchh);
		categoriesLayout = (RelativeLayout) findViewById(R.id.rel_choosecats);
		sortedLikeLayout = (RelativeLayout) findViewById(R.id.rel_sorted_likee);
		sortedNewLikeLayout = (RelativeLayout) findViewById(R.id.rel_sorted_newlike);
		headPagesLayout = (LinearLayout) findViewById(R.id.ll_head_pages);
		footPagesLayout = (LinearLayout) findViewById(R.id.ll_foot_pages);

		Typeface currentTypeface = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));

		EditText searchInput = (EditText) findViewById(R.id.searchInput_SPp);
		searchInput.setTypeface(currentTypeface);

		TextView nextPage_tv = (TextView) findViewById(R.id.tv_nextPage);
		nextPage_tv.setTypeface(currentTypeface);
		TextView prePage_tv = (TextView) findViewById(R.id.tv_prePage);
		prePage_tv.setTypeface(currentTypeface);
		TextView pageNumber_tv = (TextView) findViewById(R.id.tv_pageNumber);
		pageNumber_tv.setTypeface(currentTypeface);
		pageNumber_tv.setText(Helper.number2farsi(1));

		TextView nextPage_f_tv = (TextView) findViewById(R.id.tv_nextPage_f);
		nextPage_f_tv.setTypeface(currentTypeface);
		TextView prePage_f_tv = (TextView) findViewById(R.id.tv_prePage_f);
		prePage_f_tv.setTypeface(currentTypeface);
		TextView pageNumber_f_tv = (TextView) findViewById(R.id.tv_pageNumber_f);
		pageNumber_f_tv.setTypeface(currentTypeface);
		pageNumber_f_tv.setText(Helper.number2farsi(1));

		prePage_f_tv.setTextColor(Color.parseColor("#aaaaaa"));
		prePage_tv.setTextColor(Color.parseColor("#aaaaaa"));


		findViewById(R.id.rel_prePage).setOnClickListener( new HeaderPrePageClickListener(this));
		findViewById(R.id.rel_prePage_f).setOnClickListener( new HeaderPrePageFooterClickListener(this));
		findViewById(R.id.rel_prePage_f).setBackgroundResource(R.drawable.box_page2_backg_notselected);
		findViewById(R.id.rel_prePage).setBackgroundResource(R.drawable.box_page2_backg_notselected);

		// Setup always starts on page 1, so "previous" is always greyed out. "Next" is greyed out
		// only when just one page is stored.
		if(memoryPrefs.getInt("memoryExist_special_pageNumbers",1) == 1){
			findViewById(R.id.rel_nextPage).setOnClickListener( new HeaderNextPageClickListener(this));
			findViewById(R.id.rel_nextPage_f).setOnClickListener( new HeaderNextPageFooterClickListener(this));
			findViewById(R.id.rel_nextPage_f).setBackgroundResource(R.drawable.box_page2_backg_notselected);
			findViewById(R.id.rel_nextPage).setBackgroundResource(R.drawable.box_page2_backg_notselected);

			nextPage_f_tv.setTextColor(Color.parseColor("#aaaaaa"));
			nextPage_tv.setTextColor(Color.parseColor("#aaaaaa"));

		}
		else {
			findViewById(R.id.rel_nextPage).setOnClickListener( new HeaderNextToPageClickListener(this));
			findViewById(R.id.rel_nextPage_f).setOnClickListener( new HeaderNextToPageFooterClickListener(this));
			findViewById(R.id.rel_nextPage_f).setBackgroundResource(R.drawable.box_p2_selector);
			findViewById(R.id.rel_nextPage).setBackgroundResource(R.drawable.box_p2_selector);

			nextPage_f_tv.setTextColor(Color.parseColor("#000000"));
			nextPage_tv.setTextColor(Color.parseColor("#000000"));
		}

		// Without ads (ad-free or offline) the footer gets 8 px of bottom padding.
		if(Ac_Splash.isPremium(getApplicationContext())||NetUtil.getConnectivityStatus(getApplicationContext()) == NetUtil.TYPE_NOT_CONNECTED){
			findViewById(R.id.ll_foot_pages).setPadding(0, 0, 0, 8);
		}



		RelativeLayout updateLayout = (RelativeLayout) findViewById(R.id.rel_updatee);
		updateLayout.setOnClickListener(new UpdateClickListener(this));

		findViewById(R.id.rel_likess).setOnClickListener(new LikesClickListener(this));
		findViewById(R.id.rel_smallBack_likes).setOnClickListener(new LikesBackClickListener(this));
		TextView sortedText = (TextView) findViewById(R.id.tv_sortedd);
		sortedText.setTypeface(currentTypeface);


		findViewById(R.id.rel_searchSender).setOnClickListener(new SearchSenderClickListener(this));
		findViewById(R.id.rel_smallBack_searchh).setOnClickListener(new SearchBackClickListener(this));
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		searchInput.setOnEditorActionListener(new SearchEditorActionListener(this, searchInput));

		findViewById(R.id.rel_searchButtonn).setOnClickListener(new SearchButtonClickListener(this, searchInput));
		findViewById(R.id.rel_sendsms).setOnClickListener(new SendSmsClickListener(this));
		findViewById(R.id.rel_smallBack_newlikes).setOnClickListener(new NewLikesBackClickListener(this));

		TextView sortedText_newlikes = (TextView) findViewById(R.id.tv_sorted_newlike);
		sortedText_newlikes.setTypeface(currentTypeface);
		findViewById(R.id.rel_newlikes).setOnClickListener(new NewLikesClickListener(this));

		Spinner s = (Spinner) findViewById(R.id.spinner_cats);
		Typeface newPageTypeFace = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));
		// This list has an extra "all" entry at position 0, and its labels differ from
		// categoryNames, so spinner positions are not categoryNames indexes. Keys and values are
		// the same array.
		String[] postTypeValues = {"همه", "بدون دسته بندی مشخص","سایر موضوعات","خنده و سرگرمی","عاشقانه","جدید","احساسات","غمگین","روابط","زیبا","فلسفی و پندآموز","مذهبی","رفاقت و دوستی","شعر و ضرب المثل","ورزشی","تبریک و تسلیت","مناسبت ها","به زبان انگلیسی","به زبان های دیگر"};
		String[] postTypeKeys = postTypeValues;
		ArrayAdapter<String> dataAdapterPostType = new FontArrayAdapter(this, this, R.layout.box_sendsms, postTypeKeys, postTypeValues , newPageTypeFace);
		dataAdapterPostType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(dataAdapterPostType);
		// Selecting position 0 starts the screen on "all".
		s.setSelection(0);
		s.setOnItemSelectedListener(new CategorySelectedListener(this));

		findViewById(R.id.rel_smallBack_choosecats).setOnClickListener(new CategoriesBackClickListener(this));
		findViewById(R.id.rel_cats).setOnClickListener(new CategoriesClickListener(this));


	}

	private void searchMessages(String inputText) {

		// Empty input only shows a toast and starts no search task.
		if(inputText.equals("")){
			Toast.makeText(getApplicationContext(), "لطفا نام مورد نظر را وارد کنید", Toast.LENGTH_LONG).show();
		}else{
			if(Build.VERSION.SDK_INT<11) {
				SearchTask task = new SearchTask(this, inputText);
				task.execute();

			}else{
				SearchTask task = new SearchTask(this, inputText);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		}

	}

	public boolean shouldRefreshLikes() {
		boolean refresh = false;
		if(NetUtil.getConnectivityStatus(getApplicationContext()) != NetUtil.TYPE_NOT_CONNECTED){
			Calendar cal = Calendar.getInstance();
			int today = cal.get(Calendar.DAY_OF_YEAR);
			int hour = cal.get(Calendar.HOUR_OF_DAY);

			SharedPreferences t = getSharedPreferences("lastTime_checked", 0);
			// The stamp key uses the same reversed page number as the label, and the stored value
			// is "dayOfYear,hour". A refresh happens when the stamp differs from now, so at day 45
			// hour 13 a stored "45,13" blocks it until the hour changes. The default "0,0" never
			// matches because DAY_OF_YEAR starts at 1, so a page with no stamp always refreshes.
			// Ad-free users skip the stamp check but still need a connection.
			if(Ac_Splash.isPremium(getApplicationContext()) || ( !t.getString("lastTime_checked_special_likesNum_"+(memoryPrefs.getInt("memoryExist_special_pageNumbers",1) - currentPage+1), "0,0").equals(today+","+hour+""))){
				refresh = true;
			}
		}
		return refresh;
	}
	/**
	 * Each mode shows at most one of the search, categories, likes and new-likes bars. The page
	 * bars are visible only in "normal".
	 */
	final void setHeaderMode(String request) {

		if(request.equals("normal")){
			headerMain.setVisibility(View.VISIBLE);
			headPagesLayout.setVisibility(View.VISIBLE);
			footPagesLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			categoriesLayout.setVisibility(View.GONE);
			sortedLikeLayout.setVisibility(View.GONE);
			sortedNewLikeLayout.setVisibility(View.GONE);
		}else if(request.equals("none")){
			headerMain.setVisibility(View.GONE);
			headPagesLayout.setVisibility(View.GONE);
			footPagesLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
			categoriesLayout.setVisibility(View.GONE);
			sortedLikeLayout.setVisibility(View.GONE);
			sortedNewLikeLayout.setVisibility(View.GONE);
			// Only "none" touches ll_Header_sp, and no mode here makes it visible again.
			findViewById(R.id.ll_Header_sp).setVisibility(View.GONE);
		}else if(request.equals("likes")){
			headerMain.setVisibility(View.GONE);
			headPagesLayout.setVisibility(View.GONE);
			footPagesLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
			categoriesLayout.setVisibility(View.GONE);
			sortedLikeLayout.setVisibility(View.VISIBLE);
			sortedNewLikeLayout.setVisibility(View.GONE);
		}else if(request.equals("newlikes")){
			headerMain.setVisibility(View.GONE);
			headPagesLayout.setVisibility(View.GONE);
			footPagesLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
			categoriesLayout.setVisibility(View.GONE);
			sortedLikeLayout.setVisibility(View.GONE);
			sortedNewLikeLayout.setVisibility(View.VISIBLE);
		}else if(request.equals("search")){
			headerMain.setVisibility(View.GONE);
			headPagesLayout.setVisibility(View.GONE);
			footPagesLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			categoriesLayout.setVisibility(View.GONE);
			sortedLikeLayout.setVisibility(View.GONE);
			sortedNewLikeLayout.setVisibility(View.GONE);
		}else if(request.equals("categories")){
			headerMain.setVisibility(View.GONE);
			headPagesLayout.setVisibility(View.GONE);
			footPagesLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
			categoriesLayout.setVisibility(View.VISIBLE);
			sortedLikeLayout.setVisibility(View.GONE);
			sortedNewLikeLayout.setVisibility(View.GONE);
		}
		else{
			Log.e("nabayad", "nabayaaaaaaaaaaaad");
			headerMain.setVisibility(View.VISIBLE);
			headPagesLayout.setVisibility(View.VISIBLE);
			footPagesLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			categoriesLayout.setVisibility(View.GONE);
			sortedLikeLayout.setVisibility(View.GONE);
			sortedNewLikeLayout.setVisibility(View.GONE);
		}
	}
}
