/*
 * Runs AdCache.handleInvalidateResponse for one report URL on the AsyncTask thread pool, so the
 * blocking GET stays off the caller's thread; any exception thrown while sending is logged and
 * dropped.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Calls one report URL on a background thread, started from the constructor (see
 * AdCache.handleInvalidateResponse).
 */
class AdInvalidator {

    AdInvalidator(Context context, String url, int keepIfFailed) {
        // The application context is kept because the task can outlive the caller; the given
        // context is used only when it has none.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new PingTask(appContext, url, keepIfFailed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class PingTask extends AsyncTask<Void, Void, Void> {

        private final Context context;
        private final String url;
        private final int keepIfFailed;

        PingTask(Context context, String url, int keepIfFailed) {
            this.context = context;
            this.url = url;
            this.keepIfFailed = keepIfFailed;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                AdCache.handleInvalidateResponse(context, url, keepIfFailed);
            } catch (Exception e) {
                SdkUtils.logException(e);
            }
            return null;
        }
    }
}
