/*
 * Loads the main page's tab list from the server and hands control back to the splash screen or a
 * loading fragment. The background step sends the app's versionCode and a logged-in flag, then
 * parses each tab entry into aligned type, name and url lists. onPostExecute caches the raw
 * response JSON only when the call succeeded and at least one tab was accepted. It then opens the
 * main page no sooner than 850 ms after the splash constructor ran, or reports the success flag to
 * the fragment.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import ir.zendatia.papillon.papillonsmsbank.Ac_Splash;
import ir.zendatia.papillon.papillonsmsbank.Frag_Loading;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMainPageTabs extends AsyncTask<String, String, String> {

    private Ac_Splash splashActivity;
    private Frag_Loading loadingFragment;
    private Context context;
    private JSONObject pageJson;
    private ArrayList<String> tabNames;
    private boolean succeeded = true;
    /**
     * Set only by the splash constructor. The fragment path leaves it at 0 but never reads it.
     */
    private long startTime;

    public GetMainPageTabs(Ac_Splash splashActivity, Context context) {
        startTime = System.currentTimeMillis();
        this.context = context;
        this.splashActivity = splashActivity;
    }

    public GetMainPageTabs(Frag_Loading loadingFragment, Context context) {
        this.context = context;
        this.loadingFragment = loadingFragment;
    }

    @Override
    protected String doInBackground(String... params) {
        ArrayList<Integer> tabTypes = new ArrayList<>();
        tabNames = new ArrayList<>();
        ArrayList<String> tabUrls = new ArrayList<>();

        String vCode;
        try {
            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                PapillonUtils.printStackTrace(e);
                Log.e("vError", "error");
            }
            // vCode ends up as the real versionCode, "-1" when the package lookup failed, or "0"
            // if anything else threw.
            vCode = "-1";

            if (pInfo != null)
                vCode = pInfo.versionCode + "";

        } catch (Exception e) {
            vCode = "0";
        }

        try {
            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put("vcode", vCode);

            // For a logged-in user this requests .../op/tabs/1/1; for a guest it requests
            // .../op/tabs/1/0.
            pageJson = JSONParser.get("https://api.messages.example/410/op/tabs/@page/@isRegistered".replace("@page", "1").replace("@isRegistered", UserFunction.isUserLoggedIn(context) ? "1" : "0"), requestParams, true, context);

            if (pageJson.getInt("success") == 1) {
                JSONArray jsonArray = pageJson.getJSONArray("tabs");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // An entry whose tab_type is not an integer is skipped entirely, so the three
                    // lists stay aligned index by index.
                    boolean added = false;
                    try {
                        int tabType = Integer.parseInt(jsonObject.getString("tab_type"));
                        tabTypes.add(tabType);
                        added = true;
                    } catch (Exception e) {
                        PapillonUtils.printStackTrace(e);
                    }
                    if (added) {
                        tabNames.add(jsonObject.getString("name"));
                        tabUrls.add(jsonObject.getString("url"));
                    }
                }

                // The three lists are reversed together, keeping them aligned. Server order A,B,C
                // becomes C,B,A.
                Collections.reverse(tabTypes);
                Collections.reverse(tabNames);
                Collections.reverse(tabUrls);
            }else{
                succeeded = false;
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            succeeded = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String jsonOb) {
        // A success response with no valid tab is not cached. When a response is cached, it is the
        // full JSON, including any entries the loop skipped.
        if (succeeded && tabNames.size() > 0) {
            Helper.setMainPageJson(context, pageJson.toString());
        }

        if (splashActivity != null) {
            long finishTime = System.currentTimeMillis();
            long delta = finishTime - startTime;
            // If the fetch took 300 ms, showMainPage is posted 550 ms later. A delta of 0 or less
            // runs it at once.
            if (delta < 850 && delta > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashActivity.showMainPage();
                    }
                }, 850 - delta);
            } else {
                splashActivity.showMainPage();
            }
        }

        if (loadingFragment != null) {
            // The fragment receives only the success flag, even when no tab was accepted.
            loadingFragment.update(succeeded);
        }
    }
}
