/*
 * Drives the app's screens under Robolectric, starting from the main page Ac_MP, and checks posts,
 * comments, likes, saves, options dialogs, and category, row and search lists against a
 * StandInServer. The assertions read that server's backend state and its request log. Each test
 * gets a fresh server from the @Before method, may sign a user in with UserFunction.loginUser, and
 * builds the main page through AppRun. It then finds views by their shown text and clicks them,
 * with AppRun.run or AppRun.waitFor between steps so queued work and replies land first. Tests
 * that check votes and reports wait for them on the server after exit, which needs mainPage to
 * have run.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_CommentOptions;
import ir.zendatia.papillon.papillonsmsbank.dialogs.LoginPromptDialog;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_PostOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** What a user does with posts, from the main page, against the stand-in, on a phone-sized screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PostsTest {

    /**
     * Replaced in every test; tests read server.backend for posts, likes, comments, votes, flags
     * and settings, and server.requests for the method-and-path lines it received.
     */
    private StandInServer server;
    /**
     * Set only by mainPage, so exit works only after mainPage has run in the same test.
     */
    private AppRun app;

    // each test begins from the seed, so what one test sends changes no other test
    @Before
    public void startServer() {
        StandInServer.start().stop();
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        // Stops the instance this test's startServer kept, so each test ends with the server it
        // began with.
        server.stop();
    }

    private void signIn(String hid, String name) {
        // The backend learns the token before the device stores it, and both sides build it the
        // same way, so hid u1001 gives token-u1001 on each.
        server.backend.signIn(hid, "token-" + hid);
        // loginUser needs a Context, so a bare Activity is built and set up only to supply one;
        // the display name is passed for both of the first two text arguments.
        UserFunction.loginUser(Robolectric.buildActivity(Activity.class).setup().get(),
                name, name, null, null, hid, "token-" + hid, "-1", "27ae60");
    }

    /** The main page once its first-run dialogs have shown. */
    private Ac_MP mainPage() throws Exception {
        // A new AppRun for every main page; the instance is kept for exit to follow activities on.
        app = new AppRun();
        return app.mainPageWithItsDialogs();
    }

    /** Leaves the app from the main page's exit dialog, which sends what is queued. */
    private void exit(Ac_MP mp) throws Exception {
        // Back on the main page shows the exit dialog and yes confirms it. follow then waits, with
        // a limit of 5000, until the current activity is a Blk that is finishing.
        mp.onBackPressed();
        yes();
        app.follow(current -> current instanceof Blk && current.isFinishing(), 5000);
    }

    /** Answers yes in the alert dialog shown last. */
    static void yes() throws Exception {
        // An alert dialog must already be showing; its positive button is pressed and 100 of
        // looper time lets the click handler's work finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
    }

    /** Long-presses a post's or a comment's view and returns the options dialog it shows. */
    static Dialog options(View view) throws Exception {
        // After the long press, the shown dialogs are searched from the newest backwards, because
        // options dialogs opened earlier in the same test stay in the list; the first
        // D_PostOptions or D_CommentOptions met is returned.
        view.performLongClick();
        AppRun.run(100);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof D_PostOptions || shown.get(i) instanceof D_CommentOptions) return shown.get(i);
        }
        throw new AssertionError("no options shown");
    }

    static Ac_Post byId(Activity from, String id) {
        // Opens a post through the "id" extra rather than a web link; setup runs the full create,
        // start and resume cycle.
        return Robolectric.buildActivity(Ac_Post.class, new Intent(from, Ac_Post.class).putExtra("id", id)).setup().get();
    }

    private boolean likedOnServer(String hid, String postId) {
        // JsonArray.contains compares by equals, so a fresh JsonPrimitive with the same hid
        // matches the stored liker.
        return server.backend.post(postId).getAsJsonArray("likers").contains(new JsonPrimitive(hid));
    }

    /**
     * A post counts as saved only when its id is in the content database and the "sst" preference
     * for that id is 1; either one alone gives false. The helper is closed before the preference
     * is read.
     */
    private static boolean saved(Context context, String id) {
        ContentDbHelper db = new ContentDbHelper(context);
        boolean saved = db.posts_getAllPostsIds().contains(id);
        db.close();
        return saved && context.getSharedPreferences("sst", 0).getInt(id, 0) == 1;
    }

    /** Clicks the nearest view that takes clicks around the label with exactly this text. */
    static void click(View root, String text) throws Exception {
        // Up to 100 rounds, each followed by 100 of looper time, before the label is declared
        // missing.
        for (int i = 0; i < 100; i++) {
            List<TextView> found = new ArrayList<>();
            collect(root, text, found);
            for (View view : found) {
                // collect matches on contains, so a label that only holds the text inside a longer
                // one is skipped and only an exact label is clicked.
                if (!((TextView) view).getText().toString().equals(text)) continue;
                while (!view.hasOnClickListeners()) view = (View) view.getParent();
                view.performClick();
                AppRun.run(100);
                // Only the first exact match in depth-first order is clicked, then the helper
                // returns.
                return;
            }
            AppRun.run(100);
        }
        throw new AssertionError("no label " + text);
    }

    static int icon(View parent, int id) {
        // Returns the resource id the shown drawable was created from, so tests can compare it
        // with R.drawable constants such as heart, heart_on or save_on.
        return shadowOf(((android.widget.ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The shown text view whose text contains the given text, once there is one. */
    static TextView find(View root, String text) throws Exception {
        List<TextView> found = new ArrayList<>();
        // Stops at the first round that finds any match; the first match in depth-first order is
        // returned.
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            collect(root, text, found);
            if (found.isEmpty()) AppRun.run(100);
        }
        if (found.isEmpty()) throw new AssertionError("not shown: " + text);
        return found.get(0);
    }

    static TextView find(Activity screen, String text) throws Exception {
        return find(screen.getWindow().getDecorView(), text);
    }

    private static void collect(View view, String text, List<TextView> found) {
        // Only shown views count, and text matches on contains, so a short fragment finds the
        // whole text view that holds it.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            // Children are visited in index order, which gives a depth-first pre-order over the
            // view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** The card (post or comment) that shows the text. */
    static View card(Activity screen, String text) throws Exception {
        return card(screen.getWindow().getDecorView(), text);
    }

    static View card(View root, String text) throws Exception {
        View view = find(root, text);
        while (view.getId() != R.id.card_view) view = (View) view.getParent();
        return view;
    }

    /** The activity the app started last, running. */
    static <T extends Activity> T started(Class<T> type) throws Exception {
        // Started intents are only recorded; getNextStartedActivity takes the oldest recorded one
        // off the queue, so each call uses up one launch.
        AppRun.run(100);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Once the target class is checked, the activity is built from that same intent, so its
        // extras are the ones the app sent.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        AppRun.run(300);
        return activity;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void doubleTap(View view) throws Exception {
        // Builds two taps at t, t+50 and t+150, t+200. i%2 picks DOWN for indices 0 and 2 and UP
        // for 1 and 3, so each tap lasts 50 with a gap of 100 before the next. All events are at
        // point 10,10 and share down time t.
        long t = SystemClock.uptimeMillis();
        long[] times = {t, t + 50, t + 150, t + 200};
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, times[i], i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0);
            view.dispatchTouchEvent(e);
            // Each obtained event is recycled once it has been dispatched.
            e.recycle();
        }
        AppRun.run(100);
    }

    static void refresh(Activity screen) throws Exception {
        refresh(screen.findViewById(R.id.swipe_container));
    }

    /** Pulls to refresh the list that holds the view. */
    static void refresh(View inList) throws Exception {
        View swipe = inList;
        while (!(swipe instanceof SwipeRefreshLayout)) swipe = (View) swipe.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AppRun.run(300);
    }

    private static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means an active CONNECTED Wi-Fi network; offline sets no active network at all.
        if (online) shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        else shadowOf(cm).setActiveNetworkInfo(null);
    }

    private int comments(String postId) {
        // Counts every comment the backend holds for the post, whoever wrote it.
        return server.backend.post(postId).getAsJsonArray("comments").size();
    }

    /**
     * Post 212 gets 12 comments, numbered 1 to 12, before the main page opens. The list first
     * holds 10 comments plus 2 other adapter entries. Reporting an idle scroll near the end loads
     * the remaining 2, with offset 10 in the request path.
     */
    @Test
    public void aCardOpensItsPostWhoseCommentsComeTenAtATimeAndAPullRefreshesIt() throws Exception {
        for (int i = 1; i <= 12; i++) server.backend.comment("u1002", "212", "نظر شماره " + i);
        Ac_MP mp = mainPage();
        card(mp, "صبح یعنی یک فرصت").performClick();
        Ac_Post post = started(Ac_Post.class);
        find(post, "نظر شماره 12");
        // The count is shown in Persian digits, 12 here.
        assertEquals("۱۲", text(post, R.id.tv_comment_num));
        ListView list = (ListView) post.findViewById(R.id.listview);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 10 + 2);
        // Ten scrolls by the list height push the view toward the end before the idle state is
        // reported.
        for (int i = 0; i < 10; i++) list.scrollListBy(list.getHeight());
        AppRun.run(200);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 12 + 2);
        assertTrue(server.requests.contains("GET api.example/410/comment/post/212/10"));

        // Changes made on the server while the post is open are expected only after the pull
        // refresh.
        server.backend.comment("u1001", "212", "نظر تازه");
        server.backend.like("u1002", "212");
        // Every refresh of an open post in these tests comes after 1500 of looper time.
        AppRun.run(1500);
        refresh(post);
        // Back to the top so the newest comment is on screen, since find ignores views that are
        // not shown.
        list.setSelection(0);
        find(post, "نظر تازه");
        assertEquals("۱", text(post, R.id.tv_like_num));
        // The 12 seeded comments plus the new one give 13.
        assertEquals("۱۳", text(post, R.id.tv_comment_num));
    }

    /**
     * Post 205 is changed on the server after the main page exists but before the post opens, so
     * its counts of 1 and 1 come from the server.
     */
    @Test
    public void aPostOpensByIdAndByLinkWithItsCountsAndOneHeader() throws Exception {
        Ac_MP mp = mainPage();
        server.backend.like("u1002", "205");
        server.backend.comment("u1001", "205", "تولدشان مبارک");
        Ac_Post byId = byId(mp, "205");
        find(byId, "تولد مادرم مبارک");
        find(byId, "تولدشان مبارک");
        assertEquals("۱", text(byId, R.id.tv_like_num));
        assertEquals("۱", text(byId, R.id.tv_comment_num));

        // A web link whose path ends in the post id must resolve to Ac_Post through the manifest.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/pub/posts/206"));
        assertEquals(Ac_Post.class.getName(), mp.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Built offline, the screen shows the no-connection text. After going online the loading
        // area is clicked twice before the post text is expected.
        setOnline(mp, false);
        Ac_Post byLink = Robolectric.buildActivity(Ac_Post.class, link).setup().get();
        find(byLink, "ارتباط با اینترنت برقرار نیست");
        setOnline(mp, true);
        byLink.findViewById(R.id.ll_loading).performClick();
        byLink.findViewById(R.id.ll_loading).performClick();
        find(byLink, "هفت سین امسال");
        AppRun.run(500);
        // After the retries the list still has exactly one header view.
        assertEquals(1, ((ListView) byLink.findViewById(R.id.listview)).getHeaderViewsCount());
    }

    /**
     * Signed in as u1001, who comments on post 211, where u1002 already has one comment.
     */
    @Test
    public void aSignedInUserCommentsAndRepliesOnAPost() throws Exception {
        signIn("u1001", "سارا");
        server.backend.comment("u1002", "211", "سلام به همه");
        Ac_MP mp = mainPage();
        card(mp, "گوشی ام را شارژ کردم").performClick();
        Ac_Post post = started(Ac_Post.class);
        View others = card(post, "سلام به همه");
        EditText box = (EditText) post.findViewById(R.id.comment_edittext);
        box.setText("چه جمله زیبایی");
        post.findViewById(R.id.img_send).performClick();
        // One seeded comment plus one sent gives 2; the box must be empty afterwards.
        AppRun.waitFor(() -> comments("211") == 2);
        find(post.findViewById(R.id.ll_mycomment), "چه جمله زیبایی");
        assertEquals("", box.getText().toString());

        // Replying to u1002's comment shows the replying bar with that author's name.
        others.findViewById(R.id.tv_comment_reply_to_this_comment).performClick();
        assertEquals(View.VISIBLE, post.findViewById(R.id.ll_replying).getVisibility());
        assertEquals("علی", text(post, R.id.tv_comment_replied_to_name));
        box.setText("سلام علی جان");
        post.findViewById(R.id.img_send).performClick();
        AppRun.waitFor(() -> comments("211") == 3);
        // The reply is the third comment, index 2, and its replied_id equals the id of the first
        // comment, the one it answers.
        JsonElement reply = server.backend.post("211").getAsJsonArray("comments").get(2);
        assertEquals("سلام علی جان", reply.getAsJsonObject().get("content").getAsString());
        assertEquals(server.backend.post("211").getAsJsonArray("comments").get(0).getAsJsonObject().get("id"),
                reply.getAsJsonObject().get("replied_id"));
        find(post.findViewById(R.id.ll_mycomment), "در پاسخ به علی");
        // Sending the reply hides the replying bar again.
        assertEquals(View.GONE, post.findViewById(R.id.ll_replying).getVisibility());

        // With cm_allowed set to "0" and the post refreshed, the box turns disabled. A further
        // send makes no request, so the send-for-post count stays at the 2 made above.
        server.backend.post("211").addProperty("cm_allowed", "0");
        AppRun.run(1500);
        refresh(post);
        AppRun.waitFor(() -> !box.isEnabled());
        post.findViewById(R.id.img_send).performClick();
        AppRun.run(500);
        assertEquals(2, AppRun.requestsTo(server, "/410/comment/send-for-post"));
    }

    /**
     * Checks the send rules in turn. A guest gets the sign-in prompt. A signed-in user is refused
     * an all-blank text and a text of 401 letters. 200 copies of two letters and a space are
     * accepted: 600 characters, but 400 letters.
     */
    @Test
    public void aCommentIsSentOnlySignedInNotToOneselfNotEmptyAndAtMost400Letters() throws Exception {
        // The id of the seeded own comment is kept to show at the end that it is still the first
        // comment.
        String own = server.backend.comment("u1001", "208", "نظر خودم");
        Ac_MP mp = mainPage();
        Ac_Post post = byId(mp, "208");
        View mine = card(post, "نظر خودم");
        EditText box = (EditText) post.findViewById(R.id.comment_edittext);
        box.setText("نظر مهمان");
        post.findViewById(R.id.img_send).performClick();
        // Nobody is signed in yet, so sending only opens LoginPromptDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginPromptDialog);

        signIn("u1001", "سارا");
        String[] texts = {"   ", new String(new char[401]).replace('\0', 'ب'), new String(new char[200]).replace("\0", "بب ")};
        String[] toasts = {"لطفا نظر خود را وارد کنید", "نظر شما بلند تر از حد مجاز است", "نظر شما ثبت شد."};
        for (int i = 0; i < texts.length; i++) {
            box.setText(texts[i]);
            post.findViewById(R.id.img_send).performClick();
            final String toast = toasts[i];
            // Each case waits for its own toast; only the third case is stored.
            AppRun.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        // The seeded own comment plus the one accepted text gives 2.
        assertEquals(2, comments("208"));
        mine.findViewById(R.id.tv_comment_reply_to_this_comment).performClick();
        box.setText("پاسخ به خودم");
        post.findViewById(R.id.img_send).performClick();
        // Replying to one's own comment is refused with a toast and nothing is sent, so the count
        // stays 2.
        assertEquals("امکان پاسخ به نظر خودتان وجود ندارد", ShadowToast.getTextOfLatestToast());
        AppRun.run(300);
        assertEquals(2, comments("208"));
        assertEquals(own, server.backend.post("208").getAsJsonArray("comments").get(0).getAsJsonObject().get("id").getAsString());
    }

    /**
     * Post 209 is reopened for each cm_allowed value. The box then holds a message and is
     * disabled, and only "1" leaves it empty and enabled. States "0" and "10" show one message,
     * "2" and "20" the other.
     */
    @Test
    public void commentsAreClosedForEachClosedStateOfAPost() throws Exception {
        Ac_MP mp = mainPage();
        String[] states = {"0", "2", "10", "20", "1"};
        String[] shown = {"ارسال نظر برای این پست غیر فعال است.", "ارسال نظر توسط ارسال کننده پست غیرفعال شده است.",
                "ارسال نظر برای این پست غیر فعال است.", "ارسال نظر توسط ارسال کننده پست غیرفعال شده است.", ""};
        for (int i = 0; i < states.length; i++) {
            server.backend.post("209").addProperty("cm_allowed", states[i]);
            Ac_Post post = byId(mp, "209");
            find(post, "تو آرامش روزهای شلوغ منی.");
            EditText box = (EditText) post.findViewById(R.id.comment_edittext);
            assertEquals(shown[i], box.getText().toString());
            assertEquals(states[i].equals("1"), box.isEnabled());
        }
    }

    /**
     * A guest up-vote shows +1 at once, but a down-vote asks for sign-in first; after sign-in it
     * shows -1. The test expects both votes in commentVotes only after exit, and a reopened post
     * reads +1 back from the totals.
     */
    @Test
    public void commentVotesAreKeptThenSentOnExitAndComeBackInTheTotals() throws Exception {
        String first = server.backend.comment("u1002", "207", "اولین نظر");
        String second = server.backend.comment("u1003", "207", "دومین نظر");
        Ac_MP mp = mainPage();
        Ac_Post post = byId(mp, "207");
        View up = card(post, "اولین نظر"), down = card(post, "دومین نظر");
        up.findViewById(R.id.comment_img_plus).performClick();
        assertEquals("+۱", ((TextView) up.findViewById(R.id.tv_comment_tot)).getText().toString());
        down.findViewById(R.id.comment_img_minus).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginPromptDialog);
        signIn("u1001", "سارا");
        down.findViewById(R.id.comment_img_minus).performClick();
        assertEquals("-۱", ((TextView) down.findViewById(R.id.tv_comment_tot)).getText().toString());

        exit(mp);
        AppRun.waitFor(() -> server.backend.commentVotes.containsKey(second));
        // commentVotes is keyed by comment id, with 1 for the up-vote and -1 for the down-vote.
        assertEquals(Integer.valueOf(1), server.backend.commentVotes.get(first));
        assertEquals(Integer.valueOf(-1), server.backend.commentVotes.get(second));
        Ac_Post again = byId(mp, "207");
        assertEquals("+۱", ((TextView) card(again, "اولین نظر").findViewById(R.id.tv_comment_tot)).getText().toString());
    }

    /**
     * Likes on 211 and 210 stay on the device and none is sent. Liking 212 inside the post is the
     * third and sends all three. The later unlike in the post reaches the main page through the
     * activity result.
     */
    @Test
    public void likesFromCardsAndThePostAreSentAtTheThirdAndTheLastStateReturnsToTheList() throws Exception {
        signIn("u1001", "سارا");
        server.backend.like("u1002", "212");
        Ac_MP mp = mainPage();
        // Autosave state 0 keeps these likes from saving posts.
        Helper.setAutosaveState(mp, 0);
        View first = card(mp, "صبح یعنی یک فرصت"), second = card(mp, "گوشی ام را شارژ");
        doubleTap(second.findViewById(R.id.tv_text));
        // A second double tap leaves the count at 1, so double-tapping only sets the like.
        doubleTap(second.findViewById(R.id.tv_text));
        assertEquals("۱", ((TextView) second.findViewById(R.id.tv_like_num)).getText().toString());
        card(mp, "دوستی یعنی همین").findViewById(R.id.ll_heart).performClick();
        assertTrue(PapillonUtils.isPostLiked(mp, "211") && PapillonUtils.isPostLiked(mp, "210"));
        AppRun.run(300);
        // Two likes are pending, so neither has reached the server yet.
        assertFalse(likedOnServer("u1001", "211"));

        first.performClick();
        Ac_Post post = started(Ac_Post.class);
        post.findViewById(R.id.ll_heart).performClick();
        // u1002's seeded like plus this one give 2.
        assertEquals("۲", text(post, R.id.tv_like_num));
        // The third pending like sends all three.
        AppRun.waitFor(() -> likedOnServer("u1001", "212") && likedOnServer("u1001", "211") && likedOnServer("u1001", "210"));
        post.findViewById(R.id.tv_like_num).performClick();
        Ac_UserList likers = started(Ac_UserList.class);
        find(likers, "سارا");
        find(likers, "علی");

        post.findViewById(R.id.ll_heart).performClick();
        post.finish();
        // The main page started the post for a result; the post's result code and intent are
        // handed back with receiveResult.
        Intent opened = shadowOf(mp).getNextStartedActivityForResult().intent;
        shadowOf(mp).receiveResult(opened, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        AppRun.run(300);
        View returned = card(mp, "صبح یعنی یک فرصت");
        // After the unlike the card reads 1, the seeded like, and shows the plain heart.
        assertEquals("۱", ((TextView) returned.findViewById(R.id.tv_like_num)).getText().toString());
        assertEquals(R.drawable.heart, icon(returned, R.id.img_heart));

        View view = returned;
        while (!(view instanceof RecyclerView)) view = (View) view.getParent();
        RecyclerView list = (RecyclerView) view;
        // A large scroll makes the list load more items until it holds more than 14.
        list.scrollBy(0, 100000);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() > 14);
        list.scrollToPosition(14);
        card(list, "پریدن به نتیجه گیری").performClick();
        Ac_Post afterAd = started(Ac_Post.class);
        afterAd.findViewById(R.id.ll_heart).performClick();
        afterAd.finish();
        opened = shadowOf(mp).getNextStartedActivityForResult().intent;
        shadowOf(mp).receiveResult(opened, shadowOf(afterAd).getResultCode(), shadowOf(afterAd).getResultIntent());
        AppRun.run(300);
        // A like in a post opened far down the list also comes back to its card as heart_on.
        assertEquals(R.drawable.heart_on, icon(card(list, "پریدن به نتیجه گیری"), R.id.img_heart));
    }

    /**
     * setLikeStatus is called directly, and two likes send nothing until a third sends all three.
     * An unlike of 101 with likes on 104 and 105 still sends nothing, so the unlike is not counted
     * among the three. The like on 106 makes three, the unlike goes with them, and nothing stays
     * pending.
     */
    @Test
    public void likesWaitUntilThreeArePendingAndUnlikesGoWithTheNextSend() throws Exception {
        signIn("u1001", "سارا");
        Ac_MP mp = mainPage();
        String like = "POST api.messages.example/410/post/like/";
        PapillonUtils.setLikeStatus(mp, "101", 1, 1);
        PapillonUtils.setLikeStatus(mp, "102", 1, 1);
        AppRun.run(300);
        // The request log holds method-and-path lines, here the like endpoint.
        assertFalse(server.requests.contains(like));
        PapillonUtils.setLikeStatus(mp, "103", 1, 1);
        AppRun.waitFor(() -> likedOnServer("u1001", "101") && likedOnServer("u1001", "102") && likedOnServer("u1001", "103"));
        AppRun.run(300);

        PapillonUtils.setLikeStatus(mp, "101", 0, 1);
        PapillonUtils.setLikeStatus(mp, "104", 1, 0);
        PapillonUtils.setLikeStatus(mp, "105", 1, 1);
        AppRun.run(300);
        assertTrue(likedOnServer("u1001", "101"));
        PapillonUtils.setLikeStatus(mp, "106", 1, 1);
        AppRun.waitFor(() -> !likedOnServer("u1001", "101") && likedOnServer("u1001", "106"));
        assertTrue(likedOnServer("u1001", "104") && likedOnServer("u1001", "105"));
        LikesPostsDbHelper likes = new LikesPostsDbHelper(mp);
        // The local queue of likes to send must be empty after the sends.
        assertEquals(0, likes.getLikeIdsToSend_Count());
        likes.close();
    }

    /**
     * The save button toggles the post in and out of storage. The first like asks the autosave
     * question, and a yes sets the state to 1 and saves. The next like saves too, until the state
     * is set back to 0.
     */
    @Test
    public void aCardSavesAndUnsavesItsPostAndALikeSavesItAsTheAutosaveSettingSays() throws Exception {
        Ac_MP mp = mainPage();
        View card = card(mp, "گوشی ام را شارژ");
        card.findViewById(R.id.ll_save).performClick();
        // Saved needs both the database row and the preference, and the icon must turn to save_on.
        AppRun.waitFor(() -> saved(mp, "211") && icon(card, R.id.img_save) == R.drawable.save_on);
        card.findViewById(R.id.ll_save).performClick();
        AppRun.waitFor(() -> !saved(mp, "211"));

        card.findViewById(R.id.ll_heart).performClick();
        assertEquals("ذخیره خودکار", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        yes();
        AppRun.waitFor(() -> saved(mp, "211"));
        assertEquals(1, Helper.getAutosaveState(mp));
        View other = card(mp, "دوستی یعنی همین");
        other.findViewById(R.id.ll_heart).performClick();
        AppRun.waitFor(() -> saved(mp, "210"));

        Helper.setAutosaveState(mp, 0);
        card(mp, "صبح یعنی یک فرصت").findViewById(R.id.ll_heart).performClick();
        AppRun.run(500);
        assertFalse(saved(mp, "212"));
    }

    /**
     * As a guest, the delete entry is hidden. options(card) is called again for each entry that
     * follows.
     */
    @Test
    public void aPostsOptionsShareCopyShareItsLinkListLikersSendAnSmsAndReportIt() throws Exception {
        server.backend.like("u1002", "210");
        Ac_MP mp = mainPage();
        View card = card(mp, "دوستی یعنی همین");
        Dialog options = options(card);
        assertEquals(View.GONE, options.findViewById(R.id.tv_delete).getVisibility());
        options.findViewById(R.id.tv_share).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Sharing starts a chooser whose EXTRA_INTENT carries the post text.
        assertEquals("دوستی یعنی همین که هستی.", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        options(card).findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) mp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("دوستی یعنی همین که هستی.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        options(card).findViewById(R.id.tv_sharelink).performClick();
        share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The shared link is turned into a VIEW intent that must resolve to Ac_Post and open the
        // same post.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)));
        assertEquals(Ac_Post.class.getName(), mp.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        find(Robolectric.buildActivity(Ac_Post.class, link).setup().get(), "دوستی یعنی همین که هستی.");
        options(card).findViewById(R.id.tv_likers).performClick();
        find(started(Ac_UserList.class), "علی");
        options(card).findViewById(R.id.tv_sendsms).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The SMS intent has bare "sms:" data with no recipient, and carries the post text in
        // sms_body.
        assertEquals("sms:", sms.getDataString());
        assertEquals("دوستی یعنی همین که هستی.", sms.getStringExtra("sms_body"));

        options(card).findViewById(R.id.tv_report).performClick();
        yes();
        // The report is queued in preferences as a comma-terminated id list, "210," for one id,
        // and reaches the server as flag post:210 after exit.
        assertEquals("210,", Helper.getSharedPreferences_Reports_Posts(mp).getString("toReportIds", ""));
        exit(mp);
        AppRun.waitFor(() -> server.backend.flags.containsKey("post:210"));
    }

    /**
     * Signed in as u1001, owner of post 210, the report entry is hidden. Closing comments sets
     * cm_allowed to "2" on the server and disables the box in the opened post; reopening sets "1".
     * Delete then removes the post.
     */
    @Test
    public void theOwnerClosesAndReopensCommentingAndRemovesTheirPost() throws Exception {
        signIn("u1001", "سارا");
        Ac_MP mp = mainPage();
        View card = card(mp, "دوستی یعنی همین");
        Dialog options = options(card);
        assertEquals(View.GONE, options.findViewById(R.id.tv_report).getVisibility());
        TextView toggle = (TextView) options.findViewById(R.id.tv_close_commenting);
        assertEquals("غیرفعال کردن نظرات", toggle.getText().toString());
        toggle.performClick();
        yes();
        AppRun.waitFor(() -> "2".equals(server.backend.post("210").get("cm_allowed").getAsString()));

        card.performClick();
        Ac_Post post = started(Ac_Post.class);
        EditText box = (EditText) post.findViewById(R.id.comment_edittext);
        assertFalse(box.isEnabled());
        // In the opened post the same entry now offers to reopen comments.
        toggle = (TextView) options(card(post, "دوستی یعنی همین")).findViewById(R.id.tv_close_commenting);
        assertEquals("فعال کردن نظرات", toggle.getText().toString());
        toggle.performClick();
        yes();
        AppRun.waitFor(() -> "1".equals(server.backend.post("210").get("cm_allowed").getAsString()));
        AppRun.run(1500);
        refresh(post);
        // The refresh picks up the reopened state and enables the box.
        AppRun.waitFor(box::isEnabled);
        post.finish();

        options(card).findViewById(R.id.tv_delete).performClick();
        yes();
        // The backend returns null for a removed post.
        AppRun.waitFor(() -> server.backend.post("210") == null);
        assertEquals("پست حذف شد.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Comments by u1001, u1003 and u1002 are seeded over posts 210, 201 and 211. On one's own
     * comment, the per-user delete and the report are hidden. Removing u1003's comments in the
     * current post leaves 201 at 2. Removing u1002's in all of the owner's posts takes 201 to 1
     * but leaves 211 at 1, so 211 is not among u1001's posts.
     */
    @Test
    public void thePostsOwnerRemovesOneCommentOrAUsersCommentsHereOrEverywhereAndOthersReportThem() throws Exception {
        signIn("u1001", "سارا");
        server.backend.comment("u1001", "210", "نظر خود سارا");
        server.backend.comment("u1003", "210", "نظر مریم");
        server.backend.comment("u1003", "201", "نظر مریم در پست دیگر");
        server.backend.comment("u1002", "210", "نظر علی");
        server.backend.comment("u1002", "201", "نظر علی در پست دیگر");
        String report = server.backend.comment("u1002", "211", "نظر علی در پست خودش");
        Ac_MP mp = mainPage();
        card(mp, "دوستی یعنی همین").performClick();
        Ac_Post post = started(Ac_Post.class);
        Dialog own = options(card(post, "نظر خود سارا"));
        for (int id : new int[]{R.id.tv_delete_all_of_this_user_in_current_post, R.id.tv_report}) {
            assertEquals(View.GONE, own.findViewById(id).getVisibility());
        }
        own.findViewById(R.id.tv_delete).performClick();
        yes();
        // Also waits for the deleted comment to leave the screen.
        AppRun.waitFor(() -> comments("210") == 2 && !AppRun.shows(post, "نظر خود سارا"));
        options(card(post, "نظر مریم")).findViewById(R.id.tv_delete_all_of_this_user_in_current_post).performClick();
        yes();
        AppRun.waitFor(() -> comments("210") == 1 && comments("201") == 2);
        options(card(post, "نظر علی")).findViewById(R.id.tv_delete_all_of_this_user_in_all_of_your_posts).performClick();
        yes();
        AppRun.waitFor(() -> comments("210") == 0 && comments("201") == 1 && comments("211") == 1);
        AppRun.waitFor(() -> !AppRun.shows(post, "نظر مریم") && !AppRun.shows(post, "نظر علی"));

        // On post 211, another user's comment can be reported but not deleted. The flag key is
        // comment: plus the id returned when the comment was seeded.
        Dialog others = options(card(byId(mp, "211"), "نظر علی در پست خودش"));
        assertEquals(View.GONE, others.findViewById(R.id.tv_delete).getVisibility());
        others.findViewById(R.id.tv_report).performClick();
        yes();
        exit(mp);
        AppRun.waitFor(() -> server.backend.flags.containsKey("comment:" + report));
    }

    /**
     * Scrolls the main list to position 9 to reach the post. The first clickable span in its text
     * opens the tag list titled with that tag. The author's name and picture each open Ac_UP with
     * hid u1002.
     */
    @Test
    public void aTagInAPostListsItsPostsAndTheAuthorsNameAndPictureOpenTheirPage() throws Exception {
        Ac_MP mp = mainPage();
        View first = card(mp, "صبح یعنی یک فرصت");
        android.support.v7.widget.RecyclerView list = null;
        // Walks up from the card until the RecyclerView; the loop ends only when one is found.
        for (View v = first; list == null; v = (View) v.getParent()) {
            if (v instanceof android.support.v7.widget.RecyclerView) list = (android.support.v7.widget.RecyclerView) v;
        }
        list.scrollToPosition(9);
        card(mp, "رفیق خوب، گنج است").performClick();
        Ac_Post post = started(Ac_Post.class);
        TextView text = find(post, "رفیق خوب، گنج است");
        // The tags in the text are ClickableSpans, and the first one is clicked.
        android.text.style.ClickableSpan[] tags = ((android.text.Spanned) text.getText()).getSpans(0, text.length(), android.text.style.ClickableSpan.class);
        tags[0].onClick(text);
        Ac_PostList_ByTag byTag = started(Ac_PostList_ByTag.class);
        assertEquals("#دوستی", text(byTag, R.id.tv_title));
        // started uses up one launch per pass, so each click is checked on its own.
        for (int id : new int[]{R.id.tv_user_name, R.id.img_user_pic}) {
            post.findViewById(id).performClick();
            Ac_UP profile = started(Ac_UP.class);
            assertEquals("u1002", profile.getIntent().getStringExtra("hid"));
            assertEquals("علی", profile.getIntent().getStringExtra("name"));
            assertFalse(profile.isFinishing());
        }
    }

    /**
     * A guest is sent to sign in. Once signed in, picking a parent category and then a child
     * closes the picker and names the child on the subject label. A short text and a text with 16
     * tags are refused with toasts. The accepted post is stored as 213 with cat_id 41 and user
     * u1001, and after a refresh the main list shows it.
     */
    @Test
    public void aGuestIsAskedToSignInAndAUserSendsAPostIntoACategoryThatThenLeadsTheLatest() throws Exception {
        server.backend.settings.getAsJsonObject("time_to_live").addProperty("posts", 0);
        Ac_MP mp = mainPage();
        mp.findViewById(R.id.rel_sendsms).performClick();
        AppRun.run(100);
        Dialog send = ShadowDialog.getLatestDialog();
        EditText text = (EditText) send.findViewById(R.id.sendsms_et_sms);
        String content = "یک پیام تازه برای همه دوستان خوبم #رفاقت";
        text.setText(content);
        send.findViewById(R.id.sendsms_tv_send).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginPromptDialog);

        signIn("u1001", "سارا");
        send.findViewById(R.id.sendsms_tv_subject).performClick();
        AppRun.run(100);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The parent label opens its child list, and the child label picks the category and closes
        // the picker.
        click(picker.getWindow().getDecorView(), "دوستی");
        click(picker.getWindow().getDecorView(), "رفاقت");
        assertFalse(picker.isShowing());
        assertEquals("دسته بندی : رفاقت", ((TextView) send.findViewById(R.id.sendsms_tv_subject)).getText().toString());
        StringBuilder tags = new StringBuilder("شانزده برچسب برای یک پست");
        for (int i = 1; i <= 16; i++) tags.append(" #برچسب").append(i);
        String[] texts = {"پیام کوتاه", tags.toString()};
        // The short text falls under the 20-letter minimum that the first toast states; the second
        // text carries 16 tags.
        String[] toasts = {"حداقل طول مجاز ۲۰ حرف می باشد.", "تعداد تگ ها بیشتر از حد مجاز می باشد"};
        for (int i = 0; i < texts.length; i++) {
            text.setText(texts[i]);
            send.findViewById(R.id.sendsms_tv_send).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        text.setText(content);
        send.findViewById(R.id.sendsms_tv_send).performClick();
        // Waits both for the new post on the server and for the send dialog to close.
        AppRun.waitFor(() -> server.backend.post("213") != null && !send.isShowing());
        assertEquals("41", server.backend.post("213").get("cat_id").getAsString());
        assertEquals("u1001", server.backend.post("213").get("user").getAsString());
        assertEquals("پست شما ارسال شد.", ShadowToast.getTextOfLatestToast());

        // A refresh started from any card in the main list brings the new post in.
        refresh(card(mp, "صبح یعنی یک فرصت"));
        find(mp, content);
    }

    /**
     * Post 118 gets two server likes and 116 one; 116 is also liked on the device. The category
     * reached from the last tab lists three local posts, and after a lc-by-id request the fnum
     * preference holds 2 for 118. The tv_mylikes filter narrows the list to one post, and
     * tv_userlikes shows all three.
     */
    @Test
    public void aCategoryListsItsLocalPostsAllLikedOrByLikesWithTheServersCounts() throws Exception {
        server.backend.like("u1002", "118");
        server.backend.like("u1003", "118");
        server.backend.like("u1002", "116");
        Ac_MP mp = mainPage();
        PapillonUtils.setLikeStatus(mp, "116", 1, 0);
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) mp.findViewById(R.id.tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        AppRun.run(300);
        click(mp.getWindow().getDecorView(), "دوستی");
        click(mp.getWindow().getDecorView(), "رفاقت");
        Ac_PostList_ByCat byCat = started(Ac_PostList_ByCat.class);
        AppRun.waitFor(() -> text(byCat, R.id.tv_title).equals("رفاقت (۳)"));
        find(byCat, "رفاقت یعنی بی حرف فهمیدن.");
        AppRun.waitFor(() -> mp.getSharedPreferences("fnum", 0).getInt("118", 0) == 2);
        assertTrue(server.requests.contains("GET api.service.example/410/post/lc-by-id/"));
        String[] modes = {"tv_mylikes", "tv_userlikes"};
        String[] titles = {"رفاقت (۱)", "رفاقت (۳)"};
        String[] firsts = {"دوست خوب مثل ستاره است", "ممنون که همیشه کنارم هستی."};
        for (int i = 0; i < modes.length; i++) {
            byCat.findViewById(R.id.rel_acbar_filter).performClick();
            android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Filter entries are looked up by their resource name.
            popup.getContentView().findViewById(byCat.getResources().getIdentifier(modes[i], "id", byCat.getPackageName())).performClick();
            final String title = titles[i];
            AppRun.waitFor(() -> text(byCat, R.id.tv_title).equals(title));
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) byCat.findViewById(R.id.recyclerview);
            AppRun.run(300);
            // Only the start of the first child's text is checked, which fixes the order each mode
            // gives.
            assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tv_text)).getText().toString().startsWith(firsts[i]));
        }
    }

    @Test
    public void aServerRowOpensAListOfTheUrlItNames() throws Exception {
        JsonObject row = new JsonObject();
        row.addProperty("row_id", "100");
        row.addProperty("row_type", "2");
        row.addProperty("title", "");
        row.addProperty("url", "");
        row.addProperty("json_toopen", "{\"onclick_type\":\"1\",\"class_name\":\"Ac_PostList_ByUrl\",\"extras\":"
                + "\"string###title###پست های تازه###string###url###https://api.backend.example/410/post/latest/@offset###int###type###101\"}");
        row.addProperty("json_toshow", "{\"background_color\":\"4175A6\",\"img_url\":\"-\",\"text\":\"پست های تازه\","
                + "\"text_color\":\"FFFFFF\",\"text_bold\":true,\"text_size\":\"15\"}");
        server.backend.addRow(row);
        Ac_MP mp = mainPage();
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) mp.findViewById(R.id.tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        // The row list is found from a known label, then scrolled half its height so the new row
        // is shown.
        View rows = find(mp, "جستجو در پیامک");
        while (!(rows instanceof ListView)) rows = (View) rows.getParent();
        ((ListView) rows).scrollListBy(rows.getHeight() / 2);
        click(rows, "پست های تازه");
        Ac_PostList_ByUrl byUrl = started(Ac_PostList_ByUrl.class);
        assertEquals("پست های تازه", text(byUrl, R.id.tv_title));
        find(byUrl, "صبح یعنی یک فرصت تازه.");
    }

    /**
     * The search button opens a dialog whose tv_camera entry opens the term dialog. Searching
     * opens Ac_PostList_Search with 2 matches and closes the term dialog.
     */
    @Test
    public void theSearchDialogListsTheStoredPostsThatHoldTheTerm() throws Exception {
        Ac_MP mp = mainPage();
        mp.findViewById(R.id.rel_acbar_search).performClick();
        AppRun.run(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera).performClick();
        AppRun.run(100);
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.et_searchterm)).setText("تولدت");
        search.findViewById(R.id.tv_search).performClick();
        Ac_PostList_Search found = started(Ac_PostList_Search.class);
        AppRun.waitFor(() -> text(found, R.id.tv_title).equals("تولدت (۲)"));
        find(found, "تولدت مبارک! سالی پر از شادی");
        assertFalse(search.isShowing());
    }

    /**
     * Post 211 is saved first so it is stored for search. Each term opens the list directly
     * through the searchTerm extra, and the titles carry the match counts 1, 1 and 0, the last
     * with the empty text. A blank term keeps D_SearchOffline open and starts nothing.
     */
    @Test
    public void theSearchMatchesPartOfAStoredTextSavedOnesIncludedAndNothingForABlankTerm() throws Exception {
        Ac_MP mp = mainPage();
        View card = card(mp, "گوشی ام را شارژ");
        card.findViewById(R.id.ll_save).performClick();
        AppRun.waitFor(() -> saved(mp, "211"));
        String[] terms = {"شارژ کردم", "خالی", "Papillon"};
        String[] titles = {"شارژ کردم (۱)", "خالی (۱)", "Papillon (۰)"};
        Ac_PostList_Search found = null;
        for (int i = 0; i < terms.length; i++) {
            found = Robolectric.buildActivity(Ac_PostList_Search.class,
                    new Intent(mp, Ac_PostList_Search.class).putExtra("searchTerm", terms[i])).setup().get();
            final String title = titles[i];
            final Activity shown = found;
            AppRun.waitFor(() -> text(shown, R.id.tv_title).equals(title));
        }
        find(found, "پستی یافت نشد.");
        // The dialog is built directly here to try a term made only of spaces.
        Dialog search = new ir.zendatia.papillon.papillonsmsbank.dialogs.D_SearchOffline(mp);
        search.show();
        ((EditText) search.findViewById(R.id.et_searchterm)).setText("   ");
        search.findViewById(R.id.tv_search).performClick();
        assertTrue(search.isShowing());
        // Nothing was started, so the queue of started intents is empty and returns null.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
