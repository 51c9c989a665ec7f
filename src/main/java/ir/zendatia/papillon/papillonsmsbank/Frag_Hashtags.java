/*
 * Shows a paged list of hashtags loaded from a URL whose "@offset" placeholder is filled with the
 * number of tags already loaded. onActivityCreated starts the first HashtagLoader at offset 0.
 * When offline, it instead shows an error with a tap-to-retry handler. Each loader fetches JSON on
 * a background thread and appends its page to the shared tags list on the UI thread, and
 * HashtagAdapter renders that list. Scrolling to the last loaded row starts the next loader while
 * hasMore is true, and the loading flag keeps scroll and retry taps from starting a second
 * request.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Frag_Hashtags extends Fragment implements AbsListView.OnScrollListener {

    private View rootView;
    private String url;
    ListView listView;
    /**
     * Shared by every HashtagLoader and the adapter. Loaders append pages to it in showResults,
     * and getCount and getView read it, all on the UI thread.
     */
    private ArrayList<HashMap<String, String>> tags;
    Context context;
    Frag_Hashtags.HashtagAdapter adapter;
    Typeface typeface;
    private TextView loadingMoreText;
    /**
     * Set by each fetch. It is true only when the last page held a nonzero multiple of ten tags,
     * so a short or empty page ends paging.
     */
    private boolean hasMore = true;//This is for paging code
    /**
     * Cleared only at the end of showResults, so a request in flight blocks new ones until its
     * results have been applied.
     */
    private boolean loading = false;//True while a further page is being requested


    /**
     * The URL is kept in the arguments bundle so it survives the fragment being recreated, and
     * onCreate reads it back under the same key.
     */
    public static Frag_Hashtags newInstance(String url) {
        Frag_Hashtags f = new Frag_Hashtags();
        Bundle args = new Bundle();
        args.putString("FRAG_URL", url);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("FRAG_URL");
        context = getActivity();
    }

    /**
     * Falls back to getActivity when the context captured in onCreate was null. It can still
     * return null while the fragment is detached.
     */
    private Context ensureContext(){
        if(context == null)
            context = getActivity();
        return context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frag_hashtags, container, false);
        return rootView;


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView was set by onCreateView, which runs before this method.
        rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        listView = (ListView) rootView.findViewById(R.id.listview_);
        typeface = Helper.getFontTypeFace(context);
        loadingMoreText = (TextView) rootView.findViewById(R.id.tv_loading_more);
        loadingMoreText.setTypeface(typeface);
        // The list is created before the adapter is attached because the adapter's getCount reads
        // its size.
        tags = new ArrayList<>();
        adapter = new Frag_Hashtags.HashtagAdapter(Frag_Hashtags.this.getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        // When offline, no request is made. The error and retry views are shown, and a tap on the
        // loading area checks the connection again.
        if(!NetUtil.isConnected(context)){
            try {
                rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                TextView tv = (TextView) rootView.findViewById(R.id.tv_error);
                tv.setText("ارتباط با اینترنت برقرار نیست.");
                tv.setVisibility(View.VISIBLE);
                tv.setTypeface(Helper.getFontTypeFace(context));
                rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps while a request started by a tap or by scrolling is still
                        // running.
                        if (loading)
                            return;
                        if (NetUtil.isConnected(context)) {
                            rootView.findViewById(R.id.tv_error).setVisibility(View.GONE);
                            rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                            rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                            loading = true;
                            // A retry starts again from offset 0, the same as the first load.
                            new Frag_Hashtags.HashtagLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            TextView tv = (TextView) rootView.findViewById(R.id.tv_error);
                            tv.setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                            tv.setText("ارتباط با اینترنت برقرار نیست.");
                        }
                    }
                });
            }catch(Exception e){
                PapillonUtils.printStackTrace(e);
            }
        }else
            new Frag_Hashtags.HashtagLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches one page starting at offset in doInBackground and merges it on the UI thread in
     * onPostExecute. The fields carry results between the two steps, and ok marks any failure.
     */
    private class HashtagLoader extends AsyncTask<String, String, String>{
        String message;
        int success = 0;
        JSONArray tagsArray;
        boolean ok = true;
        int offset;

        HashtagLoader(int offset){
            this.offset = offset;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchTags(params);
        }

        @Override
        protected void onPostExecute(String s) {
            showResults(s);
        }

        protected String fetchTags(String... args) {
            try {
                // For example, with 20 tags already loaded the placeholder becomes 20.
                String urll = url.replace("@offset", "" + offset);
                JSONObject json = JSONParser.get(urll
                        , null, true, Frag_Hashtags.this.context);
                success = json.getInt("success");
                if (success == 1) {
                    tagsArray = json.getJSONArray("tags");
                    int l = tagsArray.length();
                    // A page of 10 or 20 gives true, while 7 or 0 gives false, so ten is treated
                    // as the page size.
                    hasMore = !(l % 10 != 0 || l == 0);
                }else {
                    hasMore = false;
                    message = json.getString("message");
                }
            }catch(Exception e){
                // An exception leaves hasMore as it was and only clears ok, which showResults
                // reads.
                PapillonUtils.printStackTrace(e);
                ok = false;
            }

            return null;
        }

        /**
         * Runs on the UI thread. The page is first built into a separate list, so a parse error
         * midway adds none of its rows to tags.
         */
        protected void showResults(String s) {
            if(ok){
                try{
                    ArrayList<HashMap<String, String>> page = new ArrayList<>();
                    // When success was not 1, tagsArray is null, so this loop throws and the catch
                    // sends the result to the error branch.
                    for(int i = 0; i < tagsArray.length(); i++){
                        JSONObject tag_ = tagsArray.getJSONObject(i);
                        HashMap<String, String> tag = new HashMap<>();
                        tag.put("tag", tag_.getString("tag"));
                        tag.put("num", tag_.getString("num"));
                        page.add(tag);
                    }
                    tags.addAll(page);
                }catch (Exception e){
                    PapillonUtils.printStackTrace(e);
                    ok = false;
                }
            }

            if(ok) {
                if (Frag_Hashtags.this.adapter != null) {
                    Frag_Hashtags.this.adapter.notifyDataSetChanged();
                }
                // If the request succeeded but nothing has been loaded at all, the empty message
                // is shown and the click listener is removed, so a tap does nothing.
                if(tags.size() > 0)
                    rootView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
                else {
                    rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                    rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                    TextView tv = (TextView) rootView.findViewById(R.id.tv_error);
                    tv.setText("موردی موجود نیست.");
                    tv.setVisibility(View.VISIBLE);
                    tv.setTypeface(Helper.getFontTypeFace(context));
                    rootView.findViewById(R.id.ll_loading).setOnClickListener(null);
                }
                // Hides the footer text that scrolling showed, now that the page has arrived.
                Frag_Hashtags.this.loadingMoreText.setVisibility(View.GONE);
            }else{
                // Only a failed first page shows the retry view. A failed later page shows
                // nothing, and after an exception hasMore keeps its old value, so the next scroll
                // to the end asks again.
                if(offset == 0) {
                    try {
                        rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                        rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                        TextView tv = (TextView) rootView.findViewById(R.id.tv_error);
                        tv.setText("تلاش دوباره");
                        tv.setVisibility(View.VISIBLE);
                        tv.setTypeface(Helper.getFontTypeFace(context));
                        rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    if (loading)
                                        return;
                                    rootView.findViewById(R.id.tv_error).setVisibility(View.GONE);
                                    rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                                    rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                                    loading = true;
                                    new Frag_Hashtags.HashtagLoader(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }
                }
            }
            // Cleared on every outcome, so scrolling or a retry tap can start the next request.
            loading = false;
        }
    }

    /**
     * Renders tags as rows. Each row shows the tag with a leading #, shows its count only when
     * above zero, and opens the tag's post list on click.
     */
    private class HashtagAdapter extends BaseAdapter{
        Activity activity;
        private LayoutInflater inflater = null;
        Typeface typeface;

        HashtagAdapter(Activity a){
            activity = a;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            typeface = Helper.getFontTypeFace(a);
        }

        @Override
        public int getCount() {
            return tags.size();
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
            final ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.b_htags, parent, false);
                holder = new ViewHolder();

                holder.numberText = (TextView) convertView.findViewById(R.id.tv_num);
                holder.tagText = (TextView) convertView.findViewById(R.id.tv_htag);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_htag);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final HashMap<String, String> item = tags.get(position);
            holder.tagText.setText("#" + item.get("tag"));
            holder.tagText.setTypeface(typeface);
            // A missing or non-numeric count leaves num at 0, which hides the count view, so a
            // recycled row never keeps an old number.
            int num = 0;
            try {
                num = Integer.parseInt(item.get("num"));
            }catch(Exception e){
            }

            if(num > 0){
                holder.numberText.setText(Helper.number2farsi(num));
                holder.numberText.setTypeface(typeface);
                holder.numberText.setVisibility(View.VISIBLE);
            }else
                holder.numberText.setVisibility(View.GONE);

            // A new listener is set on every bind so the click uses this position's item even on a
            // recycled row. The tag is passed without the #.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mi = new Intent(activity, Ac_PostList_ByTag.class);
                    mi.putExtra("tag", item.get("tag"));
                    activity.startActivity(mi);

                }
            });

            return convertView;
        }

        class ViewHolder{
            TextView tagText;
            TextView numberText;
            RelativeLayout container;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
    /**
     * Paging is checked only when the scroll state changes, not on every onScroll call.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        final int lastItemOnDisplay = listView.getLastVisiblePosition();
        //For paging
        try {
            //Request the next page once the last loaded item is shown
            if (hasMore) {
                // Example: with 10 tags loaded, the last visible position 9 equals size - 1, so
                // HashtagLoader(10) starts. A last visible position of 0 never triggers a request.
                if (lastItemOnDisplay != 0 && lastItemOnDisplay == tags.size() - 1) {
                    if (!loading && NetUtil.isConnected(ensureContext())) {
                        loading = true;
                        new Frag_Hashtags.HashtagLoader(tags.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            //Show the loading text only when more items are being loaded
            if (loading){
                // The footer text appears only while a request runs and the list is scrolled to
                // its end.
                if(lastItemOnDisplay != 0 && lastItemOnDisplay == tags.size() - 1)
                    loadingMoreText.setVisibility(View.VISIBLE);
                else
                    loadingMoreText.setVisibility(View.GONE);
            }else{
                loadingMoreText.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }
    }
}
