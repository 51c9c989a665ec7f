/*
 * The state and the endpoints of the stand-in backend (see StandInServer). State lives in memory,
 * filled at start from seed.json: users, categories, posts, follows, settings and tabs. Lists are
 * built from that state and paged by offset; writes change what later reads return.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {

    static final int PAGE = 10;

    public final JsonObject settings;
    final JsonArray tabs;
    final JsonArray rows;
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Set<String> follows = new HashSet<>();
    final JsonArray categories;
    final List<JsonObject> posts = new ArrayList<>();
    public final List<Map<String, String>> installs = new ArrayList<>();
    /** What the older screens sent: contact messages (email, subject, message) and texts (sms, subject, name). */
    public final List<Map<String, String>> contactMessages = new ArrayList<>();
    public final List<Map<String, String>> sentTexts = new ArrayList<>();
    /** What users did to each other (likes, comments, replies, follows), oldest first: the notifications of the user each was done to. */
    final List<JsonObject> activities = new ArrayList<>();
    /** Announcements from the team: public ones, and personal ones that name a user in "to". */
    final JsonArray messages;
    /** The older version's GCM ids by user, and its GCM registrations. */
    public final Map<String, String> fcmIds = new HashMap<>();
    public final Set<String> gcmIds = new java.util.LinkedHashSet<>();
    /** Reports received, e.g. "post:101", "comment:7", "user:u1002", with how often each came. */
    public final Map<String, Integer> flags = new LinkedHashMap<>();
    /** Comment votes by comment id: the pluses received less the minuses. */
    public final Map<String, Integer> commentVotes = new LinkedHashMap<>();
    /** Users who blocked others' comments, "blocker>blocked". */
    final Set<String> blocks = new HashSet<>();
    /** What the server sent by SMS or mail, by recipient ("98;9121234567" or an address): the last code, password or link. */
    public final Map<String, String> sent = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Seconds before a verification code may be sent again. */
    public volatile int retrySeconds = 120;
    /** Files served back as they were uploaded (profile pictures), by path. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final Map<String, Integer> pictures = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> codeTimes = new HashMap<>();
    private final java.util.Random random = new java.util.Random();
    /** The ad server's side (AdEndpoints). */
    public final AdEndpoints ads;
    /** The story service's side (StoryEndpoints). */
    public final StoryEndpoints stories;

    private final List<Route> routes = new ArrayList<>();

    interface Handler {
        JsonObject handle(StandInServer.Request request, Map<String, String> path) throws Exception;
    }

    private static final class Route {
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String template, Handler handler) {
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]*)");
            }
            m.appendTail(regex);
            this.pattern = Pattern.compile(regex.toString());
            this.handler = handler;
        }
    }

    static Backend fromSeed() {
        InputStream in = Backend.class.getResourceAsStream("seed.json");
        JsonObject seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        return new Backend(seed);
    }

    Backend(JsonObject seed) {
        settings = seed.getAsJsonObject("settings");
        tabs = seed.getAsJsonArray("tabs");
        rows = seed.getAsJsonArray("rows");
        categories = seed.getAsJsonArray("categories");
        for (JsonElement u : seed.getAsJsonArray("users")) {
            users.put(u.getAsJsonObject().get("hid").getAsString(), u.getAsJsonObject());
        }
        for (JsonElement f : seed.getAsJsonArray("follows")) {
            follows.add(f.getAsJsonArray().get(0).getAsString() + ">" + f.getAsJsonArray().get(1).getAsString());
            notify(4, f.getAsJsonArray().get(0).getAsString(), f.getAsJsonArray().get(1).getAsString(), null, null);
        }
        for (JsonObject a : activities) a.addProperty("created_at", 1700200000L);
        messages = seed.getAsJsonArray("messages");
        for (JsonElement p : seed.getAsJsonArray("posts")) {
            JsonObject post = p.getAsJsonObject();
            post.add("likers", new JsonArray());
            post.add("comments", new JsonArray());
            post.addProperty("cm_allowed", "1");
            posts.add(post);
        }
        Collections.sort(posts, (a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
        registerRoutes();
        ads = AdEndpoints.register(this);
        stories = StoryEndpoints.register(this);
    }

    static void log(String line) {
        System.out.println("[standin] " + line);
    }

    /** The reply for a request, or null when no endpoint matches. */
    synchronized String answer(StandInServer.Request request) throws Exception {
        String path = request.path.replaceAll("/+$", "");
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (m.matches()) {
                Map<String, String> values = new HashMap<>();
                for (int i = 0; i < route.names.size(); i++) {
                    values.put(route.names.get(i), java.net.URLDecoder.decode(m.group(i + 1), "UTF-8"));
                }
                return route.handler.handle(request, values).toString();
            }
        }
        log("no endpoint for " + request.method + " " + request.host + request.path);
        return null;
    }

    /** Adds an endpoint; {name} in the template matches one path segment. */
    void route(String template, Handler handler) {
        routes.add(new Route(template, handler));
    }

    private void registerRoutes() {
        route("/410/op/check-url", (r, p) -> {
            JsonObject result = new JsonObject();
            result.addProperty("bus", settings.get("bus").getAsInt());
            JsonObject reply = ok();
            reply.add("result", result);
            reply.addProperty("time_to_live", ttl("check-url"));
            return reply;
        });
        route("/410/op/general-info", (r, p) -> generalInfo(r));
        route("/410/op/tabs/{page}/{registered}", (r, p) -> tabs(p.get("page"), "1".equals(p.get("registered"))));
        route("/410/op/rows-and-items/{page}/{vcode}", (r, p) -> {
            if (!"1".equals(p.get("page"))) return failure("صفحه ای با این شماره وجود ندارد.");
            JsonObject reply = ok();
            reply.add("rows", rows);
            reply.addProperty("time_to_live", ttl("rows"));
            return reply;
        });
        route("/410/op/log-install", (r, p) -> {
            installs.add(new HashMap<>(r.params));
            return ok();
        });
        route("/410/op/categories", (r, p) -> {
            JsonObject reply = ok();
            reply.add("c", categories);
            return reply;
        });
        route("/410/op/posts-bank", (r, p) -> {
            JsonArray bank = new JsonArray();
            // oldest first, so that the app, which lists its table newest row first, shows the newest first
            List<JsonObject> oldestFirst = new ArrayList<>(posts);
            Collections.reverse(oldestFirst);
            for (JsonObject post : oldestFirst) {
                if (post.get("user").getAsString().equals("papillon")) {
                    JsonObject row = new JsonObject();
                    row.add("id", post.get("id"));
                    row.add("cnt", post.get("content"));
                    row.add("cid", post.get("cat_id"));
                    row.addProperty("date", post.get("date").getAsString());
                    bank.add(row);
                }
            }
            JsonObject reply = ok();
            reply.add("c", bank);
            return reply;
        });
        route("/410/post/latest/{offset}", (r, p) -> postPage(posts, offset(p), "posts"));
        route("/410/post/feed/{offset}", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای مشاهده این بخش وارد حساب خود شوید.");
            List<JsonObject> feed = new ArrayList<>();
            for (JsonObject post : posts) {
                if (follows.contains(hid + ">" + post.get("user").getAsString())) feed.add(post);
            }
            return postPage(feed, offset(p), "posts");
        });
        route("/410/post/hashtags/{offset}", (r, p) -> hashtags(offset(p)));
        route("/410/post/like", (r, p) -> {
            String liker = signedIn(r) != null ? signedIn(r) : "guest";
            for (JsonObject post : postsById(r.param("like"))) {
                JsonArray likers = post.getAsJsonArray("likers");
                if (liker.equals("guest") || !likers.contains(new JsonPrimitive(liker))) {
                    likers.add(liker);
                    notify(1, liker, post.get("user").getAsString(), post, null);
                }
            }
            for (JsonObject post : postsById(r.param("unlike"))) {
                post.getAsJsonArray("likers").remove(new JsonPrimitive(liker));
            }
            return ok();
        });
        route("/410/user/liked-ones/{offset}", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
            List<String> ids = new ArrayList<>();
            for (JsonObject post : posts) {
                if (post.getAsJsonArray("likers").contains(new JsonPrimitive(hid))) ids.add(post.get("id").getAsString());
            }
            return page("ids", ids, offset(p));
        });
        route("/410/user/following-to-sync/{hid}/{offset}", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null || !hid.equals(p.get("hid"))) return failure("برای این کار وارد حساب خود شوید.");
            List<String> followed = new ArrayList<>();
            for (String follow : follows) {
                if (follow.startsWith(hid + ">")) followed.add(follow.substring(hid.length() + 1));
            }
            Collections.sort(followed);
            return page("hids", followed, offset(p));
        });
        route("/410/user/top/{offset}", (r, p) -> {
            List<JsonObject> list = new ArrayList<>(users.values());
            list.remove(users.get("papillon"));
            Collections.sort(list, (a, b) -> b.get("points").getAsInt() - a.get("points").getAsInt());
            JsonArray page = new JsonArray();
            for (int i = offset(p); i < Math.min(list.size(), offset(p) + PAGE); i++) page.add(userJson(list.get(i)));
            JsonObject reply = ok();
            reply.add("users", page);
            reply.addProperty("time_to_live", ttl("users"));
            return reply;
        });
        // older screens (contact, send SMS)
        route("/apps/smsbank/newContact/create_contactus_v2.php", (r, p) -> record(contactMessages, r, "email", "subject", "message"));
        route("/apps/smsbank/newSendsms/create_sendsms.php", (r, p) -> record(sentTexts, r, "sms", "subject", "name"));
        // Exit flush (ExReports, ExCommentVotes): reports and comment votes
        route("/410/post/flag", (r, p) -> flag("post", r.param("ids")));
        route("/410/comment/flag", (r, p) -> flag("comment", r.param("ids")));
        route("/410/user/flag", (r, p) -> flag("user", r.param("hids")));
        route("/410/comment/plus-minus", (r, p) -> {
            if (r.param("plus") == null && r.param("minus") == null) return failure("نظری انتخاب نشده است.");
            for (String id : jsonIds(r.param("plus"))) commentVotes.merge(id, 1, Integer::sum);
            for (String id : jsonIds(r.param("minus"))) commentVotes.merge(id, -1, Integer::sum);
            return ok();
        });
        // drawer: the favourites of a signed-in user
        route("/410/post/liked-ones/{offset}", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای مشاهده این بخش وارد حساب خود شوید.");
            List<JsonObject> liked = new ArrayList<>();
            for (JsonObject post : posts) {
                if (post.getAsJsonArray("likers").contains(new JsonPrimitive(hid))) liked.add(post);
            }
            JsonObject reply = postPage(liked, offset(p), "posts");
            // one user's list, which the next like changes: not kept in the app's cache
            reply.remove("time_to_live");
            return reply;
        });
        // drawer: the like and comment counts of the favourites
        route("/410/post/lc-by-id", (r, p) -> {
            JsonArray counts = new JsonArray();
            for (JsonObject post : postsById(r.param("ids"))) {
                JsonObject json = postJson(post);
                JsonObject count = new JsonObject();
                for (String key : new String[]{"id", "like_num", "comments_num"}) count.add(key, json.get(key));
                counts.add(count);
            }
            JsonObject reply = ok();
            reply.add("likes", counts);
            reply.addProperty("time_to_live", ttl("posts"));
            return reply;
        });
        // older screens (occasions, music, ramadan, update packs)
        JsonObject older = new JsonParser().parse(new InputStreamReader(Backend.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("older");
        route("/mons/getmons3.php", (r, p) -> {
            JsonObject reply = ok();
            reply.add("cats", older.getAsJsonObject("occasions").get("cats"));
            reply.add("items", older.getAsJsonObject("occasions").get("items"));
            return reply;
        });
        route("/musics/getmusics.php", (r, p) -> {
            JsonArray list = new JsonArray();
            for (JsonElement m : older.getAsJsonArray("musics")) {
                if (m.getAsJsonObject().get("pid").getAsString().equals(r.param("pid"))) list.add(m);
            }
            JsonObject reply = ok();
            reply.add("musics", list);
            return reply;
        });
        // a music file: the stand-in answers only JSON, so the "file" is its entry
        route("/musics/files/{name}", (r, p) -> {
            for (JsonElement m : older.getAsJsonArray("musics")) {
                if (m.getAsJsonObject().get("name").getAsString().equals(p.get("name"))) return m.getAsJsonObject();
            }
            return failure("not found");
        });
        route("/apps/smsbank/ramadan/getsms.php", (r, p) -> {
            JsonObject reply = ok();
            reply.add("messages", older.get("ramadan"));
            return reply;
        });
        // the old bank's packs "i_j": child j of top category i (seed order), its posts by papillon, oldest first
        route("/apps/smsbank/update/counts.php", (r, p) -> {
            JsonArray cats = new JsonArray();
            for (Map.Entry<String, JsonObject> pack : packs().entrySet()) {
                JsonObject cat = new JsonObject();
                cat.addProperty("cat", pack.getKey());
                cat.add("name", pack.getValue().get("name"));
                cat.addProperty("count", pack.getValue().getAsJsonArray("messages").size());
                cats.add(cat);
            }
            JsonObject reply = ok();
            reply.add("cats", cats);
            return reply;
        });
        route("/apps/smsbank/update/messages.php", (r, p) -> {
            JsonObject pack = packs().get(r.param("cat"));
            if (pack == null) return failure("دسته ای با این شماره وجود ندارد.");
            JsonArray all = pack.getAsJsonArray("messages");
            JsonArray from = new JsonArray();
            for (int i = parseInt(r.param("from"), 0); i < all.size(); i++) from.add(all.get(i));
            JsonObject reply = ok();
            reply.add("messages", from);
            return reply;
        });

        // older screens (Page1/Page2): the old PHP scripts under apps-host.example/apps/smsbank
        route("/apps/smsbank/installs/create_install.php", (r, p) -> {
            installs.add(new HashMap<>(r.params));
            return ok();
        });
        route("/apps/smsbank/categories/get_cats.php", (r, p) -> {
            JsonArray groups = new JsonArray();
            for (JsonObject parent : oldChildren("0")) {
                JsonArray names = new JsonArray();
                for (JsonObject child : oldChildren(parent.get("id").getAsString())) names.add(child.get("name"));
                groups.add(names);
            }
            JsonObject reply = ok();
            reply.add("groups", groups);
            return reply;
        });
        route("/apps/smsbank/sms/get_count.php", (r, p) -> {
            JsonObject reply = ok();
            reply.addProperty("count", oldBankMessages(r).size());
            return reply;
        });
        route("/apps/smsbank/sms/get_sms.php", (r, p) -> {
            JsonArray messages = new JsonArray();
            for (JsonObject post : oldSlice(oldBankMessages(r), r)) {
                JsonObject message = new JsonObject();
                message.add("mid", post.get("id"));
                message.add("msg", post.get("content"));
                messages.add(message);
            }
            JsonObject reply = ok();
            reply.add("messages", messages);
            return reply;
        });
        route("/apps/smsbank/special/get_count.php", (r, p) -> {
            JsonObject reply = ok();
            reply.addProperty("count", oldSentMessages().size());
            return reply;
        });
        route("/apps/smsbank/special/get_special.php", (r, p) -> {
            JsonArray messages = new JsonArray();
            for (JsonObject post : oldSlice(oldSentMessages(), r)) {
                JsonObject message = new JsonObject();
                message.add("sid", post.get("id"));
                message.add("name", users.get(post.get("user").getAsString()).get("name"));
                message.addProperty("subject", oldSubject(post.get("cat_id").getAsString()));
                message.add("message", post.get("content"));
                messages.add(message);
            }
            JsonObject reply = ok();
            reply.add("specialMessages", messages);
            return reply;
        });
        route("/apps/smsbank/likes/get_likes.php", (r, p) -> {
            JsonObject likes = new JsonObject();
            for (String id : r.param("ids") == null ? new String[0] : r.param("ids").split(",")) {
                for (JsonObject post : posts) {
                    if (post.get("id").getAsString().equals(id)) likes.addProperty(id, post.getAsJsonArray("likers").size());
                }
            }
            JsonObject reply = ok();
            reply.add("likes", likes);
            return reply;
        });
        route("/apps/smsbank/likes/create_likes.php", (r, p) -> {
            for (String id : r.param("like") == null ? new String[0] : r.param("like").split(",")) {
                for (JsonObject post : posts) if (post.get("id").getAsString().equals(id)) post.getAsJsonArray("likers").add("guest");
            }
            for (String id : r.param("unlike") == null ? new String[0] : r.param("unlike").split(",")) {
                for (JsonObject post : posts) if (post.get("id").getAsString().equals(id)) post.getAsJsonArray("likers").remove(new JsonPrimitive("guest"));
            }
            return ok();
        });
        // main-page tabs: posts by tag, posts of one user, the signed-in user's followers
        route("/410/post/tag/{hashtag}/{offset}", (r, p) -> {
            List<JsonObject> tagged = new ArrayList<>();
            Pattern tag = Pattern.compile("#[^\\s#]+");
            for (JsonObject post : posts) {
                Matcher m = tag.matcher(post.get("content").getAsString());
                boolean found = false;
                while (m.find()) found |= m.group().substring(1).equals(p.get("hashtag"));
                if (found) tagged.add(post);
            }
            return postPage(tagged, offset(p), "posts");
        });
        route("/410/post/user/{hid}/{offset}", (r, p) -> {
            List<JsonObject> own = new ArrayList<>();
            for (JsonObject post : posts) {
                if (post.get("user").getAsString().equals(p.get("hid"))) own.add(post);
            }
            return postPage(own, offset(p), "posts");
        });
        route("/410/user/my-followers/{offset}", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای مشاهده این بخش وارد حساب خود شوید.");
            List<JsonObject> followers = new ArrayList<>();
            for (JsonObject user : users.values()) {
                if (follows.contains(user.get("hid").getAsString() + ">" + hid)) followers.add(user);
            }
            JsonArray page = new JsonArray();
            for (int i = offset(p); i < Math.min(followers.size(), offset(p) + PAGE); i++) page.add(userJson(followers.get(i)));
            JsonObject reply = ok();
            reply.add("users", page);
            return reply;
        });
        // notifications and messages
        route("/410/op/full-notif/{offset}", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای مشاهده اعلان ها وارد حساب خود شوید.");
            List<JsonObject> mine = activitiesOf(hid);
            JsonArray page = new JsonArray();
            for (int i = offset(p); i < Math.min(mine.size(), offset(p) + PAGE); i++) {
                page.add(notificationJson(mine.get(i)));
                mine.get(i).addProperty("seen", "1");
            }
            JsonObject reply = ok();
            reply.add("notifs", page);
            return reply;
        });
        route("/410/op/get-notif", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای مشاهده اعلان ها وارد حساب خود شوید.");
            int[] unseen = new int[5];
            for (JsonObject a : activitiesOf(hid)) if (a.get("seen").getAsString().equals("0")) unseen[a.get("type").getAsInt()]++;
            String[] keys = {null, "like_post", "comment_post", "comment_reply_post", "follow"};
            String[] texts = {null, " نفر پست شما را پسندیدند", " نظر جدید روی پست های شما", " پاسخ به نظرات شما", " نفر شما را دنبال کردند"};
            JsonObject notifs = new JsonObject();
            for (int type = 1; type <= 4; type++) {
                JsonObject count = new JsonObject();
                count.addProperty("message", unseen[type] + texts[type]);
                count.addProperty("num", String.valueOf(unseen[type]));
                notifs.add(keys[type], count);
            }
            JsonObject reply = ok();
            reply.add("notifs", notifs);
            return reply;
        });
        route("/410/op/clear-notifications", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
            for (JsonObject a : activitiesOf(hid)) {
                if ("1".equals(r.param("notif" + a.get("type").getAsString()))) activities.remove(a);
            }
            JsonObject reply = ok();
            reply.addProperty("message", "اعلان ها پاک شدند.");
            return reply;
        });
        route("/410/messages/{audience}-valid-ids", (r, p) -> {
            JsonArray ids = new JsonArray();
            for (JsonObject m : messagesFor(r, p.get("audience"))) {
                JsonObject id = new JsonObject();
                id.add("id", m.get("id"));
                ids.add(id);
            }
            JsonObject reply = ok();
            reply.add("messages", ids);
            return reply;
        });
        route("/410/messages/{audience}-by-id", (r, p) -> {
            JsonArray wanted = new JsonParser().parse(r.param("ids")).getAsJsonArray();
            JsonArray found = new JsonArray();
            for (JsonObject m : messagesFor(r, p.get("audience"))) {
                if (!wanted.contains(m.get("id"))) continue;
                JsonObject message = m.deepCopy();
                message.remove("to");
                found.add(message);
            }
            JsonObject reply = ok();
            reply.add("messages", found);
            return reply;
        });
        // the older version: its announcements feed and GCM registrations
        route("/apps/smsbank/newNotifications/get_notifications.php", (r, p) -> {
            JsonArray list = new JsonArray();
            for (JsonObject m : messagesFor(r, "public")) {
                JsonObject todo = new JsonParser().parse(m.get("message_json_todo").getAsString()).getAsJsonObject();
                JsonObject item = new JsonObject();
                item.add("id", m.get("id"));
                item.addProperty("type", todo.get("onclick_type").getAsString().equals("2") ? "link" : "blank");
                item.add("title", m.get("message_title"));
                item.add("message", m.get("message_text"));
                item.addProperty("img", m.get("message_image").getAsString().equals("0") ? "no" : m.get("message_image").getAsString());
                item.addProperty("link", todo.has("url") ? todo.get("url").getAsString() : "no");
                item.addProperty("notifdate", new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(m.get("message_date").getAsLong() * 1000)));
                list.add(item);
            }
            JsonObject reply = ok();
            reply.add("notifications", list);
            return reply;
        });
        route("/405/gcm/{action}", (r, p) -> {
            if (r.param("register_id") == null || r.param("register_id").isEmpty()) return failure("شناسه ای فرستاده نشد.");
            if (p.get("action").equals("add")) gcmIds.add(r.param("register_id"));
            else gcmIds.remove(r.param("register_id"));
            return ok();
        });
        route("/405/op/update-gcm-id", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
            fcmIds.put(hid, r.param("gcm_regid"));
            return ok();
        });
        // accounts and profiles
        JsonArray countries = new JsonParser().parse(new InputStreamReader(Backend.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("countries");
        route("/410/user/country-list/{login}", (r, p) -> {
            JsonObject reply = ok();
            reply.add("countries", countries);
            return reply;
        });
        route("/410/auth/register-with-mobile", (r, p) -> {
            String mobile = mobile(r);
            String refusal = mobile == null ? "لطفا شماره موبایل خود را وارد کنید" : newUserRefusal(r.param("name"), r.param("username"), r.param("password"));
            if (refusal == null && byField("mobile", mobile) != null) refusal = "این شماره موبایل قبلا ثبت شده است.";
            if (refusal != null) return failure(refusal);
            JsonObject user = users.get(addUser(r.param("name"), r.param("username"), r.param("password"), mobile, null));
            user.addProperty("mobile_confirmed", 0);
            user.addProperty("fcm_regid", r.param("fcm_regid"));
            sendCode(user);
            JsonObject reply = ok("کد فعال سازی به شماره " + r.param("mobile") + " ارسال شد.");
            reply.add("hid", user.get("hid"));
            reply.addProperty("retry_time", retrySeconds);
            return reply;
        });
        route("/410/auth/verify-mobile", (r, p) -> {
            JsonObject user = users.get(String.valueOf(r.param("hid")));
            String refusal = codeRefusal(user, r.param("code"));
            if (refusal != null) return failure(refusal);
            JsonObject reply = ok("ثبت نام شما با موفقیت انجام شد.");
            reply.add("hid", user.get("hid"));
            reply.addProperty("token", newToken(user));
            reply.add("mobile", user.get("mobile"));
            reply.add("name", user.get("name"));
            return reply;
        });
        route("/410/auth/resend-code", (r, p) -> {
            JsonObject user = users.get(String.valueOf(r.param("hid")));
            if (user == null || flag(user, "mobile_confirmed") == 1) return failure("درخواستی برای تایید این شماره وجود ندارد.");
            return resendCode(user);
        });
        route("/410/auth/register-with-email", (r, p) -> {
            String email = r.param("email") == null ? "" : r.param("email").trim().toLowerCase();
            String refusal = !email.matches("[^@\\s;]+@[^@\\s;]+\\.[^@\\s;]+") ? "لطفا ایمیل خود را صحیح وارد کنید"
                    : newUserRefusal(r.param("name"), r.param("username"), r.param("password"));
            if (refusal == null && byField("email", email) != null) refusal = "این ایمیل قبلا ثبت شده است.";
            if (refusal != null) return failure(refusal);
            JsonObject user = users.get(addUser(r.param("name"), r.param("username"), r.param("password"), null, email));
            user.addProperty("mail_confirmed", 0);
            user.addProperty("fcm_regid", r.param("fcm_regid"));
            sendMailLink(user);
            JsonObject reply = ok("ثبت نام شما انجام شد. برای فعال سازی حساب روی لینک ارسال شده به ایمیل خود کلیک کنید.");
            reply.add("hid", user.get("hid"));
            reply.addProperty("token", newToken(user));
            return reply;
        });
        route("/410/auth/login-with-mobile", (r, p) -> login(byField("mobile", mobile(r)), r.param("pass"), "شماره موبایل یا رمز عبور اشتباه است."));
        route("/410/auth/login-with-email", (r, p) -> login(byField("email", String.valueOf(r.param("email")).trim()),
                r.param("pass"), "ایمیل یا رمز عبور اشتباه است."));
        route("/410/op/update-fcm-id", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
            users.get(hid).addProperty("fcm_regid", r.param("fcm_regid"));
            return ok("");
        });
        route("/410/reset-password/mobile", (r, p) -> resetPassword(byField("mobile", mobile(r)), "mobile", "کاربری با این شماره موبایل یافت نشد."));
        route("/410/reset-password/email", (r, p) -> resetPassword(byField("email", String.valueOf(r.param("email")).trim()), "email",
                "کاربری با این ایمیل یافت نشد."));
        route("/410/user/get-profile/{user}", (r, p) -> {
            JsonObject user = users.containsKey(p.get("user")) ? users.get(p.get("user")) : byField("username", p.get("user"));
            if (user == null) return failure("کاربر یافت نشد.");
            JsonObject reply = ok();
            reply.add("user", profileJson(user, String.valueOf(r.param("uhid")), "1".equals(r.param("i"))));
            return reply;
        });
        route("/410/user/follow/{hid}", (r, p) -> relate(r, p.get("hid"), follows, true, " را دنبال کردید.", "نمی توانید خودتان را دنبال کنید."));
        route("/410/user/unfollow/{hid}", (r, p) -> relate(r, p.get("hid"), follows, false, " را دیگر دنبال نمی کنید.", null));
        route("/410/user/block-comments/{hid}", (r, p) -> relate(r, p.get("hid"), blocks, true, " بلاک شد.", "نمی توانید نظرات خود را بلاک کنید."));
        route("/410/user/unblock-comments/{hid}", (r, p) -> relate(r, p.get("hid"), blocks, false, " آنبلاک شد.", null));
        route("/410/user/follower/{hid}/{offset}", (r, p) -> userPage(related(follows, p.get("hid"), false), offset(p)));
        route("/410/user/following/{hid}/{offset}", (r, p) -> userPage(related(follows, p.get("hid"), true), offset(p)));
        route("/410/user/blocking-comments/{hid}/{offset}", (r, p) -> userPage(related(blocks, p.get("hid"), true), offset(p)));
        route("/410/post/likers/{id}/{offset}", (r, p) -> {
            List<JsonObject> likers = new ArrayList<>();
            int guests = 0;
            for (JsonObject post : postsById("[\"" + p.get("id") + "\"]")) {
                for (JsonElement liker : post.getAsJsonArray("likers")) {
                    if (users.containsKey(liker.getAsString())) likers.add(users.get(liker.getAsString()));
                    else guests++;
                }
            }
            JsonObject reply = userPage(likers, offset(p));
            reply.addProperty("like_num_guest", guests);
            return reply;
        });
        route("/410/user/search/{term}/{offset}", (r, p) -> {
            String term = p.get("term").equals("@emptySearchTerm") ? "" : p.get("term").toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject user : users.values()) {
                if (user.get("name").getAsString().toLowerCase().contains(term)
                        || user.get("username").getAsString().toLowerCase().contains(term)) found.add(user);
            }
            Collections.sort(found, (a, b) -> b.get("points").getAsInt() - a.get("points").getAsInt());
            return userPage(found, offset(p));
        });
        route("/410/user/change-allowed-comments", (r, p) -> change(r, "allowed_comments", "[1-4]", "گزینه نامعتبر است.", "تنظیمات نظرات ذخیره شد."));
        route("/410/user/change-name", (r, p) -> change(r, "name", "\\s*(\\S\\s*){2,14}", "نام نمایشی باید بین ۲ تا ۱۴ حرف باشد.", "نام نمایشی تغییر کرد."));
        route("/410/user/change-bio", (r, p) -> change(r, "bio", "[\\s\\S]{0,400}", "توضیحات طولانی است.", "توضیحات پروفایل تغییر کرد."));
        route("/410/user/change-color/{color}", (r, p) -> {
            r.params.put("color", p.get("color"));
            return change(r, "color", "[0-9a-fA-F]{6}", "رنگ نامعتبر است.", "رنگ پروفایل تغییر کرد.");
        });
        route("/410/user/change-username", (r, p) -> {
            JsonObject other = byField("username", r.param("username"));
            if (other != null && !other.get("hid").getAsString().equals(signedIn(r))) return failure("این نام کاربری قبلا انتخاب شده است.");
            return change(r, "username", "[^\\s;]{3,20}", "نام کاربری باید بین ۳ تا ۲۰ حرف باشد.", "نام کاربری تغییر کرد.");
        });
        route("/410/user/change-email", (r, p) -> {
            if (r.param("email") != null) r.params.put("email", r.param("email").trim().toLowerCase());
            if (byField("email", r.param("email")) != null) return failure("این ایمیل قبلا ثبت شده است.");
            JsonObject reply = change(r, "email", "[^@\\s;]+@[^@\\s;]+\\.[^@\\s;]+", "ایمیل نامعتبر است.",
                    "لینک فعال سازی به ایمیل جدید شما ارسال شد، لطفا روی آن کلیک کنید.");
            if (reply.get("success").getAsInt() == 1) {
                users.get(signedIn(r)).addProperty("mail_confirmed", 0);
                sendMailLink(users.get(signedIn(r)));
            }
            return reply;
        });
        route("/410/user/change-pass", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
            if (!passwordMatches(users.get(hid), r.param("pass"))) return failure("رمز عبور فعلی اشتباه است.");
            if (r.param("new-pass") == null || r.param("new-pass").length() < 6) return failure("رمز عبور باید حداقل ۶ حرف باشد.");
            setPassword(users.get(hid), r.param("new-pass"));
            return ok("رمز عبور تغییر کرد.");
        });
        route("/410/user/send-confrim-mail-again", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
            if (flag(users.get(hid), "mail_confirmed") != 0) return failure("ایمیلی برای تایید وجود ندارد.");
            sendMailLink(users.get(hid));
            return ok("ایمیل فعال سازی دوباره به " + users.get(hid).get("email").getAsString() + " ارسال شد.");
        });
        route("/410/user/change-mobile", (r, p) -> {
            String hid = signedIn(r);
            String mobile = mobile(r);
            if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
            if (mobile == null) return failure("لطفا شماره موبایل خود را وارد کنید");
            JsonObject other = byField("mobile", mobile);
            if (other != null && !other.get("hid").getAsString().equals(hid)) return failure("این شماره موبایل قبلا ثبت شده است.");
            users.get(hid).addProperty("mobile", mobile);
            users.get(hid).addProperty("mobile_confirmed", 0);
            sendCode(users.get(hid));
            JsonObject reply = ok("کد تایید به شماره " + r.param("mobile") + " ارسال شد.");
            reply.addProperty("retry_time", retrySeconds);
            return reply;
        });
        route("/410/user/resend-change-code", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
            if (flag(users.get(hid), "mobile_confirmed") != 0) return failure("شماره ای برای تایید وجود ندارد.");
            return resendCode(users.get(hid));
        });
        route("/410/user/verify-change-mobile", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
            String refusal = codeRefusal(users.get(hid), r.param("code"));
            if (refusal != null) return failure(refusal);
            JsonObject reply = ok("شماره موبایل شما تایید شد.");
            reply.add("mobile", users.get(hid).get("mobile"));
            return reply;
        });
        route("/410/user/upload-pic", (r, p) -> {
            String hid = signedIn(r);
            if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
            byte[] image = r.files.get("image");
            if (image == null || image.length == 0) return failure("تصویری فرستاده نشد.");
            String path = "/users/profile_pics/" + hid + ".jpg";
            files.put(path, image);
            String picUrl = "http://uploads.example" + path + "?" + pictures.merge(hid, 1, Integer::sum);
            users.get(hid).addProperty("pic_url", picUrl);
            JsonObject reply = ok("تصویر پروفایل شما تغییر کرد.");
            reply.addProperty("pic_url", picUrl);
            return reply;
        });
        // posts: one post, its comments, likers, sending and removing posts and comments, commenting on/off
        route("/410/post/get/{id}", (r, p) -> {
            JsonObject post = post(p.get("id"));
            if (post == null) return failure("این پست وجود ندارد یا حذف شده است.");
            JsonObject reply = ok();
            reply.add("posts", postJson(post));
            return reply;
        });
        route("/410/comment/post/{id}/{offset}", (r, p) -> {
            JsonObject post = post(p.get("id"));
            if (post == null) return failure("این پست وجود ندارد یا حذف شده است.");
            JsonArray page = new JsonArray();
            // 10 and 20: commenting closed with the old comments hidden as well
            JsonArray all = post.get("cm_allowed").getAsString().matches("[12]0") ? new JsonArray() : post.getAsJsonArray("comments");
            // newest first
            for (int i = all.size() - 1 - offset(p); i >= Math.max(0, all.size() - offset(p) - PAGE); i--) {
                page.add(commentJson(post, all.get(i).getAsJsonObject()));
            }
            JsonObject reply = ok();
            reply.add("comments", page);
            return reply;
        });
        route("/410/comment/send-for-post", (r, p) -> {
            String hid = signedIn(r);
            JsonObject post = post(r.param("post-id"));
            String content = r.param("content") == null ? "" : r.param("content").trim();
            if (hid == null) return failure("برای ارسال نظر وارد حساب خود شوید.");
            if (post == null) return failure("این پست وجود ندارد یا حذف شده است.");
            if (!"1".equals(post.get("cm_allowed").getAsString())) return failure("ارسال نظر برای این پست غیر فعال است.");
            if (content.isEmpty() || content.replace(" ", "").length() > 400) return failure("طول نظر مجاز نیست.");
            JsonObject replied = r.param("replied_id") == null ? null : comment(post, r.param("replied_id"));
            if (r.param("replied_id") != null && replied == null) return failure("نظری که به آن پاسخ می دهید وجود ندارد.");
            if (replied != null && replied.get("user").getAsString().equals(hid)) return failure("امکان پاسخ به نظر خودتان وجود ندارد");
            JsonObject comment = comment(post, addComment(hid, post.get("id").getAsString(), content,
                    replied == null ? null : replied.get("id").getAsString()));
            JsonObject reply = ok();
            reply.addProperty("message", "نظر شما ثبت شد.");
            reply.add("comment", commentJson(post, comment));
            return reply;
        });
        route("/410/comment/remove-comment", (r, p) -> {
            String hid = signedIn(r);
            String type = r.param("remove_type");
            for (JsonObject post : posts) {
                JsonObject comment = comment(post, r.param("comment_id"));
                if (comment == null || hid == null) continue;
                String author = comment.get("user").getAsString();
                boolean owner = post.get("user").getAsString().equals(hid);
                if ("1".equals(type) && (owner || author.equals(hid))) {
                    post.getAsJsonArray("comments").remove(comment);
                } else if (("2".equals(type) || "3".equals(type)) && owner) {
                    for (JsonObject of : posts) {
                        if (of != post && !("3".equals(type) && of.get("user").getAsString().equals(hid))) continue;
                        for (JsonElement c : iterable(of.getAsJsonArray("comments"))) {
                            if (c.getAsJsonObject().get("user").getAsString().equals(author)) of.getAsJsonArray("comments").remove(c);
                        }
                    }
                } else {
                    return failure("اجازه حذف این نظر را ندارید.");
                }
                JsonObject reply = ok();
                reply.addProperty("message", "حذف شد.");
                return reply;
            }
            return failure(hid == null ? "برای این کار وارد حساب خود شوید." : "این نظر وجود ندارد.");
        });
        route("/410/post/remove-post", (r, p) -> {
            JsonObject post = ownPost(r);
            if (post == null) return failure("اجازه حذف این پست را ندارید.");
            posts.remove(post);
            JsonObject reply = ok();
            reply.addProperty("message", "پست حذف شد.");
            return reply;
        });
        route("/410/post/close-commenting", (r, p) -> {
            JsonObject post = ownPost(r);
            if (post == null) return failure("اجازه این کار را ندارید.");
            post.addProperty("cm_allowed", "1".equals(r.param("hide")) ? "20" : "2");
            JsonObject reply = ok();
            reply.addProperty("message", "ارسال نظر غیرفعال شد.");
            return reply;
        });
        route("/410/post/open-commenting", (r, p) -> {
            JsonObject post = ownPost(r);
            if (post == null) return failure("اجازه این کار را ندارید.");
            post.addProperty("cm_allowed", "1");
            JsonObject reply = ok();
            reply.addProperty("message", "ارسال نظر فعال شد.");
            return reply;
        });
        route("/410/post/send-post", (r, p) -> {
            String hid = signedIn(r);
            String content = r.param("content") == null ? "" : r.param("content");
            if (hid == null) return failure("برای ارسال پست وارد حساب خود شوید.");
            if (content.length() < 20 || content.length() > 1500) return failure("طول پست مجاز نیست.");
            int last = 0;
            for (JsonObject post : posts) last = Math.max(last, parseInt(post.get("id").getAsString(), 0));
            JsonObject post = new JsonObject();
            post.addProperty("id", String.valueOf(last + 1));
            post.addProperty("user", hid);
            post.addProperty("cat_id", r.param("cat_id") == null ? "0" : r.param("cat_id"));
            post.addProperty("date", System.currentTimeMillis() / 1000);
            post.addProperty("content", content);
            post.add("likers", new JsonArray());
            post.add("comments", new JsonArray());
            post.addProperty("cm_allowed", "1");
            posts.add(0, post);
            JsonObject reply = ok();
            reply.addProperty("message", "پست شما ارسال شد.");
            return reply;
        });
    }

    /** The last comment id given out. */
    private int lastCommentId = 0;

    /** Adds a row to the saved page's feature rows. */
    public synchronized void addRow(JsonObject row) {
        rows.add(row);
    }

    /** The post with this id, or null. */
    public synchronized JsonObject post(String id) {
        for (JsonObject post : posts) {
            if (post.get("id").getAsString().equals(id)) return post;
        }
        return null;
    }

    /** The post named by the request's post_id when the signed-in user wrote it, or null. */
    private JsonObject ownPost(StandInServer.Request r) {
        JsonObject post = post(r.param("post_id"));
        String hid = signedIn(r);
        return post != null && hid != null && post.get("user").getAsString().equals(hid) ? post : null;
    }

    /** The comment with this id on the post, or null. */
    private static JsonObject comment(JsonObject post, String id) {
        for (JsonElement c : post.getAsJsonArray("comments")) {
            if (c.getAsJsonObject().get("id").getAsString().equals(id)) return c.getAsJsonObject();
        }
        return null;
    }

    private static List<JsonElement> iterable(JsonArray array) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e);
        return list;
    }

    /** A comment as the app reads it; its total is the votes it received. */
    private JsonObject commentJson(JsonObject post, JsonObject comment) {
        JsonObject json = new JsonObject();
        json.add("id", comment.get("id"));
        json.addProperty("approved_date", comment.get("date").getAsString());
        json.add("content", comment.get("content"));
        json.addProperty("totp", String.valueOf(commentVotes.getOrDefault(comment.get("id").getAsString(), 0)));
        json.add("replied_id", comment.has("replied_id") ? comment.get("replied_id") : com.google.gson.JsonNull.INSTANCE);
        JsonObject replied = comment.has("replied_id") ? comment(post, comment.get("replied_id").getAsString()) : null;
        if (replied != null) json.add("replied_user", userJson(users.get(replied.get("user").getAsString())));
        json.add("user", userJson(users.get(comment.get("user").getAsString())));
        return json;
    }

    /** Categories whose parent is pid, in seed order: the old groups ("0") and their categories. */
    private List<JsonObject> oldChildren(String pid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement c : categories) {
            if (c.getAsJsonObject().get("pid").getAsString().equals(pid)) list.add(c.getAsJsonObject());
        }
        return list;
    }

    /** The bank's messages (the team's posts) of category child of group, oldest first. */
    private List<JsonObject> oldBankMessages(StandInServer.Request r) {
        List<JsonObject> found = new ArrayList<>();
        List<JsonObject> groups = oldChildren("0");
        int group = parseInt(r.param("group"), -1);
        if (group < 0 || group >= groups.size()) return found;
        List<JsonObject> cats = oldChildren(groups.get(group).get("id").getAsString());
        int child = parseInt(r.param("child"), -1);
        if (child < 0 || child >= cats.size()) return found;
        for (JsonObject post : posts) {
            if (post.get("user").getAsString().equals("papillon") && post.get("cat_id").equals(cats.get(child).get("id"))) found.add(0, post);
        }
        return found;
    }

    /** The messages users sent (their posts), oldest first. */
    private List<JsonObject> oldSentMessages() {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : posts) {
            if (!post.get("user").getAsString().equals("papillon")) found.add(0, post);
        }
        return found;
    }

    /** offset and limit of the request applied to the list. */
    private static List<JsonObject> oldSlice(List<JsonObject> list, StandInServer.Request r) {
        int offset = Math.min(list.size(), Math.max(0, parseInt(r.param("offset"), 0)));
        int limit = Math.max(0, parseInt(r.param("limit"), list.size()));
        return list.subList(offset, Math.min(list.size(), offset + limit));
    }

    /** The old send form's subject (an index of Page2_Special's list) of a category, by its group. */
    private String oldSubject(String catId) {
        String[][] subjects = {{"1", "3"}, {"2", "14"}, {"3", "2"}, {"4", "11"}};
        for (JsonElement c : categories) {
            if (!c.getAsJsonObject().get("id").getAsString().equals(catId)) continue;
            for (String[] s : subjects) if (s[0].equals(c.getAsJsonObject().get("pid").getAsString())) return s[1];
        }
        return "0";
    }

    /** Records a report of each id in a JSON array. */
    private JsonObject flag(String kind, String idsJson) {
        if (idsJson == null) return failure("موردی برای گزارش انتخاب نشده است.");
        for (String id : jsonIds(idsJson)) flags.merge(kind + ":" + id, 1, Integer::sum);
        return ok();
    }

    /** The strings of a JSON array, e.g. ["7","9"]; none for null. */
    private static List<String> jsonIds(String json) {
        List<String> ids = new ArrayList<>();
        if (json == null) return ids;
        for (JsonElement id : new JsonParser().parse(json).getAsJsonArray()) ids.add(id.getAsString());
        return ids;
    }

    /** The old bank's packs by "i_j": {name, messages[]{mid, msg}}. */
    private Map<String, JsonObject> packs() {
        Map<String, JsonObject> packs = new LinkedHashMap<>();
        List<JsonObject> oldestFirst = new ArrayList<>(posts);
        Collections.reverse(oldestFirst);
        int i = 0;
        for (JsonElement top : categories) {
            if (!top.getAsJsonObject().get("pid").getAsString().equals("0")) continue;
            int j = 0;
            for (JsonElement child : categories) {
                if (!child.getAsJsonObject().get("pid").getAsString().equals(top.getAsJsonObject().get("id").getAsString())) continue;
                JsonArray messages = new JsonArray();
                for (JsonObject post : oldestFirst) {
                    if (post.get("user").getAsString().equals("papillon") && post.get("cat_id").equals(child.getAsJsonObject().get("id"))) {
                        JsonObject message = new JsonObject();
                        message.add("mid", post.get("id"));
                        message.add("msg", post.get("content"));
                        messages.add(message);
                    }
                }
                JsonObject pack = new JsonObject();
                pack.add("name", child.getAsJsonObject().get("name"));
                pack.add("messages", messages);
                packs.put(i + "_" + j++, pack);
            }
            i++;
        }
        return packs;
    }

    private JsonObject generalInfo(StandInServer.Request r) {
        JsonObject reply = ok();
        reply.addProperty("cache_state", settings.get("cache_state").getAsInt());
        JsonObject latest = settings.getAsJsonObject("latest_version");
        int clientCode = parseInt(r.param("vcode"), 0);
        boolean newer = latest.get("code").getAsInt() > clientCode;
        reply.addProperty("new_version_available", newer ? 1 : 0);
        if (newer) {
            reply.addProperty("new_version_code", latest.get("code").getAsString());
            reply.add("new_version_force_update", latest.get("force_update"));
            reply.add("new_version_releasenote", latest.get("releasenote"));
            reply.add("new_version_icon", latest.get("icon"));
            reply.add("new_version_directlink", latest.get("directlink"));
            reply.add("new_version_changelog", latest.get("changelog"));
        }
        reply.add("info", settings.getAsJsonObject("info"));
        return reply;
    }

    private JsonObject tabs(String page, boolean registered) {
        if (!"1".equals(page)) return failure("صفحه ای با این شماره وجود ندارد.");
        JsonArray list = new JsonArray();
        int feedIndex = -1;
        for (JsonElement t : tabs) {
            JsonObject tab = t.getAsJsonObject();
            if (tab.get("registered_only").getAsBoolean() && !registered) continue;
            JsonObject item = new JsonObject();
            item.add("tab_type", tab.get("tab_type"));
            item.add("name", tab.get("name"));
            item.add("url", tab.get("url"));
            if (tab.has("feed")) feedIndex = list.size();
            list.add(item);
        }
        // the first tab names the tab shown at start: the latest posts
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAsJsonObject().get("tab_type").getAsInt() == 101) {
                list.get(0).getAsJsonObject().addProperty("defindex", String.valueOf(i));
            }
        }
        JsonObject reply = ok();
        reply.add("tabs", list);
        reply.addProperty("feed_index", feedIndex);
        reply.addProperty("time_to_live", ttl("tabs"));
        return reply;
    }

    private JsonObject postPage(List<JsonObject> list, int offset, String key) {
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + PAGE); i++) page.add(postJson(list.get(i)));
        JsonObject reply = ok();
        reply.add(key, page);
        reply.addProperty("time_to_live", ttl("posts"));
        return reply;
    }

    /** The posts whose ids a JSON array holds, e.g. ["101","102"]; none for null. */
    private List<JsonObject> postsById(String idsJson) {
        List<JsonObject> found = new ArrayList<>();
        if (idsJson == null) return found;
        for (JsonElement id : new JsonParser().parse(idsJson).getAsJsonArray()) {
            for (JsonObject post : posts) {
                if (post.get("id").getAsString().equals(id.getAsString())) found.add(post);
            }
        }
        return found;
    }

    private static JsonObject page(String key, List<String> list, int offset) {
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + PAGE); i++) page.add(list.get(i));
        JsonObject reply = ok();
        reply.add(key, page);
        return reply;
    }

    private JsonObject hashtags(int offset) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Pattern tag = Pattern.compile("#[^\\s#]+");
        for (JsonObject post : posts) {
            Matcher m = tag.matcher(post.get("content").getAsString());
            while (m.find()) counts.merge(m.group().substring(1), 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        Collections.sort(sorted, (a, b) -> b.getValue() - a.getValue());
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(sorted.size(), offset + PAGE); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("tag", sorted.get(i).getKey());
            item.addProperty("num", String.valueOf(sorted.get(i).getValue()));
            page.add(item);
        }
        JsonObject reply = ok();
        reply.add("tags", page);
        reply.addProperty("time_to_live", ttl("hashtags"));
        return reply;
    }

    JsonObject postJson(JsonObject post) {
        JsonObject json = new JsonObject();
        json.add("id", post.get("id"));
        json.add("content", post.get("content"));
        json.addProperty("approved_date", post.get("date").getAsString());
        json.add("cm_allowed", post.get("cm_allowed"));
        json.add("cat_id", post.get("cat_id"));
        json.add("user", userJson(users.get(post.get("user").getAsString())));
        json.addProperty("like_num", String.valueOf(post.getAsJsonArray("likers").size()));
        json.addProperty("comments_num", String.valueOf(post.getAsJsonArray("comments").size()));
        return json;
    }

    JsonObject userJson(JsonObject user) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"hid", "name", "pic_url", "color"}) json.add(key, user.get(key));
        json.addProperty("points", user.get("points").getAsString());
        return json;
    }

    /** Opens a session: requests that carry this hid and token act as that user. */
    public synchronized void signIn(String hid, String token) {
        tokens.put(hid, token);
    }

    /** The user likes the post. */
    public synchronized void like(String hid, String postId) {
        for (JsonObject post : posts) {
            if (post.get("id").getAsString().equals(postId)) {
                post.getAsJsonArray("likers").add(hid);
                notify(1, hid, post.get("user").getAsString(), post, null);
            }
        }
    }

    /** The team sends an announcement, to everyone (to null) or to one user; returns its id. */
    public synchronized String announce(String to, String type, String title, String onclick) {
        JsonObject m = messages.get(0).getAsJsonObject().deepCopy();
        m.addProperty("id", String.valueOf(messages.size() + 1));
        m.remove("to");
        if (to != null) m.addProperty("to", to);
        m.addProperty("type", type);
        m.addProperty("message_title", title);
        m.addProperty("notif_title", title);
        m.addProperty("message_date", String.valueOf(System.currentTimeMillis() / 1000));
        m.addProperty("message_json_todo", onclick);
        m.addProperty("notif_json_todo", onclick);
        messages.add(m);
        return m.get("id").getAsString();
    }

    /** The user comments on the post; returns the comment's id. */
    public synchronized String comment(String hid, String postId, String text) {
        return addComment(hid, postId, text, null);
    }

    /** The user answers a comment on the post; returns the answer's id. */
    public synchronized String reply(String hid, String postId, String commentId, String text) {
        return addComment(hid, postId, text, commentId);
    }

    /** The user follows another. */
    public synchronized void follow(String hid, String followed) {
        if (follows.add(hid + ">" + followed)) notify(4, hid, followed, null, null);
    }

    private String addComment(String hid, String postId, String text, String repliedId) {
        for (JsonObject post : posts) {
            if (!post.get("id").getAsString().equals(postId)) continue;
            JsonObject comment = new JsonObject();
            comment.addProperty("id", String.valueOf(++lastCommentId));
            comment.addProperty("user", hid);
            comment.addProperty("content", text);
            comment.addProperty("date", System.currentTimeMillis() / 1000);
            String to = post.get("user").getAsString();
            for (JsonElement c : post.getAsJsonArray("comments")) {
                if (c.getAsJsonObject().get("id").getAsString().equals(repliedId)) to = c.getAsJsonObject().get("user").getAsString();
            }
            if (repliedId != null) comment.addProperty("replied_id", repliedId);
            post.getAsJsonArray("comments").add(comment);
            notify(repliedId == null ? 2 : 3, hid, to, post, comment);
            return comment.get("id").getAsString();
        }
        return null;
    }

    /** Records what one user did to another; nothing when a user acts on their own things. */
    private void notify(int type, String from, String to, JsonObject post, JsonObject comment) {
        if (from.equals(to) || !users.containsKey(from)) return;
        JsonObject a = new JsonObject();
        a.addProperty("type", type);
        a.addProperty("from", from);
        a.addProperty("to", to);
        if (post != null) a.add("post", post);
        if (comment != null) a.add("comment", comment);
        a.addProperty("created_at", System.currentTimeMillis() / 1000);
        a.addProperty("seen", "0");
        activities.add(a);
    }

    /** The user's notifications, newest first. */
    private List<JsonObject> activitiesOf(String hid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : activities) if (a.get("to").getAsString().equals(hid)) list.add(0, a);
        return list;
    }

    private JsonObject notificationJson(JsonObject a) {
        String[] texts = {null, " پست شما را پسندید", " برای پست شما نظر گذاشت", " به نظر شما پاسخ داد", " شما را دنبال کرد"};
        JsonObject json = new JsonObject();
        json.addProperty("type", a.get("type").getAsString());
        json.addProperty("message", users.get(a.get("from").getAsString()).get("name").getAsString() + texts[a.get("type").getAsInt()]);
        json.add("seen", a.get("seen"));
        json.addProperty("created_at", a.get("created_at").getAsString());
        json.add("user", userJson(users.get(a.get("from").getAsString())));
        if (a.has("post")) {
            JsonObject post = new JsonObject();
            post.add("id", a.getAsJsonObject("post").get("id"));
            post.add("content", a.getAsJsonObject("post").get("content"));
            json.add("post", post);
        }
        if (a.has("comment")) {
            JsonObject comment = new JsonObject();
            comment.add("id", a.getAsJsonObject("comment").get("id"));
            comment.add("content", a.getAsJsonObject("comment").get("content"));
            json.add("comment", comment);
        }
        return json;
    }

    /** The public announcements, or the personal ones of the signed-in user (none for a guest). */
    private List<JsonObject> messagesFor(StandInServer.Request r, String audience) {
        List<JsonObject> list = new ArrayList<>();
        String hid = signedIn(r);
        for (JsonElement m : messages) {
            JsonObject message = m.getAsJsonObject();
            if (audience.equals("public") ? !message.has("to") : hid != null && hid.equals(message.has("to") ? message.get("to").getAsString() : null)) list.add(message);
        }
        return list;
    }

    /** The hid of the user whose hid and token the request carries, or null. */
    String signedIn(StandInServer.Request r) {
        String hid = r.param("hid");
        String token = r.param("token");
        return hid != null && token != null && token.equals(tokens.get(hid)) ? hid : null;
    }

    private int ttl(String key) {
        return settings.getAsJsonObject("time_to_live").get(key).getAsInt();
    }

    private static int offset(Map<String, String> path) {
        return parseInt(path.get("offset"), 0);
    }

    static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Keeps what a form sent; the first field is required. The reply gives its number in the list. */
    private static JsonObject record(List<Map<String, String>> list, StandInServer.Request r, String... fields) {
        if (r.param(fields[0]) == null || r.param(fields[0]).isEmpty()) return failure("متنی فرستاده نشد.");
        Map<String, String> sent = new LinkedHashMap<>();
        for (String field : fields) sent.put(field, r.param(field));
        list.add(sent);
        JsonObject reply = ok();
        reply.addProperty("id", list.size());
        return reply;
    }

    static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 1);
        return reply;
    }

    static JsonObject failure(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 0);
        reply.addProperty("message", message);
        return reply;
    }

    // accounts and profiles

    /** A user's field as text (e.g. "color", "fcm_regid"), or null when the user or field is missing. */
    public synchronized String field(String hid, String key) {
        JsonObject user = users.get(hid);
        return user == null || !user.has(key) || user.get(key).isJsonNull() ? null : user.get(key).getAsString();
    }

    /** Whether the first user follows the second. */
    public synchronized boolean follows(String hid, String other) {
        return follows.contains(hid + ">" + other);
    }

    /** Whether the first user blocked the second one's comments. */
    public synchronized boolean blocksComments(String hid, String other) {
        return blocks.contains(hid + ">" + other);
    }

    /** Adds a user with confirmed details (the password kept hashed) and returns the hid. */
    public synchronized String addUser(String name, String username, String password, String mobile, String email) throws Exception {
        JsonObject user = new JsonObject();
        String hid = "u" + (1000 + users.size());
        user.addProperty("hid", hid);
        user.addProperty("name", name.trim());
        user.addProperty("username", username);
        user.addProperty("color", "4175A6");
        user.addProperty("pic_url", "-1");
        user.addProperty("points", 0);
        user.addProperty("bio", "");
        user.addProperty("mobile", mobile);
        user.addProperty("email", email);
        setPassword(user, password);
        users.put(hid, user);
        return hid;
    }

    private String newUserRefusal(String name, String username, String password) {
        if (name == null || name.trim().isEmpty()) return "لطفا نام خود را وارد کنید";
        if (username == null || !username.matches("[^\\s;]{3,20}")) return "نام کاربری باید بین ۳ تا ۲۰ حرف و بدون فاصله باشد.";
        if (byField("username", username) != null) return "این نام کاربری قبلا انتخاب شده است.";
        if (password == null || password.length() < 6) return "رمز عبور باید حداقل ۶ حرف باشد.";
        return null;
    }

    /** The user whose field has this value (letter case ignored), or null. */
    private JsonObject byField(String key, String value) {
        if (value == null) return null;
        for (JsonObject user : users.values()) {
            if (user.has(key) && !user.get(key).isJsonNull() && user.get(key).getAsString().equalsIgnoreCase(value)) return user;
        }
        return null;
    }

    /** "98;9121234567" from a request's country_code and mobile (leading zeros dropped), or null for none. */
    private static String mobile(StandInServer.Request r) {
        String number = r.param("mobile") == null ? "" : r.param("mobile").replaceAll("\\D", "").replaceFirst("^0+", "");
        return number.isEmpty() ? null : (r.param("country_code") == null ? "98" : r.param("country_code")) + ";" + number;
    }

    private String newToken(JsonObject user) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(user.get("hid").getAsString(), token);
        return token;
    }

    private static String hash(String password) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Seed users keep their password as given, others hashed. */
    private static boolean passwordMatches(JsonObject user, String password) throws Exception {
        if (user == null || password == null) return false;
        if (user.has("password_hash")) return user.get("password_hash").getAsString().equals(hash(password));
        return !password.isEmpty() && user.get("password").getAsString().equals(password);
    }

    private static void setPassword(JsonObject user, String password) throws Exception {
        user.remove("password");
        user.addProperty("password_hash", hash(password));
    }

    /** For "mobile_confirmed" or "mail_confirmed": 1 confirmed, 0 waiting, -1 none given. Seed users' details are confirmed. */
    private static int flag(JsonObject user, String key) {
        JsonElement detail = user.get(key.startsWith("mobile") ? "mobile" : "email");
        if (detail == null || detail.isJsonNull() || detail.getAsString().isEmpty()) return -1;
        return user.has(key) ? user.get(key).getAsInt() : 1;
    }

    /** What the server sends by SMS or mail: written to the log and kept in sent. */
    private void send(String to, String text) {
        sent.put(to, text);
        log("sent to " + to + ": " + text);
    }

    private void sendCode(JsonObject user) {
        String code = String.valueOf(10000 + random.nextInt(90000));
        codes.put(user.get("hid").getAsString(), code);
        codeTimes.put(user.get("hid").getAsString(), System.currentTimeMillis());
        send(user.get("mobile").getAsString(), code);
    }

    private JsonObject resendCode(JsonObject user) {
        long wait = codeTimes.getOrDefault(user.get("hid").getAsString(), 0L) + retrySeconds * 1000L - System.currentTimeMillis();
        if (wait > 0) return failure("لطفا " + (wait / 1000 + 1) + " ثانیه دیگر دوباره تلاش کنید.");
        sendCode(user);
        JsonObject reply = ok("کد فعال سازی دوباره ارسال شد.");
        reply.addProperty("retry_time", retrySeconds);
        return reply;
    }

    /** Null when the code is the one last sent to the user, whose mobile is then confirmed; else the refusal. */
    private String codeRefusal(JsonObject user, String code) {
        if (user == null || code == null || !code.trim().equals(codes.get(user.get("hid").getAsString()))) return "کد وارد شده صحیح نیست.";
        codes.remove(user.get("hid").getAsString());
        user.addProperty("mobile_confirmed", 1);
        return null;
    }

    private void sendMailLink(JsonObject user) {
        send(user.get("email").getAsString(), "http://site.example/pub/confirm-mail/" + user.get("hid").getAsString() + "/" + random.nextInt(1000000));
    }

    private JsonObject login(JsonObject user, String password, String refusal) throws Exception {
        if (!passwordMatches(user, password)) return failure(refusal);
        JsonObject reply = ok("خوش آمدید " + user.get("name").getAsString());
        for (String key : new String[]{"name", "username", "email", "mobile", "hid", "pic_url", "color"}) {
            reply.add(key, user.has(key) ? user.get(key) : com.google.gson.JsonNull.INSTANCE);
        }
        reply.addProperty("token", newToken(user));
        return reply;
    }

    private JsonObject resetPassword(JsonObject user, String key, String refusal) throws Exception {
        if (user == null) return failure(refusal);
        String password = String.valueOf(10000000 + random.nextInt(90000000));
        setPassword(user, password);
        send(user.get(key).getAsString(), password);
        return ok("رمز عبور جدید برای شما ارسال شد.");
    }

    /** The profile as the viewer (uhid) sees it; one's own adds the settings and confirmation states. */
    private JsonObject profileJson(JsonObject user, String viewer, boolean own) {
        String hid = user.get("hid").getAsString();
        JsonObject json = userJson(user);
        // the number the story server knows the user by, for the stories behind the profile picture
        json.addProperty("id", String.valueOf(stories.idOf(hid)));
        json.add("username", user.get("username"));
        json.add("bio", user.get("bio"));
        json.addProperty("num_followers", String.valueOf(related(follows, hid, false).size()));
        json.addProperty("num_followings", String.valueOf(related(follows, hid, true).size()));
        json.addProperty("verified", user.has("verified") ? user.get("verified").getAsInt() : 0);
        json.addProperty("postListType", "105");
        json.addProperty("postListUrl", "https://api.backend.example/410/post/user/@user_hid/@offset");
        int count = 0;
        for (JsonObject post : posts) if (post.get("user").getAsString().equals(hid)) count++;
        json.addProperty("post_count", String.valueOf(count));
        json.addProperty("is_followed", follows.contains(viewer + ">" + hid) ? 1 : 0);
        json.addProperty("is_blocked_comments", blocks.contains(viewer + ">" + hid) ? 1 : 0);
        json.addProperty("autolink", "1");
        json.addProperty("biomaxlines", "3");
        if (own && viewer.equals(hid)) {
            json.addProperty("allowed_comments", user.has("allowed_comments") ? user.get("allowed_comments").getAsInt() : 1);
            int mobile = flag(user, "mobile_confirmed");
            int mail = flag(user, "mail_confirmed");
            json.addProperty("isMobileConfirmed", String.valueOf(mobile));
            json.addProperty("isMailConfirmed", String.valueOf(mail));
            json.addProperty("isUserConfirmed", mobile == 1 || mail == 1 ? "1" : "0");
            json.addProperty("showConfirmPrompt", mobile == 1 && mail == 1 ? "0" : "1");
        }
        return json;
    }

    /** The users that hid follows or blocks (outgoing), or that follow or block hid, ordered by hid. */
    private List<JsonObject> related(Set<String> pairs, String hid, boolean outgoing) {
        List<String> hids = new ArrayList<>();
        for (String pair : pairs) {
            String[] ends = pair.split(">");
            if (ends[outgoing ? 0 : 1].equals(hid) && users.containsKey(ends[outgoing ? 1 : 0])) hids.add(ends[outgoing ? 1 : 0]);
        }
        Collections.sort(hids);
        List<JsonObject> list = new ArrayList<>();
        for (String other : hids) list.add(users.get(other));
        return list;
    }

    private JsonObject userPage(List<JsonObject> list, int offset) {
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + PAGE); i++) page.add(userJson(list.get(i)));
        JsonObject reply = ok();
        reply.add("users", page);
        return reply;
    }

    /** Follows or unfollows, blocks or unblocks the target's comments for the signed-in user. */
    private JsonObject relate(StandInServer.Request r, String target, Set<String> pairs, boolean add, String done, String self) {
        String hid = signedIn(r);
        if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
        if (!users.containsKey(target)) return failure("کاربر یافت نشد.");
        if (add && hid.equals(target)) return failure(self);
        if (add && pairs == follows) follow(hid, target);
        else if (add) pairs.add(hid + ">" + target);
        else pairs.remove(hid + ">" + target);
        return ok((pairs == blocks ? "نظرات " : "") + users.get(target).get("name").getAsString() + done);
    }

    /** Sets the signed-in user's field to the request's value of the same name when it matches the pattern. */
    private JsonObject change(StandInServer.Request r, String key, String pattern, String refusal, String done) {
        String hid = signedIn(r);
        if (hid == null) return failure("برای این کار وارد حساب خود شوید.");
        if (r.param(key) == null || !r.param(key).matches(pattern)) return failure(refusal);
        users.get(hid).addProperty(key, r.param(key));
        return ok(done);
    }

    static JsonObject ok(String message) {
        JsonObject reply = ok();
        reply.addProperty("message", message);
        return reply;
    }
}
