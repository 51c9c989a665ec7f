/*
 * Turns a JSON request description into a form POST. The constructor copies each non-null "params"
 * value into a string map and hands it, with "url", to a SendTask on the AsyncTask thread pool.
 * The reply is otherwise unused: the task only logs a warning when ApiClient.postString returns
 * null.
 */
package io.oblavio.sdk;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Sends one request described by a JSON object on a background thread, started from the
 * constructor: {"url": "...", "params": {"name": "value", ...}} is POSTed as a form to url.
 */
class RequestSender {

    RequestSender(JSONObject request) {
        try {
            // A missing "url" throws JSONException, which is caught below, so nothing is sent.
            String url = request.getString("url");
            HashMap<String, String> params = new HashMap<>();
            JSONObject fields = request.optJSONObject("params");
            if (fields != null) {
                Iterator<String> names = fields.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    // Null values are skipped because a form cannot carry them; getString turns
                    // other values into text, so 5 is sent as "5".
                    if (!fields.isNull(name)) params.put(name, fields.getString(name));
                }
            }
            // The thread pool lets several requests run at once instead of queueing on the serial
            // executor.
            new SendTask(url, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            SdkUtils.logException(e);
        }
    }

    private static class SendTask extends AsyncTask<Void, Void, String> {

        private final String url;
        private final HashMap<String, String> params;

        SendTask(String url, HashMap<String, String> params) {
            this.url = url;
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return ApiClient.postString(url, params);
        }

        @Override
        protected void onPostExecute(String reply) {
            if (reply == null) SdkUtils.logWarn("request failed", url);
        }
    }
}
