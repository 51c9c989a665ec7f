/*
 * Robolectric tests of stories: the feed row on the followed-posts tab, the story viewer and its
 * more dialog, the story editor and its upload, the location picker, the result the viewer hands
 * to its opener, and the batched sending of seen stats. Before each test the server is started and
 * user u1001 is signed in, both on the server and in the app through UserFunction.loginUser. After
 * each test the server is stopped, so the next start returns to the seed data. The helpers poll
 * fragments and views in steps of AppRun.run(50). Server requests are counted with
 * AppRun.requestsTo to prove when the app did or did not call the server.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.widget.LinearLayoutManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.story.create.Ac_Create_Story;
import ir.zendatia.papillon.papillonsmsbank.story.create.Ac_PickLocation;
import ir.zendatia.papillon.papillonsmsbank.story.create.BottomSheetFragment_Emoji;
import ir.zendatia.papillon.papillonsmsbank.story.create.BottomSheetFragment_Sticker;
import ir.zendatia.papillon.papillonsmsbank.story.create.DialogFragment_TextEditor;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;
import ir.zendatia.papillon.papillonsmsbank.story.view.Ac_View_Stories;
import ir.zendatia.papillon.papillonsmsbank.story.view.Adapter_Feed;
import ir.zendatia.papillon.papillonsmsbank.story.view.StoriesDB;
import ir.zendatia.papillon.papillonsmsbank.story.view.D_StoryMore;
import ir.zendatia.papillon.papillonsmsbank.story.view.Fragment_Stories;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    /**
     * The current test's server, set in signIn and stopped in backToTheSeed.
     */
    private StandInServer server;

    @Before
    public void signIn() {
        // The token the server accepts for u1001 must match the one the app stores below; the feed
        // test swaps it to make the server refuse the app.
        server = StandInServer.start();
        server.backend.signIn("u1001", "token-1001");
        // loginUser needs a context, so a bare Activity is built for it; the arguments are the
        // app-side account, with user id u1001 and token token-1001, the same the server was
        // given.
        UserFunction.loginUser(Robolectric.buildActivity(Activity.class).setup().get(),
                "سارا", "sara", null, null, "u1001", "token-1001", "-1", "27ae60");
    }

    @After
    public void backToTheSeed() {
        server.stop();
    }

    /** Clicks the followed-posts tab and returns its list once the feed row has the given rows. */
    private static Frag_PostList feedTab(Ac_MP mp, int rows) throws Exception {
        // The followed-posts tab is found by its label and tapped through its view in the tab
        // strip, as in the saved-tab tests.
        TabLayout tabs = (TabLayout) mp.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("دنبال شده ها".contentEquals(tabs.getTabAt(i).getText())) ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        }
        // Polls up to 300 times 50 ms. The fragment exists only after the click, so it is sought
        // on every pass; showFeed singles out the Frag_PostList that carries the feed row. The row
        // must have laid out at least the given number of children.
        for (int i = 0; i < 300; i++) {
            AppRun.run(50);
            for (Fragment f : mp.getSupportFragmentManager().getFragments()) {
                if (f instanceof Frag_PostList && ((Frag_PostList) f).showFeed && f.getView() != null
                        && feedRow((Frag_PostList) f).getChildCount() >= rows) return (Frag_PostList) f;
            }
        }
        throw new AssertionError("no feed row of " + rows);
    }

    /**
     * The tab's RecyclerView of users' story rings.
     */
    private static RecyclerView feedRow(Frag_PostList tab) {
        return (RecyclerView) tab.getView().findViewById(R.id.recyclerview_feed);
    }

    /**
     * Display name of the given child of the feed row; children are laid-out views, so the index
     * counts only rows that have been laid out.
     */
    private static TextView name(Frag_PostList tab, int row) {
        return (TextView) feedRow(tab).getChildAt(row).findViewById(R.id.tv_user_display_name);
    }

    /** A name is drawn light grey for a ring with nothing new, dark grey otherwise. */
    private static boolean dimmed(TextView name) {
        // Only the exact colour #BDBDBD counts as dimmed; any other text colour means the ring has
        // something new.
        return name.getCurrentTextColor() == Color.parseColor("#BDBDBD");
    }

    /** The user pulls the list down. */
    private static void pull(Frag_PostList tab) throws Exception {
        AppRun.pullToRefresh((SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_container));
    }

    /**
     * Waits up to 10 seconds for the request count to reach the given number, then asserts it
     * equals it, so extra requests fail the test as well.
     */
    private void waitFor(String request, int times) throws Exception {
        for (int i = 0; i < 200 && AppRun.requestsTo(server, request) < times; i++) AppRun.run(50);
        assertEquals(request, times, AppRun.requestsTo(server, request));
    }

    /** Waits for the viewer to close by itself and hands its result back to the page that opened it. */
    private static void returnFrom(Activity viewer, Activity opener) throws Exception {
        // Polls up to 30 seconds for the viewer to finish. Its result is then handed to the opener
        // through the opener's shadow, together with the viewer's start intent so the opener can
        // match it to its request.
        for (int i = 0; i < 600 && !viewer.isFinishing(); i++) AppRun.run(50);
        assertTrue(viewer.isFinishing());
        Intent result = shadowOf(viewer).getResultIntent();
        shadowOf(opener).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), result);
        AppRun.run(200);
    }

    @Test
    public void theFeedRowShowsMeThenTheFollowedUsersWithStoriesFromEveryPageAndRefreshesOncePerInterval() throws Exception {
        // Four children: me, ali, and the two advertiser rows, which are laid out but GONE.
        Frag_PostList tab = feedTab(new AppRun().mainPage(), 4);
        // me, then ali; the two advertisers' rows take no room
        assertEquals("سارا", name(tab, 0).getText().toString());
        assertTrue(dimmed(name(tab, 0)));
        assertEquals("علی", name(tab, 1).getText().toString());
        assertFalse(dimmed(name(tab, 1)));
        assertEquals(View.GONE, feedRow(tab).getChildAt(2).getVisibility());
        // Two feed requests: the feed is read page by page, and the advertisers come on the second
        // page.
        assertEquals(2, AppRun.requestsTo(server, "/v1/feed"));

        // A story of mine added now on the server, so after a refresh my own ring has something
        // new.
        server.backend.stories.addStory("u1001", System.currentTimeMillis() / 1000, 3000);
        pull(tab);
        // The pull refreshes my own data once, bringing /v1/me to 2, and reads both feed pages
        // again, bringing /v1/feed from 2 to 4.
        waitFor("/v1/me", 2);
        waitFor("/v1/feed", 4);
        // My row may be rebuilt during the refresh, so it is polled until it exists and is no
        // longer dimmed.
        for (int i = 0; i < 100 && (feedRow(tab).getChildAt(0) == null || dimmed(name(tab, 0))); i++) AppRun.run(50);
        assertFalse(dimmed(name(tab, 0)));

        // within s_fri only the posts are fetched again
        pull(tab);
        // Two seconds leave room for any feed request; the count staying at 4 shows that none was
        // made.
        AppRun.run(2000);
        assertEquals(4, AppRun.requestsTo(server, "/v1/feed"));

        // a refresh the server refuses at its first page stops the spinner, and the next pull asks again
        RuntimeEnvironment.getApplication().getSharedPreferences("UI_Properties", 0).edit().putInt("s_fri", 0).commit();
        // Moving u1001 to another token on the server makes it refuse the app's stored token-1001.
        server.backend.signIn("u1001", "token-elsewhere");
        pull(tab);
        // Only one more feed request, making 5: the refused first page ends the read before page
        // two.
        waitFor("/v1/feed", 5);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_container);
        // The spinner must stop by itself within 5 seconds although the refresh failed.
        for (int i = 0; i < 100 && swipe.isRefreshing(); i++) AppRun.run(50);
        assertFalse(swipe.isRefreshing());
        server.backend.signIn("u1001", "token-1001");
        pull(tab);
        // With the token back, the pull reads both pages again: 5 plus 2 makes 7.
        waitFor("/v1/feed", 7);
    }

    @Test
    public void aFeedUsersStoriesPlayThroughTheAdvertisersAndComeBackSeen() throws Exception {
        AppRun app = new AppRun();
        Ac_MP mp = app.mainPage();
        Frag_PostList tab = feedTab(mp, 4);
        // Child 1 is ali; the viewer plays his stories, then the advertisers', and closes by
        // itself.
        feedRow(tab).getChildAt(1).performClick();
        Activity first = app.follow(c -> c instanceof Ac_View_Stories, 10000);
        // Once the viewer's result reaches the main page, ali's ring is dimmed, since all his
        // stories are now seen.
        returnFrom(first, mp);
        assertTrue(dimmed(name(tab, 1)));
        // the user's and the advertisers' views each went out once enough had gathered
        waitFor("/v1/mark-seen", 2);
        // The user 9001 and story-ad requests were each made exactly once during the play.
        assertEquals(1, AppRun.requestsTo(server, "/v1/user/9001"));
        assertEquals(1, AppRun.requestsTo(server, "ads.example/v1/story-ad"));
        // The server marks stories 501, 502 and 504 as seen by u1001.
        for (String id : new String[]{"501", "502", "504"}) assertTrue(server.backend.stories.seen.get(id).contains("u1001"));

        // from a story to its owner's profile, whose picture opens the stories again
        feedRow(tab).getChildAt(1).performClick();
        // The first viewer has finished but is still in the run's record, so c != first makes
        // follow wait for the new one.
        Activity viewer = app.follow(c -> c instanceof Ac_View_Stories && c != first, 10000);
        // page waits for the story on screen to load; tapping the owner's name opens the profile
        // screen.
        page(viewer).findViewById(R.id.tv_story_user_name).performClick();
        Activity profile = app.follow(c -> c instanceof Ac_UP && c.findViewById(R.id.ll_loading).getVisibility() == View.GONE, 10000);
        profile.findViewById(R.id.profile_img_user).performClick();
        Activity fromProfile = app.follow(c -> c instanceof Ac_View_Stories && c != viewer, 10000);
        // type 2, another's profile; the stories come from this session's cache
        assertEquals(2, fromProfile.getIntent().getIntExtra("view_selected_user_type", 0));
        assertEquals(2, ((java.util.List<?>) fromProfile.getIntent().getSerializableExtra("view_stories_user_stories")).size());
        // One request for user 1002 in the whole test, so opening from the profile fetched nothing
        // new.
        assertEquals(1, AppRun.requestsTo(server, "/v1/user/1002"));
    }

    /**
     * Collects each item's type into a JSON array and returns its text; items of types 1, 2 and 4
     * give "[1,2,4]".
     */
    private static String types(com.google.gson.JsonArray items) {
        com.google.gson.JsonArray types = new com.google.gson.JsonArray();
        for (com.google.gson.JsonElement item : items) types.add(item.getAsJsonObject().get("type"));
        return types.toString();
    }

    /** The open dialog fragment of the type on the screen. */
    private static <T extends DialogFragment> T sheet(AppCompatActivityLike screen, Class<T> type) throws Exception {
        // Polls up to 5 seconds for a fragment of the type whose dialog exists and is showing; a
        // dismissed sheet of the same type is passed over.
        for (int i = 0; i < 100; i++) {
            for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) return type.cast(f);
            }
            AppRun.run(50);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Lets a helper take its screen as a lambda such as () -> create; get returns the activity
     * whose fragment manager is searched.
     */
    interface AppCompatActivityLike {
        android.support.v7.app.AppCompatActivity get();
    }

    /** Clicks item i of the list, once it shows it. */
    private static void clickItem(RecyclerView list, int i) throws Exception {
        // Waits up to 5 seconds until the list has more than i children, since i is a child index
        // and counts only laid-out rows.
        for (int n = 0; n < 100 && list.getChildCount() <= i; n++) AppRun.run(50);
        list.getChildAt(i).performClick();
        AppRun.run(200);
    }

    /** Types the text in the open text editor, picks the given colour and presses done. */
    private static void write(Ac_Create_Story create, String text, int color) throws Exception {
        // The showing DialogFragment_TextEditor supplies the view. A negative colour skips the
        // pick; any other value is the index of a swatch child in the colour list.
        View editor = sheet(() -> create, DialogFragment_TextEditor.class).getView();
        ((EditText) editor.findViewById(R.id.add_text_edit_text)).setText(text);
        if (color >= 0) clickItem((RecyclerView) editor.findViewById(R.id.add_text_color_picker_recycler_view), color);
        editor.findViewById(R.id.add_text_done_tv).performClick();
        AppRun.run(200);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStoryMadeFromTheDrawerWithTextTagsAPlaceAndDrawingIsSavedAndUploaded() throws Exception {
        // The editor and the place picker need these permissions; granting them first means no
        // system prompt stops the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // A GPS fix at 35.70, 51.41 with the current time, set as the last known location of an
        // enabled GPS provider, gives the place picker a location to work from.
        here.setLatitude(35.70);
        here.setLongitude(51.41);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        AppRun app = new AppRun();
        Ac_MP mp = app.mainPage();
        // The send-story view on the main page opens the story editor.
        mp.findViewById(R.id.rel_send_story).performClick();
        Ac_Create_Story create = (Ac_Create_Story) app.follow(c -> c instanceof Ac_Create_Story, 10000);
        // Capturing shows the editor container, where the tools below apply to the picture.
        create.findViewById(R.id.imgCapture).performClick();
        AppRun.run(500);
        assertEquals(View.VISIBLE, create.findViewById(R.id.editor_container).getVisibility());

        create.findViewById(R.id.imgText).performClick();
        View textEditor = sheet(() -> create, DialogFragment_TextEditor.class).getView();
        RecyclerView swatches = (RecyclerView) textEditor.findViewById(R.id.add_text_color_picker_recycler_view);
        for (int n = 0; n < 100 && swatches.getChildCount() <= 2; n++) AppRun.run(50);
        // The expected colour is read from the saved colour list at the adapter position of the
        // third swatch, so the check holds whatever colours are saved.
        int picked = StoryHelper.getSavedColors(create).get(swatches.getChildAdapterPosition(swatches.getChildAt(2)));
        // two swatches tapped at once: the first tap's colour holds
        swatches.getChildAt(2).performClick();
        swatches.getChildAt(1).performClick();
        AppRun.run(200);
        assertEquals(picked, ((EditText) textEditor.findViewById(R.id.add_text_edit_text)).getCurrentTextColor());
        // Confirms the first text with no colour pick; it is the first of the added views.
        write(create, "سلام", -1);
        create.findViewById(R.id.imgSticker).performClick();
        // Sticker item 1 opens the text editor again, and write fills it with "tag".
        clickItem((RecyclerView) sheet(() -> create, BottomSheetFragment_Sticker.class).getDialog().findViewById(R.id.rvEmoji), 1);
        write(create, "tag", -1);
        create.findViewById(R.id.imgSticker).performClick();
        // Sticker item 2 also opens the text editor, which is looked up again below for typing.
        clickItem((RecyclerView) sheet(() -> create, BottomSheetFragment_Sticker.class).getDialog().findViewById(R.id.rvEmoji), 2);
        View editor = sheet(() -> create, DialogFragment_TextEditor.class).getView();
        // typed a letter at a time: each pause asks for the users whose name starts so
        ((EditText) editor.findViewById(R.id.add_text_edit_text)).setText("a");
        ((EditText) editor.findViewById(R.id.add_text_edit_text)).getText().append("l");
        // 1.5 seconds lets the pause after the last letter pass and the matching users arrive.
        AppRun.run(1500);
        // Picks the first user found; the upload later carries it as the clickable with the text
        // @ali.
        clickItem((RecyclerView) editor.findViewById(R.id.add_text_user_picker_recycler_view), 0);
        create.findViewById(R.id.imgSticker).performClick();
        // Sticker item 3 opens the place picker, waited on until its loading view has gone.
        clickItem((RecyclerView) sheet(() -> create, BottomSheetFragment_Sticker.class).getDialog().findViewById(R.id.rvEmoji), 3);
        Activity pick = app.follow(c -> c instanceof Ac_PickLocation && c.findViewById(R.id.ll_loading).getVisibility() == View.GONE, 10000);
        // Picking the first suggestion sets the picker's result; the next line hands that result
        // to the editor through the editor's shadow.
        clickItem((RecyclerView) pick.findViewById(R.id.rvSuggestions), 0);
        shadowOf(create).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        create.findViewById(R.id.imgEmoji).performClick();
        // The first emoji, the fifth added view.
        clickItem((RecyclerView) sheet(() -> create, BottomSheetFragment_Emoji.class).getDialog().findViewById(R.id.rvEmoji), 0);
        assertEquals(5, create.mPhotoEditor.getAddedViewsSize());
        // a tap on a text opens it again in the editor
        TextView hello = (TextView) AppRun.find(create.findViewById(R.id.photoEditorView), "سلام");
        long tap = SystemClock.uptimeMillis();
        // The down and up are sent straight to the text view at its local point (5, 5), 50 ms
        // apart, so they make a tap rather than a drag.
        hello.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 5, 5, 0));
        hello.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Writing again changes the same text view rather than adding a sixth view.
        write(create, "سلام دوباره", -1);
        assertEquals("سلام دوباره", hello.getText().toString());

        create.findViewById(R.id.imgPencil).performClick();
        // The pencil opens a bottom sheet that is dismissed here, so the touches below reach the
        // canvas.
        sheet(() -> create, android.support.design.widget.BottomSheetDialogFragment.class).dismiss();
        View canvas = create.findViewById(R.id.photoEditorView);
        long t = SystemClock.uptimeMillis();
        // Down, move and up from (20, 20) to (80, 90) draw one stroke.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 90, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 80, 90, 0));
        // the stroke goes first, then the emoji; redo brings the emoji back
        create.findViewById(R.id.imgUndo).performClick();
        assertEquals(5, create.mPhotoEditor.getAddedViewsSize());
        create.findViewById(R.id.imgUndo).performClick();
        // The second undo removes the emoji, leaving 4 views.
        assertEquals(4, create.mPhotoEditor.getAddedViewsSize());
        create.findViewById(R.id.imgRedo).performClick();
        assertEquals(5, create.mPhotoEditor.getAddedViewsSize());
        create.findViewById(R.id.btnEraser).performClick();
        // The eraser becomes the current tool, whose name mTxtCurrentTool shows.
        assertEquals(create.getString(R.string.label_eraser), create.mTxtCurrentTool.getText().toString());

        create.findViewById(R.id.imgSave).performClick();
        // The picture is saved in Papion_Stories under the public Pictures folder. list() is null
        // until that folder exists, hence the null check in the poll.
        java.io.File album = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Papion_Stories");
        for (int i = 0; i < 100 && (album.list() == null || album.list().length == 0); i++) AppRun.run(50);
        assertEquals(1, album.list().length);

        // Sending asks for confirmation in an AlertDialog; its positive button starts the upload,
        // and the editor finishes once it is done.
        create.findViewById(R.id.ll_send).performClick();
        AppRun.run(200);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && !create.isFinishing(); i++) AppRun.run(50);
        assertTrue(create.isFinishing());
        // The upload is read back from the server under the id 505.
        com.google.gson.JsonObject story = server.backend.stories.stories.get("505");
        assertEquals("u1001", story.get("owner").getAsString());
        // The three clickables have types 1, 2 and 4, the second is the mention with its @ text,
        // and all five added views are listed as on-screen items.
        assertEquals("[1,2,4]", types(story.getAsJsonArray("clickables")));
        assertEquals("@ali", story.getAsJsonArray("clickables").get(1).getAsJsonObject().get("text").getAsString());
        assertEquals(5, story.getAsJsonArray("on_screen_items").size());
        // the creator's screen, its density given as dpi
        com.google.gson.JsonObject screen = story.getAsJsonObject("screen");
        android.util.DisplayMetrics metrics = mp.getResources().getDisplayMetrics();
        // Compared with the main page's display metrics, the screen the editor ran on; the story
        // stores densityDpi under the key density.
        assertEquals(metrics.densityDpi, screen.get("density").getAsInt());
        assertEquals(metrics.widthPixels, screen.get("widthPixels").getAsInt());
        // the feed row, fetched at the start, shows it once pulled
        Frag_PostList tab = feedTab(mp, 4);
        // After the pull my ring is no longer dimmed, showing the new story.
        pull(tab);
        for (int i = 0; i < 100 && (feedRow(tab).getChildAt(0) == null || dimmed(name(tab, 0))); i++) AppRun.run(50);
        assertFalse(dimmed(name(tab, 0)));
        feedRow(tab).getChildAt(0).performClick();
        Activity mine = app.follow(c -> c instanceof Ac_View_Stories, 10000);
        // Opening my own stories from the feed row made exactly one request for my user.
        assertEquals(1, AppRun.requestsTo(server, "/v1/user/1001"));
        // and from one's own profile, as type 4
        mp.findViewById(R.id.menu_user_area_fr).performClick();
        Activity profile = app.follow(c -> c instanceof Ac_UP && c.findViewById(R.id.ll_loading).getVisibility() == View.GONE, 10000);
        profile.findViewById(R.id.profile_img_user).performClick();
        Activity fromProfile = app.follow(c -> c instanceof Ac_View_Stories && c != mine, 10000);
        assertEquals(4, fromProfile.getIntent().getIntExtra("view_selected_user_type", 0));
    }

    /** The page on screen in the story viewer, once its picture has come. */
    private static View page(Activity viewer) throws Exception {
        // Polls up to 10 seconds for a Fragment_Stories with a view, whose loading bar is no
        // longer visible; getUserVisibleHint skips pages the pager holds off screen.
        for (int i = 0; i < 200; i++) {
            for (Fragment f : ((Ac_View_Stories) viewer).getSupportFragmentManager().getFragments()) {
                if (f instanceof Fragment_Stories && f.getUserVisibleHint() && f.getView() != null
                        && f.getView().findViewById(R.id.pbar_story_loading).getVisibility() != View.VISIBLE) return f.getView();
            }
            AppRun.run(50);
        }
        throw new AssertionError("no story on screen");
    }

    /** Opens the story's more dialog. */
    private static Dialog more(Activity viewer) throws Exception {
        // Opens the more dialog from the story on screen, then checks that the latest dialog is a
        // D_StoryMore before returning it.
        page(viewer).findViewById(R.id.tv_story_more).performClick();
        AppRun.run(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof D_StoryMore);
        return ShadowDialog.getLatestDialog();
    }

    private static String label(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aPlaceAsksForTheLocationAgainOnlyOnATapOnceTheSystemStopsShowingWhy() throws Exception {
        // setup runs the picker through to resume; by then it has asked for the location
        // permissions with request code 80.
        Ac_PickLocation pick = Robolectric.buildActivity(Ac_PickLocation.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(pick).getLastRequestedPermission();
        assertEquals(80, asked.requestCode);
        // denied with "don't ask again": no rationale, and a new request would be refused at once
        pick.onRequestPermissionsResult(80, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // With both denied and no rationale to show, the picker makes no new request, so the last
        // request is still the same object.
        assertSame(asked, shadowOf(pick).getLastRequestedPermission());
        // A retry view shows in place of the picker.
        assertEquals(View.VISIBLE, pick.findViewById(R.id.retry).getVisibility());
        // A tap on the loading area asks again and records a new request object.
        pick.findViewById(R.id.ll_loading).performClick();
        assertNotSame(asked, shadowOf(pick).getLastRequestedPermission());
    }

    @Test
    public void ownStoriesShowTheirViewersAndPauseResumeAndDeleteAndAnotherUsersStoryIsReported() throws Exception {
        // Two stories of mine, one minute apart; the older is marked as seen by u1002 on the
        // server.
        long now = System.currentTimeMillis() / 1000;
        String seenByAli = server.backend.stories.addStory("u1001", now - 60, 2000);
        String second = server.backend.stories.addStory("u1001", now, 2000);
        server.backend.stories.seen.get(seenByAli).add("u1002");
        AppRun app = new AppRun();
        Ac_MP mp = app.mainPage();
        Frag_PostList tab = feedTab(mp, 4);
        // Child 0 is me, so the viewer opens my own stories.
        feedRow(tab).getChildAt(0).performClick();
        Activity viewer = app.follow(c -> c instanceof Ac_View_Stories, 10000);

        Dialog more = more(viewer);
        // My own stories have no report item, and the pause item starts out with its pause label.
        assertEquals(View.GONE, more.findViewById(R.id.tv_report).getVisibility());
        assertEquals("توقف پخش", label(more, R.id.tv_pause_or_resume));
        more.findViewById(R.id.tv_pause_or_resume).performClick();
        // Three seconds of run time while paused; the viewer must not have played on to its end
        // and closed.
        AppRun.run(3000);
        assertFalse(viewer.isFinishing());

        // The first story's viewer count reads one, in Persian digits; tapping the viewers area
        // opens the list of viewers, with ali first.
        assertEquals("۱ بازدید", ((TextView) page(viewer).findViewById(R.id.tv_story_viewers_count)).getText().toString());
        page(viewer).findViewById(R.id.ll_story_viewers).performClick();
        Activity viewers = app.follow(c -> c instanceof Ac_UserList && c.findViewById(R.id.ll_loading).getVisibility() == View.GONE, 10000);
        assertEquals("علی", ((TextView) ((RecyclerView) viewers.findViewById(R.id.recyclerview)).getChildAt(0).findViewById(R.id.profile_tv_name)).getText().toString());

        more(viewer).findViewById(R.id.tv_delete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the delete dialog removes the story on the server; the poll allows it up to 5
        // seconds.
        for (int i = 0; i < 100 && server.backend.stories.stories.containsKey(seenByAli); i++) AppRun.run(50);
        assertFalse(server.backend.stories.stories.containsKey(seenByAli));
        // still paused on the story left, until resumed
        more = more(viewer);
        assertEquals("ادامه پخش", label(more, R.id.tv_pause_or_resume));
        // Resuming lets the remaining story play to its end and the viewer close, which returnFrom
        // waits for.
        more.findViewById(R.id.tv_pause_or_resume).performClick();
        returnFrom(viewer, mp);
        // Only the deleted story is gone; the second one remains on the server.
        assertTrue(server.backend.stories.stories.containsKey(second));

        // Child 1 is ali. For another user's story the delete item is hidden and the report item
        // is offered.
        feedRow(tab).getChildAt(1).performClick();
        viewer = app.follow(c -> c instanceof Ac_View_Stories, 10000);
        more = more(viewer);
        assertEquals(View.GONE, more.findViewById(R.id.tv_delete).getVisibility());
        more.findViewById(R.id.tv_report).performClick();
        waitFor("/v1/report", 1);
        // The one report sent names story 501.
        assertEquals("501", server.backend.stories.reports.get(0).get("id").getAsString());
    }

    @Test
    public void theFeedIsReadPageByPageInTheServersOrderUnderANewSessionEachTime() throws Exception {
        // A bare AppCompatActivity hosts Adapter_Feed on its own, outside the main page, so the
        // adapter's own reads can be watched.
        Activity screen = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        // The session id stored before the adapter runs, possibly null.
        String before = screen.getSharedPreferences("story_cache", 0).getString("session_id", null);
        RecyclerView row = new RecyclerView(screen);
        row.setLayoutManager(new LinearLayoutManager(screen));
        screen.setContentView(row);
        // The adapter starts reading the feed as soon as it is set; the null and false arguments
        // are used as they stand.
        row.setAdapter(new Adapter_Feed(screen, screen, null, false));
        for (int i = 0; i < 100 && row.getChildCount() < 4; i++) AppRun.run(50);
        // me, ali, then the two advertisers of the second page, whose rows are hidden
        assertEquals(2, AppRun.requestsTo(server, "/v1/feed"));
        assertEquals(4, row.getAdapter().getItemCount());
        assertEquals("علی", ((TextView) row.getChildAt(1).findViewById(R.id.tv_user_display_name)).getText().toString());
        assertEquals(View.GONE, row.getChildAt(3).getVisibility());
        String session = screen.getSharedPreferences("story_cache", 0).getString("session_id", null);
        // Reading the feed stored a new 22-character session id in place of the earlier one.
        assertEquals(22, session.length());
        assertFalse(session.equals(before));
    }

    @Test
    public void onLeavingTheViewerTheUsersWhoseStoriesCameAreRecomputedAndTheOthersKeepTheirFlag() throws Exception {
        // Two users, both flagged unseen, and one story of user 1002 that is already seen; only
        // 1002's stories are passed to the viewer.
        ArrayList<HashMap<String, String>> users = new ArrayList<>();
        for (String[] u : new String[][]{{"1002", "u1002", "علی"}, {"1003", "u1003", "مریم"}}) {
            HashMap<String, String> user = new HashMap<>();
            user.put("id", u[0]);
            user.put("hid", u[1]);
            user.put("name", u[2]);
            user.put("unseen", "true");
            users.add(user);
        }
        HashMap<String, String> seen = new HashMap<>();
        seen.put("id", "501");
        seen.put("user_id", "1002");
        seen.put("unseen", "false");
        seen.put("pic_url", "https://uploads.example/media/story/501.png");
        seen.put("pic_thumb_url", "https://uploads.example/media/story/501_thumb.png");
        ArrayList<HashMap<String, String>> stories = new ArrayList<>();
        stories.add(seen);
        // Opens the viewer as type 2 at user index 0, which is 1002, under session s1.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Ac_View_Stories.class)
                .putExtra("view_stories_session_id", "s1").putExtra("view_selected_user_type", 2)
                .putExtra("view_stories_users", users).putExtra("view_stories_selected_user_index", 0)
                .putExtra("view_stories_selected_user_id", "1002").putExtra("view_stories_user_stories", stories);
        Ac_View_Stories viewer = Robolectric.buildActivity(Ac_View_Stories.class, open).setup().get();
        // Leaving by back sets the result that is checked below.
        viewer.onBackPressed();

        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(2, result.getIntExtra("view_selected_user_type", 0));
        ArrayList<?> back = (ArrayList<?>) result.getSerializableExtra("view_stories_users");
        // 1002's stories came with the intent and are all seen, so its flag is recomputed to
        // false; 1003 had none and keeps true.
        assertEquals("false", ((HashMap<?, ?>) back.get(0)).get("unseen"));
        assertEquals("true", ((HashMap<?, ?>) back.get(1)).get("unseen"));
        // and the stories are kept for this session
        assertTrue(viewer.getSharedPreferences("story_cache", 0).contains("s1:1002:stories"));
    }

    @Test
    public void seenStatsGoOutFromTheServersMinimumInBatchesOfFiftyAndNotWhileAnotherSyncHoldsTheLock() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as general-info's smsts1 sets it
        PapillonUtils.getSharedPreferences_UI_Properties(context).edit().putInt("sp_min_views_to_send_1", 2).apply();
        StoriesDB db = new StoriesDB(context);
        db.create(1, "1002", "501", System.currentTimeMillis());
        // With one stat, below the minimum of 2, the sync sends no mark-seen request.
        StoryHelper.syncStats(1, context);
        AppRun.run(500);
        assertEquals(0, AppRun.requestsTo(server, "/v1/mark-seen"));

        // 119 more bring the stats to 120.
        for (int i = 0; i < 119; i++) db.create(1, "1002", "s" + i, System.currentTimeMillis());
        SharedPreferences lock = context.getSharedPreferences("lastTime_checked", 0);
        // A lock time one minute old means another sync still holds the lock, so again nothing is
        // sent.
        lock.edit().putLong("ltime_story_sync_stats_ms_1", System.currentTimeMillis() - 60000).apply();
        StoryHelper.syncStats(1, context);
        AppRun.run(500);
        assertEquals(0, AppRun.requestsTo(server, "/v1/mark-seen"));

        // a lock older than two minutes is left by a sync that broke off
        lock.edit().putLong("ltime_story_sync_stats_ms_1", System.currentTimeMillis() - 180000).apply();
        StoryHelper.syncStats(1, context);
        // 120 stats in batches of fifty go out as three requests: 50, 50 and 20.
        waitFor("/v1/mark-seen", 3);
        // When the sync ends its lock time goes back to 0, and no stats are left to send.
        for (int i = 0; i < 100 && lock.getLong("ltime_story_sync_stats_ms_1", -1) != 0; i++) AppRun.run(50);
        assertEquals(0, db.getStatsToSendCount(1));
        assertTrue(server.backend.stories.seen.get("501").contains("u1001"));
    }
}
