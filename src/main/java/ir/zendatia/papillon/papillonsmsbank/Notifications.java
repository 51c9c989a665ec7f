/*
 * Lists the user's notifications page by page in a RecyclerView. onCreate starts a
 * NotificationsLoader at offset 0, and the scroll listener starts another at offset items.size()
 * when the end of the list is reached. Each loader fetches a page on a pool thread, then on the
 * main thread parses it into the shared items and itemFlags lists and refreshes the adapter. The
 * loading and hasMore flags gate the scroll-triggered loads, and the ll_loading panel switches
 * between a spinner, error text with a retry click, and hidden.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends Activity {

	Typeface typeface;
	NotificationsAdapter adapter;
	private ArrayList<HashMap<String, String>> items;
	private ArrayList<Boolean> itemFlags;
	private TextView loadingMoreView;
	private boolean loading = false, hasMore = true;

	/**
	 * Resets the panel to the spinner alone and drops any retry click handler left by an earlier
	 * error.
	 */
	private void showLoading() {
		findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_error).setVisibility(View.GONE);
		findViewById(R.id.retry).setVisibility(View.GONE);
		findViewById(R.id.ll_loading).setOnClickListener(null);
	}

	/**
	 * The whole ll_loading panel becomes the click target for retrying, not just the retry view.
	 */
	private void showError(String errorString, View.OnClickListener onClickListener) {
		findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.newpbar).setVisibility(View.GONE);
		findViewById(R.id.retry).setVisibility(View.VISIBLE);
		TextView erv = (TextView) findViewById(R.id.tv_error);
		erv.setText(errorString);
		erv.setTypeface(FormatUtils.getTypeface(getApplicationContext()));
		erv.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_loading).setOnClickListener(onClickListener);
	}

	private void hideLoading() {
		findViewById(R.id.ll_loading).setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanseState) {
		super.onCreate(savedInstanseState);
		setContentView(R.layout.a_notifications);
		showLoading();

		typeface = FormatUtils.getTypeface(getApplicationContext());

		TextView actionbarTextView = (TextView) findViewById(R.id.tv_title);
		actionbarTextView.setTypeface(typeface);
		actionbarTextView.setText("\u0627\u0639\u0644\u0627\u0646 \u0647\u0627");

		loadingMoreView = (TextView) findViewById(R.id.tv_loading_more);
		loadingMoreView.setTypeface(typeface);

		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

		items = new ArrayList<HashMap<String, String>>();
		itemFlags = new ArrayList<Boolean>();

		// The loader later fills the lists passed here in place and then calls
		// notifyDataSetChanged.
		adapter = new NotificationsAdapter(Notifications.this, items, itemFlags);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(Notifications.this);

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
				// load the next page once the end of the list is reached
				if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
					// A totalItemCount of 0 skips scroll loads before the first page, which
					// onCreate starts itself; the loading flag blocks a second request while one
					// is in flight.
					if (hasMore && totalItemCount != 0 && !loading && NetUtil.isConnected(getApplicationContext())) {
						loading = true;
						loadingMoreView.setVisibility(View.VISIBLE);
						new NotificationsLoader(items.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					}
				}
			}
		});

		// When offline at start, the error panel's click retries only once a connection exists.
		if (NetUtil.isConnected(getApplicationContext())) {
			new NotificationsLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			try {
				showError("\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a.", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (NetUtil.isConnected(getApplicationContext())) {
							showLoading();
							new NotificationsLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
						}
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		findViewById(R.id.rel_acbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private class NotificationsLoader extends AsyncTask
	{
		/**
		 * success holds the server's flag, and ok turns false on any failure in fetching or
		 * parsing; offset is put into the request path.
		 */
		int success = 0, offset;
		boolean ok = true;
		String message;

		JSONArray notifs;

		NotificationsLoader(int offset) {
			this.offset = offset;
		}

		/**
		 * Runs on the pool thread: it sends the hid and token with the request and records the
		 * outcome in fields for showResult.
		 */
		protected String fetch(String... args) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				String remoteUrl = "https://main.service.example/405/op/full-notif/@offset".replace("@offset", offset + "");
				params.put("hid", UserPrefs.getHid(getApplicationContext()));
				params.put("token", UserPrefs.getToken(getApplicationContext()));
				JSONObject resp = HttpClient.request(remoteUrl, true, params, getApplicationContext());
				success = resp.getInt("success");
				if (success == 1) {
					notifs = resp.getJSONArray("notifs");
					// a full page of 10 means more may follow
					hasMore = notifs.length() % 10 == 0 && notifs.length() != 0;
				} else {
					message = resp.getString("message");
					hasMore = false;
				}
			} catch (JSONException jex) {
				jex.printStackTrace();
				ok = false;
			} catch (Exception ex) {
				ok = false;
			}
			return null;
		}

		/**
		 * Runs on the main thread after fetch; the String argument is always null because fetch
		 * returns null.
		 */
		protected void showResult(String file_url) {
			if (ok) {
				ok = FormatUtils.parseNotifications(notifs, items, itemFlags, getApplicationContext());
			}

			if (ok) {
				// Only the first page decides the panel: with items it is hidden, and with none it
				// shows only text, with no retry.
				if (offset == 0) {
					if (items.size() > 0) {
						hideLoading();
					} else {
						findViewById(R.id.newpbar).setVisibility(View.GONE);
						findViewById(R.id.retry).setVisibility(View.GONE);
						TextView erv = (TextView) findViewById(R.id.tv_error);
						erv.setText("\u0627\u0639\u0644\u0627\u0646\u06cc \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a.");
						erv.setVisibility(View.VISIBLE);
						erv.setTypeface(FormatUtils.getTypeface(getApplicationContext()));
						findViewById(R.id.ll_loading).setOnClickListener(null);
					}
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				loadingMoreView.setVisibility(View.GONE);
			} else {
				// A failed later page only hides the footer; the error panel with retry appears
				// just for offset 0.
				loadingMoreView.setVisibility(View.GONE);
				if (offset == 0) {
					try {
						showError("\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showLoading();
								new NotificationsLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			// Cleared on every outcome so the next scroll can request again.
			loading = false;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetch((String[])params);
		}

		@Override
		protected void onPostExecute(Object o) {
			showResult((String)o);
		}
	}
}
