/*
 * Stand-in for com.wonderkiln.camerakit (CameraKit), which no registry serves.
 */
package com.wonderkiln.camerakit;

import android.graphics.Bitmap;

/**
 * A picture taken by CameraView.captureImage.
 */
public class CameraKitImage {

    private final Bitmap bitmap;

    CameraKitImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
