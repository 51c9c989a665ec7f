/*
 * Shows a list of category headers, each followed by its items, and runs an item's action when it
 * is tapped. LoadMonasebatsTask fills the shared monasebatItems list. It reads the list from a
 * JSON cache in the "myMons" preferences when the device is offline or the server was already
 * checked on the same day of the year. Otherwise it fetches categories and items from the server,
 * sorts them, and interleaves them. showResult then attaches MonasebatAdapter, which reads the
 * same list. When the device is online, showResult also starts SaveMonasebatsTask, which writes
 * the list back to the cache. Tapping an item calls handleAction, which either starts an activity
 * from the item's class name and encoded extras or opens a URL.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ac_Monasebat extends Activity {
    /**
     * Holds the interleaved rows. A row with "montype" "0" is a category and "1" is an item. The
     * list stays null until loading succeeds, and the adapter is created only after that.
     */
    private ArrayList<HashMap<String, String>> monasebatItems;
    ListView musicList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_music);

        musicList = (ListView) findViewById(R.id.listview_music);
        // The footer is added before any adapter is set, and the list gets its adapter only once
        // data has loaded.
        musicList.addFooterView(getLayoutInflater().inflate(R.layout.foot_50, null, false));

        AdManager.showBannerAd(this, "ad_state_banner_other_page_pop_over");

        Typeface typeface = Helper.getFontTypeFace(getApplicationContext());
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("ویژه مناسبت ها");
        tvTitle.setTypeface(typeface);

        // Loading runs off the UI thread. The loading view stays visible until showResult hides
        // it.
        new LoadMonasebatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        findViewById(R.id.rel_acbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * itemType chooses the action. "class" starts an activity named by itemClass with itemExtra as
     * its extras. "url" opens itemClass with ACTION_VIEW. Any other type just shows itemClass as a
     * toast, unless it is empty.
     */
    private void handleAction(String itemType, String itemClass, String itemExtra) {
        switch (itemType) {
            case "class": {
                startActivityByName(itemClass, itemExtra);
                break;
            }
            case "url": {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(itemClass)));
                break;
            }
            default: {
                if (!itemClass.equals("")) {
                    Toast.makeText(getApplicationContext(), itemClass, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * The class name is resolved relative to the app's package name. For example, "Ac_Splash"
     * becomes "<package>.Ac_Splash". An unknown class, malformed extras or an unknown extra type
     * all skip the launch and show the shared problem message instead.
     */
    private void startActivityByName(String classname, String extras) {
        Class activityClass = null;
        String packagePath = getPackageName();
        boolean viewSuccess = true;
        String fullClassName = packagePath + "." + classname;

        if (fullClassName != null) {
            try {
                activityClass = Class.forName(fullClassName);
            } catch (ClassNotFoundException e) {
                viewSuccess = false;
                Log.e("er", e.toString());
            }
        }
        if (viewSuccess) {
            Intent intent = new Intent(this, activityClass);
            if (!extras.equals("")) {
                try{
                    // extras are triples: type,key,value
                    String[] extractedData = extras.split(",");
                    // The extras must be complete type,key,value triples. For example,
                    // "int,count,5,string,name,abc" adds an int extra "count"=5 and a String extra
                    // "name"="abc". A count that is not a multiple of three is rejected as a
                    // whole.
                    if (extractedData.length % 3 == 0) {
                        for (int i = 0; i < extractedData.length; i += 3) {
                            String dataType = extractedData[i];
                            String dataKey = extractedData[i + 1];
                            String dataValue = extractedData[i + 2];
                            switch (dataType) {
                                case "int":
                                case "Int": {
                                    intent.putExtra(dataKey, Integer.parseInt(dataValue));
                                    break;
                                }
                                case "String":
                                case "string": {
                                    intent.putExtra(dataKey, dataValue);
                                    break;
                                }
                                case "Boolean":
                                case "boolean": {
                                    intent.putExtra(dataKey, (Boolean.parseBoolean(dataValue)));
                                    break;
                                }
                                // An unknown type marks failure but does not stop the loop. The
                                // later triples are still added to an intent that is then never
                                // started.
                                default: {
                                    viewSuccess = false;
                                    break;
                                }
                            }
                        }
                    } else {
                        viewSuccess = false;
                        Log.e("parse error", "");
                    }
                }catch (Exception e) {
                    viewSuccess = false;
                }
            }
            if (viewSuccess) {
                startActivity(intent);
            }
        }
        if (!viewSuccess) {
            Ac_Splash.showProblem(getApplicationContext());
        }
    }

    /**
     * Caches the child views of one inflated row. Every row holds both the category layout and the
     * item card, and getView shows one and hides the other.
     */
    public static class ViewHolder {
        RelativeLayout rowLayout;
        TextView titleView;
        ImageView imageView;
        TextView itemNameView;
        View cardView;
    }

    /**
     * Reads monasebatItems directly, so the list must not change while the adapter is attached.
     * getItem and getItemId return placeholders that the list does not use.
     */
    private class MonasebatAdapter extends BaseAdapter {
        /**
         * Remembers the last bound position, so only rows reached by moving forward get the
         * slide-in animation.
         */
        private int lastPosition = -1;
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Typeface typeface = Helper.getFontTypeFace(getApplicationContext());

        @Override
        public int getCount() {
            return monasebatItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.b_monasebat, parent, false);
                holder = new ViewHolder();

                holder.titleView = (TextView) convertView.findViewById(R.id.mon_cat_title);
                holder.imageView = (ImageView) convertView.findViewById(R.id.mon_cat_img);
                holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.mon_cat_rel);
                holder.itemNameView = (TextView) convertView.findViewById(R.id.mon_item_name);
                holder.cardView = convertView.findViewById(R.id.card_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final HashMap<String, String> item = monasebatItems.get(position);

            // Both visibilities are set on every bind because a recycled view may last have shown
            // the other row kind.
            if (item.get("montype").equals("0")) { //category
                holder.cardView.setVisibility(View.GONE);
                holder.rowLayout.setVisibility(View.VISIBLE);

                ImageLoader.LoadImage(Ac_Monasebat.this, holder.imageView, item.get("mcimg"), R.drawable.blank, true);

                holder.titleView.setText(item.get("mctle"));
                holder.titleView.setTypeface(typeface);

                // Scrolling back up binds lower positions, so those rows appear without animation.
                if (position > lastPosition) {
                    // The row slides up from one parent-height below into place. Categories take
                    // 500 ms and items 1000 ms.
                    TranslateAnimation mAnimation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 1f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0f);
                    mAnimation.setDuration(500);
                    convertView.startAnimation(mAnimation);
                }

            } else { //item
                holder.rowLayout.setVisibility(View.GONE);
                holder.cardView.setVisibility(View.VISIBLE);

                holder.itemNameView.setText(item.get("minm"));
                holder.itemNameView.setTypeface(typeface);

                // The listener is replaced on every bind, so a recycled card always acts on the
                // item it currently shows.
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleAction(item.get("mitp"), item.get("micl"), item.get("miex"));
                    }
                });

                if (position > lastPosition) {
                    TranslateAnimation mAnimation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 1f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0f);
                    mAnimation.setDuration(1000);
                    convertView.startAnimation(mAnimation);
                }
            }

            // This is set for every row, which is why scrolling down after scrolling up animates
            // again.
            lastPosition = position;
            return convertView;
        }
    }

    /**
     * The raw AsyncTask carries a String[] through Object. loaded starts true and is cleared on
     * any failure path, and showResult reads it afterwards on the UI thread.
     */
    private class LoadMonasebatsTask extends AsyncTask {
        int successCode = 0;
        boolean loaded = true;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadMonasebats((String[]) params);
        }

        @Override
        protected void onPostExecute(Object res) {
            showResult((String) res);
        }

        protected String loadMonasebats(String... args) {
            // The day of the year serves as the once-per-day key. Its value is stored in
            // "lastTime_checked" only after a successful server load.
            int thisDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

            final SharedPreferences shp = getApplicationContext().getSharedPreferences("myMons", MODE_PRIVATE);
            // The cache is used when offline or when the server was already checked today. The
            // server is contacted only when online and not yet checked today.
            if (!NetUtil.isConnected(getApplicationContext()) ||
                    shp.getInt("lastTime_checked", -1) == thisDay) { //no need to check server for updates
                // "none" marks an empty cache. Offline with no cache means loaded is false and the
                // problem message is shown.
                String mon_str = shp.getString("mons", "none");
                if (!mon_str.equals("none")) {
                    monasebatItems = new ArrayList<>();
                    try {
                        JSONArray jsonArray = new JSONArray(mon_str);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Iterator<String> keys = jsonObject.keys();
                            HashMap<String, String> map = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Every cached value must be a JSON string. Any other type throws
                                // ClassCastException, which the catch below turns into a failed
                                // load.
                                map.put(key, (String) jsonObject.get(key));
                            }
                            monasebatItems.add(map);
                        }
                    } catch (Exception e) {
                        Log.e("", "while parsing", e);
                        loaded = false;
                    }
                } else
                    loaded = false;
            } else {
                ArrayList<HashMap<String, String>> monasebatCats = new ArrayList<>();
                ArrayList<HashMap<String, String>> monasebatItemList = new ArrayList<>();
                try {
                    HashMap<String, String> postDataParams = new HashMap<>();
                    postDataParams.put("vcode", PapillonUtils.APP_VERSION_CODE);

                    JSONObject result = JSONParser.get("https://smsbank.example/mons/getmons3.php", postDataParams, false, getApplicationContext());

                    // Only a "success" of 1 is accepted. Any other value fails the load and keeps
                    // the day unmarked, so the next open tries the server again.
                    successCode = result.getInt("success");
                    if (successCode == 1) {
                        JSONArray jsonArray = result.getJSONArray("cats");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // Categories are tagged "0" and items "1" so the adapter can tell the
                            // two row kinds apart after they are merged.
                            map.put("montype", "0");
                            map.put("mcid", jsonObject.getString("mcid"));
                            map.put("mcimg", jsonObject.getString("mcimg"));
                            map.put("mcor", jsonObject.getString("mcor"));
                            map.put("mctle", jsonObject.getString("mctle"));
                            monasebatCats.add(map);
                        }
                        jsonArray = result.getJSONArray("items");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("montype", "1");
                            map.put("micl", jsonObject.getString("micl"));
                            map.put("miex", jsonObject.getString("miex"));
                            map.put("miid", jsonObject.getString("miid"));
                            map.put("minm", jsonObject.getString("minm"));
                            map.put("mior", jsonObject.getString("mior"));
                            map.put("mitp", jsonObject.getString("mitp"));
                            map.put("mipd", jsonObject.getString("mipd"));
                            monasebatItemList.add(map);
                        }
                    } else
                        loaded = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    loaded = false;
                }


                if (loaded) {
                    //add all list
                    Collections.sort(monasebatCats, new Comparator() {
                        @Override
                        public int compare(Object o, Object o2) {
                            return compareMaps((HashMap<String, String>) o, (HashMap<String, String>) o2);
                        }

                        public int compareMaps(HashMap<String, String> map1, HashMap<String, String> map2) {
                            int res = 0;
                            try {
                                int i1 = Integer.parseInt(map1.get("mcor"));
                                int i2 = Integer.parseInt(map2.get("mcor"));
                                res = i1 - i2;
                            } catch (Exception ignored) {
                            }
                            return res;
                        }
                    });
                    // Sorts items by "mior" in the same way. Their relative order survives the
                    // merge below.
                    Collections.sort(monasebatItemList, new Comparator() {
                        @Override
                        public int compare(Object o, Object o2) {
                            return compareMaps((HashMap<String, String>) o, (HashMap<String, String>) o2);
                        }

                        public int compareMaps(HashMap<String, String> map1, HashMap<String, String> map2) {
                            int res = 0;
                            try {
                                int i1 = Integer.parseInt(map1.get("mior"));
                                int i2 = Integer.parseInt(map2.get("mior"));
                                res = i1 - i2;
                            } catch (Exception ignored) {
                            }
                            return res;
                        }
                    });

                    // Each sorted category is followed by its items, where an item's "mipd" equals
                    // the category's "mcid". Given categories B(mcor 1, mcid 3) and A(mcor 2, mcid
                    // 7), the result is B, B's items, A, A's items. Items whose "mipd" matches no
                    // category are left out.
                    monasebatItems = new ArrayList<>();
                    for (int i = 0; i < monasebatCats.size(); i++) {
                        monasebatItems.add(monasebatCats.get(i));

                        String mcid = monasebatCats.get(i).get("mcid");
                        for (int j = 0; j < monasebatItemList.size(); j++) {
                            if (monasebatItemList.get(j).get("mipd").equals(mcid)) {
                                monasebatItems.add(monasebatItemList.get(j));
                                // Removing matched items shrinks the list for later categories.
                                // The j-- compensates for the shift, so the element that moves
                                // into slot j is not skipped.
                                monasebatItemList.remove(j);
                                j--;
                            }
                        }
                    }
                    //save last checked date
                    SharedPreferences.Editor ed = shp.edit();
                    // Only the check day is written here. The "mons" cache itself is written later
                    // by SaveMonasebatsTask from showResult.
                    ed.putInt("lastTime_checked", thisDay);
                    ed.apply();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. The loading view is hidden whether the load succeeded or failed.
         */
        protected void showResult(String res) {
            if (loaded) {
                musicList.setAdapter(new MonasebatAdapter());
                // Loaded data is written back to the cache only when online. That includes data
                // just read from the cache on an already-checked day.
                if (NetUtil.isConnected(getApplicationContext())) {
                    new SaveMonasebatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            } else {
                Ac_Splash.showProblem(getApplicationContext());
            }
            findViewById(R.id.ll_loading).setVisibility(View.GONE);
        }
    }

    /**
     * Serialises the shared monasebatItems list into the "mons" preference, which the next offline
     * or same-day open reads back.
     */
    private class SaveMonasebatsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arg0) {
            return res((String[]) arg0);
        }

        protected String res(String... args) {
            getApplicationContext().getSharedPreferences("myMons", MODE_PRIVATE).edit()
                    .putString("mons", Helper.toJsonString(monasebatItems))
                    .apply();
            return null;
        }
    }
}
