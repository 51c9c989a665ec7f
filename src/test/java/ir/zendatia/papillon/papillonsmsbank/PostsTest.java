package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import ir.zendatia.papillon.papillonsmsbank.dialogs.D_LR;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Long_Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PostsTest {

    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    private void signIn(String hid, String name) {
        server.backend.signIn(hid, "token-" + hid);
        UserFunction.loginUser(Robolectric.buildActivity(Activity.class).setup().get(),
                name, name, null, null, hid, "token-" + hid, "-1", "27ae60");
    }

    /** The main page once its first-run dialogs have shown. */
    private Ac_MP mainPage() throws Exception {
        Ac_MP mp = new AppRun().mainPage();
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof D_Long_Message); i++) AppRun.run(50);
        return mp;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) AppRun.run(100);
        assertTrue(condition.call());
    }

    /** The shown text view whose text contains the given text, once there is one. */
    static TextView find(View root, String text) throws Exception {
        List<TextView> found = new ArrayList<>();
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
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** The card (post or comment) that shows the text. */
    static View card(Activity screen, String text) throws Exception {
        View view = find(screen, text);
        while (view.getId() != R.id.card_view) view = (View) view.getParent();
        return view;
    }

    /** The activity the app started last, running. */
    static <T extends Activity> T started(Class<T> type) throws Exception {
        AppRun.run(100);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        AppRun.run(300);
        return activity;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void doubleTap(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        long[] times = {t, t + 50, t + 150, t + 200};
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, times[i], i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        AppRun.run(100);
    }

    static void refresh(Activity screen) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AppRun.run(300);
    }

    private static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        else shadowOf(cm).setActiveNetworkInfo(null);
    }

    private int comments(String postId) {
        return server.backend.post(postId).getAsJsonArray("comments").size();
    }

    @Test
    public void aCardOpensItsPostWhoseCommentsComeTenAtATimeAndAPullRefreshesIt() throws Exception {
        for (int i = 1; i <= 12; i++) server.backend.comment("u1002", "212", "نظر شماره " + i);
        Ac_MP mp = mainPage();
        card(mp, "صبح یعنی یک فرصت").performClick();
        Ac_Post post = started(Ac_Post.class);
        find(post, "نظر شماره 12");
        assertEquals("۱۲", text(post, R.id.tv_comment_num));
        ListView list = (ListView) post.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 10 + 2);
        list.setSelection(11);
        AppRun.run(200);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 12 + 2);
        assertTrue(server.requests.contains("GET api.example/410/comment/post/212/10"));

        server.backend.comment("u1001", "212", "نظر تازه");
        server.backend.like("u1002", "212");
        AppRun.run(1500);
        refresh(post);
        list.setSelection(0);
        find(post, "نظر تازه");
        assertEquals("۱", text(post, R.id.tv_like_num));
        assertEquals("۱۳", text(post, R.id.tv_comment_num));
    }

    @Test
    public void aPostOpensByIdAndByLinkWithItsCountsAndOneHeader() throws Exception {
        Ac_MP mp = mainPage();
        server.backend.like("u1002", "205");
        server.backend.comment("u1001", "205", "تولدشان مبارک");
        Ac_Post byId = Robolectric.buildActivity(Ac_Post.class, new Intent(mp, Ac_Post.class).putExtra("id", "205")).setup().get();
        find(byId, "تولد مادرم مبارک");
        find(byId, "تولدشان مبارک");
        assertEquals("۱", text(byId, R.id.tv_like_num));
        assertEquals("۱", text(byId, R.id.tv_comment_num));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/pub/posts/206"));
        assertEquals(Ac_Post.class.getName(), mp.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        setOnline(mp, false);
        Ac_Post byLink = Robolectric.buildActivity(Ac_Post.class, link).setup().get();
        find(byLink, "ارتباط با اینترنت برقرار نیست");
        setOnline(mp, true);
        byLink.findViewById(R.id.ll_loading).performClick();
        byLink.findViewById(R.id.ll_loading).performClick();
        find(byLink, "هفت سین امسال");
        AppRun.run(500);
        assertEquals(1, ((ListView) byLink.findViewById(R.id.listview)).getHeaderViewsCount());
    }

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
        waitFor(() -> comments("211") == 2);
        find(post.findViewById(R.id.ll_mycomment), "چه جمله زیبایی");
        assertEquals("", box.getText().toString());

        others.findViewById(R.id.tv_comment_reply_to_this_comment).performClick();
        assertEquals(View.VISIBLE, post.findViewById(R.id.ll_replying).getVisibility());
        assertEquals("علی", text(post, R.id.tv_comment_replied_to_name));
        box.setText("سلام علی جان");
        post.findViewById(R.id.img_send).performClick();
        waitFor(() -> comments("211") == 3);
        JsonElement reply = server.backend.post("211").getAsJsonArray("comments").get(2);
        assertEquals("سلام علی جان", reply.getAsJsonObject().get("content").getAsString());
        assertEquals(server.backend.post("211").getAsJsonArray("comments").get(0).getAsJsonObject().get("id"),
                reply.getAsJsonObject().get("replied_id"));
        find(post.findViewById(R.id.ll_mycomment), "در پاسخ به علی");
        assertEquals(View.GONE, post.findViewById(R.id.ll_replying).getVisibility());
    }

    @Test
    public void aCommentIsSentOnlySignedInNotToOneselfNotEmptyAndAtMost400Letters() throws Exception {
        String own = server.backend.comment("u1001", "208", "نظر خودم");
        Ac_MP mp = mainPage();
        Ac_Post post = Robolectric.buildActivity(Ac_Post.class, new Intent(mp, Ac_Post.class).putExtra("id", "208")).setup().get();
        View mine = card(post, "نظر خودم");
        EditText box = (EditText) post.findViewById(R.id.comment_edittext);
        box.setText("نظر مهمان");
        post.findViewById(R.id.img_send).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof D_LR);

        signIn("u1001", "سارا");
        String[] texts = {"   ", new String(new char[401]).replace('\0', 'ب'), new String(new char[200]).replace("\0", "بب ")};
        String[] toasts = {"لطفا نظر خود را وارد کنید", "نظر شما بلند تر از حد مجاز است", "نظر شما ثبت شد."};
        for (int i = 0; i < texts.length; i++) {
            box.setText(texts[i]);
            post.findViewById(R.id.img_send).performClick();
            final String toast = toasts[i];
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(2, comments("208"));
        mine.findViewById(R.id.tv_comment_reply_to_this_comment).performClick();
        box.setText("پاسخ به خودم");
        post.findViewById(R.id.img_send).performClick();
        assertEquals("امکان پاسخ به نظر خودتان وجود ندارد", ShadowToast.getTextOfLatestToast());
        AppRun.run(300);
        assertEquals(2, comments("208"));
        assertEquals(own, server.backend.post("208").getAsJsonArray("comments").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void commentsAreClosedForEachClosedStateOfAPost() throws Exception {
        Ac_MP mp = mainPage();
        String[] states = {"0", "2", "10", "20", "1"};
        String[] shown = {"ارسال نظر برای این پست غیر فعال است.", "ارسال نظر توسط ارسال کننده پست غیرفعال شده است.",
                "ارسال نظر برای این پست غیر فعال است.", "ارسال نظر توسط ارسال کننده پست غیرفعال شده است.", ""};
        for (int i = 0; i < states.length; i++) {
            server.backend.post("209").addProperty("cm_allowed", states[i]);
            Ac_Post post = Robolectric.buildActivity(Ac_Post.class, new Intent(mp, Ac_Post.class).putExtra("id", "209")).setup().get();
            find(post, "تو آرامش روزهای شلوغ منی.");
            EditText box = (EditText) post.findViewById(R.id.comment_edittext);
            assertEquals(shown[i], box.getText().toString());
            assertEquals(states[i].equals("1"), box.isEnabled());
        }
    }
}
