package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import ir.zendatia.papillon.papillonsmsbank.dbs.CachesDbHelper;
import ir.zendatia.papillon.papillonsmsbank.util.ExCommentVotes;
import ir.zendatia.papillon.papillonsmsbank.util.ExPostLike;
import ir.zendatia.papillon.papillonsmsbank.util.ExReports;
import ir.zendatia.papillon.papillonsmsbank.util.SyncLikes;

/**
 * Entry activity. Opens the splash screen, or, when started with the "exit" extra,
 * finishes the current instance and runs the background sync tasks.
 */
public class Blk extends Activity{

	//Don't show splash if already on memory and yet go to the home and then return to the app
	private boolean showSplash = true;
	
	/**
	 * No setup happens here; onResume decides every time whether to show the splash or close this
	 * instance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//This check will make sure no other things run when the app is going to restart.
		Bundle extr = getIntent().getExtras();
		if (extr != null) {
			if (extr.getBoolean("exit")) {
				// finish() only schedules the close, so the code below still runs. The tasks get
				// the application context so they can keep running after this activity is gone.
				finish();//This finish will make sure the current app instance has gone.

				//Do the network tasks.
				if (NetUtil.isConnected(getApplicationContext())) {
					// Each task has its own try, so one that fails to start does not stop the
					// others or the cache cleanup.
					try {new SyncLikes(getApplicationContext(), false).start();}catch (Exception e){PapillonUtils.printStackTrace(e);}
					try {new ExReports(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);}catch (Exception e){PapillonUtils.printStackTrace(e);}
					try {new ExCommentVotes(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);}catch (Exception e){PapillonUtils.printStackTrace(e);}
					try {new ExPostLike(getApplicationContext()).start();}catch (Exception e){PapillonUtils.printStackTrace(e);}
				}

				//Remove the previously cached pages.
				try {
					CachesDbHelper db = new CachesDbHelper(getApplicationContext());
					db.removeOldCaches();
					db.close();
				}catch (Exception e){PapillonUtils.printStackTrace(e);}

			} else {
				//Until the app process exists there's no need to the splash screen!
				if (showSplash) {
					startActivity(new Intent(this, Ac_Splash.class));
					// Cleared so that returning to this instance after the splash closes it
					// instead of opening a second splash.
					showSplash = false;
				} else {
					finish();
				}
			}
		} else {
			if (showSplash) {
				startActivity(new Intent(this, Ac_Splash.class));
				showSplash = false;
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back after a stop always closes this instance; the flag keeps the following
		// onResume from opening the splash again.
		finish();
		showSplash = false;
	}

}
