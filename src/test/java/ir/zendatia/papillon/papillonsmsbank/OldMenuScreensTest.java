/*
 * Exercises the older menu screens, which are sending a text, the contact form, the display
 * settings and help, by opening them by class name from a running app. It checks what each screen
 * sends to the server from StandInServer and what it stores in preferences. open resolves a class
 * name in the app package and builds that activity with a given intent, and sent builds the field
 * map that the server's backend is expected to record. Counts of stored texts and messages are
 * taken before acting, so the results do not depend on earlier tests.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OldMenuScreensTest {

    /** Opens a screen the way a feature row with onclick_type 1 does: by its class name in the app's package. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, String className, Intent intent) throws Exception {
        // The class name is joined to the package name; an unknown name ends in
        // ClassNotFoundException.
        Class<T> screen = (Class<T>) Class.forName(from.getPackageName() + "." + className);
        // setClass points the caller's intent at the screen, so any extras and the share action
        // reach it.
        return Robolectric.buildActivity(screen, intent.setClass(from, screen)).setup().get();
    }

    static Map<String, String> sent(String... fieldsAndValues) {
        Map<String, String> map = new HashMap<>();
        // Reads the arguments as key/value pairs: sent("sms", "a", "name", "b") gives {sms=a,
        // name=b}. An odd count throws on the last key.
        for (int i = 0; i < fieldsAndValues.length; i += 2) map.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        return map;
    }

    @Test
    public void aSharedThenATypedTextAreSentToTheSite() throws Exception {
        StandInServer server = StandInServer.start();
        Ac_MP mp = new AppRun().mainPage();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "یک متن دیدنی");
        // The share intent resolves to MenuItems_SendSMS, so that screen is registered for
        // plain-text sends.
        assertEquals(MenuItems_SendSMS.class.getName(), mp.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        MenuItems_SendSMS screen = open(mp, "MenuItems_SendSMS", share);
        int before = server.backend.sentTexts.size();
        assertEquals("یک متن دیدنی", screen.messageField.getText().toString());

        screen.nameField.setText("سارا");
        // Spinner position 2 is the subject expected in the recorded payload.
        screen.subjectSpinner.setSelection(2);
        screen.sendButton.performClick();
        // A visible backLayout marks that the send has finished.
        AppRun.waitFor(() -> screen.backLayout.getVisibility() == View.VISIBLE);
        assertEquals(sent("sms", "یک متن دیدنی", "subject", "عاشقانه", "name", "سارا"), server.backend.sentTexts.get(before));
        assertEquals(View.VISIBLE, screen.messageSentLayout.getVisibility());
        assertEquals(View.GONE, screen.sendButton.getVisibility());

        // Sending another clears only the message; the second payload keeps the same name and
        // subject.
        screen.sendAnotherLayout.performClick();
        assertEquals("", screen.messageField.getText().toString());
        screen.messageField.setText("متن دوم");
        screen.sendButton.performClick();
        AppRun.waitFor(() -> server.backend.sentTexts.size() == before + 2 && screen.backLayout.getVisibility() == View.VISIBLE);
        assertEquals(sent("sms", "متن دوم", "subject", "عاشقانه", "name", "سارا"), server.backend.sentTexts.get(before + 1));
    }

    @Test
    public void theContactFormSendsItsThreeFieldsAndThenCloses() throws Exception {
        StandInServer server = StandInServer.start();
        MenuItems_ContactUs screen = open(new AppRun().mainPage(), "MenuItems_ContactUs", new Intent());
        int before = server.backend.contactMessages.size();
        screen.emailField.setText("sara@mail.example");
        screen.subjectField.setText("پیشنهاد");
        screen.messageField.setText("دسته شعر بیشتر باشد");
        screen.sendButton.performClick();
        AppRun.waitFor(() -> screen.backLayout.getVisibility() == View.VISIBLE);
        assertEquals(sent("email", "sara@mail.example", "subject", "پیشنهاد", "message", "دسته شعر بیشتر باشد"),
                server.backend.contactMessages.get(before));
        assertEquals(View.VISIBLE, screen.messageSentLayout.getVisibility());
        // After sending, the form is hidden and only the sent layout shows.
        assertEquals(View.GONE, screen.emailField.getVisibility());

        screen.backLayout.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savedSettingsAreReadBackAfterTheRestart() throws Exception {
        StandInServer.start();
        MenuItems_Settings screen = open(new AppRun().mainPage(), "MenuItems_Settings", new Intent());
        TextView preview = (TextView) screen.findViewById(R.id.tv_message);
        View fontChoices = screen.findViewById(R.id.settings_rel_fontFamily_Expand);
        // The font row toggles its choices: a first click shows them and a second hides them.
        screen.findViewById(R.id.settings_rel_fontFamily).performClick();
        assertEquals(View.VISIBLE, fontChoices.getVisibility());
        screen.findViewById(R.id.settings_rel_fontFamily).performClick();
        assertEquals(View.GONE, fontChoices.getVisibility());

        screen.findViewById(R.id.radio_font2).performClick();
        ((SeekBar) screen.findViewById(R.id.seekBar_fontSize_message)).setProgress(10);
        ((SeekBar) screen.findViewById(R.id.seekBar_fontSize_other)).setProgress(5);
        ((SeekBar) screen.findViewById(R.id.seekBar_dllimit_sp_message)).setProgress(5);
        ((ColorPicker) screen.findViewById(R.id.color_picker)).setColor(Color.BLUE);
        screen.findViewById(R.id.reshapeCheckBox).performClick();
        screen.findViewById(R.id.highlightCheckBox).performClick();
        screen.findViewById(R.id.radio_font1_page1).performClick();
        // The preview size in pixels divided by scaledDensity gives 22 sp, the size that message
        // progress 10 maps to.
        assertEquals(22f, preview.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(Color.BLUE, preview.getCurrentTextColor());
        assertEquals(TextFixer.fix(screen.getString(R.string.settings_preview)), preview.getText().toString());

        screen.findViewById(R.id.settings_rel_Tayid).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the posted restart run before the started intent is read.
        AppRun.run(50);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Blk.class.getName(), restart.getComponent().getClassName());
        Context app = RuntimeEnvironment.getApplication();
        // The stored values are read back through the Ac_Splash getters: font BMitra.ttf, both
        // sizes 22, download limit 300, blue, text fix and highlight on, and list type 1.
        assertEquals(Arrays.asList("BMitra.ttf", 22, 22, 300, Color.BLUE, true, true, 1),
                Arrays.asList(Ac_Splash.getFontAsset(app), Ac_Splash.getMessageFontSize(app), Ac_Splash.getFontSize(app),
                        Ac_Splash.getDownloadLimit(app), Ac_Splash.getFontColor(app), Ac_Splash.needsTextFix(app),
                        Ac_Splash.isHighlightEnabled(app), Ac_Splash.getListType(app)));
    }

    @Test
    public void helpOpensWithItsWelcomeAndTheSwipeTurnsThePage() throws Exception {
        StandInServer.start();
        // The first extra makes Help show its welcome dialog, which is dismissed before swiping.
        Help help = open(new AppRun().mainPage(), "Help", new Intent().putExtra("first", true));
        TextView welcome = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertTrue(welcome.getText().toString().startsWith("به برنامه خوش آمدید"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();

        ViewPager pager = (ViewPager) help.findViewById(R.id.myViewPager);
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        // The drag starts 20 px from the right edge and moves left in ten steps of width/12, so it
        // covers most of the pager and turns to page 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, pager.getWidth() - 20 - i * pager.getWidth() / 12, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, y, 0));
        AppRun.run(500);
        assertEquals(1, pager.getCurrentItem());
        // The window title follows the current page.
        assertEquals("پیامک ها", help.getTitle().toString());
    }

    @Test
    public void emptyRequiredFieldsAreMarkedAndNothingIsSent() throws Exception {
        StandInServer server = StandInServer.start();
        Ac_MP mp = new AppRun().mainPage();
        int contacts = server.backend.contactMessages.size(), texts = server.backend.sentTexts.size();
        MenuItems_ContactUs contact = open(mp, "MenuItems_ContactUs", new Intent());
        contact.emailField.setText("sara@mail.example");
        // The subject is a single space and the message is left empty.
        contact.subjectField.setText(" ");
        contact.sendButton.performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("پیام خود را وارد کنید", ShadowToast.getTextOfLatestToast());
        // Only the message field is marked red and only one toast is shown; the one-space subject
        // keeps its normal background.
        assertEquals(R.drawable.normal_box_round_red, shadowOf(contact.messageField.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.normal_box_round, shadowOf(contact.subjectField.getBackground()).getCreatedFromResId());

        MenuItems_SendSMS sendSms = open(mp, "MenuItems_SendSMS", new Intent());
        sendSms.sendButton.performClick();
        assertEquals("پیامک خود را وارد کنید", ShadowToast.getTextOfLatestToast());
        AppRun.run(300);
        // Neither form reached the server: both counts are unchanged.
        assertEquals(Arrays.asList(contacts, texts), Arrays.asList(server.backend.contactMessages.size(), server.backend.sentTexts.size()));
    }

    @Test
    public void knownWordsAreReshapedOnlyWhenTheSettingIsOn() throws Exception {
        // fix maps each of these words to a fixed character sequence.
        assertEquals("\uFEB3\uFEFC\uFEE1", TextFixer.fix("سلام"));
        assertEquals("\uFB58\uFBFF\uFE8E\uFEE3\uFB8F", TextFixer.fix("پیامک"));
        assertEquals("\uFE97\uFEE4\uFE8E\uFEB1 \uFE91\uFE8E \uFEE3\uFE8E", TextFixer.fix("تماس با ما"));

        Context app = RuntimeEnvironment.getApplication();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        TextView title = (TextView) open(from, "MenuItems_ContactUs", new Intent()).findViewById(R.id.tv_title);
        assertEquals("تماس با ما", title.getText().toString());
        // The title is plain until the reshape preference is turned on; a screen opened after that
        // shows the fixed form of its title.
        PapillonUtils.getSharedPreferences_UI_Properties(app).edit().putBoolean("reshape", true).commit();
        title = (TextView) open(from, "MenuItems_ContactUs", new Intent()).findViewById(R.id.tv_title);
        assertEquals("\uFE97\uFEE4\uFE8E\uFEB1 \uFE91\uFE8E \uFEE3\uFE8E", title.getText().toString());
    }

    @Test
    public void storedSettingsShowOnTheScreenAndTheDefaultsComeBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // These stored values must show on the screen: font index 3 checks radio_font3, message
        // size 14 shows as progress 2, and limit 100 shows as progress 1.
        PapillonUtils.getSharedPreferences_UI_Properties(app).edit().putInt("fontFamily_Index", 3)
                .putString("fontFamily", "BNazanin.ttf").putInt("messageFontSize", 14)
                .putInt("downloadLimit_sp", 100).putBoolean("highlight", true).commit();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MenuItems_Settings screen = open(from, "MenuItems_Settings", new Intent());
        assertEquals(R.id.radio_font3, screen.fontFamilyGroup.getCheckedRadioButtonId());
        assertEquals(2, screen.messageFontSizeBar.getProgress());
        assertEquals(1, screen.downloadLimitBar.getProgress());
        assertTrue(screen.highlightCheckBox.isChecked());

        screen.findViewById(R.id.rel_setDefaultSettings).performClick();
        // The default button writes back droid.ttf, sizes 18 and 20, limit 200, black, both
        // options off and list type 0.
        assertEquals(Arrays.asList("droid.ttf", 18, 20, 200, Color.BLACK, false, false, 0),
                Arrays.asList(Ac_Splash.getFontAsset(app), Ac_Splash.getMessageFontSize(app), Ac_Splash.getFontSize(app),
                        Ac_Splash.getDownloadLimit(app), Ac_Splash.getFontColor(app), Ac_Splash.needsTextFix(app),
                        Ac_Splash.isHighlightEnabled(app), Ac_Splash.getListType(app)));
    }
}
