/*
 * Stand-in for com.wonderkiln.camerakit (CameraKit), which no registry serves. A camera is a
 * device, so this view opens none: while started it shows a drawn frame, and captureImage hands
 * back a picture of that frame.
 */
package com.wonderkiln.camerakit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

/**
 * Camera preview, usable from XML. Settings use CameraKit's numbers: permissions 0 strict, 1
 * lenient, 2 picture; focus 0 off, 1 continuous, 2 tap, 3 tap with marker; flash 0 off, 1 on,
 * 2 auto, 3 torch; method 0 standard, 1 still, 2 speed; facing 0 back, 1 front.
 */
public class CameraView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint();

    private int permissions = 0;
    private int focus = 1;
    private int flash = 0;
    private int method = 0;
    private boolean cropOutput = false;
    private int facing = 0;
    private boolean started = false;

    public CameraView(Context context) {
        super(context);
        init();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    /**
     * When on, captured pictures are cut to the area inside this view's padding; when off they
     * cover the whole view.
     */
    public void setCropOutput(boolean cropOutput) {
        this.cropOutput = cropOutput;
    }

    /**
     * Starts the preview, if the camera permission (and, in strict mode, the microphone
     * permission) is granted.
     */
    public void start() {
        Context context = getContext();
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (permissions == 0)
            granted &= ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        started = granted;
        invalidate();
    }

    public void stop() {
        started = false;
        invalidate();
    }

    /**
     * Switches between the back and the front camera and returns the new facing.
     */
    public int toggleFacing() {
        facing = facing == 0 ? 1 : 0;
        invalidate();
        return facing;
    }

    /**
     * Takes a picture of the current frame and hands it to the callback on the main thread.
     * Nothing happens while the preview is stopped.
     */
    public void captureImage(final CameraKitEventCallback<CameraKitImage> callback) {
        if (!started || callback == null)
            return;
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawFrame(new Canvas(frame), width, height);
        int cropWidth = width - getPaddingLeft() - getPaddingRight();
        int cropHeight = height - getPaddingTop() - getPaddingBottom();
        final Bitmap bitmap;
        if (cropOutput && cropWidth > 0 && cropHeight > 0 && (cropWidth < width || cropHeight < height)) {
            bitmap = Bitmap.createBitmap(frame, getPaddingLeft(), getPaddingTop(), cropWidth, cropHeight);
            frame.recycle();
        } else {
            bitmap = frame;
        }
        // The still method waits for the shot like a real camera does; the others return at once.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.callback(new CameraKitImage(bitmap));
            }
        }, method == 1 ? 100 : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started) {
            canvas.drawColor(Color.BLACK);
            return;
        }
        drawFrame(canvas, getWidth(), getHeight());
    }

    /**
     * The stand-in's picture: a gradient, warm for the front camera, cool for the back one.
     */
    private void drawFrame(Canvas canvas, int width, int height) {
        int top = facing == 1 ? 0xFF8D5B4C : 0xFF2E4A62;
        int bottom = facing == 1 ? 0xFF3E2723 : 0xFF102027;
        framePaint.setShader(new LinearGradient(0, 0, 0, height, top, bottom, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, framePaint);
    }
}
