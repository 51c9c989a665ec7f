/*
 * The story service's side of the stand-in backend (story/ in the app): the feed row, one's own
 * entry, a user's stories, seen and report stats, deleting and creating stories, place and user
 * suggestions for the editor, a story's viewers, and the editor's colour and sticker lists. The
 * app calls these on several hosts; they are told apart by path. Replies carry "code" (200 on
 * success), "message" and "result". Story pictures are served as images under /media/story/.
 * State lives in memory and handlers run under the backend's lock.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class StoryEndpoints {

    static final int FEED_PAGE = 2;
    static final int PAGE = 10;
    static final long DAY_S = 24 * 3600;

    /** Stories by id, oldest first: owner (a user's hid or an advertiser's id), created_at (s), duration, pic, screen, clickables, on_screen_items. */
    public final Map<String, JsonObject> stories = new LinkedHashMap<>();
    /** Who has seen each story, by story id. */
    public final Map<String, Set<String>> seen = new HashMap<>();
    /** Reports received: id, user_id, reporter, type. */
    public final List<JsonObject> reports = new ArrayList<>();
    /** Uploaded pictures by path. */
    final Map<String, byte[]> media = new HashMap<>();
    /** Advertisers the feed carries after the followed users: feed_type 3 stories are kept here, feed_type 2 ones by the ad server. */
    final List<JsonObject> feedAds = new ArrayList<>();
    final List<JsonObject> places = new ArrayList<>();
    private final Backend backend;
    private int lastId = 500;

    private StoryEndpoints(Backend backend) {
        this.backend = backend;
        long now = System.currentTimeMillis() / 1000;
        put("u1002", now - 7200, 3000);
        put("u1002", now - 3600, 3000);
        put("u1003", now - 600, 3000);
        feedAds.add(feedAd(9001, "کافه کتاب", "3", "adv-psms"));
        feedAds.add(feedAd(9002, "فروشگاه", "2", "adv-1"));
        put("adv-psms", now - 1200, 3000);
        places.add(place("کافه نادری", "تهران، خیابان جمهوری", 35.7010, 51.4170));
        places.add(place("برج میلاد", "تهران، بزرگراه همت", 35.7448, 51.3753));
        places.add(place("باغ ملی", "تهران، خیابان امام خمینی", 35.6860, 51.4160));
        places.add(place("پل طبیعت", "تهران، بزرگراه مدرس", 35.7538, 51.4211));
        places.add(place("بازار تجریش", "تهران، میدان تجریش", 35.8046, 51.4268));
    }

    /** Adds the story endpoints to the backend and returns their state. */
    static StoryEndpoints register(Backend backend) {
        StoryEndpoints state = new StoryEndpoints(backend);
        backend.route("/v1/feed", (r, p) -> state.feed(r));
        backend.route("/v1/me", (r, p) -> state.me(r));
        backend.route("/v1/user/{id}", (r, p) -> state.userStories(r, p.get("id")));
        backend.route("/v1/mark-seen", (r, p) -> state.markSeen(r));
        backend.route("/v1/report", (r, p) -> state.report(r));
        backend.route("/v1/delete", (r, p) -> state.delete(r));
        backend.route("/v1/create", (r, p) -> state.create(r));
        backend.route("/v1/suggest-places", (r, p) -> state.suggestPlaces(r));
        backend.route("/v1/viewers/{user}/{story}/{offset}", (r, p) -> state.viewers(r, p.get("user"), p.get("story"), Backend.parseInt(p.get("offset"), 0)));
        backend.route("/v1/colors-list", (r, p) -> state.colors());
        backend.route("/v1/stickers-list", (r, p) -> state.stickers());
        backend.route("/410/user/search-for-suggestions/{term}/{offset}", (r, p) -> state.suggestUsers(p.get("term"), Backend.parseInt(p.get("offset"), 0)));
        return state;
    }

    /** Adds a story of the user (or advertiser) made the given seconds ago; returns its id. */
    public String addStory(String owner, long createdAt, int durationMs) {
        synchronized (backend) {
            return put(owner, createdAt, durationMs);
        }
    }

    private String put(String owner, long createdAt, int durationMs) {
        String id = String.valueOf(++lastId);
        JsonObject story = new JsonObject();
        story.addProperty("id", id);
        story.addProperty("owner", owner);
        story.addProperty("created_at", createdAt);
        story.addProperty("duration", durationMs);
        JsonObject pic = new JsonObject();
        pic.addProperty("url", "https://uploads.example/media/story/" + id + ".png");
        pic.addProperty("url_thumb", "https://uploads.example/media/story/" + id + "_thumb.png");
        story.add("pic", pic);
        JsonObject screen = new JsonObject();
        screen.addProperty("width", 360);
        screen.addProperty("height", 640);
        story.add("screen", screen);
        story.add("clickables", new JsonArray());
        stories.put(id, story);
        seen.put(id, new HashSet<String>());
        return id;
    }

    /** The picture at a /media/story/ path: the uploaded one, else a plain solid image. */
    byte[] media(String path) throws Exception {
        if (!path.startsWith("/media/story/")) return null;
        synchronized (backend) {
            if (media.containsKey(path)) return media.get(path);
        }
        BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(0x2E4A62 + 0x1F1F * (path.hashCode() & 7)));
        graphics.fillRect(0, 0, 90, 160);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // the story service's user id of a hid (1000 plus its place among the users), and back
    int idOf(String hid) {
        int i = 1000;
        for (String known : backend.users.keySet()) {
            if (known.equals(hid)) return i;
            i++;
        }
        for (JsonObject ad : feedAds) {
            if (ad.get("ad_user_id").getAsString().equals(hid)) return ad.get("id").getAsInt();
        }
        return -1;
    }

    private String ownerOf(String id) {
        for (String hid : backend.users.keySet()) if (String.valueOf(idOf(hid)).equals(id)) return hid;
        for (JsonObject ad : feedAds) if (ad.get("id").getAsString().equals(id)) return ad.get("ad_user_id").getAsString();
        return null;
    }

    /** The signed-in user of a story request (user_hid and user_token), or null. */
    private String viewer(StandInServer.Request r) {
        String hid = r.param("user_hid");
        return hid != null && r.param("user_token") != null && r.param("user_token").equals(backend.tokens.get(hid)) ? hid : null;
    }

    /** The owner's stories of the last day, oldest first. */
    private List<JsonObject> liveStories(String owner) {
        List<JsonObject> list = new ArrayList<>();
        long from = System.currentTimeMillis() / 1000 - DAY_S;
        for (JsonObject story : stories.values()) {
            if (story.get("owner").getAsString().equals(owner) && story.get("created_at").getAsLong() > from) list.add(story);
        }
        return list;
    }

    private boolean hasUnseen(String owner, String viewer) {
        for (JsonObject story : liveStories(owner)) if (!seen.get(story.get("id").getAsString()).contains(viewer)) return true;
        return false;
    }

    private JsonObject feed(StandInServer.Request r) throws UnsupportedEncodingException {
        String viewer = viewer(r);
        if (viewer == null) return AdEndpoints.error(401, "برای مشاهده استوری ها وارد حساب خود شوید.");
        List<JsonObject> entries = new ArrayList<>();
        List<String> owners = new ArrayList<>();
        for (String hid : backend.users.keySet()) {
            if (backend.follows.contains(viewer + ">" + hid) && !liveStories(hid).isEmpty()) owners.add(hid);
        }
        // the user with the newest story first
        owners.sort((a, b) -> Long.compare(newest(b), newest(a)));
        for (String hid : owners) {
            JsonObject user = backend.users.get(hid);
            JsonObject entry = new JsonObject();
            entry.addProperty("id", idOf(hid));
            entry.addProperty("hid", hid);
            entry.add("name", user.get("name"));
            entry.add("pic_url", user.get("pic_url"));
            entry.addProperty("unseen", hasUnseen(hid, viewer));
            entry.addProperty("feed_type", "1");
            entries.add(entry);
        }
        for (JsonObject ad : feedAds) {
            JsonObject entry = ad.deepCopy();
            boolean unseen = false;
            if (ad.get("feed_type").getAsString().equals("2")) {
                Set<String> adSeen = backend.ads.seenStories.get(viewer);
                for (JsonObject story : backend.ads.storyAds) {
                    if (story.get("user_id").getAsString().equals(ad.get("ad_user_id").getAsString())
                            && (adSeen == null || !adSeen.contains(story.get("id").getAsString()))) unseen = true;
                }
            } else {
                unseen = hasUnseen(ad.get("ad_user_id").getAsString(), viewer);
            }
            entry.addProperty("unseen", unseen);
            entries.add(entry);
        }
        int offset = Math.max(0, Backend.parseInt(r.param("offset"), 0));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(entries.size(), offset + FEED_PAGE); i++) page.add(entries.get(i));
        JsonObject result = new JsonObject();
        result.add("users", page);
        if (offset + FEED_PAGE < entries.size()) {
            result.addProperty("next_url", "https://" + r.host + r.path + "?user_hid=" + encode(viewer)
                    + "&user_token=" + encode(r.param("user_token")) + "&offset=" + (offset + FEED_PAGE));
        }
        return AdEndpoints.success(result);
    }

    private long newest(String owner) {
        long newest = 0;
        for (JsonObject story : liveStories(owner)) newest = Math.max(newest, story.get("created_at").getAsLong());
        return newest;
    }

    private JsonObject me(StandInServer.Request r) {
        String viewer = viewer(r);
        if (viewer == null) return AdEndpoints.error(401, "برای مشاهده استوری ها وارد حساب خود شوید.");
        JsonObject user = new JsonObject();
        user.addProperty("id", idOf(viewer));
        user.addProperty("hid", viewer);
        user.add("name", backend.users.get(viewer).get("name"));
        user.add("pic_url", backend.users.get(viewer).get("pic_url"));
        user.addProperty("unseen", hasUnseen(viewer, viewer));
        user.addProperty("has_stories", !liveStories(viewer).isEmpty());
        JsonObject result = new JsonObject();
        result.add("user", user);
        return AdEndpoints.success(result);
    }

    private JsonObject userStories(StandInServer.Request r, String id) throws UnsupportedEncodingException {
        String viewer = viewer(r);
        if (viewer == null) return AdEndpoints.error(401, "برای مشاهده استوری ها وارد حساب خود شوید.");
        String owner = ownerOf(id);
        if (owner == null) return AdEndpoints.error(404, "کاربری با این شناسه وجود ندارد.");
        if (!backend.users.containsKey(owner) && !(owner.equals(r.param("ad_user_id")) && "1".equals(r.param("is_ad")))) {
            return AdEndpoints.error(404, "کاربری با این شناسه وجود ندارد.");
        }
        List<JsonObject> list = liveStories(owner);
        if (list.isEmpty()) return AdEndpoints.error(404, "استوری برای نمایش وجود ندارد");
        int offset = Math.max(0, Backend.parseInt(r.param("offset"), 0));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + PAGE); i++) {
            JsonObject story = list.get(i);
            String storyId = story.get("id").getAsString();
            JsonObject json = new JsonObject();
            for (String key : new String[]{"id", "duration", "pic", "screen", "clickables"}) json.add(key, story.get(key));
            json.addProperty("user_id", id);
            json.addProperty("created_at", story.get("created_at").getAsString());
            json.addProperty("unseen", !seen.get(storyId).contains(viewer));
            if (owner.equals(viewer)) json.add("viewers", viewersOf(storyId, viewer, 0, 3));
            page.add(json);
        }
        JsonObject result = new JsonObject();
        result.add("stories", page);
        if (offset + PAGE < list.size()) {
            result.addProperty("next_url", "https://" + r.host + r.path + "?user_hid=" + encode(viewer)
                    + "&user_token=" + encode(r.param("user_token")) + "&offset=" + (offset + PAGE));
        }
        return AdEndpoints.success(result);
    }

    /** {count, users: the viewers from offset, at most limit} of a story, leaving out its owner. */
    private JsonObject viewersOf(String storyId, String owner, int offset, int limit) {
        List<String> viewers = new ArrayList<>(seen.get(storyId));
        viewers.remove(owner);
        viewers.sort(null);
        JsonArray users = new JsonArray();
        for (int i = offset; i < Math.min(viewers.size(), offset + limit); i++) users.add(backend.userJson(backend.users.get(viewers.get(i))));
        JsonObject json = new JsonObject();
        json.addProperty("count", viewers.size());
        json.add("users", users);
        return json;
    }

    private JsonObject viewers(StandInServer.Request r, String userId, String storyId, int offset) {
        String viewer = viewer(r);
        JsonObject story = stories.get(storyId);
        if (viewer == null || story == null || !story.get("owner").getAsString().equals(viewer) || !String.valueOf(idOf(viewer)).equals(userId)) {
            return AdEndpoints.error(403, "فقط صاحب استوری بازدیدکنندگان آن را می بیند.");
        }
        JsonObject result = new JsonObject();
        result.add("users", viewersOf(storyId, viewer, offset, PAGE).get("users"));
        return AdEndpoints.success(result);
    }

    /** stories: [{"id","user_id"}] the viewer has seen (type 2 their own, 4 an ad's). */
    private JsonObject markSeen(StandInServer.Request r) {
        String viewer = viewer(r);
        if (viewer == null) return AdEndpoints.error(401, "برای این کار وارد حساب خود شوید.");
        for (JsonElement item : new JsonParser().parse(r.param("stories")).getAsJsonArray()) {
            Set<String> viewers = seen.get(item.getAsJsonObject().get("id").getAsString());
            if (viewers != null) viewers.add(viewer);
        }
        return AdEndpoints.success(new JsonObject());
    }

    private JsonObject report(StandInServer.Request r) {
        String viewer = viewer(r);
        if (viewer == null) return AdEndpoints.error(401, "برای این کار وارد حساب خود شوید.");
        for (JsonElement item : new JsonParser().parse(r.param("stories")).getAsJsonArray()) {
            JsonObject reported = item.getAsJsonObject().deepCopy();
            reported.addProperty("reporter", viewer);
            reported.addProperty("type", r.param("type") == null ? "3" : r.param("type"));
            reports.add(reported);
        }
        return AdEndpoints.success(new JsonObject());
    }

    private JsonObject delete(StandInServer.Request r) {
        String viewer = viewer(r);
        JsonObject story = stories.get(r.param("id"));
        if (viewer == null || story == null || !story.get("owner").getAsString().equals(viewer)) {
            return AdEndpoints.error(403, "این استوری قابل حذف نیست.");
        }
        stories.remove(r.param("id"));
        JsonObject reply = AdEndpoints.success(new JsonObject());
        reply.addProperty("message", "استوری حذف شد.");
        return reply;
    }

    /** Multipart: image, clickables, on_screen_items and screen (the creator's display). */
    private JsonObject create(StandInServer.Request r) {
        String viewer = viewer(r);
        if (viewer == null) return AdEndpoints.error(401, "برای ارسال استوری وارد حساب خود شوید.");
        byte[] image = r.files.get("image");
        if (image == null || image.length == 0) return AdEndpoints.error(400, "تصویری فرستاده نشد.");
        String id = put(viewer, System.currentTimeMillis() / 1000, 5000);
        JsonObject story = stories.get(id);
        media.put("/media/story/" + id + ".png", image);
        media.put("/media/story/" + id + "_thumb.png", image);
        story.add("clickables", new JsonParser().parse(r.param("clickables")));
        story.add("on_screen_items", new JsonParser().parse(r.param("on_screen_items")));
        story.add("screen", new JsonParser().parse(r.param("screen")));
        JsonObject reply = AdEndpoints.success(new JsonObject());
        reply.addProperty("message", "استوری شما ارسال شد.");
        return reply;
    }

    /** Places whose title holds q, nearest to loc {"lat","lon"} first. */
    private JsonObject suggestPlaces(StandInServer.Request r) throws UnsupportedEncodingException {
        if (viewer(r) == null) return AdEndpoints.error(401, "برای این کار وارد حساب خود شوید.");
        JsonObject loc = new JsonParser().parse(r.param("loc")).getAsJsonObject();
        double lat = loc.get("lat").getAsDouble(), lon = loc.get("lon").getAsDouble();
        String q = r.param("q") == null ? "" : r.param("q");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : places) if (place.get("title").getAsString().contains(q)) found.add(place);
        found.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
        int offset = Math.max(0, Backend.parseInt(r.param("offset"), 0));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + PAGE); i++) page.add(found.get(i));
        JsonObject result = new JsonObject();
        result.add("places", page);
        if (offset + PAGE < found.size()) result.addProperty("next_url", "https://" + r.host + r.path + "?offset=" + (offset + PAGE));
        return AdEndpoints.success(result);
    }

    private static double distance(JsonObject place, double lat, double lon) {
        return Math.hypot(place.get("lat").getAsDouble() - lat, place.get("lon").getAsDouble() - lon);
    }

    private JsonObject colors() {
        JsonArray colors = new JsonArray();
        for (String color : new String[]{"#FFFFFF", "#000000", "#F44336", "#FFEB3B", "#4CAF50", "#2196F3", "#9C27B0"}) colors.add(color);
        JsonObject result = new JsonObject();
        result.add("colors", colors);
        result.add("version", backend.settings.getAsJsonObject("info").get("s_lcv"));
        return AdEndpoints.success(result);
    }

    /** Types: 1 a picture, 2 a #tag, 3 an @mention, 5 a place. */
    private JsonObject stickers() {
        JsonArray stickers = new JsonArray();
        for (int type : new int[]{1, 2, 3, 5}) {
            JsonObject sticker = new JsonObject();
            sticker.addProperty("id", "st-" + type);
            sticker.addProperty("type", type);
            sticker.addProperty("url", "https://uploads.example/media/story/sticker-" + type + ".png");
            JsonArray urls = new JsonArray();
            urls.add("https://uploads.example/media/story/sticker-" + type + ".png");
            sticker.add("urls", urls);
            stickers.add(sticker);
        }
        JsonObject result = new JsonObject();
        result.add("stickers", stickers);
        result.add("version", backend.settings.getAsJsonObject("info").get("s_lsv"));
        return AdEndpoints.success(result);
    }

    /** Users whose username starts with the term, for @mentions. */
    private JsonObject suggestUsers(String term, int offset) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : backend.users.values()) {
            if (user.get("username").getAsString().startsWith(term.toLowerCase())) found.add(user);
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + PAGE); i++) {
            JsonObject user = new JsonObject();
            user.addProperty("id", String.valueOf(idOf(found.get(i).get("hid").getAsString())));
            user.add("username", found.get(i).get("username"));
            user.add("pic_url", found.get(i).get("pic_url"));
            page.add(user);
        }
        JsonObject reply = Backend.ok();
        reply.add("users", page);
        return reply;
    }

    private static JsonObject feedAd(int id, String name, String feedType, String adUserId) {
        JsonObject ad = new JsonObject();
        ad.addProperty("id", id);
        ad.addProperty("name", name);
        ad.addProperty("pic_url", "-1");
        ad.addProperty("feed_type", feedType);
        ad.addProperty("ad_user_id", adUserId);
        ad.addProperty("ad_user_token", "token-" + adUserId);
        ad.addProperty("cl_in_st_pg", "0");
        return ad;
    }

    private static JsonObject place(String title, String address, double lat, double lon) {
        JsonObject place = new JsonObject();
        place.addProperty("title", title);
        place.addProperty("address", address);
        place.addProperty("lat", String.valueOf(lat));
        place.addProperty("lon", String.valueOf(lon));
        place.addProperty("uuid", "pl-" + Math.abs(title.hashCode()));
        place.addProperty("source", "1");
        return place;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
