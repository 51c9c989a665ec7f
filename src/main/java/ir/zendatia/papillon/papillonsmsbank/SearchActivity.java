/*
 * Opens a search screen for the term passed in the intent's extras. It opens the memoryExist and
 * smsProperties preferences, which Page2 uses to pick downloaded files and read message flags,
 * turns ads off when Ac_Splash.shouldDisableAds allows it, and starts SearchLoadTask on the thread
 * pool from Honeycomb on. The back button gets its own listener.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.adad.Adad;

import java.util.ArrayList;

import org.json.JSONArray;

public class SearchActivity extends Activity {
    ProgressDialog progressDialog;
    String searchTerm;
    TextView titleText;
    ArrayList results = new ArrayList();
    ArrayList matches = new ArrayList();
    SharedPreferences memoryPrefs;
    SharedPreferences smsPrefs;
    JSONArray resultArray;
    JSONArray savedArray;
    SettingsStore helper = new SettingsStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_search);

        if (Ac_Splash.shouldDisableAds(getApplicationContext())) {
            Adad.setDisabled(true);
        }

        // The intent must carry extras, since the term is read from them with no null check.
        searchTerm = getIntent().getExtras().getString("searchTerm");
        memoryPrefs = getSharedPreferences("memoryExist", Context.MODE_PRIVATE);
        smsPrefs = getSharedPreferences("smsProperties", Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new SearchLoadTask(this).execute();
        } else {
            new SearchLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        ((RelativeLayout) findViewById(R.id.rel_back)).setOnClickListener(new BackClickListener2(this));
    }
}
