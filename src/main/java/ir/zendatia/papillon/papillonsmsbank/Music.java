/*
 * Lists music entries for the parent id given in the intent, loaded from the server when online or
 * from a cached copy when offline. onCreate reads its parameters from intent extras and starts
 * LoadTask. LoadTask fills musicList either from the server, sorted by ord, or from the
 * SharedPreferences entry under playlistKey + "_saved". showMusics then adds the header, builds a
 * MusicAdapter and, when online, starts SaveTask to rewrite that cache. On back press the
 * adapter's players and playingPosition are used to stop the current playback.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Music extends Activity {

	private SharedPreferences prefs;
	private String playlistKey;
	private MusicAdapter adapter;
	private String memberId;
	private ArrayList<HashMap<String, String>> musicList;

	private String parentId;
	private String imageUrl;

	private String headerText;

	ListView listView;
	private String autoLinkFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_music);

		// Each value comes from a string extra under its short key; playlistKey later names the
		// cache entry, and memberId is passed on to the adapter.
		playlistKey = getIntent().getExtras().getString("shprf");
		memberId = getIntent().getExtras().getString("memr");
		String titleText = getIntent().getExtras().getString("name");

		parentId = getIntent().getExtras().getString("pid");
		imageUrl = getIntent().getExtras().getString("img");
		headerText = getIntent().getExtras().getString("toshow");

		autoLinkFlag = getIntent().getExtras().getString("aulnk");

		listView = (ListView) findViewById(R.id.listview_music);
		// The footer and the banner ad are added only when the device is online.
		if (NetUtil.isConnected(getApplicationContext())) {
			LayoutInflater inflater = getLayoutInflater();

			View footer = inflater.inflate(R.layout.foot_50,
					null);

			listView.addFooterView(footer);

			AdManager.showBannerAd(this, "ad_state_banner_other_page_pop_over");
		}

		// prefs must be set before LoadTask starts, because the offline branch of loadMusics and
		// SaveTask both read it.
		prefs = getSharedPreferences("musicsPref", Context.MODE_PRIVATE);

		new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		Typeface iranSans = Helper.getFontTypeFace(getApplicationContext());
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setTypeface(iranSans);
		tvTitle.setText(titleText);

		findViewById(R.id.rel_acbar_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						onBackPressed();
					}
				});

	}

	private View createHeaderView() {
		View view = getLayoutInflater().inflate(R.layout.b_music_header, null);
		return view;
	}

	@Override
	public void onBackPressed() {
		// stop and replace the player that is currently playing
		if (adapter != null && adapter.playingPosition != -1) {
			adapter.players.get(adapter.playingPosition).stop();
			adapter.players.get(adapter.playingPosition).release();
			// The released player is replaced by a fresh MediaPlayer so the adapter's list still
			// holds a player object at that index.
			adapter.players.set(adapter.playingPosition, new MediaPlayer());
		}
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {
			// Only the first grant result is checked; a grant shows the message only for request
			// code 50, while a denial shows the permission message for any request code.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				if (requestCode == 50) {
					PapillonUtils.showLongToast(getApplicationContext(), "حالا می توانید دانلود کنید");
				}

			} else {

				// Permission Denied
				PapillonUtils.showLongToast(getApplicationContext(), "برای دانلود باید اجازه دهید");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes musicList as JSON under playlistKey + "_saved", the same key the offline branch of
	 * loadMusics reads.
	 */
	private class SaveTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			return saveMusicsToPrefs(args);
		}

		protected String saveMusicsToPrefs(String... args) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(playlistKey + "_saved",
					Helper.toJsonString(musicList));
			ed.apply();
			return null;
		}
	}

	private class LoadTask extends AsyncTask<String, String, String> {

		int success = 0;
		boolean hasResult = true;
		Random r = new Random();
		boolean noSavedMusics = false;

		@Override
		protected String doInBackground(String... args) {
			return loadMusics(args);
		}

		@Override
		protected void onPostExecute(String s) {
			showMusics(s);
		}

		protected String loadMusics(String... args) {

			// musicList is replaced by a new list at the start, so each load starts from empty
			// instead of appending to an earlier result.
			musicList = new ArrayList<>();
			JSONObject json;
			JSONArray musics;
			JSONObject tempJ;
			HashMap<String, String> temp;

			if (NetUtil.isConnected(getApplicationContext())) {
				try {
					HashMap<String, String> params = new HashMap<>();
					// rNum is a random value from 0 to 4 sent with each request.
					params.put("rNum", ""
							+ r.nextInt(5));

					params.put("pid", parentId);
					json = JSONParser.get("http://music.app-backend.example/musics/getmusics.php", params, true,
							Music.this.getApplicationContext());
					success = json.getInt("success");
					// A success value other than 1 sets hasResult false, so showMusics shows the
					// problem notice instead of an empty list.
					if (success == 1) {
						musics = json.getJSONArray("musics");
						for (int i = 0; i < musics.length(); i++) {
							tempJ = musics.getJSONObject(i);
							temp = new HashMap<>();
							temp.put("id", tempJ.getString("id"));
							temp.put("name", tempJ.getString("name"));
							temp.put("size", tempJ.getString("size"));
							temp.put("desc", tempJ.getString("desc"));
							temp.put("link", tempJ.getString("link"));
							temp.put("ord", tempJ.getString("ord"));
							musicList.add(temp);
						}

						// The ord strings are compared as numbers, so e.g. "3", "1", "10" sort to
						// 1, 3, 10 rather than in string order.
						Collections.sort(musicList, new Comparator() {

							@Override
							public int compare(Object m1, Object m2) {
								return compareOrd((HashMap) m1, (HashMap) m2);
							}

							// ascending by "ord"; unparsable values count as equal
							public int compareOrd(HashMap<String, String> m1, HashMap<String, String> m2) {
								int result = 0;
								try {
									result = Integer.parseInt(m1.get("ord")) - Integer.parseInt(m2.get("ord"));
								} catch (Exception e) {
								}
								return result;
							}

						});

					} else {
						hasResult = false;
					}
				} catch (Exception e) {
					hasResult = false;
				}
			} else {
				// Offline, the cached JSON is read back, and "none" marks a missing entry.
				String cache = prefs.getString(playlistKey + "_saved", "none");
				if (!cache.equals("none")) {
					try {
						JSONArray music = new JSONArray(cache);
						for (int i = 0; i < music.length(); i++) {
							tempJ = music.getJSONObject(i);
							Iterator<String> iter = tempJ.keys();
							temp = new HashMap<>();
							while (iter.hasNext()) {
								String key = iter.next();
								// The cast expects every cached value to be a string, as SaveTask
								// stored them; any other type throws and sets hasResult false.
								String value = (String) tempJ.get(key);
								temp.put(key, value);
							}
							musicList.add(temp);
						}

					} catch (Exception e) {
						Log.e("", "while parsing", e);
						hasResult = false;
					}
				} else
					noSavedMusics = true;
			}
			return null;
		}

		protected void showMusics(String s) {
			if (hasResult) {
				// noSavedMusics is set only when the device is offline and nothing is cached; then
				// only the toast is shown and no adapter is created.
				if (noSavedMusics) {
					Toast.makeText(Music.this.getApplicationContext(),
							"برای دریافت آهنگ ها باید ارتباط با اینترنت برقرار باشد",
							Toast.LENGTH_LONG).show();
				} else {

					// The header is added before setAdapter and is marked as not selectable.
					listView.addHeaderView(createHeaderView(), null, false);

					ImageView iv = (ImageView) findViewById(R.id.imageView1_h);
					ImageLoader.LoadImage(Music.this, iv, imageUrl,
							R.drawable.blank, false);

					Typeface iranSans = Helper
							.getFontTypeFace(getApplicationContext());
					TextView tvHeaderBody = (TextView) findViewById(R.id.tv_header_music);
					tvHeaderBody.setTypeface(iranSans, Typeface.BOLD);
					if (autoLinkFlag.equals("1"))
						tvHeaderBody.setAutoLinkMask(Linkify.WEB_URLS);
					tvHeaderBody.setText(headerText);

					adapter = new MusicAdapter(Music.this,
							Music.this.getApplicationContext(), musicList,
							playlistKey, memberId);

					listView.setAdapter(adapter);

					// The cache is rewritten only when the device is online at display time, so a
					// list loaded from the cache is not written back offline.
					if (NetUtil.isConnected(getApplicationContext()))
						new SaveTask()
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else
				Ac_Splash.showProblem(Music.this.getApplicationContext());
			// The loading view is hidden in every outcome.
			findViewById(R.id.ll_loading).setVisibility(View.GONE);
		}
	}

}
