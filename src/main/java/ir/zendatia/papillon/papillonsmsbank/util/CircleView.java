/*
 * A FrameLayout that paints itself as a filled circle. When selected, it paints three concentric
 * circles instead: a darker border, a white ring and the fill. applyColor keeps the paints and the
 * pressed-state foreground in step with one base color, which starts dark gray and is replaced
 * through setBackgroundColor. onMeasure forces a square so the circle fits the bounds.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class CircleView extends FrameLayout {

    private final Paint borderPaint;
    private final Paint fillPaint;
    private final Paint whitePaint;
    private final int outerRingWidth;
    private final int innerRingWidth;

    private boolean selected;

    public CircleView(Context context) {
        this(context, null, 0);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final Resources res = getResources();
        // The dp values are converted to pixels and truncated; at density 2.0 the inner ring is
        // 6px and the outer ring 10px.
        innerRingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f,
                res.getDisplayMetrics());
        outerRingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f,
                res.getDisplayMetrics());

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        int color = Color.DKGRAY;
        applyColor(color);

        // A ViewGroup skips onDraw by default, so this flag is needed for the circles to be
        // painted.
        setWillNotDraw(false);
    }

    private void applyColor(int color) {
        fillPaint.setColor(color);
        // The border is drawn only in the selected state, with its HSV value scaled to 0.9 of the
        // fill's.
        borderPaint.setColor(darken(color));

        Drawable pressedDrawable = createPressedDrawable(color);
        // From Lollipop on, a ripple tinted 1.1 times brighter is used, with the pressed drawable
        // as its content and no mask. Older versions show only the translucent lighter oval, and
        // only while pressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] pressed = new int[][]{{android.R.attr.state_pressed}};
            ColorStateList colorStateList = new ColorStateList(pressed, new int[]{lighten(color)});
            setForeground(new RippleDrawable(colorStateList, pressedDrawable, null));
        } else {
            setForeground(pressedDrawable);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        applyColor(color);
        requestLayout();
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both axes, and the measured width is then reused as the
        // height, so the view is always square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int radius = width / 2;
        // Example: a width of 100px at density 2 gives a radius of 50, a white circle of 40 and a
        // fill of 34. That leaves a 10px border ring and a 6px white ring.
        if (selected) {
            int whiteCircleRadius = radius - outerRingWidth;
            int fillCircleRadius = whiteCircleRadius - innerRingWidth;
            canvas.drawCircle(width / 2, height / 2, radius, borderPaint);
            canvas.drawCircle(width / 2, height / 2, whiteCircleRadius, whitePaint);
            canvas.drawCircle(width / 2, height / 2, fillCircleRadius, fillPaint);
        } else {
            canvas.drawCircle(width / 2, height / 2, radius, fillPaint);
        }
    }

    private static int withAlpha(int color) {
        // Keeps 70% of the input alpha, so an opaque color becomes about 70% opaque.
        float alpha = .7f;
        return Color.argb(Math.round(alpha * Color.alpha(color)), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    private Drawable createPressedDrawable(int backgroundColor) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(withAlpha(lighten(backgroundColor)));
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, circle);
        return drawable;
    }

    private static int scaleBrightness(int color, float factor) {
        // A factor of exactly 1 returns the color without the HSV round trip.
        if (factor == 1.0f) {
            return color;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the value component is scaled, and hue and saturation are kept. HSVToColor(hsv)
        // returns an opaque color whatever the input alpha was.
        hsv[2] *= factor;
        return Color.HSVToColor(hsv);
    }

    private static int darken(int color) {
        return scaleBrightness(color, .9f);
    }

    private static int lighten(int color) {
        return scaleBrightness(color, 1.1f);
    }
}
