/*
 * Shows a tap-to-load placeholder for menus that are not loaded yet. A tap, when online, hides the
 * message, shows the progress bar, removes its own listener and runs GetMainPageTabs with this
 * fragment. The public update method then does one of two things. It either builds tabs from the
 * saved main page JSON, using BuildServerTabs when that JSON parses and BuildDefaultTabs
 * otherwise, or it restores the message with a fresh tap listener.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.util.GetMainPageTabs;
import ir.zendatia.papillon.papillonsmsbank.util.BuildDefaultTabs;
import ir.zendatia.papillon.papillonsmsbank.util.BuildServerTabs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Placeholder page that fetches the remaining menus through GetMainPageTabs. update(true) builds the page from
 * saved main page JSON, and update(false) shows a retry.
 */
public class Frag_Loading extends Fragment{
	
	private View rootView;
	String url;
	Context context;

    /**
     * The URL is stored under the "getString" key, and onCreate reads it back from there.
     */
    public static Frag_Loading newInstance(String url) {
        Frag_Loading f = new Frag_Loading();
 
        Bundle args = new Bundle();
        args.putString("getString", url);
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	url = getArguments().getString("getString");
    	// The hosting activity, captured at creation and used for the connectivity checks and
    	// helper calls below.
    	context = getActivity();
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// rootView comes from onCreateView, which runs before this method. The first message
		// depends on whether a connection is up when the view is built.
		final TextView errorText = (TextView) rootView.findViewById(R.id.tv_error);
		errorText.setTypeface(Helper.getFontTypeFace(getActivity()));
        if (NetUtil.isConnected(context)) {
            errorText.setText("برای دریافت سایر منو ها اینجا کلیک کنید");
        }else{
            errorText.setText("ارتباط با اینترنت برقرار نیست");
        }

        rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked again at tap time, since it may have changed after the
                // first message was set.
                if(NetUtil.isConnected(context)){
                    errorText.setVisibility(View.GONE);
                    rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                    rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                    // The listener is removed before the request starts, so more taps cannot start
                    // a second GetMainPageTabs while one is running.
                    rootView.findViewById(R.id.ll_loading).setOnClickListener(null);
                    new GetMainPageTabs(Frag_Loading.this, context)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else {
                    // An offline tap keeps the listener in place, so the user can tap again.
                    errorText.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                    errorText.setText("ارتباط با اینترنت برقرار نیست");
                }
            }
        });
	}

    /**
     * Needs the view and an attached activity: the false branch touches rootView, and the true
     * branch passes getActivity to the tab builders.
     */
    public void update(boolean usePreSavedFile){
        if(usePreSavedFile) {
            // If the saved JSON is missing or does not parse, mainc stays null and BuildDefaultTabs runs
            // instead of BuildServerTabs.
            String jsonR = Helper.getMainPageJson(context);
            JSONObject mainc = null;
            // Any exception here, not only a JSONException, leaves mainc null.
            try {
                mainc = new JSONObject(jsonR);
            }catch (JSONException e){
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            } catch (Exception e) {
            }

            if(mainc != null) {
				new BuildServerTabs(mainc, getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else {
				new BuildDefaultTabs(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            final TextView errorText = (TextView) rootView.findViewById(R.id.tv_error);
            // The listener is installed again here because starting GetMainPageTabs removed it.
            rootView.findViewById(R.id.ll_loading).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(NetUtil.isConnected(context)){
                        errorText.setVisibility(View.GONE);
                        rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                        rootView.findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
                        // The task is built before the listener is cleared. Both steps run on the
                        // UI thread before execution starts, so a second tap cannot reach this
                        // handler.
                        GetMainPageTabs  tabsTask = new GetMainPageTabs(Frag_Loading.this, context);
                        rootView.findViewById(R.id.ll_loading).setOnClickListener(null);
						tabsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else {
                        errorText.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
                        errorText.setText("ارتباط با اینترنت برقرار نیست");
                    }
                }
            });
            // Puts the view back in the error state, like an offline tap but with a different
            // message.
            errorText.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.newpbar).setVisibility(View.GONE);
            errorText.setText("تلاش مجدد");
        }
    }
        
	/**
	 * Inflates the layout and keeps its root so onActivityCreated and update can find their views
	 * in it.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frag_loading, container, false);
        return rootView;
    	
 
    }
	
}
