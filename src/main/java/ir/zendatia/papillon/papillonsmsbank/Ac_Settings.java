/*
 * A settings screen that loads the saved notification, autosave-on-like and story direction
 * choices into check boxes, lets the user toggle them, and writes back only those that changed.
 * The values read in loadSettings act as a baseline: onBackPressed compares each check box against
 * it and, if any differ, asks through showSaveConfirmDialog whether to save before saveSettings
 * writes the changes and closes the screen. The screen also shows the image disk cache size and
 * offers to clear it. On API 26 and later it adds two entries that create a notification channel
 * and then open the system settings for that channel.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;

import java.text.DecimalFormat;

public class Ac_Settings extends Activity {

    /**
     * Story direction as read at load time; it is the baseline onBackPressed and saveSettings
     * compare storyRtlCheckBox against.
     */
    boolean storyRtl;
    CheckBox storyRtlCheckBox;

    private SharedPreferences prefs;

    /**
     * Values as loaded in loadSettings and never updated afterwards, so each one records the state
     * the screen opened with; a check box that differs from its field marks an unsaved change.
     */
    private boolean likeNotification, commentNotification, replyNotification, followNotification, autosaveOnLike;
    /**
     * Bound in setupViews; onBackPressed and saveSettings read them, so they must be assigned
     * before either can run.
     */
    private CheckBox likeCheckBox, commentCheckBox, replyCheckBox, followCheckBox, autosaveCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_settings);
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);

        // Every key read in loadSettings and every key written in saveSettings goes through this
        // one preferences instance.
        prefs = PapillonUtils.getSharedPreferences_UI_Properties(getApplicationContext());

        // loadSettings must run first, because setupViews initialises each check box from the
        // fields it fills.
        loadSettings();
        setupViews();

        findViewById(R.id.ll_loading).setVisibility(View.GONE);
    }

    private void loadSettings() {
        likeNotification = prefs.getBoolean("NOTIFICATIONS_TYPE1_LIKE", true);
        commentNotification = prefs.getBoolean("NOTIFICATIONS_TYPE2_COMMENT", true);
        replyNotification = prefs.getBoolean("NOTIFICATIONS_TYPE3_REPLY", true);
        followNotification = prefs.getBoolean("NOTIFICATIONS_TYPE4_FOLLOW", true);
        // The autosave state comes back as an int and only 1 counts as on; any other value leaves
        // the check box unchecked.
        autosaveOnLike = Helper.getAutosaveState(getApplicationContext()) == 1;
        storyRtl = PapillonUtils.isStoryRTL(getApplicationContext());
    }

    /**
     * Binds the views, sets fonts, seeds the check boxes from the loaded fields and attaches click
     * handlers; nothing is saved here.
     */
    private void setupViews() {
        findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Typeface typeface = Helper.getFontTypeFace(getApplicationContext());

        TextView title = findViewById(R.id.tv_title);
        title.setText("تنظیمات");
        title.setTypeface(typeface);

        ((TextView) findViewById(R.id.tv_title_notifications)).setTypeface(typeface);

        ((TextView) findViewById(R.id.tv_notif1)).setTypeface(typeface);
        ((TextView) findViewById(R.id.tv_notif2)).setTypeface(typeface);
        ((TextView) findViewById(R.id.tv_notif3)).setTypeface(typeface);
        ((TextView) findViewById(R.id.tv_notif4)).setTypeface(typeface);

        likeCheckBox = findViewById(R.id.checkbox_notif1);
        commentCheckBox = findViewById(R.id.checkbox_notif2);
        replyCheckBox = findViewById(R.id.checkbox_notif3);
        followCheckBox = findViewById(R.id.checkbox_notif4);

        // Seeding from the baseline means an untouched screen has no differences, so back exits
        // without a prompt.
        likeCheckBox.setChecked(likeNotification);
        commentCheckBox.setChecked(commentNotification);
        replyCheckBox.setChecked(replyNotification);
        followCheckBox.setChecked(followNotification);

        // A tap anywhere on the row flips its check box; tapping the check box itself still
        // toggles it on its own.
        findViewById(R.id.rel_notif1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeCheckBox.setChecked(!likeCheckBox.isChecked());
            }
        });
        findViewById(R.id.rel_notif2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentCheckBox.setChecked(!commentCheckBox.isChecked());
            }
        });
        findViewById(R.id.rel_notif3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replyCheckBox.setChecked(!replyCheckBox.isChecked());
            }
        });
        findViewById(R.id.rel_notif4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followCheckBox.setChecked(!followCheckBox.isChecked());
            }
        });

        ((TextView) findViewById(R.id.tv_autosave_onlike)).setTypeface(typeface);
        autosaveCheckBox = findViewById(R.id.checkbox_autosave_onlike);
        autosaveCheckBox.setChecked(autosaveOnLike);
        findViewById(R.id.rel_autosave_onlike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autosaveCheckBox.setChecked(!autosaveCheckBox.isChecked());
            }
        });

        TextView editProfile = findViewById(R.id.tv_title_edit_profile);
        editProfile.setTypeface(typeface);

        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-in user goes to Ac_UP with their stored profile fields. Anyone else is
                // shown the LoginPromptDialog dialog instead.
                if (UserFunction.isUserLoggedIn(getApplicationContext())) {
                    Intent i = new Intent(Ac_Settings.this, Ac_UP.class);
                    i.putExtra("name", UserFunction.getUserDisplayName(getApplicationContext()));
                    i.putExtra("hid", UserFunction.getUserHID(getApplicationContext()));
                    i.putExtra("pic_url", UserFunction.getUserPicUrl(getApplicationContext()));
                    i.putExtra("color", UserFunction.getUserColor(getApplicationContext()));
                    startActivity(i);

                } else {

                    LoginPromptDialog dialog = new LoginPromptDialog(Ac_Settings.this, "برای ویرایش پروفایل باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");
                    // The dialog is shown only when it has a window; its background is set to
                    // colour 0, which is fully transparent.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        dialog.show();
                    }

                }
            }
        });

        final TextView cacheSizeView = findViewById(R.id.tv_cache_size_pictures);
        final TextView deleteCacheView = findViewById(R.id.tv_delete_cache_pictures);

        cacheSizeView.setTypeface(typeface);
        deleteCacheView.setTypeface(typeface);

        // This stays "n/a" when measuring the cache throws; if formatting fails it still holds the
        // default, because size is only replaced on success.
        String size = "n/a";

        try {
            long diskCacheFolderSize = Helper.getCacheSize(getApplicationContext(), "image_manager_disk_cache");
            // bytes to megabytes
            double sizeAsDouble = diskCacheFolderSize / 1048576.00;

            try {
                // The "#.##" pattern keeps at most two decimals and drops trailing zeros; for
                // example 1234567 bytes is about 1.1774 MB and shows as "1.18 MB", while 5242880
                // bytes is exactly 5.0 and shows as "5 MB".
                size = new DecimalFormat("#.##").format(sizeAsDouble);
                size = size + " MB";
            } catch (Exception e) {
                PapillonUtils.reportStackTrace(e);
            }

        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }

        cacheSizeView.setText(size);

        findViewById(R.id.rel_delete_cache_pictures).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Ac_Settings.this);
                alertDialogBuilder.setTitle("پاکسازی سایر عکس های ذخیره شده؟");
                alertDialogBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The cache is cleared only after the user confirms; choosing the negative
                        // button just closes the dialog.
                        Helper.deleteGlideDefaultCacheDirectory(getApplicationContext());
                        arg0.cancel();
                        Toast.makeText(Ac_Settings.this, "انجام شد", Toast.LENGTH_LONG).show();
                        // The label is set to "0 MB" directly rather than measured again after the
                        // delete.
                        cacheSizeView.setText("0 MB");
                    }
                });
                alertDialogBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.show();
            }
        });

        // NotificationChannel and the channel settings intent exist only from API 26, so both
        // entries and their divider stay hidden on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final TextView activities = findViewById(R.id.tv_notif_activities);
            activities.setTypeface(typeface);
            activities.setVisibility(View.VISIBLE);
            activities.setOnClickListener(new View.OnClickListener() {
                @TargetApi(26)
                @Override
                public void onClick(View v) {
                    try {
                        String default_channel_id = "Activities_Default";
                        String default_channel_name = "Activities";
                        // The channel is created before the settings screen opens so that its ID
                        // exists there. Creating a channel whose ID already exists does not reset
                        // the choices the user made for it.
                        NotificationChannel default_channel = new NotificationChannel(default_channel_id, default_channel_name, NotificationManager.IMPORTANCE_HIGH);
                        default_channel.setDescription("Get notification when you have a new activity.");
                        default_channel.enableLights(true);
                        // This replaces the importance given to the constructor, so the channel is
                        // created with default importance rather than high.
                        default_channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                        default_channel.setLightColor(Color.BLUE);
                        default_channel.setVibrationPattern(new long[]{0});
                        default_channel.enableVibration(true);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The settings screen still opens if the manager is null or channel
                        // creation throws, since the intent is built outside the try block.
                        if (notificationManager != null)
                            notificationManager.createNotificationChannel(default_channel);
                    } catch (Exception e) {
                        PapillonUtils.reportStackTrace(e);
                    }

                    // The channel ID here must match the one created above, or the system page
                    // points at a channel that does not exist.
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "Activities_Default");

                    startActivity(intent);
                }
            });
            final TextView general = findViewById(R.id.tv_notif_general);
            general.setTypeface(typeface);
            general.setVisibility(View.VISIBLE);
            general.setOnClickListener(new View.OnClickListener() {
                @TargetApi(26)
                @Override
                public void onClick(View v) {
                    try {
                        // The same steps as the activities entry, but for a second channel with
                        // its own ID, which is passed again in the intent below.
                        String default_channel_id = "General_Default";
                        String default_channel_name = "General";
                        NotificationChannel default_channel = new NotificationChannel(default_channel_id, default_channel_name, NotificationManager.IMPORTANCE_HIGH);
                        default_channel.setDescription("General notifications.");
                        default_channel.enableLights(true);
                        default_channel.setLightColor(Color.BLUE);

                        default_channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                        default_channel.setVibrationPattern(new long[]{0});
                        default_channel.enableVibration(true);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null)
                            notificationManager.createNotificationChannel(default_channel);

                    } catch (Exception e) {
                        PapillonUtils.reportStackTrace(e);
                    }

                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "General_Default");

                    startActivity(intent);
                }
            });

            // The divider shows only together with the two channel entries.
            findViewById(R.id.divider_notif).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.tv_title_stories_settings)).setTypeface(typeface);
        ((TextView) findViewById(R.id.tv_story_rtl_state)).setTypeface(typeface);
        // The story direction check box follows the same pattern as the others: seeded from the
        // baseline and toggled from its row.
        storyRtlCheckBox = findViewById(R.id.checkbox_story_rtl_state);
        storyRtlCheckBox.setChecked(storyRtl);
        findViewById(R.id.rel_story_rtl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                storyRtlCheckBox.setChecked(!storyRtlCheckBox.isChecked());
            }
        });
    }

    /**
     * The checks run in a fixed order and stop at the first difference; any single changed check
     * box brings up the save prompt instead of leaving. With no differences the screen closes
     * normally.
     */
    @Override
    public void onBackPressed() {
        try {
            if (likeCheckBox.isChecked() != likeNotification) {
                showSaveConfirmDialog();
            } else if (commentCheckBox.isChecked() != commentNotification) {
                showSaveConfirmDialog();
            } else if (replyCheckBox.isChecked() != replyNotification) {
                showSaveConfirmDialog();
            } else if (followCheckBox.isChecked() != followNotification) {
                showSaveConfirmDialog();
            } else if (autosaveCheckBox.isChecked() != autosaveOnLike) {
                showSaveConfirmDialog();
            } else if (storyRtlCheckBox.isChecked() != storyRtl) {
                showSaveConfirmDialog();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            // If anything in the comparison throws, for example a check box not yet bound, the
            // screen closes without saving instead of staying open.
            super.onBackPressed();
        }
    }

    /**
     * Positive saves and closes through saveSettings; negative discards the changes and closes.
     * Dismissing the dialog any other way leaves the user on the screen with the edits intact.
     */
    private void showSaveConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("تنظیمات جدید ذخیره شود ؟");
        alertDialogBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                saveSettings();
            }
        });
        alertDialogBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finish is called directly because calling onBackPressed again would find the
                // same differences and show this dialog again.
                dialog.cancel();
                finish();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Writes only the keys whose check box differs from its baseline; unchanged settings are not
     * rewritten.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();

        if (likeCheckBox.isChecked() != likeNotification) {
            editor.putBoolean("NOTIFICATIONS_TYPE1_LIKE", likeCheckBox.isChecked());
        }
        if (commentCheckBox.isChecked() != commentNotification) {
            editor.putBoolean("NOTIFICATIONS_TYPE2_COMMENT", commentCheckBox.isChecked());
        }
        if (replyCheckBox.isChecked() != replyNotification) {
            editor.putBoolean("NOTIFICATIONS_TYPE3_REPLY", replyCheckBox.isChecked());
        }
        if (followCheckBox.isChecked() != followNotification) {
            editor.putBoolean("NOTIFICATIONS_TYPE4_FOLLOW", followCheckBox.isChecked());
        }

        if (autosaveCheckBox.isChecked() != autosaveOnLike) {
            // Autosave is stored as an int, 1 for checked and 0 for unchecked, to match the == 1
            // test in loadSettings.
            editor.putInt("autosave", (autosaveCheckBox.isChecked()) ? 1 : 0);
        }

        if (storyRtlCheckBox.isChecked() != storyRtl) {
            editor.putBoolean("story_rtl", storyRtlCheckBox.isChecked());
            // This extra notice is shown only when the story direction changed.
            PapillonUtils.showLongToast(getApplicationContext(), "برای تغییر حالت نمایش استوری\u200cها یک بار از برنامه خارج و وارد شوید");
        }

        // apply commits the batched edits asynchronously; only the puts made above are included.
        editor.apply();

        PapillonUtils.showLongToast(getApplicationContext(), "تنظیمات ذخیره شد");
        // The screen closes after saving, so the baseline fields never need refreshing.
        finish();
    }

}
