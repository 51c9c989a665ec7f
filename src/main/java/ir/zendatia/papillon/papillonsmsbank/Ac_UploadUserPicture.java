/*
 * Runs one picture change as a chain. onCreate opens the picker, onActivityResult checks the pick
 * and the connection, and upload shows a preview and starts an UploadTask; the task's
 * onPostExecute then sets the result and closes the screen. The running task is the only state
 * kept across a configuration change: onRetainCustomNonConfigurationInstance hands it over, and
 * onCreate points it at the new instance. The task works in two fixed cache files, so each upload
 * overwrites the files left by the one before.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Changes the signed-in user's profile picture. It opens the system image picker at once,
 * scales the chosen image down (UI_Properties sp_upload_user_pic_max_width / max_height /
 * compress_quality), uploads it as the multipart part "image" with hid and token, and stores the
 * returned pic_url. The result is RESULT_OK after a successful upload and RESULT_CANCELED
 * otherwise (picker cancelled, guest user, failed upload).
 * <p>
 * Started by D_EditProfile with PapillonUtils.RequestCode_UploadUserPic.
 */
public class Ac_UploadUserPicture extends AppCompatActivity {

    /**
     * The endpoint answers in JSON with "success" (1 when it worked), an optional "message" and
     * "pic_url".
     */
    private static final String URL_UPLOAD_USER_PIC = "https://api.backend.example/410/user/upload-pic/";
    private static final String UPLOAD_PART_NAME = "image";

    /**
     * Matched in onActivityResult, which ignores results carrying any other request code.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Used when the stored limits are 0 or below; 612 x 816 keeps a 3:4 ratio.
     */
    private static final int DEFAULT_MAX_WIDTH = 612;
    private static final int DEFAULT_MAX_HEIGHT = 816;
    private static final int DEFAULT_QUALITY = 80;

    private ImageView picView;
    private View progressView;
    private TextView statusView;
    /**
     * Set once an upload starts; it is the object carried over to a recreated instance.
     */
    private UploadTask uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_upload_user_picture);

        Typeface typeface = Helper.getFontTypeFace(getApplicationContext());
        ((TextView) findViewById(R.id.tv_title)).setTypeface(typeface);
        picView = (ImageView) findViewById(R.id.img_user_pic);
        progressView = findViewById(R.id.pbar_upload);
        statusView = (TextView) findViewById(R.id.tv_status);
        statusView.setTypeface(typeface);

        // A guest has no hid or token to upload with, so the screen ends before any picker opens.
        if (!UserFunction.isUserLoggedIn(getApplicationContext())) {
            PapillonUtils.showLongToast(getApplicationContext(), "برای تغییر تصویر پروفایل باید وارد حساب خود شوید.");
            cancel();
            return;
        }

        // Only a fresh start opens the picker; after recreation, opening it again would stack a
        // second picker on top of the first one or on the running upload.
        if (savedInstanceState == null) {
            pickImage();
        } else {
            uploadTask = (UploadTask) getLastCustomNonConfigurationInstance();
            if (uploadTask != null) {
                // The retained task still points at the destroyed instance; re-pointing it lets
                // onPostExecute set the result on this one and finish it.
                uploadTask.owner = this;
                progressView.setVisibility(View.VISIBLE);
                statusView.setText("در حال ارسال تصویر...");
            }
        }
        // Otherwise either the upload is still running and reports to this instance, or the
        // picker is still open and its result comes to this instance.
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return uploadTask;
    }

    /**
     * ACTION_GET_CONTENT: files, gallery and cloud apps.
     */
    private void pickImage() {
        // CATEGORY_OPENABLE asks only for content that openInputStream can read, which copyToFile
        // relies on.
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
        getContent.setType("image/*");
        getContent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // When no app can pick images, the screen ends with a toast; the catch covers a launch
            // that fails anyway.
            if (getContent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(Intent.createChooser(getContent, "انتخاب تصویر"), REQUEST_PICK_IMAGE);
            } else {
                PapillonUtils.showLongToast(getApplicationContext(), "برنامه ای برای انتخاب تصویر پیدا نشد.");
                cancel();
            }
        } catch (ActivityNotFoundException e) {
            PapillonUtils.printStackTrace(e);
            PapillonUtils.showLongToast(getApplicationContext(), "برنامه ای برای انتخاب تصویر پیدا نشد.");
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // A cancelled picker, or one that returns no Uri, ends the screen with RESULT_CANCELED.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            cancel();
            return;
        }
        if (!NetUtil.isConnected_ShowToast(getApplicationContext())) {
            cancel();
            return;
        }
        upload(data.getData());
    }

    private void upload(Uri imageUri) {
        try {
            // The preview is best effort: a Glide failure is logged and the upload goes on.
            Glide.with(this).load(imageUri).into(picView);
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
        progressView.setVisibility(View.VISIBLE);
        statusView.setText("در حال ارسال تصویر...");
        // The task gets the application context, so its work does not depend on this activity
        // staying alive.
        uploadTask = new UploadTask(getApplicationContext(), imageUri);
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Copies the picked image to the cache, compresses it, uploads it and stores the new url.
     * The work uses the application context, so a finished upload is kept even if this screen
     * has gone.
     */
    private class UploadTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final Uri imageUri;
        private String message;
        /**
         * Starts as the creating activity; onCreate moves it to a recreated one, so the result
         * reaches the screen that is actually showing.
         */
        private Ac_UploadUserPicture owner = Ac_UploadUserPicture.this;

        UploadTask(Context context, Uri imageUri) {
            this.context = context;
            this.imageUri = imageUri;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The picked content is copied to a file first because it is decoded twice, once for
            // the bounds and once for the pixels.
            File source = new File(context.getCacheDir(), "UserPicSource");
            try {
                copyToFile(imageUri, source);
                File compressed = compress(source);

                HashMap<String, String> params = new HashMap<>();
                params.put("hid", UserFunction.getUserHID(context));
                params.put("token", UserFunction.getUserToken(context));
                // A multipart POST with the JPEG as part "image" and hid and token as form fields;
                // null means there was no usable reply.
                JSONObject json = JSONParser.uploadFile(URL_UPLOAD_USER_PIC, context, params, UPLOAD_PART_NAME, compressed.getAbsolutePath(), "image/jpeg");
                if (json == null) {
                    return false;
                }
                // The server's message is kept for the toast whether the upload worked or failed.
                if (json.has("message")) {
                    message = json.getString("message");
                }
                // A missing "success" or "pic_url" throws, and the catch turns that into a failed
                // upload.
                if (json.getInt("success") != 1) {
                    return false;
                }
                UserFunction.setUserPicUrl(context, json.getString("pic_url"));
                if (!compressed.delete()) {
                    compressed.deleteOnExit();
                }
                return true;
            } catch (Exception e) {
                PapillonUtils.reportStackTrace(e, URL_UPLOAD_USER_PIC);
                return false;
            } finally {
                // Runs on every path, failures included, so the copied source is removed or marked
                // for removal at VM exit.
                if (!source.delete()) {
                    source.deleteOnExit();
                }
            }
        }

        private void copyToFile(Uri uri, File target) throws Exception {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                // A null stream becomes an error, so the upload fails instead of sending an empty
                // file.
                throw new IllegalStateException("No stream for " + uri);
            }
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        }

        /**
         * Decodes the image no larger than needed, scales it to fit the maximum width and height
         * (a setting of 0 keeps the default of 612 x 816) and writes it as JPEG with the set
         * quality (default 80).
         */
        private File compress(File source) throws Exception {
            int quality = Helper.getIntSharedPreferencesWithKey(context, PapillonUtils.SP_UPLOAD_USER_PIC_COMPRESS_QUALITY, DEFAULT_QUALITY);
            int maxWidth = Helper.getIntSharedPreferencesWithKey(context, PapillonUtils.SP_UPLOAD_USER_PIC_MAX_WIDTH, 0);
            int maxHeight = Helper.getIntSharedPreferencesWithKey(context, PapillonUtils.SP_UPLOAD_USER_PIC_MAX_HEIGHT, 0);
            if (maxWidth <= 0) maxWidth = DEFAULT_MAX_WIDTH;
            if (maxHeight <= 0) maxHeight = DEFAULT_MAX_HEIGHT;
            if (quality <= 0 || quality > 100) quality = DEFAULT_QUALITY;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            decode(source, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IllegalStateException("Not an image");
            }

            // The largest power of two that still leaves the image at least as large as the
            // limits; the exact size is reached by the scaling below.
            int sampleSize = 1;
            // For a 3000 x 4000 image with 612 x 816 limits: 1500 x 2000 and 750 x 1000 both still
            // meet the limits, but 375 x 500 does not, so sampleSize ends at 4.
            while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
            // A fresh Options object clears inJustDecodeBounds, so this second pass returns
            // pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap decoded = decode(source, options);
            if (decoded == null) {
                throw new IllegalStateException("Not an image");
            }

            // Continuing the example, 612 / 750 and 816 / 1000 both give 0.816, so the result is
            // 612 x 816; the cap at 1 keeps an image already inside the limits from being
            // enlarged.
            float scale = Math.min(1f, Math.min((float) maxWidth / decoded.getWidth(), (float) maxHeight / decoded.getHeight()));
            // Math.max(1, ...) keeps a very thin image from rounding to a zero side, which
            // createScaledBitmap rejects.
            Bitmap result = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                    Math.max(1, Math.round(decoded.getHeight() * scale)), true);

            // The fixed name means each upload overwrites the previous compressed file.
            File target = new File(context.getCacheDir(), "UserPicUpload.jpg");
            OutputStream out = new FileOutputStream(target);
            try {
                // A failed encode becomes an exception, so the upload is never sent.
                if (!result.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw new IllegalStateException("JPEG encoding failed");
                }
            } finally {
                out.close();
                // createScaledBitmap can return the decoded bitmap itself when the size is
                // unchanged, so that bitmap is recycled only once.
                if (result != decoded) {
                    result.recycle();
                }
                decoded.recycle();
            }
            return target;
        }

        /**
         * Decodes through a buffered stream, which BitmapFactory reads as a plain stream rather
         * than through the file descriptor.
         */
        private Bitmap decode(File file, BitmapFactory.Options options) throws Exception {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                // With inJustDecodeBounds set, this returns null and only fills in outWidth and
                // outHeight.
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }

        @Override
        protected void onPostExecute(Boolean uploaded) {
            if (uploaded) {
                // The application context lets the toast show even after the screen is gone; a
                // server message takes the place of the default text.
                PapillonUtils.showLongToast(context, message != null ? message : "تصویر پروفایل شما تغییر کرد.");
            } else {
                PapillonUtils.showLongToast(context, message != null ? message : "مشکلی در ارسال تصویر پیش آمد.");
            }
            // A screen that is already finishing gets no result and no second finish.
            if (owner.isFinishing()) {
                return;
            }
            owner.setResult(uploaded ? RESULT_OK : RESULT_CANCELED);
            owner.finish();
        }
    }
}
