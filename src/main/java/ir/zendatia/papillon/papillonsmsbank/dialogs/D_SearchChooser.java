/*
 * Lets the user choose between searching users online and searching saved posts. It reuses the
 * two-option layout d_list_choose and relabels both options in code. The first option starts
 * Ac_SearchOnline as a new activity, and the second shows a D_SearchOffline dialog with a
 * transparent background. Either choice dismisses the chooser.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Ac_SearchOnline;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.R;

public class D_SearchChooser extends Dialog {

    Typeface typeface;
    Activity activity;

    public D_SearchChooser(Activity a) {
        super(a);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_list_choose);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.9);
        // The width is 90% of the screen width, or 55% of it when 90% of the width exceeds 90% of
        // the height, as in landscape.
        if (width > (int) (metrics.heightPixels * 0.9))
            width = (int) (metrics.widthPixels * 0.55);

        if (getWindow() != null)
            getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

        typeface = Helper.getFontTypeFace(activity);

        TextView choice1 = findViewById(R.id.tv_gallery);
        choice1.setTypeface(typeface);
        // The ids tv_gallery and tv_camera serve as plain option slots here. The text set in code
        // is what the user sees.
        choice1.setText("جستجو در میان کاربران");
        TextView choice2 = findViewById(R.id.tv_camera);
        choice2.setTypeface(typeface);
        choice2.setText("جستجو در میان پست های ذخیره شده");


        // The online search opens as a separate activity, and the chooser closes right after
        // starting it.
        choice1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Ac_SearchOnline.class);
                activity.startActivity(intent);
                D_SearchChooser.this.dismiss();
            }
        });

        choice2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D_SearchOffline dialog = new D_SearchOffline(activity);
                // The offline search dialog is shown only if it has a window, because its
                // background is made transparent through that window. The chooser is dismissed in
                // every case.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }
                D_SearchChooser.this.dismiss();
            }
        });
    }
}
