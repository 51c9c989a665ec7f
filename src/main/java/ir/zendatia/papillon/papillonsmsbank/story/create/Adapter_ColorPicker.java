/*
 * Shows the saved colours as round swatches and reports the tapped one to a listener. Each swatch
 * is drawn as two layers: a filled oval at the current alpha, and a ring whose width and colour
 * show whether it equals selectedColor. A tap updates selectedColor and redraws every item, so the
 * previously selected ring goes back to white. setAlpha redraws in the same way.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;

import java.util.ArrayList;

public class Adapter_ColorPicker extends RecyclerView.Adapter<Adapter_ColorPicker.ColorViewHolder> {

    /**
     * Loaded from StoryHelper in the constructor, and item positions index into it.
     */
    private ArrayList<Integer> colors;

    private LayoutInflater inflater;

    /**
     * Compared with each saved colour by full int value, including its alpha byte. It starts at -1
     * and is changed by setSelectedColor or by a tap.
     */
    private int selectedColor;

    Adapter_ColorPicker(Context context) {
        this.colors = StoryHelper.getSavedColors(context);
        this.inflater = LayoutInflater.from(context);
        this.selectedColor = -1;
        this.alpha = 255;
    }

    public void setSelectedColor(int color) {
        this.selectedColor = color;
    }

    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.story_create_color_picker_item_list, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        bindColor(holder.colorView, colors.get(position));
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    /**
     * The 20 px oval sets the ring widths: 20 / 4 = 5 in white for an unselected swatch, and 20 /
     * 2 = 10 in #7EBAF6 for the selected one.
     */
    private void bindColor(View view, int color) {

        view.setVisibility(View.VISIBLE);

        ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
        mDrawable.setIntrinsicHeight(20);
        mDrawable.setIntrinsicWidth(20);
        mDrawable.setBounds(new Rect(0, 0, 20, 20));
        mDrawable.getPaint().setColor(color);
        // Alpha is applied to the paint, so the fill's opacity follows setAlpha whatever alpha the
        // saved colour has.
        mDrawable.getPaint().setAlpha(alpha);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.TRANSPARENT);

        if (selectedColor != color)
            gradientDrawable.setStroke(mDrawable.getIntrinsicWidth() / 4, Color.WHITE);
        else
            gradientDrawable.setStroke(mDrawable.getIntrinsicWidth() / 2, Color.parseColor("#7EBAF6"));

        Drawable[] drawables = {mDrawable, gradientDrawable};
        LayerDrawable bottomDrawable = new LayerDrawable(drawables);
        view.setBackground(bottomDrawable);

    }

    private OnColorPickerClickListener clickListener;

    public void setOnColorPickerClickListener(OnColorPickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {

        View colorView;

        public ColorViewHolder(View view) {
            super(view);

            colorView = view.findViewById(R.id.color_picker_view);

            // Nothing happens when no listener is set, not even the selection change. NO_POSITION
            // is skipped because the holder may have no position while the data is being changed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION)
                            return;
                        selectedColor = colors.get(position);
                        clickListener.onColorPickerClickListener(selectedColor);
                        // A full redraw is needed so the previously selected swatch loses its
                        // ring.
                        notifyDataSetChanged();
                    }
                }
            });

        }

    }

    private int alpha;

    /**
     * Paint alpha from 0 to 255, starting at 255 (opaque). Every swatch is redrawn.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        this.notifyDataSetChanged();
    }

    public interface OnColorPickerClickListener {
        void onColorPickerClickListener(int color);
    }

}
