/*
 * Drains a private preferences file of pending invalidation entries on a background thread. The
 * task reads all entries, clears the file, then passes each non-null value whose key lacks
 * "_created_at" to AdCache.handleInvalidateResponse with 1. Because the file is cleared before
 * processing, an entry that fails is logged and dropped, not kept for a later flush.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.Map;

class PendingFlusher {
    PendingFlusher(Context context) {
        new FlushTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class FlushTask extends AsyncTask<String, Integer, String> {

        private Context context;

        FlushTask(Context context) {
            this.context = context;
        }

        /**
         * Always returns null, and no onPostExecute is defined, so nothing is reported back to the
         * caller.
         */
        protected String flush(String... params) {

            try {
                //  Get pending invalidation requests
                SharedPreferences requestPreferences = context.getSharedPreferences("io_oblavio_sdk_inv_1", Context.MODE_PRIVATE);
                Map<String, ?> all = requestPreferences.getAll();
                //  Clear the stored entries
                SharedPreferences.Editor editor = requestPreferences.edit();
                editor.clear();
                editor.apply();

                for (Map.Entry<String, ?> stringEntry : all.entrySet()) {

                    String key = stringEntry.getKey();
                    Object value = stringEntry.getValue();
                    // Values are cast to String, so a non-String value fails inside the inner
                    // catch and only that entry is skipped.
                    if (! key.contains("_created_at") && value != null) {

                        try {
                            AdCache.handleInvalidateResponse(context, (String) value, 1);
                        } catch (Exception e) {
                            SdkUtils.logException(e);
                        }
                    }
                }
            } catch (Exception e) {
                SdkUtils.logException(e);
            }

            return null;
        }

        @Override
        protected String doInBackground(String... strings) {

            return flush(strings);
        }
    }
}
