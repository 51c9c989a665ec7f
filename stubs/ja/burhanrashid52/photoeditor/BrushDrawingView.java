/*
 * Stand-in for ja.burhanrashid52.photoeditor (the modified PhotoEditor edition this app was
 * written against), which no registry serves.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Free-hand drawing layer over the picture. It takes touches only while drawing is enabled. The
 * strokes are drawn into their own layer, so eraser strokes clear earlier strokes and never the
 * picture below.
 */
class BrushDrawingView extends View {

    /**
     * One finished or running stroke with the paint it was drawn with.
     */
    static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    interface StrokeListener {
        void onStrokeStarted();

        void onStrokeFinished(Stroke stroke);
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private Stroke currentStroke;
    private float lastX, lastY;

    private boolean drawingEnabled = false;
    private boolean eraserMode = false;
    private int brushColor = Color.BLACK;
    /** 0 to 100. */
    private int opacity = 100;
    private float brushSize = 25f;
    private StrokeListener strokeListener;

    BrushDrawingView(Context context) {
        super(context);
    }

    void setStrokeListener(StrokeListener strokeListener) {
        this.strokeListener = strokeListener;
    }

    void setDrawingEnabled(boolean enabled) {
        drawingEnabled = enabled;
    }

    boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    void setEraserMode(boolean eraserMode) {
        this.eraserMode = eraserMode;
    }

    void setBrushColor(int color) {
        this.brushColor = color;
    }

    void setOpacity(int opacity) {
        this.opacity = Math.max(0, Math.min(100, opacity));
    }

    void setBrushSize(float size) {
        this.brushSize = Math.max(1f, size);
    }

    /**
     * Removes a stroke (undo). Returns false if it was not on the layer.
     */
    boolean removeStroke(Stroke stroke) {
        boolean removed = strokes.remove(stroke);
        invalidate();
        return removed;
    }

    /**
     * Puts a stroke back on top of the others (redo).
     */
    void addStroke(Stroke stroke) {
        strokes.add(stroke);
        invalidate();
    }

    void clearAll() {
        strokes.clear();
        currentStroke = null;
        invalidate();
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(brushSize);
        if (eraserMode) {
            paint.setColor(Color.BLACK);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setColor(brushColor);
            paint.setAlpha(Color.alpha(brushColor) * opacity / 100);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokes.isEmpty() && currentStroke == null)
            return;
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        for (Stroke stroke : strokes)
            canvas.drawPath(stroke.path, stroke.paint);
        if (currentStroke != null)
            canvas.drawPath(currentStroke.path, currentStroke.paint);
        canvas.restoreToCount(save);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingEnabled)
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Stroke(newPaint());
                currentStroke.path.moveTo(x, y);
                lastX = x;
                lastY = y;
                if (strokeListener != null)
                    strokeListener.onStrokeStarted();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    // Quadratic segments through the midpoints give a smoother line than lineTo.
                    currentStroke.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentStroke != null) {
                    currentStroke.path.lineTo(x, y);
                    Stroke finished = currentStroke;
                    currentStroke = null;
                    strokes.add(finished);
                    if (strokeListener != null)
                        strokeListener.onStrokeFinished(finished);
                }
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }
}
