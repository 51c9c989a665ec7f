/*
 * Shows the announcements list and keeps it in the notif_SharedPrefs preferences, where
 * notif_n_ids holds a comma-separated list of ids wrapped as "n<id>n" and each announcement's
 * fields live under "notif" + id + field name. onCreate first fills notifications, either by
 * migrating the old index-based entries (initDefaults) or by loading the stored ones
 * (loadNotifications). When online, NotificationsLoader fetches the feed, saves only ids not yet
 * in notifIds, appends them and lists everything; when offline the stored list is shown at once.
 * Both paths reverse the list so the last stored entries appear on top.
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
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ac_Announcements extends Activity {

	/** The announcements feed of the older version; NetworkChangeReceiver reads it too. */
	static final String FEED_URL = "http://apps-host.example/apps/smsbank/newNotifications/get_notifications.php";

	/**
	 * Stored announcements in notif_n_ids order; feed entries are appended after them, so
	 * reversing the list puts the newest on top.
	 */
	ArrayList notifications = new ArrayList();
	SharedPreferences prefs;
	/**
	 * In-memory copy of notif_n_ids; NotificationsLoader checks new ids against it, extends it on
	 * its background thread and writes it back.
	 */
	String notifIds;
	boolean fromMenu;
	String notifIdsToShow;
	/**
	 * Filled in doInBackground and read only in onPostExecute, which AsyncTask runs on the UI
	 * thread after the background work has finished.
	 */
	ArrayList notifBuffer;
	Helper helper = new Helper();
	ProgressDialog progressDialog;
	int notifCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_announcements);
		
		prefs = getSharedPreferences("notif_SharedPrefs", Context.MODE_PRIVATE);
		// "def" is only returned when the key is missing, which marks storage still in the old
		// index-based form, so those entries are migrated instead of loaded.
		notifIds = prefs.getString("notif_n_ids", "def");
		if(notifIds.equals("def")) {
			initDefaults();
		}
		else {
			loadNotifications();
		}
		
		
		// The launching intent must carry an extras bundle; a missing fromMenu key reads as false.
		fromMenu = getIntent().getExtras().getBoolean("fromMenu");
		if(!fromMenu) {
			notifIdsToShow = prefs.getString("notif_n_ids_ToShow", "nok");		
		}
		
		if(NetUtil.getConnectivityStatus(getApplicationContext()) != NetUtil.TYPE_NOT_CONNECTED) {
			// executeOnExecutor exists only from Honeycomb on, where plain execute() would run
			// tasks one at a time; the thread pool keeps the loader from waiting behind other
			// tasks.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				new NotificationsLoader(Ac_Announcements.this)
				.execute();
			}
			else {
				new NotificationsLoader(Ac_Announcements.this)
    			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید ، نمایش"
					+ " پیام های ذخیره شده", Toast.LENGTH_LONG).show(); 
			// Offline, only what initDefaults or loadNotifications put into notifications can be
			// shown.
			ListView lv = (ListView) findViewById(R.id.listview_notifs);
			if(notifications.size() != 0) {
				// newest notifications first
				ArrayList notifReversed = new ArrayList();
				for(int i = notifications.size()-1 ; i >= 0 ;i--) {
					notifReversed.add((NotificationItem) notifications.get(i));
				}
				lv.setAdapter(new NotificationAdapter(Ac_Announcements.this
						, this, notifReversed));
			}
			else {
				Toast.makeText(getApplicationContext(), "پیامی موجود نیست ، برای"
						+ " دریافت پیام جدید به اینترنت متصل شوید" ,
						Toast.LENGTH_LONG).show();
			}
		}
		
		// The title uses the bundled droid.ttf, not the font chosen through Ac_Splash, but takes
		// its size from Ac_Splash.getFontSize.
		Typeface type = Typeface.createFromAsset(getAssets(), "droid.ttf");
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTypeface(type, Typeface.BOLD);
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Ac_Splash.getFontSize(getApplicationContext()));
		if(Ac_Splash.needsTextFix(getApplicationContext())) {
			tv_title.setText(TextFixer.fix(tv_title.getText().toString()));
		}
		
		((RelativeLayout) findViewById(R.id.rel_back)).setOnClickListener(new AnnouncementsBackListener(Ac_Announcements.this));
		
	}
	
	// copies the index-based notification entries into the id-based keys
	private void initDefaults() {
		// Old entry i-1 becomes id "n<i>n": with notifNumber 2, notif0title is copied to
		// notifn1ntitle, which is exactly the key loadNotifications builds as "notif" + "n1n" +
		// "title".
		int temp = prefs.getInt("notifNumber", 0);
		SharedPreferences.Editor editor = prefs.edit();
		notifCount = temp;
		if(notifCount == 2) {
			editor.putString("notif_n_ids", "n1n,n2n");
			notifIds ="n1n,n2n";
			editor.commit();
		}
		else if(notifCount == 1) {
			editor.putString("notif_n_ids", "n1n");
			notifIds = "n1n";	
			editor.commit();		
		}
		else if(notifCount == 0) {
			editor.putString("notif_n_ids", "");
			notifIds = "";
			editor.commit();
			return;
		}
		for(int i = 1 ; i <= temp ; i++) {
			NotificationItem item = new NotificationItem();
			item.type = prefs.getString("notif" + (i-1) + "type", "blank");
			item.title = prefs.getString("notif" + (i-1) + "title", "پیام خالی");
			item.message = prefs.getString("notif" + (i-1) + "message", "");
			item.img = prefs.getString("notif" + (i-1) + "img", "no");
			item.link = prefs.getString("notif" + (i-1) + "link", "no");
			
			editor.putString("notifn" + i + "ntype", prefs.getString("notif" + (i-1) + "type", "blank"));
			editor.putString("notifn" + i + "ntitle", prefs.getString("notif" + (i-1) + "title", "پیام خالی"));
			editor.putString("notifn" + i + "nmessage", prefs.getString("notif" + (i-1) + "message", ""));
			editor.putString("notifn" + i + "nimg", prefs.getString("notif" + (i-1) + "img", "no"));
			editor.putString("notifn" + i + "nlink", prefs.getString("notif" + (i-1) + "link", "no"));
			// The old entries carry no date, so the first one gets one fixed date and every later
			// one another.
			if(i == 1) {
			editor.putString("notifn" + i + "nnotifdate", "92/12/11");
			item.notifDate = "92/12/11";
			}
			else {
			editor.putString("notifn" + i + "nnotifdate", "93/01/01");
			item.notifDate = "93/01/01";
			}
			editor.commit();
			notifications.add(item);
		}
		
	}
	
	private void loadNotifications() {
		// split(",") on an empty string yields one empty element, so the empty list is checked
		// first; otherwise "" would count as one announcement.
		String[] temp = notifIds.split(",");
		
		if(notifIds.equals("")) {
			notifCount = 0;
		}
		else {
			notifCount = temp.length;
		}
		for(int i = 0 ; i < notifCount ; i++) {
			NotificationItem item = new NotificationItem();
			// Any field missing from prefs falls back to a default such as the placeholder title
			// instead of failing.
			item.type = prefs.getString("notif" + temp[i] + "type", "blank");
			item.title = prefs.getString("notif" + temp[i] + "title", "پیام خالی");
			item.message = prefs.getString("notif" + temp[i] + "message", "");
			item.img = prefs.getString("notif" + temp[i] + "img", "no");
			item.link = prefs.getString("notif" + temp[i] + "link", "no");
			item.notifDate = prefs.getString("notif" + temp[i] + "notifdate", "");
			notifications.add(item);
		}
	}

/**
 * Returns, in order, each id from ids that occurs nowhere in excluded. The test is a substring
 * search, so it depends on the "n…n" wrapping: with ids "n1n,n4n" and excluded "n12n" both are
 * kept, whereas a bare "1" would have been found inside "12".
 */
public ArrayList filterIds(String ids, String excluded) {
	String rawIds[] = ids.split(",");
	ArrayList result = new ArrayList();
	for(int i = 0 ; i < rawIds.length ; i++) {
		if(!excluded.contains(rawIds[i])) {
			result.add(rawIds[i]);
		}
	}
	return result;
}

	/**
	 * Fetches the feed, stores the announcements not kept yet under their "n<id>n" keys and adds
	 * them to notif_n_ids, then lists all of them, newest first.
	 */
	class NotificationsLoader extends AsyncTask<String, String, String> {
		Ac_Announcements activity;
		boolean success = true;

		NotificationsLoader(Ac_Announcements activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the screen stays blocked until onPostExecute dismisses the
			// dialog.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("در حال دریافت پیام ها ...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			notifBuffer = new ArrayList();
			try {
				// The response's "notifications" array holds one object per announcement, read for
				// id, type, title, message, img, link and notifdate.
				JSONArray list = JSONParser.get(FEED_URL, new HashMap<String, String>(), false, getApplicationContext()).getJSONArray("notifications");
				String ids = "";
				for (int i = 0; i < list.length(); i++) {
					// Builds the feed ids in the same wrapped, comma-separated form as
					// notif_n_ids, e.g. ids 7 and 9 give "n7n,n9n".
					ids += (i == 0 ? "" : ",") + "n" + list.getJSONObject(i).getString("id") + "n";
				}
				// An empty feed skips filterIds and yields no new ids.
				ArrayList newIds = ids.equals("") ? new ArrayList() : filterIds(ids, notifIds);
				SharedPreferences.Editor editor = prefs.edit();
				for (int i = 0; i < list.length(); i++) {
					JSONObject json = list.getJSONObject(i);
					String id = "n" + json.getString("id") + "n";
					// Ids already stored are skipped, so fetching again adds neither duplicate
					// prefs entries nor duplicate rows.
					if (!newIds.contains(id)) continue;
					NotificationItem item = new NotificationItem();
					item.type = json.getString("type");
					item.title = json.getString("title");
					item.message = json.getString("message");
					item.img = json.getString("img");
					item.link = json.getString("link");
					item.notifDate = json.getString("notifdate");
					editor.putString("notif" + id + "type", item.type);
					editor.putString("notif" + id + "title", item.title);
					editor.putString("notif" + id + "message", item.message);
					editor.putString("notif" + id + "img", item.img);
					editor.putString("notif" + id + "link", item.link);
					editor.putString("notif" + id + "notifdate", item.notifDate);
					// Appended in memory here; the whole list is persisted in one commit after the
					// loop.
					notifIds = notifIds.equals("") ? id : notifIds + "," + id;
					notifBuffer.add(item);
				}
				editor.putString("notif_n_ids", notifIds);
				editor.commit();
			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
				success = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			notifications.addAll(notifBuffer);
			if (!success) {
				// A failed fetch still goes on to list whatever is stored.
				Ac_Splash.showProblem(getApplicationContext());
			}
			if (notifications.size() != 0) {
				ArrayList notifReversed = new ArrayList();
				for (int i = notifications.size() - 1; i >= 0; i--) {
					notifReversed.add((NotificationItem) notifications.get(i));
				}
				((ListView) findViewById(R.id.listview_notifs)).setAdapter(new NotificationAdapter(activity, activity, notifReversed));
			} else {
				Toast.makeText(getApplicationContext(), "پیامی موجود نیست", Toast.LENGTH_LONG).show();
			}
		}
	}

	class AnnouncementsBackListener implements View.OnClickListener {
		Ac_Announcements activity;

		AnnouncementsBackListener(Ac_Announcements activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	/** The list rows: title, text and date of each announcement (the b_notifs row). */
	class NotificationAdapter extends ArrayAdapter<NotificationItem> {

		NotificationAdapter(Activity activity, Activity context, ArrayList<NotificationItem> items) {
			// ArrayAdapter fills the messages_content view of each b_notifs row from the item's
			// toString(); title and date are set in getView.
			super(context, R.layout.b_notifs, R.id.messages_content, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			((TextView) row.findViewById(R.id.messages_title)).setText(getItem(position).title);
			((TextView) row.findViewById(R.id.messages_date)).setText(getItem(position).notifDate);
			// Rows are recycled, so the image is hidden on every bind.
			row.findViewById(R.id.messages_img).setVisibility(View.GONE);
			return row;
		}
	}

}
