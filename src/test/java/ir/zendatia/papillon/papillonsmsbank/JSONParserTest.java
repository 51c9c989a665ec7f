/*
 * Checks that JSONParser.get with caching enabled answers a repeated request from its cache and
 * goes back to the server once the entry's time to live has passed. The test lowers the tabs time
 * to live in the StandInServer settings to 1 and counts the tab requests in the server's log. In
 * finally it sets the value back to 3600, because the settings object is shared with later tests.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    private static final String TABS = "https://api.messages.example/410/op/tabs/1/0";

    @Test
    public void aCachedGetIsServedFromTheCacheUntilItsTimeToLiveEnds() throws Exception {
        StandInServer server = StandInServer.start();
        server.backend.settings.getAsJsonObject("time_to_live").addProperty("tabs", 1);
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> params = new HashMap<>();
        params.put("vcode", "450");
        try {
            // The log also holds earlier requests, so only the difference from this starting count
            // is checked.
            int before = tabRequests(server);
            JSONObject first = JSONParser.get(TABS, params, true, context);
            JSONObject second = JSONParser.get(TABS, params, true, context);
            assertEquals(1, tabRequests(server) - before);
            assertEquals(first.toString(), second.toString());

            // Waiting 1.1 seconds passes the time to live of 1, so the third call has to fetch
            // again.
            Thread.sleep(1100);
            JSONParser.get(TABS, params, true, context);
            assertEquals(2, tabRequests(server) - before);
        } finally {
            server.backend.settings.getAsJsonObject("time_to_live").addProperty("tabs", 3600);
        }
    }

    private static int tabRequests(StandInServer server) {
        int count = 0;
        // The server may add requests while the test reads. Iterating while holding the list's
        // lock keeps the loop from seeing the list change.
        synchronized (server.requests) {
            for (String request : server.requests) {
                if (request.endsWith("api.messages.example/410/op/tabs/1/0")) count++;
            }
        }
        return count;
    }
}
