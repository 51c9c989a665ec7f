/*
 * Asks the user to register, sign in or continue as a guest, with an optional explanation line.
 * Each constructor records the host activity and at most one of a MenuInit, a post-list fragment
 * or a users fragment. setupListeners forwards these to RegisterDialog or LoginDialog, and
 * LoginDialog notifies the non-null one after a successful sign-in. Every button dismisses this
 * dialog.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Frag_PostList;
import ir.zendatia.papillon.papillonsmsbank.Frag_Users;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.MenuInit;
import ir.zendatia.papillon.papillonsmsbank.R;

public class LoginPromptDialog extends Dialog {
    private Activity activity;
    private String message;
    /**
     * At most one of these three is set, depending on which constructor was used; the rest stay
     * null.
     */
    private Frag_PostList postList;
    private Frag_Users users;
    private MenuInit menu;

    public LoginPromptDialog(Activity context, String text) {
        super(context);
        activity = context;
        message = text;
    }

    public LoginPromptDialog(Activity context, String text, MenuInit menu) {
        super(context);
        activity = context;
        message = text;
        this.menu = menu;
    }

    public LoginPromptDialog(Activity context, String text, Frag_PostList postList) {
        super(context);
        activity = context;
        message = text;
        this.postList = postList;
    }

    public LoginPromptDialog(Activity context, String text, Frag_Users postList) {
        super(context);
        activity = context;
        message = text;
        this.users = postList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_lr);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Same sizing rule as the other dialogs, at 85%. For example, 1080x1920 gives 918 px,
        // while landscape 1920x1080 gives 1632 > 918, so 55% of 1920 = 1056 px.
        int width = (int) (displayMetrics.widthPixels * 0.85d);
        if (width > ((int) (displayMetrics.heightPixels * 0.85d))) {
            width = (int) (displayMetrics.widthPixels * 0.55d);
        }
        if (getWindow() != null) {
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setupListeners();
    }

    private void setupListeners() {
        Typeface fontTypeFace = Helper.getFontTypeFace(activity);
        TextView reg = (TextView) this.findViewById(R.id.lr_tv_reg);
        TextView log = (TextView) this.findViewById(R.id.lr_tv_log);
        TextView exp = (TextView) this.findViewById(R.id.lr_tv_exp);
        TextView continueAsGuest = (TextView) this.findViewById(R.id.lr_tv_guest);

        reg.setTypeface(fontTypeFace);
        log.setTypeface(fontTypeFace);
        exp.setTypeface(fontTypeFace);
        continueAsGuest.setTypeface(fontTypeFace);

        // An empty message hides the explanation line instead of leaving a blank gap.
        if (!message.equals("")) {
            exp.setText(message);
        } else {
            exp.setVisibility(View.GONE);
        }

        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the same callers to the next dialog, then closes this one. The dismiss
                // runs even if the new dialog could not be shown for lack of a window.
                RegisterDialog registerDialog = new RegisterDialog(activity, menu, postList, users);
                if (registerDialog.getWindow() != null) {
                    registerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    registerDialog.show();
                }
                dismiss();
            }
        });
        log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for sign-in. LoginDialog's package-private constructor is reachable
                // because both classes share a package.
                LoginDialog loginDialog = new LoginDialog(activity, menu, postList, users);
                if (loginDialog.getWindow() != null) {
                    loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    loginDialog.show();
                }

                dismiss();
            }
        });
        // The guest choice just closes the dialog without opening anything else.
        continueAsGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
