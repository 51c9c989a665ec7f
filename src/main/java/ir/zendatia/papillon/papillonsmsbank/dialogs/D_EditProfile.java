/*
 * Shows a profile menu dialog, sized like the other dialogs here. Each option opens the next step
 * and then dismisses this menu: picture upload starts an activity for a result, and name, username
 * and bio use ChangeProfileDialog with different integer arguments. Mobile, password and colour
 * each open their own dialog. Email and logout first ask for confirmation in an AlertDialog built
 * on the host activity. Confirming logout clears the user session and the stored followings, then
 * finishes the activity.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.Ac_UploadUserPicture;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;

public class D_EditProfile extends Dialog {

    public Activity activity;
    Typeface fontTypeface;


    public D_EditProfile(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_editprofile);
        DisplayMetrics displaymetrics = this.activity.getResources().getDisplayMetrics();
        // Width is 90% of the screen width, or 55% when that would be wider than 90% of the
        // height. The height is left to wrap its content.
        int width = (int) (displaymetrics.widthPixels * 0.9);
        int height = (int) (displaymetrics.heightPixels * 0.9);
        // narrower dialog on wide (landscape) screens
        if (width > height)
            width = (int) (displaymetrics.widthPixels * 0.55);
        if (this.getWindow() != null) {
            this.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }


        // Loaded once and applied to every text view below.
        fontTypeface = Helper.getFontTypeFace(activity);

        TextView dialogTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvChangePicture = (TextView) findViewById(R.id.change_picture);
        TextView tvChangeName = (TextView) findViewById(R.id.change_name);
        TextView tvChangeEmail = (TextView) findViewById(R.id.change_email);
        TextView tvChangeMobile = (TextView) findViewById(R.id.change_mobile);
        TextView tvChangeUsername = (TextView) findViewById(R.id.change_username);
        TextView tvChangeBio = (TextView) findViewById(R.id.change_bio);
        TextView tvChangeColor = (TextView) findViewById(R.id.change_color);
        TextView tvChangePassword = (TextView) findViewById(R.id.change_password);
        TextView tvLogout = (TextView) findViewById(R.id.logout);
        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);

        tvChangePicture.setTypeface(fontTypeface);
        tvChangeName.setTypeface(fontTypeface);
        tvChangeEmail.setTypeface(fontTypeface);
        tvChangeMobile.setTypeface(fontTypeface);
        tvChangeUsername.setTypeface(fontTypeface);
        tvChangeBio.setTypeface(fontTypeface);
        tvChangeColor.setTypeface(fontTypeface);
        tvChangePassword.setTypeface(fontTypeface);
        tvLogout.setTypeface(fontTypeface);
        tvCancel.setTypeface(fontTypeface);
        dialogTitle.setTypeface(fontTypeface);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D_EditProfile.this.dismiss();
            }
        });


        tvChangePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(D_EditProfile.this.activity, Ac_UploadUserPicture.class);
                // The result goes to the host activity's onActivityResult under request code 500,
                // not to this dialog, which is dismissed right after.
                activity.startActivityForResult(intent, 500);

                D_EditProfile.this.dismiss();
            }
        });

        tvChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeProfileDialog dialog = new ChangeProfileDialog(D_EditProfile.this.activity, 1);
                // The new dialog is shown only when it has a window and is given a transparent
                // background, but this menu is dismissed either way.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.show();
                }
                D_EditProfile.this.dismiss();
            }
        });

        tvChangeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is built on the activity, not this dialog, so it stays on
                // screen after the dismiss below. ChangeProfileDialog with argument 4 opens only
                // if the user confirms.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("تغییر ایمیل");
                builder.setMessage("برای فعال شدن حساب کاربری ، تایید ایمیل مجددا لازم می شود");
                builder.setIcon(R.drawable.report);
                builder.setPositiveButton("تغییر ایمیل", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChangeProfileDialog dialog1 = new ChangeProfileDialog(D_EditProfile.this.activity, 4);
                        if (dialog1.getWindow() != null) {
                            dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog1.show();
                        }
                    }
                });
                builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                // Dismissing right after show leaves only the confirmation visible. Cancelling it
                // returns to the activity, not to this menu.
                D_EditProfile.this.dismiss();
            }
        });

        tvChangeMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeMobileDialog dialog = new ChangeMobileDialog(D_EditProfile.this.activity);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.show();
                }
                D_EditProfile.this.dismiss();
            }
        });

        tvChangeUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeProfileDialog dialog = new ChangeProfileDialog(D_EditProfile.this.activity, 2);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.show();
                }
                D_EditProfile.this.dismiss();
            }
        });

        tvChangeBio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeProfileDialog dialog = new ChangeProfileDialog(D_EditProfile.this.activity, 3);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.show();
                }
                D_EditProfile.this.dismiss();
            }
        });

        tvChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordDialog dialog = new ChangePasswordDialog(D_EditProfile.this.activity);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.show();
                }
                D_EditProfile.this.dismiss();
            }
        });

        tvChangeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorChooserDialog dialog = new ColorChooserDialog(D_EditProfile.this.activity);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.show();
                }
                D_EditProfile.this.dismiss();
            }
        });

        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logout confirmation is also built on the activity, so it outlives this menu.
                AlertDialog.Builder builder = new AlertDialog.Builder(D_EditProfile.this.activity);
                builder.setTitle("آیا می خواهید از حساب کاربری خود خارج شوید ؟");
                builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The session is cleared first. The database cleanup that follows is
                        // wrapped so that a failure there is only logged and the toast and finish
                        // still run.
                        Helper.logOutUser(activity);
                        try {
                            ContentDbHelper helper = new ContentDbHelper(D_EditProfile.this.activity);
                            // Deletes all stored followings and then closes the helper.
                            helper.followings_deleteAll();
                            helper.close();
                        } catch (Exception e) {
                            PapillonUtils.printStackTrace(e);
                        }
                        Toast.makeText(D_EditProfile.this.activity, "خارج شدید", Toast.LENGTH_LONG).show();
                        // Finishing the host activity is the last step of logout.
                        D_EditProfile.this.activity.finish();
                    }
                });
                builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                D_EditProfile.this.dismiss();
            }
        });
    }
}
