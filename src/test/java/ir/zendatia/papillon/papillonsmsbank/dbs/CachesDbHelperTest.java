/*
 * Checks the cache that stores a response body under its request URL. An entry saved with a
 * lifetime of 60000 is served back, and one saved with a lifetime of zero is not. After
 * removeOldCaches even the first entry is gone.
 */
package ir.zendatia.papillon.papillonsmsbank.dbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachesDbHelperTest {

    @Test
    public void servesACachedPageUntilItsLifetimeEnds() {
        CachesDbHelper caches = new CachesDbHelper(RuntimeEnvironment.getApplication());
        caches.saveCache("https://api.backend.example/410/op/tabs/1/0?vcode=450", "{\"success\":1}", 60000);
        // A lifetime of zero stores the entry, but the assertion below expects getCache to treat
        // it as already expired.
        caches.saveCache("https://api.backend.example/410/op/check-url", "{\"success\":1}", 0);

        assertEquals("{\"success\":1}", caches.getCache("https://api.backend.example/410/op/tabs/1/0?vcode=450"));
        assertNull(caches.getCache("https://api.backend.example/410/op/check-url"));

        // The test expects removeOldCaches to drop the 60000 entry as well, so a later lookup must
        // miss.
        caches.removeOldCaches();
        assertNull(caches.getCache("https://api.backend.example/410/op/tabs/1/0?vcode=450"));
        caches.close();
    }
}
