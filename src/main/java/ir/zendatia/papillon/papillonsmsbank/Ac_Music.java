/*
 * Shows one music category, described by intent extras: the category key type_shared, storage
 * type, title, header image URL and more. Online, MusicLoader fills the list; offline, the list
 * saved by saveItems is rebuilt by loadSavedItems, but only if loadedBefore_<type_shared>_music is
 * set in the loadedBefore preferences. The saved list lives in its own preferences file with one
 * key per field per row. MusicAdapter holds the players list and playingIndex, which onBackPressed
 * uses to stop the current track.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.adad.Adad;

import java.util.ArrayList;
import java.util.HashMap;

public class Ac_Music extends Activity {

	String type_shared;
	String sourceToShow;
	String type_storage;
	String tName;
	String imageUrl;
	ArrayList items = new ArrayList();
	Helper helper = new Helper();
	MusicAdapter adapter;
	ListView listView;
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_music);
		
		
		// The launching intent must carry an extras bundle.
		type_shared = getIntent().getExtras().getString("type_shared");
		type_storage = getIntent().getExtras().getString("type_storage");
		String title = getIntent().getExtras().getString("title");
		tName = getIntent().getExtras().getString("tname");
		imageUrl = getIntent().getExtras().getString("img_url");
		sourceToShow = getIntent().getExtras().getString("source_toShow");
		
		listView = (ListView) findViewById(R.id.listview_music);
		
		// Ad-free users get no Adad ads, and the list drops the padding otherwise left around it.
		if(Ac_Splash.isAdFree(getApplicationContext())) {
    		Adad.setDisabled(true);
    		listView.setPadding(0, 0, 0, 0);
        }
		

			if (NetUtil.getConnectivityStatus(getApplicationContext()) != NetUtil.TYPE_NOT_CONNECTED){
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					new MusicLoader(Ac_Music.this).execute();
				}
				else {
				new MusicLoader(Ac_Music.this)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
				}
			}
			else {
				SharedPreferences temp = getSharedPreferences("loadedBefore"
						, Context.MODE_PRIVATE);
				// Without this flag nothing has been stored for the category, so there is nothing
				// to show offline.
				if(temp.getBoolean("loadedBefore_" + type_shared + "_music", false)) {
				Toast.makeText(getApplicationContext()
						, "ارتباط با اینترنت برقرار نیست ، نمایش آفلاین"
						, Toast.LENGTH_LONG).show();
				listView.setPadding(0, 5, 0, 0);
				loadSavedItems();
				}
				else {
					Toast.makeText(getApplicationContext()
							, "برای دریافت آهنگ ها ارتباط با اینترنت نیاز است"
							, Toast.LENGTH_LONG).show();
				}
			}
		
		Typeface type = Typeface.createFromAsset(getAssets(),Ac_Splash.getFontAsset(getApplicationContext()));
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setTypeface(type);
		tv.setText(title);
		((RelativeLayout) findViewById(R.id.rel_back)).setOnClickListener(new MusicBackListener(Ac_Music.this));
	}
	
	
	// shows the list stored by saveItems() while offline
	private void loadSavedItems() {
	
		int i = 0;
		SharedPreferences temp = getSharedPreferences("savedItems_" + type_shared + "_music"
					, Context.MODE_PRIVATE);
		
		// A size of 0, when nothing was saved, leaves only the header in the list.
		int size = temp.getInt("savedItems_" + type_shared + "_music_size", 0);
		
		while(i < size) {
			HashMap map = new HashMap();
			// Row i's mid sits under savedItems_<type>_music_<i> and its other fields under that
			// key plus a suffix; missing values come back as "".
			map.put("mid", temp.getString("savedItems_" + type_shared + "_music_" + i, ""));
			map.put("name", temp.getString("savedItems_" + type_shared + "_music_" + i + "_name", ""));
			map.put("size", temp.getString("savedItems_"+ type_shared + "_music_" + i + "_size", ""));
			map.put("description", temp.getString("savedItems_"+ type_shared + "_music_" + i + "_description", ""));
			map.put("link", temp.getString("savedItems_"+ type_shared + "_music_" + i + "_link", ""));
			items.add(map);
			i++;
		}
		
		
			View headerView = createHeaderView();
			// Added as not selectable and before setAdapter, which older Android versions require
			// for header views.
			listView.addHeaderView(headerView, null, false);
			com.b.a.r.a((ImageView) 
					headerView.findViewById(R.id.imageView1_h) , imageUrl , R.drawable.loading);
			Typeface type = Typeface.createFromAsset(getAssets(),Ac_Splash.getFontAsset(getApplicationContext()));
			((TextView) headerView.findViewById(R.id.tv_header_music)).setTypeface(type, Typeface.BOLD);
			adapter = new MusicAdapter(Ac_Music.this, getApplicationContext(),items, type_shared, type_storage);
			listView.setAdapter(adapter);
			// Offline rows respond to no taps.
			listView.setOnItemClickListener(null);
	}
	
	
	final View createHeaderView() {
		LayoutInflater inflater = getLayoutInflater();
        View headerView = inflater.inflate(R.layout.box_music_header, null);
        return headerView;
	}
	
	
	/**
	 * Writes items under the keys loadSavedItems reads: for type_shared t, row 0's name goes to
	 * savedItems_t_music_0_name and the row count to savedItems_t_music_size. Each item is a
	 * HashMap of strings keyed mid, name, size, description and link.
	 */
	public void saveItems() {
		SharedPreferences temp = getSharedPreferences("savedItems_" + type_shared + "_music"
					, Context.MODE_PRIVATE);
		
		int i = 0;
		SharedPreferences.Editor editor = temp.edit();
		editor.putInt("savedItems_" + type_shared + "_music_size", items.size());
		while(i < items.size()) {
			editor.putString("savedItems_" + type_shared + "_music_" + i, (String)((HashMap) items.get(i)).get("mid"));
			editor.putString("savedItems_" + type_shared + "_music_" + i + "_name", (String)((HashMap) items.get(i)).get("name"));
			editor.putString("savedItems_" + type_shared + "_music_" + i + "_size", (String)((HashMap) items.get(i)).get("size"));
			editor.putString("savedItems_" + type_shared + "_music_" + i + "_description", (String)((HashMap) items.get(i)).get("description"));
			editor.putString("savedItems_" + type_shared + "_music_" + i + "_link", (String)((HashMap) items.get(i)).get("link"));
			// Each row is committed as it is written, and the final commit also covers an empty
			// list, where the loop never runs but the size 0 still has to be stored.
			editor.commit();
			i++;
		}
		editor.commit();
	}

	@Override
	public void onBackPressed() {
		// stop the track that is currently playing
		if(adapter != null) {
			// playingIndex -1 means no track is playing.
			if(adapter.playingIndex != -1) {
				((MediaPlayer) adapter.players.get(adapter.playingIndex)).stop();
				((MediaPlayer) adapter.players.get(adapter.playingIndex)).release();
				// A released MediaPlayer cannot be used again, so a new one takes its slot and the
				// players indices stay aligned.
				adapter.players.set(adapter.playingIndex, new MediaPlayer());
			}
		}
		super.onBackPressed();
	}
	
}
