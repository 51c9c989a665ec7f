/*
 * Uploads an edited story image in the background, then reports the outcome on the UI thread.
 * doInBackground builds form fields from the user's id and token, any clickables and on-screen
 * items in storyExtras, and screen metrics from getScreenInfo, then sends them with the image file
 * through StoryNet.uploadFile. The success and message fields carry the outcome to onPostExecute.
 * On success it shows the server message, stops the performance trace, reloads the image, sets
 * RESULT_OK and finishes the activity; otherwise it shows the message through showMessage.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.perf.metrics.Trace;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.story.StoryNet;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class UploadStory extends AsyncTask<Void, Void, String> {
    private String message;
    /**
     * Starts true and turns false only on a non-200 response code or an exception, so
     * onPostExecute reads it as the upload's outcome.
     */
    private boolean success = true;
    private Context context;
    private File imageFile;
    private ProgressDialog progressDialog;
    private Activity activity;
    private PhotoEditorView photoEditorView;
    private JSONObject storyExtras;
    private Trace trace;

    UploadStory(Activity activity, File imageFile, PhotoEditorView photoEditorView, JSONObject storyExtras,
                ProgressDialog progressDialog, Trace trace) {
        this.activity = activity;
        this.context = activity;
        this.imageFile = imageFile;
        this.photoEditorView = photoEditorView;
        this.progressDialog = progressDialog;
        this.trace = trace;
        this.storyExtras = storyExtras;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_hid", UserFunction.getUserHID(context));
            params.put("user_token", UserFunction.getUserToken(context));

            // This inner catch reports a malformed clickables or on_screen_items entry, but the
            // upload still goes ahead without that field.
            try {
                if (storyExtras != null) {
                    if (storyExtras.has("clickables"))
                        params.put("clickables", storyExtras.getJSONArray("clickables").toString());

                    if (storyExtras.has("on_screen_items"))
                        params.put("on_screen_items", storyExtras.getJSONArray("on_screen_items").toString());
                }
            } catch (Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }

            JSONObject screenInfo = getScreenInfo();
            // When getScreenInfo fails it returns null, and the screen field is then left out of
            // the request.
            if (screenInfo != null)
                params.put("screen", screenInfo.toString());

            JSONObject response = StoryNet.uploadFile("https://uploads.example/v1/create", context,
                    params, "image", imageFile, "image/*");

            // getInt or getString throws if the response lacks that key; the outer catch then
            // marks the upload as failed, and message may stay null.
            int code = response.getInt("code");
            message = response.getString("message");

            if (code != 200) {
                success = false;
            }
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
            success = false;
        }
        // The result is unused; onPostExecute reads the success and message fields instead.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        try {
            if (success) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                Helper.stopPerformanceMonitoring(trace);
                // Clearing the source first makes the ImageView reload the file, even if it
                // already shows the same URI.
                photoEditorView.getSource().setImageURI(null);
                photoEditorView.getSource().setImageURI(Uri.fromFile(imageFile));
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                // Falls back to a fixed text when no server message was read, for example after an
                // exception before the response was parsed.
                if (message == null)
                    message = "مشکلی پیش آمده است.";
                showMessage();
            }
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    /**
     * Collects the display size, pixel dimensions, densities and dpi values into one JSON object;
     * any exception makes it return null rather than stop the upload.
     */
    private JSONObject getScreenInfo() {
        try {
            JSONObject screenInfo = new JSONObject();

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenInfo.put("width", size.x);
            screenInfo.put("height", size.y);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenInfo.put("widthPixels", displayMetrics.widthPixels);
            screenInfo.put("heightPixels", displayMetrics.heightPixels);
            screenInfo.put("density", displayMetrics.density);
            screenInfo.put("densityDpi", displayMetrics.densityDpi);
            screenInfo.put("scaledDensity", displayMetrics.scaledDensity);
            screenInfo.put("xdpi", displayMetrics.xdpi);
            screenInfo.put("ydpi", displayMetrics.ydpi);

            try {
                screenInfo.put("density", activity.getResources().getDisplayMetrics().densityDpi);
            } catch (Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }

            return screenInfo;
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
            return null;
        }
    }

    /**
     * A Snackbar needs a parent view, so the message falls back to a Toast when the activity has
     * no content root.
     */
    private void showMessage() {
        View rootsnackbar = activity.findViewById(android.R.id.content);
        if (rootsnackbar != null) {
            Snackbar.make(rootsnackbar, message, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
