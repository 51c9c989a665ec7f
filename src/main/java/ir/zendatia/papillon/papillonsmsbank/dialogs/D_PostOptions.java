/*
 * Offers actions on one post, described by a string map read through the keys content, id, u_hid
 * and cm_allowed. Share, copy, send as SMS and show likers are wired for every post. Ownership
 * then decides the remaining options: for a logged-in user whose HID equals u_hid, delete and a
 * comments on/off toggle; otherwise, a report action. The toggle forwards the post id and the
 * listener given to the constructor to Helper's dialogs.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.Ac_UserList;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.util.OnCommentsClosedOrOpened;

import java.util.HashMap;

public class D_PostOptions extends Dialog {

    public Activity activity;
    private HashMap<String, String> postData;
    private OnCommentsClosedOrOpened commentsListener;
    Typeface typeface;

    /**
     * The map is kept by reference. Its values are read only when a button is pressed.
     */
    public D_PostOptions(Activity a, HashMap<String, String> p, OnCommentsClosedOrOpened onCommentsClosedOrOpened) {
        super(a);
        this.activity = a;
        this.postData = p;
        this.commentsListener = onCommentsClosedOrOpened;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_postoptions);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.8);
        // The width is 80% of the screen width, or 55% of it when 80% of the width exceeds 80% of
        // the height.
        if (width > (int) (metrics.heightPixels * 0.8))
            width = (int) (metrics.widthPixels * 0.55);

        if (getWindow() != null)
            getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

        typeface = Helper.getFontTypeFace(activity);

        TextView shareSms = findViewById(R.id.tv_share);
        shareSms.setTypeface(typeface);
        TextView copySms = findViewById(R.id.tv_copy);
        copySms.setTypeface(typeface);
        TextView shareLink = findViewById(R.id.tv_sharelink);
        shareLink.setTypeface(typeface);
        TextView showLikers = findViewById(R.id.tv_likers);
        showLikers.setTypeface(typeface);
        TextView sendtoofficial = findViewById(R.id.tv_sendsms);
        sendtoofficial.setTypeface(typeface);
        TextView delete = findViewById(R.id.tv_delete);
        delete.setTypeface(typeface);
        TextView report = findViewById(R.id.tv_report);
        report.setTypeface(typeface);
        TextView openclose = findViewById(R.id.tv_close_commenting);
        openclose.setTypeface(typeface);


        shareSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The post's raw text is shared as plain text through the system chooser.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, postData.get("content"));
                activity.startActivity(Intent.createChooser(sharingIntent, "به اشتراک گذاری"));

                D_PostOptions.this.dismiss();
            }
        });

        copySms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // "SMS" is only the clip label. The copied text is the post content.
                ClipData clip = ClipData.newPlainText("SMS", postData.get("content"));
                clipboard.setPrimaryClip(clip);
                D_PostOptions.this.dismiss();
                Toast.makeText(activity, "کپی شد", Toast.LENGTH_LONG).show();
            }
        });

        shareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The shared link is a fixed base path with the post id appended.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://web.example/pub/posts/" + postData.get("id"));
                activity.startActivity(Intent.createChooser(sharingIntent, "به اشتراک گذاری"));

                D_PostOptions.this.dismiss();
            }
        });

        showLikers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The like count comes from the local "fnum" preferences, keyed by post id and
                // defaulting to 0. The likers list therefore opens only for posts with a stored
                // positive count. In either case this action leaves the dialog open.
                int count = activity.getSharedPreferences("fnum", Context.MODE_PRIVATE).getInt(postData.get("id"), 0);
                if (count > 0) {
                    PapillonUtils.showLongToast(activity, Helper.number2farsi(count) + " لایک");
                    Intent i = new Intent(activity, Ac_UserList.class);
                    i.putExtra("title", "لایک کننده ها");
                    i.putExtra("islikers", true);
                    // Only @post_id is filled in here. The @offset placeholder stays in the URL
                    // handed to Ac_UserList.
                    i.putExtra("url", "https://api.sample-service.example/410/post/likers/@post_id/@offset".replace("@post_id", postData.get("id")));

                    activity.startActivity(i);
                }
            }
        });

        sendtoofficial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bare "sms:" URI opens a messaging app with no recipient. The sms_body extra
                // pre-fills the message with the post text.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", postData.get("content"));
                activity.startActivity(sendIntent);
                D_PostOptions.this.dismiss();
            }
        });


        // A post counts as the user's own only when the user is logged in and the stored HID
        // equals the post's u_hid. Only then are delete and the comment toggle wired, and report
        // is hidden.
        if (UserFunction.isUserLoggedIn(activity) && UserFunction.getUserHID(activity).equals(postData.get("u_hid"))) {//own post

            report.setVisibility(View.GONE);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.removePost_AlertDialog(postData.get("id"), activity);
                    D_PostOptions.this.dismiss();
                }
            });


            try {
                // The value is final so the click listener can capture it. The label and the
                // action both come from this one parse when the dialog is created. A null or
                // non-numeric cm_allowed throws, is reported, and hides the toggle.
                final int allowed = Integer.parseInt(postData.get("cm_allowed"));

                // As coded, 0 or 10 hides the toggle. A value of 2 or 20 labels it for turning
                // comments on and calls openCommenting. Any other number, such as 1, labels it for
                // turning comments off and calls closeCommenting.
                if (allowed == 0 || allowed == 10)
                    openclose.setVisibility(View.GONE);
                else {
                    if (allowed == 2 || allowed == 20)
                        openclose.setText("فعال کردن نظرات");
                    else
                        openclose.setText("غیرفعال کردن نظرات");


                    openclose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                if (allowed == 2 || allowed == 20)
                                    Helper.openCommenting_AlertDialog(postData.get("id"), activity, commentsListener);
                                else
                                    Helper.closeCommenting_AlertDialog(postData.get("id"), activity, commentsListener);
                            } catch (Exception e) {
                                // A failure in the Helper call is reported, and the dialog is
                                // still dismissed afterwards.
                                PapillonUtils.reportStackTrace(e);
                            }
                            D_PostOptions.this.dismiss();
                        }
                    });
                }

            } catch (Exception e) {
                PapillonUtils.reportStackTrace(e);
                openclose.setVisibility(View.GONE);

            }


        } else {
            // For another user's post, or when nobody is logged in, delete is hidden and report is
            // wired. On this path the comment toggle gets no listener.
            delete.setVisibility(View.GONE);


            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.reportPost_AlertDialog(postData.get("id"), activity);
                    D_PostOptions.this.dismiss();
                }
            });
        }
    }

}
