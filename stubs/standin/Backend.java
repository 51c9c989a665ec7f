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
