/*
 * Blurs bitmaps for Glide with RenderScript's intrinsic Gaussian blur at its largest radius,
 * reusing one RenderScript context created with each instance.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {
    private RenderScript renderScript;

    public BlurTransformation(Context context) {
        renderScript = RenderScript.create(context);
    }

    @SuppressLint("NewApi")
    @Override
    protected Bitmap transform(@NonNull Context context, @NonNull BitmapPool bitmapPool, @NonNull Bitmap mBitmap, int outWidth, int outHeight) {

        // Blurs a mutable ARGB_8888 copy, so the source bitmap is left untouched and the result
        // keeps the source size rather than outWidth and outHeight.
        Bitmap bitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Allocation mInAllocation = Allocation.createFromBitmap(renderScript, bitmap,
                Allocation.MipmapControl.MIPMAP_FULL,
                Allocation.USAGE_SHARED );
        final Allocation output = Allocation.createTyped(renderScript, mInAllocation.getType());

        // U8_4 matches the four 8-bit channels of the ARGB_8888 copy.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setInput(mInAllocation);
        // Set the radius of the blur: 0 < radius <= 25
        theIntrinsic.setRadius(25f);
        // Perform the Renderscript

        theIntrinsic.forEach(output);

        // Copy the blurred output Allocation back into the bitmap
        output.copyTo(bitmap);
        // The allocations and script are created again for each call and freed before returning;
        // only the RenderScript context is kept.
        mInAllocation.destroy();
        output.destroy();
        theIntrinsic.destroy();
        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The fixed text gives every instance the same disk cache key.
        String string = "blur transformation";
        messageDigest.update( string.getBytes() );
    }

    @Override
    public String key() {
        return null;
    }
}
