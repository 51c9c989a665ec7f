/*
 * Runs a full-screen story composer: it shows a camera preview or a gallery picker, moves a
 * captured or picked image into a photo editor, and then either saves the edited image to the
 * public Pictures folder or compresses and uploads it. One field, currentState, tracks the screen:
 * 0 before the camera permission is settled, 1 with the camera running, 2 with the capture
 * controls hidden, and 3 while editing. All of these transitions go through applyState on the UI
 * thread. Permission requests use codes 50, 60 and 70, which onRequestPermissionsResult routes
 * back to the gallery picker, the camera state or the gallery save. Tool bottom sheets and a text
 * dialog report back through callbacks that write into the shared PhotoEditor and the current-tool
 * label.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.perf.metrics.Trace;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wonderkiln.camerakit.CameraKitEventCallback;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraView;

import gun0912.tedbottompicker.TedBottomPicker;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;

import ja.burhanrashid52.photoeditor.ExtendedTag;
import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The activity owns the camera view, the editor and the three tool sheets for its whole lifetime,
 * and the Android lifecycle callbacks drive the camera and the state machine below.
 */
public class Ac_Create_Story extends AppCompatActivity {

    private CameraView cameraView;
    private PhotoEditorView photoEditorView;
    /**
     * Built in initViews around photoEditorView. initViews must run before setupListeners and
     * setupClickListeners, because both register callbacks on this object.
     */
    public PhotoEditor mPhotoEditor;
    /**
     * The emoji, properties and sticker sheets are each created once and re-shown on every tap, so
     * their listeners survive between openings.
     */
    private BottomSheetFragment_Emoji emojiSheet;
    private BottomSheetFragment_Properties propertiesSheet;
    private BottomSheetFragment_Sticker stickerSheet;
    /**
     * Label naming the active tool. Every tool callback rewrites it, so it reflects the last
     * action taken.
     */
    public TextView mTxtCurrentTool;
    private ProgressDialog progressDialog;
    /**
     * Read by onResume, onBackPressed and the close button. Only applyState assigns it, after its
     * switch has compared against the old value.
     */
    private int currentState = 0;
    /**
     * Started once in onCreate and handed to every UploadStory this activity launches. It is not
     * stopped anywhere in this class.
     */
    Trace uploadTrace;
    /**
     * Created lazily on the first audible capture and released in onDestroy.
     */
    private MediaActionSound captureSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects requestWindowFeature once
        // content has been added.
        makeFullScreen();
        setContentView(R.layout.story_create_a_create);
        // initViews creates the editor, the sheets and cameraView, and the two setup calls that
        // follow dereference all of them.
        initViews();
        setupListeners();
        setupClickListeners();
        // The trace starts when the screen opens, so it covers the whole editing session up to the
        // upload.
        uploadTrace = Helper.startPerformanceMonitoring("upload_story");
    }




    private void initViews() {
        photoEditorView = findViewById(R.id.photoEditorView);
        mTxtCurrentTool = findViewById(R.id.txtCurrentTool);

        ImageView trash = findViewById(R.id.trash);
        // The trash view and the tool_plane pane are handed to the builder together with the view
        // being edited. Text defaults to the app's typeface.
        mPhotoEditor = new PhotoEditor.Builder(this, photoEditorView, trash)
                .setPinchTextScalable(true) // set flag to make text scalable when pinch
                .setDefaultTextTypeface(Helper.getFontTypeFace(this))
                .setControllerPane(findViewById(R.id.tool_plane))
                .build(); // build photo editor sdk


        // One instance of each sheet is kept. The isAdded checks in the click handlers stop the
        // same fragment from being shown twice on a double tap.
        propertiesSheet = new BottomSheetFragment_Properties();
        emojiSheet = new BottomSheetFragment_Emoji();
        stickerSheet = new BottomSheetFragment_Sticker();

        // Configured in setupListeners and started or stopped by applyState, onResume and onPause.
        cameraView = (CameraView) findViewById(R.id.camera);


    }

    private void setupListeners() {

        // A picked emoji goes straight into the editor as a new view.
        emojiSheet.setEmojiListener(new BottomSheetFragment_Emoji.EmojiListener() {
            @Override
            public void onEmojiClick(String emojiUnicode) {
                mPhotoEditor.addEmoji(emojiUnicode);
                mTxtCurrentTool.setText(R.string.label_emoji);
            }
        });

        // Each property change applies at once to the brush, and the label is reset to the brush
        // name.
        propertiesSheet.setPropertiesChangeListener(new BottomSheetFragment_Properties.Properties() {
            @Override
            public void onColorChanged(int colorCode) {
                mPhotoEditor.setBrushColor(colorCode);
                mTxtCurrentTool.setText(R.string.label_brush);
            }

            @Override
            public void onOpacityChanged(int opacity) {
                mPhotoEditor.setOpacity(opacity);
                mTxtCurrentTool.setText(R.string.label_brush);
            }

            @Override
            public void onBrushSizeChanged(int brushSize) {
                mPhotoEditor.setBrushSize(brushSize);
                mTxtCurrentTool.setText(R.string.label_brush);
            }
        });

        // Only the text-edit callback does work. The add, remove and drag callbacks are left
        // empty.
        mPhotoEditor.setOnPhotoEditorListener(new OnPhotoEditorListener() {
            @Override
            public void onEditTextChangeListener(final View rootView, String text, final int colorCode, final int textSize, final boolean backgroundMode) {

                // region Update Text
                final ExtendedTag tag = ((ExtendedTag) rootView.getTag());

                // Reopens the text dialog prefilled with the tapped view's current text and its
                // tag, so the user edits rather than re-creates it.
                DialogFragment_TextEditor.show(Ac_Create_Story.this, text, tag).setOnTextEditorListener(new DialogFragment_TextEditor.TextEditor() {
                    @Override
                    public void onDone(boolean backgroundMode, String inputText, int colorCode, int textSize, String fontName) {
                        // A new tag is built, not a mutated one. It keeps the original view type,
                        // data and object, and replaces the size, colour and background mode; the
                        // chosen font name is stored in itemId.
                        rootView.setTag(new ExtendedTag.Builder().viewType(tag.getViewType()).data(tag.getData()).object(tag.getObject())
                                .textSize(textSize).textColor(colorCode).backgroundMode(backgroundMode).itemId(fontName).build());
                        // The tag's data string is parsed as an int here. A non-numeric value
                        // throws NumberFormatException out of this callback before the label is
                        // updated.
                        mPhotoEditor.editText(backgroundMode, rootView, inputText, colorCode, textSize, Integer.parseInt(tag.getData()));
                        mTxtCurrentTool.setText(R.string.label_text);
                    }

                });
                // endregion

            }

            @Override
            public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {

            }

            @Override
            public void onRemoveViewListener(int numberOfAddedViews) {

            }


            @Override
            public void onStartViewChangeListener(ViewType viewType) {

            }

            @Override
            public void onStopViewChangeListener(ViewType viewType) {

            }

            @Override
            public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {

            }
        });

        // region Setup Camera
        cameraView.setPermissions(2);
        cameraView.setFocus(3);
        cameraView.setFlash(2);
        cameraView.setMethod(1);
        // Captured images are not cropped to the preview area.
        cameraView.setCropOutput(false);
        // endregion
    }

    private void setupClickListeners() {

        // region Emoji
        View.OnClickListener onEmojiClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoEditor.setBrushDrawingMode(false);
                if (!emojiSheet.isAdded()) {
                    emojiSheet.show(getSupportFragmentManager(), emojiSheet.getTag());
                }
            }
        };

        // The icon and its text label share one listener, and the same pairing is used for every
        // tool below.
        findViewById(R.id.imgEmoji).setOnClickListener(onEmojiClickListener);
        findViewById(R.id.tvEmoji).setOnClickListener(onEmojiClickListener);
        // endregion

        // region Sticker
        View.OnClickListener onStickerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoEditor.setBrushDrawingMode(false);
                if (!stickerSheet.isAdded()) {
                    stickerSheet.show(getSupportFragmentManager(), stickerSheet.getTag());
                }
            }
        };
        findViewById(R.id.imgSticker).setOnClickListener(onStickerClickListener);
        findViewById(R.id.tvSticker).setOnClickListener(onStickerClickListener);
        // endregion

        // region Brush
        View.OnClickListener onBrushClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other tools, the brush turns drawing mode on.
                mPhotoEditor.setBrushDrawingMode(true);
                mTxtCurrentTool.setText(R.string.label_brush);
                if (!propertiesSheet.isAdded()) {
                    propertiesSheet.show(getSupportFragmentManager(), propertiesSheet.getTag());
                    // Called right after show, and only when the sheet was not already open, so
                    // the properties reset to white on each fresh opening.
                    propertiesSheet.initToWhite();
                }
            }
        };

        findViewById(R.id.imgPencil).setOnClickListener(onBrushClickListener);
        findViewById(R.id.tvBrush).setOnClickListener(onBrushClickListener);
        // endregion

        // region Text
        View.OnClickListener onTextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoEditor.setBrushDrawingMode(false);
                // Opens the text dialog without a tag, which means a new view. The fontName from
                // onDone is not passed to addText on this path.
                DialogFragment_TextEditor.show(Ac_Create_Story.this)
                        .setOnTextEditorListener(new DialogFragment_TextEditor.TextEditor() {
                            @Override
                            public void onDone(boolean backgroundMode, String inputText, int colorCode, int textSize,
                                               String fontName) {
                                mPhotoEditor.addText(backgroundMode, inputText, colorCode, textSize);
                                mTxtCurrentTool.setText(R.string.label_text);
                            }
                        });
            }
        };

        findViewById(R.id.imgText).setOnClickListener(onTextClickListener);
        findViewById(R.id.tvText).setOnClickListener(onTextClickListener);
        // endregion

        // region Eraser
        View.OnClickListener onEraserClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the editor to erasing without opening the properties sheet. The brush
                // settings stay as they were.
                mPhotoEditor.brushEraser();
                mTxtCurrentTool.setText(R.string.label_eraser);
            }
        };
        findViewById(R.id.btnEraser).setOnClickListener(onEraserClickListener);
        findViewById(R.id.tvEraser).setOnClickListener(onEraserClickListener);
        // endregion



        findViewById(R.id.imgUndo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo and redo are delegated to the editor's own history of added views.
                mPhotoEditor.undo();
            }
        });

        findViewById(R.id.imgRedo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoEditor.redo();
            }
        });

        findViewById(R.id.imgGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoEditor.setBrushDrawingMode(false);
                // The storage check uses request code 50. If the permission is missing, the picker
                // opens later from onRequestPermissionsResult once it is granted.
                if (ActivityCompat.checkSelfPermission(Ac_Create_Story.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_read_storage_rationale), 50);
                }
                else
                    openGalleryPicker();
            }
        });

        findViewById(R.id.imgSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses request code 70, so a grant that arrives later resumes with
                // saveImageToGallery.
                if (ActivityCompat.checkSelfPermission(Ac_Create_Story.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_read_storage_rationale), 70);
                }
                else
                    saveImageToGallery();

            }
        });

        // region Close
        findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 0 means nothing has started yet, so the screen closes at once. In any
                // other state the user must confirm.
                if (currentState != 0) {
                    showExitConfirmDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else
                    finish();
            }
        });
        // endregion

        findViewById(R.id.imgCapture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera permission the tap is silently ignored. The request itself is
                // made from onResume.
                if (ActivityCompat.checkSelfPermission(Ac_Create_Story.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    captureImage();
            }
        });

        findViewById(R.id.imgToggleFace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(Ac_Create_Story.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    cameraView.toggleFacing();

                    View _view = findViewById(R.id.imgToggleFace);
                    // After the facing switch, the icon spins from 180 to 0 degrees around its own
                    // pivot over 1000 ms as visual feedback.
                    RotateAnimation rotateAnim = new RotateAnimation(180.0f, 0.0f, _view.getPivotX(), _view.getPivotY());

                    rotateAnim.setDuration(1000);
                    _view.startAnimation(rotateAnim);
                }
            }
        });


        findViewById(R.id.ll_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload starts only after the user confirms.
                showSendConfirmDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveAndUploadStory();
                    }
                });
            }
        });

        // Registering any listener makes the view clickable, so taps on the editor area are
        // consumed even though the handler does nothing.
        photoEditorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }

    private void captureImage() {
        // Play capture sound if the ringer is in normal mode.
        try {
            // The shutter sound plays only in RINGER_MODE_NORMAL, so silent and vibrate modes
            // capture quietly.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    // One MediaActionSound is kept and reused across captures instead of being
                    // created per shot.
                    if (captureSound == null)
                        captureSound = new MediaActionSound();
                    captureSound.play(MediaActionSound.SHUTTER_CLICK);
                }
            }
        } catch (Exception ex)
        {
            // A sound failure is only reported. Capture still proceeds below.
            PapillonUtils.reportStackTrace(ex);
        }

        // Capture the image.
        cameraView.captureImage(new CameraKitEventCallback<CameraKitImage>() {
            @Override
            public void callback(CameraKitImage event) {
                this.onImageCaptured(event);
            }

            public void onImageCaptured(CameraKitImage image) {
                // Passes a null uri, so applyState takes the branch that puts the bitmap directly
                // into the editor instead of loading it through Glide.
                applyState(3, image.getBitmap(), null);
            }
        });
    }

    private void saveAndUploadStory() {
        try {

            // Every failure path below dismisses this dialog. The success path hands it to
            // UploadStory instead of dismissing it here.
            showProgress("در حال آپلود استوری");

            // Views are not cleared after saving, so the user's overlays stay on screen.
            // Transparency is off, which suits the JPEG output.
            SaveSettings saveSettings = new SaveSettings.Builder()
                    .setClearViewsEnabled(false)
                    .setTransparencyEnabled(false)
                    .build();

            // Read before saving, so the item data sent with the upload matches the rendered
            // image.
            final JSONObject clickablesAndOnScreenItems = mPhotoEditor.getClickablesAndOnScreenItems();


            // A fixed name in the cache directory, so each upload overwrites the previous
            // intermediate file.
            final String outputPath = new File(getCacheDir(), "SampleStoryImage.jpg").getAbsolutePath();
            mPhotoEditor.saveAsFile(outputPath, saveSettings, Bitmap.CompressFormat.JPEG, 100, new PhotoEditor.OnSaveListener() {
                @SuppressLint("CheckResult")
                @Override
                public void onSuccess(@NonNull String imagePath) {
                    try {

                        // Defaults are quality 80 and width and height 0. A stored 0 means the
                        // limit is never set, so Compressor keeps its own default. A stored
                        // max_width of 1080 calls setMaxWidth(1080), while 0 skips the call.
                        int compress_quality = Helper.getIntSharedPreferencesWithKey(Ac_Create_Story.this, "sp_upload_story_compress_quality", 80);
                        final int max_width = Helper.getIntSharedPreferencesWithKey(Ac_Create_Story.this, "sp_upload_story_max_width", 0);
                        int max_height = Helper.getIntSharedPreferencesWithKey(Ac_Create_Story.this, "sp_upload_story_max_height", 0);

                        Compressor compressor = new Compressor(Ac_Create_Story.this);

                        if (max_width != 0)
                            compressor.setMaxWidth(max_width);

                        if (max_height != 0)
                            compressor.setMaxHeight(max_height);

                        // Compression runs on the io scheduler and delivers on the main thread. It
                        // writes FinalStoryImage.jpg to the cache directory, next to the unscaled
                        // save.
                        compressor.setQuality(compress_quality)
                                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                .setDestinationDirectoryPath(getCacheDir().getAbsolutePath())
                                .compressToFileAsFlowable(new File(imagePath), "FinalStoryImage.jpg")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<File>() {
                                               @Override
                                               public void accept(File file) {
                                                   // Runs on the main thread, then moves the upload
                                                   // onto the shared thread pool executor.
                                                   uploadCompressedFile(file);
                                               }

                                               public void uploadCompressedFile(File final_file) {
                                                   UploadStory uploadStory = new UploadStory(Ac_Create_Story.this, final_file, photoEditorView, clickablesAndOnScreenItems, progressDialog, uploadTrace);
                                                   uploadStory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                               }
                                           },
                                        new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) {
                                                // A failure during compression ends up here. The
                                                // error is printed, the progress dialog is dismissed
                                                // and a message is shown.
                                                showUploadError(throwable);
                                            }

                                            public void showUploadError(Throwable throwable) {
                                                throwable.printStackTrace();
                                                dismissProgress();
                                                showMessage("مشکلی در ارسال استوری پیش آمد.");
                                            }
                                        });


                    } catch (Exception ex) {
                        // Catches exceptions thrown while building or subscribing to the
                        // compressor. These occur synchronously inside onSuccess.
                        PapillonUtils.reportStackTrace(ex);
                        dismissProgress();
                        showMessage("مشکلی در ارسال استوری پیش آمد.");
                    }
                }

                @Override
                public void onFailure(@NonNull Exception exception) {
                    // The editor could not write the intermediate file, so nothing is compressed
                    // or uploaded.
                    dismissProgress();
                    showMessage("مشکلی در ارسال استوری پیش آمد.");
                }
            });
        } catch (Exception ex) {
            // Covers failures before the save callback is registered, such as showProgress or
            // reading the editor items.
            PapillonUtils.reportStackTrace(ex);
            dismissProgress();
            showMessage("مشکلی در ارسال استوری پیش آمد.");
        }
    }




    protected void requestPermission(final String permission, String rationale, final int requestCode){
        // This is true when the user has denied the permission before. A dialog explains why, and
        // OK re-issues the request with the same code.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
            showAlertDialog(getString(R.string.permission_title_rationale), rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(Ac_Create_Story.this, new String[]{permission}, requestCode);
                        }
                    }, getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the camera rationale (code 60) moves straight to state 2,
                            // hiding the capture controls. For other codes, cancel does nothing.
                            if (requestCode == 60)
                                setState(2);
                        }
                    }, getString(R.string.label_cancel));
        } else {
            // On a first request, or after "don't ask again", the system dialog is requested
            // directly, and the result arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    protected void showAlertDialog(@Nullable String title, @Nullable String message,
                                   @Nullable DialogInterface.OnClickListener onPositiveButtonClickListener,
                                   @NonNull String positiveText,
                                   @Nullable DialogInterface.OnClickListener onNegativeButtonClickListener,
                                   @NonNull String negativeText) {
        // Title and message may be null. The button labels are required.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);
        builder.show();
    }



    @SuppressLint("MissingPermission")
    private void saveImageToGallery() {
        try {
            showProgress("در حال ذخیره ...");
            // Saves to a Papion_Stories folder under the public Pictures directory, which is why
            // the storage permission is checked first.
            final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + File.separator + "Papion_Stories";

            File file = new File(path);
            // Creates the folder on first use. Later calls find it already present.
            file.mkdirs();
            String name;
            try {
                // The yyyyMMdd_HHmmss timestamp with Locale.US keeps ASCII digits whatever the
                // device language is. If formatting fails, the fallback name 1.jpg is used and
                // gets overwritten by the next fallback save.
                name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
            } catch (Exception ex) {
                PapillonUtils.printStackTrace(ex);
                name = "1.jpg";
            }

            final String fileName = path + File.separator + name;
            // Same settings as the upload path, so the saved file keeps the overlays on screen.
            SaveSettings saveSettings = new SaveSettings.Builder()
                    .setClearViewsEnabled(false)
                    .setTransparencyEnabled(false)
                    .build();
            // Saved at full JPEG quality 100, with no compression step, unlike the upload.
            mPhotoEditor.saveAsFile(fileName, saveSettings, Bitmap.CompressFormat.JPEG, 100, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(@NonNull String imagePath) {
                    dismissProgress();
                    showMessage("تصویر ذخیره شد.");
                }

                @Override
                public void onFailure(@NonNull Exception exception) {
                    dismissProgress();
                    showMessage("مشکلی در ذخیره تصویر پیش آمد.");
                }
            });
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
            showMessage("مشکلی در ذخیره تصویر پیش آمد.");
            dismissProgress();
        }
    }





    @Override
    protected void onResume() {
        super.onResume();
        try {
            // State 0 resolves the camera permission first. With it, setState(1) starts the
            // camera; without it, code 60 is requested and its result picks state 1 or 2.
            if (currentState == 0) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    requestPermission(Manifest.permission.CAMERA, getString(R.string.permission_read_storage_rationale), 60);
                else {
                    setState(1);
                }
            } else if (currentState == 1) {
                // Restarts the preview that onPause stopped. States 2 and 3 leave the camera off.
                cameraView.start();
            }
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    @Override
    protected void onPause() {
        try {
            // The camera is stopped on every pause, in any state. A failure is only printed, so
            // super.onPause still runs.
            cameraView.stop();
        }catch (Exception ex)
        {
            PapillonUtils.printStackTrace(ex);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the sound player created in captureImage, if any.
        if (captureSound != null) {
            captureSound.release();
            captureSound = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        try {
            // An empty result array, as when the request is interrupted, skips the switch and
            // shows the permission toast.
            if (grantResults.length > 0) {
                switch (requestCode) {
                    case 50:
                        // Each request asks for exactly one permission, so only the first result
                        // is checked. Denials for codes 50 and 70 do nothing.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            openGalleryPicker();
                        break;
                    case 60:
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setState(1);
                        }
                        else {
                            // A denied camera permission moves to state 2, hiding the capture and
                            // face-toggle buttons while the gallery stays usable.
                            setState(2);
                        }
                        break;
                    case 70:
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            saveImageToGallery();
                        break;
                    default:
                        // Codes this screen did not issue fall through to the superclass and show
                        // the permission toast.
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        PapillonUtils.showLongToast(getApplicationContext(), "برای آپلود عکس باید اجازه دهید");
                        break;
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                PapillonUtils.showLongToast(getApplicationContext(), "برای آپلود عکس باید اجازه دهید");
            }
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    private void openGalleryPicker() {
        // The picker hides its camera and gallery tiles and its title. The chosen URI goes to
        // loadBitmapFromUri.
        TedBottomPicker.Builder tedBottomPicker = new TedBottomPicker.Builder(this)
                .setOnImageSelectedListener(new TedBottomPicker.OnImageSelectedListener() {
                    @Override
                    public void onImageSelected(Uri uri) {
                        loadBitmapFromUri(uri, Ac_Create_Story.this);
                    }
                })
                .setPreviewMaxCount(-1)
                .showCameraTile(false)
                .showGalleryTile(false)
                .showTitle(false)
                .setPeekHeight(1200);

        tedBottomPicker.create().show(getSupportFragmentManager());
    }

    /**
     * Static with an explicit activity parameter, so the task does not implicitly hold an outer
     * instance.
     */
    private static void loadBitmapFromUri(final Uri uri, final Ac_Create_Story activity) {
        new AsyncTask() {
            Bitmap bitmap;

            @Override
            protected Object doInBackground(Object[] objects) {
                // The objects array is ignored. Decoding uses only the captured uri and activity.
                return decodeBitmap((Void[]) objects);
            }

            protected String decodeBitmap(Void... voids) {
                try {

                    // Decodes the full-size bitmap off the UI thread.
                    this.bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    // Safe to call from this background thread, because applyState posts its work
                    // to the UI thread. The non-null uri selects the Glide loading branch.
                    activity.applyState(3, this.bitmap, uri);
                } catch (Exception e1) {
                    // On failure the error is only reported, and the screen stays in its current
                    // state.
                    PapillonUtils.reportStackTrace(e1);

                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});
    }

    @Override
    public void onBackPressed() {
        try {
            // Back is intercepted only while editing (state 3). Every other state behaves
            // normally.
            if (currentState != 3)
                super.onBackPressed();
            else {
                // The confirmation is needed only when there are added views to lose. An untouched
                // image resets immediately.
                if (mPhotoEditor != null && mPhotoEditor.getAddedViewsSize() > 0) {
                    showBackConfirmDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetEditor();
                        }
                    });
                } else
                    resetEditor();
            }
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
            // If anything above throws, back falls through to the default behaviour so the user is
            // never stuck.
            super.onBackPressed();
        }
    }

    private void resetEditor() {
        // The overlays are cleared before the state changes, so a reopened editor starts empty.
        if (mPhotoEditor != null)
            mPhotoEditor.clearAllViews();

        // The capture button's visibility records whether the camera is usable. It is made
        // invisible only on the way into state 2, so an invisible button returns here to state 2
        // rather than starting the camera.
        if (findViewById(R.id.imgCapture).getVisibility() != View.INVISIBLE)
            setState(1);
        else
            setState(2);
    }

    private void setState(int new_state) {
        // Shorthand for transitions that carry no image.
        applyState(new_state, null, null);
    }

    private void applyState(final int new_state, final Bitmap bitmap, final Uri uri) {
        // Posted to the UI thread because callers include the camera callback and the decoding
        // AsyncTask.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {


                    // Dispatches on the old state. Old and new state pairs not handled here leave
                    // the views untouched, but currentState is still updated below.
                    switch (currentState) {
                        case 0:
                            // Leaving state 0 for 2 hides the capture and face-toggle buttons.
                            // Leaving it for 1 changes no views, and the camera is started below.
                            if (new_state == 2) // no camera
                            {
                                findViewById(R.id.imgCapture).setVisibility(View.INVISIBLE);
                                findViewById(R.id.imgToggleFace).setVisibility(View.INVISIBLE);
                            }
                            break;
                        case 1:
                            if (new_state == 2) {
                                findViewById(R.id.imgCapture).setVisibility(View.INVISIBLE);
                                findViewById(R.id.imgToggleFace).setVisibility(View.INVISIBLE);
                            }
                            else if (new_state == 3) {
                                // A picked image has both a uri and a bitmap. Glide loads the uri
                                // into the editor's source, and the decoded bitmap is used only to
                                // choose the background colour.
                                if (uri != null && bitmap != null) {
                                    // Glide requires a live activity, so for a finishing activity
                                    // the load and the view swap are both skipped.
                                    if (Helper.isActivityPresent(Ac_Create_Story.this)) {
                                        Glide.with(Ac_Create_Story.this).load(uri).listener(new RequestListener() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                                                // Returning false lets Glide carry on with its
                                                // normal failure handling on the target.
                                                return false;
                                            }


                                            public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target,
                                                                           DataSource dataSource, boolean b) {
                                                // Once the image is ready, the editor is switched to
                                                // full-screen display. Returning false still lets
                                                // Glide set the drawable on the target.
                                                photoEditorView.setPhotoViewFullScreen();
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                // The raw RequestListener calls this untyped method,
                                                // which casts and forwards to the Drawable overload
                                                // above.
                                                return onResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
                                            }
                                        }).into(photoEditorView.getSource());
                                        photoEditorView.setBackgroundColorWithPalette(bitmap);
                                        findViewById(R.id.picker_container).setVisibility(View.GONE);
                                        findViewById(R.id.editor_container).setVisibility(View.VISIBLE);
                                    }
                                } else if (bitmap != null) {
                                    // A camera capture has no uri, so its bitmap is shown
                                    // directly.
                                    showBitmapInEditor(bitmap);
                                    findViewById(R.id.picker_container).setVisibility(View.GONE);
                                    findViewById(R.id.editor_container).setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case 2:
                            // Returning from state 2 to 1 restores the buttons hidden on the way
                            // into 2.
                            if (new_state == 1) {
                                findViewById(R.id.imgCapture).setVisibility(View.VISIBLE);
                                findViewById(R.id.imgToggleFace).setVisibility(View.VISIBLE);
                            } else if (new_state == 3) {
                                if (uri != null && bitmap != null) {
                                    if (Helper.isActivityPresent(Ac_Create_Story.this)) {
                                        Glide.with(Ac_Create_Story.this).load(uri).listener(new RequestListener() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                                                return false;
                                            }


                                            public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target,
                                                                           DataSource dataSource, boolean b) {
                                                photoEditorView.setPhotoViewFullScreen();
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                return onResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
                                            }
                                        }).into(photoEditorView.getSource());
                                        photoEditorView.setBackgroundColorWithPalette(bitmap);
                                        findViewById(R.id.picker_container).setVisibility(View.GONE);
                                        findViewById(R.id.editor_container).setVisibility(View.VISIBLE);
                                    }
                                } else if (bitmap != null) {
                                    showBitmapInEditor(bitmap);
                                    findViewById(R.id.picker_container).setVisibility(View.GONE);
                                    findViewById(R.id.editor_container).setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case 3:
                            // Leaving the editor swaps back to the picker container.
                            if (new_state != 3) {
                                findViewById(R.id.picker_container).setVisibility(View.VISIBLE);
                                findViewById(R.id.editor_container).setVisibility(View.GONE);
                            }
                            break;
                    }

                    // The camera starts on every move into state 1, including resetEditor's return
                    // from the editor.
                    if (new_state == 1) {
                        cameraView.start();
                    }
                    // Assigned last, so the switch above compares against the previous state. If
                    // an exception is thrown earlier, this line is skipped and the old state is
                    // kept.
                    currentState = new_state;
                } catch (Exception ex) {
                    PapillonUtils.reportStackTrace(ex);
                }
            }

            private void showBitmapInEditor(Bitmap bitmap) {
                // Sets the bitmap, switches the view to full screen, and then derives the
                // background colour from the same bitmap.
                photoEditorView.getSource().setImageBitmap(bitmap);
                photoEditorView.setPhotoViewFullScreen();
                photoEditorView.setBackgroundColorWithPalette(bitmap);
            }
        });
    }

    public void makeFullScreen() {
        // Removes the title bar and status bar. onCreate calls this before setContentView, as the
        // window feature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    void showProgress(@NonNull final String message) {
        // Creates a new dialog on every call and replaces the field. Only the latest dialog can be
        // dismissed through dismissProgress.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss it while a save or upload is running.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    void dismissProgress() {
        // Does nothing when no progress has been shown yet.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    void showMessage(@NonNull final String message) {
        // A Snackbar is anchored on the content root when it exists. A Toast is the fallback.
        final View rootView = findViewById(android.R.id.content);
        if (rootView != null)
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
        else
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showSendConfirmDialog(final DialogInterface.OnClickListener yes_callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("ارسال استوری");
        builder.setMessage("آیا از ارسال استوری مطمئن هستید؟");

        // The positive button runs the caller's action, and the negative button only cancels. The
        // back and exit dialogs below follow the same pattern.
        builder.setPositiveButton("بله", yes_callback);
        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    private void showBackConfirmDialog(final DialogInterface.OnClickListener yes_callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("بازگشت");
        // Warns that unsaved edits will be lost. Only onBackPressed uses it, and only when views
        // have been added.
        builder.setMessage("آیا از بازگشت مطمئن هستید؟ در صورت تایید تغییرات ذخیره نخواهند شد.");

        builder.setPositiveButton("بله", yes_callback);
        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    private void showExitConfirmDialog(final DialogInterface.OnClickListener yes_callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The exit dialog has a message but no title.
        builder.setMessage("آیا مطمئن هستید؟");

        builder.setPositiveButton("بله", yes_callback);
        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles a successful result for request code 90. A null intent throws inside the
        // try and is reported.
        if (resultCode == Activity.RESULT_OK && requestCode == 90)
        {
            try {
                String place = data.getStringExtra("extras_pick_location");
                if (place != null)
                {
                    // The extra holds a JSON Place, which Gson turns back into an object.
                    Type type = new TypeToken<Place>() {}.getType();
                    Place place_object = new Gson().fromJson(place, type);

                    if (place_object != null)
                    {
                        // The previous location is removed before the new one is added.
                        mPhotoEditor.deleteOldLocation();

                        // The place title is drawn as fixed-colour text at size 17. The whole
                        // Place is serialized back to JSON as the view's data.
                        mPhotoEditor.addText(false, null, place_object.title, Color.parseColor("#cf306e"), 17, 5, new Gson().toJson(place_object));
                    }
                }
            } catch (Exception ex)
            {
                PapillonUtils.reportStackTrace(ex);
            }
        }
    }

}
