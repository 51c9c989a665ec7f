package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.H3;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_LR;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Long_Message;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Message;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_NotConfirmed;

import java.util.concurrent.Callable;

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
    private final AppRun app = new AppRun();

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    /** The main page once its first-run dialogs have shown. */
    private Ac_MP mainPage() throws Exception {
        Ac_MP mp = app.mainPage();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof D_Long_Message);
        return mp;
    }

    /** Starts the activities the app asks for until one of this type runs. */
    private <T extends Activity> T follow(Class<T> type) throws Exception {
        Activity reached = app.follow(type::isInstance, 20000);
        assertTrue("reached " + reached, type.isInstance(reached));
        AppRun.run(300);
        return type.cast(reached);
    }

    /** Signs a user in as a login would leave them. */
    private void signIn(String hid, String name) {
        server.backend.signIn(hid, "token-" + hid);
        UserFunction.loginUser(Robolectric.buildActivity(Activity.class).setup().get(), name, null, null, null, hid, "token-" + hid, "-1", "4175A6");
    }

    /** The signed-in user's own profile, opened from the drawer and loaded. */
    private Ac_UP ownProfile(Ac_MP mp) throws Exception {
        mp.findViewById(R.id.menu_user_area_fr).performClick();
        return loaded(follow(Ac_UP.class));
    }

    private static <T extends Activity> T loaded(T screen) throws Exception {
        waitFor(() -> screen.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        return screen;
    }

    /** The view of the given id in the row of a list whose name is shown. */
    private static View inRow(Activity screen, String name, int id) throws Exception {
        waitFor(() -> row(screen.getWindow().getDecorView(), name) != null);
        return row(screen.getWindow().getDecorView(), name).findViewById(id);
    }

    private static View row(View view, String name) {
        if (view.getParent() instanceof android.support.v7.widget.RecyclerView && shows(view, name)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void waitToShow(Activity screen, String text) throws Exception {
        waitFor(() -> shows(screen.getWindow().getDecorView(), text));
    }

    /** Opens the profile's menu and clicks one of its items. */
    private static void menuItem(Ac_UP profile, int id) throws Exception {
        profile.findViewById(R.id.fr_acbar_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        AppRun.run(100);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) AppRun.run(100);
        assertTrue(condition.call());
    }

    /** Clicks a view of a screen or dialog and returns the dialog it shows. */
    private static Dialog dialogFrom(View view) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        AppRun.run(100);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotSame(before, shown);
        assertTrue(shown.isShowing());
        return shown;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks a view and returns the intent the app started. */
    private static Intent intentFrom(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        AppRun.run(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static void yes() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
    }

    @Test
    public void aGuestRegistersByMobileWithTheCodeTheServerSent() throws Exception {
        Ac_MP mp = mainPage();
        Dialog register = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_reg));
        Dialog countries = dialogFrom(register.findViewById(R.id.tv_country_code));
        waitFor(() -> countries.findViewById(R.id.rel_country).getVisibility() == View.VISIBLE);
        type(countries, R.id.search_et_term, "united k");
        ListView list = (ListView) countries.findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("GB +44", text(register.getWindow().getDecorView(), R.id.tv_country_code));

        type(register, R.id.reg_et_name, "نگار");
        type(register, R.id.reg_et_username, "negar");
        type(register, R.id.reg_et_password, "negar123");
        type(register, R.id.reg_et_phone, "07700900123");
        ((CheckBox) register.findViewById(R.id.checkBox1)).setChecked(true);
        register.findViewById(R.id.reg_tv_register).performClick();
        AppRun.run(100);
        yes();
        waitFor(() -> server.backend.sent.containsKey("44;7700900123"));
        waitFor(() -> text(register.getWindow().getDecorView(), R.id.tv_verify_error).startsWith("کد فعال سازی"));

        type(register, R.id.et_verify_code, server.backend.sent.get("44;7700900123"));
        register.findViewById(R.id.tv_check_code).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof D_Message);
        assertFalse(register.isShowing());
        assertEquals("نگار", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_name));
        assertEquals("7700900123", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_mail));
        assertTrue(UserFunction.isUserLoggedIn(mp));
        assertEquals("44;7700900123", UserFunction.getUserMobile(mp));
    }

    @Test
    public void aGuestRegistersByEmailIsSignedInAtOnceAndAskedToConfirmTheMail() throws Exception {
        Ac_MP mp = mainPage();
        Dialog register = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_reg));
        register.findViewById(R.id.type_email).performClick();
        type(register, R.id.reg_et_name, "کاوه");
        type(register, R.id.reg_et_username, "kaveh");
        type(register, R.id.reg_et_password, "kaveh123");
        type(register, R.id.reg_et_email, "kaveh@mail.example");
        ((CheckBox) register.findViewById(R.id.checkBox1)).setChecked(true);
        register.findViewById(R.id.reg_tv_register).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof D_Message);
        assertEquals("kaveh@mail.example", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_mail));
        String link = server.backend.sent.get("kaveh@mail.example");
        assertNotNull(link);

        // the own profile, as the drawer opens it, asks to confirm the mail and sends it again
        mp.findViewById(R.id.menu_user_area_fr).performClick();
        follow(Ac_UP.class);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof D_NotConfirmed);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(text(prompt.getWindow().getDecorView(), R.id.tv_message).contains("kaveh@mail.example"));
        prompt.findViewById(R.id.tv_sendagain).performClick();
        waitFor(() -> !link.equals(server.backend.sent.get("kaveh@mail.example")));
        waitFor(() -> !prompt.isShowing() && ShadowDialog.getLatestDialog() instanceof D_Message);
    }

    @Test
    public void aUserLogsInByMobileAndGetsTheirFollowingsLikesAndPushIdSynced() throws Exception {
        server.backend.like("u1002", "117");
        Ac_MP mp = mainPage();
        PapillonUtils.getSharedPreferences_UI_Properties(mp).edit().putString("fcm_savedRegistrationId", "fcm-of-this-phone").commit();
        Dialog login = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_log));
        type(login, R.id.login_et_phone, "09120000002");
        type(login, R.id.login_et_password, "ali12345");
        login.findViewById(R.id.lr_tv_log).performClick();
        waitFor(() -> !login.isShowing());

        assertEquals("علی", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_name));
        assertEquals("9120000002", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_mail));
        ContentDbHelper followings = new ContentDbHelper(mp);
        H3 likes = new H3(mp);
        waitFor(() -> followings.followings_IsFollowing("u1001") && likes.isLiked("117"));
        assertFalse(followings.followings_IsFollowing("u1003"));
        followings.close();
        likes.close();
        waitFor(() -> "fcm-of-this-phone".equals(server.backend.field("u1002", "fcm_regid")));
    }

    @Test
    public void registrationAndLoginCheckTheirFieldsAndShowTheServersRefusals() throws Exception {
        Ac_MP mp = mainPage();
        Dialog register = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_reg));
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
            assertEquals(step[2], text(register.getWindow().getDecorView(), R.id.reg_tv_error));
        }
        type(register, R.id.reg_et_phone, "9120000009");
        register.findViewById(R.id.reg_tv_register).performClick();
        AppRun.run(100);
        yes();
        waitFor(() -> register.findViewById(R.id.reg_tv_register).getVisibility() == View.VISIBLE);
        assertEquals("این نام کاربری قبلا انتخاب شده است.", text(register.getWindow().getDecorView(), R.id.reg_tv_error));
        register.findViewById(R.id.type_email).performClick();
        type(register, R.id.reg_et_email, "reza@mail");
        register.findViewById(R.id.reg_tv_register).performClick();
        assertEquals("لطفا ایمیل خود را صحیح وارد کنید", text(register.getWindow().getDecorView(), R.id.reg_tv_error));
        register.dismiss();

        Dialog login = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_log));
        login.findViewById(R.id.lr_tv_log).performClick();
        assertEquals("لطفا شماره موبایل خود را وارد کنید", text(login.getWindow().getDecorView(), R.id.login_tv_error));
        type(login, R.id.login_et_phone, "9120000001");
        login.findViewById(R.id.lr_tv_log).performClick();
        assertEquals("لطفا رمز عبور خود را وارد کنید", text(login.getWindow().getDecorView(), R.id.login_tv_error));
        type(login, R.id.login_et_password, "wrong-password");
        login.findViewById(R.id.lr_tv_log).performClick();
        waitFor(() -> login.findViewById(R.id.lr_tv_log).getVisibility() == View.VISIBLE);
        assertEquals("شماره موبایل یا رمز عبور اشتباه است.", text(login.getWindow().getDecorView(), R.id.login_tv_error));
        assertFalse(UserFunction.isUserLoggedIn(mp));
    }

    @Test
    public void aForgottenPasswordIsReplacedByOneTheServerSendsAndThatLogsIn() throws Exception {
        server.backend.addUser("پرستو", "parastoo", "parastoo1", null, "parastoo@mail.example");
        Ac_MP mp = mainPage();
        Dialog login = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_log));
        Dialog forgot = dialogFrom(login.findViewById(R.id.l_tv_lostpass));
        forgot.findViewById(R.id.type_email).performClick();
        type(forgot, R.id.lp_email, "parastoo@mail.example");
        forgot.findViewById(R.id.lp_lostpass).performClick();
        waitFor(() -> text(forgot.getWindow().getDecorView(), R.id.lp_eps).equals("رمز عبور جدید برای شما ارسال شد."));

        Dialog again = dialogFrom(dialogFrom(mp.findViewById(R.id.menu_user_area_fr)).findViewById(R.id.lr_tv_log));
        again.findViewById(R.id.type_email).performClick();
        type(again, R.id.login_et_email, "parastoo@mail.example");
        type(again, R.id.login_et_password, server.backend.sent.get("parastoo@mail.example"));
        again.findViewById(R.id.lr_tv_log).performClick();
        waitFor(() -> !again.isShowing());
        assertEquals("پرستو", UserFunction.getUserDisplayName(mp));
        assertEquals("parastoo@mail.example", text(mp.getWindow().getDecorView(), R.id.menu_tv_user_mail));
    }

    @Test
    public void anotherUsersProfileShowsTheirCountsBioColourAndPosts() throws Exception {
        signIn("u1003", "مریم");
        Ac_MP mp = mainPage();
        Ac_UP own = ownProfile(mp);
        own.findViewById(R.id.profile_ll_followings).performClick();
        Ac_UserList followings = follow(Ac_UserList.class);
        inRow(followings, "سارا", R.id.profile_tv_name).performClick();
        Ac_UP sara = loaded(follow(Ac_UP.class));

        waitToShow(sara, "عاشق پیامک های کوتاه");
        assertEquals("سارا", text(sara.getWindow().getDecorView(), R.id.profile_tv_name));
        assertEquals("۲", text(sara.getWindow().getDecorView(), R.id.profile_tv_followers_num));
        assertEquals("۱", text(sara.getWindow().getDecorView(), R.id.profile_tv_followings_num));
        assertEquals("۴", text(sara.getWindow().getDecorView(), R.id.profile_tv_posts_num));
        assertEquals(android.graphics.Color.parseColor("#27ae60"),
                ((android.graphics.drawable.ColorDrawable) sara.findViewById(R.id.profile_header).getBackground()).getColor());
        waitToShow(sara, "دوستی یعنی همین که هستی.");
        assertTrue(server.requests.contains("GET api.backend.example/410/post/user/u1001/0"));

        // the profile link opens the same profile, by hid or username
        Intent share = intentFrom(sara, R.id.fr_acbar_share);
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).replace("u1001", "sara")));
        assertEquals(Ac_UP.class.getName(), mp.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Ac_UP linked = loaded(Robolectric.buildActivity(Ac_UP.class, link).setup().get());
        waitToShow(linked, "عاشق پیامک های کوتاه");
    }

    @Test
    public void followsFromAProfileOrAListRowKeepTheFollowingsTableInStepWithTheServer() throws Exception {
        signIn("u1003", "مریم");
        Ac_MP mp = mainPage();
        ContentDbHelper followings = new ContentDbHelper(mp);
        followings.followings_deleteAll();
        Ac_UP own = ownProfile(mp);
        // one's own followings list fills the table again
        own.findViewById(R.id.profile_ll_followings).performClick();
        Ac_UserList list = follow(Ac_UserList.class);
        inRow(list, "سارا", R.id.profile_tv_name).performClick();
        assertTrue(followings.followings_IsFollowing("u1001"));
        Ac_UP sara = loaded(follow(Ac_UP.class));

        assertEquals(R.drawable.followed, shadowOf(((android.widget.ImageView) sara.findViewById(R.id.fab_profile)).getDrawable()).getCreatedFromResId());
        sara.findViewById(R.id.fab_profile).performClick();
        waitFor(() -> !followings.followings_IsFollowing("u1001"));
        assertFalse(server.backend.follows("u1003", "u1001"));
        menuItem(sara, R.id.tv_follow);
        waitFor(() -> followings.followings_IsFollowing("u1001") && server.backend.follows("u1003", "u1001"));

        sara.findViewById(R.id.profile_ll_followers).performClick();
        Ac_UserList followers = follow(Ac_UserList.class);
        assertEquals(View.GONE, inRow(followers, "مریم", R.id.profile_follow_me).getVisibility());
        TextView toggle = (TextView) inRow(followers, "علی", R.id.profile_tv_followme);
        assertEquals("دنبال کن", toggle.getText().toString());
        toggle.performClick();
        waitFor(() -> toggle.getText().toString().equals("دنبال می کنم"));
        assertTrue(followings.followings_IsFollowing("u1002") && server.backend.follows("u1003", "u1002"));
        toggle.performClick();
        waitFor(() -> toggle.getText().toString().equals("دنبال کن"));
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
        menuItem(sara, R.id.tv_block_comments);
        waitFor(() -> server.backend.blocksComments("u1003", "u1001"));
        sara.findViewById(R.id.fr_acbar_more).performClick();
        assertEquals("آنبلاک کردن نظرات", text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.tv_block_comments));
        menuItem(sara, R.id.tv_report);
        yes();
        assertEquals("u1001,", Helper.getSharedPreferences_Reports_Users(mp).getString("toReportHids", ""));

        menuItem(own, R.id.tv_block_comments);
        Ac_UserList blocked = follow(Ac_UserList.class);
        TextView toggle = (TextView) inRow(blocked, "سارا", R.id.profile_tv_followme);
        assertEquals("آنبلاک کن", toggle.getText().toString());
        toggle.performClick();
        waitFor(() -> toggle.getText().toString().equals("بلاک کن"));
        assertFalse(server.backend.blocksComments("u1003", "u1001"));
    }

    @Test
    public void ownProfileSetsWhoMayCommentAndAPostsLikersAreListed() throws Exception {
        server.backend.like("u1002", "210");
        server.backend.like("guest", "210");
        signIn("u1003", "مریم");
        Ac_MP mp = mainPage();
        Ac_UP own = ownProfile(mp);
        menuItem(own, R.id.tv_allowed_comments);
        Dialog allowed = ShadowDialog.getLatestDialog();
        allowed.findViewById(R.id.rel_allowed3).performClick();
        allowed.findViewById(R.id.tv_positive).performClick();
        waitFor(() -> "تنظیمات نظرات ذخیره شد.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", server.backend.field("u1003", "allowed_comments"));
        menuItem(own, R.id.tv_allowed_comments);
        assertTrue(((android.widget.RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio_allowed3)).isChecked());

        own.findViewById(R.id.profile_ll_followings).performClick();
        inRow(follow(Ac_UserList.class), "سارا", R.id.profile_tv_name).performClick();
        Ac_UP sara = loaded(follow(Ac_UP.class));
        inRow(sara, "دوستی یعنی همین که هستی.", R.id.tv_like_num).performClick();
        Ac_UserList likers = loaded(follow(Ac_UserList.class));
        waitToShow(likers, "علی");
        waitToShow(likers, "۱ لایک توسط کاربران مهمان ثبت شده است");
    }
}
