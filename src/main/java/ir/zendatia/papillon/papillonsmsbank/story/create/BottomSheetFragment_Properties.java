/*
 * Bottom sheet for picking a drawing colour from a horizontal list and adjusting opacity and brush
 * size with two seek bars, forwarding each change to the Properties listener set through
 * setPropertiesChangeListener. The chosen colour is kept in the fragment so a recreated view marks
 * it again in the colour adapter, and picking a colour closes the sheet shortly afterwards.
 * initToWhite pushes white as the starting colour once per instance and needs the listener set
 * first.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;

public class BottomSheetFragment_Properties extends BottomSheetDialogFragment implements SeekBar.OnSeekBarChangeListener {
    private Properties propertiesListener;
    /**
     * Passed to the colour adapter as the marked choice; as an int, -1 is 0xFFFFFFFF, the same
     * value Color.parseColor gives for white.
     */
    private int selectedColor = -1;
    private Adapter_ColorPicker colorAdapter;
    /**
     * Guards initToWhite so white is pushed to the listener only once per instance.
     */
    boolean whiteInitialized = false;

    public interface Properties {
        void onColorChanged(int colorCode);

        void onOpacityChanged(int opacity);

        void onBrushSizeChanged(int brushSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before the dialog is created so the custom bottom-sheet theme applies
        // to it.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.story_create_fragment_bottom_properties_dialog, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any failure while wiring the views is reported instead of crashing, leaving the sheet
        // shown with whatever was set up before the failure.
        try {
            RecyclerView colorList = (RecyclerView) view.findViewById(R.id.rvColors);
            SeekBar opacityBar = (SeekBar) view.findViewById(R.id.sbOpacity);
            SeekBar sizeBar = (SeekBar) view.findViewById(R.id.sbSize);
            opacityBar.setOnSeekBarChangeListener(this);
            sizeBar.setOnSeekBarChangeListener(this);
            // The third argument reverses the layout, so items are laid out from the end of the
            // horizontal list.
            colorList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, true));
            colorList.setHasFixedSize(true);
            colorAdapter = new Adapter_ColorPicker(getContext());
            // Restores the previously chosen colour when the view is rebuilt.
            colorAdapter.setSelectedColor(selectedColor);
            colorAdapter.setOnColorPickerClickListener(new Adapter_ColorPicker.OnColorPickerClickListener() {
                @Override
                public void onColorPickerClickListener(int colorCode) {
                    // Without a listener a tap does nothing at all: the choice is not stored and
                    // the sheet stays open.
                    if (propertiesListener != null) {
                        // Dismissal is posted 100 ms later, so the stored colour and the listener
                        // call below run before the sheet closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 100);
                        selectedColor = colorCode;
                        propertiesListener.onColorChanged(colorCode);
                    }
                }
            });
            colorList.setAdapter(colorAdapter);
        } catch (Exception ex) {
            PapillonUtils.reportStackTrace(ex);
        }
    }

    public void setPropertiesChangeListener(Properties listener) {
        this.propertiesListener = listener;
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both bars share this callback and are told apart by view id; fromUser is ignored, so
        // programmatic progress changes are forwarded too.
        switch (seekBar.getId()) {
            case R.id.sbOpacity:
                if (propertiesListener != null) {
                    propertiesListener.onOpacityChanged(progress);
                    // Opacity progress is treated as a percentage and scaled to a 0–255 alpha for
                    // the colour swatches, e.g. 50 gives 50 * 255 / 100 = 127 with integer
                    // division.
                    if (colorAdapter != null)
                        colorAdapter.setAlpha(progress * 255 / 100);
                }
                break;
            case R.id.sbSize:
                // Brush size is forwarded as the raw progress value, unscaled.
                if (propertiesListener != null)
                    propertiesListener.onBrushSizeChanged(progress);
                break;
        }
    }

    public void initToWhite() {
        if (!whiteInitialized) {
            whiteInitialized = true;
            selectedColor = Color.parseColor("#FFFFFF");
            // The listener is dereferenced without a check, so setPropertiesChangeListener must be
            // called before this.
            propertiesListener.onColorChanged(selectedColor);
        }
    }
}
