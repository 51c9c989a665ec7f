/*
 * A dialog offering two ways to get a new app version: opening the app's page in the market or
 * opening the download URL directly. Either choice closes this dialog and, when dismissParent is
 * set, also closes the new-version dialog that opened it.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.Market;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;

class DownloadChoiceDialog extends Dialog {

    private Activity activity;
    private String url;
    Typeface typeface;
    private D_NewVersion newVersionDialog;
    /**
     * When true, newVersionDialog must be non-null, as it is dismissed without a check.
     */
    private boolean dismissParent;

    DownloadChoiceDialog(Activity activity, String url, D_NewVersion newVersionDialog, boolean dismissParent) {
        super(activity);
        this.activity = activity;
        this.url = url;
        this.newVersionDialog = newVersionDialog;
        this.dismissParent = dismissParent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_list_choose);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int dialogWidth = (int) (metrics.widthPixels * 0.9);
        int dialogHeight = (int) (metrics.heightPixels * 0.9);

        // Same sizing rule as the other dialogs: 90% of the width, reduced to 55% when that is
        // wider than 90% of the height.
        if (dialogWidth > dialogHeight) {
            dialogWidth = (int) (metrics.widthPixels * 0.55);
        }

        if (getWindow() != null)
            getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        typeface = Helper.getFontTypeFace(activity);

        // The layout's ids are reused for different purposes: the first row opens the market and
        // the second downloads directly.
        TextView tv_gallery = (TextView) findViewById(R.id.tv_gallery);
        tv_gallery.setTypeface(typeface);
        tv_gallery.setText("دانلود از " + Market.MARKET_NAME_PERSIAN);

        TextView tv_camera = (TextView) findViewById(R.id.tv_camera);
        tv_camera.setTypeface(typeface);
        tv_camera.setText("دانلود مستقیم");

        tv_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Market.OpenAppInMarket(activity, PapillonUtils.APP_PACKAGE, Market.MARKET_APP_URL);
                dismiss();
                if (dismissParent)
                    newVersionDialog.dismiss();
            }
        });
        tv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is handed to whatever app handles ACTION_VIEW for it; a malformed or
                // unhandled URL is not caught here.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)));
                dismiss();
                if (dismissParent)
                    newVersionDialog.dismiss();
            }
        });
    }
}
