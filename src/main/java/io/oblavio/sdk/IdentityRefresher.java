/*
 * Refreshes a stored token by fetching from a list of URLs kept in SdkPrefs, throttled and guarded
 * by preferences. The constructor proceeds only when online, and only when more than "ltii" ms
 * have passed since the stored timestamp or isSucceeded is true. It also needs the "iiirc"
 * in-progress flag to be clear. RetryingFetchTask tries URL index 0, then 1, 2 and so on. The
 * first body returned is saved as the token; if the list runs out, null is saved. Both outcomes
 * clear "iiirc".
 */
package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Calendar;

class IdentityRefresher {

    IdentityRefresher (final Context context, boolean isSucceeded) {

        boolean isConnected = NetworkUtils.isConnected(context);
        if (! isConnected) {
            return;
        }

        long thisTime = Calendar.getInstance().getTimeInMillis();
        long previousTime = SdkPrefs.getTimestampIi(context);
        long referenceTime = SdkPrefs.getLongPref(context, "ltii", 3600000L);
        // For example, a stamp of 0 and a current time of 3600001 passes with the default
        // interval. isSucceeded forces the fetch regardless of elapsed time.
        if (thisTime - previousTime > referenceTime || isSucceeded) {

            final String url = SdkPrefs.getUgiAt(context, 0);
            if (url != null) {

                boolean inProgress = SdkPrefs.getBooleanPref(context, "iiirc", false);
                if (! inProgress) {

                    // The flag and timestamp are written before the task starts, so a second
                    // construction during the fetch is skipped.
                    SdkPrefs.putBooleanPref(context, "iiirc", true);

                    // Save the timestamp
                    SdkPrefs.setTimestampIi(context, thisTime);

                    // Execute identity info retrieval on background thread
                    final int attempt = 0;
                    new RetryingFetchTask(context, url, attempt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else {
                // With no first URL the token is cleared and the in-progress flag is left
                // untouched.
                SdkPrefs.saveSdkToken(context, null);
            }
        }
    }

    private static class RetryingFetchTask extends AsyncTask<String, Integer, String> {

        private String url;
        private int attempt;
        private Context context;
        private boolean succeeded = true;
        private String result;

        RetryingFetchTask(Context context, String url, int attempt) {
            this.url = url;
            this.attempt = attempt;
            this.context = context;
        }

        protected String fetch(String... params) {

            try {
                // fetchString returns null on its own failures rather than throwing, so the null
                // check in handleResult is what moves the fetch to the next URL.
                result = ApiClient.fetchString(url, null);
            } catch (Exception e) {
                succeeded = false;
                SdkUtils.logException(e);
            }

            return null;
        }

        protected void handleResult(String result) {
            if (succeeded && this.result != null) {
                SdkPrefs.putBooleanPref(context, "iiirc", false);
                SdkPrefs.saveSdkToken(context, this.result);
            } else {
                attempt = attempt + 1;
                // Try next url
                String nextUrl = SdkPrefs.getUgiAt(context, attempt);
                if (nextUrl != null) {
                    // The attempt count doubles as the URL index, and a new task is started
                    // because an AsyncTask runs only once.
                    new RetryingFetchTask(context, nextUrl, attempt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    SdkPrefs.putBooleanPref(context, "iiirc", false);
                    SdkPrefs.saveSdkToken(context, null);
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            return fetch(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }
    }
}
