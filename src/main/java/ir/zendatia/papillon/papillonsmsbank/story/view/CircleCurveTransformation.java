/*
 * Crops a bitmap to a circle for Glide and then cuts a second, equal circle out of its right side,
 * leaving a crescent-like curve whose depth is set by offset. Equality, hash and disk cache key
 * all include offset, so each offset caches separately.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class CircleCurveTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
    private static final byte[] cacheKeyBytes = "ir.zendatia.papillon.papillonsmsbank.story.view.CircleCurveTransformation".getBytes(Charset.forName("UTF-8"));
    private int offset = 0;

    CircleCurveTransformation(int offset) {
        this.offset = offset;
    }

    @NonNull
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The sign is dropped and the value made negative, so the cutting circle always moves left
        // into the image.
        int offset = -Math.abs(this.offset);
        // Reuses a pooled bitmap of the target size and falls back to a new one if the pool
        // returns null.
        Bitmap bitmap = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        if (bitmap == null)
            bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle fills the canvas width; with SRC_IN next, only pixels inside it keep the
        // source image.
        canvas.drawCircle(outWidth / 2, outHeight / 2, outWidth / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source is drawn at its own size from the top-left corner, not scaled to outWidth by
        // outHeight.
        canvas.drawBitmap(toTransform, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // DST_OUT clears wherever this circle falls. Example: outWidth 100 and offset 20 put the
        // cut centre at 100 + 50 - 20 = 130 with radius 50, spanning x 80..180, so the right 20
        // pixels of the image circle are removed along a curve.
        canvas.drawCircle(outWidth + outWidth / 2.0f + offset, outHeight / 2.0f, outWidth / 2, paint);

        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CircleCurveTransformation) {
            CircleCurveTransformation other = (CircleCurveTransformation) o;
            return offset == other.offset;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode("ir.zendatia.papillon.papillonsmsbank.story.view.CircleCurveTransformation".hashCode(),
                Util.hashCode(offset));
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(cacheKeyBytes);
        // Appends offset as four big-endian bytes after the class name, so transformations with
        // different offsets get different keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(offset).array());
    }
}
