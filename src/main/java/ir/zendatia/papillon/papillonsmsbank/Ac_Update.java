/*
 * Finds message categories that have more messages on the server than in the local pack, and
 * downloads the difference. UpdateCheckTask reads each category's "i_j" id, name and server count,
 * and loads the local pack through loadMessages to get its current count. findUpdatedCategories
 * then keeps the categories with a higher server count in four parallel lists. UpdateListAdapter
 * shows those lists; a row tap, or the confirmed update-all button, starts UpdateDownloadTask.
 * That task fetches messages from the local count onward, appends them to the pack in
 * messagesByKey, saves it and removes finished categories from the lists. isDownloading stops a
 * second download from starting while one runs.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.adad.Adad;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ac_Update extends Activity {

    /**
     * newMessageCounts, updatedNames, previousCounts and updatedKeys are parallel lists: position
     * k in each describes the same updated category, so they must be added to and removed from
     * together.
     */
    ArrayList newMessageCounts, updatedNames, previousCounts;

    /**
     * categoryKeys, categoryNames and localCounts hold one entry per server category, in server
     * order and aligned by position.
     */
    ArrayList categoryKeys, categoryNames, localCounts, updatedKeys;

    /**
     * Last messages array parsed or created by loadMessages.
     */
    JSONArray messages;

    /**
     * Maps "sms_i_j" to the server's message count for that category.
     */
    HashMap serverCounts;

    /**
     * Maps "sms_i_j" to the category's loaded pack; downloads append to these arrays in place, and
     * saveMessagesToFile writes them out.
     */
    HashMap messagesByKey;

    /**
     * totalNewMessages is the sum of the counts in newMessageCounts; downloadCount counts messages
     * appended during the current download and drives the progress bar.
     */
    int categoryCount = 17, totalNewMessages = 0, downloadCount = 0;

    ProgressDialog checkDialog, downloadDialog;

    Helper store = new Helper();

    UpdateListAdapter updateAdapter;

    ListView updateList;

    TextView titleView, subtitleView;

    Typeface typeface;

    /**
     * The "updates" preferences, where each downloaded category's new pack length is stored under
     * its key.
     */
    SharedPreferences prefs;

    SharedPreferences.Editor prefsEditor;

    AlertDialog.Builder dialogBuilder;

    /**
     * True from a download's onPreExecute to its onPostExecute; the row and update-all listeners
     * ignore taps while it is set.
     */
    boolean isDownloading = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_update);

        prefs = getSharedPreferences("updates", Context.MODE_PRIVATE);

        prefsEditor = prefs.edit();

        updateList = (ListView) findViewById(R.id.listview_update);

        if (Ac_Splash.isPremium(getApplicationContext())) {

            Adad.setDisabled(true);

            findViewById(R.id.rel_loadingAd).setVisibility(View.GONE);

            updateList.setPadding(0, 0, 0, 0);
        }

        // The check starts as soon as the screen opens, before the title font and click listeners
        // are set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            new UpdateCheckTask(Ac_Update.this).execute();
        else
            new UpdateCheckTask(Ac_Update.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        typeface = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));

        titleView = (TextView) findViewById(R.id.tv_title);

        titleView.setTypeface(typeface, Typeface.BOLD);

        RelativeLayout rel_back = (RelativeLayout) findViewById(R.id.rel_back);
        rel_back.setOnClickListener(new UpdateBackClickListener(this));

        findViewById(R.id.rel_update_subcat).setOnClickListener(new UpdateSubcatClickListener(this));
    }

    /**
     * Resets the progress count, prepares a horizontal, non-cancelable dialog naming
     * totalNewMessages, and starts a download over every updated category; the task sets the
     * dialog's max and shows it.
     */
    protected void startDownload() {

        downloadCount = 0;

        Toast.makeText(getApplicationContext(), "به روز رسانی کلی مدت زمان بیشتری طول می کشد ، لطفا صبور باشید", Toast.LENGTH_LONG).show();

        downloadDialog = new ProgressDialog(this);
        downloadDialog.setMessage("Downloading " + totalNewMessages + " SMS");
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            new UpdateDownloadTask(Ac_Update.this).execute();
        else
            new UpdateDownloadTask(Ac_Update.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Loads category i_j's pack into messagesByKey under "sms_i_j" and returns its message count,
     * which UpdateCheckTask uses as the local count. When the memoryExist_i_j flag is unset it
     * reads the bundled asset data/i_j.json; when set it reads i_j.json in the files dir. For
     * example, i=3, j=5 with the flag unset opens data/3_5.json. It runs on the check task's
     * background thread.
     */
    public int loadMessages(int i, int j) {

        boolean read = true;

        String data = null;

        int expectedCount = 0;

        JSONObject jsonObj = null;

        SharedPreferences memoryExist = getSharedPreferences("memoryExist", Context.MODE_PRIVATE);

        // Not yet downloaded: read the bundled asset
        if (!memoryExist.getBoolean("memoryExist_" + i + "_" + j, false))
        {

            try {

                InputStream is = getAssets().open("data/" + i + "_" + j + ".json");

                // The buffer is sized from available() and filled with a single read call, taking
                // that as the whole asset.
                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                data = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
                data = null;
                read = false;
            } catch (Exception ex) {
                data = null;
                read = false;
            }

        } else {// Previously saved copy in internal storage

            BufferedReader br = null;

            try {
                br = new BufferedReader(new FileReader(new File(getFilesDir() + File.separator + i + "_" + j + ".json")));

            } catch (FileNotFoundException ae) {
                ae.printStackTrace();
                br = null;
                read = false;
            }

            String line;

            StringBuilder sb = new StringBuilder("");

            try {

                while ((line = br.readLine()) != null)
                    sb.append(line);

                br.close();

            } catch (IOException b) {
                b.printStackTrace();
                read = false;
            } catch (Exception ex) {
                read = false;
            }

            // Text already read is dropped when any step failed, so data is null whenever read is
            // false.
            data = read ? sb.toString() : null;
        }

        // If parsing fails while read is true, an empty array is stored under the key, 0 is
        // returned, and the messages field keeps its previous array.
        if (read)
            try {

                JSONObject jsonOb = new JSONObject(data);

                messages = jsonOb.getJSONArray("messages");

                messagesByKey.put("sms_" + i + "_" + j, messages);

                expectedCount = messages.length();

            } catch (JSONException e) {
                e.printStackTrace();
                messagesByKey.put("sms_" + i + "_" + j, new JSONArray());
            } catch (Exception ex) {
            }
        else {

            // On a read failure an empty array is stored, so the key still maps to an array that a
            // later download can append to, and the returned count is 0.
            try {
                jsonObj = new JSONObject("{\"messages\": []}");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                messages = jsonObj.getJSONArray("messages");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            messagesByKey.put("sms_" + i + "_" + j, messages);
        }

        // Stays 0 whenever reading or parsing failed, so any positive server count then marks the
        // category as updatable.
        return expectedCount;

    }

    /**
     * Walks localCounts and categoryKeys together by position. Example: local 120 and server 150
     * give a diff of 30, which is appended to newMessageCounts, while previousCounts gets 120
     * (later sent as "from") and totalNewMessages grows by 30. Equal or lower server counts are
     * skipped. Three of the lists are recreated here, but newMessageCounts is appended to, so it
     * relies on UpdateCheckTask having created it fresh.
     */
    public void findUpdatedCategories() {

        updatedKeys = new ArrayList();

        updatedNames = new ArrayList();

        previousCounts = new ArrayList();

        for (int i =0; i < localCounts.size(); i++) {

            if (((Integer) serverCounts.get(categoryKeys.get(i))) > ((Integer) localCounts.get(i))) {

                int diff = ((Integer) serverCounts.get(categoryKeys.get(i))) - ((Integer) localCounts.get(i));

                newMessageCounts.add(diff);

                updatedNames.add(categoryNames.get(i));

                updatedKeys.add(categoryKeys.get(i));

                previousCounts.add((Integer) localCounts.get(i));

                totalNewMessages += diff;
            }
        }
    }

    final View createUpdateHeaderView() {

        final View headerView = this.getLayoutInflater().inflate(R.layout.box_update_header, null);

        return headerView;
    }

    /**
     * Writes {"messages": pack} for the given key to the files dir, stripping "sms_" from the
     * name; for example "sms_2_7" becomes 2_7.json, the path loadMessages reads once its flag is
     * set. IO errors are only printed.
     */
    final void saveMessagesToFile(String key) {

        JSONObject jsonFile = new JSONObject();

        try {
            jsonFile.put("messages", messagesByKey.get(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BufferedWriter bw = null;

        try {

            bw = new BufferedWriter(new FileWriter(new File(getFilesDir() + File.separator + key.replaceAll("sms_", "") + ".json")));

            bw.write(jsonFile.toString());

            bw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilt on each update-all tap: continue runs startDownload and cancel dismisses.
     */
    final void buildConfirmDialog() {

        dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("به روز رسانی تمام بخش ها");

        dialogBuilder.setMessage("لطفا اگر از اینترنتی با سرعت مناسب  استفاده می کنید ادامه دهید ، در غیر اینصورت پیشنهاد ما به روز رسانی دسته ها به صورت جداگانه است.");

        dialogBuilder.setIcon(R.drawable.ic_launcher);

        dialogBuilder.setPositiveButton("ادامه", new UpdateConfirmListener(this));

        dialogBuilder.setNegativeButton("انصراف", new UpdateCancelListener(this));
    }

    /**
     * Names the given categories and offers a restart now, which relaunches the app, or later,
     * which dismisses the dialog.
     */
    final void showCategoriesUpdatedDialog(String catNames) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("دسته بندی ها به روز شد");
        dialogBuilder.setMessage("دسته بندی های " + catNames + " به برنامه اضافه شدند. شما می توانید با مراجعه به آن ها و لمس گزینه به روزرسانی پیامک ها ، پیامک های بخش های جدید را دریافت کنید\n" +
                "جهت مشاهده دسته های جدید برنامه نیاز به شروع مجدد دارد");
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setPositiveButton("شروع مجدد", new RestartDownloadListener(this));
        dialogBuilder.setNegativeButton("بعدا", new LaterDownloadListener(this));
        dialogBuilder.show();

    }

    /**
     * Asks the server for the message count of each category ("i_j") and compares it with the
     * count of the pack the app holds, then lists the categories that have new messages.
     */
    static class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {

        final Ac_Update activity;

        UpdateCheckTask(Ac_Update activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is showing during the
            // whole request.
            activity.checkDialog = new ProgressDialog(activity);
            activity.checkDialog.setMessage("در حال بررسی ...");
            activity.checkDialog.setCancelable(false);
            activity.checkDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // All category lists and maps are recreated on each run, so entries from an earlier
            // check never mix with the new ones.
            activity.categoryKeys = new ArrayList();
            activity.categoryNames = new ArrayList();
            activity.localCounts = new ArrayList();
            activity.serverCounts = new HashMap();
            activity.newMessageCounts = new ArrayList();
            activity.messagesByKey = new HashMap();
            try {
                JSONObject result = JSONParser.get("http://apps-host.example/apps/smsbank/update/counts.php",
                        new HashMap<String, String>(), false, activity.getApplicationContext());
                if (result.getInt("success") != 1)
                    return false;
                JSONArray cats = result.getJSONArray("cats");
                for (int c = 0; c < cats.length(); c++) {
                    JSONObject cat = cats.getJSONObject(c);
                    // The "cat" value is split on "_": for example "4_12" gives i=4, j=12 and key
                    // "sms_4_12"; a value without "_" throws and fails the whole check.
                    String[] ij = cat.getString("cat").split("_");
                    String key = "sms_" + cat.getString("cat");
                    activity.categoryKeys.add(key);
                    activity.categoryNames.add(cat.getString("name"));
                    activity.localCounts.add(activity.loadMessages(Integer.parseInt(ij[0]), Integer.parseInt(ij[1])));
                    activity.serverCounts.put(key, cat.getInt("count"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // The comparison runs only after every category has been parsed, since it indexes
            // localCounts and categoryKeys together.
            activity.findUpdatedCategories();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean checked) {
            activity.checkDialog.dismiss();
            if (!checked) {
                Ac_Splash.showProblem(activity.getApplicationContext());
                return;
            }
            // The header and adapter are added only after a successful check; on failure the list
            // stays empty.
            activity.updateList.addHeaderView(activity.createUpdateHeaderView(), null, false);
            activity.updateAdapter = new UpdateListAdapter(activity);
            activity.updateList.setAdapter(activity.updateAdapter);
        }
    }

    /**
     * Downloads the new messages of the updated categories (all of them, or the one at index),
     * appends them to the pack, writes it to the files dir and flags it in memoryExist.
     */
    static class UpdateDownloadTask extends AsyncTask<Void, Integer, Boolean> {

        final Ac_Update activity;
        /**
         * Positions in the updated-category lists, in ascending order; the first constructor takes
         * all of them and the second takes one.
         */
        final ArrayList<Integer> indexes = new ArrayList<Integer>();
        /**
         * Number of entries of indexes fully downloaded and saved; onPostExecute removes only
         * these from the lists.
         */
        int done = 0;

        UpdateDownloadTask(Ac_Update activity) {
            this.activity = activity;
            for (int i = 0; i < activity.updatedKeys.size(); i++)
                indexes.add(i);
        }

        UpdateDownloadTask(Ac_Update activity, int index) {
            this.activity = activity;
            indexes.add(index);
        }

        @Override
        protected void onPreExecute() {
            activity.isDownloading = true;
            int max = 0;
            // The bar's maximum is the sum of the selected categories' new counts; counts 30 and
            // 12 give 42.
            for (int i : indexes)
                max += (Integer) activity.newMessageCounts.get(i);
            activity.downloadDialog.setMax(max);
            activity.downloadDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SharedPreferences.Editor memoryExist = activity.getSharedPreferences("memoryExist", Context.MODE_PRIVATE).edit();
            try {
                for (int i : indexes) {
                    String key = (String) activity.updatedKeys.get(i);
                    HashMap<String, String> query = new HashMap<String, String>();
                    query.put("cat", key.replace("sms_", ""));
                    // "from" is the previous local count, so the server is asked only for messages
                    // beyond the local pack.
                    query.put("from", "" + activity.previousCounts.get(i));
                    JSONObject result = JSONParser.get("http://apps-host.example/apps/smsbank/update/messages.php",
                            query, false, activity.getApplicationContext());
                    // A failure stops at this category; categories processed before it are already
                    // saved and counted in done.
                    if (result.getInt("success") != 1)
                        return false;
                    JSONArray pack = (JSONArray) activity.messagesByKey.get(key);
                    JSONArray messages = result.getJSONArray("messages");
                    for (int m = 0; m < messages.length(); m++) {
                        pack.put(messages.getJSONObject(m));
                        // downloadCount runs across all selected categories, so progress climbs
                        // toward the summed maximum.
                        publishProgress(++activity.downloadCount);
                    }
                    activity.saveMessagesToFile(key);
                    // For key "sms_4_12" this writes flag "memoryExist_4_12", the name
                    // loadMessages checks, so the saved file is read from then on.
                    memoryExist.putBoolean("memoryExist" + key.replace("sms", ""), true).commit();
                    activity.prefsEditor.putInt(key, pack.length()).commit();
                    done++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... count) {
            activity.downloadDialog.setProgress(count[0]);
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            activity.isDownloading = false;
            activity.downloadDialog.dismiss();
            // the downloaded categories leave the list, last index first
            for (int n = done - 1; n >= 0; n--) {
                // Since indexes ascend, removing from the highest completed position down keeps
                // lower positions valid; for example, with done=2 over positions 0, 1, 2, position
                // 1 is removed, then 0, and the old position 2 becomes 0.
                int i = indexes.get(n);
                activity.totalNewMessages -= (Integer) activity.newMessageCounts.get(i);
                activity.newMessageCounts.remove(i);
                activity.updatedNames.remove(i);
                activity.updatedKeys.remove(i);
                activity.previousCounts.remove(i);
            }
            // The list is refreshed before the outcome is reported, so completed categories
            // disappear even when a later one failed.
            activity.updateAdapter.notifyDataSetChanged();
            if (!downloaded) {
                Ac_Splash.showProblem(activity.getApplicationContext());
                return;
            }
            Toast.makeText(activity.getApplicationContext(), "به روز رسانی انجام شد", Toast.LENGTH_LONG).show();
        }
    }

    /** One row per updated category: its name and how many new messages it has; a tap downloads them. */
    static class UpdateListAdapter extends BaseAdapter {

        final Ac_Update activity;

        UpdateListAdapter(Ac_Update activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.updatedNames.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.updatedNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; otherwise the platform's two-line item layout is inflated.
            if (convertView == null)
                convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            TextView name = (TextView) convertView.findViewById(android.R.id.text1);
            name.setTypeface(activity.typeface);
            name.setText((String) activity.updatedNames.get(position));
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(activity.newMessageCounts.get(position) + " پیامک جدید");
            // A fresh listener is bound on each call, so its position matches the lists as they
            // stand after earlier removals.
            convertView.setOnClickListener(new UpdateRowClickListener(activity, position));
            return convertView;
        }
    }

    static class UpdateRowClickListener implements View.OnClickListener {

        final Ac_Update activity;
        final int position;

        UpdateRowClickListener(Ac_Update activity, int position) {
            this.activity = activity;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while a download runs, so two tasks never append to the same packs
            // at once.
            if (activity.isDownloading)
                return;
            activity.downloadCount = 0;
            activity.downloadDialog = new ProgressDialog(activity);
            activity.downloadDialog.setMessage("Downloading " + activity.newMessageCounts.get(position) + " SMS");
            activity.downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            activity.downloadDialog.setCancelable(false);
            // Downloads only this row's category, with the same dialog setup as startDownload but
            // titled with this row's count.
            new UpdateDownloadTask(activity, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    static class UpdateBackClickListener implements View.OnClickListener {

        final Ac_Update activity;

        UpdateBackClickListener(Ac_Update activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    /** Updating every category at once asks first. */
    static class UpdateSubcatClickListener implements View.OnClickListener {

        final Ac_Update activity;

        UpdateSubcatClickListener(Ac_Update activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // No confirm dialog appears while a download runs, before the check has built the
            // list, or when nothing needs updating.
            if (activity.isDownloading || activity.updatedKeys == null || activity.updatedKeys.isEmpty())
                return;
            activity.buildConfirmDialog();
            activity.dialogBuilder.show();
        }
    }

    static class UpdateConfirmListener implements DialogInterface.OnClickListener {

        final Ac_Update activity;

        UpdateConfirmListener(Ac_Update activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Continue starts a download over every remaining updated category.
            activity.startDownload();
        }
    }

    static class UpdateCancelListener implements DialogInterface.OnClickListener {

        final Ac_Update activity;

        UpdateCancelListener(Ac_Update activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /** Starts the app again so that it shows the new categories. */
    static class RestartDownloadListener implements DialogInterface.OnClickListener {

        final Ac_Update activity;

        RestartDownloadListener(Ac_Update activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent restart = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            // CLEAR_TOP clears activities above the launch activity when it is already in the
            // task, then finish closes this screen.
            restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(restart);
            activity.finish();
        }
    }

    /**
     * Behaves exactly like the cancel listener: the "later" choice just dismisses the dialog.
     */
    static class LaterDownloadListener extends UpdateCancelListener {

        LaterDownloadListener(Ac_Update activity) {
            super(activity);
        }
    }
}
