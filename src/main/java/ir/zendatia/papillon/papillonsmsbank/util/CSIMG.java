/*
 * An image view whose measured height follows its width, so it lays out as a square when given a
 * fixed width.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CSIMG extends AppCompatImageView {

    public CSIMG(Context context) {
        super(context);
    }

    public CSIMG(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CSIMG(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square view: height follows width
        heightMeasureSpec = widthMeasureSpec;
        // Both axes now get the same mode and size; for example, an exact 120px width also
        // requests an exact 120px height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        return;
    }

}
