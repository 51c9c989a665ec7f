/*
 * Prepares an interstitial ad in an off-screen AdWebView and later shows it inside a ColorDialog.
 * prepareAd creates and starts the view with type 2 and the current options. show moves the loaded
 * view into the dialog and resets state, so prepareAd can run again. While loading, the setters
 * are ignored.
 */
package io.oblavio.sdk;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {

    private Context context;
    private String adUnitId;
    /**
     * True from prepareAd until show, or a failure, resets it. It blocks the setters and a second
     * prepareAd.
     */
    private boolean loading;
    private AdWebView adView;
    private boolean canShowVideo, canShowFullScreen;
    private AdListener listener;

    public InterstitialAd(Context context){
        this.context = context;
        loading = false;
        canShowVideo = true;
        canShowFullScreen = true;
    }

    public void setAdUnitId(String adUnitId){
        if(!loading) this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener){
        if(!loading) this.listener = listener;

        // Passes on the parameter, not the field, so a listener given while loading reaches the
        // current view without being stored.
        if(adView != null && listener != null) adView.setAdListener(listener);
    }

    public void setCanShowVideo(boolean can){
        if(!loading) canShowVideo = can;
    }

    public void setCanShowFullScreen(boolean can){
        if(!loading) canShowFullScreen = can;
    }

    public void prepareAd(){
        try {
            // Returns quietly when isAleAllowed is false, leaving the state untouched.
            if(loading || !SdkPrefs.isAleAllowed(context)) return;

            loading = true;
            adView = new AdWebView(context);

            if(listener != null) adView.setAdListener(listener);

            adView.setAdUnitId(adUnitId);
            adView.setType(2);
            adView.setInterstitialAdOptions(createOptions());
            adView.start();
        } catch (Exception e){
            e.printStackTrace();
            adView = null;
            loading = false;
        }
    }

    private InterstitialAdOptions createOptions(){
        return new InterstitialAdOptions.Builder()
                .canShowFullScreen(canShowFullScreen)
                .canShowVideo(canShowVideo)
                .build();
    }

    public void show(Activity activity) {
        try {
            // Nothing is shown unless a prepared view reports its ad as loaded.
            if(!SdkPrefs.isAleAllowed(activity) || !loading || adView == null || !adView.isAdLoaded()) return;

            ColorDialog dialog;
            // Without the interstitial flag, the dialog uses its default theme. Otherwise "ssb" 1
            // in the request result keeps the status bar visible, and any other value uses full
            // screen.
            if(!adView.isInterstitialFlag()) dialog = new ColorDialog(activity);
            else {
                boolean ssb = false;
                if(adView.getAdReqResult() != null){
                    ssb = adView.existInJSON(adView.getAdReqResult(), "ssb")
                            && adView.getAdReqResult().getInt("ssb") == 1;
                }

                if(ssb) dialog = new ColorDialog(activity, android.R.style.Theme_Black_NoTitleBar);
                else dialog = new ColorDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }

            dialog.showAdView(adView);
            dialog.applyBackgroundColor();

            dialog.show();

            // The dialog now owns the view, so it is dropped here and the next prepareAd builds a
            // fresh one.
            adView = null;
            loading = false;
        } catch (Exception e){
            e.printStackTrace();
            adView = null;
            loading = false;
        }
    }
}
