package io.oblavio.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebView every ad is shown in. start() requests an ad of the set type for the set ad unit
 * (AdFetcher) and renders the HTML the server returns. A link followed in the ad is a click: the
 * ad's "oc" specs, over the registration's default ones, say what it does. The outcome goes to the
 * AdListener, also when the listener is set after the outcome is known.
 */
public class AdWebView extends WebView {

    static final int OUTCOME_NONE = 0;
    static final int OUTCOME_LOADED = 1;
    static final int OUTCOME_FAILED = 2;
    static final int OUTCOME_NO_AD = 3;
    static final int OUTCOME_NO_NETWORK = 4;

    private static final String APP_NAMESPACE = "http://schemas.android.com/apk/res-auto";
    private static final String AD_BASE_URL = "https://core.adsdk.example/";
    private static final int TYPE_INTERSTITIAL = 2;
    // Click methods that ActionsCore leaves to the view
    private static final int CLICK_CLOSE = 5;
    private static final int CLICK_REPORT = 6;

    private String adUnitId;
    private int type;
    private ExpandableAdOptions expandableAdOptions;
    private InterstitialAdOptions interstitialAdOptions;
    private AdListener adListener;
    private AdListener notifiedListener;
    private int outcome = OUTCOME_NONE;
    private boolean loading;
    private JSONObject adReqResult;
    private boolean interstitialFlag;
    private AdDialog parentDialog;
    private ActionsCore actionsCore;

    public AdWebView(Context context) {
        super(context);
        setUp();
    }

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public AdWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUp() {
        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleClick(url);
                return true;
            }
        });
    }

    void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    void setType(int type) {
        this.type = type;
    }

    void setExpandableAdOptions(ExpandableAdOptions expandableAdOptions) {
        this.expandableAdOptions = expandableAdOptions;
    }

    void setInterstitialAdOptions(InterstitialAdOptions interstitialAdOptions) {
        this.interstitialAdOptions = interstitialAdOptions;
    }

    void setParentDialog(AdDialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
        notifyListener();
    }

    /** The "result" object of the ad reply, or null while no ad is loaded. */
    JSONObject getAdReqResult() {
        return adReqResult;
    }

    boolean isAdLoaded() {
        return outcome == OUTCOME_LOADED;
    }

    /** True for an interstitial the server sent as full screen ("fs" 1) where that is allowed. */
    boolean isInterstitialFlag() {
        return interstitialFlag;
    }

    /** Requests an ad; does nothing while a request is running. */
    void start() {
        if (loading || isInEditMode()) {
            return;
        }
        adReqResult = null;
        interstitialFlag = false;
        outcome = OUTCOME_NONE;
        notifiedListener = null;
        if (!NetworkUtils.isConnected(getContext())) {
            onAdRequestDone(OUTCOME_NO_NETWORK);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        if (adUnitId != null) {
            params.put("unit", adUnitId);
        }
        if (type == TYPE_INTERSTITIAL && interstitialAdOptions != null) {
            params.put("opt", interstitialAdOptions.toString());
        } else if (expandableAdOptions != null) {
            params.put("opt", expandableAdOptions.toString());
        }
        HashMap<String, String> payload = SdkUtils.prepareRequest(getContext(), type, params, false, true);
        // No request may be sent now (ads disabled, this type off or asked for too soon)
        if (payload == null) {
            onAdRequestDone(OUTCOME_NO_AD);
            return;
        }
        loading = true;
        SdkPrefs.executeRequest(getContext(), this, type, payload, type == TYPE_INTERSTITIAL);
    }

    /** Renders the ad of a reply's result: "html", "rt" (request token), "w"/"h" (dp), "fs", "oc". */
    void showAd(JSONObject result, boolean interstitial) {
        loading = false;
        String html = result.optString("html", "");
        if (html.isEmpty()) {
            onAdRequestDone(OUTCOME_NO_AD);
            return;
        }
        adReqResult = result;
        interstitialFlag = interstitial && result.optInt("fs", 0) == 1
                && (interstitialAdOptions == null || interstitialAdOptions.isCanShowFullScreen());
        actionsCore = new ActionsCore.Builder(getContext()) {
            @Override
            public void onClickFailed(int actionType) {
                SdkUtils.logWarn("click failed", "action type " + actionType);
            }
        }.setAdRequestToken(result.optString("rt", null)).build();
        applySize(result);
        loadDataWithBaseURL(AD_BASE_URL, html, "text/html", "UTF-8", null);
        onAdRequestDone(OUTCOME_LOADED);
    }

    void onAdRequestDone(int outcome) {
        loading = false;
        this.outcome = outcome;
        notifyListener();
    }

    /** Tells the current listener the outcome once. */
    private void notifyListener() {
        AdListener listener = adListener;
        if (listener == null || outcome == OUTCOME_NONE || listener == notifiedListener) {
            return;
        }
        notifiedListener = listener;
        try {
            switch (outcome) {
                case OUTCOME_LOADED:
                    listener.onAdLoaded();
                    break;
                case OUTCOME_NO_AD:
                    listener.onNoAd();
                    break;
                case OUTCOME_NO_NETWORK:
                    listener.onNoNetwork();
                    break;
                default:
                    listener.onAdFailedToLoad();
                    break;
            }
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    private void applySize(JSONObject result) {
        int width;
        int height;
        if (interstitialFlag) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            float density = getResources().getDisplayMetrics().density;
            int w = result.optInt("w", 0);
            int h = result.optInt("h", 0);
            width = w > 0 ? Math.round(w * density) : ViewGroup.LayoutParams.MATCH_PARENT;
            height = h > 0 ? Math.round(h * density) : ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    private void handleClick(String url) {
        try {
            if (adReqResult == null || actionsCore == null) {
                return;
            }
            JSONObject state = buildClickState();
            JSONObject clicks = state.getJSONObject("oc");
            String key = findClickKey(clicks, url);
            if (key == null) {
                // A plain link in the ad
                actionsCore.actionOverrideWithOutOnClick_OpenUrl(url, false);
                return;
            }
            JSONObject click = new JSONObject(clicks.getString(key));
            int method = click.optInt("mt", -1);
            if (method == CLICK_CLOSE || method == CLICK_REPORT) {
                // Closing and reporting the ad both take it away; "ry" 1 reports the click
                if (click.optInt("ry", 0) == 1) {
                    actionsCore.reportAction(click.optString("tn", null), click.optInt("soc", 0));
                }
                close();
            } else {
                actionsCore.handleOnClick(state, key);
            }
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    /** {"oc": the default click specs ("csoc") with the ad's own "oc" specs over them}. */
    private JSONObject buildClickState() throws JSONException {
        JSONObject clicks = SdkPrefs.getSocConfig(getContext());
        if (clicks == null) {
            clicks = new JSONObject();
        }
        JSONObject adClicks = adReqResult.optJSONObject("oc");
        if (adClicks != null) {
            Iterator<String> keys = adClicks.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                clicks.put(key, adClicks.get(key));
            }
        }
        return new JSONObject().put("oc", clicks);
    }

    /** The click key the url stands for, with or without the request token filled in; or null. */
    private String findClickKey(JSONObject clicks, String url) {
        String token = adReqResult.optString("rt", "");
        String decoded = Uri.decode(url);
        Iterator<String> keys = clicks.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String filled = key.replace("@req_token", token);
            if (key.equals(url) || key.equals(decoded) || filled.equals(url) || filled.equals(decoded)) {
                return key;
            }
        }
        return null;
    }

    private void close() {
        if (parentDialog != null) {
            parentDialog.dismiss();
        } else {
            setVisibility(GONE);
        }
    }

    /** An ad in a window without focus pauses its timers and media until the focus is back. */
    void handleWindowFocusChanges(boolean hasFocus) {
        if (hasFocus) {
            onResume();
        } else {
            onPause();
        }
    }

    boolean existInJSON(JSONObject jObj, String key) {
        return jObj != null && jObj.has(key) && !jObj.isNull(key);
    }

    // The AdView attributes are read by name: the numbers in io.oblavio.sdk.R do not match this
    // build's resources.

    String readAdUnitId(AttributeSet attrs) {
        return readAttribute(attrs, "adUnitId");
    }

    boolean readExpandable(AttributeSet attrs) {
        return "true".equalsIgnoreCase(readAttribute(attrs, "expandable"));
    }

    /** True unless the layout says false, like ExpandableAdOptions. */
    boolean readTransformable(AttributeSet attrs) {
        return !"false".equalsIgnoreCase(readAttribute(attrs, "transformable"));
    }

    /** The enum by name (none, down, up, fade) or by its compiled value; NONE when absent. */
    int readChildEntranceType(AttributeSet attrs) {
        String value = readAttribute(attrs, "childEntranceType");
        if (value == null) {
            return Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_NONE;
        }
        switch (value) {
            case "down":
                return Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_DOWN;
            case "up":
                return Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_UP;
            case "fade":
                return Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_FADE;
            case "none":
                return Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_NONE;
            default:
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    SdkUtils.logException(e);
                    return Oblavio.EXPANDABLE_AD_OPTIONS_ENTRANCE_TYPE_NONE;
                }
        }
    }

    private String readAttribute(AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        String value = attrs.getAttributeValue(APP_NAMESPACE, name);
        if (value != null) {
            return value;
        }
        // A compiled layout may name the app's own package as the namespace instead
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeValue(i);
            }
        }
        return null;
    }
}
