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
}
