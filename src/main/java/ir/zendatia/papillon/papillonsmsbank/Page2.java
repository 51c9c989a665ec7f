/*
 * Shows the messages of one category, chosen by the group and child numbers in the launching
 * intent, filters them by the flags stored per message and can sort them by star count. InitTask
 * reads the category from its downloaded file or bundled asset, asks the server for counts and
 * star counts when the day-and-hour stamp is stale, then builds the list; DownloadMessagesTask
 * then fetches the messages the phone lacks and saves them for later visits. messagesArray holds
 * the raw messages, messageItems the listed ones and messageMap this visit's star counts. The Back
 * press that closes the screen hands those counts and the pending stars to Page2_Special.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ir.adad.Adad;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page2 extends Activity {
    ListView messageList;
    TextView titleText;
    SlidingMenu slidingMenu;
    /**
     * Message id to star count fetched from the server during this visit; stars() prefers it over
     * saved counts, and Back saves it only when it is not empty.
     */
    HashMap messageMap;
    boolean sortedMode = false;
    boolean editMode = false;
    RelativeLayout leftArrowLayout;
    ImageView leftArrowImage;
    RelativeLayout starTopLayout;
    RelativeLayout garbageTopLayout;
    RelativeLayout readTopLayout;
    RelativeLayout normalHeader;
    RelativeLayout sortedLayer;
    TranslateAnimation starSlideIn = null;
    TranslateAnimation garbageSlideIn = null;
    TranslateAnimation readSlideIn = null;
    TranslateAnimation starSlideOut = null;
    TranslateAnimation garbageSlideOut = null;
    TranslateAnimation readSlideOut = null;
    /**
     * Message id to a flag string like f1_d0_n1_r0; an id with no entry is read as f0_d0_n1_r0,
     * meaning not starred, not deleted and unread.
     */
    SharedPreferences smsPrefs;
    /**
     * filteredMessages and filteredIds are parallel lists filled by filterMessages: position i of
     * one holds the text of the message whose id is at position i of the other.
     */
    ArrayList filteredMessages;
    ArrayList filteredIds;
    int groupNumber;
    int childNumber;
    int pendingCount;
    int lastSyncCount;
    /**
     * Number of messages stored when a download starts; the dialog's progress and the added count
     * are both measured from it.
     */
    int lastCount;
    /**
     * The server's message count. It stays -1 until fetchCounts succeeds, so InitTask's check
     * totalToDownload > messagesArray.length() is false and no download starts without a fresh
     * count.
     */
    int totalToDownload = -1;
    int currentSize = 0;
    boolean isLoading = false;
    boolean firstLoad = true;
    /**
     * One HashMap per message with keys mid and msg, in listing order; listMessages replaces the
     * whole list in one assignment.
     */
    ArrayList messageItems = new ArrayList();
    String itemName;
    boolean selectAll = false;
    ProgressDialog downloadDialog;
    ProgressDialog progressDialog;
    /**
     * Holds saved star counts under likesNum_<mid>, which stars() reads when the server gave no
     * count for that message on this visit.
     */
    SharedPreferences updatePrefs;
    SharedPreferences.Editor updateEditor;
    /**
     * Raw messages as read by loadMessages; DownloadMessagesTask appends to it and
     * saveMessagesToFile writes it back.
     */
    JSONArray messagesArray;
    String currentFilter = "";
    TextView headerText;
    TextView countText;
    Button actionButton;
    SettingsStore helper = new SettingsStore();
    /**
     * When true, the normal list is ordered by star count and the sorted-stars bar replaces the
     * normal header; Back turns it off before it will close the screen.
     */
    boolean sortedStarMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_page2);

        updatePrefs = getSharedPreferences("updates", Context.MODE_PRIVATE);
        updateEditor = updatePrefs.edit();

        if (Ac_Splash.isPremium(getApplicationContext())) {
            Adad.setDisabled(true);
        }

        // The intent must carry extras, which are read with no null check; groupNumber and
        // childNumber build this category's file name, asset name and preference keys.
        Bundle args = getIntent().getExtras();
        groupNumber = args.getInt("groupNumber");
        childNumber = args.getInt("childNumber");
        itemName = args.getString("itemName");

        // Starts empty, so stars() falls back to saved counts until fetchCounts fills it.
        messageMap = new HashMap();
        smsPrefs = getSharedPreferences("smsProperties", Context.MODE_PRIVATE);

        // From Honeycomb on, plain execute() runs tasks one at a time on a shared serial thread,
        // so the pool executor is used there to let this load run alongside other tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new InitTask(this).execute();
        } else {
            new InitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        ((ImageView) findViewById(R.id.menuLogo)).setOnClickListener(new MenuLogoClickListener(this));
    }

    /**
     * Called from InitTask.onPostExecute, after the header has been added to the list.
     */
    final void initViews() {
        leftArrowLayout = (RelativeLayout) findViewById(R.id.rel_topLeftArrow);
        leftArrowImage = (ImageView) findViewById(R.id.img_topLeftArrow);
        starTopLayout = (RelativeLayout) findViewById(R.id.rel_starTop);
        garbageTopLayout = (RelativeLayout) findViewById(R.id.rel_garbageTop);
        readTopLayout = (RelativeLayout) findViewById(R.id.rel_readTop);

        // The layouts must be found first, because each animation's end listener keeps a reference
        // to its layout.
        createAnimations();

        leftArrowLayout.setOnClickListener(new LeftArrowClickListener(this));
        // Each button passes the exact key that filterMessages compares against, including the
        // spelling stared.
        starTopLayout.setOnClickListener(new FilterClickListener(this, "stared"));
        garbageTopLayout.setOnClickListener(new FilterClickListener(this, "deleted"));
        readTopLayout.setOnClickListener(new FilterClickListener(this, "read"));
    }

    /**
     * Six 400 ms horizontal slides built once and reused on every click: slide-ins move from one
     * parent width to the left (-1.0) to the resting place (0.0), slide-outs do the reverse, and
     * each end listener leaves its layout VISIBLE or GONE.
     */
    private void createAnimations() {
        starSlideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        starSlideIn.setDuration(400L);
        starSlideIn.setAnimationListener(new SlideEndListener(starTopLayout, View.VISIBLE));

        garbageSlideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        garbageSlideIn.setDuration(400L);
        garbageSlideIn.setAnimationListener(new SlideEndListener(garbageTopLayout, View.VISIBLE));

        readSlideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        readSlideIn.setDuration(400L);
        readSlideIn.setAnimationListener(new SlideEndListener(readTopLayout, View.VISIBLE));

        starSlideOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        starSlideOut.setDuration(400L);
        starSlideOut.setAnimationListener(new SlideEndListener(starTopLayout, View.GONE));

        garbageSlideOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        garbageSlideOut.setDuration(400L);
        garbageSlideOut.setAnimationListener(new SlideEndListener(garbageTopLayout, View.GONE));

        readSlideOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        readSlideOut.setDuration(400L);
        readSlideOut.setAnimationListener(new SlideEndListener(readTopLayout, View.GONE));
    }

    final void createSlidingMenu() {
        slidingMenu = new SlidingMenuBuilder(this).build();
    }

    /**
     * Hides the soft keyboard of the window that the given view belongs to; input_method is the
     * input method service name.
     */
    public static void hideKeyboard(Activity activity, View windowToken) {
        ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(windowToken.getApplicationWindowToken(), 0);
    }

    /**
     * True only when there is a network and the stamp written by fetchCounts differs from the
     * current day of year and hour, so a category is checked at most once within a given hour.
     */
    public boolean needsUpdate() {
        boolean needsUpdate = false;
        if (NetUtil.getConnectivityStatus(getApplicationContext()) != NetUtil.TYPE_NOT_CONNECTED) {
            Calendar calendar = Calendar.getInstance();
            // Fields 6 and 11 are DAY_OF_YEAR and HOUR_OF_DAY; day 45 at 14:xx gives the stamp
            // 45,14.
            int todayDayOfYear = calendar.get(6);
            int currentHour = calendar.get(11);
            SharedPreferences prefs = getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE);
            // The default 0,0 can never match, because days of the year start at 1, so a category
            // that has never been checked always needs an update.
            if (!prefs.getString("lastTime_checked_" + groupNumber + "_" + childNumber + "_starNum", "0,0").equals(todayDayOfYear + "," + currentHour)) {
                needsUpdate = true;
                Log.e("true", "true");
            }
        }
        return needsUpdate;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        slidingMenu.toggle();
        return false;
    }

    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return;
        }
        // 0 is View.VISIBLE. The bar slides up one parent height after a 100 ms delay, and
        // BackAnimationListener hides it and restores the normal list when the slide ends.
        if (sortedLayer.getVisibility() == 0) {
            TranslateAnimation slideBack = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
            slideBack.setDuration(300L);
            slideBack.setStartOffset(100L);
            slideBack.setAnimationListener(new BackAnimationListener(this));
            sortedLayer.startAnimation(slideBack);
            return;
        }
        if (sortedStarMode) {
            // The flag is cleared before ReloadTask runs so that listMessages keeps file order.
            sortedStarMode = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                new ReloadTask(this).execute();
                return;
            } else {
                new ReloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Star counts from this visit are saved only when there are any.
        if (messageMap.size() > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                new SaveMessagesTask(this).execute();
            } else {
                new SaveMessagesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        // Pending stars are sent only when there is a connection; otherwise nothing is sent on
        // this exit.
        boolean connected = NetUtil.isConnected(getApplicationContext());
        if (connected) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                new SendStatsTask(this).execute();
                return;
            } else {
                new SendStatsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }
    }

    // Each message id maps to a flag string such as "f0_d0_n1_r0" (f = starred, d = deleted, r = read)
    public void filterMessages(String filterType) {
        // Rebuilds both lists from messageItems and keeps their order. normal takes unread,
        // undeleted messages; deleted takes any d1 message whatever its other flags; stared and
        // read take f1 or r1 messages that are not deleted. An unknown filter gives empty lists.
        // Example: f1_d0_n1_r1 is listed under stared and read but not under normal.
        filteredMessages = new ArrayList();
        filteredIds = new ArrayList();
        for (int i = 0; i < messageItems.size(); i++) {
            String flags = smsPrefs.getString((String) ((HashMap) messageItems.get(i)).get("mid"), "f0_d0_n1_r0");
            if (filterType.equals("normal") && flags.contains("r0") && flags.contains("d0")) {
                filteredMessages.add((String) ((HashMap) messageItems.get(i)).get("msg"));
                filteredIds.add((String) ((HashMap) messageItems.get(i)).get("mid"));
            } else if (filterType.equals("deleted") && flags.contains("d1")) {
                filteredMessages.add((String) ((HashMap) messageItems.get(i)).get("msg"));
                filteredIds.add((String) ((HashMap) messageItems.get(i)).get("mid"));
            } else if (filterType.equals("stared") && flags.contains("f1") && flags.contains("d0")) {
                filteredMessages.add((String) ((HashMap) messageItems.get(i)).get("msg"));
                filteredIds.add((String) ((HashMap) messageItems.get(i)).get("mid"));
            } else if (filterType.equals("read") && flags.contains("r1") && flags.contains("d0")) {
                filteredMessages.add((String) ((HashMap) messageItems.get(i)).get("msg"));
                filteredIds.add((String) ((HashMap) messageItems.get(i)).get("mid"));
            }
        }
        // Only the normal list shows a header, either the plain one or, in sorted mode, the
        // sorted-stars bar; normalHeader must already have been set by setupHeader.
        if (filterType.equals("normal")) {
            if (!sortedStarMode) {
                normalHeader.setVisibility(View.VISIBLE);
                findViewById(R.id.rel_sorted_stars).setVisibility(View.GONE);
            } else {
                normalHeader.setVisibility(View.GONE);
                findViewById(R.id.rel_sorted_stars).setVisibility(View.VISIBLE);
            }
        } else {
            normalHeader.setVisibility(View.GONE);
            findViewById(R.id.rel_sorted_stars).setVisibility(View.GONE);
        }
    }

    /**
     * Returns 1 (starred) whenever the flags lack f0, and 0 otherwise.
     */
    public int starState(String flags) {
        return flags.contains("f0") ? 0 : 1;
    }

    /**
     * Inflated without a parent; InitTask adds it as the list's header before setupHeader looks up
     * its views.
     */
    final View createHeader() {
        return getLayoutInflater().inflate(R.layout.box_page2_header, null);
    }

    /**
     * The normal header and its stars button turn star sorting on; the sorted bar and its small
     * back button turn it off.
     */
    public void setupHeader() {
        Typeface font = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));
        ((TextView) findViewById(R.id.tv_header_title)).setTypeface(font);
        normalHeader = (RelativeLayout) findViewById(R.id.rel_Header_normal);
        normalHeader.setOnClickListener(new StarSortClickListener(this, true));
        findViewById(R.id.rel_stars_normal).setOnClickListener(new StarSortClickListener(this, true));
        findViewById(R.id.rel_sorted_stars).setOnClickListener(new StarSortClickListener(this, false));
        findViewById(R.id.rel_smallBack).setOnClickListener(new StarSortClickListener(this, false));
        ((TextView) findViewById(R.id.tv_sorted)).setTypeface(font);
    }

    /**
     * Prepares the dialog for the missing messages and starts DownloadMessagesTask. Example: with
     * 200 messages stored and a server count of 250, the dialog reads Downloading 50 SMS. Style 1
     * is the horizontal bar, and the dialog cannot be cancelled.
     */
    protected void downloadMessages() {
        currentSize = messagesArray.length();
        lastCount = currentSize;
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setMessage("Downloading " + (totalToDownload - lastCount) + " SMS");
        downloadDialog.setProgressStyle(1);
        downloadDialog.setCancelable(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new DownloadMessagesTask(this).execute();
        } else {
            new DownloadMessagesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Writes messagesArray as an object whose messages key holds the array, which is the shape
     * loadMessages reads, to <group>_<child>.json in the app's files folder, replacing any earlier
     * file.
     */
    final void saveMessagesToFile() {
        JSONObject container = new JSONObject();
        try {
            container.put("messages", messagesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            File file = new File(getFilesDir() + File.separator + this.groupNumber + "_" + this.childNumber + ".json");
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(container.toString());
            writer.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /** Reads the category's messages: the downloaded file once there is one, else the bundled asset. */
    final void loadMessages() {
        // The same name serves both the downloaded file and the asset under data/.
        String name = groupNumber + "_" + childNumber + ".json";
        messagesArray = new JSONArray();
        try {
            // The memoryExist flag is set by DownloadMessagesTask only after saveMessagesToFile
            // has run; until then the bundled asset is read.
            java.io.InputStream in = getSharedPreferences("memoryExist", Context.MODE_PRIVATE).getBoolean("memoryExist_" + groupNumber + "_" + childNumber, false)
                    ? new java.io.FileInputStream(new File(getFilesDir(), name)) : getAssets().open("data/" + name);
            // The \A delimiter makes the whole stream one token; an empty stream gives an empty
            // string, which then fails to parse.
            java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
            messagesArray = new JSONObject(scanner.hasNext() ? scanner.next() : "").getJSONArray("messages");
            in.close();
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
        // Runs even after a failure, so messageItems always reflects messagesArray.
        listMessages();
    }

    /** messageItems from messagesArray; in sorted-star mode the most starred come first. */
    final void listMessages() {
        // Built in a local list, and messageItems is replaced only once the new list is complete.
        ArrayList items = new ArrayList();
        for (int i = 0; i < messagesArray.length(); i++) {
            JSONObject message = messagesArray.optJSONObject(i);
            HashMap item = new HashMap();
            // optString gives an empty string when a key is missing.
            item.put("mid", message.optString("mid"));
            item.put("msg", message.optString("msg"));
            items.add(item);
        }
        if (sortedStarMode) {
            java.util.Collections.sort(items, new java.util.Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    // Sorts in descending order of stars: with a at 3 and b at 7 this returns 4,
                    // so b comes first. Collections.sort is stable, so equal counts keep file
                    // order.
                    return stars((String) ((HashMap) b).get("mid")) - stars((String) ((HashMap) a).get("mid"));
                }
            });
        }
        messageItems = items;
    }

    /** A message's star count: from the server on this visit, else as last saved. */
    final int stars(String mid) {
        // The map's values must be Integers. Example: with no entry from this visit and
        // likesNum_<mid> never saved, the result is 0.
        return messageMap.containsKey(mid) ? (Integer) messageMap.get(mid) : updatePrefs.getInt("likesNum_" + mid, 0);
    }

    /** Asks the server, at most once an hour, how many messages the category has and their stars. */
    final void fetchCounts() {
        HashMap<String, String> params = new HashMap<>();
        params.put("group", groupNumber + "");
        params.put("child", childNumber + "");
        JSONObject json = JSONParser.get("http://apps-host.example/apps/smsbank/sms/get_count.php", params, false, getApplicationContext());
        // A missing or failed reply leaves totalToDownload at -1 and writes no stamp, so the next
        // visit asks again.
        if (json == null || json.optInt("success") != 1) return;
        totalToDownload = json.optInt("count");
        ArrayList<String> mids = new ArrayList<>();
        // Star counts are requested for the ids listed by loadMessages, which InitTask runs first.
        for (int i = 0; i < messageItems.size(); i++) mids.add((String) ((HashMap) messageItems.get(i)).get("mid"));
        messageMap.putAll(Page2_Special.fetchLikes(getApplicationContext(), mids));
        Calendar calendar = Calendar.getInstance();
        // The stamp is written only after a successful reply, and needsUpdate compares against it.
        getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE).edit().putString("lastTime_checked_" + groupNumber + "_" + childNumber + "_starNum",
                calendar.get(Calendar.DAY_OF_YEAR) + "," + calendar.get(Calendar.HOUR_OF_DAY)).commit();
    }

    /** Lists the messages of one filter ("normal", "stared", "deleted", "read") with the count in the title. */
    final void showFilter(String filter) {
        // currentFilter records which filter is on screen; each call builds a new adapter over the
        // freshly filtered lists.
        currentFilter = filter;
        filterMessages(filter);
        messageList.setAdapter(new Page2_Special.MessageAdapter(getApplicationContext(), filteredMessages, filteredIds, null, null, this, filter, titleText, itemName, messageMap, null));
        Page2_Special.MessageAdapter.showTitle(titleText, itemName, filteredMessages.size());
    }

    /**
     * Runs the first load. onPreExecute finds the views and shows a wait dialog on the UI thread,
     * doInBackground reads the messages and may fetch counts, and onPostExecute builds the header
     * and the filter buttons and shows the normal list.
     */
    static class InitTask extends AsyncTask<Void, Void, Void> {
        final Page2 page;

        InitTask(Page2 page) {
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            page.titleText = (TextView) page.findViewById(R.id.tv_title);
            page.titleText.setTypeface(Typeface.createFromAsset(page.getAssets(), Ac_Splash.getFontAsset(page)), Typeface.BOLD);
            page.titleText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, Ac_Splash.getFontSize(page));
            page.messageList = (ListView) page.findViewById(R.id.listview_messages);
            page.sortedLayer = (RelativeLayout) page.findViewById(R.id.rel_sortedLayer);
            // sortedLayer and slidingMenu are set here, synchronously inside execute() from
            // onCreate, so they exist before any Back press reaches onBackPressed.
            page.createSlidingMenu();
            page.progressDialog = new ProgressDialog(page);
            page.progressDialog.setMessage("لطفا صبر کنید");
            page.progressDialog.setCancelable(false);
            page.progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            page.loadMessages();
            // Counts are fetched after loading, because fetchCounts takes its ids from
            // messageItems.
            if (page.needsUpdate()) page.fetchCounts();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            page.progressDialog.dismiss();
            // The header is added and set up before showFilter, because filterMessages changes
            // normalHeader's visibility.
            page.messageList.addHeaderView(page.createHeader());
            page.setupHeader();
            page.initViews();
            page.showFilter("normal");
            // A download starts only when the server reported more messages than are stored; while
            // totalToDownload is -1 this is false.
            if (page.totalToDownload > page.messagesArray.length()) page.downloadMessages();
        }
    }

    /** Lists the messages again, in the order the star sorting asks for. */
    static class ReloadTask extends AsyncTask<Void, Void, Void> {
        final Page2 page;

        ReloadTask(Page2 page) {
            this.page = page;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread. listMessages reads sortedStarMode as the caller set it, and
            // the new messageItems is in place before showFilter uses it.
            page.listMessages();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            page.showFilter("normal");
        }
    }

    /** Fetches the category's messages the phone lacks, in parts of the download limit, and saves them to the category's file. */
    static class DownloadMessagesTask extends AsyncTask<Void, Integer, Integer> {
        final Page2 page;

        DownloadMessagesTask(Page2 page) {
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            // The maximum and the progress both count only new messages, measured from lastCount.
            page.downloadDialog.setMax(page.totalToDownload - page.lastCount);
            page.downloadDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<>();
            params.put("group", page.groupNumber + "");
            params.put("child", page.childNumber + "");
            params.put("limit", Ac_Splash.getDownloadLimit(page.getApplicationContext()) + "");
            // Each page is requested from the current length, so every reply continues where the
            // last one stopped. Example: 200 stored, 250 on the server and a limit of 20 give
            // offsets 200, 220 and 240, progress 20, 40 and 50, and the loop ends at 250.
            while (page.messagesArray.length() < page.totalToDownload) {
                params.put("offset", page.messagesArray.length() + "");
                JSONObject json = JSONParser.get("http://apps-host.example/apps/smsbank/sms/get_sms.php", params, false, page.getApplicationContext());
                JSONArray got = json == null || json.optInt("success") != 1 ? null : json.optJSONArray("messages");
                // A failed, missing or empty page ends the loop, which also stops it when the
                // server sends fewer messages than it counted.
                if (got == null || got.length() == 0) break;
                for (int i = 0; i < got.length(); i++) page.messagesArray.put(got.opt(i));
                publishProgress(page.messagesArray.length() - page.lastCount);
            }
            // The file is written and the memoryExist flag set only when something arrived, and
            // from then on loadMessages reads the file instead of the asset.
            int added = page.messagesArray.length() - page.lastCount;
            if (added > 0) {
                page.saveMessagesToFile();
                page.getSharedPreferences("memoryExist", Context.MODE_PRIVATE).edit().putBoolean("memoryExist_" + page.groupNumber + "_" + page.childNumber, true).commit();
            }
            return added;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            page.downloadDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer added) {
            // The dialog closes in every case; the toast appears and the list is rebuilt from the
            // grown messagesArray only when messages were added.
            page.downloadDialog.dismiss();
            if (added > 0) {
                android.widget.Toast.makeText(page, Helper.number2farsi(added) + " پیامک جدید دریافت شد", android.widget.Toast.LENGTH_LONG).show();
                page.listMessages();
                page.showFilter("normal");
            }
        }
    }

    /** Keeps the star counts of this visit for the next visits (and for sorting offline). */
    static class SaveMessagesTask extends AsyncTask<Void, Void, Void> {
        final Page2 page;

        SaveMessagesTask(Page2 page) {
            this.page = page;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Page2_Special.saveLikeCounts(page.getApplicationContext(), page.messageMap);
            return null;
        }
    }

    /** Sends the stars given and taken back that the server has not had yet. */
    static class SendStatsTask extends AsyncTask<Void, Void, Void> {
        final Page2 page;

        SendStatsTask(Page2 page) {
            this.page = page;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Page2_Special.sendPendingLikes(page.getApplicationContext());
            return null;
        }
    }

    static class MenuLogoClickListener implements View.OnClickListener {
        final Page2 page;

        MenuLogoClickListener(Page2 page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            // The logo toggles the same sliding menu as the menu key.
            page.slidingMenu.toggle();
        }
    }

    /** Shows or hides the star, deleted and read buttons, sliding them. */
    static class LeftArrowClickListener implements View.OnClickListener {
        final Page2 page;

        LeftArrowClickListener(Page2 page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            // The three buttons move together, and each animation belongs to the button at the
            // same index.
            slideFilters(new View[]{page.starTopLayout, page.garbageTopLayout, page.readTopLayout},
                    new TranslateAnimation[]{page.starSlideIn, page.garbageSlideIn, page.readSlideIn},
                    new TranslateAnimation[]{page.starSlideOut, page.garbageSlideOut, page.readSlideOut});
        }
    }

    static void slideFilters(View[] buttons, TranslateAnimation[] slideIns, TranslateAnimation[] slideOuts) {
        // The first button's visibility decides the direction for all three: visible means slide
        // out, anything else means slide in.
        boolean shown = buttons[0].getVisibility() == View.VISIBLE;
        for (int i = 0; i < buttons.length; i++) {
            // Each button is made visible before its slide so that a slide-out can be seen; the
            // slide-out's end listener then sets it to GONE.
            buttons[i].setVisibility(View.VISIBLE);
            buttons[i].startAnimation(shown ? slideOuts[i] : slideIns[i]);
        }
    }

    /** Leaves the view in the given visibility when its slide ends. */
    static class SlideEndListener extends SlideListener {
        final View view;
        final int visibility;

        SlideEndListener(View view, int visibility) {
            this.view = view;
            this.visibility = visibility;
        }

        @Override
        public void onAnimationEnd(android.view.animation.Animation animation) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Any filter other than stared or deleted gets the third label, which is the one used for
     * read.
     */
    static String filterLabel(String filter) {
        return filter.equals("stared") ? "ستاره دار" : filter.equals("deleted") ? "حذف شده" : "خوانده شده";
    }

    /** Lists the starred, deleted or read messages, under a bar naming the filter. */
    static class FilterClickListener implements View.OnClickListener {
        final Page2 page;
        final String filter;

        FilterClickListener(Page2 page, String filter) {
            this.page = page;
            this.filter = filter;
        }

        @Override
        public void onClick(View v) {
            page.showFilter(filter);
            ((TextView) page.findViewById(R.id.tv_sortedLayer)).setText(filterLabel(filter));
            // A visible sortedLayer is what lets onBackPressed slide the bar away and return to
            // the normal list.
            page.sortedLayer.setVisibility(View.VISIBLE);
        }
    }

    /** The filter's bar has slid away: the list goes back to the normal messages. */
    static class BackAnimationListener extends SlideEndListener {
        final Page2 page;

        BackAnimationListener(Page2 page) {
            // The parent hides sortedLayer first, so the next Back press skips the bar branch.
            super(page.sortedLayer, View.GONE);
            this.page = page;
        }

        @Override
        public void onAnimationEnd(android.view.animation.Animation animation) {
            super.onAnimationEnd(animation);
            page.showFilter("normal");
        }
    }

    /** Turns sorting by the stars' count on or off. */
    static class StarSortClickListener implements View.OnClickListener {
        final Page2 page;
        final boolean sorted;

        StarSortClickListener(Page2 page, boolean sorted) {
            this.page = page;
            this.sorted = sorted;
        }

        @Override
        public void onClick(View v) {
            // Set before ReloadTask runs, so listMessages either sorts by stars or keeps file
            // order; it is true from the normal header and false from the sorted bar.
            page.sortedStarMode = sorted;
            new ReloadTask(page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
