/*
 * Shows a titled, text-only dialog over the given activity. The constructor stores the message,
 * title and icon flag, and onCreate, which runs when the dialog is first shown, sizes the window,
 * applies the Helper font and fills the d_long_message layout. Its single button only dismisses
 * the dialog; nothing is reported back to the caller.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.R;

public class D_Long_Message extends Dialog {
    public Activity activity;
    String message;
    private String title;
    private boolean showAppIcon;
    public D_Long_Message(Activity activity, String message, String title, boolean showAppIcon){
        super(activity);
        this.activity = activity;
        this.message = message;
        this.title = title;
        this.showAppIcon = showAppIcon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay before setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_long_message);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Width is 90% of the screen width unless that exceeds 90% of the height. For example,
        // 1080x1920 keeps 972 px, while landscape 1920x1080 gives 1728 > 972, so 55% of 1920 =
        // 1056 px is used.
        int width = (int) (displayMetrics.widthPixels * 0.9d);
        if (width > ((int) (displayMetrics.heightPixels * 0.9d))) {
            width = (int) (displayMetrics.widthPixels * 0.55d);
        }
        if (getWindow() != null) {
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        Typeface typeface = Helper.getFontTypeFace(activity);
        TextView tv = (TextView) findViewById(R.id.tv_message);
        tv.setTypeface(typeface);
        tv.setText(message);

        tv = (TextView) findViewById(R.id.tv_title);
        tv.setTypeface(typeface);
        tv.setText(title);
        // Only ever turns the icon on; when the flag is false, the layout's own visibility is left
        // as is.
        if(showAppIcon) findViewById(R.id.appicon).setVisibility(View.VISIBLE);

        tv = (TextView) findViewById(R.id.tv_cancel);
        tv.setTypeface(typeface);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
