package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that shows its image cut to a circle: the largest circle that fits the area inside
 * the padding, centred there. The image is laid out by the usual scale type first (layouts use
 * centerCrop), so any drawable works, including Glide's transitions and GIFs.
 */
public class CIMG3 extends AppCompatImageView {

    private final Path outsideCircle = new Path();
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CIMG3(Context context) {
        super(context);
        init();
    }

    public CIMG3(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CIMG3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Drawn over the image, this paint clears what lies outside the circle. The edge is
        // anti-aliased, which a clipPath would not be.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.max(0f, Math.min(contentWidth, contentHeight) / 2f);
        outsideCircle.reset();
        outsideCircle.setFillType(Path.FillType.INVERSE_WINDING);
        outsideCircle.addCircle(getPaddingLeft() + contentWidth / 2f, getPaddingTop() + contentHeight / 2f, radius, Path.Direction.CW);

        // The image goes to an offscreen layer first, so clearing the corners leaves the view's
        // background untouched. The flagged overload is the one available since API 1
        // (minSdkVersion is 16).
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.drawPath(outsideCircle, erasePaint);
        canvas.restoreToCount(layer);
    }
}
