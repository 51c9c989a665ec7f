/*
 * Stand-in for gun0912.tedbottompicker (TedBottomPicker), which no registry serves.
 */
package gun0912.tedbottompicker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
 * Bottom sheet with a grid of the device's images, newest first, optionally led by a camera tile
 * and a gallery tile. The chosen image's Uri goes to OnImageSelectedListener and the sheet closes.
 * Build it with TedBottomPicker.Builder.
 */
public class TedBottomPicker extends BottomSheetDialogFragment {

    private static final String TAG = "TedBottomPicker";
    private static final int REQUEST_CAMERA = 4301;
    private static final int REQUEST_GALLERY = 4302;
    private static final int COLUMNS = 3;
    private static final int TILE_CAMERA = 0;
    private static final int TILE_GALLERY = 1;
    private static final int TILE_IMAGE = 2;

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    private OnImageSelectedListener onImageSelectedListener;
    /** Most images listed; 0 or less lists them all. */
    private int previewMaxCount = 25;
    private boolean showCameraTile = true;
    private boolean showGalleryTile = true;
    private boolean showTitle = true;
    /** In pixels; 0 or less keeps the sheet's default. */
    private int peekHeight = 0;
    /** Where the camera app was asked to write its picture. */
    private Uri cameraImageUri;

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

        if (showTitle) {
            TextView title = new TextView(context);
            title.setText("Select an image");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTextColor(0xFF212121);
            int pad = dp(context, 16);
            title.setPadding(pad, pad, pad, pad);
            root.addView(title);
        }

        List<Uri> images = queryImages(context);
        List<Integer> tiles = new ArrayList<>();
        if (showCameraTile)
            tiles.add(TILE_CAMERA);
        if (showGalleryTile)
            tiles.add(TILE_GALLERY);
        for (int i = 0; i < images.size(); i++)
            tiles.add(TILE_IMAGE);

        if (tiles.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("No images found");
            empty.setGravity(Gravity.CENTER);
            int pad = dp(context, 32);
            empty.setPadding(pad, pad, pad, pad);
            root.addView(empty);
        } else {
            RecyclerView grid = new RecyclerView(context);
            grid.setLayoutManager(new GridLayoutManager(context, COLUMNS));
            grid.setAdapter(new ImageAdapter(tiles, images, tiles.size() - images.size()));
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

    private void openCamera() {
        Context context = getContext();
        if (context == null)
            return;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraImageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            Log.w(TAG, "could not open the camera", e);
        }
    }

    private void openGallery() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
        } catch (Exception e) {
            Log.w(TAG, "could not open the gallery", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && cameraImageUri != null) {
            if (resultCode == Activity.RESULT_OK) {
                onImageChosen(cameraImageUri);
            } else if (getContext() != null) {
                // The empty MediaStore entry made for the picture is not needed any more.
                getContext().getContentResolver().delete(cameraImageUri, null, null);
            }
            cameraImageUri = null;
        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            onImageChosen(data.getData());
        }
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
        private final List<Integer> tiles;
        private final List<Uri> images;
        private final int leadingTiles;

        ImageAdapter(List<Integer> tiles, List<Uri> images, int leadingTiles) {
            this.tiles = tiles;
            this.images = images;
            this.leadingTiles = leadingTiles;
        }

        @Override
        public int getItemViewType(int position) {
            return tiles.get(position);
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
            View content;
            if (viewType == TILE_IMAGE) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(0xFFEEEEEE);
                content = imageView;
            } else {
                TextView label = new TextView(context);
                label.setGravity(Gravity.CENTER);
                label.setBackgroundColor(0xFF616161);
                label.setTextColor(0xFFFFFFFF);
                label.setText(viewType == TILE_CAMERA ? "Camera" : "Gallery");
                content = label;
            }
            cell.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new TileHolder(cell, content);
        }

        @Override
        public void onBindViewHolder(@NonNull TileHolder holder, int position) {
            int viewType = tiles.get(position);
            if (viewType == TILE_CAMERA) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCamera();
                    }
                });
            } else if (viewType == TILE_GALLERY) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGallery();
                    }
                });
            } else {
                final Uri uri = images.get(position - leadingTiles);
                Glide.with(TedBottomPicker.this).load(uri).apply(RequestOptions.centerCropTransform()).into((ImageView) holder.content);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onImageChosen(uri);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return tiles.size();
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
        private boolean showCameraTile = true;
        private boolean showGalleryTile = true;
        private boolean showTitle = true;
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

        public Builder showCameraTile(boolean showCameraTile) {
            this.showCameraTile = showCameraTile;
            return this;
        }

        public Builder showGalleryTile(boolean showGalleryTile) {
            this.showGalleryTile = showGalleryTile;
            return this;
        }

        public Builder showTitle(boolean showTitle) {
            this.showTitle = showTitle;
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
            if (onImageSelectedListener == null)
                Log.w(TAG, "no OnImageSelectedListener set on " + context.getClass().getSimpleName());
            TedBottomPicker picker = new TedBottomPicker();
            picker.onImageSelectedListener = onImageSelectedListener;
            picker.previewMaxCount = previewMaxCount;
            picker.showCameraTile = showCameraTile;
            picker.showGalleryTile = showGalleryTile;
            picker.showTitle = showTitle;
            picker.peekHeight = peekHeight;
            return picker;
        }
    }
}
