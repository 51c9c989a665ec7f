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
    /** Reports received, e.g. "post:101", "comment:7", "user:u1002", with how often each came. */
    public final Map<String, Integer> flags = new LinkedHashMap<>();
    /** Comment votes by comment id: the pluses received less the minuses. */
    public final Map<String, Integer> commentVotes = new LinkedHashMap<>();
    /** The ad server's side (AdEndpoints). */
    public final AdEndpoints ads;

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
        }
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
                if (liker.equals("guest") || !likers.contains(new JsonPrimitive(liker))) likers.add(liker);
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
        // Exit flush (ExRps, ExPMs): reports and comment votes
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
            JsonObject comment = comment(post, comment(hid, post.get("id").getAsString(), content));
            if (replied != null) comment.add("replied_id", replied.get("id"));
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
        route("/410/post/likers/{id}/{offset}", (r, p) -> {
            JsonObject post = post(p.get("id"));
            if (post == null) return failure("این پست وجود ندارد یا حذف شده است.");
            List<String> likers = new ArrayList<>();
            int guests = 0;
            for (JsonElement liker : post.getAsJsonArray("likers")) {
                if (liker.getAsString().equals("guest")) guests++;
                else likers.add(liker.getAsString());
            }
            JsonArray page = new JsonArray();
            for (int i = offset(p); i < Math.min(likers.size(), offset(p) + PAGE); i++) page.add(userJson(users.get(likers.get(i))));
            JsonObject reply = ok();
            reply.add("users", page);
            reply.addProperty("like_num_guest", guests);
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

    /** The user comments on the post; returns the comment's id. */
    public synchronized String comment(String hid, String postId, String content) {
        JsonObject comment = new JsonObject();
        comment.addProperty("id", String.valueOf(++lastCommentId));
        comment.addProperty("user", hid);
        comment.addProperty("content", content);
        comment.addProperty("date", System.currentTimeMillis() / 1000);
        post(postId).getAsJsonArray("comments").add(comment);
        return comment.get("id").getAsString();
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
            if (post.get("id").getAsString().equals(postId)) post.getAsJsonArray("likers").add(hid);
        }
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
}
