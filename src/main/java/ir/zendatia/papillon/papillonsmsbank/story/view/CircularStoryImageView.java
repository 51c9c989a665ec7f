/*
 * Draws the current image as a center-cropped circle inside a ring whose look depends on a state
 * code, and in the loading state animates that ring as rotating dashed arcs. Every image setter
 * turns its input into a Bitmap and calls updateShader, which rebuilds the BitmapShader, the ring
 * paint and the circle geometry; updateMatrix then fits the bitmap into innerRect, and onDraw only
 * paints with what those computed. Two infinitely repeating ValueAnimators feed rotationAngle and
 * sweepAngle to onDraw; they start on attach and when the view becomes visible, and end on detach
 * or when it is hidden. Calls to updateShader that arrive before initView has run are deferred
 * through pendingUpdate.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class CircularStoryImageView extends AppCompatImageView {

    /**
     * Only CENTER_CROP is allowed; setScaleType rejects any other value, and updateMatrix performs
     * the crop itself.
     */
    private static final ImageView.ScaleType SCALE_TYPE = ImageView.ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * State codes read by setState, updateShader and onDraw. setState sets border and padding only
     * for LOADING, NONE, ACTIVE and DISABLE, so any other code, STATE_SPECIAL included, keeps the
     * previous widths.
     */
    public static final int STATE_LOADING = 1;
    public static final int STATE_DISABLE = 2;
    public static final int STATE_ACTIVE = 3;
    public static final int STATE_NONE = 4;
    public static final int STATE_SPECIAL = 5;

    /**
     * innerRect bounds the image circle after the border and padding inset; outerRect is the whole
     * view and sizes the static ring.
     */
    private final RectF innerRect = new RectF();
    private final RectF outerRect = new RectF();
    private final Matrix matrix = new Matrix();

    private final Paint imagePaint = new Paint();
    /**
     * borderPaint draws the static ring in every state except LOADING, and trackPaint draws the
     * loading arcs; updateShader replaces both.
     */
    private Paint borderPaint = new Paint();
    private Paint trackPaint = new Paint();

    private int backgroundColor = Color.BLACK;
    private int borderWidth = 0;
    private int padding = 0;
    private int gradientStartColor = Color.parseColor("#FFF700C2");
    private int gradientEndColor = Color.parseColor("#FFFFD900");
    private int state = STATE_NONE;

    private Bitmap bitmap;
    private BitmapShader shader;
    private int bitmapWidth;
    private int bitmapHeight;

    private float imageRadius;
    private float trackRadius;

    /**
     * ready turns true in initView. Until then updateShader only records pendingUpdate, so
     * initView can run it once.
     */
    private boolean ready;
    private boolean pendingUpdate;
    /**
     * rotationAngle stays in 0..360. sweepAngle runs 0..360 on forward passes and -360..0 on
     * backward ones, and forward flips on each repeat of sweepAnimator.
     */
    private float rotationAngle;
    private float sweepAngle;
    private boolean forward = true;
    /**
     * Bounds for the loading arcs; updateShader insets them by borderWidth on each side.
     */
    private RectF arcRect = new RectF();
    private ValueAnimator rotationAnimator;
    private ValueAnimator sweepAnimator;

    public CircularStoryImageView(Context context) {
        super(context);
        initView();
    }

    public CircularStoryImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularStoryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initAnimators() {
        // One full turn every 10 seconds at constant speed, repeating forever; the 180 midpoint
        // keeps the same linear path.
        rotationAnimator = ValueAnimator.ofFloat(0f, 180f, 360f);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotationAngle = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setDuration(10000);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // Each 2-second pass decelerates from 0 to 360. The update listener maps backward passes
        // into -360..0, so onDraw can tell filling from emptying.
        sweepAnimator = ValueAnimator.ofFloat(0f, 360f);
        sweepAnimator.setInterpolator(new DecelerateInterpolator());
        sweepAnimator.setDuration(2000);
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (forward) {
                    sweepAngle = (float) animation.getAnimatedValue();
                } else {
                    // Example: an animated value of 60 on a backward pass gives sweepAngle -300,
                    // which onDraw draws as the ring from 60 to 360 degrees.
                    sweepAngle = ((float) animation.getAnimatedValue() - 360f);
                }
                postInvalidate();
            }
        });
        sweepAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Repeats alternate direction, so one fill plus one emptying takes 4 seconds.
                forward = !forward;
            }
        });
        ValueAnimator invalidateAnimator = new ValueAnimator();
        invalidateAnimator.setInterpolator(new DecelerateInterpolator());
        invalidateAnimator.setDuration(200);
        invalidateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                postInvalidate();
            }
        });

        // Starting here runs the animators from construction; the start in onAttachedToWindow then
        // restarts them from 0.
        startAnimations();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // A hidden view ends both animators, which jumps them to their end values and stops the
        // redraws they post.
        if (visibility == VISIBLE) {
            startAnimations();
        } else {
            stopAnimations();
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimations();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimations();
        super.onDetachedFromWindow();
    }

    private void startAnimations() {
        rotationAnimator.start();
        sweepAnimator.start();
    }

    private void stopAnimations() {
        rotationAnimator.end();
        sweepAnimator.end();
    }

    private void initView() {
        // The super call is what applies CENTER_CROP, because the override below only validates
        // and never forwards to ImageView.
        super.setScaleType(SCALE_TYPE);
        backgroundColor = Color.parseColor("#FFF700C2");
        borderWidth = 10;
        padding = 0;

        // This is set before the pending check so that the replayed updateShader passes its ready
        // test.
        ready = true;

        if (pendingUpdate) {
            updateShader();
            pendingUpdate = false;
        }

        initAnimators();
    }

    /**
     * Changes borderWidth and padding for the known states, then rebuilds paints and geometry. The
     * view only redraws through updateShader's invalidate, which happens only once a bitmap is
     * set.
     */
    public void setState(int state) {
        this.state = state;
        switch (state) {
            case STATE_LOADING: {
                borderWidth = 5;
                padding = 5;
                break;
            }
            case STATE_NONE: {
                borderWidth = 10;
                padding = 0;
                break;
            }
            case STATE_ACTIVE: {
                borderWidth = 5;
                padding = 5;
                break;
            }
            case STATE_DISABLE: {
                borderWidth = 4;
                padding = 5;
                break;
            }
        }
        updateShader();
    }

    private Paint getTrackPaint() {
        Paint paint = new Paint();
        // The gradient runs from the top-left corner to a point 312/360 of the width across and
        // borderWidth down; at width 360 and border 5 that end point is (312, 5).
        Shader shader = new LinearGradient(0, 0, (float) getWidth() * 312 / 360, borderWidth,
                gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        return paint;
    }

    @Override
    public ScaleType getScaleType() {
        return this.SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Only true is rejected; false is ignored rather than passed to ImageView.
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While no drawable is set, nothing is drawn, not even the ring.
        if (getDrawable() == null) {
            return;
        }

        // imagePaint carries the BitmapShader, so this circle shows the bitmap as placed by
        // updateMatrix.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, imageRadius, imagePaint);

        if (state != STATE_LOADING) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, trackRadius, borderPaint);
        } else {
            // Loading state: rotating ring of shrinking arc segments
            canvas.rotate(rotationAngle, getWidth() / 2f, getHeight() / 2f);
            // A fixed 12-degree turn is added on top of the animated rotation.
            canvas.rotate(12, getWidth() / 2f, getHeight() / 2f);

            // Backward pass: the solid ring runs from x to 360 and shrinks as x grows. Example:
            // sweepAngle -300 gives x 60 and a 300-degree arc, then dashes at 48, 36, 24 and 12
            // degrees with sweeps 7.8, 7.6, 7.4 and 7.2.
            if (sweepAngle < 0) {
                float x = sweepAngle + 360;
                canvas.drawArc(arcRect, x, 360 - x, false, trackPaint);
                x = sweepAngle + 360;
                float y = 8;
                while (x > 12) {
                    x -= 12;
                    y -= 0.2f;
                    canvas.drawArc(arcRect, x, y, false, trackPaint);
                }
            } else {
                // Forward pass: up to five leading dashes trail back from sweepAngle in 12-degree
                // steps with sweeps 8 to 12, stopping before one would start below 0. Example:
                // sweepAngle 30 draws dashes at 30, 18 and 6 with sweeps 8, 9 and 10.
                for (int i = 0; i <= 4; i++) {
                    float y = 12 * i;
                    if (y > sweepAngle) {
                        break;
                    }
                    canvas.drawArc(arcRect, sweepAngle - y, i + 8, false, trackPaint);
                }

                float doneAngle = sweepAngle;

                // Once more than 48 degrees have passed, a solid arc from 0 fills in behind the
                // dashes, staying 48 degrees short of sweepAngle.
                if (doneAngle > 48) {
                    canvas.drawArc(arcRect, 0, sweepAngle - 48, false, trackPaint);
                }

                // Tail dashes step down from 360 in 12-degree steps, each 0.2 shorter than the
                // last. Their starting length falls from 8 toward 0 as the sweep completes: at
                // sweepAngle 180 the first is 3.8 degrees at 348, and about twenty are drawn.
                float remainAngle = 8 * (360 - sweepAngle) / 360;
                float x = 360;
                while (remainAngle > 0 && x > 12) {
                    remainAngle -= 0.2f;
                    x -= 12;
                    canvas.drawArc(arcRect, x, remainAngle, false, trackPaint);
                }
            }
        }
    }

    private float getBitmapCenterX() {
        // Integer division happens before widening, so an odd width of 101 gives 50.
        return bitmap.getWidth() / 2;
    }

    private float getBitmapCenterY() {
        return bitmap.getHeight() / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The geometry depends on the view size, so every resize rebuilds it.
        updateShader();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        // Passing the same width does nothing; a new width rebuilds paints and geometry for the
        // current state.
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Keeps the caller's bitmap directly, without going through toBitmap.
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Reads back the drawable that ImageView resolved from the resource and rasterizes it.
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    /**
     * ColorDrawable has no intrinsic size, so a 2x2 bitmap is filled instead. Returns null for a
     * null drawable, when allocation runs out of memory or when the drawable has no valid size.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            // The bounds match the bitmap, so the drawable paints across all of it.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
    }

    private void updateShader() {
        if (!ready) {
            pendingUpdate = true;
            return;
        }

        // With no bitmap, the old shader and geometry stay as they were and no redraw is
        // requested.
        if (bitmap == null) {
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        imagePaint.setAntiAlias(true);
        imagePaint.setShader(shader);

        if (state != STATE_LOADING) {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(borderWidth);

            outerRect.set(0, 0, getWidth(), getHeight());
            // The stroke straddles trackRadius. In a 100x100 view with border 10 and padding 0,
            // the radius is 45 and the ring covers 40 to 50, reaching the edge.
            trackRadius = Math.min((outerRect.height() - (borderWidth + padding)) / 2.0f, (outerRect.width() - (borderWidth + padding)) / 2.0f);

            innerRect.set(borderWidth + padding, borderWidth + padding, outerRect.width() - (borderWidth + padding), outerRect.height() - (borderWidth + padding));
            // In the same example, innerRect spans 10..90 on both axes, so imageRadius is 40 and
            // the image meets the ring's inner edge.
            imageRadius = Math.min(innerRect.height() / 2.0f, innerRect.width() / 2.0f);
        }

        // ACTIVE puts the same gradient as getTrackPaint on the ring; DISABLE and NONE use flat
        // colours.
        if (state == STATE_ACTIVE) {
            Shader shader = new LinearGradient(0, 0, (float) getWidth() * 312 / 360, borderWidth,
                    gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
            borderPaint.setShader(shader);
        } else if (state == STATE_DISABLE) {
            borderPaint.setColor(Color.LTGRAY);
        } else if (state == STATE_NONE) {
            borderPaint.setColor(Color.WHITE);
        } else {
            // LOADING and any other unlisted state reach this branch. Example for LOADING at
            // 100x100: innerRect 10..90 gives imageRadius 40, and arcRect spans 5..95, so the
            // 5-pixel arcs sit between the image and the edge.
            trackPaint = getTrackPaint();
            arcRect.set(0, 0, getWidth(), getHeight());
            innerRect.set(borderWidth + padding, borderWidth + padding, arcRect.width() - (borderWidth + padding), arcRect.height() - (borderWidth + padding));
            imageRadius = Math.min(innerRect.height() / 2.0f, innerRect.width() / 2.0f);
            arcRect.set(borderWidth, borderWidth, getWidth() - (borderWidth), getHeight() - (borderWidth));
        }

        // These sizes are cached for updateMatrix, which must run after the shader is replaced
        // because it sets that shader's local matrix.
        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        matrix.set(null);

        // A cross-multiplied aspect test. A bitmap relatively wider than innerRect is scaled to
        // fill the height and centred horizontally; otherwise it is scaled to fill the width.
        // Example: 200x100 into 80x80 gives scale 0.8 and dx -40.
        if (bitmapWidth * innerRect.height() > innerRect.width() * bitmapHeight) {
            scale = innerRect.height() / (float) bitmapHeight;
            dx = (innerRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = innerRect.width() / (float) bitmapWidth;
            dy = (innerRect.height() - bitmapHeight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // dx and dy are rounded to whole pixels, then the border-plus-padding inset moves the
        // image into innerRect.
        matrix.postTranslate((int) (dx + 0.5f) + borderWidth + padding, (int) (dy + 0.5f) + borderWidth + padding);

        shader.setLocalMatrix(matrix);
    }
}
