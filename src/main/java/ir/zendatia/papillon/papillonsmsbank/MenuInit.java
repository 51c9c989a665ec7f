/*
 * Binds a side menu inside the given activity's layout: it applies the app font to the menu
 * labels, fills the user header according to login state, and attaches one click handler per menu
 * row. initMenu sets the typeface first, then the clicks. The activity's content view must already
 * hold every referenced id, since each findViewById result is cast or used without a null check.
 * Handlers start activities, show dialogs or delegate to Helper and Market, and updateUserInfos
 * re-runs the header binding so it reflects a changed login.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Help;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.story.create.Ac_Create_Story;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

public class MenuInit {
    /**
     * Host activity, used both for view lookups and as the context of every intent and dialog.
     */
    Activity activity;

    MenuInit(Activity activity) {
        this.activity = activity;
    }

    /**
     * Call once the layout is set. Calling it again just re-sets the same listeners, since
     * setOnClickListener replaces rather than adds.
     */
    void initMenu() {
        applyMenuTypeface();
        setupMenuClicks();
    }

    private void applyMenuTypeface() {
        Typeface tf = Helper.getFontTypeFace(activity);

        ((TextView) activity.findViewById(R.id.tv_sendsms)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.tv_send_story)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.tv_ContactUS)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.tv_Settings)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.tv_about)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.tv_help)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.tv_sendApp)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.tv_comment_on_market)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.tv_favorites)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.tv_announcements)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.menu_tv_user_name)).setTypeface(tf);
        ((TextView) activity.findViewById(R.id.menu_tv_user_mail)).setTypeface(tf);

    }

    private void setupMenuClicks() {
        setupFavoritesClick();
        bindUserArea();
        setupSendAppClick();
        setupMarketCommentClick();
        setupAnnouncementsClick();
        setupSendSmsClick();
        setupSendStoryClick();
        setupContactUsClick();
        setupSettingsClick();
        setupAboutClick();
        setupHelpClick();
    }

    /**
     * Fills the name, contact line and picture from UserFunction and picks the header click
     * target. A guest gets the login prompt; a logged-in user gets the profile screen.
     */
    private void bindUserArea() {
        final TextView tvName = (TextView) activity.findViewById(R.id.menu_tv_user_name);
        final TextView tvMail = (TextView) activity.findViewById(R.id.menu_tv_user_mail);
        final ImageView imgUserPic = (ImageView) activity.findViewById(R.id.menu_img_user_pic);

        try {
            // The stored color is hex digits without '#'. A value that Color.parseColor rejects is
            // ignored, leaving the layout's own background.
            activity.findViewById(R.id.menu_user_area).setBackgroundColor(Color.parseColor('#' + UserFunction.getUserColor(activity)));
        } catch (Exception ignore) {
        }
        if (!UserFunction.isUserLoggedIn(activity)) {
            tvMail.setText("ثبت نام / ورود");
            tvName.setText(UserFunction.getUserDisplayName(activity));
            imgUserPic.setImageResource(R.drawable.guestuser);
            activity.findViewById(R.id.menu_user_area_fr).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginPromptDialog dialog_LogInGegister =
                            new LoginPromptDialog(activity, "", MenuInit.this);

                    if (dialog_LogInGegister.getWindow() != null) {
                        dialog_LogInGegister.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog_LogInGegister.show();
                    }
                }
            });
        } else {
            String mobile = UserFunction.getUserMobile(activity);
            String mail = UserFunction.getUserMail(activity);

            // The literal string "null" counts as missing, so a stored "null" falls through to the
            // mail, then to an empty line.
            if (mobile != null && !mobile.equals("null")) {
                try {
                    // Shows only the part after the first ';', so "a;b" gives "b". A value with no
                    // ';' is shown whole, because indexOf returns -1 and the start becomes 0.
                    tvMail.setText(mobile.substring(mobile.indexOf(";") + 1));
                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                    tvMail.setText("");
                }

            } else if (mail != null && !mail.equals("null")) {
                tvMail.setText(mail);
            } else {
                tvMail.setText("");
            }
            tvName.setText(UserFunction.getUserDisplayName(activity));
            activity.findViewById(R.id.menu_user_area_fr).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Extras are read at tap time, so the profile screen gets current values even
                    // if they changed after binding.
                    Intent intent = new Intent(activity, Ac_UP.class);
                    intent.putExtra("name", UserFunction.getUserDisplayName(activity));
                    intent.putExtra("hid", UserFunction.getUserHID(activity));
                    intent.putExtra("pic_url", UserFunction.getUserPicUrl(activity));
                    intent.putExtra("color", UserFunction.getUserColor(activity));
                    activity.startActivity(intent);

                }
            });
            // The picture loads only for logged-in users; guests keep the static guest image set
            // above.
            ImageLoader.LoadMyProfileImage(activity, imgUserPic);
        }
    }

    /**
     * Re-binding replaces the header's click listener, so after a login or logout the tap target
     * switches along with the shown data.
     */
    public void updateUserInfos() {
        bindUserArea();
    }

    private void setupFavoritesClick() {
        activity.findViewById(R.id.rel_favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Online, guests see the locally stored list and logged-in users the server-side
                // one; offline, both see the local list.
                if (NetUtil.isConnected(activity)) {
                    if (!UserFunction.isUserLoggedIn(activity)) {
                        Intent favIntent = new Intent(activity, Ac_PostList_Liked.class);
                        activity.startActivity(favIntent);
                    } else {
                        Intent favIntent = new Intent(activity, Ac_PostList_LikedOnline.class);
                        activity.startActivity(favIntent);
                    }
                } else {
                    // offline: only the locally saved favorites can be shown
                    if (UserFunction.isUserLoggedIn(activity))
                        PapillonUtils.showLongToast(activity, "نمایش موارد ذخیره شده");

                    Intent favIntent = new Intent(activity, Ac_PostList_Liked.class);
                    activity.startActivity(favIntent);
                }
            }
        });
    }

    private void setupAnnouncementsClick() {
        activity.findViewById(R.id.rel_announcements).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, Ac_Messages.class);
                intent.putExtra("fromMenu", true);
                activity.startActivity(intent);
            }
        });
    }

    private void setupMarketCommentClick() {
        activity.findViewById(R.id.rel_comment_on_market).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens this app's store page, switching to the web store URL if the store app
                // cannot be started.
                Market.openMarketOrFallback(activity, PapillonUtils.APP_PACKAGE, Market.MARKET_APP_URL);
            }
        });
    }

    private void setupSendAppClick() {
        activity.findViewById(R.id.rel_sendApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "پاپیون");
                // The shared text is the web store URL, so recipients can open it without the
                // store app.
                sendIntent.putExtra(Intent.EXTRA_TEXT, Market.MARKET_APP_URL);
                activity.startActivity(Intent.createChooser(sendIntent, "به اشتراک گذاری"));
            }
        });
    }

    private void setupHelpClick() {
        activity.findViewById(R.id.rel_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                D_Help dialog_help = new D_Help(activity);
                dialog_help.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog_help.show();
            }
        });
    }

    private void setupAboutClick() {
        activity.findViewById(R.id.rel_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentAbout = new Intent(activity, About.class);
                activity.startActivity(intentAbout);

            }
        });
    }

    private void setupSettingsClick() {
        activity.findViewById(R.id.rel_Settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentSettings = new Intent(activity, Ac_Settings.class);
                activity.startActivity(intentSettings);
            }
        });
    }

    private void setupContactUsClick() {
        activity.findViewById(R.id.rel_ContactUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from building or launching the support email is swallowed, so the
                // tap does nothing when it fails.
                try {
                    Helper.sendSupportEmail(activity);
                } catch (Exception ex) {
                }
            }
        });
    }

    private void setupSendSmsClick() {
        activity.findViewById(R.id.rel_sendsms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.dialog_sendsms(activity);
            }
        });
    }

    private void setupSendStoryClick() {
        activity.findViewById(R.id.rel_send_story).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Story creation needs a connection, then a login, then the remote switch, checked
                // in that order.
                if (NetUtil.isConnected_ShowToast(activity)) {
                    if (UserFunction.isUserLoggedIn(activity)) {
                        // A missing s_ss key defaults to 1, so story sending stays enabled until
                        // some other value is stored.
                        SharedPreferences sp_UI = PapillonUtils.getSharedPreferences_UI_Properties(activity);
                        // "s_ss" switches story sending on (1) or off
                        if (sp_UI.getInt("s_ss", 1) == 1) {
                            Intent storyIntent = new Intent(activity, Ac_Create_Story.class);
                            activity.startActivity(storyIntent);
                        } else PapillonUtils.showLongToast(activity, "ارسال استوری در حال حاضر غیرفعال می باشد، لطفا بعدا امتحان کنید.");
                    } else {
                        // Guests get the login prompt with an explanatory message instead of the
                        // story editor. The prompt is shown only when its window exists, so the
                        // transparent background can be applied first.
                        LoginPromptDialog dialog_LR =
                                new LoginPromptDialog(activity, "برای ارسال استوری باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.");

                        if (dialog_LR.getWindow() != null) {
                            dialog_LR.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog_LR.show();
                        }
                    }
                }
            }
        });
    }
}
