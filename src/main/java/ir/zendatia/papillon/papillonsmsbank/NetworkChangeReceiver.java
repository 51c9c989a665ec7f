/*
 * Reacts to connectivity broadcasts by checking a server feed of announcements for ids not yet
 * stored, and posts one notification when it finds any. A check happens at most once per
 * reconnection and once per day of year. onReceive keeps these two gates in SharedPreferences and
 * starts NotificationTask only when both allow it. The task compares the fetched ids with the
 * stored id list, first building that list through rebuildNotifications when none exists, and
 * counts the new ones with countMissingIds.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;

public class NetworkChangeReceiver extends BroadcastReceiver {

	
	/**
	 * Set on each onReceive and read later by NotificationTask and rebuildNotifications, so a task
	 * must only be started after it is assigned.
	 */
	Context context;

	@Override
	public void onReceive(Context newContext, Intent intent) {
		

		context = newContext;
				
		SharedPreferences check1 = context.getSharedPreferences("check1", Context.MODE_PRIVATE); // 0 - for private mode
		// True means no connected broadcast has been handled since the last disconnect. It
		// defaults to true, so the first broadcast after install can trigger a check.
		boolean internetChecked = check1.getBoolean("check", true);

		if(NetUtil.getConnectivityStatus(context) != NetUtil.TYPE_NOT_CONNECTED && internetChecked)
		{

			SharedPreferences.Editor editor = check1.edit();
			// Cleared before any check, so further broadcasts while still connected do nothing
			// until a disconnect sets it back to true.
			editor.putBoolean("check", false);
			editor.commit();


			Calendar c = Calendar.getInstance();
			// Only the day of year (1 to 366) is kept, without the year, so the same day in
			// another year counts as already checked.
			int currentDay = c.get(Calendar.DAY_OF_YEAR);
			
			
			//check notifications at most once per day
	        SharedPreferences lastCheck = context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE); // 0 - for private mode
			int lastTimeDateChecked = lastCheck.getInt("lastTime_checked_notif", 0);
			
			if(lastTimeDateChecked != currentDay)
			{
				//save the day of this check to shared prefs
				SharedPreferences.Editor lastCheckEditor = lastCheck.edit();
				// The day is saved before the task runs, so a failed fetch is not retried until
				// another day.
				lastCheckEditor.putInt("lastTime_checked_notif", currentDay);
				lastCheckEditor.commit();
				
				
				//executeOnExecutor is only available from API 11
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					new NotificationTask(NetworkChangeReceiver.this).execute();
				}
				else{
					new NotificationTask(NetworkChangeReceiver.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			
		}

		else if(NetUtil.getConnectivityStatus(context) == NetUtil.TYPE_NOT_CONNECTED)
		{
			// Any disconnected broadcast re-arms the flag, so the next connection can check again.
			SharedPreferences.Editor editor = check1.edit();
			editor.putBoolean("check", true);
			editor.commit();
		}


	}

	/**
	 * Counts the ids in the comma-separated new list that occur nowhere in the old string. Because
	 * ids are wrapped as n<id>n, n1n is not found inside n12n. Example: new n3n,n4n against old
	 * n1n,n2n,n3n gives 1. An empty new list splits into one empty string, which every string
	 * contains, so the result is 0.
	 */
	public int countMissingIds(String newNotifications, String oldNotifications)
	{
		int result = 0;
		String[] newN = newNotifications.split(",");

		for (int k = 0; k<newN.length; k++)
		{
			if(!oldNotifications.contains(newN[k]))
			{
				result++;
			}
		}
		return result;
	}
	
	//copies stored notifications to the "notifn<i>n" keys and returns their ids
	final String rebuildNotifications()
	{
		//get old notifications
		SharedPreferences notif_sharedOld = context.getSharedPreferences("notif_SharedPrefs", Context.MODE_PRIVATE); // 0 - for private mode
		
		int oldNumber = notif_sharedOld.getInt("notifNumber", 0);
		
		String resultingIds = "";
		
		SharedPreferences.Editor editor = notif_sharedOld.edit();
		
		// Only counts 1 and 2 get an id list. A count of 0 writes an empty list and returns at
		// once. Any other count writes no list and returns an empty string, while the loop still
		// copies its entries.
		if(oldNumber == 2)
		{
			resultingIds = "n1n,n2n";
			editor.putString("notif_n_ids", "n1n,n2n");
			editor.commit();
		}		
		else if(oldNumber == 1)
		{
			resultingIds = "n1n";
			editor.putString("notif_n_ids", "n1n");
			editor.commit();
		}		
		else if(oldNumber == 0)
		{
			resultingIds = "";
			editor.putString("notif_n_ids", "");
			editor.commit();
			return resultingIds;
		}
		
		for(int i = 1; i <= oldNumber; i++)
		{
			// Entries move from 0-based to 1-based keys: with a count of 2, notif0type becomes
			// notifn1ntype and notif1type becomes notifn2ntype, and missing keys get the defaults
			// given here.
			editor.putString("notifn"+i+"ntype", notif_sharedOld.getString("notif"+(i-1)+"type", "blank"));
			editor.putString("notifn"+i+"ntitle", notif_sharedOld.getString("notif"+(i-1)+"title", "پیام خالی"));
			editor.putString("notifn"+i+"nmessage", notif_sharedOld.getString("notif"+(i-1)+"message", ""));
			editor.putString("notifn"+i+"nimg", notif_sharedOld.getString("notif"+(i-1)+"img", "no"));
			editor.putString("notifn"+i+"nlink", notif_sharedOld.getString("notif"+(i-1)+"link", "no"));
			
			
			// The first entry and the rest get different fixed date strings.
			if(i == 1)
			{
				editor.putString("notifn"+i+"nnotifdate", "92/12/11");
			}
			else
			{
				editor.putString("notifn"+i+"nnotifdate", "93/01/01");
			}

			
			editor.commit();
		}
		return resultingIds;
	}

	/**
	 * Fetches the announcements feed and, when it holds ids that are not stored yet, shows one
	 * notification that opens Ac_Announcements.
	 */
	class NotificationTask extends AsyncTask<String, String, String> {
		NetworkChangeReceiver receiver;
		int newCount = 0;

		NotificationTask(NetworkChangeReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				// "def" means no id list was ever stored, which triggers the one-time rebuild.
				String oldIds = receiver.context.getSharedPreferences("notif_SharedPrefs", Context.MODE_PRIVATE).getString("notif_n_ids", "def");
				if (oldIds.equals("def")) {
					oldIds = receiver.rebuildNotifications();
				}
				JSONArray list = JSONParser.get(Ac_Announcements.FEED_URL, new HashMap<String, String>(), false, receiver.context).getJSONArray("notifications");
				String ids = "";
				for (int i = 0; i < list.length(); i++) {
					// Ids are wrapped like the stored ones: ids 5 and 7 give n5n,n7n.
					ids += (i == 0 ? "" : ",") + "n" + list.getJSONObject(i).getString("id") + "n";
				}
				// An empty feed gives 0 without calling countMissingIds, and any exception above
				// leaves newCount at 0, so nothing is shown.
				newCount = ids.equals("") ? 0 : receiver.countMissingIds(ids, oldIds);
			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (newCount > 0) {
				Intent intent = new Intent(receiver.context, Ac_Announcements.class).putExtra("fromMenu", false);
				// From API 26 on, a notification needs a channel; creating one again with an
				// existing id does not replace it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					((NotificationManager) receiver.context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
							new NotificationChannel(PapillonUtils.CHANNEL_NOTIFICATION_ID_GENERAL, "General", NotificationManager.IMPORTANCE_DEFAULT));
				}
				NotificationCompat.Builder builder = new NotificationCompat.Builder(receiver.context, PapillonUtils.CHANNEL_NOTIFICATION_ID_GENERAL)
						.setSmallIcon(R.drawable.notif_32)
						.setContentTitle("پیام جدید")
						.setContentText(Helper.number2farsi(newCount) + " پیام تازه از پاپیون")
						.setAutoCancel(true)
						.setContentIntent(PendingIntent.getActivity(receiver.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
				((NotificationManager) receiver.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(25, builder.build());
			}
		}
	}
}
