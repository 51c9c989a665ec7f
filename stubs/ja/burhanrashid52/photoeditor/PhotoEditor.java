/*
 * Stand-in for ja.burhanrashid52.photoeditor (the modified PhotoEditor edition this app was
 * written against), which no registry serves.
 */
package ja.burhanrashid52.photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits a PhotoEditorView: adds text, emoji and image items (draggable, pinch-scalable, removed by
 * dropping them on the trash view), draws with a brush, undoes and redoes, describes the items as
 * JSON and saves the composed picture to a file.
 */
public class PhotoEditor {

    private static final String TAG = "PhotoEditor";

    /** Text types, as the app stores them in ExtendedTag data. */
    private static final int TEXT_TYPE_NORMAL = 1;
    private static final int TEXT_TYPE_HASHTAG = 2;
    private static final int TEXT_TYPE_MENTION = 3;
    private static final int TEXT_TYPE_LOCATION = 5;

    /** Clickable types the story viewer understands. */
    private static final int CLICKABLE_TYPE_HASHTAG = 1;
    private static final int CLICKABLE_TYPE_MENTION = 2;
    private static final int CLICKABLE_TYPE_LOCATION = 4;

    private static final int EMOJI_TEXT_SIZE_SP = 56;
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 6f;

    private final Context context;
    private final PhotoEditorView parentView;
    private final ImageView imgSource;
    private final BrushDrawingView brushDrawingView;
    private final ImageView deleteView;
    private final View controllerPane;
    private final boolean isTextPinchZoomable;
    private final Typeface defaultTextTypeface;
    private OnPhotoEditorListener onPhotoEditorListener;

    /** Items on the canvas, oldest first. */
    private final List<View> addedViews = new ArrayList<>();
    /** Added views and finished brush strokes, in the order they were made. */
    private final List<Object> undoStack = new ArrayList<>();
    private final List<Object> redoStack = new ArrayList<>();

    private PhotoEditor(Builder builder) {
        this.context = builder.context;
        this.parentView = builder.parentView;
        this.imgSource = builder.parentView.getSource();
        this.brushDrawingView = builder.parentView.getBrushDrawingView();
        this.deleteView = builder.deleteView;
        this.controllerPane = builder.controllerPane;
        this.isTextPinchZoomable = builder.isTextPinchZoomable;
        this.defaultTextTypeface = builder.textTypeface;
        brushDrawingView.setStrokeListener(new BrushDrawingView.StrokeListener() {
            @Override
            public void onStrokeStarted() {
                onBrushStrokeStarted();
            }

            @Override
            public void onStrokeFinished(BrushDrawingView.Stroke stroke) {
                onBrushStrokeFinished(stroke);
            }
        });
        if (deleteView != null && deleteView.getDrawable() == null)
            deleteView.setImageResource(android.R.drawable.ic_menu_delete);
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener onPhotoEditorListener) {
        this.onPhotoEditorListener = onPhotoEditorListener;
    }

    // region Text

    /**
     * Adds a plain text item (type 1) in the default typeface.
     */
    public void addText(boolean backgroundMode, String text, int colorCode, int textSize) {
        addText(backgroundMode, null, text, colorCode, textSize, TEXT_TYPE_NORMAL, null);
    }

    /**
     * Adds a text item of the given type (1 plain, 2 hashtag, 3 mention, 5 location). A null
     * typeface means the builder's default typeface.
     */
    public void addText(boolean backgroundMode, Typeface typeface, String text, int colorCode, int textSize, int textType) {
        addText(backgroundMode, typeface, text, colorCode, textSize, textType, null);
    }

    /**
     * As the 6-argument addText; extraJson (for example the place of a location item) is kept as
     * the tag's object and reported by getClickablesAndOnScreenItems.
     */
    public void addText(boolean backgroundMode, Typeface typeface, String text, int colorCode, int textSize,
                        int textType, String extraJson) {
        brushDrawingView.setDrawingEnabled(false);
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(typeface != null ? typeface : defaultTextTypeface);
        textView.setTag(new ExtendedTag.Builder().viewType(ViewType.TEXT).data(String.valueOf(textType))
                .object(extraJson).textSize(textSize).textColor(colorCode).backgroundMode(backgroundMode).build());
        styleText(textView, backgroundMode, text, colorCode, textSize, textType);
        addItemView(textView, ViewType.TEXT);
    }

    /**
     * Changes an added text item in place; its position and scale stay. The item's tag is rebuilt
     * from these values, keeping its object and item id.
     */
    public void editText(boolean backgroundMode, View rootView, String text, int colorCode, int textSize, int textType) {
        if (!(rootView instanceof TextView) || !addedViews.contains(rootView))
            return;
        Object oldTag = rootView.getTag();
        Object object = null;
        String itemId = null;
        if (oldTag instanceof ExtendedTag) {
            object = ((ExtendedTag) oldTag).getObject();
            itemId = ((ExtendedTag) oldTag).getItemId();
        }
        rootView.setTag(new ExtendedTag.Builder().viewType(ViewType.TEXT).data(String.valueOf(textType)).object(object)
                .textSize(textSize).textColor(colorCode).backgroundMode(backgroundMode).itemId(itemId).build());
        styleText((TextView) rootView, backgroundMode, text, colorCode, textSize, textType);
    }

    /**
     * Plain text is drawn in its color, or, in background mode, in black or white on a rounded box
     * of its color. Hashtag, mention and location items are drawn in their color on a white box.
     */
    private void styleText(TextView textView, boolean backgroundMode, String text, int colorCode, int textSize, int textType) {
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        int padH = dpToPx(10), padV = dpToPx(4);
        textView.setPadding(padH, padV, padH, padV);
        if (textType == TEXT_TYPE_NORMAL && !backgroundMode) {
            textView.setBackground(null);
            textView.setTextColor(colorCode);
            textView.setShadowLayer(dpToPx(2), 0, 0, 0x66000000);
            return;
        }
        textView.setShadowLayer(0, 0, 0, 0);
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dpToPx(8));
        if (textType == TEXT_TYPE_NORMAL) {
            box.setColor(colorCode);
            textView.setTextColor(isDark(colorCode) ? Color.WHITE : Color.BLACK);
        } else {
            box.setColor(Color.WHITE);
            textView.setTextColor(colorCode);
        }
        textView.setBackground(box);
    }

    private static boolean isDark(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    /**
     * Removes the location item (text type 5), if there is one, so a new place can replace it.
     */
    public void deleteOldLocation() {
        for (View view : new ArrayList<>(addedViews)) {
            if (textTypeOf(view) == TEXT_TYPE_LOCATION)
                removeItemView(view);
        }
    }

    // endregion

    // region Emoji and image

    public void addEmoji(String emojiName) {
        brushDrawingView.setDrawingEnabled(false);
        TextView emojiView = new TextView(context);
        emojiView.setGravity(Gravity.CENTER);
        emojiView.setText(emojiName);
        emojiView.setTextSize(TypedValue.COMPLEX_UNIT_SP, EMOJI_TEXT_SIZE_SP);
        emojiView.setTag(new ExtendedTag.Builder().viewType(ViewType.EMOJI).data(emojiName).build());
        addItemView(emojiView, ViewType.EMOJI);
    }

    /**
     * Adds an image sticker loaded with Glide from the first URL in urls, fitted in a square of
     * sizePx. Nothing is added when urls holds no URL.
     */
    public void addImage(JSONArray urls, int sizePx) {
        String url = null;
        for (int i = 0; urls != null && i < urls.length() && url == null; i++) {
            String candidate = urls.optString(i, null);
            if (candidate != null && !candidate.trim().isEmpty())
                url = candidate.trim();
        }
        if (url == null) {
            Log.w(TAG, "addImage: no url in " + urls);
            return;
        }
        brushDrawingView.setDrawingEnabled(false);
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setMaxWidth(sizePx);
        imageView.setMaxHeight(sizePx);
        // Glide keeps its request in the ImageView's tag, so the ExtendedTag goes on a frame around it.
        FrameLayout root = new FrameLayout(context);
        root.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.setTag(new ExtendedTag.Builder().viewType(ViewType.IMAGE).data(url).object(urls.toString()).build());
        addItemView(root, ViewType.IMAGE);
        Glide.with(context).load(url).apply(RequestOptions.overrideOf(sizePx).fitCenter()).into(imageView);
    }

    /**
     * Some emoji, as strings, for an emoji picker.
     */
    public static ArrayList<String> getEmojis(Context context) {
        // Smileys, gestures, hearts and a few common symbols, as Unicode code point ranges.
        int[][] ranges = {
                {0x1F600, 0x1F64F},
                {0x1F910, 0x1F92F},
                {0x1F44A, 0x1F450},
                {0x1F493, 0x1F49F},
                {0x1F31E, 0x1F31F},
                {0x1F339, 0x1F33C},
                {0x1F381, 0x1F389},
                {0x1F525, 0x1F525},
                {0x2728, 0x2728},
                {0x2764, 0x2764}
        };
        ArrayList<String> emojis = new ArrayList<>();
        for (int[] range : ranges) {
            for (int codePoint = range[0]; codePoint <= range[1]; codePoint++) {
                if (Character.isDefined(codePoint))
                    emojis.add(new String(Character.toChars(codePoint)));
            }
        }
        return emojis;
    }

    // endregion

    // region Brush

    public void setBrushDrawingMode(boolean brushDrawingMode) {
        brushDrawingView.setEraserMode(false);
        brushDrawingView.setDrawingEnabled(brushDrawingMode);
    }

    public void setBrushColor(int color) {
        brushDrawingView.setEraserMode(false);
        brushDrawingView.setBrushColor(color);
    }

    /**
     * Brush opacity, 0 (invisible) to 100 (opaque).
     */
    public void setOpacity(int opacity) {
        brushDrawingView.setOpacity(opacity);
    }

    /**
     * Brush (and eraser) width in pixels.
     */
    public void setBrushSize(float size) {
        brushDrawingView.setBrushSize(size);
    }

    /**
     * Turns drawing on with strokes that erase earlier strokes (never the picture).
     */
    public void brushEraser() {
        brushDrawingView.setDrawingEnabled(true);
        brushDrawingView.setEraserMode(true);
    }

    private void onBrushStrokeStarted() {
        setControllerPaneVisible(false);
        if (onPhotoEditorListener != null)
            onPhotoEditorListener.onStartViewChangeListener(ViewType.BRUSH_DRAWING);
    }

    private void onBrushStrokeFinished(BrushDrawingView.Stroke stroke) {
        undoStack.add(stroke);
        redoStack.clear();
        setControllerPaneVisible(true);
        if (onPhotoEditorListener != null) {
            onPhotoEditorListener.onStopViewChangeListener(ViewType.BRUSH_DRAWING);
            onPhotoEditorListener.onAddViewListener(ViewType.BRUSH_DRAWING, addedViews.size());
        }
    }

    // endregion

    // region Undo, redo, clear

    /**
     * Takes back the latest added item or brush stroke. Returns false when there is nothing to
     * undo.
     */
    public boolean undo() {
        if (undoStack.isEmpty())
            return false;
        Object last = undoStack.remove(undoStack.size() - 1);
        redoStack.add(last);
        if (last instanceof View) {
            View view = (View) last;
            parentView.removeView(view);
            addedViews.remove(view);
            notifyRemoved(viewTypeOf(view));
        } else {
            brushDrawingView.removeStroke((BrushDrawingView.Stroke) last);
            notifyRemoved(ViewType.BRUSH_DRAWING);
        }
        return true;
    }

    /**
     * Brings back the latest undone item or stroke. Returns false when there is nothing to redo.
     */
    public boolean redo() {
        if (redoStack.isEmpty())
            return false;
        Object last = redoStack.remove(redoStack.size() - 1);
        undoStack.add(last);
        ViewType viewType;
        if (last instanceof View) {
            View view = (View) last;
            parentView.addView(view);
            addedViews.add(view);
            viewType = viewTypeOf(view);
        } else {
            brushDrawingView.addStroke((BrushDrawingView.Stroke) last);
            viewType = ViewType.BRUSH_DRAWING;
        }
        if (onPhotoEditorListener != null)
            onPhotoEditorListener.onAddViewListener(viewType, addedViews.size());
        return true;
    }

    /**
     * Removes every added item and the whole drawing; nothing is left to undo or redo.
     */
    public void clearAllViews() {
        for (View view : addedViews)
            parentView.removeView(view);
        addedViews.clear();
        brushDrawingView.clearAll();
        undoStack.clear();
        redoStack.clear();
        if (onPhotoEditorListener != null)
            onPhotoEditorListener.onRemoveViewListener(0);
    }

    public int getAddedViewsSize() {
        return addedViews.size();
    }

    // endregion

    // region Items

    private void addItemView(final View view, ViewType viewType) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        view.setLayoutParams(params);
        view.setOnTouchListener(new ItemTouchListener(viewType == ViewType.TEXT ? isTextPinchZoomable : true));
        parentView.addView(view);
        addedViews.add(view);
        undoStack.add(view);
        redoStack.clear();
        if (onPhotoEditorListener != null)
            onPhotoEditorListener.onAddViewListener(viewType, addedViews.size());
    }

    /**
     * Removes an item for good (it cannot be brought back with redo).
     */
    private void removeItemView(View view) {
        parentView.removeView(view);
        addedViews.remove(view);
        undoStack.remove(view);
        redoStack.remove(view);
        notifyRemoved(viewTypeOf(view));
    }

    private void notifyRemoved(ViewType viewType) {
        if (onPhotoEditorListener != null)
            onPhotoEditorListener.onRemoveViewListener(viewType, addedViews.size());
    }

    private static ViewType viewTypeOf(View view) {
        Object tag = view.getTag();
        return tag instanceof ExtendedTag ? ((ExtendedTag) tag).getViewType() : ViewType.IMAGE;
    }

    /**
     * The text type stored in a text item's tag, or -1 for other items.
     */
    private static int textTypeOf(View view) {
        Object tag = view.getTag();
        if (!(tag instanceof ExtendedTag) || ((ExtendedTag) tag).getViewType() != ViewType.TEXT)
            return -1;
        try {
            return Integer.parseInt(((ExtendedTag) tag).getData());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Describes the items on the picture. "on_screen_items" lists every item; "clickables" lists
     * the hashtag, mention and location items with what a viewer needs to act on a tap. Positions
     * ("x", "y", "width", "height") are in pixels from the picture's top-left corner and include
     * the item's drag and pinch; "picture_width" and "picture_height" give the picture's size.
     */
    public JSONObject getClickablesAndOnScreenItems() {
        JSONObject result = new JSONObject();
        JSONArray clickables = new JSONArray();
        JSONArray onScreenItems = new JSONArray();
        try {
            for (View view : addedViews) {
                ExtendedTag tag = view.getTag() instanceof ExtendedTag ? (ExtendedTag) view.getTag() : null;
                ViewType viewType = viewTypeOf(view);

                JSONObject item = new JSONObject();
                item.put("type", viewType.name().toLowerCase(Locale.US));
                putBounds(item, view);
                if (view instanceof TextView)
                    item.put("text", ((TextView) view).getText().toString());
                if (viewType == ViewType.TEXT && tag != null) {
                    item.put("text_type", textTypeOf(view));
                    item.put("color", String.format(Locale.US, "#%08X", tag.getTextColor()));
                    item.put("size", tag.getTextSize());
                    item.put("background", tag.getIsBackgroundMode());
                } else if (viewType == ViewType.IMAGE && tag != null) {
                    item.put("url", tag.getData());
                }
                onScreenItems.put(item);

                JSONObject clickable = clickableOf(view, tag);
                if (clickable != null)
                    clickables.put(clickable);
            }
            result.put("clickables", clickables);
            result.put("on_screen_items", onScreenItems);
            result.put("picture_width", imgSource.getWidth());
            result.put("picture_height", imgSource.getHeight());
        } catch (JSONException e) {
            Log.e(TAG, "getClickablesAndOnScreenItems", e);
        }
        return result;
    }

    private JSONObject clickableOf(View view, ExtendedTag tag) throws JSONException {
        int textType = textTypeOf(view);
        if (textType != TEXT_TYPE_HASHTAG && textType != TEXT_TYPE_MENTION && textType != TEXT_TYPE_LOCATION)
            return null;
        String text = ((TextView) view).getText().toString();
        JSONObject clickable = new JSONObject();
        clickable.put("text", text);
        putBounds(clickable, view);
        if (textType == TEXT_TYPE_HASHTAG) {
            clickable.put("type", CLICKABLE_TYPE_HASHTAG);
        } else if (textType == TEXT_TYPE_MENTION) {
            clickable.put("type", CLICKABLE_TYPE_MENTION);
            clickable.put("user", text.startsWith("@") ? text.substring(1) : text);
        } else {
            clickable.put("type", CLICKABLE_TYPE_LOCATION);
            Object place = tag.getObject();
            if (place != null) {
                try {
                    clickable.put("place", new JSONObject(place.toString()));
                } catch (JSONException notAnObject) {
                    clickable.put("place", place.toString());
                }
            }
        }
        return clickable;
    }

    private void putBounds(JSONObject item, View view) throws JSONException {
        // The hit rect includes translation and scale, in the parent's coordinates.
        Rect rect = new Rect();
        view.getHitRect(rect);
        rect.offset(-imgSource.getLeft(), -imgSource.getTop());
        item.put("x", rect.left);
        item.put("y", rect.top);
        item.put("width", rect.width());
        item.put("height", rect.height());
    }

    // endregion

    // region Save

    public interface OnSaveListener {
        void onSuccess(@NonNull String imagePath);

        void onFailure(@NonNull Exception exception);
    }

    /**
     * Draws the picture with its drawing and items into imagePath. Must be called on the UI
     * thread; the file is written in the background and the listener is called on the UI thread.
     * Only the picture's area is saved, so parts of items outside it are cut off.
     */
    @SuppressLint("StaticFieldLeak")
    public void saveAsFile(@NonNull final String imagePath, @NonNull final SaveSettings saveSettings,
                           final Bitmap.CompressFormat format, final int quality, @NonNull final OnSaveListener onSaveListener) {
        final Bitmap bitmap;
        try {
            bitmap = drawPicture(saveSettings.isTransparencyEnabled());
        } catch (Exception e) {
            onSaveListener.onFailure(e);
            return;
        }
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                try (FileOutputStream out = new FileOutputStream(imagePath)) {
                    if (!bitmap.compress(format, quality, out))
                        return new IOException("Could not encode the picture as " + format);
                    out.flush();
                    return null;
                } catch (Exception e) {
                    return e;
                } finally {
                    bitmap.recycle();
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                if (error != null) {
                    Log.e(TAG, "saveAsFile", error);
                    onSaveListener.onFailure(error);
                    return;
                }
                if (saveSettings.isClearViewsEnabled())
                    clearAllViews();
                onSaveListener.onSuccess(imagePath);
            }
        }.execute();
    }

    private Bitmap drawPicture(boolean transparent) {
        int width = imgSource.getWidth();
        int height = imgSource.getHeight();
        if (width <= 0 || height <= 0)
            throw new IllegalStateException("The picture has not been laid out yet");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-imgSource.getLeft(), -imgSource.getTop());
        Drawable background = parentView.getBackground();
        if (transparent)
            parentView.setBackground(null);
        try {
            parentView.draw(canvas);
        } finally {
            if (transparent)
                parentView.setBackground(background);
        }
        return bitmap;
    }

    // endregion

    private int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    private void setControllerPaneVisible(boolean visible) {
        if (controllerPane != null)
            controllerPane.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean isOverDeleteView(float rawX, float rawY) {
        if (deleteView == null || deleteView.getVisibility() != View.VISIBLE)
            return false;
        int[] location = new int[2];
        deleteView.getLocationOnScreen(location);
        return rawX >= location[0] && rawX <= location[0] + deleteView.getWidth()
                && rawY >= location[1] && rawY <= location[1] + deleteView.getHeight();
    }

    /**
     * Drags an item with one finger and scales it with two. A touch that does not move is a tap,
     * which on a text item calls onEditTextChangeListener. Dropping an item on the trash view
     * removes it. While brush drawing is on, items let touches through to the brush layer.
     */
    private class ItemTouchListener implements View.OnTouchListener {
        private final boolean scalable;
        private final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        private float downRawX, downRawY, startTranslationX, startTranslationY;
        private float startSpan, startScale;
        private boolean dragging, resetOrigin, overDelete;

        ItemTouchListener(boolean scalable) {
            this.scalable = scalable;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (brushDrawingView.isDrawingEnabled())
                return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    resetOrigin = false;
                    overDelete = false;
                    setOrigin(view, event);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerCount() == 2 && scalable) {
                        startSpan = span(event) * view.getScaleX();
                        startScale = view.getScaleX();
                        startDragging(view);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The pointer at index 0 may be the one leaving, so the drag origin is taken
                    // again on the next move.
                    resetOrigin = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() >= 2) {
                        if (scalable && startSpan > 0) {
                            float scale = startScale * span(event) * view.getScaleX() / startSpan;
                            scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
                            view.setScaleX(scale);
                            view.setScaleY(scale);
                        }
                        break;
                    }
                    if (resetOrigin) {
                        resetOrigin = false;
                        setOrigin(view, event);
                        break;
                    }
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    if (!dragging && Math.hypot(dx, dy) < touchSlop)
                        break;
                    startDragging(view);
                    view.setTranslationX(startTranslationX + dx);
                    view.setTranslationY(startTranslationY + dy);
                    boolean over = isOverDeleteView(event.getRawX(), event.getRawY());
                    if (over != overDelete) {
                        overDelete = over;
                        view.setAlpha(over ? 0.5f : 1f);
                        deleteView.setScaleX(over ? 1.3f : 1f);
                        deleteView.setScaleY(over ? 1.3f : 1f);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        stopDragging(view, event.getActionMasked() == MotionEvent.ACTION_UP && overDelete);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        onTap(view);
                    }
                    break;
            }
            return true;
        }

        private void setOrigin(View view, MotionEvent event) {
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            startTranslationX = view.getTranslationX();
            startTranslationY = view.getTranslationY();
        }

        private float span(MotionEvent event) {
            return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }

        private void startDragging(View view) {
            if (dragging)
                return;
            dragging = true;
            view.bringToFront();
            setControllerPaneVisible(false);
            if (deleteView != null)
                deleteView.setVisibility(View.VISIBLE);
            if (onPhotoEditorListener != null)
                onPhotoEditorListener.onStartViewChangeListener(viewTypeOf(view));
        }

        private void stopDragging(View view, boolean delete) {
            dragging = false;
            overDelete = false;
            view.setAlpha(1f);
            if (deleteView != null) {
                deleteView.setScaleX(1f);
                deleteView.setScaleY(1f);
                deleteView.setVisibility(View.GONE);
            }
            setControllerPaneVisible(true);
            ViewType viewType = viewTypeOf(view);
            if (delete)
                removeItemView(view);
            if (onPhotoEditorListener != null)
                onPhotoEditorListener.onStopViewChangeListener(viewType);
        }

        private void onTap(View view) {
            Object tag = view.getTag();
            if (onPhotoEditorListener == null || !(tag instanceof ExtendedTag) || !(view instanceof TextView))
                return;
            ExtendedTag extendedTag = (ExtendedTag) tag;
            if (extendedTag.getViewType() != ViewType.TEXT)
                return;
            onPhotoEditorListener.onEditTextChangeListener(view, ((TextView) view).getText().toString(),
                    extendedTag.getTextColor(), extendedTag.getTextSize(), extendedTag.getIsBackgroundMode());
        }
    }

    /**
     * Builds a PhotoEditor for a PhotoEditorView.
     */
    public static class Builder {
        private final Context context;
        private final PhotoEditorView parentView;
        private final ImageView deleteView;
        private View controllerPane;
        private boolean isTextPinchZoomable = true;
        private Typeface textTypeface;

        /**
         * deleteView is shown while an item is dragged; dropping the item on it removes the item.
         */
        public Builder(Context context, PhotoEditorView photoEditorView, ImageView deleteView) {
            this.context = context;
            this.parentView = photoEditorView;
            this.deleteView = deleteView;
        }

        public Builder setPinchTextScalable(boolean textPinchZoomable) {
            this.isTextPinchZoomable = textPinchZoomable;
            return this;
        }

        /**
         * Typeface of text items added without one.
         */
        public Builder setDefaultTextTypeface(Typeface textTypeface) {
            this.textTypeface = textTypeface;
            return this;
        }

        /**
         * The tool pane over the editor, hidden while an item is dragged or a stroke is drawn.
         */
        public Builder setControllerPane(View controllerPane) {
            this.controllerPane = controllerPane;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}
