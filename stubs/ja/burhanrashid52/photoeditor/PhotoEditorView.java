/*
 * Stand-in for ja.burhanrashid52.photoeditor (the modified PhotoEditor edition this app was
 * written against), which no registry serves.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The editor canvas: the source picture, the brush layer over it, and the items PhotoEditor adds
 * on top. Usable from XML.
 */
public class PhotoEditorView extends RelativeLayout {

    private ImageView imgSource;
    private BrushDrawingView brushDrawingView;

    public PhotoEditorView(Context context) {
        super(context);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Until setPhotoViewFullScreen the picture keeps its aspect ratio, centred, full width.
        imgSource = new ImageView(getContext());
        imgSource.setId(generateViewId());
        imgSource.setAdjustViewBounds(true);
        imgSource.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams sourceParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sourceParams.addRule(CENTER_IN_PARENT, TRUE);
        addView(imgSource, sourceParams);

        // The brush layer always covers exactly the picture's bounds.
        brushDrawingView = new BrushDrawingView(getContext());
        LayoutParams brushParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        brushParams.addRule(ALIGN_TOP, imgSource.getId());
        brushParams.addRule(ALIGN_BOTTOM, imgSource.getId());
        brushParams.addRule(ALIGN_LEFT, imgSource.getId());
        brushParams.addRule(ALIGN_RIGHT, imgSource.getId());
        addView(brushDrawingView, brushParams);
    }

    public ImageView getSource() {
        return imgSource;
    }

    BrushDrawingView getBrushDrawingView() {
        return brushDrawingView;
    }

    /**
     * Makes the picture view fill the whole editor. The picture is scaled to fit inside it, and the
     * bands left around it show this view's background (see setBackgroundColorWithPalette).
     */
    public void setPhotoViewFullScreen() {
        imgSource.setAdjustViewBounds(false);
        imgSource.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams params = (LayoutParams) imgSource.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        imgSource.setLayoutParams(params);
    }

    /**
     * Sets this view's background to the bitmap's average color, darkened a little so white items
     * stay readable on it. A null or recycled bitmap leaves the background as it is.
     */
    public void setBackgroundColorWithPalette(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
            return;
        // A 16 x 16 grid of samples is enough for an average and cheap on large pictures.
        final int steps = 16;
        long red = 0, green = 0, blue = 0;
        int count = 0;
        for (int i = 0; i < steps; i++) {
            int x = (int) ((i + 0.5f) * bitmap.getWidth() / steps);
            for (int j = 0; j < steps; j++) {
                int y = (int) ((j + 0.5f) * bitmap.getHeight() / steps);
                int pixel = bitmap.getPixel(x, y);
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
                count++;
            }
        }
        float darken = 0.8f;
        setBackgroundColor(Color.rgb((int) (red / count * darken), (int) (green / count * darken),
                (int) (blue / count * darken)));
    }
}
