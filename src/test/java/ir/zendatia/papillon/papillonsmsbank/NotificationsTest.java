/*
 * Drives the app's notification features under Robolectric against the server from StandInServer
 * and checks what reaches the screen, the system tray and the server's request log. Covered
 * features are the bell list, announcements, push messages, the older reconnect receiver, the
 * older token service, clearing, and the fetch throttles. Before each test, signIn restarts the
 * server and logs user u1001 in, both on the backend and in the app. Tests then act as other users
 * through server.backend and read the effect back through adapters, shadowed notifications by id,
 * toasts, and AppRun.requestsTo, which counts logged requests whose path contains a given piece.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import ir.zendatia.papillon.papillonsmsbank.util.NUtil_MSGS;
import ir.zendatia.papillon.papillonsmsbank.util.Notifications_GetSummary;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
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
public class NotificationsTest {

    /**
     * The instance returned by the latest start(); its backend holds the users and posts, and its
     * request log is what requestsTo counts.
     */
    private StandInServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The server is signed in with the same id and token that loginUser stores in the app, so the
     * app's requests are accepted as user u1001.
     */
    @Before
    public void signIn() {
        // each test begins from the seed: what users did and what was sent in other tests is gone
        StandInServer.start().stop();
        server = StandInServer.start();
        server.backend.signIn("u1001", "token-1001");
        UserFunction.loginUser(Robolectric.buildActivity(Activity.class).setup().get(), "سارا", "sara", null, null, "u1001", "token-1001", "-1", "27ae60");
    }

    /**
     * Reads a posted notification by its id from the shadowed NotificationManager; it returns null
     * until something has posted under that id, which is why tests poll it inside waitFor.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Taps the notification and returns the screen it opened, once started. */
    private Activity tap(AppRun run, Notification notification, Class<? extends Activity> screen) throws Exception {
        // Firing the notification's PendingIntent starts its screen asynchronously, so follow
        // waits up to 20000 ms for a started activity of the wanted class.
        notification.contentIntent.send();
        return run.follow(screen::isInstance, 20000);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent push(String type) {
        return new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", type);
    }

    /** Likes by the two other users on four of Sara's posts, a comment and a reply: with the two follows of the seed, 12 notifications. */
    private void othersAct() {
        // Four posts times two users gives 8 likes; adding one comment and one reply makes 10, and
        // the seed's 2 follows bring the total to 12.
        for (String post : new String[]{"201", "202", "207", "210"}) {
            server.backend.like("u1002", post);
            server.backend.like("u1003", post);
        }
        server.backend.comment("u1003", "201", "چه زیبا");
        // The user's own comment returns its id, which the reply then targets, so the reply
        // appears as an answer to that comment.
        String mine = server.backend.comment("u1001", "203", "موافقم");
        server.backend.reply("u1002", "203", mine, "ممنون");
    }

    @Test
    public void theBellListsWhatOthersDidPagedByTenAndItsRowsOpenTheirScreens() throws Exception {
        othersAct();
        AppRun run = new AppRun();
        run.mainPage().findViewById(R.id.rel_acbar_notif).performClick();
        // ll_loading going to GONE marks that the first page has arrived; checking only the
        // activity type would race the request.
        Ac_Notifications screen = (Ac_Notifications) run.follow(a -> a instanceof Ac_Notifications
                && a.findViewById(R.id.ll_loading).getVisibility() == View.GONE, 20000);
        // The first page holds 10 of the 12 items.
        assertEquals(10, screen.adapter.items.size());
        // Newest comes first: the reply, the last action in othersAct, is row 0 (type 3 on post
        // 203), and the comment on post 201 is row 1.
        assertEquals(Arrays.asList("3", "علی به نظر شما پاسخ داد", "ممنون", "203"), Arrays.asList(screen.adapter.items.get(0).get("type"),
                screen.adapter.items.get(0).get("message"), screen.adapter.items.get(0).get("c_content"), screen.adapter.items.get(0).get("p_id")));
        assertEquals("مریم برای پست شما نظر گذاشت", screen.adapter.items.get(1).get("message"));

        // the end of the list asks for the next page, which is the last
        screen.recyclerView.scrollBy(0, 100000);
        // The second page adds the last two rows, the seed's two follows, giving 12 rows in all.
        AppRun.waitFor(() -> screen.adapter.items.size() == 12);
        assertEquals(Arrays.asList("مریم شما را دنبال کرد", "علی شما را دنبال کرد"),
                Arrays.asList(screen.adapter.items.get(10).get("message"), screen.adapter.items.get(11).get("message")));
        screen.recyclerView.scrollBy(0, 100000);
        AppRun.run(500);
        // "/full-notif/" matches both page requests, so a count of 2 (1 + 1) proves that scrolling
        // past the last page did not request a third page.
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(AppRun.requestsTo(server, "/full-notif/0"), AppRun.requestsTo(server, "/full-notif/10"), AppRun.requestsTo(server, "/full-notif/")));

        // Position 10 is a follow row from the second page; the user at that position is u1003.
        RecyclerView.ViewHolder follow = screen.recyclerView.findViewHolderForAdapterPosition(10);
        // Tapping the avatar opens that user's profile, passing the id in the hid extra.
        follow.itemView.findViewById(R.id.img_user).performClick();
        assertEquals("u1003", AppRun.nextStarted().getStringExtra("hid"));
        TextView followButton = (TextView) follow.itemView.findViewById(R.id.profile_tv_followme);
        assertEquals("دنبال کن", followButton.getText().toString());
        followButton.performClick();
        // The label changes only after the server answers, and exactly one follow request may be
        // sent.
        AppRun.waitFor(() -> followButton.getText().toString().equals("دنبال می کنم"));
        assertEquals(1, AppRun.requestsTo(server, "/410/user/follow/u1003"));

        screen.recyclerView.scrollToPosition(0);
        // RecyclerView returns null for holders of rows that are not laid out, so the list is
        // scrolled back and given time before row 0 is read.
        AppRun.run(500);
        // The post link on the reply row opens Ac_Post with the id of the post the reply belongs
        // to, 203.
        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_post).performClick();
        Intent post = AppRun.nextStarted();
        assertEquals(Arrays.asList(Ac_Post.class.getName(), "203"), Arrays.asList(post.getComponent().getClassName(), post.getStringExtra("id")));

        // a pull from the top brings what is new
        server.backend.comment("u1002", "202", "خیلی خوب");
        SwipeRefreshLayout pulled = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        // A synthetic drag from y=50 through ten 60 px moves to y=650 pulls the layout 600 px
        // down, which puts it into the refreshing state.
        long t = SystemClock.uptimeMillis();
        pulled.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int i = 1; i <= 10; i++) pulled.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 50 + i * 60, 0));
        pulled.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, 650, 0));
        assertTrue(pulled.isRefreshing());
        // the library calls the listener when its spinner animation ends, on a frame a device draws
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The listener field is read by reflection and is not public, so it must be made
        // accessible first.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pulled)).onRefresh();
        AppRun.waitFor(() -> screen.adapter.items.get(0).get("message").equals("علی برای پست شما نظر گذاشت"));
        // After the new comment there are 13 items, but the refresh reloads only the first page,
        // so the list is back to 10 rows with the comment on top.
        assertEquals(10, screen.adapter.items.size());
    }

    @Test
    public void announcementsAreSyncedPublicThenPersonalListedAndMarkedSeen() throws Exception {
        AppRun run = new AppRun();
        run.mainPage().findViewById(R.id.rel_announcements).performClick();
        Ac_Messages screen = (Ac_Messages) run.follow(a -> a instanceof Ac_Messages && a.findViewById(R.id.ll_loading).getVisibility() == View.GONE, 20000);
        List<String> order = new ArrayList<>();
        // Keeps only the part of each messages request after "/410/messages/", so the list records
        // the order of the four sync calls.
        for (String request : server.requests) if (request.contains("/410/messages/")) order.add(request.replaceAll(".*/410/messages/", ""));
        assertEquals(Arrays.asList("public-valid-ids/", "public-by-id/", "personal-valid-ids/", "personal-by-id/"), order);
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // The three announcements are listed, and the toast reports all three as unread.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("۳ پیام خوانده نشده", ShadowToast.getTextOfLatestToast());

        // a second visit finds nothing new and everything seen
        screen.findViewById(R.id.fr_acbar_back).performClick();
        assertTrue(screen.isFinishing());
        // The screen is opened directly, with fromMenu set, as the menu does.
        Activity again = Robolectric.buildActivity(Ac_Messages.class, new Intent().putExtra("fromMenu", true)).setup().get();
        AppRun.waitFor(() -> again.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals("تمام پیام ها خوانده شده اند", ShadowToast.getTextOfLatestToast());
        // Each visit asks for the personal ids, 2 requests in all, but the second visit finds no
        // new ids and so fetches no bodies again.
        assertEquals(2, AppRun.requestsTo(server, "/410/messages/personal-valid-ids/"));
        assertEquals(1, AppRun.requestsTo(server, "/410/messages/personal-by-id/"));
    }

    /** Taps the row of the announcements list with the given title. */
    private void tapAnnouncement(Activity screen, String title) {
        ListView list = (ListView) screen.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView is called with no recycled view, so a row is built even if it is not on
            // screen.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.messages_title)).getText().toString().equals(title)) {
                row.findViewById(R.id.card_view).performClick();
                return;
            }
        }
        // Fails the test when no row carries the title.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aTapOnAnAnnouncementRunsItsOnclickType() throws Exception {
        // The extras string is a run of type###key###value triples; the assertion below checks
        // that they become a String cat_id of 21, an int page of 2 and a boolean fresh of true on
        // the started intent.
        server.backend.announce("u1001", "2", "یک", "{\"onclick_type\":\"1\",\"class_name\":\"Ac_PostList_ByCat\",\"extras\":\"String###cat_id###21###int###page###2###boolean###fresh###true\"}");
        server.backend.announce("u1001", "2", "دو", "{\"onclick_type\":\"2\",\"url\":\"http://web.example/pub/posts/201\",\"toast\":\"باز شد\"}");
        server.backend.announce("u1001", "2", "سه", "{\"onclick_type\":\"3\",\"app_package\":\"com.example.app\",\"url\":\"\"}");
        server.backend.announce("u1001", "2", "چهار", "{\"onclick_type\":\"4\",\"app_package\":\"com.example.other\",\"url\":\"\"}");
        server.backend.announce("u1001", "2", "هفت", "{\"onclick_type\":\"7\"}");
        // A class_name that does not exist in the app must start nothing.
        server.backend.announce("u1001", "2", "بد", "{\"onclick_type\":\"1\",\"class_name\":\"NoSuchScreen\",\"extras\":\"\"}");
        Activity screen = Robolectric.buildActivity(Ac_Messages.class, new Intent().putExtra("fromMenu", true)).setup().get();
        AppRun.waitFor(() -> screen.findViewById(R.id.ll_loading).getVisibility() == View.GONE);

        tapAnnouncement(screen, "یک");
        Intent opened = AppRun.nextStarted();
        assertEquals(Arrays.asList(Ac_PostList_ByCat.class.getName(), "21", 2, true), Arrays.asList(opened.getComponent().getClassName(),
                opened.getStringExtra("cat_id"), opened.getIntExtra("page", 0), opened.getBooleanExtra("fresh", false)));
        tapAnnouncement(screen, "دو");
        assertEquals(Arrays.asList("http://web.example/pub/posts/201", "باز شد"), Arrays.asList(AppRun.nextStarted().getDataString(), ShadowToast.getTextOfLatestToast()));
        tapAnnouncement(screen, "سه");
        assertEquals("market://details?id=com.example.app", AppRun.nextStarted().getDataString());
        tapAnnouncement(screen, "چهار");
        assertEquals("market://details?id=com.example.other", AppRun.nextStarted().getDataString());
        // This announcement comes from the seed; its tap shows a toast and starts no screen.
        tapAnnouncement(screen, "به پاپیون خوش آمدید");
        assertEquals("خوش آمدید", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStarted());
        tapAnnouncement(screen, "هفت");
        // Type 7 opens a dialog instead of a screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tapAnnouncement(screen, "بد");
        assertNull(AppRun.nextStarted());
    }

    @Test
    public void aPushShowsItsSystemNotificationAndATapOpensItsScreen() throws Exception {
        AppRun run = new AppRun();
        run.mainPage();
        // A new-token intent with token fcm-1 must reach the backend as the fcm_regid of u1001.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-1"))
                .create().startCommand(0, 1);
        AppRun.waitFor(() -> "fcm-1".equals(server.backend.field("u1001", "fcm_regid")));

        // The "public" push posts notifications 221 and 223 but not 222.
        Robolectric.buildService(MyFirebaseMessagingService.class, push("public")).create().startCommand(0, 2);
        AppRun.waitFor(() -> notification(221) != null && notification(223) != null);
        assertEquals(Arrays.asList("General_Default", "به پاپیون خوش آمدید", "هر روز پیامک های تازه در دسته های برنامه منتظر شماست."),
                Arrays.asList(notification(221).getChannelId(), notification(221).extras.getCharSequence(Notification.EXTRA_TITLE).toString(), text(notification(221))));
        assertNull(notification(222));
        // Notification 223 opens its URL rather than an app screen.
        notification(223).contentIntent.send();
        assertEquals("http://smsapp.example/latest/", AppRun.nextStarted().getDataString());
        // a later type-3 message leaves the earlier one's tap working
        Robolectric.buildService(MyFirebaseMessagingService.class, push("personal")).create().startCommand(0, 3);
        AppRun.waitFor(() -> notification(224) != null);
        // Tapping 224 opens Ac_Messages, which is finished before notification 221 is tapped, so
        // the second tap must start a new Ac_Messages.
        tap(run, notification(224), Ac_Messages.class).finish();
        Ac_Messages messages = (Ac_Messages) tap(run, notification(221), Ac_Messages.class);
        AppRun.waitFor(() -> messages.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals(3, ((ListView) messages.findViewById(R.id.listview)).getAdapter().getCount());

        // The seed's 2 follows plus this like make the 3 new items counted in the activities
        // summary, notification 26.
        server.backend.like("u1002", "201");
        Robolectric.buildService(MyFirebaseMessagingService.class, push("activities")).create().startCommand(0, 4);
        AppRun.waitFor(() -> notification(26) != null);
        assertEquals(Arrays.asList("Activities_Default", "شما ۳ اعلان جدید دارید"), Arrays.asList(notification(26).getChannelId(), text(notification(26))));
        Ac_Notifications list = (Ac_Notifications) tap(run, notification(26), Ac_Notifications.class);
        AppRun.waitFor(() -> list.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        // The like, the newest item, is the first row of the list that notification 26 opens.
        assertEquals("علی پست شما را پسندید", list.adapter.items.get(0).get("message"));
    }

    @Test
    public void onReconnectTheOlderReceiverAnnouncesNewItemsOnceADayAndTheOlderScreenStoresThem() throws Exception {
        AppRun run = new AppRun();
        run.mainPage();
        // A connectivity broadcast wakes the older receiver, which posts notification 25 for the 3
        // new items.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.waitFor(() -> notification(25) != null);
        assertEquals("۳ پیام تازه از پاپیون", text(notification(25)));
        Activity announcements = tap(run, notification(25), Ac_Announcements.class);
        ListView list = (ListView) announcements.findViewById(R.id.listview_notifs);
        AppRun.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("نسخه تازه", ((NotificationItem) list.getAdapter().getItem(0)).title);
        // The ids of the listed items are kept as one comma-joined string under notif_n_ids.
        assertEquals("n1n,n2n,n3n", app.getSharedPreferences("notif_SharedPrefs", 0).getString("notif_n_ids", ""));
        announcements.findViewById(R.id.rel_back).performClick();
        assertTrue(announcements.isFinishing());

        // the same day, a second reconnect asks nothing
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Taking the network away and then restoring it, with a broadcast each time, imitates a
        // real reconnect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.run(500);
        // check1 records that the day's check is done, so the later broadcasts add no request
        // beyond the two counted.
        assertEquals(false, app.getSharedPreferences("check1", 0).getBoolean("check", true));
        assertEquals(2, AppRun.requestsTo(server, "/get_notifications.php"));
    }

    @Test
    public void theOlderGcmServiceRegistersItsTokenOnceAndForTheUser() throws Exception {
        Robolectric.buildService(RegIntServ.class, new Intent()).create().startCommand(0, 1);
        // The service's token is recorded both as the single GCM id and as the fcm id of u1001,
        // and the two must be equal.
        AppRun.waitFor(() -> server.backend.gcmIds.size() == 1 && server.backend.fcmIds.containsKey("u1001"));
        String token = server.backend.gcmIds.iterator().next();
        assertEquals(token, server.backend.fcmIds.get("u1001"));
        // The sentTokenToServer flag set here is what keeps the second start below from sending
        // again.
        AppRun.waitFor(() -> PapillonUtils.getSharedPreferences_UI_Properties(app).getBoolean("sentTokenToServer", false));

        Robolectric.buildService(RegIntServ.class, new Intent()).create().startCommand(0, 2);
        AppRun.run(1000);
        // Two service starts still leave exactly one registration request.
        assertEquals(1, AppRun.requestsTo(server, "/405/gcm/add"));
    }

    @Test
    public void clearingSendsTheCheckedGroupsAndTheListShowsWhatIsLeft() throws Exception {
        othersAct();
        Ac_Notifications screen = Robolectric.buildActivity(Ac_Notifications.class).setup().get();
        AppRun.waitFor(() -> screen.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        AppRun.run(1600);
        screen.findViewById(R.id.rel_acbar_sweep).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_clear).performClick();
        // Clearing with no group checked only shows a toast.
        assertEquals("لطفا یکی از گزینه ها را انتخاب کنید", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.rel_notif1).performClick();
        dialog.findViewById(R.id.rel_notif4).performClick();
        dialog.findViewById(R.id.tv_clear).performClick();
        // Checking groups 1 and 4 removes 10 of the 12 rows, the 8 likes and 2 follows, leaving
        // the reply (type 3) and the comment (type 2).
        AppRun.waitFor(() -> !dialog.isShowing() && screen.adapter.items.size() == 2);
        assertEquals(Arrays.asList("3", "2"), Arrays.asList(screen.adapter.items.get(0).get("type"), screen.adapter.items.get(1).get("type")));
        assertEquals(Arrays.asList(1, "اعلان ها پاک شدند."), Arrays.asList(AppRun.requestsTo(server, "/410/op/clear-notifications"), ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void messagesAreFetchedOnceAnHourAndTheSummaryOnceInTwoSeconds() throws Exception {
        // Two fetches with true and one with false, made close together, produce a single round of
        // public and personal requests.
        new NUtil_MSGS(app, true);
        new NUtil_MSGS(app, true);
        new NUtil_MSGS(app, false);
        AppRun.waitFor(() -> AppRun.requestsTo(server, "/personal-by-id/") == 1);
        AppRun.run(300);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(AppRun.requestsTo(server, "/public-valid-ids/"), AppRun.requestsTo(server, "/personal-valid-ids/")));
        // Overwriting the stored public time with "0,0" makes the next fetch with true ask for
        // public ids again.
        app.getSharedPreferences("lastTime_checked", 0).edit().putString("ltime_msgs_public_h", "0,0").commit();
        new NUtil_MSGS(app, true);
        AppRun.waitFor(() -> AppRun.requestsTo(server, "/public-valid-ids/") == 2);

        // The second summary, made right after the first, is skipped, so only one /get-notif
        // request is counted.
        new Notifications_GetSummary(app);
        new Notifications_GetSummary(app);
        AppRun.waitFor(() -> notification(26) != null);
        assertEquals(1, AppRun.requestsTo(server, "/get-notif"));
        // After 2100 ms the two-second window has passed and a new summary request goes out.
        AppRun.run(2100);
        new Notifications_GetSummary(app);
        AppRun.waitFor(() -> AppRun.requestsTo(server, "/get-notif") == 2);
    }

    @Test
    public void groupsTurnedOffInSettingsAreLeftOutOfTheSummary() throws Exception {
        server.backend.like("u1002", "201");
        server.backend.comment("u1003", "201", "چه زیبا");
        Activity settings = Robolectric.buildActivity(Ac_Settings.class).setup().get();
        // These rows turn off groups 1 and 4, and the save is confirmed through the dialog shown
        // on back press.
        settings.findViewById(R.id.rel_notif1).performClick();
        settings.findViewById(R.id.rel_notif4).performClick();
        settings.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
        assertEquals("تنظیمات ذخیره شد", ShadowToast.getTextOfLatestToast());

        new Notifications_GetSummary(app);
        AppRun.waitFor(() -> notification(26) != null);
        // The summary mentions only the comment; the like and the seed's follows are left out.
        assertEquals("1 نظر جدید روی پست های شما", text(notification(26)));
    }

    @Test
    public void aClearingOnTheScreenOpenedOfflineIsSeenOnRetry() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The screen is opened with no network, so its first load fails, and the network is
        // restored before the clearing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Ac_Notifications screen = Robolectric.buildActivity(Ac_Notifications.class).setup().get();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        screen.findViewById(R.id.rel_acbar_sweep).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only group 4 is cleared, which removes the seed's two follows, the only items this test
        // has.
        dialog.findViewById(R.id.rel_notif4).performClick();
        dialog.findViewById(R.id.tv_clear).performClick();
        AppRun.waitFor(() -> !dialog.isShowing());

        // Tapping the loading area retries; the list is now empty, so the no-notifications text
        // appears.
        screen.findViewById(R.id.ll_loading).performClick();
        TextView message = (TextView) screen.findViewById(R.id.tv_error);
        AppRun.waitFor(() -> message.getText().toString().equals("اعلانی موجود نیست."));
    }
}
