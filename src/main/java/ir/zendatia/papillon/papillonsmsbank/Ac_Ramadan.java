/*
 * Lists occasion messages fetched from a server. When Ac_Splash.isPremium is true, onCreate calls
 * Adad.setDisabled(true) and drops the list padding. When connected, it starts RamadanLoadTask,
 * which fills items in the background; on success onPostExecute adds a header and an ArrayAdapter
 * over items, and otherwise it reports through Ac_Splash.showProblem. When offline, only a toast
 * appears and the list stays empty.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.adad.Adad;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ac_Ramadan extends Activity {

    /**
     * Raw list of message strings, filled on the background thread; the adapter only reads it
     * after the task has finished.
     */
    ArrayList items = new ArrayList();

    Helper musicData = new Helper();

    ProgressDialog loadingDialog;

    ListView musicList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.a_music);

        musicList = (ListView) this.findViewById(R.id.listview_music);

        if (Ac_Splash.isPremium(getApplicationContext())) {

            Adad.setDisabled(true);

            musicList.setPadding(0, 0, 0, 0);
        }

        if (NetUtil.getConnectivityStatus(getApplicationContext()) != NetUtil.TYPE_NOT_CONNECTED) {

            // Before Honeycomb, execute already runs tasks in parallel; from Honeycomb on it is
            // serial, so the thread-pool executor is requested explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                new RamadanLoadTask(this).execute();
            else
                new RamadanLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            Toast.makeText(getApplicationContext(), "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();

        Typeface tf = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));

        TextView tv_title = (TextView) findViewById(R.id.tv_title);

        tv_title.setTypeface(tf);

        tv_title.setText("ویژه ماه مبارک رمضان");

        findViewById(R.id.rel_back).setOnClickListener(new RamadanBackClickListener(this));
    }

    /**
     * Inflated without a parent; onPostExecute adds it as a non-selectable header.
     */
    final View createHeaderView() {

        return this.getLayoutInflater().inflate(R.layout.box_wcup1_header, null);
    }

    /** Loads the occasion's messages from the server and lists them under the header. */
    static class RamadanLoadTask extends AsyncTask<Void, Void, Boolean> {

        final Ac_Ramadan activity;

        RamadanLoadTask(Ac_Ramadan activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject result = JSONParser.get("http://apps-host.example/apps/smsbank/ramadan/getsms.php",
                        new HashMap<String, String>(), false, activity.getApplicationContext());
                // A success value other than 1, or any exception while fetching or parsing, yields
                // false; messages added to items before an exception stay there.
                if (result.getInt("success") != 1)
                    return false;
                JSONArray messages = result.getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++)
                    activity.items.add(messages.getJSONObject(i).getString("msg"));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            // The header and adapter are set only on success, while the loading panel is hidden in
            // both outcomes.
            if (loaded) {
                activity.musicList.addHeaderView(activity.createHeaderView(), null, false);
                activity.musicList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, activity.items));
            } else
                Ac_Splash.showProblem(activity.getApplicationContext());
            activity.findViewById(R.id.ll_loading).setVisibility(View.GONE);
        }
    }

    static class RamadanBackClickListener implements View.OnClickListener {

        final Ac_Ramadan activity;

        RamadanBackClickListener(Ac_Ramadan activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }
}
