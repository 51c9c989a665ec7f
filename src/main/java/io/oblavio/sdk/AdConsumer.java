package io.oblavio.sdk;

import android.content.Context;
import android.net.Uri;

/**
 * Reports a handled ad click to the ad network, started from the constructor: the click's track
 * name ("tn") and the ad request token go to
 * https://core.adnet.example/v1/redirect/{track name}/{request token}.
 */
class AdConsumer {

    /**
     * @param keepIfFailed the click's "soc" value: 1 stores a report that could not be sent, to
     *                     be sent again later (see AdCache)
     */
    AdConsumer(Context context, String requestToken, String trackName, int keepIfFailed) {
        // Without a token the report cannot be tied to an ad
        if (requestToken == null || requestToken.isEmpty()) {
            SdkUtils.logWarn("report", "no request token for " + trackName);
            return;
        }
        String name = (trackName == null || trackName.isEmpty()) ? "click" : trackName;
        String url = "https://core.adnet.example/v1/redirect/" + Uri.encode(name) + "/" + Uri.encode(requestToken);
        SdkPrefs.runPingTask(context, url, keepIfFailed);
    }
}
