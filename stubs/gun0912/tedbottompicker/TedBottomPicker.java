/*
 * Stand-in for gun0912.tedbottompicker (TedBottomPicker), which no registry serves.
 */
package gun0912.tedbottompicker;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet with a grid of the device's images, newest first. The chosen image's Uri goes to
 * OnImageSelectedListener and the sheet closes. Build it with TedBottomPicker.Builder. The camera
 * tile, the gallery tile and the title, which its one caller turns off, are not drawn.
 */
public class TedBottomPicker extends BottomSheetDialogFragment {

    private static final String TAG = "TedBottomPicker";
    private static final int COLUMNS = 3;

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    private OnImageSelectedListener onImageSelectedListener;
    /** Most images listed; 0 or less lists them all. */
    private int previewMaxCount = 25;
    /** In pixels; 0 or less keeps the sheet's default. */
    private int peekHeight = 0;

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, TAG);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        List<Uri> images = queryImages(context);
        if (images.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("No images found");
            empty.setGravity(Gravity.CENTER);
            int pad = dp(context, 32);
            empty.setPadding(pad, pad, pad, pad);
            root.addView(empty);
        } else {
            RecyclerView grid = new RecyclerView(context);
            grid.setLayoutManager(new GridLayoutManager(context, COLUMNS));
            grid.setAdapter(new ImageAdapter(images));
            root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (peekHeight > 0 && view != null && view.getParent() instanceof View) {
            try {
                BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(peekHeight);
            } catch (IllegalArgumentException notABottomSheet) {
                Log.w(TAG, "peek height not applied", notABottomSheet);
            }
        }
    }

    /**
     * Content Uris of the images in MediaStore, newest first. Without the storage permission the
     * list is empty.
     */
    private List<Uri> queryImages(Context context) {
        List<Uri> uris = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media._ID};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null)
                return uris;
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            while (cursor.moveToNext() && (previewMaxCount <= 0 || uris.size() < previewMaxCount))
                uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn)));
        } catch (Exception e) {
            Log.w(TAG, "could not list images", e);
        }
        return uris;
    }

    private void onImageChosen(Uri uri) {
        if (onImageSelectedListener != null)
            onImageSelectedListener.onImageSelected(uri);
        dismissAllowingStateLoss();
    }

    private static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Grid cell: square, its side set by the grid's column width.
     */
    private static class SquareFrame extends FrameLayout {
        SquareFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.TileHolder> {
        private final List<Uri> images;

        ImageAdapter(List<Uri> images) {
            this.images = images;
        }

        @NonNull
        @Override
        public TileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            SquareFrame cell = new SquareFrame(context);
            int margin = dp(context, 1);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            cell.setLayoutParams(params);
            ImageView content = new ImageView(context);
            content.setScaleType(ImageView.ScaleType.CENTER_CROP);
            content.setBackgroundColor(0xFFEEEEEE);
            cell.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new TileHolder(cell, content);
        }

        @Override
        public void onBindViewHolder(@NonNull TileHolder holder, int position) {
            final Uri uri = images.get(position);
            Glide.with(TedBottomPicker.this).load(uri).apply(RequestOptions.centerCropTransform()).into((ImageView) holder.content);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageChosen(uri);
                }
            });
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        class TileHolder extends RecyclerView.ViewHolder {
            final View content;

            TileHolder(View itemView, View content) {
                super(itemView);
                this.content = content;
            }
        }
    }

    public static class Builder {
        private final Context context;
        private OnImageSelectedListener onImageSelectedListener;
        private int previewMaxCount = 25;
        private int peekHeight = 0;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder setOnImageSelectedListener(OnImageSelectedListener onImageSelectedListener) {
            this.onImageSelectedListener = onImageSelectedListener;
            return this;
        }

        /**
         * Most images listed; 0 or less lists every image.
         */
        public Builder setPreviewMaxCount(int previewMaxCount) {
            this.previewMaxCount = previewMaxCount;
            return this;
        }

        /** This stand-in draws no camera tile, gallery tile or title; these calls change nothing. */
        public Builder showCameraTile(boolean showCameraTile) {
            return this;
        }

        public Builder showGalleryTile(boolean showGalleryTile) {
            return this;
        }

        public Builder showTitle(boolean showTitle) {
            return this;
        }

        /**
         * Height in pixels the sheet opens at.
         */
        public Builder setPeekHeight(int peekHeight) {
            this.peekHeight = peekHeight;
            return this;
        }

        public TedBottomPicker create() {
            // The library's create() throws when no listener has been set; this stub only logs a
            // warning and still builds a picker, so tapping an image then just closes the sheet.
            if (onImageSelectedListener == null)
                Log.w(TAG, "no OnImageSelectedListener set on " + context.getClass().getSimpleName());
            TedBottomPicker picker = new TedBottomPicker();
            picker.onImageSelectedListener = onImageSelectedListener;
            picker.previewMaxCount = previewMaxCount;
            picker.peekHeight = peekHeight;
            return picker;
        }
    }
}
