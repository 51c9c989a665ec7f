/*
 * Lists the favourite messages by reading every message pack, bundled or downloaded, and every
 * downloaded special page, keeping a message when its flag string in the smsProperties preferences
 * contains both "f1" and "d0". The work runs in FavsLoader off the UI thread, which gathers the
 * pack names, calls loadMessages for each and then loadSpecialMessages. Both append to the
 * parallel lists messageIds and messageTexts, and onPostExecute then shows messageTexts. The
 * memoryExist preferences record which packs and how many special pages sit in internal storage.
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.adad.Adad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ac_Favs extends Activity {

	/**
	 * Parallel to messageIds: index i of both lists is the same message.
	 */
	ArrayList messageTexts = new ArrayList();
	ArrayList messageIds = new ArrayList();
	SharedPreferences smsPrefs;
	/**
	 * memoryExist_<page>_<number> flags a downloaded pack; memoryExist_special_pageNumbers counts
	 * the special pages.
	 */
	SharedPreferences memoryPrefs;
	/**
	 * Holder for the array being read; replaced by every file loaded.
	 */
	JSONArray messages;
	TextView titleView;
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_favs);


		if(Ac_Splash.isPremium(getApplicationContext())) {
				Adad.setDisabled(true);
		}
		
		
		smsPrefs = getSharedPreferences("smsProperties", Context.MODE_PRIVATE);
		memoryPrefs = getSharedPreferences("memoryExist"
				, Context.MODE_PRIVATE);
		
		Typeface type = Typeface.createFromAsset(getAssets()
				, Ac_Splash.getFontAsset(getApplicationContext()));
		
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("منتخب شده ها");
		titleView.setTypeface(type, Typeface.BOLD);
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			new FavsLoader(Ac_Favs.this)
			.execute();
		}
		else {
			new FavsLoader(Ac_Favs.this)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		}
		
		((RelativeLayout) findViewById(R.id.rel_back))
		.setOnClickListener(new FavsBackListener(Ac_Favs.this));
	}
	
	
	/**
	 * Loads pack <page>_<number>.json and appends its favourites; any read failure sets result to
	 * false, which skips parsing and shows a short error toast instead.
	 */
	public void loadMessages(int page, int number) {
		boolean result = true;
		String source_string = null;
		
		
		
		// a downloaded copy in internal storage takes precedence over the bundled asset
		if(memoryPrefs.getBoolean("memoryExist_"+page + "_" + number, false)) {
			

			BufferedReader reader = null;
	        try {
	            reader = new BufferedReader(new FileReader(new File(getFilesDir()+ File.separator
	            		+ page + "_" + number + ".json")));   
	        } catch (FileNotFoundException e) {
	        	result = false;
	            e.printStackTrace();
	        }
	        
	        String line = "";
	        StringBuilder stringBuilder = new StringBuilder("");

	        // If the file could not be opened, reader is still null, so readLine throws and the
	        // generic catch below leaves result false.
	        try {
	        	while ((line = reader.readLine()) != null) {
	        		stringBuilder.append(line);
				}
	        	reader.close();
	        } catch (IOException e) {
	        	result = false;
	            e.printStackTrace();
	        }
	        catch (Exception e) {
				result = false;
			}
	        

	        if(result) {
	        	source_string = stringBuilder.toString();
	        }
			
		}
		
		
		
		else {
		
			try {
	            // The asset is read with one call into a buffer sized by available(), then decoded
	            // as UTF-8.
	            InputStream is = getAssets().open("data/" + page + "_" + number + ".json");        
	            int size = is.available();
	            byte[] buffer = new byte[size];
	            is.read(buffer);
	            is.close();
	            source_string = new String(buffer, "UTF-8");
	            
	        } catch (IOException ex) {
	        	result = false;
	            ex.printStackTrace();
	            
	        }
			
		catch (Exception e) {
			result = false;
		}
		}

		
        if(result) {
	        
        	try {
				JSONObject jsonHolderObject = new JSONObject(source_string);
				messages = jsonHolderObject.getJSONArray("messages");
				for(int i = 0 ; i < messages.length() ; i++) {
					JSONObject messageObj = messages.getJSONObject(i);
					// Flags are looked up by the message's mid; a message with no entry gets
					// "f0_d0_n1_r0", which lacks "f1" and so is never listed.
					String flags = smsPrefs.getString(messageObj.getString("mid"), "f0_d0_n1_r0");
					// keep only messages flagged "f1" and "d0"
					if(flags.contains("f1") && flags.contains("d0")) {
						messageIds.add(messageObj.getString("mid"));
						messageTexts.add(messageObj.getString("msg"));
					}
				}
			}
        	catch (JSONException e) {
				// A malformed file stops at the bad message; favourites already added from it stay
				// in the lists.
				e.printStackTrace();
			}
        	catch (Exception e) {
			}
        
        }
        



        else {
        	// FavsLoader calls this off the UI thread, where a toast can't be made
        	runOnUiThread(new Runnable() {
        		public void run() {
        			Toast.makeText(getApplicationContext(), "R Error", Toast.LENGTH_SHORT).show();
        		}
        	});
        }
		
	}

	
	
	
	  /**
	   * Reads special_page<i>.json from internal storage for i from the stored page count down to
	   * 1, so a count of 3 reads pages 3, 2, 1 and the highest page's favourites come first. Ids
	   * are prefixed "sp_" both for the flag lookup and in messageIds, keeping them apart from
	   * pack mids, and the text comes from "message" rather than "msg".
	   */
	  public void loadSpecialMessages() {

	    	String source_string = null;
	    	
	    	// Without a stored count page 1 is still tried; a missing file only fails quietly,
	    	// with no toast.
	    	int pageCount = memoryPrefs.getInt("memoryExist_special_pageNumbers", 1);
	    	
	    	for(int i = pageCount; i > 0; i--) {
	    		
	    		boolean result = true;
	    		
	    		BufferedReader reader = null;
	    		
	            try {
	                reader = new BufferedReader(new FileReader(new File(getFilesDir()+ File.separator 
	                		+ "special_page" + i + ".json")));
	            } catch (FileNotFoundException e) {
	            	 result = false;
	                e.printStackTrace();
	            }
	            
	            String line = "";
	            StringBuilder stringBuilder = new StringBuilder("");

	            try {
	            	while ((line = reader.readLine()) != null) {
	            		stringBuilder.append(line);
					}
	            	reader.close();
	            } catch (IOException e) {
	            	 result = false;
	                e.printStackTrace();
	            }
	            catch (Exception e) {
	            	result = false;
				}

	            if(result) {
	            	source_string = stringBuilder.toString();
	            }
	    	
	            if(result) {
	        	
        	try {
				JSONObject jsonHolderObject = new JSONObject(source_string);
				messages = jsonHolderObject.getJSONArray("specialMessages");
				
				for(int j = 0 ; j < messages.length() ; j++) {
					JSONObject messageObj = messages.getJSONObject(j);
					String flags = smsPrefs.getString("sp_" + messageObj.getString("sid"), "f0_d0_n1_r0");
					if(flags.contains("f1") && flags.contains("d0")) {
						messageIds.add("sp_" + messageObj.getString("sid"));
						messageTexts.add(messageObj.getString("message"));
					}
				}
			}
        	catch (JSONException e) {
				e.printStackTrace();
			}
        	catch (Exception e) {
			}
        
	            }
	    	
	    	}
	  }

	/**
	 * Reads every pack, the bundled ones (data/<p>_<n>.json) and the downloaded ones (flagged in
	 * memoryExist), then the special pages, and lists the favourites found.
	 */
	static class FavsLoader extends AsyncTask<String, Void, Void> {

		final Ac_Favs activity;

		FavsLoader(Ac_Favs activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			activity.progressDialog = new ProgressDialog(activity);
			activity.progressDialog.setMessage("در حال بارگذاری ...");
			activity.progressDialog.setCancelable(false);
			activity.progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// LinkedHashSet keeps first-seen order and drops repeats: asset 3_2.json and a true
			// memoryExist_3_2 both give "3_2", which is loaded once, and loadMessages then reads
			// the downloaded copy.
			Set<String> packs = new LinkedHashSet<String>();
			try {
				// Only asset names of the form digits_digits.json count as packs.
				for (String name : activity.getAssets().list("data"))
					if (name.matches("\\d+_\\d+\\.json"))
						packs.add(name.replace(".json", ""));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The pattern leaves out memoryExist_special_pageNumbers, and a flag stored as false
			// adds nothing.
			for (String key : activity.memoryPrefs.getAll().keySet())
				if (key.matches("memoryExist_\\d+_\\d+") && activity.memoryPrefs.getBoolean(key, false))
					packs.add(key.replace("memoryExist_", ""));
			for (String pack : packs) {
				String[] pn = pack.split("_");
				// pn[0] is the page and pn[1] the number, in the same order as the file name.
				activity.loadMessages(Integer.parseInt(pn[0]), Integer.parseInt(pn[1]));
			}
			activity.loadSpecialMessages();
			return null;
		}

		/**
		 * Runs on the UI thread after all packs and special pages are read, so the list is built
		 * once from the finished messageTexts.
		 */
		@Override
		protected void onPostExecute(Void result) {
			((ListView) activity.findViewById(R.id.listview_favs)).setAdapter(
					new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, activity.messageTexts));
			activity.progressDialog.dismiss();
		}
	}

	static class FavsBackListener implements View.OnClickListener {

		final Ac_Favs activity;

		FavsBackListener(Ac_Favs activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}
}
