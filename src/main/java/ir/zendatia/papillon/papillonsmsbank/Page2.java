package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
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
    SharedPreferences smsPrefs;
    ArrayList filteredMessages;
    ArrayList filteredIds;
    int groupNumber;
    int childNumber;
    int pendingCount;
    int lastSyncCount;
    int lastCount;
    int totalToDownload = -1;
    int currentSize = 0;
    boolean isLoading = false;
    boolean firstLoad = true;
    ArrayList messageItems = new ArrayList();
    String itemName;
    boolean selectAll = false;
    ProgressDialog downloadDialog;
    ProgressDialog progressDialog;
    SharedPreferences updatePrefs;
    SharedPreferences.Editor updateEditor;
    JSONArray messagesArray;
    String currentFilter = "";
    TextView headerText;
    TextView countText;
    Button actionButton;
    SettingsStore helper = new SettingsStore();
    boolean sortedStarMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_page2);

        updatePrefs = getSharedPreferences("updates", 0);
        updateEditor = updatePrefs.edit();

        if (Ac_Splash.isPremium(getApplicationContext())) {
            Adad.setDisabled(true);
        }

        // The launching intent must carry extras. A missing int key reads as 0.
        Bundle args = getIntent().getExtras();
        groupNumber = args.getInt("groupNumber");
        childNumber = args.getInt("childNumber");
        itemName = args.getString("itemName");

        messageMap = new HashMap();
        smsPrefs = getSharedPreferences("smsProperties", 0);

        // executeOnExecutor only exists from API 11, and from then on plain execute() runs tasks
        // one at a time, so the pool is used to let this task run alongside others.
        if (Build.VERSION.SDK_INT < 11) {
            new InitTask(this).execute();
        } else {
            new InitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        ((ImageView) findViewById(R.id.menuLogo)).setOnClickListener(new MenuLogoClickListener(this));
    }

    /**
     * The slide animations are created here, so they stay null until this runs.
     */
    final void initViews() {
        leftArrowLayout = (RelativeLayout) findViewById(R.id.rel_topLeftArrow);
        leftArrowImage = (ImageView) findViewById(R.id.img_topLeftArrow);
        starTopLayout = (RelativeLayout) findViewById(R.id.rel_starTop);
        garbageTopLayout = (RelativeLayout) findViewById(R.id.rel_garbageTop);
        readTopLayout = (RelativeLayout) findViewById(R.id.rel_readTop);

        createAnimations();

        leftArrowLayout.setOnClickListener(new LeftArrowClickListener(this));
        starTopLayout.setOnClickListener(new StarTopClickListener(this));
        garbageTopLayout.setOnClickListener(new GarbageTopClickListener(this));
        readTopLayout.setOnClickListener(new ReadTopClickListener(this));
    }

    /**
     * The slide-ins move horizontally from one parent width to the left into place, and the
     * slide-outs go back the same way, each over 400 ms.
     */
    private void createAnimations() {
        starSlideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        starSlideIn.setDuration(400L);
        starSlideIn.setAnimationListener(new StarSlideInListener(this));

        garbageSlideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        garbageSlideIn.setDuration(400L);
        garbageSlideIn.setAnimationListener(new GarbageSlideInListener(this));

        readSlideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        readSlideIn.setDuration(400L);
        readSlideIn.setAnimationListener(new ReadSlideInListener(this));

        starSlideOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        starSlideOut.setDuration(400L);
        starSlideOut.setAnimationListener(new StarSlideOutListener(this));

        garbageSlideOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        garbageSlideOut.setDuration(400L);
        garbageSlideOut.setAnimationListener(new GarbageSlideOutListener(this));

        readSlideOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        readSlideOut.setDuration(400L);
        readSlideOut.setAnimationListener(new ReadSlideOutListener(this));
    }

    final void createSlidingMenu() {
        slidingMenu = new SlidingMenuBuilder(this).build();
    }

    /**
     * "input_method" is Context.INPUT_METHOD_SERVICE. The token comes from the given view's
     * window.
     */
    public static void hideKeyboard(Activity activity, View windowToken) {
        ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(windowToken.getApplicationWindowToken(), 0);
    }

    public boolean needsUpdate() {
        boolean needsUpdate = false;
        // With no connection this always returns false, whatever was stored.
        if (NetUtil.getConnectivityStatus(getApplicationContext()) != NetUtil.TYPE_NOT_CONNECTED) {
            Calendar calendar = Calendar.getInstance();
            // Fields 6 and 11 are Calendar.DAY_OF_YEAR and Calendar.HOUR_OF_DAY.
            int todayDayOfYear = calendar.get(6);
            int currentHour = calendar.get(11);
            SharedPreferences prefs = getSharedPreferences("lastTime_checked", 0);
            // The stored value is "dayOfYear,hour", e.g. "45,13", kept per group and child. Any
            // other value means the last check was in a different hour. Day of year starts at 1,
            // so the "0,0" default never matches and a first check always needs an update.
            if (!prefs.getString("lastTime_checked_" + groupNumber + "_" + childNumber + "_starNum", "0,0").equals(todayDayOfYear + "," + currentHour)) {
                needsUpdate = true;
                Log.e("true", "true");
            }
        }
        return needsUpdate;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        slidingMenu.c(true);
        return false;
    }

    @Override
    public void onBackPressed() {
        // Each back press peels off one layer in this order: the sliding menu, then the sorted
        // layer, then sorted-star mode, and only then leaves the activity. The early returns keep
        // one press from doing two of these.
        if (slidingMenu.c()) {
            slidingMenu.c(true);
            return;
        }
        // 0 is View.VISIBLE. The layer slides up by its parent's height over 300 ms after a 100 ms
        // delay, and BackAnimationListener handles the end.
        if (sortedLayer.getVisibility() == 0) {
            TranslateAnimation slideBack = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
            slideBack.setDuration(300L);
            slideBack.setStartOffset(100L);
            slideBack.setAnimationListener(new BackAnimationListener(this));
            sortedLayer.startAnimation(slideBack);
            return;
        }
        if (sortedStarMode) {
            sortedStarMode = false;
            if (Build.VERSION.SDK_INT < 11) {
                new ReloadTask(this).execute();
                return;
            } else {
                new ReloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }
        // overridePendingTransition has to follow the finish that super.onBackPressed triggers.
        // The tasks below are started after it and still run once the activity is finishing.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Saving is skipped when no message state was collected.
        if (messageMap.size() > 0) {
            if (Build.VERSION.SDK_INT < 11) {
                new SaveMessagesTask(this).execute();
            } else {
                new SaveMessagesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        boolean connected = NetUtil.isConnected(getApplicationContext());
        if (connected) {
            if (Build.VERSION.SDK_INT < 11) {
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
        filteredMessages = new ArrayList();
        filteredIds = new ArrayList();
        // filteredMessages and filteredIds are appended together, so the same index refers to the
        // same message in both. Ids with no stored flags get the default string and so count as
        // unread and not deleted. "deleted" ignores every other flag, while the other filters all
        // exclude deleted messages. An unknown filterType leaves both lists empty.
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
        // 0 is View.VISIBLE and 8 is View.GONE. The normal header and sorted-stars bar are shown
        // only for the "normal" filter, and sorted-star mode picks between them.
        if (filterType.equals("normal")) {
            if (!sortedStarMode) {
                normalHeader.setVisibility(0);
                findViewById(R.id.rel_sorted_stars).setVisibility(8);
            } else {
                findViewById(R.id.rel_sorted_stars).setVisibility(0);
            }
        } else {
            normalHeader.setVisibility(8);
            findViewById(R.id.rel_sorted_stars).setVisibility(8);
        }
    }

    public int starState(String flags) {
        // Returns 0 when the flags contain "f0" and 1 otherwise, so a string with no f flag counts
        // as starred.
        return flags.contains("f0") ? 0 : 1;
    }

    final View createHeader() {
        return getLayoutInflater().inflate(R.layout.box_page2_header, null);
    }

    public void setupHeader() {
        Typeface font = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));
        ((TextView) findViewById(R.id.tv_header_title)).setTypeface(font);
        normalHeader = (RelativeLayout) findViewById(R.id.rel_Header_normal);
        normalHeader.setOnClickListener(new NormalHeaderClickListener(this));
        findViewById(R.id.rel_stars_normal).setOnClickListener(new NormalStarsClickListener(this));
        findViewById(R.id.rel_sorted_stars).setOnClickListener(new SortedStarsClickListener(this));
        findViewById(R.id.rel_smallBack).setOnClickListener(new SmallBackClickListener(this));
        ((TextView) findViewById(R.id.tv_sorted)).setTypeface(font);
    }

    protected void downloadMessages() {
        // lastCount is the number already held. For example, totalToDownload 120 with 80 stored
        // shows "Downloading 40 SMS".
        currentSize = messagesArray.length();
        lastCount = currentSize;
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setMessage("Downloading " + (totalToDownload - lastCount) + " SMS");
        // Style 1 is ProgressDialog.STYLE_HORIZONTAL. The dialog is only built and configured
        // here, not shown.
        downloadDialog.setProgressStyle(1);
        downloadDialog.setCancelable(false);
        if (Build.VERSION.SDK_INT < 11) {
            new DownloadMessagesTask(this).execute();
        } else {
            new DownloadMessagesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    final void saveMessagesToFile() {
        JSONObject container = new JSONObject();
        try {
            // The array is wrapped as {"messages": [...]}. If put fails, the file is still written
            // with whatever the object holds.
            container.put("messages", messagesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // One file per group and child in internal storage, e.g. group 3, child 5 gives
            // "3_5.json". FileWriter without append replaces any earlier file.
            File file = new File(getFilesDir() + File.separator + this.groupNumber + "_" + this.childNumber + ".json");
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(container.toString());
            writer.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }
}
