package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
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

/**
 * Compares per-category message counts from the server with local counts and downloads the
 * difference into internal storage.
 */
public class Ac_Update extends Activity {

    ArrayList newMessageCounts, updatedNames, previousCounts;

    ArrayList categoryKeys, categoryNames, localCounts, updatedKeys;

    JSONArray messages;

    HashMap serverCounts;

    /**
     * Maps keys of the form "sms_i_j" to JSONArray. It must exist before loadMessages or
     * saveMessagesToFile is called.
     */
    HashMap messagesByKey;

    /**
     * totalNewMessages is never reset by findUpdatedCategories, so every call adds to the running
     * total.
     */
    int categoryCount = 17, totalNewMessages = 0, downloadCount = 0;

    ProgressDialog checkDialog, downloadDialog;

    Helper store = new Helper();

    UpdateListAdapter updateAdapter;

    ListView updateList;

    TextView titleView, subtitleView;

    Typeface typeface;

    SharedPreferences prefs;

    SharedPreferences.Editor prefsEditor;

    AlertDialog.Builder dialogBuilder;

    boolean isDownloading = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_update);

        prefs = getSharedPreferences("updates", 0);

        prefsEditor = prefs.edit();

        updateList = (ListView) findViewById(R.id.listview_update);

        if (Ac_Splash.isPremium(getApplicationContext())) {

            Adad.setDisabled(true);

            findViewById(R.id.rel_loadingAd).setVisibility(View.GONE);

            updateList.setPadding(0, 0, 0, 0);
        }

        // The explicit thread pool lets the check run alongside other AsyncTasks from API 11 on.
        if (Build.VERSION.SDK_INT < 11)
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
     * Resets the download counter for a fresh run. The dialog is only built here, and its label
     * uses totalNewMessages as it stands at this call.
     */
    protected void startDownload() {

        downloadCount = 0;

        Toast.makeText(getApplicationContext(), "به روز رسانی کلی مدت زمان بیشتری طول می کشد ، لطفا صبور باشید", Toast.LENGTH_LONG).show();

        downloadDialog = new ProgressDialog(this);
        downloadDialog.setMessage("Downloading " + totalNewMessages + " SMS");
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(false);

        if (Build.VERSION.SDK_INT < 11)
            new UpdateDownloadTask(Ac_Update.this).execute();
        else
            new UpdateDownloadTask(Ac_Update.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Loads one category, for example i=2, j=5. If the flag "memoryExist_2_5" is unset it reads
     * the bundled asset "data/2_5.json", otherwise "2_5.json" in the files dir. The array is
     * stored under "sms_2_5" and its length is returned. The return is 0 on any failure.
     */
    public int loadMessages(int i, int j) {

        boolean read = true;

        String data = null;

        int expectedCount = 0;

        JSONObject jsonObj = null;

        SharedPreferences memoryExist = getSharedPreferences("memoryExist", 0);

        // Not yet downloaded: read the bundled asset
        if (!memoryExist.getBoolean("memoryExist_" + i + "_" + j, false))
        {

            try {

                InputStream is = getAssets().open("data/" + i + "_" + j + ".json");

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

            // Any failure on the file path, including a missing file, leaves read false and data
            // null.
            data = read ? sb.toString() : null;
        }

        // If parsing fails while read is true, nothing is stored under the key, 0 is returned, and
        // the messages field keeps its previous array.
        if (read)
            try {

                JSONObject jsonOb = new JSONObject(data);

                messages = jsonOb.getJSONArray("messages");

                // This also overwrites the shared messages field, so it always holds the last
                // category loaded.
                messagesByKey.put("sms_" + i + "_" + j, messages);

                expectedCount = messages.length();

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
            }
        else {

            // On a read failure an empty array is stored, so later lookups of this key still find
            // a value.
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

        return expectedCount;

    }

    /**
     * Index i aligns categoryKeys, categoryNames and localCounts, and every key must be present in
     * serverCounts. Example: server 120, local 100 adds a diff of 20. The four result lists stay
     * index-aligned.
     */
    public void findUpdatedCategories() {

        updatedKeys = new ArrayList();

        updatedNames = new ArrayList();

        previousCounts = new ArrayList();

        for (int i =0; i < localCounts.size(); i++) {

            if (((Integer) serverCounts.get(categoryKeys.get(i))) > ((Integer) localCounts.get(i))) {

                int diff = ((Integer) serverCounts.get(categoryKeys.get(i))) - ((Integer) localCounts.get(i));

                // newMessageCounts is appended to, not recreated here, so it must already exist.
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
     * Key "sms_2_5" is written to "2_5.json" in the files dir, the path loadMessages reads once
     * the memoryExist flag is set. This method does not set that flag.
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
     * Only builds the dialog. The caller decides when to show it.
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
     * catNames is inserted into the message exactly as given.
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
}
