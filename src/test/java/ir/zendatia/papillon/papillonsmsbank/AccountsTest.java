/*
 * Tests the app's account flows end to end against the StandInServer backend under Robolectric:
 * registering by mobile or email, logging in, recovering a password, viewing and editing profiles,
 * follows, comment blocks, reports, pictures, logout, guest search and resending a code. Each test
 * drives real screens and dialogs through the private helpers. They open the main page, follow the
 * activities the app starts, click views and catch the dialogs a click shows. The test then checks
 * both what the screens show and what the backend recorded. AppRun.waitFor and AppRun.run let
 * background work finish between steps.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_ConfirmMobile;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Long_Message;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Message;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_NotConfirmed;
import ir.zendatia.papillon.papillonsmsbank.util.D_AllowedComments;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private StandInServer server;
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppRun.
     */
    private final AppRun app = new AppRun();

    @Before
    public void startServer() {
        // each test begins from the seed: users, follows and likes of other tests are gone
        StandInServer.start().stop();
        // Only the second started server is kept. The first is stopped at once so that the kept
        // one begins from the seed, as the comment above says.
        server = StandInServer.start();
    }

    /** The main page once its first-run dialogs have shown. */
    private Ac_MP mainPage() throws Exception {
        // Waits for the first-run D_Long_Message to show. Later dialogFrom calls then count
        // dialogs from a point after it, and it cannot appear in the middle of a test step.
        Ac_MP mp = app.mainPage();
        AppRun.waitFor(() -> showing(D_Long_Message.class) != null);
        return mp;
    }

    /** Starts the activities the app asks for until one of this type runs. */
    private <T extends Activity> T follow(Class<T> type) throws Exception {
        // Gives the app up to 20 seconds to reach a screen of the wanted type. The assertion
        // message names the screen that was reached instead, which helps when a different one
        // opened.
        Activity reached = app.follow(type::isInstance, 20000);
        assertTrue("reached " + reached, type.isInstance(reached));
        // Lets the new screen run its first work before the caller touches it.
        AppRun.run(300);
        return type.cast(reached);
    }

    /** Signs a user in as a login would leave them. */
    private void signIn(String hid, String name) {
        // The same token goes to the backend and into the stored login. The app's requests as this
        // user then match a session the server knows, without going through the login dialogs.
        server.backend.signIn(hid, "token-" + hid);
        UserFunction.loginUser(Robolectric.buildActivity(Activity.class).setup().get(), name, null, null, null, hid, "token-" + hid, "-1", "4175A6");
    }

    /** The signed-in user's own profile, opened from the drawer and loaded. */
    private Ac_UP ownProfile(Ac_MP mp) throws Exception {
        mp.findViewById(R.id.menu_user_area_fr).performClick();
        // Waits until the profile's loading view is gone, so its counts and posts are already
        // filled in.
        return loaded(follow(Ac_UP.class));
    }

    private static <T extends Activity> T loaded(T screen) throws Exception {
        // Waits until the loading indicator is gone, which the tests treat as the screen's data
        // having arrived.
        AppRun.waitFor(() -> screen.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        return screen;
    }

    /** The view of the given id in the row of a list whose name is shown. */
    private static View inRow(Activity screen, String name, int id) throws Exception {
        // The row is searched again after the wait because the lambda's result is not kept. The
        // list must still show the name at that moment.
        AppRun.waitFor(() -> row(screen.getWindow().getDecorView(), name) != null);
        return row(screen.getWindow().getDecorView(), name).findViewById(id);
    }

    private static View row(View view, String name) {
        // A view counts as a row only when its direct parent is a RecyclerView and it shows the
        // name. The search goes depth first and returns the first match, or null when no row
        // matches.
        if (view.getParent() instanceof android.support.v7.widget.RecyclerView && AppRun.shows(view, name)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens an item of the own profile's edit menu and returns the dialog it shows. */
    private static Dialog edit(Ac_UP own, int item) throws Exception {
        // Two clicks are needed: the profile button opens the edit menu dialog, and the chosen
        // item in that menu opens the edit dialog that is returned.
        return dialogFrom(dialogFrom(own.findViewById(R.id.fab_profile)).findViewById(item));
    }

    /** Opens the profile's menu and clicks one of its items. */
    private static void menuItem(Ac_UP profile, int id) throws Exception {
        profile.findViewById(R.id.fr_acbar_more).performClick();
        // The menu opens as a popup window, not a dialog, so its item is found through the latest
        // popup the application shadow recorded.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        AppRun.run(100);
    }

    /** Clicks a view of a screen or dialog and returns the dialog the click shows. */
    private static Dialog dialogFrom(View view) throws Exception {
        // Takes the dialog shown at the old count as an index, which is the first one the click
        // opened. If the click shows no dialog, the get throws and the test fails there.
        int before = ShadowDialog.getShownDialogs().size();
        view.performClick();
        Dialog shown = ShadowDialog.getShownDialogs().get(before);
        AppRun.run(100);
        assertTrue(shown.isShowing());
        return shown;
    }

    /** The dialog of this type shown last, if it still shows (an ad may show over it). */
    private static <T extends Dialog> T showing(Class<T> type) {
        T found = null;
        // Keeps the last matching dialog in show order, so an older dismissed one of the same type
        // does not hide a newer one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (type.isInstance(dialog)) found = type.cast(dialog);
        return found != null && found.isShowing() ? found : null;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void yes() throws Exception {
        // Presses the positive button of the latest AlertDialog that still shows. When none shows,
        // showing returns null and this line throws.
        showing(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
    }

    @Test
    public void aGuestRegistersByMobileWithTheCodeTheServerSent() throws Exception {
        Ac_MP mp = mainPage();
        // The drawer's user area opens a login or register chooser, and its register item opens
        // the registration dialog.
        Dialog register = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_reg));
        Dialog countries = dialogFrom(register.findViewById(R.id.tv_country_code));
        // The country list loads before it becomes visible, so searching earlier could filter an
        // empty list.
        AppRun.waitFor(() -> countries.findViewById(R.id.rel_country).getVisibility() == View.VISIBLE);
        type(countries, R.id.search_et_term, "united k");
        ListView list = (ListView) countries.findViewById(R.id.listview);
        // After filtering, row 0 is clicked through the adapter, and the test expects it to set
        // the code to GB +44.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("GB +44", text(register.getWindow().getDecorView(), R.id.tv_country_code));

        type(register, R.id.reg_et_name, "نگار");
        type(register, R.id.reg_et_username, "negar");
        type(register, R.id.reg_et_password, "negar123");
        // The number is typed with a leading 0. The stored key later is 44;7700900123, so the zero
        // is dropped and the country code is put first with a semicolon.
        type(register, R.id.reg_et_phone, "07700900123");
        ((CheckBox) register.findViewById(R.id.checkBox1)).setChecked(true);
        register.findViewById(R.id.reg_tv_register).performClick();
        AppRun.run(100);
        // Confirms the alert the register click shows before any code is sent.
        yes();
        AppRun.waitFor(() -> server.backend.sent.containsKey("44;7700900123"));
        // Waits for the dialog's verify step to show its prompt, which means the code request has
        // been answered.
        AppRun.waitFor(() -> text(register.getWindow().getDecorView(), R.id.tv_verify_error).startsWith("کد فعال سازی"));

        // Types the exact code the backend recorded as sent to that number.
        type(register, R.id.et_verify_code, server.backend.sent.get("44;7700900123"));
        register.findViewById(R.id.tv_check_code).performClick();
        AppRun.waitFor(() -> showing(D_Message.class) != null);
        assertFalse(register.isShowing());
        // After a mobile sign-up, the drawer's mail line shows the mobile number without its
        // country code.
        assertEquals("نگار", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_name));
        assertEquals("7700900123", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_mail));
        assertTrue(UserFunction.isUserLoggedIn(mp));
        assertEquals("44;7700900123", UserFunction.getUserMobile(mp));
    }

    @Test
    public void aGuestRegistersByEmailIsSignedInAtOnceAndAskedToConfirmTheMail() throws Exception {
        Ac_MP mp = mainPage();
        Dialog register = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_reg));
        // Switches the dialog to the email form; without this the mobile field would be checked
        // instead.
        register.findViewById(R.id.type_email).performClick();
        type(register, R.id.reg_et_name, "کاوه");
        type(register, R.id.reg_et_username, "kaveh");
        type(register, R.id.reg_et_password, "kaveh123");
        type(register, R.id.reg_et_email, "kaveh@mail.example");
        ((CheckBox) register.findViewById(R.id.checkBox1)).setChecked(true);
        register.findViewById(R.id.reg_tv_register).performClick();
        // Unlike the mobile flow, no code step comes first: the message dialog shows as soon as
        // registration succeeds, and the user is already signed in.
        AppRun.waitFor(() -> showing(D_Message.class) != null);
        assertEquals("kaveh@mail.example", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_mail));
        // The link is kept so that the resend below can be detected by a changed value under the
        // same address.
        String link = server.backend.sent.get("kaveh@mail.example");
        assertNotNull(link);

        // the own profile, as the drawer opens it, asks to confirm the mail and sends it again
        mp.findViewById(R.id.menu_user_area_fr).performClick();
        follow(Ac_UP.class);
        AppRun.waitFor(() -> showing(D_NotConfirmed.class) != null);
        Dialog prompt = showing(D_NotConfirmed.class);
        assertTrue(text(prompt.getWindow().getDecorView(), R.id.tv_message).contains("kaveh@mail.example"));
        prompt.findViewById(R.id.tv_sendagain).performClick();
        // Resending replaces what the backend recorded for the address, so a different value
        // proves a new mail was sent.
        AppRun.waitFor(() -> !link.equals(server.backend.sent.get("kaveh@mail.example")));
        AppRun.waitFor(() -> !prompt.isShowing() && showing(D_Message.class) != null);
    }

    @Test
    public void aUserLogsInByMobileAndGetsTheirFollowingsLikesAndPushIdSynced() throws Exception {
        // A like by u1002 on post 117 is seeded before login, so it can only reach the device by
        // the sync that follows the login.
        server.backend.like("u1002", "117");
        Ac_MP mp = mainPage();
        // The push id must be stored before logging in, because the test expects the login itself
        // to send it to the server.
        PapillonUtils.getSharedPreferences_UI_Properties(mp).edit().putString("fcm_savedRegistrationId", "fcm-of-this-phone").commit();
        Dialog login = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_log));
        // Logs in with a number written with a leading 0, which the drawer below shows without it.
        type(login, R.id.login_et_phone, "09120000002");
        type(login, R.id.login_et_password, "ali12345");
        login.findViewById(R.id.lr_tv_log).performClick();
        AppRun.waitFor(() -> !login.isShowing());

        assertEquals("علی", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_name));
        assertEquals("9120000002", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_mail));
        ContentDbHelper followings = new ContentDbHelper(mp);
        LikesPostsDbHelper likes = new LikesPostsDbHelper(mp);
        // Followings and likes arrive after the login dialog closes, so both are polled together.
        // The check on u1003 then shows that only the server's follows were copied.
        AppRun.waitFor(() -> followings.followings_IsFollowing("u1001") && likes.isLiked("117"));
        assertFalse(followings.followings_IsFollowing("u1003"));
        followings.close();
        likes.close();
        AppRun.waitFor(() -> "fcm-of-this-phone".equals(server.backend.field("u1002", "fcm_regid")));
    }

    @Test
    public void registrationAndLoginCheckTheirFieldsAndShowTheServersRefusals() throws Exception {
        Ac_MP mp = mainPage();
        Dialog register = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_reg));
        // Each row gives the field to fill, its value and the error expected on the next click.
        // Fields are kept between clicks, so every click fails on the next unmet check in the
        // order terms, name, password, username present, username too short (re), username too
        // long (21 characters) and then mobile.
        String[][] steps = {
                {null, null, "قوانین پذیرفته نشده است"},
                {"terms", null, "لطفا نام خود را وارد کنید"},
                {"name", "رضا", "لطفا رمز خود را وارد کنید"},
                {"password", "reza1234", "لطفا نام کاربری را وارد نمایید"},
                {"username", "re", "نام کاربری باید بیشتر از ۲ حرف باشد"},
                {"username", "reza_the_very_long_nm", "نام کاربری طولانی است."},
                {"username", "sara", "لطفا شماره موبایل خود را وارد کنید"}};
        for (String[] step : steps) {
            if ("terms".equals(step[0])) ((CheckBox) register.findViewById(R.id.checkBox1)).setChecked(true);
            if ("name".equals(step[0])) type(register, R.id.reg_et_name, step[1]);
            if ("password".equals(step[0])) type(register, R.id.reg_et_password, step[1]);
            if ("username".equals(step[0])) type(register, R.id.reg_et_username, step[1]);
            register.findViewById(R.id.reg_tv_register).performClick();
            // The error is read right after the click with no wait, so these checks run during the
            // click itself.
            assertEquals(step[2], text(register.getWindow().getDecorView(), R.id.reg_tv_error));
        }
        // With all local checks passed, the request reaches the server, which refuses the username
        // seeded as taken.
        type(register, R.id.reg_et_phone, "9120000009");
        register.findViewById(R.id.reg_tv_register).performClick();
        AppRun.run(100);
        yes();
        // The register button shows again once the refused request is done; the error is read only
        // after that.
        AppRun.waitFor(() -> register.findViewById(R.id.reg_tv_register).getVisibility() == View.VISIBLE);
        assertEquals("این نام کاربری قبلا انتخاب شده است.", text(register.getWindow().getDecorView(), R.id.reg_tv_error));
        register.findViewById(R.id.type_email).performClick();
        // An address with no domain after the @ is refused by the email form before anything is
        // sent.
        type(register, R.id.reg_et_email, "reza@mail");
        register.findViewById(R.id.reg_tv_register).performClick();
        assertEquals("لطفا ایمیل خود را صحیح وارد کنید", text(register.getWindow().getDecorView(), R.id.reg_tv_error));
        register.dismiss();

        Dialog login = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_log));
        // Login checks empty fields in order: first the mobile, then the password.
        login.findViewById(R.id.lr_tv_log).performClick();
        assertEquals("لطفا شماره موبایل خود را وارد کنید", text(login.getWindow().getDecorView(), R.id.login_tv_error));
        type(login, R.id.login_et_phone, "9120000001");
        login.findViewById(R.id.lr_tv_log).performClick();
        assertEquals("لطفا رمز عبور خود را وارد کنید", text(login.getWindow().getDecorView(), R.id.login_tv_error));
        type(login, R.id.login_et_password, "wrong-password");
        login.findViewById(R.id.lr_tv_log).performClick();
        // A wrong password does reach the server, so the test waits for the button to show again
        // before reading the refusal.
        AppRun.waitFor(() -> login.findViewById(R.id.lr_tv_log).getVisibility() == View.VISIBLE);
        assertEquals("شماره موبایل یا رمز عبور اشتباه است.", text(login.getWindow().getDecorView(), R.id.login_tv_error));
        assertFalse(UserFunction.isUserLoggedIn(mp));
    }

    @Test
    public void aForgottenPasswordIsReplacedByOneTheServerSendsAndThatLogsIn() throws Exception {
        // A user with only an email and no mobile is added, so the recovery runs by email.
        server.backend.addUser("پرستو", "parastoo", "parastoo1", null, "parastoo@mail.example");
        Ac_MP mp = mainPage();
        Dialog login = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_log));
        Dialog forgot = dialogFrom(login.findViewById(R.id.l_tv_lostpass));
        forgot.findViewById(R.id.type_email).performClick();
        type(forgot, R.id.lp_email, "parastoo@mail.example");
        forgot.findViewById(R.id.lp_lostpass).performClick();
        // The dialog's message line changes when the server has sent the new password.
        AppRun.waitFor(() -> text(forgot.getWindow().getDecorView(), R.id.lp_eps).equals("رمز عبور جدید برای شما ارسال شد."));

        Dialog again = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_log));
        again.findViewById(R.id.type_email).performClick();
        type(again, R.id.login_et_email, "parastoo@mail.example");
        // Logs in with the password the backend recorded as sent, so the test only passes if that
        // new password is accepted.
        type(again, R.id.login_et_password, server.backend.sent.get("parastoo@mail.example"));
        again.findViewById(R.id.lr_tv_log).performClick();
        AppRun.waitFor(() -> !again.isShowing());
        assertEquals("پرستو", UserFunction.getUserDisplayName(mp));
        assertEquals("parastoo@mail.example", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_mail));
    }

    @Test
    public void anotherUsersProfileShowsTheirCountsBioColourAndPosts() throws Exception {
        // Signs in as u1003, whose followings list contains u1001, so that profile can be reached
        // from the list.
        signIn("u1003", "مریم");
        Ac_MP mp = mainPage();
        Ac_UP own = ownProfile(mp);
        own.findViewById(R.id.profile_ll_followings).performClick();
        Ac_UserList followings = follow(Ac_UserList.class);
        inRow(followings, "سارا", R.id.profile_tv_name).performClick();
        Ac_UP sara = loaded(follow(Ac_UP.class));

        AppRun.waitToShow(sara, "عاشق پیامک های کوتاه");
        assertEquals("سارا", text(sara.getWindow().getDecorView(), R.id.profile_tv_name));
        // Counts are shown in Persian digits; here u1001 has 2 followers, 1 following and 4 posts.
        assertEquals("۲", text(sara.getWindow().getDecorView(), R.id.profile_tv_followers_num));
        assertEquals("۱", text(sara.getWindow().getDecorView(), R.id.profile_tv_followings_num));
        assertEquals("۴", text(sara.getWindow().getDecorView(), R.id.profile_tv_posts_num));
        // The header takes the user's colour as a ColorDrawable background.
        assertEquals(android.graphics.Color.parseColor("#27ae60"),
                ((android.graphics.drawable.ColorDrawable) sara.findViewById(R.id.profile_header).getBackground()).getColor());
        AppRun.waitToShow(sara, "دوستی یعنی همین که هستی.");
        // Confirms the posts came from the request for page 0 of u1001's posts.
        assertTrue(server.requests.contains("GET api.backend.example/410/post/user/u1001/0"));

        // the profile link opens the same profile, by hid or username
        Intent share = AppRun.intentFrom(sara, R.id.fr_acbar_share);
        // Putting the username in the link in place of the hid shows that both forms resolve to
        // Ac_UP and load the same profile.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).replace("u1001", "sara")));
        assertEquals(Ac_UP.class.getName(), mp.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Ac_UP linked = loaded(Robolectric.buildActivity(Ac_UP.class, link).setup().get());
        AppRun.waitToShow(linked, "عاشق پیامک های کوتاه");
    }

    @Test
    public void followsFromAProfileOrAListRowKeepTheFollowingsTableInStepWithTheServer() throws Exception {
        signIn("u1003", "مریم");
        Ac_MP mp = mainPage();
        ContentDbHelper followings = new ContentDbHelper(mp);
        // The local followings table is emptied first, so only the list opened below can fill it
        // again.
        followings.followings_deleteAll();
        Ac_UP own = ownProfile(mp);
        // one's own followings list fills the table again
        own.findViewById(R.id.profile_ll_followings).performClick();
        Ac_UserList list = follow(Ac_UserList.class);
        inRow(list, "سارا", R.id.profile_tv_name).performClick();
        // Checked right after the row click with no wait, so opening one's own followings list had
        // already filled the table.
        assertTrue(followings.followings_IsFollowing("u1001"));
        Ac_UP sara = loaded(follow(Ac_UP.class));

        // The profile button's image comes from the followed drawable while the table says u1001
        // is followed.
        assertEquals(R.drawable.followed, shadowOf(((android.widget.ImageView) sara.findViewById(R.id.fab_profile)).getDrawable()).getCreatedFromResId());
        // On a followed profile the button unfollows, and the test expects both the table and the
        // server to drop the follow.
        sara.findViewById(R.id.fab_profile).performClick();
        AppRun.waitFor(() -> !followings.followings_IsFollowing("u1001"));
        assertFalse(server.backend.follows("u1003", "u1001"));
        menuItem(sara, R.id.tv_follow);
        AppRun.waitFor(() -> followings.followings_IsFollowing("u1001") && server.backend.follows("u1003", "u1001"));

        sara.findViewById(R.id.profile_ll_followers).performClick();
        Ac_UserList followers = follow(Ac_UserList.class);
        // The signed-in user's own row in the followers list hides its follow control.
        assertEquals(View.GONE, inRow(followers, "مریم", R.id.profile_follow_me).getVisibility());
        TextView toggle = (TextView) inRow(followers, "علی", R.id.profile_tv_followme);
        assertEquals("دنبال کن", toggle.getText().toString());
        // Each tap flips the follow. The label, the local table and the server must agree after
        // both the follow and the unfollow.
        toggle.performClick();
        AppRun.waitFor(() -> toggle.getText().toString().equals("دنبال می کنم"));
        assertTrue(followings.followings_IsFollowing("u1002") && server.backend.follows("u1003", "u1002"));
        toggle.performClick();
        AppRun.waitFor(() -> toggle.getText().toString().equals("دنبال کن"));
        assertFalse(followings.followings_IsFollowing("u1002") || server.backend.follows("u1003", "u1002"));

        // a profile corrects a follow the table holds but the server does not
        followings.followings_insertByHid("u1002");
        inRow(followers, "علی", R.id.profile_tv_name).performClick();
        loaded(follow(Ac_UP.class));
        assertFalse(followings.followings_IsFollowing("u1002"));
        followings.close();
    }

    @Test
    public void commentsAreBlockedAndUnblockedFromAProfileAndTheBlockedListAndAUserIsReported() throws Exception {
        signIn("u1003", "مریم");
        Ac_MP mp = mainPage();
        Ac_UP own = ownProfile(mp);
        own.findViewById(R.id.profile_ll_followings).performClick();
        inRow(follow(Ac_UserList.class), "سارا", R.id.profile_tv_name).performClick();
        Ac_UP sara = loaded(follow(Ac_UP.class));
        // Blocking is picked from the profile's popup menu; success is shown only as a toast.
        menuItem(sara, R.id.tv_block_comments);
        AppRun.waitFor(() -> "نظرات سارا بلاک شد.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.backend.blocksComments("u1003", "u1001"));
        sara.findViewById(R.id.fr_acbar_more).performClick();
        // After the block, the same menu item offers to unblock instead.
        assertEquals("آنبلاک کردن نظرات", text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.tv_block_comments));
        menuItem(sara, R.id.tv_report);
        yes();
        // The report is only queued on the device as a comma-ended list of hids; no server call is
        // checked.
        assertEquals("u1001,", Helper.getSharedPreferences_Reports_Users(mp).getString("toReportHids", ""));

        // On one's own profile the same menu item opens the list of blocked users rather than
        // blocking.
        menuItem(own, R.id.tv_block_comments);
        Ac_UserList blocked = follow(Ac_UserList.class);
        TextView toggle = (TextView) inRow(blocked, "سارا", R.id.profile_tv_followme);
        assertEquals("آنبلاک کن", toggle.getText().toString());
        toggle.performClick();
        AppRun.waitFor(() -> toggle.getText().toString().equals("بلاک کن"));
        assertFalse(server.backend.blocksComments("u1003", "u1001"));
    }

    @Test
    public void ownProfileSendsThePushIdSetsWhoMayCommentAndAPostsLikersAreListed() throws Exception {
        // Post 210 gets one like from a user and one from a guest; the likers list shows the user
        // by name and counts the guest.
        server.backend.like("u1002", "210");
        server.backend.like("guest", "210");
        signIn("u1003", "مریم");
        Ac_MP mp = mainPage();
        PapillonUtils.getSharedPreferences_UI_Properties(mp).edit().putString("fcm_savedRegistrationId", "fcm-of-maryam").commit();
        Ac_UP own = ownProfile(mp);
        // Opening one's own profile sends the stored push id to the server, with no login step
        // here.
        AppRun.waitFor(() -> "fcm-of-maryam".equals(server.backend.field("u1003", "fcm_regid")));
        menuItem(own, R.id.tv_allowed_comments);
        Dialog allowed = showing(D_AllowedComments.class);
        // Choosing the third option sets allowed_comments to 3 on the server.
        allowed.findViewById(R.id.rel_allowed3).performClick();
        allowed.findViewById(R.id.tv_positive).performClick();
        AppRun.waitFor(() -> "تنظیمات نظرات ذخیره شد.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", server.backend.field("u1003", "allowed_comments"));
        menuItem(own, R.id.tv_allowed_comments);
        // Reopening the dialog shows the saved choice.
        assertTrue(((android.widget.RadioButton) showing(D_AllowedComments.class).findViewById(R.id.radio_allowed3)).isChecked());

        own.findViewById(R.id.profile_ll_followings).performClick();
        inRow(follow(Ac_UserList.class), "سارا", R.id.profile_tv_name).performClick();
        Ac_UP sara = loaded(follow(Ac_UP.class));
        // Tapping a post's like count opens the list of its likers.
        inRow(sara, "دوستی یعنی همین که هستی.", R.id.tv_like_num).performClick();
        Ac_UserList likers = loaded(follow(Ac_UserList.class));
        AppRun.waitToShow(likers, "علی");
        AppRun.waitToShow(likers, "۱ لایک توسط کاربران مهمان ثبت شده است");
    }

    @Test
    public void anEmailAskedForByTheOwnProfileAndNameUsernameAndBioEditsReachTheServer() throws Exception {
        // A user with a mobile but no email is added, so opening their own profile asks them to
        // confirm an email.
        String hid = server.backend.addUser("بهار", "bahar", "bahar123", "98;9120000071", null);
        signIn(hid, "بهار");
        Ac_MP mp = mainPage();
        Ac_UP own = ownProfile(mp);
        AppRun.waitFor(() -> showing(D_NotConfirmed.class) != null);
        // The prompt's change item opens an edit dialog for the address, which is set and then
        // mailed.
        Dialog email = dialogFrom(showing(D_NotConfirmed.class).findViewById(R.id.tv_change));
        type(email, R.id.et_tochange, "bahar@mail.example");
        email.findViewById(R.id.tv_positive).performClick();
        AppRun.waitFor(() -> showing(D_Message.class) != null);
        assertEquals("bahar@mail.example", UserFunction.getUserMail(mp));
        assertEquals("bahar@mail.example", server.backend.field(hid, "email"));
        assertNotNull(server.backend.sent.get("bahar@mail.example"));

        Dialog name = edit(own, R.id.change_name);
        type(name, R.id.et_tochange, "بهار نو");
        name.findViewById(R.id.tv_positive).performClick();
        AppRun.waitFor(() -> !name.isShowing());
        assertEquals("بهار نو", text(own.getWindow().getDecorView(), R.id.profile_tv_name));
        assertEquals("بهار نو", server.backend.field(hid, "name"));

        Dialog username = edit(own, R.id.change_username);
        type(username, R.id.et_tochange, "sara");
        username.findViewById(R.id.tv_positive).performClick();
        // A username the server reports as taken leaves the dialog open and shows the refusal as a
        // toast.
        AppRun.waitFor(() -> "این نام کاربری قبلا انتخاب شده است.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(username.isShowing());
        type(username, R.id.et_tochange, "bahar_b");
        username.findViewById(R.id.tv_positive).performClick();
        AppRun.waitFor(() -> !username.isShowing());
        assertEquals("bahar_b", server.backend.field(hid, "username"));
        assertEquals("bahar_b", UserFunction.getUser_UserName(mp));

        Dialog bio = edit(own, R.id.change_bio);
        type(bio, R.id.et_tochange, "گل های بهاری");
        bio.findViewById(R.id.tv_positive).performClick();
        // The bio has no field of its own to read, so the test waits for its text to show anywhere
        // on the profile.
        AppRun.waitToShow(own, "گل های بهاری");
        assertEquals("گل های بهاری", server.backend.field(hid, "bio"));
    }

    @Test
    public void changingPasswordColourAndMobileChangesThemOnTheServer() throws Exception {
        String hid = server.backend.addUser("بردیا", "bardia", "bardia12", "98;9120000072", "bardia@mail.example");
        signIn(hid, "بردیا");
        Ac_MP mp = mainPage();
        Ac_UP own = ownProfile(mp);
        // The hash is read before the change, so the change can be proven without knowing how it
        // is computed.
        String oldHash = server.backend.field(hid, "password_hash");
        Dialog password = edit(own, R.id.change_password);
        type(password, R.id.et_oldpass, "not-mine");
        type(password, R.id.et_newpass, "bardia34");
        password.findViewById(R.id.tv_positive).performClick();
        // A wrong current password is refused with a toast and the dialog stays open, so the new
        // password typed earlier is still there for the retry.
        AppRun.waitFor(() -> "رمز عبور فعلی اشتباه است.".equals(ShadowToast.getTextOfLatestToast()));
        type(password, R.id.et_oldpass, "bardia12");
        password.findViewById(R.id.tv_positive).performClick();
        AppRun.waitFor(() -> !password.isShowing());
        assertNotEquals(oldHash, server.backend.field(hid, "password_hash"));

        Dialog colours = edit(own, R.id.change_color);
        // Picking a colour changes the header at once, before the choice is saved.
        colours.findViewById(R.id.color_3).performClick();
        assertEquals(android.graphics.Color.parseColor("#3498db"),
                ((android.graphics.drawable.ColorDrawable) own.findViewById(R.id.profile_header).getBackground()).getColor());
        colours.findViewById(R.id.tv_positive).performClick();
        // The colour is stored without a leading #, both locally and on the server.
        AppRun.waitFor(() -> "3498db".equals(UserFunction.getUserColor(mp)));
        assertEquals("3498db", server.backend.field(hid, "color"));

        Dialog mobile = edit(own, R.id.change_mobile);
        type(mobile, R.id.reg_et_phone, "9120000073");
        mobile.findViewById(R.id.tv_positive).performClick();
        // A new mobile needs a code confirmation before it is saved.
        AppRun.waitFor(() -> showing(D_ConfirmMobile.class) != null);
        Dialog confirm = showing(D_ConfirmMobile.class);
        // The number typed without a country code is saved under 98, the default country code.
        type(confirm, R.id.et_verify_code, server.backend.sent.get("98;9120000073"));
        confirm.findViewById(R.id.tv_check_code).performClick();
        AppRun.waitFor(() -> !confirm.isShowing());
        assertEquals("98;9120000073", UserFunction.getUserMobile(mp));
        assertEquals("98;9120000073", server.backend.field(hid, "mobile"));
    }

    @Test
    public void aNewProfilePictureIsUploadedServedBackAndShownOnTheProfile() throws Exception {
        String hid = server.backend.addUser("نیما", "nima", "nima1234", "98;9120000074", "nima@mail.example");
        signIn(hid, "نیما");
        Ac_MP mp = mainPage();
        // Registers a gallery activity that answers GET_CONTENT for images, so the picker intent
        // the upload screen starts can resolve.
        ComponentName gallery = new ComponentName("gallery.app", "gallery.app.Pick");
        shadowOf(mp.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter images = new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*");
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(mp.getPackageManager()).addIntentFilterForActivity(gallery, images);
        File picked = new File(mp.getCacheDir(), "picked.png");
        // An 800 by 600 PNG is written to the cache, and its file URI is returned as the picked
        // image.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Ac_UP own = ownProfile(mp);
        dialogFrom(own.findViewById(R.id.fab_profile)).findViewById(R.id.change_picture).performClick();
        Ac_UploadUserPicture upload = follow(Ac_UploadUserPicture.class);
        Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
        // The upload screen starts a chooser, so the action is read from the GET_CONTENT intent
        // inside it.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppRun.waitFor(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        // The stored picture URL ends in the hid with .jpg and a ?1 query.
        assertEquals("http://uploads.example/users/profile_pics/" + hid + ".jpg?1", UserFunction.getUserPicUrl(mp));
        assertEquals(UserFunction.getUserPicUrl(mp), server.backend.field(hid, "pic_url"));

        // Sends the upload's result back to the profile, which should then load the new picture
        // from the server.
        shadowOf(own).receiveResult(upload.getIntent(), Activity.RESULT_OK, null);
        AppRun.waitFor(() -> server.requests.contains("GET uploads.example/users/profile_pics/" + hid + ".jpg"));
    }

    @Test
    public void loggingOutClearsTheUserTheirFollowingsAndLikesAndThePushId() throws Exception {
        signIn("u1002", "علی");
        Ac_MP mp = mainPage();
        ContentDbHelper followings = new ContentDbHelper(mp);
        // The table and likes entries are added locally, so the checks below show what logout
        // clears on the device itself.
        followings.followings_insertByHid("u1001");
        LikesPostsDbHelper likes = new LikesPostsDbHelper(mp);
        likes.LikeOrUnlike("117", 1, 1);
        Ac_UP own = ownProfile(mp);
        dialogFrom(own.findViewById(R.id.fab_profile)).findViewById(R.id.logout).performClick();
        yes();
        assertTrue(own.isFinishing());
        assertFalse(UserFunction.isUserLoggedIn(mp));
        // Logout puts back the guest values: -1 for hid and token, and the guest display name.
        assertEquals("-1", UserFunction.getUserHID(mp));
        assertEquals("-1", UserFunction.getUserToken(mp));
        assertEquals("کاربر مهمان", UserFunction.getUserDisplayName(mp));
        assertFalse(followings.followings_IsFollowing("u1001"));
        assertFalse(likes.isLiked("117"));
        followings.close();
        likes.close();
        // The push id on the server is reset to -1 for the user who logged out.
        AppRun.waitFor(() -> "-1".equals(server.backend.field("u1002", "fcm_regid")));
    }

    @Test
    public void aGuestFindsUsersBySearchAndIsAskedToSignInToFollowOrMayGoOnAsGuest() throws Exception {
        Ac_MP mp = mainPage();
        dialogFrom(mp.findViewById(R.id.rel_acbar_search)).findViewById(R.id.tv_gallery).performClick();
        Ac_SearchOnline search = follow(Ac_SearchOnline.class);
        // Before any search the online search lists users already, including one that must drop
        // out after the search.
        AppRun.waitToShow(search, "سارا");
        ((TextView) search.findViewById(R.id.search_et_term)).setText("ali");
        search.findViewById(R.id.rel_search).performClick();
        AppRun.waitFor(() -> !AppRun.shows(search.getWindow().getDecorView(), "سارا"));
        // Shows that the term was sent as part of the user search request, asking for page 0.
        assertTrue(server.requests.contains("GET api.messages.example/410/user/search/ali/0"));
        // As a guest, the follow control opens a LoginPromptDialog instead of following.
        Dialog signIn = dialogFrom(inRow(search, "علی", R.id.profile_tv_followme));
        assertTrue(signIn instanceof LoginPromptDialog);
        signIn.findViewById(R.id.lr_tv_guest).performClick();
        assertFalse(signIn.isShowing());
    }

    @Test
    public void aCodeIsSentAgainOnlyOnceTheCountdownEndsAndOnlyTheLastOneCounts() throws Exception {
        // A 3-second retry wait lets the countdown end within the test.
        server.backend.retrySeconds = 3;
        try {
            Ac_MP mp = mainPage();
            Dialog register = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_reg));
            type(register, R.id.reg_et_name, "سینا");
            type(register, R.id.reg_et_username, "sina");
            type(register, R.id.reg_et_password, "sina1234");
            type(register, R.id.reg_et_phone, "9120000075");
            ((CheckBox) register.findViewById(R.id.checkBox1)).setChecked(true);
            register.findViewById(R.id.reg_tv_register).performClick();
            AppRun.run(100);
            yes();
            TextView resend = (TextView) register.findViewById(R.id.tv_verify_retry);
            // The countdown shows minutes and seconds in Persian digits between 0:0 and 0:3.
            AppRun.waitFor(() -> resend.getText().toString().matches("ارسال مجدد \\(۰:[۰-۳]\\)"));
            String first = server.backend.sent.get("98;9120000075");
            // A tap during the countdown must not send the resend request.
            resend.performClick();
            AppRun.run(300);
            assertFalse(server.requests.contains("POST api.service.example/410/auth/resend-code"));

            AppRun.waitFor(() -> resend.getText().toString().equals("ارسال مجدد"));
            resend.performClick();
            AppRun.waitFor(() -> !first.equals(server.backend.sent.get("98;9120000075")));
            AppRun.waitFor(() -> resend.getText().toString().startsWith("ارسال مجدد ("));
            // Types the first code after a new one was sent; only the latest code is accepted.
            type(register, R.id.et_verify_code, first);
            register.findViewById(R.id.tv_check_code).performClick();
            AppRun.waitFor(() -> text(register.getWindow().getDecorView(), R.id.tv_verify_error).equals("کد وارد شده صحیح نیست."));
            assertTrue(register.isShowing());

            // the server still wants to wait: the refusal shows and the button may be tapped again
            AppRun.waitFor(() -> resend.getText().toString().equals("ارسال مجدد"));
            // With the retry wait set to 120, the server refuses this resend. The refusal shows in
            // the error line, and the button stays usable.
            server.backend.retrySeconds = 120;
            resend.performClick();
            AppRun.waitFor(() -> text(register.getWindow().getDecorView(), R.id.tv_verify_error).startsWith("لطفا"));
            server.backend.retrySeconds = 3;
            resend.performClick();
            // Expects three resend requests in all: the one after the countdown, the refused one
            // and this last one. The early tap sent none.
            AppRun.waitFor("a second resend after a refusal", () -> AppRun.requestsTo(server, "/auth/resend-code") == 3);
        } finally {
            // Puts the wait back to 120 even when an assertion fails.
            server.backend.retrySeconds = 120;
        }
    }
}
