/*
 * Immutable pair of flags for interstitials, allowing video and full screen, each defaulting to
 * true and set only through Builder. toString encodes both as digits, so video off with full
 * screen on gives "interstitialAd_video0_fullscreen1". The interstitial class builds one from its
 * own flags at prepare time.
 */
package io.oblavio.sdk;

class InterstitialAdOptions {
    private boolean canShowVideo = true;
    private boolean canShowFullScreen = true;

    private InterstitialAdOptions(Builder builder){
        canShowFullScreen = builder.canShowFullScreen;
        canShowVideo = builder.canShowVideo;
    }

    boolean isCanShowVideo(){
        return canShowVideo;
    }

    boolean isCanShowFullScreen(){
        return canShowFullScreen;
    }

    @Override
    public String toString() {
        return "interstitialAd_video" + (canShowVideo ? "1" : "0") +
                "_fullscreen" + (canShowFullScreen ? "1" : "0");
    }

    public static class Builder {
        private boolean canShowVideo = true;
        private boolean canShowFullScreen = true;

        public Builder canShowVideo(boolean can){
            canShowVideo = can;
            return this;
        }

        public Builder canShowFullScreen(boolean can){
            canShowFullScreen = can;
            return this;
        }

        public InterstitialAdOptions build(){
            return new InterstitialAdOptions(this);
        }
    }
}
