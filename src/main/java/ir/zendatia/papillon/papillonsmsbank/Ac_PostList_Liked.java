/*
 * Lists the posts marked as liked in the local database. setupViews shows the progress bar and
 * starts LoadLikedPostsTask on the thread pool. The task's background step reads the posts through
 * ContentDbHelper and builds likedIds. Back on the UI thread it then either fills the RecyclerView
 * with a PostListAdapter, shows an empty-list message or shows a failure message. likedPosts and
 * likedIds are activity fields that the background step writes and showResults reads after it
 * finishes.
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

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.util.GetPostsLCNUM;

import java.util.ArrayList;
import java.util.HashMap;

public class Ac_PostList_Liked extends Activity {

	/**
	 * Maps each liked post's "id" value to true, so duplicate ids collapse into one key; it is
	 * passed to the adapter together with the list.
	 */
	HashMap<String, Boolean> likedIds;
	private ArrayList<HashMap<String, String>> likedPosts;

	private RecyclerView recyclerView;
	Typeface typeface;
	PostListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postlist_saved_ones);

		setupViews();

		// banner
		AdManager.showBannerAd(this, "ad_state_banner_other_page_pop_over");

		// interstitial
		AdManager.showInterstitialAdByPageType(this, "ad_state_interstitial_other_page");
	}


	private void setupViews() {

		// font for all views
		typeface = Helper.getFontTypeFace(getApplicationContext());

		// activity title
		TextView tv_actitle = (TextView) findViewById(R.id.tv_title);
		tv_actitle.setTypeface(typeface);
		tv_actitle.setText("منتخب شده ها");

		// show loading
		findViewById(R.id.newpbar).setVisibility(View.VISIBLE);

		// recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

		// load liked posts
		new LoadLikedPostsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


		findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Ac_PostList_Liked.this.onBackPressed();
			}
		});


		// hide action bar filter
		findViewById(R.id.rel_acbar_filter).setVisibility(View.GONE);
	}


	private class LoadLikedPostsTask extends AsyncTask<String, Integer, String> {

		/**
		 * Starts true and is set false only when loadLikedPosts catches an exception; showResults
		 * chooses its branch from it.
		 */
		boolean succeeded = true;

		// doInBackground //
		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread, so this step only touches the database and the two fields,
			// never views.
			return loadLikedPosts(params);
		}

		// onPostExecute //
		@Override
		protected void onPostExecute(String result) {
			showResults(result);
		}

		// read liked posts from the local database and index their ids
		protected String loadLikedPosts(String... args) {

			try {
				likedIds = new HashMap<>();
				ContentDbHelper db = new ContentDbHelper(getApplicationContext());
				// If this returned null, the size call below would throw inside the try, and the
				// task would report failure.
				likedPosts = db.posts_getLikedOnes(getApplicationContext());
				db.close();

				for (int i = 0; i < likedPosts.size(); i++) {
					likedIds.put(likedPosts.get(i).get("id"), true);
				}
			}
			catch (Exception ex) {
				PapillonUtils.printStackTrace(ex);
				succeeded = false;
			}

			// The returned string is not used; the outcome travels through succeeded and the two
			// fields.
			return null;
		}


		// showResults
		protected void showResults(String result) {

			// if extracting posts has succeeded
			if (succeeded) {

				// With 3 posts the title becomes the base title plus " (3)", with the count
				// formatted by Helper.number2farsi. The empty and failure branches keep the
				// loading container visible to show tv_error and hide only the progress bar.
				if (likedPosts.size() > 0) {
					// hide loading
					findViewById(R.id.ll_loading).setVisibility(View.GONE);

					// show number of liked posts
					((TextView) (findViewById(R.id.tv_title))).setText("منتخب شده ها"
							+ " (" + Helper.number2farsi((likedPosts.size())) + ")");

					// define adapter for recyclerview
					adapter = new PostListAdapter(Ac_PostList_Liked.this, null, likedPosts, likedIds);
					LinearLayoutManager mLayoutManager = new LinearLayoutManager(Ac_PostList_Liked.this);

					recyclerView.setHasFixedSize(true);
					recyclerView.setLayoutManager(mLayoutManager);
					recyclerView.setAdapter(adapter);

					// Started only after the adapter is attached, with the same list the adapter
					// displays.
					new GetPostsLCNUM(likedPosts, getApplicationContext(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
				else {
					// show no liked posts warning
					TextView tv_error = (TextView) findViewById(R.id.tv_error);
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setTypeface(typeface);
					tv_error.setText("پستی توسط شما لایک نشده است\n(از میان پست های ذخیره شده)");

					// hide loading
					findViewById(R.id.newpbar).setVisibility(View.GONE);
				}
			}

			// if extracting posts has failed
			else {

				// show loading error
				TextView tv_error = (TextView) findViewById(R.id.tv_error);
				tv_error.setVisibility(View.VISIBLE);
				tv_error.setTypeface(typeface);
				tv_error.setText("مشکلی پیش آمده است");

				// hide loading
				findViewById(R.id.newpbar).setVisibility(View.GONE);
			}

		}

	}

}
