/*
 * Builds the app's main category screen. On creation it reads group names and each group's
 * categories, from bundled assets or, after a server refresh, from stored preferences, into two
 * static collections. It then shows them either as an expandable group list or as one flat list,
 * depending on a list-type setting. Touching a category starts Page2 for a result with the group
 * index, child index and category name. onCreate also uses the "firstTime" preferences to report
 * an install or a version update to a server, show a welcome dialog and the help screen once, and
 * schedule a weekly background category refresh that posts a notification naming new categories.
 * The static nested listeners, adapters, dialog and tasks each hold the activity and call back
 * into its fields and methods.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.NotificationCompat;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class Page1 extends Activity {

    /**
     * Reused for every asset file that loadCategories opens; each file is closed after reading,
     * before the next one is opened.
     */
    InputStream catsStream;
    /**
     * Group names in the order of the lines in the asset file. Being static, it can be read by the
     * adapters, GroupExpandListener and the background tasks without going through an activity
     * field. Each loadCategories call replaces it.
     */
    static List categoryNames;
    /**
     * Maps each group name to its List of category names. The key is the name string, so two
     * groups with the same line text would share one entry, and the later put would replace the
     * earlier one.
     */
    static HashMap categoryItems;
    ExpandableListView expandableCats;

    CategoryExpandableAdapter expandableAdapter;
    SlidingMenu slidingMenu;
    String text = "";

    /**
     * Three parallel lists filled only by setupFlatList. Flat position k shows childNames k and
     * maps back to group groupIndexes k and child childIndexes k.
     */
    ArrayList childNames = new ArrayList();
    ArrayList groupIndexes = new ArrayList();
    ArrayList childIndexes = new ArrayList();

    /**
     * Sent to the server, and appended to the "updated" preference key. For a new value that key
     * is absent, so its default of true sends onCreate into the update branch once.
     */
    String updateVersion = "154";
    static boolean categoriesLoaded = false;
    static String marketSuffix = "_bazar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_page1);

        // onMenuOpened, onBackPressed and MenuLogoClickListener all dereference slidingMenu, so it
        // is built first.
        initSlidingMenu();

        // Must run before either list setup, because both of them iterate categoryNames and
        // categoryItems.
        loadCategories();

        // A list type of 0 selects the expandable list; any other value selects the flat list.
        if (Ac_Splash.getListType(getApplicationContext()) == 0)
            setupExpandableList();
        else
            setupFlatList();

        // The title uses the same font asset and size from Ac_Splash as the rows, but in bold.
        // Reshaping through TextFixer happens only when needsTextFix says so.
        Typeface tf = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setTypeface(tf, Typeface.BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Ac_Splash.getFontSize(getApplicationContext()));
        if (Ac_Splash.needsTextFix(getApplicationContext()))
            title.setText(TextFixer.fix(title.getText().toString()));

        ((ImageView) findViewById(R.id.menuLogo)).setOnClickListener(new MenuLogoClickListener(this));

        // Set only on a first launch. Further down it suppresses the weekly check, because that
        // launch already started its own report.
        boolean startUpdateCats = false;
        // In "firstTime", the keys isItF, "updated"+updateVersion and showedHelp all default to
        // true when absent, so a missing key means the step is still to be done.
        SharedPreferences prefs = getSharedPreferences("firstTime", Context.MODE_PRIVATE);

        // First launch. The code reports "new" if online, then clears both isItF and this
        // version's update key so the update branch cannot also run. The flags are committed even
        // when offline, so the report is attempted on this launch only.
        if (prefs.getBoolean("isItF", true)) {
            startUpdateCats = true;
            if (NetUtil.isConnected(getApplicationContext())) {
                // From Honeycomb on, execute() runs AsyncTasks one after another.
                // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside the
                // others. The same split is repeated for every task below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    UpdateTask ut = new UpdateTask(this, "new");
                    ut.execute();
                } else {
                    UpdateTask ut = new UpdateTask(this, "new");
                    ut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isItF", false);
            editor.putBoolean("updated" + updateVersion, false);
            editor.commit();
            showWelcomeDialog();
        } else if (prefs.getBoolean("updated" + updateVersion, true)) {
            if (NetUtil.isConnected(getApplicationContext())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    UpdateTask ut2 = new UpdateTask(this, "updated");
                    ut2.execute();
                } else {
                    UpdateTask ut2 = new UpdateTask(this, "updated");
                    ut2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("updated" + updateVersion, false);
            editor.putBoolean("updated_showMessage1", true);
            editor.commit();
            showWelcomeDialog();
            // Plain PreloadTask has no onPostExecute, so its returned names are dropped. The
            // categories it stores take effect the next time loadCategories runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                PreloadTask preloadTask = new PreloadTask(this);
                preloadTask.execute();
            } else {
                PreloadTask preloadTask = new PreloadTask(this);
                preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }

        // Because showedHelp defaults to true, Help opens with extra "first" only once. The flag
        // is committed before Help starts, so returning here does not open it again.
        if (prefs.getBoolean("showedHelp", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("showedHelp", false);
            editor.commit();
            Intent helpIntent = new Intent(this, Help.class);
            helpIntent.putExtra("first", true);
            startActivity(helpIntent);
        }

        // Check for new categories at most once per week
        if (NetUtil.isConnected(getApplicationContext()) && !startUpdateCats) {
            // Takes the week number from the default calendar, e.g. 12. A stored -1 (never
            // checked) or any different number triggers the check.
            Calendar cal = Calendar.getInstance();
            int weekNumber = cal.get(Calendar.WEEK_OF_YEAR);
            SharedPreferences timePrefs = getSharedPreferences("lastTime_checked",
                    Context.MODE_PRIVATE);
            int lastTime_checked_cats = timePrefs.getInt("lastTime_checked_cats", -1);
            if (weekNumber != lastTime_checked_cats) {
                // The week is stored before the task runs, so a failed fetch is not retried until
                // the week number changes.
                SharedPreferences.Editor editor = timePrefs.edit();
                editor.putInt("lastTime_checked_cats", weekNumber);
                editor.commit();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    WeeklyCheckTask weekly = new WeeklyCheckTask(this);
                    weekly.execute();
                } else {
                    WeeklyCheckTask weekly = new WeeklyCheckTask(this);
                    weekly.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        // Ac_Update is started with request code 100, which onActivityResult handles.
        findViewById(R.id.rel_page1_update).setOnClickListener(new UpdateClickListener(this));

    }

    private void setupFlatList() {
        expandableCats = (ExpandableListView) findViewById(R.id.exListviewCats);
        expandableCats.setVisibility(View.GONE);
        // Walks each group i and child j in order. For example, groups with 2 and 3 categories
        // give flat positions 0 to 4, mapped to (0,0), (0,1), (1,0), (1,1) and (1,2). Each call
        // appends, so the lists hold one entry per category only if this runs once.
        for (int i = 0; i < categoryNames.size(); i++) {
            for (int j = 0; j < ((List) categoryItems.get(categoryNames.get(i))).size(); j++) {
                childNames.add((String) ((List) categoryItems.get(categoryNames.get(i))).get(j));
                groupIndexes.add(i);
                childIndexes.add(j);
            }
        }

        ListView listViewCats = (ListView) findViewById(R.id.listview_cats);
        listViewCats.setVisibility(View.VISIBLE);
        // The adapter holds childNames itself, so the rows show whatever that list contains.
        listViewCats.setAdapter(new CategoryListAdapter(getApplicationContext(), childNames));
        // The click listener translates a row position back through groupIndexes and childIndexes.
        listViewCats.setOnItemClickListener(new CategoryItemClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from Page2 (200) or from Ac_Update (100) refreshes the expandable rows. In
        // flat mode expandableAdapter is null, so nothing is refreshed.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            if (expandableAdapter != null) {
                expandableAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            if (expandableAdapter != null) {
                expandableAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setupExpandableList() {
        expandableCats = (ExpandableListView) findViewById(R.id.exListviewCats);
        expandableAdapter = new CategoryExpandableAdapter(this, this, categoryNames,
                categoryItems);

        // Passing false makes the header non-selectable. It is added before setAdapter, which
        // older ListView versions require for headers.
        expandableCats.addHeaderView(createHeaderView(), null, false);
        setupSpecialViews();

        Typeface tf = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));
        TextView bigcat = (TextView) findViewById(R.id.tv_bigcatName);
        bigcat.setTypeface(tf, Typeface.BOLD);

        expandableCats.setAdapter(expandableAdapter);
        // GroupClickListener toggles groups itself. GroupExpandListener then closes every other
        // group whenever one opens.
        expandableCats.setOnGroupClickListener(new GroupClickListener(this));
        expandableCats.setOnGroupExpandListener(new GroupExpandListener(this));
    }

    private void setupSpecialViews() {

        ((RelativeLayout) findViewById(R.id.rel_ersali))
                .setOnClickListener(new ErsaliClickListener(this));
        ((LinearLayout) findViewById(R.id.header_ersali))
                .setOnClickListener(new ErsaliClickListener(this));

        Typeface tf = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));

        ((TextView) findViewById(R.id.tv_ramadan_special)).setTypeface(tf, Typeface.BOLD);
        findViewById(R.id.rel_ramadan_special).setOnClickListener(new RamadanClickListener(this));

    }

    private void loadCategories() {
        SharedPreferences prefs = getSharedPreferences("memoryExist", Context.MODE_PRIVATE);

        // Fresh collections are created on each call, so the static fields are replaced rather
        // than appended to. An adapter built earlier keeps the old objects.
        categoryNames = new ArrayList();
        categoryItems = new HashMap();
        try {
            // data/cats.xml holds one group name per line. Its line count decides how many
            // per-group files or preference entries are read below.
            catsStream = getAssets().open("data/cats.xml");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(catsStream));
        String str;
        try {
            while ((str = in.readLine()) != null) {
                categoryNames.add(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            catsStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Until a server refresh has stored categories, each group i is read from its own asset,
        // e.g. group 0 from data/0_cats.xml, one category per line.
        if (!prefs.getBoolean("categories_updated", false)) {
            for (int i = 0; i < categoryNames.size(); i++) {
                try {
                    catsStream = getAssets().open("data/" + i + "_cats.xml");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                in = new BufferedReader(new InputStreamReader(catsStream));
                List tempList = new ArrayList();
                try {
                    while ((str = in.readLine()) != null) {
                        tempList.add(str);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    catsStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                categoryItems.put(categoryNames.get(i), tempList);
            }
        } else {
            // After a refresh, the categories come from "memoryExist": i_catsize gives the count
            // and i_catname j gives each name.
            for (int i = 0; i < categoryNames.size(); i++) {
                // If a group has no stored count, e.g. a group beyond those the server returned,
                // it gets 5 entries. Each entry is the fixed fallback text, because no name is
                // stored either.
                int catSize = prefs.getInt(i + "_catsize", 5);
                List tempList = new ArrayList();
                for (int j = 0; j < catSize; j++) {
                    tempList.add(prefs.getString(i + "_catname" + j,
                            "از طریق ارتباط با ما مشکل را گزارش دهید"));
                }

                categoryItems.put(categoryNames.get(i), tempList);
            }
        }

    }

    private void initSlidingMenu() {
        SlidingMenuBuilder smb = new SlidingMenuBuilder(this);
        slidingMenu = smb.build();

    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Returning false stops the options menu from opening, so the hardware menu key only
        // toggles the sliding menu.
        slidingMenu.toggle();
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sliding menu. The exit flow starts only when the menu is
        // already closed.
        if (!slidingMenu.isMenuShowing()) {
            confirmExit();
        } else
            slidingMenu.toggle();
    }

    private View createHeaderView() {
        // With a null parent, the layout parameters of the layout's root are not applied.
        return getLayoutInflater().inflate(R.layout.box_page1_ersali, null);
    }

    private void showWelcomeDialog() {
        WelcomeDialog mdialog = new WelcomeDialog(this);
        // A transparent window background lets the d_message layout supply its own background and
        // edges.
        mdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mdialog.show();
    }

    private void confirmExit() {

        // In "UI_Properties", showExitDialog defaults to true and showExitCheckBox to false. The
        // checkbox therefore appears only after the neutral button has been pressed once.
        SharedPreferences prefs = getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);
        if (prefs.getBoolean("showExitDialog", true)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("خروج از برنامه");
            if (prefs.getBoolean("showExitCheckBox", false)) {
                View checkBoxLayout = View.inflate(getApplicationContext(),
                        R.layout.box_dialog_exit, null);
                dialogBuilder.setView(checkBoxLayout);
                CheckBox showExit = (CheckBox) checkBoxLayout.findViewById(R.id.checkBox_showExit);
                // The listener writes the inverted check state as soon as the box changes, even if
                // the dialog is then cancelled.
                showExit.setOnCheckedChangeListener(new ExitCheckListener(this, prefs));

            }

            dialogBuilder.setIcon(R.drawable.ic_launcher);

            dialogBuilder.setPositiveButton("خروج", new ExitPositiveListener(this));

            dialogBuilder.setNegativeButton("انصراف", new ExitNegativeListener(this));

            dialogBuilder.setNeutralButton("نظر دهید", new ExitNeutralListener(this, prefs));

            dialogBuilder.show();
        } else {
            // Without the dialog, this exits the same way ExitPositiveListener does: it brings the
            // launch activity forward with CLEAR_TOP and exit=true, then finishes this activity.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                    getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putBoolean("exit", true);
            i.putExtras(bundle);
            startActivity(i);
            finish();
        }
    }

    /**
     * catCount receives the joined category names from WeeklyCheckTask, not a number. It is called
     * from onPostExecute, so the toasts and notification are created on the main thread.
     */
    final void showCategoriesAddedNotification(String catCount) {

        String info = "دسته بندی های "
                + catCount
                + " به برنامه اضافه شدند. شما می توانید با مراجعه به آن ها و لمس گزینه به روزرسانی پیامک ها ، پیامک های بخش های جدید را دریافت کنید\n"
                + "جهت مشاهده دسته های جدید برنامه نیاز به شروع مجدد دارد\n"
                + " برای شروع مجدد اینجا را لمس کنید";
        Intent presentIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                getBaseContext().getPackageName());
        presentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with no flags. Tapping the notification relaunches the app's launch
        // activity with CLEAR_TOP.
        PendingIntent presentPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                presentIntent, 0);

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.notif_32)
                .setLargeIcon(
                        BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.notif_72)).setContentTitle("دسته بندی ها به روز شد")
                .setContentText(info).setTicker("دسته بندی ها به روز شد").setAutoCancel(true).setContentIntent(presentPendingIntent);
        Toast.makeText(getApplicationContext(), "دسته بندی های " + catCount + " به برنامه اضافه شدند",
                Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(),
                "جهت مشاهده دسته های جدید برنامه نیاز به شروع مجدد دارد", Toast.LENGTH_LONG)
                .show();
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notifBuilder.setSound(ring);
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 22, so a newer notification replaces one still showing. setAutoCancel
        // removes it when tapped.
        mNotificationManager.notify(22, notifBuilder.build());
    }

    /** Shows one text with the older settings: font, size, colour and reshaping (UI_Properties). */
    static void showText(TextView tv, String text, Typeface tf, int sizeSp) {
        // Used by both adapters and the welcome dialog. Reshaping applies to the text passed in,
        // not to what the view already shows.
        Context context = tv.getContext();
        tv.setTypeface(tf);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(Ac_Splash.getFontColor(context));
        tv.setText(Ac_Splash.needsTextFix(context) ? TextFixer.fix(text) : text);
    }

    /** Opens the messages of child c of group g in Page2. */
    final void openCategory(int g, int c) {
        Intent intent = new Intent(this, Page2.class);
        intent.putExtra("groupNumber", g);
        intent.putExtra("childNumber", c);
        // g and c must be valid for the current categoryItems; the name is looked up there.
        // Request code 200 brings the result back to onActivityResult.
        intent.putExtra("itemName", (String) ((List) categoryItems.get(categoryNames.get(g))).get(c));
        startActivityForResult(intent, 200);
    }

    /** Groups and their categories; a category opens its messages. */
    static class CategoryExpandableAdapter extends android.widget.BaseExpandableListAdapter {
        final Page1 page;
        final List groups;
        final HashMap items;
        final Typeface tf;

        CategoryExpandableAdapter(Context context, Page1 page, List groups, HashMap items) {
            this.page = page;
            this.groups = groups;
            this.items = items;
            tf = Typeface.createFromAsset(context.getAssets(), Ac_Splash.getFontAsset(context));
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int g) {
            return ((List) items.get(groups.get(g))).size();
        }

        @Override
        public Object getGroup(int g) {
            return groups.get(g);
        }

        @Override
        public Object getChild(int g, int c) {
            return ((List) items.get(groups.get(g))).get(c);
        }

        /**
         * Ids are plain positions, so child ids repeat across groups. With hasStableIds true, the
         * list treats a position as the item's identity.
         */
        @Override
        public long getGroupId(int g) {
            return g;
        }

        @Override
        public long getChildId(int g, int c) {
            return c;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int g, boolean isExpanded, View convertView, android.view.ViewGroup parent) {
            // A recycled view is reused as it is, so every row view must contain
            // android.R.id.text1.
            View view = convertView != null ? convertView : page.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
            showText((TextView) view.findViewById(android.R.id.text1), (String) getGroup(g), tf, Ac_Splash.getFontSize(page));
            return view;
        }

        @Override
        public View getChildView(final int g, final int c, boolean isLastChild, View convertView, android.view.ViewGroup parent) {
            View view = convertView != null ? convertView : page.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            showText((TextView) view.findViewById(android.R.id.text1), (String) getChild(g, c), tf, Ac_Splash.getFontSize(page));
            // A new listener is set on each bind, so a recycled row opens the position it now
            // shows rather than the one it showed before. The row handles its own touch.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page.openCategory(g, c);
                }
            });
            return view;
        }

        @Override
        public boolean isChildSelectable(int g, int c) {
            return true;
        }
    }

    /** All categories in one list. */
    static class CategoryListAdapter extends android.widget.BaseAdapter {
        final Context context;
        final ArrayList names;
        final Typeface tf;

        CategoryListAdapter(Context context, ArrayList names) {
            this.context = context;
            this.names = names;
            tf = Typeface.createFromAsset(context.getAssets(), Ac_Splash.getFontAsset(context));
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            View view = convertView != null ? convertView : android.view.LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            showText((TextView) view.findViewById(android.R.id.text1), (String) names.get(position), tf, Ac_Splash.getFontSize(context));
            return view;
        }
    }

    static class CategoryItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        final Page1 page;

        CategoryItemClickListener(Page1 page) {
            this.page = page;
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // The flat ListView has no header, so the click position indexes the parallel lists
            // directly.
            page.openCategory((Integer) page.groupIndexes.get(position), (Integer) page.childIndexes.get(position));
        }
    }

    /** A group opens or closes on a touch. */
    static class GroupClickListener implements ExpandableListView.OnGroupClickListener {
        final Page1 page;

        GroupClickListener(Page1 page) {
            this.page = page;
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int g, long id) {
            if (parent.isGroupExpanded(g))
                parent.collapseGroup(g);
            else
                parent.expandGroup(g);
            // Returning true tells the list the click is handled, so it does not toggle the group
            // a second time. expandGroup still fires GroupExpandListener.
            return true;
        }
    }

    /** One group is open at a time. */
    static class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {
        final Page1 page;

        GroupExpandListener(Page1 page) {
            this.page = page;
        }

        @Override
        public void onGroupExpand(int g) {
            // Collapses every other group index from the static categoryNames. Collapsing a group
            // that is already closed only returns false.
            for (int i = 0; i < categoryNames.size(); i++) {
                if (i != g) page.expandableCats.collapseGroup(i);
            }
        }
    }

    /** The users' sent messages (Page2_Special). */
    static class ErsaliClickListener implements View.OnClickListener {
        final Page1 page;

        ErsaliClickListener(Page1 page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            page.startActivity(new Intent(page, Page2_Special.class));
        }
    }

    static class RamadanClickListener implements View.OnClickListener {
        final Page1 page;

        RamadanClickListener(Page1 page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            page.startActivity(new Intent(page, Ac_Ramadan.class));
        }
    }

    static class MenuLogoClickListener implements View.OnClickListener {
        final Page1 page;

        MenuLogoClickListener(Page1 page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            page.slidingMenu.toggle();
        }
    }

    /** The message update screen (Ac_Update): it compares the server's counts with the stored ones. */
    static class UpdateClickListener implements View.OnClickListener {
        final Page1 page;

        UpdateClickListener(Page1 page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            page.startActivityForResult(new Intent(page, Ac_Update.class), 100);
        }
    }

    static class WelcomeDialog extends android.app.Dialog {
        final Page1 page;

        WelcomeDialog(Page1 page) {
            super(page);
            this.page = page;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Window features must be requested before setContentView, or Android throws.
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            setContentView(R.layout.d_message);
            Typeface tf = Typeface.createFromAsset(page.getAssets(), Ac_Splash.getFontAsset(page));
            showText((TextView) findViewById(R.id.tv_title), "خوش آمدید", tf, Ac_Splash.getFontSize(page));
            showText((TextView) findViewById(R.id.tv_message), "پیامک های هر دسته را با لمس آن ببینید. پیامک ها را می توانید ستاره دار کنید، بخوانید یا حذف کنید و پیامک های تازه هر دسته را دریافت کنید.", tf, Ac_Splash.getMessageFontSize(page));
            findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /** Ticking the box stops the exit dialog from showing. */
    static class ExitCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
        final Page1 page;
        final SharedPreferences prefs;

        ExitCheckListener(Page1 page, SharedPreferences prefs) {
            this.page = page;
            this.prefs = prefs;
        }

        @Override
        public void onCheckedChanged(android.widget.CompoundButton button, boolean isChecked) {
            // Checking the box stores false, which makes confirmExit skip the dialog from then on.
            prefs.edit().putBoolean("showExitDialog", !isChecked).commit();
        }
    }

    /** Brings the launch activity to the top with exit=true, as confirmExit does without the dialog. */
    static class ExitPositiveListener implements android.content.DialogInterface.OnClickListener {
        final Page1 page;

        ExitPositiveListener(Page1 page) {
            this.page = page;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            Intent i = page.getPackageManager().getLaunchIntentForPackage(page.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("exit", true);
            page.startActivity(i);
            page.finish();
        }
    }

    static class ExitNegativeListener implements android.content.DialogInterface.OnClickListener {
        final Page1 page;

        ExitNegativeListener(Page1 page) {
            this.page = page;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /** Rating: opens the market, and from then on the dialog offers the box that stops it. */
    static class ExitNeutralListener implements android.content.DialogInterface.OnClickListener {
        final Page1 page;
        final SharedPreferences prefs;

        ExitNeutralListener(Page1 page, SharedPreferences prefs) {
            this.page = page;
            this.prefs = prefs;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            // Makes the next exit dialog include the checkbox. The dialog itself closes on the
            // button press, as AlertDialog buttons do by default.
            prefs.edit().putBoolean("showExitCheckBox", true).commit();
            Market.openMarketOrFallback(page, PapillonUtils.APP_PACKAGE, Market.MARKET_APP_URL);
            Toast.makeText(page, "با ۵ ستاره از ما حمایت کنید", Toast.LENGTH_LONG).show();
        }
    }

    /** Reports an install ("new") or an update ("updated") of this version to the server. */
    static class UpdateTask extends AsyncTask<Void, Void, Void> {
        final Page1 page;
        final String state;

        UpdateTask(Page1 page, String state) {
            this.page = page;
            this.state = state;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<>();
            params.put("state", state);
            params.put("version_code", page.updateVersion);
            params.put("sdk_version", Build.VERSION.SDK_INT + "");
            params.put("market", Market.MARKET_NUM + "");
            // Sent as "manufacturer , model". The server's reply is ignored.
            params.put("phone_model", Build.MANUFACTURER + " , " + Build.MODEL);
            JSONParser.get("http://apps-host.example/apps/smsbank/installs/create_install.php", params, false, page.getApplicationContext());
            return null;
        }
    }

    /**
     * Fetches the categories of each group from the server and stores them in the "memoryExist"
     * prefs that loadCategories reads from then on. Returns the names that are new to this screen,
     * joined, or null when the server could not be read.
     */
    static class PreloadTask extends AsyncTask<Void, Void, String> {
        final Page1 page;

        PreloadTask(Page1 page) {
            this.page = page;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Expects "success" equal to 1 and a "groups" array of arrays, matched by index to
            // categoryNames. The loop covers only as many groups as both of them have.
            org.json.JSONObject json = JSONParser.get("http://apps-host.example/apps/smsbank/categories/get_cats.php", null, false, page.getApplicationContext());
            try {
                if (json == null || json.getInt("success") != 1) return null;
                org.json.JSONArray groups = json.getJSONArray("groups");
                SharedPreferences.Editor editor = page.getSharedPreferences("memoryExist", Context.MODE_PRIVATE).edit();
                StringBuilder added = new StringBuilder();
                for (int i = 0; i < categoryNames.size() && i < groups.length(); i++) {
                    org.json.JSONArray cats = groups.getJSONArray(i);
                    List known = (List) categoryItems.get(categoryNames.get(i));
                    // For example, if known holds A and B and the server sends A, C, D, this
                    // stores size 3 and names A, C, D. added becomes "C، D". Categories dropped by
                    // the server are not reported.
                    editor.putInt(i + "_catsize", cats.length());
                    for (int j = 0; j < cats.length(); j++) {
                        editor.putString(i + "_catname" + j, cats.getString(j));
                        if (!known.contains(cats.getString(j)))
                            added.append(added.length() > 0 ? "، " : "").append(cats.getString(j));
                    }
                }
                // From now on, this flag makes loadCategories read from the preferences. Nothing
                // is saved until this commit, so an exception in the middle of the loop stores
                // nothing.
                editor.putBoolean("categories_updated", true);
                editor.commit();
                return added.toString();
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                return null;
            }
        }
    }

    /** The weekly check: as PreloadTask, and tells the user about the categories it added. */
    static class WeeklyCheckTask extends PreloadTask {

        WeeklyCheckTask(Page1 page) {
            super(page);
        }

        @Override
        protected void onPostExecute(String added) {
            // null (a failed read) or an empty string (nothing new) shows nothing.
            if (added != null && added.length() > 0)
                page.showCategoriesAddedNotification(added);
        }
    }
}
