/*
 * Drives the ad SDK inside the app through Robolectric in two checks. The first waits for the
 * app's own startup to register the device with the StandInServer backend and store the config
 * values the server returned. The second builds an ActionsCore on a bare activity and clicks two
 * actions from a JSON state: one opens a URL after filling in the request token, the other opens a
 * named app class with typed extras. Neither test builds the SDK's startup itself; the first
 * relies on the application class having started it.
 */
package io.oblavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ir.zendatia.papillon.papillonsmsbank.Ac_Post;
import ir.zendatia.papillon.papillonsmsbank.Ac_UP;
import ir.zendatia.papillon.papillonsmsbank.AppRun;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {

    @Test
    public void theAppsStartRegistersTheDeviceAndStoresTheServersConfig() throws Exception {
        // The server is started before any waiting so that the registration can reach it, and the
        // config values set next are the ones the device must later hold.
        StandInServer server = StandInServer.start();
        server.backend.ads.config.addProperty("rtce", 7);
        server.backend.ads.config.addProperty("rwt", 30);
        // The application object is the one the app started with, so its preferences hold what its
        // own SDK startup wrote.
        Context context = RuntimeEnvironment.getApplication();

        // MyApplication started the SDK; its registration runs a second later and stores rwt after rtce
        long deadline = System.currentTimeMillis() + 15000;
        // Polls until rwt holds 30000 or 15 seconds pass; reaching the deadline does not fail
        // here, so a slow registration shows up as a failed assertion below. Waiting on rwt alone
        // is enough because rtce is stored first.
        while (SdkPrefs.getLongPref(context, "rwt", -1L) != 30000L && System.currentTimeMillis() < deadline) {
            AppRun.run(100);
        }

        assertEquals(7, SdkPrefs.getIntPref(context, "rtce", -1));
        // seconds on the server, milliseconds on the device
        assertEquals(30000L, SdkPrefs.getLongPref(context, "rwt", -1L));
        // Any registered device with this package counts; with no devices at all the flag stays
        // false and the assertion fails.
        boolean registered = false;
        for (java.util.Map<String, String> device : server.backend.ads.devices.values()) {
            registered |= context.getPackageName().equals(device.get("pkg"));
        }
        assertTrue(registered);
        // without the location permission no lookup is in flight, so a later one can run once it is given
        assertFalse(SdkPrefs.getBooleanPref(context, "ilrc", true));
    }

    @Test
    public void aClickOpensTheAdsUrlOrTheAppClassItNamesWithItsExtras() throws Exception {
        // A bare activity is enough, since the test only needs a context that can start activities
        // and a package manager to resolve them.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The empty onClickFailed means a failed click gives no signal here; the test sees it as
        // no started activity.
        ActionsCore actions = new ActionsCore.Builder(activity) {
            @Override
            public void onClickFailed(int actionType) {
            }
        }.setAdRequestToken("rt-9").build();
        // The two actions are keyed by name under oc. As the assertions show, mt 1 carries a URL
        // whose @req_token is filled in, and mt 2 names a package and class with an xt list of
        // typed extras.
        JSONObject state = new JSONObject("{\"oc\":{"
                + "\"view\":{\"mt\":1,\"ur\":\"http://web.example/pub/posts/101?rt=@req_token\"},"
                + "\"open\":{\"mt\":2,\"pg\":\"" + activity.getPackageName() + "\",\"cl\":\"Ac_UP\","
                + "\"xt\":[{\"xty\":\"string\",\"xky\":\"hid\",\"xvl\":\"u1001\"},{\"xty\":\"int\",\"xky\":\"tab\",\"xvl\":\"2\"}]}}}");

        actions.handleOnClick(state, "view");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The @req_token placeholder is replaced by the token given to the builder, so
        // rt=@req_token becomes rt=rt-9.
        assertEquals("http://web.example/pub/posts/101?rt=rt-9", view.getDataString());
        assertNotNull(view.resolveActivity(activity.getPackageManager()));
        // The URL must resolve to Ac_Post, so the app itself handles these post links instead of
        // passing them to a browser.
        assertEquals(Ac_Post.class.getName(), view.resolveActivity(activity.getPackageManager()).getClassName());

        // Each click starts one activity, and getNextStartedActivity removes it from the queue, so
        // this intent comes from the second click only.
        actions.handleOnClick(state, "open");
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The short class name Ac_UP is expected to become Ac_UP's full class name on the intent's
        // component.
        assertEquals(Ac_UP.class.getName(), open.getComponent().getClassName());
        assertEquals("u1001", open.getStringExtra("hid"));
        // The extra typed int arrives as the number 2; if it were missing or stored as a string,
        // getIntExtra would return the default 0 and the assertion would fail.
        assertEquals(2, open.getIntExtra("tab", 0));
    }
}
