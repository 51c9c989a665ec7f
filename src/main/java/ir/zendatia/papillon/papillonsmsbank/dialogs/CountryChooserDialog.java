/*
 * A dialog that loads a country list from the server, lets the user narrow it with a search field,
 * and hands the tapped country to a listener. onCreate sizes the window, shows a loading view and
 * starts CountryListTask, which fills countries in the background and on success attaches
 * CountryAdapter and the search watcher. Each text change runs filterCountries, which rebuilds
 * filteredCountries from countries and refreshes the adapter. setListener must be called before a
 * row can be tapped, since the row click calls the listener unchecked and then dismisses the
 * dialog.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.util.OnCountryCodeChosen;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class CountryChooserDialog extends Dialog {

    private Activity activity;
    private boolean loggedIn;
    Typeface typeface;
    private OnCountryCodeChosen listener;
    /**
     * countries is the full loaded list; filteredCountries is what the adapter shows, starting as
     * the same list and replaced by each filter pass.
     */
    private ArrayList<HashMap<String, String>> countries, filteredCountries;
    /**
     * Set just before filterCountries runs and cleared at its end, so a text change arriving while
     * a pass is in progress is skipped.
     */
    private boolean filtering = false;

    CountryChooserDialog(Activity activity, boolean loggedIn) {
        super(activity);
        this.activity = activity;
        this.loggedIn = loggedIn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_choosecountry);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int dialogWidth = (int) (metrics.widthPixels * 0.9);
        int dialogHeight = (int) (metrics.heightPixels * 0.9);

        // Same sizing as the other dialogs: 90% of the width, or 55% when 90% of the width exceeds
        // 90% of the height (e.g. 1920x1080 gives 1056).
        if (dialogWidth > dialogHeight) {
            dialogWidth = (int) (metrics.widthPixels * 0.55);
        }

        if (getWindow() != null)
            getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The list stays hidden behind the loading view until showCountries succeeds.
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.rel_country).setVisibility(View.GONE);

        typeface = Helper.getFontTypeFace(activity);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setTypeface(typeface);

        ImageView img_search = (ImageView) findViewById(R.id.img_search);
        Helper.setImageDrawableByColor(activity, img_search, R.drawable.search, Color.parseColor("#606060"));

        new CountryListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    // Countries whose name starts with the filter come first, then those that only contain it.
    private void filterCountries(CountryAdapter adapter, String filter) {
        // Matching on full_name_code is case-insensitive; an empty filter puts every country in
        // the first pass, the second pass adds nothing new, and the original order comes back.
        final ArrayList<HashMap<String, String>> priorities = new ArrayList<>();
        final ArrayList<HashMap<String, String>> other = new ArrayList<>();
        for (int i = 0; i < countries.size(); i++) {
            final HashMap<String, String> country = countries.get(i);
            if (country.get("full_name_code").toLowerCase().startsWith(filter.toLowerCase())) {
                priorities.add(country);
            }
        }

        for (int i = 0; i < countries.size(); i++) {
            final HashMap<String, String> country = countries.get(i);
            if (country.get("full_name_code").toLowerCase().contains(filter.toLowerCase())) {
                other.add(country);
            }
        }

        // Removing prefix matches from the contains list keeps each country once; for filter "an",
        // "Andorra" stays in the first group and "Japan" follows in the second.
        other.removeAll(priorities);
        priorities.addAll(other);

        filteredCountries = priorities;
        adapter.notifyDataSetChanged();
        filtering = false;
    }

    void setListener(OnCountryCodeChosen listener) {
        this.listener = listener;
    }

    private class CountryAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Typeface typeface = Helper.getFontTypeFace(activity);

        /**
         * Rows are read from filteredCountries, so the adapter must not be asked for a count
         * before showCountries assigns it.
         */
        @Override
        public int getCount() {
            return filteredCountries.size();
        }

        /**
         * No item or id is provided; selection is handled by the click listener set on each row
         * instead.
         */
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
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.b_countrycodes, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_country_code);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final HashMap<String, String> country = filteredCountries.get(position);
            viewHolder.textView.setText(country.get("full_name_code"));
            viewHolder.textView.setTypeface(typeface);
            // The listener is set again on every bind so a recycled row reports the country now at
            // that position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onChoose(country);
                    dismiss();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView textView;
        }
    }

    private class CountryListTask extends AsyncTask {
        String errorMessage;
        boolean success = true;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCountries((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object json) {
            showCountries((String) json);
        }

        /**
         * Starts a fresh list each run; if parsing fails partway, the partial list is kept but
         * success is false, so it is never shown.
         */
        protected String loadCountries(String... args) {
            countries = new ArrayList<>();
            try {
                // The last path segment is "1" when the user is logged in and "0" otherwise.
                String url = loggedIn ?
                        "https://api.service.example/410/user/country-list/@login"
                                .replace("@login", "1") :
                        "https://api.service.example/410/user/country-list/@login"
                                .replace("@login", "0");

                JSONObject json = JSONParser.get(url, null, true, activity);
                int success_status = json.getInt("success");

                if (success_status != 1) {
                    success = false;
                    errorMessage = json.getString("message");
                } else {
                    JSONArray arr = json.getJSONArray("countries");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        final HashMap<String, String> country = new HashMap<>();
                        country.put("full_name_code", obj.getString("full_name_code"));
                        country.put("short_name_code", obj.getString("short_name_code"));
                        // The numeric code is stored as a string so every country map holds only
                        // strings.
                        country.put("code", "" + obj.getInt("code"));
                        countries.add(country);
                    }
                }
            } catch (Exception ex) {
                PapillonUtils.printStackTrace(ex);
                success = false;
            }
            return null;
        }

        /**
         * Runs on the UI thread; the result argument is always null and the outcome comes from
         * success.
         */
        protected void showCountries(String result) {
            if (success) {
                try {
                    filteredCountries = countries;
                    final ListView listView = (ListView) findViewById(R.id.listview);
                    final CountryAdapter adapter = new CountryAdapter();
                    listView.setAdapter(adapter);

                    EditText search = (EditText) findViewById(R.id.search_et_term);
                    search.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (!filtering) {
                                filtering = true;
                                filterCountries(adapter, s.toString());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    findViewById(R.id.rel_country).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_loading).setVisibility(View.GONE);
                } catch (Exception ex) {
                    PapillonUtils.printStackTrace(ex);
                }
            } else {
                // A fixed fallback message is shown when the server gave none or the request
                // threw, and then the dialog closes.
                if (errorMessage == null) {
                    errorMessage = "مشکلی پیش آمده است، دوباره امتحان کنید";
                }
                PapillonUtils.showLongToast(activity, errorMessage);
                dismiss();
            }
        }
    }
}
