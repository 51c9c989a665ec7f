/*
 * The ad SDK's side of the stand-in backend (io.oblavio.sdk), plus the crash reports ACRA sends:
 * device registration and the config it hands out, ad requests (an HTML ad per request, tied to a
 * request token), story ads, the click and report redirects, and the identity ("ugi") URL.
 * State lives in memory: registered devices, the ads and story ads on offer, every served ad,
 * clicks and reports, issued identities, seen story ads and crash reports. Handlers run under the
 * backend's lock (Backend.answer is synchronized).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdEndpoints {

    static final int STORY_PAGE = 10;
    static final String REDIRECT = "https://core.adnet.example/v1/redirect/";

    /** Registered devices by device id; each holds the registration params and "test". */
    public final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    /** Served ads and story-ad pages by request token. */
    public final Map<String, JsonObject> served = new LinkedHashMap<>();
    /** Clicks and reports that came through /v1/redirect, in order. */
    public final List<JsonObject> clicks = new ArrayList<>();
    public final List<String> identities = new ArrayList<>();
    public final List<Map<String, String>> crashReports = new ArrayList<>();
    /** The config every registration gets; change it to change what devices are told. */
    public final JsonObject config = defaultConfig();
    final List<JsonObject> ads = new ArrayList<>();
    final List<JsonObject> storyAds = new ArrayList<>();
    /** Story-ad ids each viewer has been sent. */
    final Map<String, Set<String>> seenStories = new HashMap<>();

    private AdEndpoints() {
        ads.add(ad("ad-1", "کتاب صوتی رایگان", "https://adnet.example/landing/ad-1", 1, 3));
        ads.add(ad("ad-2", "تخفیف بسته اینترنت", "https://adnet.example/landing/ad-2", 1, 3, 4));
        ads.add(ad("ad-3", "بازی پازل جدید", "https://adnet.example/landing/ad-3", 2));
        ads.add(ad("ad-4", "آموزش زبان در خانه", "https://adnet.example/landing/ad-4", 2, 4));
        storyAds.add(story("sa-1", "adv-1", 2000));
        storyAds.add(story("sa-2", "adv-1", 3000));
        storyAds.add(story("sa-3", "adv-2", 2000));
    }

    /** Adds the SDK's endpoints to the backend and returns their state. */
    static AdEndpoints register(Backend backend) {
        AdEndpoints state = new AdEndpoints();
        backend.route("/v1/device", (r, p) -> state.registerDevice(r, false));
        backend.route("/v1/test/device", (r, p) -> state.registerDevice(r, true));
        backend.route("/v1/ad", (r, p) -> state.serveAd(r, false));
        backend.route("/v1/test/ad", (r, p) -> state.serveAd(r, true));
        backend.route("/v1/story-ad", (r, p) -> state.serveStoryAds(r));
        backend.route("/v1/redirect/{action}/{token}", (r, p) -> state.redirect(p.get("action"), p.get("token")));
        backend.route("/v1/ugi", (r, p) -> state.issueIdentity());
        backend.route("/apps/smsbank/crash_reports/create_crashreport.php", (r, p) -> {
            state.crashReports.add(new HashMap<>(r.params));
            Backend.log("crash report " + state.crashReports.size());
            return Backend.ok();
        });
        return state;
    }

    private JsonObject registerDevice(StandInServer.Request r, boolean test) {
        if (isEmpty(r.param("ak"))) return error(401, "missing access key");
        if (isEmpty(r.param("pkg"))) return error(400, "missing package");
        String deviceId = deviceId(r);
        Map<String, String> device = new HashMap<>(r.params);
        device.put("test", String.valueOf(test));
        devices.put(deviceId, device);
        JsonObject result = new JsonObject();
        result.addProperty("device_id", deviceId);
        result.add("config", config.deepCopy());
        return success(result);
    }

    private JsonObject serveAd(StandInServer.Request r, boolean test) {
        String unit = r.param("unit");
        if (isEmpty(unit)) return error(400, "missing ad unit");
        int type = Backend.parseInt(r.param("t"), -1);
        // The least served ad of this type for this unit
        JsonObject chosen = null;
        int chosenCount = Integer.MAX_VALUE;
        for (JsonObject ad : ads) {
            if (!hasType(ad, type)) continue;
            int count = servedCount(ad.get("id").getAsString(), unit);
            if (count < chosenCount) {
                chosen = ad;
                chosenCount = count;
            }
        }
        if (chosen == null) return error(204, "no ad for type " + type);

        String token = "rt-" + (served.size() + 1);
        String adId = chosen.get("id").getAsString();
        boolean interstitial = type == 2;
        boolean fullScreen = interstitial && (r.param("opt") == null || r.param("opt").contains("fullscreen1"));
        String website = REDIRECT + "website/@req_token";
        JsonObject click = new JsonObject();
        click.addProperty("mt", 1);
        click.addProperty("tn", "website");
        click.addProperty("ur", chosen.get("landing").getAsString() + "?rt=@req_token");
        click.addProperty("co", 1);
        click.addProperty("fa", 1);
        click.addProperty("soc", 1);
        JsonObject clicksSpec = new JsonObject();
        clicksSpec.add(website, click);

        JsonObject result = new JsonObject();
        result.addProperty("rt", token);
        result.addProperty("ad_id", adId);
        result.addProperty("html", html(chosen, unit, interstitial, test));
        result.add("oc", clicksSpec);
        if (type == 4) {
            result.addProperty("h", 250);
        } else if (interstitial) {
            result.addProperty("w", 300);
            result.addProperty("h", 250);
            result.addProperty("fs", fullScreen ? 1 : 0);
            result.addProperty("cn", 1);
            result.addProperty("ssb", 0);
            result.addProperty("dbc", "#99000000");
        } else {
            result.addProperty("w", 320);
            result.addProperty("h", 50);
        }
        if (test) result.addProperty("test", 1);

        JsonObject record = new JsonObject();
        record.addProperty("token", token);
        record.addProperty("ad_id", adId);
        record.addProperty("unit", unit);
        record.addProperty("type", type);
        record.addProperty("device", deviceId(r));
        record.addProperty("test", test);
        served.put(token, record);
        return success(result);
    }

    private JsonObject serveStoryAds(StandInServer.Request r) throws UnsupportedEncodingException {
        if (isEmpty(r.param("ak"))) return error(401, "missing access key");
        String advertiser = r.param("ad_user_id");
        String viewer = !isEmpty(r.param("user_hid")) ? r.param("user_hid") : deviceId(r);
        int offset = Math.max(0, Backend.parseInt(r.param("offset"), 0));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject story : storyAds) {
            if (isEmpty(advertiser) || advertiser.equals(story.get("user_id").getAsString())) matching.add(story);
        }
        if (matching.isEmpty()) return error(404, "no story ads");

        String token = "rt-" + (served.size() + 1);
        Set<String> seen = seenStories.computeIfAbsent(viewer, k -> new HashSet<>());
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(matching.size(), offset + STORY_PAGE); i++) {
            JsonObject story = matching.get(i).deepCopy();
            String id = story.get("id").getAsString();
            story.addProperty("unseen", !seen.contains(id));
            story.addProperty("rt", token);
            page.add(story);
            seen.add(id);
        }
        JsonObject result = new JsonObject();
        result.add("stories", page);
        if (offset + STORY_PAGE < matching.size()) {
            result.addProperty("next_url", "https://ads.example/v1/story-ad?ak=" + encode(r.param("ak"))
                    + "&user_hid=" + encode(viewer) + (isEmpty(advertiser) ? "" : "&ad_user_id=" + encode(advertiser))
                    + "&offset=" + (offset + STORY_PAGE));
        }

        JsonObject record = new JsonObject();
        record.addProperty("token", token);
        record.addProperty("type", 10);
        record.addProperty("viewer", viewer);
        record.addProperty("stories", page.size());
        served.put(token, record);
        return success(result);
    }

    private JsonObject redirect(String action, String token) {
        JsonObject servedAd = served.get(token);
        if (servedAd == null) return error(404, "unknown request token");
        JsonObject click = new JsonObject();
        click.addProperty("action", action);
        click.addProperty("token", token);
        click.add("ad_id", servedAd.get("ad_id"));
        clicks.add(click);
        int count = 0;
        for (JsonObject c : clicks) {
            if (c.get("token").getAsString().equals(token)) count++;
        }
        JsonObject result = new JsonObject();
        result.addProperty("action", action);
        result.addProperty("clicks", count);
        return success(result);
    }

    private JsonObject issueIdentity() {
        String identity = "gi-" + (identities.size() + 1);
        identities.add(identity);
        JsonObject result = new JsonObject();
        result.addProperty("gi", identity);
        return success(result);
    }

    private int servedCount(String adId, String unit) {
        int count = 0;
        for (JsonObject record : served.values()) {
            if (record.has("ad_id") && record.get("ad_id").getAsString().equals(adId)
                    && record.get("unit").getAsString().equals(unit)) count++;
        }
        return count;
    }

    /** The advertising id the SDK sends, else the package, else "unknown". */
    private static String deviceId(StandInServer.Request r) {
        if (!isEmpty(r.param("gai"))) return r.param("gai");
        if (!isEmpty(r.param("pkg"))) return r.param("pkg");
        return "unknown";
    }

    private static String html(JsonObject ad, String unit, boolean interstitial, boolean test) {
        String title = escape(ad.get("title").getAsString());
        String label = (test ? "Test ad" : "Ad") + " · " + escape(unit);
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body style=\"margin:0;font-family:sans-serif;background:#ffffff\">");
        html.append("<a href=\"").append(REDIRECT).append("website/@req_token\" style=\"display:block;")
                .append("padding:8px;color:#222222;text-decoration:none\">")
                .append("<b>").append(title).append("</b><br><small>").append(label).append("</small></a>");
        if (interstitial) {
            html.append("<p style=\"padding:8px\"><a href=\"").append(REDIRECT).append("close/@req_token\">بستن</a> · ")
                    .append("<a href=\"").append(REDIRECT).append("report1/@req_token\">گزارش</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    private static JsonObject ad(String id, String title, String landing, int... types) {
        JsonObject ad = new JsonObject();
        ad.addProperty("id", id);
        ad.addProperty("title", title);
        ad.addProperty("landing", landing);
        JsonArray list = new JsonArray();
        for (int type : types) list.add(type);
        ad.add("types", list);
        return ad;
    }

    private static boolean hasType(JsonObject ad, int type) {
        for (int i = 0; i < ad.getAsJsonArray("types").size(); i++) {
            if (ad.getAsJsonArray("types").get(i).getAsInt() == type) return true;
        }
        return false;
    }

    private static JsonObject story(String id, String advertiser, int duration) {
        JsonObject story = new JsonObject();
        story.addProperty("id", id);
        story.addProperty("user_id", advertiser);
        story.addProperty("duration", String.valueOf(duration));
        JsonObject pic = new JsonObject();
        pic.addProperty("url", "https://ads.example/media/story/" + id + ".jpg");
        pic.addProperty("url_thumb", "https://ads.example/media/story/" + id + "_thumb.jpg");
        story.add("pic", pic);
        JsonObject screen = new JsonObject();
        screen.addProperty("width", "1080");
        screen.addProperty("height", "1920");
        story.add("screen", screen);
        return story;
    }

    /** The fields AdRegistrar stores; times are in seconds where it converts them. */
    private static JsonObject defaultConfig() {
        JsonObject csoc = new JsonObject();
        csoc.add(REDIRECT + "close/@req_token", clickSpec(5, "close"));
        JsonObject website = clickSpec(1, "website");
        website.remove("ry");
        website.addProperty("co", 1);
        website.addProperty("fa", 1);
        website.addProperty("ur", "https://adnet.example");
        website.addProperty("pg", "com.android.chrome");
        website.addProperty("inb", 1);
        csoc.add(REDIRECT + "website/@req_token", website);
        for (int i = 1; i <= 4; i++) csoc.add(REDIRECT + "report" + i + "/@req_token", clickSpec(6, "report" + i));

        JsonObject config = new JsonObject();
        config.add("csoc", csoc);
        JsonArray ugi = new JsonArray();
        ugi.add("https://core.adsdk.example/v1/ugi");
        config.add("ugi", ugi);
        config.addProperty("rtce", 3);
        config.addProperty("rtie", 3);
        config.addProperty("rtav", 3);
        config.addProperty("rwt", 3);
        config.addProperty("ltil", 3600);
        config.addProperty("ltii", 3600);
        config.addProperty("ltig", 3600);
        config.addProperty("rtre", 3);
        config.addProperty("rets", 30);
        config.addProperty("rgwt", 1000);
        config.addProperty("spriingov", false);
        config.addProperty("spriingon", false);
        config.addProperty("avcbg", 0);
        config.addProperty("fulgi", 1);
        JsonArray cipat = new JsonArray();
        for (int type : new int[]{1, 2, 3, 4, 10}) {
            JsonObject entry = new JsonObject();
            entry.addProperty("ciat", type);
            entry.addProperty("ciatv", 1);
            entry.addProperty("ciatma", 0);
            cipat.add(entry);
        }
        config.add("cipat", cipat);
        return config;
    }

    private static JsonObject clickSpec(int method, String trackName) {
        JsonObject spec = new JsonObject();
        spec.addProperty("mt", method);
        spec.addProperty("tn", trackName);
        spec.addProperty("ry", 1);
        spec.addProperty("soc", 1);
        return spec;
    }

    /** The reply shape of the ad and story servers: code 200 and the result. */
    static JsonObject success(JsonObject result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.add("result", result);
        return reply;
    }

    static JsonObject error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
