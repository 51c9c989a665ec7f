/*
 * Shows a story's options dialog, with a pause-or-resume action plus either owner actions or a
 * report action. The constructor only stores its arguments. onCreate sizes the window, applies the
 * app font and picks the actions by comparing the logged-in user's HID with ownerHid. Each action
 * hands off to StoryHelper, a toast or the StoryMoreListener, then dismisses the dialog.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;

import java.util.HashMap;

public class D_StoryMore extends Dialog {
    public Activity activity;
    private HashMap<String, String> story;
    private String ownerHid;
    private String storyHid;
    private boolean paused;
    private boolean fromFeed;
    private StoryMoreListener listener;

    /**
     * Only code in this package can create it; the actions pass on the story map's "id" entry.
     */
    D_StoryMore(Activity activity, HashMap<String, String> story, String ownerHid, String storyHid, boolean paused, boolean fromFeed, StoryMoreListener listener) {
        super(activity);
        this.activity = activity;
        this.story = story;
        this.ownerHid = ownerHid;
        this.storyHid = storyHid;
        this.paused = paused;
        this.fromFeed = fromFeed;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_view_d_more);

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

        // The width is 80% of the screen width unless that exceeds 80% of the height. A 1920x1080
        // screen gives 1536 > 864, so 55%, or 1056, is used instead.
        int width = (int) (displayMetrics.widthPixels * 0.8);

        if (width > (int) (displayMetrics.heightPixels * 0.8)) {
            width = (int) (displayMetrics.widthPixels * 0.55);
        }

        // Failures while setting up the window are logged, and the dialog still shows.
        if (this.getWindow() != null) {
            try {
                this.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                int flags;
                // Different system UI flag sets are used from KITKAT on and before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    flags = 7428;
                } else {
                    flags = 1284;
                }
                this.getWindow().getDecorView().setSystemUiVisibility(flags);
            } catch (Exception exception) {
                PapillonUtils.printStackTrace(exception);
            }
        }

        Typeface typeface = Helper.getFontTypeFace(activity);

        // Owner view hides report and wires delete and settings; any other viewer gets delete and
        // settings hidden and only report wired.
        if (UserFunction.isUserLoggedIn(activity) && UserFunction.getUserHID(activity).equals(ownerHid)) {
            findViewById(R.id.tv_report).setVisibility(View.GONE);
            TextView delete = (TextView) findViewById(R.id.tv_delete);
            delete.setTypeface(typeface);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the story's "id" entry and the listener to StoryHelper, then closes
                    // at once.
                    StoryHelper.deleteStory_AlertDialog(story.get("id"), activity, listener);
                    dismiss();
                }
            });

            TextView setting = (TextView) findViewById(R.id.tv_story_settings);
            setting.setTypeface(typeface);
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Settings triggers no action here; it only shows a fixed toast.
                    PapillonUtils.showLongToast(activity, "در نسخه های بعدی فعال می شود");
                    dismiss();
                }
            });
        } else {
            findViewById(R.id.tv_delete).setVisibility(View.GONE);
            findViewById(R.id.tv_story_settings).setVisibility(View.GONE);

            TextView report = (TextView) findViewById(R.id.tv_report);
            report.setTypeface(typeface);
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoryHelper.reportStory(activity, storyHid, story.get("id"), fromFeed);
                    // The toast follows the reportStory call directly, with no check of any result
                    // from it.
                    PapillonUtils.showLongToast(activity, "گزارش شما ارسال شد.");
                    dismiss();
                }
            });
        }

        TextView pauseResume = (TextView) findViewById(R.id.tv_pause_or_resume);
        pauseResume.setTypeface(typeface);
        // The label depends on paused, and the click reports that same flag, so the listener
        // decides which way to switch.
        if (paused) {
            pauseResume.setText("توقف پخش");
        } else {
            pauseResume.setText("ادامه پخش");
        }
        pauseResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPauseOrResume(paused);
                dismiss();
            }
        });
    }
}
