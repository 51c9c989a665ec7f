/*
 * Shows the special messages fetched from the server, keeps them as JSON pages in the app's files,
 * and lists one page at a time. onCreate starts InitTask2, which builds the screen and asks the
 * server for the message count. DownloadTask then fetches whatever is missing into
 * special_page<n>.json files, and the "memoryExist" preferences record the page count, last page
 * size and total. PageLoadTask reads one page and its like counts before MessageAdapter lists it.
 * Each message's star, delete and read state is a flag string in "smsProperties", and every view
 * is rebuilt from allMessages by filtering on those flags. Likes wait in "updates" until SyncTask
 * sends them when the user leaves the screen.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

	/**
	 * Gets its header view in InitTask2 before the first adapter is set; after that the adapter is
	 * replaced on every change of view (normal, filters, likes, search, category).
	 */
	ListView messageList ;

	/**
	 * Holds memoryExist_special_pageNumbers (the highest stored page, read as 1 when absent),
	 * memoryExist_special_total (messages stored across all pages) and
	 * memoryExist_special_lastPageSize. DownloadTask writes all three in one commit after each
	 * page save, so they match the files.
	 */
	SharedPreferences memoryPrefs;
	/**
	 * Maps each message id such as "sp_12" to a flag string, read as "f0_d0_n1_r0" when absent.
	 * The star button flips f, the delete button flips d and the read button flips r, each between
	 * 0 and 1.
	 */
	SharedPreferences smsPrefs;

	ImageView topLeftArrowImage;
	TextView titleText  ;
	/**
	 * Array of the page most recently parsed by loadMessagesFromFile; the rows built from it go
	 * into allMessages.
	 */
	JSONArray specialMessagesJson ;
	SlidingMenu slidingMenu ;

	RelativeLayout sidePanel;

	RelativeLayout topLeftArrowLayout;
	RelativeLayout starTopLayout;
	RelativeLayout readTopLayout;
	RelativeLayout garbageTopLayout;

	/**
	 * Rows of the page in view, each a map with the keys sid, name, subject and message. The show*
	 * methods, showByCount and PageLoadTask all read from it.
	 */
	ArrayList<HashMap<String,String>> allMessages = new ArrayList<HashMap<String,String>>();
	Helper pageState = new Helper();
	/**
	 * These four lists run in parallel: one index refers to one message in all of them, and
	 * MessageAdapter removes from all four at once when a row leaves its list.
	 */
	ArrayList<String> messageBodies;
	ArrayList<String> messageSids ;
	ArrayList<String> messageNames ;
	ArrayList<String> messageSubjects ;
	boolean isLoading = false;

	/**
	 * Message count reported by the server. InitTask2 sets it to -1 when offline or when the reply
	 * did not report success.
	 */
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

	/**
	 * Message id to like count, filled by PageLoadTask through putAll, so counts of pages seen
	 * earlier in the visit remain. SaveLikesTask stores it when the user leaves.
	 */
	HashMap likesMap;
	/**
	 * Message id to likes gained since the counts saved on an earlier visit. A value may be zero
	 * or negative; only positive values are shown or listed.
	 */
	HashMap newLikesMap;

	boolean isFirstLoad = true;

	/**
	 * Base text of the title; MessageAdapter.showTitle appends the count of listed messages in
	 * parentheses.
	 */
	String pageTitle = "پیامک های ارسالی شما";

	boolean isRefreshing = false;
	boolean isCancelled = false;

	int pageTimeoutMs = 2000;
	/**
	 * Number of messages per stored page. onCreate overwrites it with Ac_Splash.getDownloadLimit
	 * before any task reads it.
	 */
	int pageSize = 200;
	/**
	 * Internal page index: 1 is the oldest stored page and memoryExist_special_pageNumbers the
	 * newest. The page bars show pageNumbers - currentPage + 1, so the newest page appears as 1.
	 */
	int currentPage = 1;
	boolean isCategoriesShown = false;



	/**
	 * Indexed by the numeric subject stored with each message. MessageAdapter uses it to show a
	 * row's subject and SearchTask to title a category list.
	 */
	String[] categoryNames;
	/**
	 * isLikesShown, isSearchInputShown, isNewLikesShown and isCategoriesShown tell onBackPressed
	 * which bar is open. Each is set by its click listener and cleared by the back step.
	 */
	boolean isLikesShown = false;



	boolean isSearchInputShown = false;
	RelativeLayout sortedLikeLayout;

	LinearLayout footPagesLayout;

	LinearLayout headPagesLayout;

	RelativeLayout sortedNewLikeLayout;

	boolean isNewLikesShown = false;

	/**
	 * Kept current by SearchTextWatcher after every edit; the search button and the keyboard's
	 * action read it.
	 */
	String searchQuery = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_page2);

		// Positions 0 to 17 are the subject values found in messages. The spinner in
		// setupFooterAndSearch puts "all" first, so spinner position p means subject p - 1.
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

		// Must be set before InitTask2 runs, because DownloadTask splits pages by this size.
		pageSize = Ac_Splash.getDownloadLimit(getApplicationContext());

		//ads
		if(Ac_Splash.isPremium(getApplicationContext())) Adad.setDisabled(true);

		// Both preference files are opened before the tasks start; InitTask2.onPostExecute and
		// every later step read them.
		memoryPrefs = getSharedPreferences("memoryExist", Context.MODE_PRIVATE);
		smsPrefs = getSharedPreferences("smsProperties", Context.MODE_PRIVATE);

		likesMap = new HashMap();
		newLikesMap = new HashMap();
		// executeOnExecutor exists only from Honeycomb on, so older systems use execute. The
		// thread pool lets this task run beside the other AsyncTasks instead of queueing behind
		// them on the default serial executor. The same choice recurs for every task in this
		// class.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			InitTask2 task = new InitTask2(this);
			task.execute();
		}else{
			InitTask2 task = new InitTask2(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}


	}
	/**
	 * Builds the download dialog and starts DownloadTask, which shows the dialog in onPreExecute
	 * and dismisses it at the end. totalMessages must already hold a server count: InitTask2 sets
	 * it before calling here, and from UpdateClickListener it is the count from the last check,
	 * which DownloadTask refreshes.
	 */
	protected void startDownload() {
		// Without a stored value the count defaults to 0. With totalMessages 500 and
		// nothing stored, the dialog announces 500.
		downloadedCount = memoryPrefs.getInt("memoryExist_special_total",0);
		lastPageSize = memoryPrefs.getInt("memoryExist_special_lastPageSize",0);


		loadingDialog = new ProgressDialog(this) ;
		loadingDialog.setMessage("Downloading " + (totalMessages - downloadedCount) + " SMS");
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL) ;
		// Not cancelable, so the dialog stays until DownloadTask.onPostExecute dismisses it.
		loadingDialog.setCancelable(false);

		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			DownloadTask task = new DownloadTask(this);
			task.execute();
		}else{
			DownloadTask task = new DownloadTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Reads the newest stored page into allMessages. It adds "sp_" to each sid and puts a label
	 * before the sender's name, or uses a no-name text when the name is empty. exceptionOccured
	 * starts true and is set to false on any failure, so it stays true only when reading
	 * succeeded. On failure allMessages keeps its earlier rows.
	 */
	final void loadMessagesFromFile() {
		String result = null;
		boolean exceptionOccured = true ;

		BufferedReader br = null;

		// Same page index that readPage and DownloadTask use; PageLoadTask calls this only when
		// currentPage equals it.
		int pageNumber = memoryPrefs.getInt("memoryExist_special_pageNumbers",1);
		try {
			br = new BufferedReader(new FileReader(new File(getFilesDir() + File.separator + "special_page"+ pageNumber +".json")));

		}catch (FileNotFoundException e) {
			e.printStackTrace();
			exceptionOccured = false;
		}


		StringBuilder sb = new StringBuilder("");

		// When the file could not be opened, br is null and readLine throws. The generic catch
		// takes that, so a missing file also ends with the flag false.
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
			// A JSONException midway leaves the rows built before it in this new list.
			allMessages = new ArrayList<HashMap<String,String>>();
			JSONObject tmp;
			try {
				tmp = new JSONObject(result);
				specialMessagesJson = tmp.getJSONArray("specialMessages");
				for(int i=0; i<specialMessagesJson.length(); i++){
					JSONObject tmp2 = specialMessagesJson.getJSONObject(i);
					HashMap<String, String> message = new HashMap<String,String>();
					// Every key in smsProperties and in the like maps carries the "sp_" prefix;
					// rawId strips it again for the server and for the "updates" keys.
					message.put("sid", "sp_" + tmp2.getString("sid"));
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




	/**
	 * Writes one page under the "specialMessages" key, the key both readers expect, replacing the
	 * whole file. An IOException is only printed; DownloadTask still records the page in
	 * memoryPrefs afterwards.
	 */
	final void saveMessagesToFile(JSONArray messageArray, int pageNumber) {

		JSONObject finalJsonForFile = new JSONObject();
		try {
			finalJsonForFile.put("specialMessages", messageArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getFilesDir() + File.separator + "special_page"+pageNumber+".json")));
			bw.write(finalJsonForFile.toString());
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}




	/**
	 * The menu logo and the menu key (onMenuOpened) both toggle this menu, and onBackPressed
	 * closes it before anything else.
	 */
	final void setupSlidingMenu() {
		slidingMenu = new SlidingMenuBuilder(this).build();

		// Events
		ImageView menuLogo = (ImageView) findViewById(R.id.menuLogo);
		menuLogo.setOnClickListener(new MenuLogoClickListener2(this));

	}

	/**
	 * The layouts are looked up before createSlideAnimations runs, because each animation's end
	 * listener is built around one of these layouts. Creating the animations first would give
	 * their listeners null views.
	 */
	final void setupTopBarListeners() {
		// Find views
		topLeftArrowLayout = (RelativeLayout) findViewById(R.id.rel_topLeftArrow);
		topLeftArrowImage = (ImageView) findViewById(R.id.img_topLeftArrow);
		starTopLayout = (RelativeLayout) findViewById(R.id.rel_starTop);
		garbageTopLayout = (RelativeLayout) findViewById(R.id.rel_garbageTop);
		readTopLayout = (RelativeLayout) findViewById(R.id.rel_readTop);

		createSlideAnimations();

		topLeftArrowLayout.setOnClickListener(new TopLeftArrowClickListener(this));

		starTopLayout.setOnClickListener(new FilterClickListener2(this, "stared"));

		garbageTopLayout.setOnClickListener(new FilterClickListener2(this, "deleted"));
		readTopLayout.setOnClickListener(new FilterClickListener2(this, "read"));
	}

	/**
	 * Slide-in animations move a filter button from one parent width to the left (-1.0) into place
	 * over 400 ms; slide-out animations do the reverse. Each one's end listener sets its button
	 * VISIBLE or GONE.
	 */
	private void createSlideAnimations() {
		slideInRightAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideInRightAnim.setDuration(400);
		slideInRightAnim.setAnimationListener(new Page2.SlideEndListener(starTopLayout, View.VISIBLE));

		slideInCategoriesAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideInCategoriesAnim.setDuration(400);
		slideInCategoriesAnim.setAnimationListener(new Page2.SlideEndListener(garbageTopLayout, View.VISIBLE));

		slideInLikesAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideInLikesAnim.setDuration(400);
		slideInLikesAnim.setAnimationListener(new Page2.SlideEndListener(readTopLayout, View.VISIBLE));


		slideOutRightAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideOutRightAnim.setDuration(400);
		slideOutRightAnim.setAnimationListener(new Page2.SlideEndListener(starTopLayout, View.GONE));

		slideOutCategoriesAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideOutCategoriesAnim.setDuration(400);
		slideOutCategoriesAnim.setAnimationListener(new Page2.SlideEndListener(garbageTopLayout, View.GONE));

		slideOutLikesAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideOutLikesAnim.setDuration(400);
		slideOutLikesAnim.setAnimationListener(new Page2.SlideEndListener(readTopLayout, View.GONE));

	}

	/**
	 * Lists messages that are neither read nor deleted, and a message with no stored flags counts
	 * as both. For example "f1_d0_n1_r0" (starred, unread) is kept, while "f0_d0_n1_r1" is left
	 * out as read. The rule matches MessageAdapter.belongs for mode "normal", so a row leaves this
	 * list as soon as it is marked read or deleted.
	 */
	public void showNormalMessages() {
		// Create new message list
		messageBodies = new ArrayList<String>();
		messageSids = new ArrayList<String>();
		messageNames = new ArrayList<String>();
		messageSubjects = new ArrayList<String>();
		for (int i=0; i<allMessages.size(); i++) {
			String tmp = smsPrefs.getString(allMessages.get(i).get("sid"), "f0_d0_n1_r0");
			if (tmp.contains("r0") && tmp.contains("d0")==true) {
				messageBodies.add(allMessages.get(i).get("message"));
				messageSids.add(allMessages.get(i).get("sid"));
				messageNames.add(allMessages.get(i).get("name"));
				messageSubjects.add(allMessages.get(i).get("subject"));
			}
		}
	}

	/**
	 * Lists every message with d1, whatever its star or read flag. This matches the "deleted" mode
	 * in MessageAdapter.belongs, so restoring a row removes it from the list.
	 */
	public void showDeletedMessages() {

		// Create new message list
		messageBodies = new ArrayList<String>();
		messageSids = new ArrayList<String>();
		messageNames = new ArrayList<String>();
		messageSubjects = new ArrayList<String>() ;
		for (int i=0; i<allMessages.size(); i++) {
			String tmp = smsPrefs.getString(allMessages.get(i).get("sid"), "f0_d0_n1_r0");
			if (tmp.contains("d1")) {
				messageBodies.add(allMessages.get(i).get("message"));
				messageSids.add(allMessages.get(i).get("sid"));
				messageNames.add(allMessages.get(i).get("name"));
				messageSubjects.add(allMessages.get(i).get("subject"));
			}
		}


	}

	/**
	 * Lists starred messages that are not deleted, matching the "stared" mode in
	 * MessageAdapter.belongs.
	 */
	public void showStarredMessages() {
		// Create new message list
		messageBodies = new ArrayList<String>();
		messageSids = new ArrayList<String>();
		messageNames = new ArrayList<String>();
		messageSubjects = new ArrayList<String>();
		for (int i=0; i<allMessages.size(); i++) {
			String tmp = smsPrefs.getString(allMessages.get(i).get("sid"), "f0_d0_n1_r0");
			if (tmp.contains("f1") && tmp.contains("d0")) {
				messageBodies.add(allMessages.get(i).get("message"));
				messageSids.add(allMessages.get(i).get("sid"));
				messageNames.add(allMessages.get(i).get("name"));
				messageSubjects.add(allMessages.get(i).get("subject"));
			}
		}
	}

	/**
	 * Lists read messages that are not deleted, matching the "read" mode in
	 * MessageAdapter.belongs.
	 */
	public void showReadMessages() {
		// Create new message list
		messageBodies = new ArrayList<String>();
		messageSids = new ArrayList<String>();
		messageNames = new ArrayList<String>();
		messageSubjects = new ArrayList<String>();
		for (int i=0; i<allMessages.size(); i++) {
			String tmp = smsPrefs.getString(allMessages.get(i).get("sid"), "f0_d0_n1_r0");
			if (tmp.contains("r1") && tmp.contains("d0") ) {
				messageBodies.add(allMessages.get(i).get("message"));
				messageSids.add(allMessages.get(i).get("sid"));
				messageNames.add(allMessages.get(i).get("name"));
				messageSubjects.add(allMessages.get(i).get("subject"));
			}
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Toggles the sliding menu in place of the options menu.
		slidingMenu.toggle();
		return false;
	}

	@Override
	public void onBackPressed() {
		// Each press undoes one layer, in this order: the sliding menu, the filter side panel,
		// search, new likes, categories, likes. Only when none of them is open does the screen
		// close, save like counts and send pending likes.
		if(slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
		}else{
			if(sidePanel.getVisibility()==View.VISIBLE){
				// Slides the side panel up by one parent height (y from 0 to -1) over 300 ms after
				// a 100 ms delay. When the slide ends, BackPanelEndListener hides the panel and
				// relists normal messages.
				TranslateAnimation hideSidePanel = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f ,
						Animation.RELATIVE_TO_PARENT, 0.0f , Animation.RELATIVE_TO_SELF, 0.0f , Animation.RELATIVE_TO_PARENT, -1.0f);
				hideSidePanel.setDuration(300);
				hideSidePanel.setStartOffset(100);
				hideSidePanel.setAnimationListener(new BackPanelEndListener(this));
				sidePanel.startAnimation(hideSidePanel);

			}
			else if(isSearchInputShown){
				isSearchInputShown=false;
				// Reloading the current page replaces the search results with that page's normal
				// list; setHeaderMode then brings the main header and page bars back.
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
				// The likes view only sorted rows of the page already in allMessages, so the
				// normal list is rebuilt from them without reading the file again.
				isFirstLoad=true;
				isLikesShown = false;

				progressDialog.setCancelable(true);
				progressDialog.show();

				// Rebuild the list of unread, not deleted messages
				showNormalMessages();

				progressDialog.dismiss();

				setHeaderMode("normal");
				messageList.setAdapter(new MessageAdapter(getApplicationContext(), messageBodies, messageSids, messageNames, messageSubjects, this, "normal",titleText,pageTitle,likesMap,newLikesMap));

				if(Ac_Splash.needsTextFix(getApplicationContext()))
					titleText.setText(TextFixer.fix(pageTitle + " (" + Helper.number2farsi(messageBodies.size()) + ")"));
				else
					titleText.setText(pageTitle + " (" + Helper.number2farsi(messageBodies.size()) + ")");
			}

			else{

				// Closes the activity first; the two tasks below keep running on their own
				// threads, and each task reads only the page's fields and preferences.
				super.onBackPressed();

				overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

				// Counts are saved only when some were loaded, so an empty map never overwrites
				// the counts kept from an earlier visit.
				if(likesMap.size()>0){
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
						SaveLikesTask task = new SaveLikesTask(this);
						task.execute();
					}else{
						SaveLikesTask task = new SaveLikesTask(this);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}

				// Without a connection the pending likes stay in "updates" and are sent on a later
				// exit.
				if(NetUtil.isConnected(getApplicationContext())){
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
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

	/**
	 * Inflated without a parent; InitTask2 adds it as the list's header before any adapter is set.
	 */
	final View createHeaderView() {

		View view = getLayoutInflater().inflate(R.layout.box_page2_header_sp, null);

		return view;
	}

	public void loadPage(int pageNum){
		// Set before PageLoadTask starts, because the task reads currentPage on its own thread.
		currentPage = pageNum;

		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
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

		// Internal page 1 is the oldest page and the last in shown order, so the next button is
		// grayed. Its listener has no fixed page, so a click takes currentPage (1) and shows the
		// last-page toast. On any other page the listener carries pageNum.
		if(pageNum == 1){
			findViewById(R.id.rel_nextPage).setOnClickListener( new NextPageClickListener(this));
			findViewById(R.id.rel_nextPage_f).setOnClickListener( new NextPageClickListener(this));
			findViewById(R.id.rel_nextPage_f).setBackgroundResource(R.drawable.box_page2_backg_notselected);
			findViewById(R.id.rel_nextPage).setBackgroundResource(R.drawable.box_page2_backg_notselected);

			nextPage_f_tv.setTextColor(Color.parseColor("#aaaaaa"));
			nextPage_tv.setTextColor(Color.parseColor("#aaaaaa"));

		}
		else {
			findViewById(R.id.rel_nextPage).setOnClickListener( new NextPageClickListener(this, pageNum));
			findViewById(R.id.rel_nextPage_f).setOnClickListener( new NextPageClickListener(this, pageNum));
			findViewById(R.id.rel_nextPage_f).setBackgroundResource(R.drawable.box_p2_selector);
			findViewById(R.id.rel_nextPage).setBackgroundResource(R.drawable.box_p2_selector);

			nextPage_f_tv.setTextColor(Color.parseColor("#000000"));
			nextPage_tv.setTextColor(Color.parseColor("#000000"));
		}
		// On the newest page the previous button is grayed in the same way; PrePageClickListener
		// compares against the same stored page count.
		if(memoryPrefs.getInt("memoryExist_special_pageNumbers",1) == pageNum){
			findViewById(R.id.rel_prePage).setOnClickListener( new PrePageClickListener(this));
			findViewById(R.id.rel_prePage_f).setOnClickListener( new PrePageClickListener(this));
			findViewById(R.id.rel_prePage_f).setBackgroundResource(R.drawable.box_page2_backg_notselected);
			findViewById(R.id.rel_prePage).setBackgroundResource(R.drawable.box_page2_backg_notselected);

			prePage_f_tv.setTextColor(Color.parseColor("#aaaaaa"));
			prePage_tv.setTextColor(Color.parseColor("#aaaaaa"));

		}
		else {
			findViewById(R.id.rel_prePage).setOnClickListener( new PrePageClickListener(this, pageNum));
			findViewById(R.id.rel_prePage_f).setOnClickListener( new PrePageClickListener(this, pageNum));
			findViewById(R.id.rel_prePage_f).setBackgroundResource(R.drawable.box_p2_selector);
			findViewById(R.id.rel_prePage).setBackgroundResource(R.drawable.box_p2_selector);

			prePage_f_tv.setTextColor(Color.parseColor("#000000"));
			prePage_tv.setTextColor(Color.parseColor("#000000"));
		}


		// The shown number counts from the newest page. With 3 stored pages, internal page 3 shows
		// 1 and internal page 1 shows 3.
		pageNumber_f_tv.setText(Helper.number2farsi(memoryPrefs.getInt("memoryExist_special_pageNumbers",1) - pageNum + 1));
		pageNumber_tv.setText(Helper.number2farsi(memoryPrefs.getInt("memoryExist_special_pageNumbers",1) - pageNum + 1));



	}


	/**
	 * Looks up the bars that setHeaderMode toggles, so it must run before any setHeaderMode call;
	 * InitTask2.onPreExecute ensures that order. It sets both page bars (header and footer copies)
	 * for the newest page, and loadPage resets them later.
	 */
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


		// The shown page starts at 1, the newest, so previous always starts grayed; next is grayed
		// only when a single page is stored.
		findViewById(R.id.rel_prePage).setOnClickListener( new PrePageClickListener(this));
		findViewById(R.id.rel_prePage_f).setOnClickListener( new PrePageClickListener(this));
		findViewById(R.id.rel_prePage_f).setBackgroundResource(R.drawable.box_page2_backg_notselected);
		findViewById(R.id.rel_prePage).setBackgroundResource(R.drawable.box_page2_backg_notselected);

		if(memoryPrefs.getInt("memoryExist_special_pageNumbers",1) == 1){
			findViewById(R.id.rel_nextPage).setOnClickListener( new NextPageClickListener(this));
			findViewById(R.id.rel_nextPage_f).setOnClickListener( new NextPageClickListener(this));
			findViewById(R.id.rel_nextPage_f).setBackgroundResource(R.drawable.box_page2_backg_notselected);
			findViewById(R.id.rel_nextPage).setBackgroundResource(R.drawable.box_page2_backg_notselected);

			nextPage_f_tv.setTextColor(Color.parseColor("#aaaaaa"));
			nextPage_tv.setTextColor(Color.parseColor("#aaaaaa"));

		}
		else {
			findViewById(R.id.rel_nextPage).setOnClickListener( new NextPageClickListener(this));
			findViewById(R.id.rel_nextPage_f).setOnClickListener( new NextPageClickListener(this));
			findViewById(R.id.rel_nextPage_f).setBackgroundResource(R.drawable.box_p2_selector);
			findViewById(R.id.rel_nextPage).setBackgroundResource(R.drawable.box_p2_selector);

			nextPage_f_tv.setTextColor(Color.parseColor("#000000"));
			nextPage_tv.setTextColor(Color.parseColor("#000000"));
		}

		// Adds 8 pixels of bottom padding to the footer page bar when the app is premium or there
		// is no connection.
		if(Ac_Splash.isPremium(getApplicationContext())||NetUtil.getConnectivityStatus(getApplicationContext()) == NetUtil.TYPE_NOT_CONNECTED){
			findViewById(R.id.ll_foot_pages).setPadding(0, 0, 0, 8);
		}



		RelativeLayout updateLayout = (RelativeLayout) findViewById(R.id.rel_updatee);
		updateLayout.setOnClickListener(new UpdateClickListener(this));

		findViewById(R.id.rel_likess).setOnClickListener(new LikesClickListener(this));
		// The back buttons of every bar call onBackPressed, so they undo the same layer the back
		// key would.
		findViewById(R.id.rel_smallBack_likes).setOnClickListener(new BackStepClickListener(this));
		TextView sortedText = (TextView) findViewById(R.id.tv_sortedd);
		sortedText.setTypeface(currentTypeface);


		findViewById(R.id.rel_searchSender).setOnClickListener(new SearchSenderClickListener(this));
		findViewById(R.id.rel_smallBack_searchh).setOnClickListener(new BackStepClickListener(this));
		// The watcher only stores the text; searching starts from the search button or the
		// keyboard's action.
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		searchInput.setOnEditorActionListener(new SearchButtonClickListener(this, searchInput));

		findViewById(R.id.rel_searchButtonn).setOnClickListener(new SearchButtonClickListener(this, searchInput));
		findViewById(R.id.rel_sendsms).setOnClickListener(new SendSmsClickListener(this));
		findViewById(R.id.rel_smallBack_newlikes).setOnClickListener(new BackStepClickListener(this));

		TextView sortedText_newlikes = (TextView) findViewById(R.id.tv_sorted_newlike);
		sortedText_newlikes.setTypeface(currentTypeface);
		findViewById(R.id.rel_newlikes).setOnClickListener(new NewLikesClickListener(this));

		Spinner s = (Spinner) findViewById(R.id.spinner_cats);
		Typeface newPageTypeFace = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));
		// Nineteen entries: "all" first, then the subjects in categoryNames order, with keys equal
		// to the shown texts.
		String[] postTypeValues = {"همه", "بدون دسته بندی مشخص","سایر موضوعات","خنده و سرگرمی","عاشقانه","جدید","احساسات","غمگین","روابط","زیبا","فلسفی و پندآموز","مذهبی","رفاقت و دوستی","شعر و ضرب المثل","ورزشی","تبریک و تسلیت","مناسبت ها","به زبان انگلیسی","به زبان های دیگر"};
		String[] postTypeKeys = postTypeValues;
		ArrayAdapter<String> dataAdapterPostType = new FontArrayAdapter(this, this, R.layout.box_sendsms, postTypeKeys, postTypeValues , newPageTypeFace);
		dataAdapterPostType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(dataAdapterPostType);
		s.setSelection(0);
		// The listener ignores selections while the categories bar is hidden, so the selection
		// made by setSelection(0) here starts nothing.
		s.setOnItemSelectedListener(new CategorySelectedListener(this));

		findViewById(R.id.rel_smallBack_choosecats).setOnClickListener(new BackStepClickListener(this));
		findViewById(R.id.rel_cats).setOnClickListener(new CategoriesClickListener(this));


	}

	/**
	 * The caller trims the text first. An empty query shows a toast; any other query starts a name
	 * search over all stored pages.
	 */
	private void searchMessages(String inputText) {

		if(inputText.equals("")){
			Toast.makeText(getApplicationContext(), "لطفا نام مورد نظر را وارد کنید", Toast.LENGTH_LONG).show();
		}else{
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
				SearchTask task = new SearchTask(this, inputText);
				task.execute();

			}else{
				SearchTask task = new SearchTask(this, inputText);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		}

	}

	/**
	 * Refreshes when the app is premium, or when the stamp kept for the shown page (by its
	 * displayed number) is not today's day and hour. For example, after a check at day 40, hour 9,
	 * the stamp is "40,9": at 9:50 nothing is fetched, and at 10:05 the stamp "40,10" differs, so
	 * counts are fetched. Offline it never refreshes.
	 */
	public boolean shouldRefreshLikes() {
		boolean refresh = false;
		if(NetUtil.getConnectivityStatus(getApplicationContext()) != NetUtil.TYPE_NOT_CONNECTED){
			Calendar cal = Calendar.getInstance();
			int today = cal.get(Calendar.DAY_OF_YEAR);
			int hour = cal.get(Calendar.HOUR_OF_DAY);

			SharedPreferences t = getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE);
			if(Ac_Splash.isPremium(getApplicationContext()) || ( !t.getString("lastTime_checked_special_likesNum_"+(memoryPrefs.getInt("memoryExist_special_pageNumbers",1) - currentPage+1), "0,0").equals(today+","+hour+""))){
				refresh = true;
			}
		}
		return refresh;
	}
	final void setHeaderMode(String request) {

		// In each known mode exactly one bar layout is visible. "normal" shows the main header
		// with both page bars; the other modes hide those and show their own bar.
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
			// "none" also hides ll_Header_sp, which no branch here makes visible again.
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
			// An unknown request is logged and falls back to the "normal" layout.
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


	/** The stored page n ("specialMessages" of special_page<n>.json), or an empty array. */
	final JSONArray readPage(int n) {
		try {
			// The "\A" delimiter matches only at the start of input, so next() returns the whole
			// file. An empty file gives "", which fails to parse. A missing file, unreadable text
			// or a missing key all end in the catch and return an empty array.
			java.util.Scanner scanner = new java.util.Scanner(new File(getFilesDir(), "special_page" + n + ".json"), "UTF-8").useDelimiter("\\A");
			String text = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			return new JSONObject(text).getJSONArray("specialMessages");
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/** Rows of a stored page, made as loadMessagesFromFile makes them. */
	static ArrayList<HashMap<String,String>> toMessages(JSONArray array) {
		// The opt getters turn a missing field into "", where loadMessagesFromFile would throw.
		// The sid prefix and name rule match that method, so rows from both agree.
		ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			HashMap<String, String> message = new HashMap<String,String>();
			message.put("sid", "sp_" + item.optString("sid"));
			message.put("name", item.optString("name").equals("") ? "بدون نام" : "ارسال کننده : " + item.optString("name"));
			message.put("subject", item.optString("subject"));
			message.put("message", item.optString("message"));
			rows.add(message);
		}
		return rows;
	}

	/** The message lists from the given rows, leaving out the deleted ones. */
	final void listRows(ArrayList<HashMap<String,String>> rows) {
		// Keeps every row that is not deleted, whatever its star or read flag, in the order given,
		// so the order set by showByCount survives.
		messageBodies = new ArrayList<String>();
		messageSids = new ArrayList<String>();
		messageNames = new ArrayList<String>();
		messageSubjects = new ArrayList<String>();
		for (HashMap<String,String> row : rows) {
			if (smsPrefs.getString(row.get("sid"), "f0_d0_n1_r0").contains("d0")) {
				messageBodies.add(row.get("message"));
				messageSids.add(row.get("sid"));
				messageNames.add(row.get("name"));
				messageSubjects.add(row.get("subject"));
			}
		}
	}

	/** Shows the message lists in the given mode, with their count in the title. */
	final void showList(String mode, String title) {
		// The adapter holds these same list objects, so its removals when a flag changes also
		// shorten these fields.
		messageList.setAdapter(new MessageAdapter(getApplicationContext(), messageBodies, messageSids, messageNames, messageSubjects, this, mode, titleText, title, likesMap, newLikesMap));
		MessageAdapter.showTitle(titleText, title, messageBodies.size());
	}

	/** This page's messages, most counted first; with onlyCounted, those with a count above 0 only. */
	final void showByCount(final HashMap counts, boolean onlyCounted, String mode, String title) {
		// With counts {a: 5, b: 0, c: 9}, the order is c, a, b; with onlyCounted only c and a
		// remain. Collections.sort is stable, so rows with equal counts keep their page order.
		ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>();
		for (HashMap<String,String> row : allMessages) {
			if (!onlyCounted || count(counts, row.get("sid")) > 0) rows.add(row);
		}
		java.util.Collections.sort(rows, new java.util.Comparator<HashMap<String,String>>() {
			@Override
			public int compare(HashMap<String,String> a, HashMap<String,String> b) {
				return count(counts, b.get("sid")) - count(counts, a.get("sid"));
			}
		});
		listRows(rows);
		showList(mode, title);
	}

	static int count(HashMap counts, String id) {
		// A missing id counts as 0. Stored values must be Integer, or the cast fails.
		return counts.containsKey(id) ? (Integer) counts.get(id) : 0;
	}

	static String rawId(String id) {
		// "sp_12" becomes "12"; an id without the prefix is returned unchanged.
		return id.startsWith("sp_") ? id.substring(3) : id;
	}

	/** Like (star) counts of the given rows from the server, keyed as the rows are; null when it could not be read. */
	static HashMap fetchLikes(android.content.Context context, java.util.List<String> ids) {
		StringBuilder raw = new StringBuilder();
		// The ids "sp_12" and "sp_15" are sent as "12,15".
		for (String id : ids) raw.append(raw.length() > 0 ? "," : "").append(rawId(id));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ids", raw.toString());
		JSONObject json = JSONParser.get("http://apps-host.example/apps/smsbank/likes/get_likes.php", params, false, context);
		// Any failed or unsuccessful reply yields null; PageLoadTask then falls back to the saved
		// counts.
		if (json == null || json.optInt("success") != 1) return null;
		JSONObject likes = json.optJSONObject("likes");
		HashMap counts = new HashMap();
		// Counts are keyed by the prefixed ids, the same keys as allMessages and likesMap. An id
		// the server omits, or a reply without a likes object, counts as 0.
		for (String id : ids) counts.put(id, likes == null ? 0 : likes.optInt(rawId(id), 0));
		return counts;
	}

	/** Keeps like counts ("likesNum_<id>" in "updates") for the next visits. */
	static void saveLikeCounts(android.content.Context context, HashMap counts) {
		SharedPreferences.Editor editor = context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit();
		// The keys drop the prefix, for example "likesNum_12"; PageLoadTask reads them back both
		// as new-likes baselines and as offline counts.
		for (Object id : counts.keySet()) editor.putInt("likesNum_" + rawId((String) id), (Integer) counts.get(id));
		editor.commit();
	}

	/** Sends the likes given (like_<id> = 1) and taken back (-1) that wait in "updates", and forgets them once sent. */
	static void sendPendingLikes(android.content.Context context) {
		SharedPreferences prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
		StringBuilder like = new StringBuilder();
		StringBuilder unlike = new StringBuilder();
		HashMap<String, Integer> sent = new HashMap<String, Integer>();
		// Each "like_<id>" entry holds the net change not yet sent. With like_12 = 1 and like_15 =
		// -1 the request carries like "12" and unlike "15". Other keys in "updates", such as
		// likesNum_ entries, are skipped.
		for (java.util.Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (!entry.getKey().startsWith("like_")) continue;
			int change = (Integer) entry.getValue();
			StringBuilder list = change > 0 ? like : unlike;
			list.append(list.length() > 0 ? "," : "").append(entry.getKey().substring(5));
			sent.put(entry.getKey(), change);
		}
		// Nothing pending means no request is made.
		if (sent.isEmpty()) return;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("like", like.toString());
		params.put("unlike", unlike.toString());
		JSONObject json = JSONParser.post("http://apps-host.example/apps/smsbank/likes/create_likes.php", params, context);
		// After a failed request the entries stay for the next attempt.
		if (json == null || json.optInt("success") != 1) return;
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : sent.keySet()) {
			// A key is removed only when its value still equals what was sent. A star toggled
			// while the request was out changes the value, so that newer change stays pending.
			if (prefs.getInt(key, 0) == sent.get(key)) editor.remove(key);
		}
		editor.commit();
	}

	/** Sets up the screen, then downloads what the server has beyond the stored pages, or shows the last page. */
	static class InitTask2 extends AsyncTask<Void, Void, Integer> {
		final Page2_Special page;

		InitTask2(Page2_Special page) {
			this.page = page;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the count request. setupFooterAndSearch must run here
			// because onPostExecute calls setHeaderMode, which needs the bar fields it sets.
			page.titleText = (TextView) page.findViewById(R.id.tv_title);
			page.titleText.setTypeface(Typeface.createFromAsset(page.getAssets(), Ac_Splash.getFontAsset(page)), Typeface.BOLD);
			page.titleText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, Ac_Splash.getFontSize(page));
			page.messageList = (ListView) page.findViewById(R.id.listview_messages);
			page.sidePanel = (RelativeLayout) page.findViewById(R.id.rel_sortedLayer);
			page.messageList.addHeaderView(page.createHeaderView());
			page.setupSlidingMenu();
			page.setupTopBarListeners();
			page.setupFooterAndSearch();
			page.progressDialog = new ProgressDialog(page);
			page.progressDialog.setMessage("لطفا صبر کنید");
			page.progressDialog.setCancelable(false);
			page.progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			// -1 means the count is unknown; onPostExecute then never downloads.
			if (!NetUtil.isConnected(page.getApplicationContext())) return -1;
			JSONObject json = JSONParser.get("http://apps-host.example/apps/smsbank/special/get_count.php", null, false, page.getApplicationContext());
			return json == null || json.optInt("success") != 1 ? -1 : json.optInt("count");
		}

		@Override
		protected void onPostExecute(Integer count) {
			page.progressDialog.dismiss();
			page.totalMessages = count;
			int stored = page.memoryPrefs.getInt("memoryExist_special_total", 0);
			// With a server count of 500 and 350 stored, the download starts. With -1 or an equal
			// count and something stored, the newest page is shown. With nothing stored at all,
			// the bars are hidden and the title shows 0.
			if (count > stored) {
				page.setHeaderMode("normal");
				page.startDownload();
			} else if (stored > 0) {
				page.setHeaderMode("normal");
				page.loadPage(page.memoryPrefs.getInt("memoryExist_special_pageNumbers", 1));
			} else {
				page.setHeaderMode("none");
				MessageAdapter.showTitle(page.titleText, page.pageTitle, 0);
			}
		}
	}

	/**
	 * Fetches the messages beyond the stored ones, pageSize to a page: the last stored page is
	 * filled first, then new pages follow. Each page is saved as it grows.
	 */
	static class DownloadTask extends AsyncTask<Void, Integer, Integer> {
		final Page2_Special page;
		/**
		 * Held in fields so onProgressUpdate and onPostExecute can use the final page index and
		 * the starting total.
		 */
		int pages;
		int start;

		DownloadTask(Page2_Special page) {
			this.page = page;
		}

		@Override
		protected void onPreExecute() {
			page.loadingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			android.content.Context context = page.getApplicationContext();
			JSONObject count = JSONParser.get("http://apps-host.example/apps/smsbank/special/get_count.php", null, false, context);
			// If this count request fails, the count InitTask2 or an earlier check set is kept.
			if (count != null && count.optInt("success") == 1) page.totalMessages = count.optInt("count");
			pages = page.memoryPrefs.getInt("memoryExist_special_pageNumbers", 1);
			start = page.memoryPrefs.getInt("memoryExist_special_total", 0);
			int total = start;
			// The last stored page is continued first; when no page file exists yet, readPage
			// gives an empty array, so page 1 starts empty.
			JSONArray pageArray = page.readPage(pages);
			HashMap<String, String> params = new HashMap<String, String>();
			while (total < page.totalMessages) {
				// With pageSize 200, 350 stored on 2 pages (page 2 holding 150) and 500 on the
				// server: the first request asks offset 350, limit 50 and fills page 2. Page 2 is
				// then full, so page 3 starts with offset 400, limit 200, and gets 100. The loop
				// ends at 500 and returns 150.
				if (pageArray.length() >= page.pageSize) {
					pages++;
					pageArray = new JSONArray();
				}
				params.put("offset", total + "");
				params.put("limit", (page.pageSize - pageArray.length()) + "");
				JSONObject json = JSONParser.get("http://apps-host.example/apps/smsbank/special/get_special.php", params, false, context);
				JSONArray got = json == null || json.optInt("success") != 1 ? null : json.optJSONArray("specialMessages");
				// A failed reply or an empty batch ends the loop; the pages already saved stay
				// recorded.
				if (got == null || got.length() == 0) break;
				for (int i = 0; i < got.length(); i++) pageArray.put(got.opt(i));
				total += got.length();
				// The file and the three counters are written after every batch, so stopping early
				// leaves files and preferences that agree.
				page.saveMessagesToFile(pageArray, pages);
				page.memoryPrefs.edit().putInt("memoryExist_special_pageNumbers", pages)
						.putInt("memoryExist_special_lastPageSize", pageArray.length())
						.putInt("memoryExist_special_total", total).commit();
				// Progress counts only this run's messages: 150 in the example, not 500.
				publishProgress(total - start);
			}
			return total - start;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The maximum is set on each update, because totalMessages can change in
			// doInBackground after the dialog was built.
			page.loadingDialog.setMax(page.totalMessages - start);
			page.loadingDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Integer added) {
			page.loadingDialog.dismiss();
			Toast.makeText(page, added > 0 ? Helper.number2farsi(added) + " پیامک جدید دریافت شد" : "پیامک جدیدی نیست", Toast.LENGTH_LONG).show();
			// Shows the last page written, which is the newest; with nothing stored the screen is
			// left as it is.
			if (page.memoryPrefs.getInt("memoryExist_special_total", 0) > 0) page.loadPage(pages);
		}
	}

	/** Reads page currentPage and, at most hourly, its like counts; then lists its normal messages. */
	static class PageLoadTask extends AsyncTask<Void, Void, Void> {
		final Page2_Special page;
		HashMap likes;
		HashMap newLikes = new HashMap();

		PageLoadTask(Page2_Special page) {
			this.page = page;
		}

		@Override
		protected void onPreExecute() {
			page.progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The newest page goes through loadMessagesFromFile, which reads the same file and
			// keeps specialMessagesJson current; older pages are parsed by readPage and
			// toMessages.
			int pages = page.memoryPrefs.getInt("memoryExist_special_pageNumbers", 1);
			if (page.currentPage == pages)
				page.loadMessagesFromFile();
			else
				page.allMessages = toMessages(page.readPage(page.currentPage));
			ArrayList<String> sids = new ArrayList<String>();
			for (HashMap<String,String> row : page.allMessages) sids.add(row.get("sid"));
			SharedPreferences saved = page.getSharedPreferences("updates", Context.MODE_PRIVATE);
			// likes is null when no refresh is due or the fetch failed; the else branch covers
			// both cases.
			likes = page.shouldRefreshLikes() ? fetchLikes(page.getApplicationContext(), sids) : null;
			if (likes != null) {
				// New likes are the fetched count minus the count saved on the last exit. With 5
				// saved and 8 fetched, the row shows (+3). fetchLikes fills every id, so the cast
				// never meets null.
				for (String sid : sids) newLikes.put(sid, (Integer) likes.get(sid) - saved.getInt("likesNum_" + rawId(sid), 0));
				Calendar cal = Calendar.getInstance();
				// The stamp key uses the displayed page number, the same key shouldRefreshLikes
				// checks, so the next check within this hour skips the fetch.
				page.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE).edit().putString("lastTime_checked_special_likesNum_" + (pages - page.currentPage + 1),
						cal.get(Calendar.DAY_OF_YEAR) + "," + cal.get(Calendar.HOUR_OF_DAY)).commit();
			} else {
				// Falls back to the counts saved on the last exit; no new likes are computed here.
				likes = new HashMap();
				for (String sid : sids) likes.put(sid, saved.getInt("likesNum_" + rawId(sid), 0));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			page.progressDialog.dismiss();
			// putAll merges into the page's maps, keeping entries from pages visited earlier in
			// this visit.
			page.likesMap.putAll(likes);
			page.newLikesMap.putAll(newLikes);
			// Hides the filter panel, so a page change always ends on the normal list.
			page.sidePanel.setVisibility(View.GONE);
			page.showNormalMessages();
			page.showList("normal", page.pageTitle);
		}
	}

	/** Messages of all stored pages whose sender's name holds the text, or whose subject is the given one. */
	static class SearchTask extends AsyncTask<Void, Void, ArrayList<HashMap<String,String>>> {
		final Page2_Special page;
		final String name;
		/**
		 * -1 for a name search; for a category search, a position in categoryNames.
		 */
		final int subject;

		SearchTask(Page2_Special page, String name) {
			this(page, name, -1);
		}

		SearchTask(Page2_Special page, int subject) {
			this(page, null, subject);
		}

		private SearchTask(Page2_Special page, String name, int subject) {
			this.page = page;
			this.name = name;
			this.subject = subject;
		}

		@Override
		protected void onPreExecute() {
			page.progressDialog.show();
		}

		@Override
		protected ArrayList<HashMap<String,String>> doInBackground(Void... voids) {
			ArrayList<HashMap<String,String>> found = new ArrayList<HashMap<String,String>>();
			// Runs from the newest page down to page 1, so newer messages come first in the
			// results.
			for (int i = page.memoryPrefs.getInt("memoryExist_special_pageNumbers", 1); i > 0; i--) {
				for (HashMap<String,String> row : toMessages(page.readPage(i))) {
					// A name search tests the stored name, which includes the sender label, with
					// contains. A category search compares the subject text with the number, so
					// subject "3" matches 3.
					if (name != null ? row.get("name").contains(name) : row.get("subject").equals(subject + "")) found.add(row);
				}
			}
			return found;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String,String>> found) {
			page.progressDialog.dismiss();
			page.listRows(found);
			// "search" and "category" are not modes that MessageAdapter.belongs names, so a row
			// there leaves the list only when deleted.
			page.showList(name != null ? "search" : "category", name != null ? "نتایج جستجو" : page.categoryNames[subject]);
			if (page.messageBodies.isEmpty()) Toast.makeText(page, "پیامکی پیدا نشد", Toast.LENGTH_LONG).show();
		}
	}

	/** Keeps this visit's like counts: the new likes of a later visit are counted from them. */
	static class SaveLikesTask extends AsyncTask<Void, Void, Void> {
		final Page2_Special page;

		SaveLikesTask(Page2_Special page) {
			this.page = page;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs only when onBackPressed found likesMap non-empty; the counts become the
			// baseline for the next visit's new likes.
			saveLikeCounts(page.getApplicationContext(), page.likesMap);
			return null;
		}
	}

	/** Sends the likes given and taken back that the server has not had yet. */
	static class SyncTask extends AsyncTask<Void, Void, Void> {
		final Page2_Special page;

		SyncTask(Page2_Special page) {
			this.page = page;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs only when onBackPressed found a connection.
			sendPendingLikes(page.getApplicationContext());
			return null;
		}
	}

	/**
	 * Rows of messages (Page2's and this screen's): a like (star), delete and read button each;
	 * the flags go to "smsProperties" at once, a like also waits in "updates" to be sent. A row
	 * that no longer belongs to the list's mode leaves it, and the title's count follows.
	 */
	static class MessageAdapter extends android.widget.BaseAdapter {
		final android.content.Context context;
		final ArrayList<String> bodies;
		final ArrayList<String> ids;
		final ArrayList<String> names;
		final ArrayList<String> subjects;
		final Activity activity;
		final String mode;
		final TextView titleText;
		final String title;
		/**
		 * The page's shared maps, not copies: toggling a star here changes the count that
		 * SaveLikesTask later stores.
		 */
		final HashMap likesMap;
		final HashMap newLikesMap;
		final SharedPreferences smsPrefs;
		final SharedPreferences updates;
		final Typeface tf;

		MessageAdapter(android.content.Context context, ArrayList<String> bodies, ArrayList<String> ids, ArrayList<String> names, ArrayList<String> subjects,
				Activity activity, String mode, TextView titleText, String title, HashMap likesMap, HashMap newLikesMap) {
			this.context = context;
			this.bodies = bodies;
			this.ids = ids;
			this.names = names;
			this.subjects = subjects;
			this.activity = activity;
			this.mode = mode;
			this.titleText = titleText;
			this.title = title;
			this.likesMap = likesMap;
			this.newLikesMap = newLikesMap;
			// The adapter reads flags from these files itself, so Page2 can use it with the same
			// flag and like rules.
			smsPrefs = context.getSharedPreferences("smsProperties", Context.MODE_PRIVATE);
			updates = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
			tf = Typeface.createFromAsset(context.getAssets(), Ac_Splash.getFontAsset(context));
		}

		/**
		 * Builds the title as "title (count)" with number2farsi, passed through TextFixer when
		 * Ac_Splash asks for it.
		 */
		static void showTitle(TextView titleText, String title, int count) {
			String text = title + " (" + Helper.number2farsi(count) + ")";
			titleText.setText(Ac_Splash.needsTextFix(titleText.getContext()) ? TextFixer.fix(text) : text);
		}

		/** Whether a message with these flags belongs to the list of this mode. */
		static boolean belongs(String mode, String flags) {
			// With flags "f1_d0_n1_r1", the message belongs to "stared" and "read" but not to
			// "normal" or "deleted". Any other mode (likes, newlikes, search, category) only
			// requires that the message is not deleted.
			if (mode.equals("normal")) return flags.contains("r0") && flags.contains("d0");
			if (mode.equals("deleted")) return flags.contains("d1");
			if (mode.equals("stared")) return flags.contains("f1") && flags.contains("d0");
			if (mode.equals("read")) return flags.contains("r1") && flags.contains("d0");
			return flags.contains("d0");
		}

		@Override
		public int getCount() {
			return bodies.size();
		}

		@Override
		public Object getItem(int position) {
			return bodies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, android.view.ViewGroup parent) {
			// A fresh row is built on every call, so the buttons always reflect the flags now in
			// smsProperties.
			View row = activity.getLayoutInflater().inflate(R.layout.box_page2_row, parent, false);
			String id = ids.get(position);
			String flags = smsPrefs.getString(id, "f0_d0_n1_r0");
			TextView name = (TextView) row.findViewById(R.id.tv_row_name);
			// Without a names list, for example a list built without senders, the name line is
			// hidden.
			if (names != null) Page1.showText(name, names.get(position), tf, Ac_Splash.getMessageFontSize(context));
			else name.setVisibility(View.GONE);
			TextView subject = (TextView) row.findViewById(R.id.tv_row_subject);
			try {
				// A subject that is not a number, or is outside categoryNames, hides the subject
				// line. When the activity is not a Page2_Special the cast fails and the line is
				// hidden in the same way.
				Page1.showText(subject, ((Page2_Special) activity).categoryNames[Integer.parseInt(subjects.get(position))], tf, Ac_Splash.getMessageFontSize(context) - 4);
			} catch (Exception e) {
				subject.setVisibility(View.GONE);
			}
			Page1.showText((TextView) row.findViewById(R.id.tv_row_message), bodies.get(position), tf, Ac_Splash.getMessageFontSize(context));
			// A starred row with 12 likes and 3 new ones reads ★ followed by 12 and (+3), the
			// numbers through number2farsi. Without a count only the star is shown.
			String star = flags.contains("f1") ? "★" : "☆";
			if (likesMap != null && likesMap.containsKey(id)) star += " " + Helper.number2farsi((Integer) likesMap.get(id));
			if (newLikesMap != null && count(newLikesMap, id) > 0) star += " (+" + Helper.number2farsi(count(newLikesMap, id)) + ")";
			setButton(row, R.id.tv_row_star, star, position, 'f');
			setButton(row, R.id.tv_row_delete, flags.contains("d1") ? "بازگردانی" : "حذف", position, 'd');
			setButton(row, R.id.tv_row_read, flags.contains("r1") ? "نخوانده" : "خوانده شد", position, 'r');
			return row;
		}

		/**
		 * The listener keeps the position the row was built with; notifyDataSetChanged rebuilds
		 * every row, so positions stay current after a removal.
		 */
		private void setButton(View row, int id, String text, final int position, final char flag) {
			TextView button = (TextView) row.findViewById(id);
			button.setTypeface(tf);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle(position, flag);
				}
			});
		}

		/** Turns one flag (f, d or r) of the row's message over. */
		final void toggle(int position, char flag) {
			// Flips one flag in the stored string. For example, 'f' on "f0_d0_n1_r0" replaces "f0"
			// with "f1". The string is committed before the list is touched.
			String id = ids.get(position);
			String flags = smsPrefs.getString(id, "f0_d0_n1_r0");
			boolean on = flags.contains(flag + "1");
			flags = flags.replace(flag + (on ? "1" : "0"), flag + (on ? "0" : "1"));
			smsPrefs.edit().putString(id, flags).commit();
			if (flag == 'f') {
				// A like adds 1 to the pending change and an unlike subtracts 1. Liking then
				// unliking before a sync brings it back to 0, so the key is removed and nothing is
				// sent.
				int change = on ? -1 : 1;
				String key = "like_" + rawId(id);
				int pending = updates.getInt(key, 0) + change;
				if (pending == 0) updates.edit().remove(key).commit();
				else updates.edit().putInt(key, pending).commit();
				// The shown count moves with the star only for ids whose count was loaded.
				if (likesMap != null && likesMap.containsKey(id)) likesMap.put(id, (Integer) likesMap.get(id) + change);
			}
			// A row whose new flags no longer fit the mode is removed from all four lists at the
			// same index, and the title count drops with it.
			if (!belongs(mode, flags)) {
				bodies.remove(position);
				ids.remove(position);
				if (names != null) names.remove(position);
				if (subjects != null) subjects.remove(position);
				showTitle(titleText, title, bodies.size());
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * The adapter holds the keys, but both the closed and the dropdown views show names[position]
	 * in the given typeface.
	 */
	static class CategoryAdapter extends ArrayAdapter<String> {
		final Activity activity;
		final String[] names;
		final Typeface tf;

		CategoryAdapter(android.content.Context context, Activity activity, int layout, String[] keys, String[] names, Typeface tf) {
			super(context, layout, keys);
			this.activity = activity;
			this.names = names;
			this.tf = tf;
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);
			view.setTypeface(tf);
			view.setText(names[position]);
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
			TextView view = (TextView) super.getDropDownView(position, convertView, parent);
			view.setTypeface(tf);
			view.setText(names[position]);
			return view;
		}
	}

	static class MenuLogoClickListener2 implements View.OnClickListener {
		final Page2_Special page;

		MenuLogoClickListener2(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {
			// Same toggle as the menu key in onMenuOpened.
			page.slidingMenu.toggle();
		}
	}

	static class TopLeftArrowClickListener implements View.OnClickListener {
		final Page2_Special page;

		TopLeftArrowClickListener(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {
			// Passes the three filter buttons with their slide-in and slide-out animations in
			// matching order.
			Page2.slideFilters(new View[]{page.starTopLayout, page.garbageTopLayout, page.readTopLayout},
					new TranslateAnimation[]{page.slideInRightAnim, page.slideInCategoriesAnim, page.slideInLikesAnim},
					new TranslateAnimation[]{page.slideOutRightAnim, page.slideOutCategoriesAnim, page.slideOutLikesAnim});
		}
	}

	/** This page's starred, deleted or read messages, under a bar naming the filter. */
	static class FilterClickListener2 implements View.OnClickListener {
		final Page2_Special page;
		final String filter;

		FilterClickListener2(Page2_Special page, String filter) {
			this.page = page;
			this.filter = filter;
		}

		@Override
		public void onClick(View v) {
			// The filter strings are MessageAdapter.belongs modes, so a toggled row leaves the
			// filtered list exactly when it leaves the filter.
			if (filter.equals("stared")) page.showStarredMessages();
			else if (filter.equals("deleted")) page.showDeletedMessages();
			else page.showReadMessages();
			page.showList(filter, page.pageTitle);
			((TextView) page.findViewById(R.id.tv_sortedLayer)).setText(Page2.filterLabel(filter));
			// The visible panel is what onBackPressed checks to slide it away first.
			page.sidePanel.setVisibility(View.VISIBLE);
		}
	}

	/** The filter's bar has slid away: the page's normal messages again. */
	static class BackPanelEndListener extends Page2.SlideEndListener {
		final Page2_Special page;

		BackPanelEndListener(Page2_Special page) {
			super(page.sidePanel, View.GONE);
			this.page = page;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The parent hides the panel first; then the normal list replaces the filtered one.
			super.onAnimationEnd(animation);
			page.showNormalMessages();
			page.showList("normal", page.pageTitle);
		}
	}

	/** The next page in the shown order (the internal page before): of the page shown at the click, or of the given one. */
	static class NextPageClickListener implements View.OnClickListener {
		final Page2_Special page;
		final int from;

		NextPageClickListener(Page2_Special page) {
			this(page, 0);
		}

		NextPageClickListener(Page2_Special page, int from) {
			this.page = page;
			this.from = from;
		}

		@Override
		public void onClick(View v) {
			// The listener set for page 1 carries no page and takes currentPage. With current 3,
			// page 2 loads, which is shown as one number higher.
			int current = from > 0 ? from : page.currentPage;
			if (current <= 1) Toast.makeText(page, "این صفحه آخر است", Toast.LENGTH_SHORT).show();
			else page.loadPage(current - 1);
		}
	}

	/** The previous page in the shown order (the internal page after). */
	static class PrePageClickListener implements View.OnClickListener {
		final Page2_Special page;
		final int from;

		PrePageClickListener(Page2_Special page) {
			this(page, 0);
		}

		PrePageClickListener(Page2_Special page, int from) {
			this.page = page;
			this.from = from;
		}

		@Override
		public void onClick(View v) {
			// At the newest stored page, previous shows the first-page toast; otherwise the next
			// newer page loads.
			int current = from > 0 ? from : page.currentPage;
			if (current >= page.memoryPrefs.getInt("memoryExist_special_pageNumbers", 1)) Toast.makeText(page, "این صفحه اول است", Toast.LENGTH_SHORT).show();
			else page.loadPage(current + 1);
		}
	}

	/** The back button of a bar (search, categories, likes, new likes): one step back, as the back key. */
	static class BackStepClickListener implements View.OnClickListener {
		final Page2_Special page;

		BackStepClickListener(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {
			page.onBackPressed();
		}
	}

	/** Downloads the messages sent since the last download. */
	static class UpdateClickListener implements View.OnClickListener {
		final Page2_Special page;

		UpdateClickListener(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {
			// Starts only when isConnected_ShowToast returns true.
			if (NetUtil.isConnected_ShowToast(page)) page.startDownload();
		}
	}

	static class SendSmsClickListener implements View.OnClickListener {
		final Page2_Special page;

		SendSmsClickListener(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {
			Helper.dialog_sendsms(page);
		}
	}

	static class LikesClickListener implements View.OnClickListener {
		final Page2_Special page;

		LikesClickListener(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {
			// The flag is set before the list is shown, so the back key returns to the normal
			// list.
			page.isLikesShown = true;
			page.setHeaderMode("likes");
			// Lists every non-deleted message of the page, with the most liked first.
			page.showByCount(page.likesMap, false, "likes", "محبوب ترین ها");
		}
	}

	static class NewLikesClickListener implements View.OnClickListener {
		final Page2_Special page;

		NewLikesClickListener(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {
			page.isNewLikesShown = true;
			page.setHeaderMode("newlikes");
			// Lists only messages that gained likes since the last saved counts, with the largest
			// gain first.
			page.showByCount(page.newLikesMap, true, "newlikes", "محبوب های جدید");
		}
	}

	static class SearchSenderClickListener implements View.OnClickListener {
		final Page2_Special page;

		SearchSenderClickListener(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {
			page.isSearchInputShown = true;
			// Only shows the search bar; the search starts from its button or the keyboard action.
			page.setHeaderMode("search");
		}
	}

	static class SearchTextWatcher implements android.text.TextWatcher {
		final Page2_Special page;

		SearchTextWatcher(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// Only the final text is stored; no search runs while the user types.
			page.searchQuery = s.toString();
		}
	}

	/** Searches the typed sender's name, from the button or the keyboard's search key. */
	static class SearchButtonClickListener implements View.OnClickListener, TextView.OnEditorActionListener {
		final Page2_Special page;
		final EditText input;

		SearchButtonClickListener(Page2_Special page, EditText input) {
			this.page = page;
			this.input = input;
		}

		@Override
		public void onClick(View v) {
			// The keyboard is hidden before the search, and surrounding spaces are trimmed, so a
			// query of spaces only gets the empty-query toast.
			Page2.hideKeyboard(page, input);
			page.searchMessages(page.searchQuery.trim());
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
			// Every editor action searches and returns true, marking the action as handled.
			onClick(v);
			return true;
		}
	}

	static class CategoriesClickListener implements View.OnClickListener {
		final Page2_Special page;

		CategoriesClickListener(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {
			page.isCategoriesShown = true;
			// Once this flag is set, spinner selections start searches.
			page.setHeaderMode("categories");
		}
	}

	/** "All" lists the page shown; another entry lists that subject's messages from all pages. */
	static class CategorySelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
		final Page2_Special page;

		CategorySelectedListener(Page2_Special page) {
			this.page = page;
		}

		@Override
		public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
			// Selections while the bar is hidden, including the initial one, do nothing.
			if (!page.isCategoriesShown) return;
			// Position 0 ("all") reloads the shown page. Position p searches subject p - 1, so the
			// entry after "all" lists subject 0.
			if (position == 0) page.loadPage(page.currentPage);
			else new SearchTask(page, position - 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void onNothingSelected(android.widget.AdapterView<?> parent) {
		}
	}
}
