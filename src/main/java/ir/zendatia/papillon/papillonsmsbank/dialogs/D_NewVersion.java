/*
 * Shows an update prompt for a new app version, sized to the screen, with the release note, the
 * changelog and an icon loaded from a URL. The mode value controls the two dismiss buttons. In
 * mode 1 they only show a toast, so the prompt stays open until the user goes to download. In any
 * other mode each button writes a marker to the "UI_Properties" preferences and closes the dialog.
 * The download button opens a DownloadChoiceDialog that is given this dialog and the download URL.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

public class D_NewVersion extends Dialog {

    Activity activity;

    private String version;
    private int mode; // 1 = the update is mandatory
    private String releaseNote;
    private String iconUrl;
    private String downloadUrl;
    private String changelog;


    /**
     * The constructor only stores these values. The views are filled later by initViews, which
     * onCreate calls.
     */
    public D_NewVersion(Activity a, int mode, String version, String releaseNote, String icon, String url, String changelog) {
        super(a);
        this.activity = a;
        this.mode = mode;
        this.version = version;
        this.releaseNote = releaseNote;
        this.iconUrl = icon;
        this.downloadUrl = url;
        this.changelog = changelog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_newversion);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Example: a 1080x1920 portrait screen gives 1026, which is below 95% of the height
        // (1824), so it stays. On a 1920x1080 landscape screen, 1824 exceeds 1026, so the width
        // drops to 55% of 1920, which is 1056 pixels.
        int width = (int) (metrics.widthPixels * 0.95);
        if (width > (int) (metrics.heightPixels * 0.95))
            width = (int) (metrics.widthPixels * 0.55);

        if (getWindow() != null)
            getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

        // This must come after setContentView, because before the layout is set findViewById in
        // initViews finds no views.
        initViews();

    }

    private void initViews() {

        Typeface tf = Helper.getFontTypeFace(activity);

        TextView title = findViewById(R.id.tv_title);
        title.setTypeface(tf, Typeface.BOLD);

        TextView releasenote = findViewById(R.id.tv_releasenote);
        releasenote.setTypeface(tf);
        releasenote.setText(releaseNote);

        ImageView icon = findViewById(R.id.img_icon);
        ImageLoader.LoadImage(activity, icon, iconUrl, R.drawable.ic_launcher, true);

        TextView changelogtitle = findViewById(R.id.tv_changelog_title);
        changelogtitle.setTypeface(tf);

        TextView changelogtv = findViewById(R.id.tv_changelog);
        changelogtv.setTypeface(tf);
        changelogtv.setText(changelog);

        TextView cancel = findViewById(R.id.tv_cancel);
        cancel.setTypeface(tf);

        TextView later = findViewById(R.id.tv_later);
        later.setTypeface(tf);

        TextView download = findViewById(R.id.tv_download);
        download.setTypeface(tf);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1)
                    PapillonUtils.showLongToast(activity, "دریافت این نسخه اجباری می باشد");
                else {
                    // Stores this exact version string under new_version_notified. The later
                    // button stores "0" under the same key instead. These two are the only writes
                    // to that key in this dialog.
                    activity.getSharedPreferences("UI_Properties", Context.MODE_PRIVATE).edit().putString("new_version_notified", version).apply();
                    D_NewVersion.this.dismiss();
                }
            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1)
                    PapillonUtils.showLongToast(activity, "دریافت این نسخه اجباری می باشد");
                else {
                    activity.getSharedPreferences("UI_Properties", Context.MODE_PRIVATE).edit().putString("new_version_notified", "0").apply();
                    D_NewVersion.this.dismiss();
                }
            }
        });

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only mode 0 passes true as the last argument. Any other value passes false,
                // including values other than 1, which still let cancel and later dismiss the
                // dialog.
                DownloadChoiceDialog downloadChoiceDialog = new DownloadChoiceDialog(activity, downloadUrl, D_NewVersion.this, mode == 0);
                // The choice dialog is shown only when it has a window, because its background is
                // made transparent through that window first.
                if (downloadChoiceDialog.getWindow() != null) {
                    downloadChoiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    downloadChoiceDialog.show();
                }
            }
        });
    }
}
