/*
 * Runs once in the background to post app and device details to the general-info endpoint and,
 * when the reply reports success, copies the server's settings into local storage. The reply
 * drives everything that follows. cache_state can wipe the cache database, and update fields go
 * into the UI_Properties preferences. The nested info object feeds UI_Properties and the adMngr
 * preferences, and story version numbers may start color and sticker downloads. Each settings
 * group sits in its own try block, so a bad or missing value in one group loses only that group,
 * while a missing info object ends the run before any info-based group is written.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import io.oblavio.sdk.Oblavio;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.Market;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.dbs.CachesDbHelper;
import ir.zendatia.papillon.papillonsmsbank.story.StoryHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralInfo extends AsyncTask<String, String, String> {
    /**
     * Used for every preference, database and helper call made during the background run.
     */
    private Context context;

    public GeneralInfo(Context con) {
        context = con;
    }

    /**
     * Returns null on every path, so the outcome is visible only through the stored preferences
     * and side effects. Any exception that no inner block catches lands in the outer catch, is
     * reported, and ends the run quietly. Examples are a failed request, a reply without an
     * integer success value, or a missing info object.
     */
    @Override
    protected String doInBackground(String... strings) {

        JSONObject res;
        // Declared before the try so the update-failure handler and the later info groups share
        // one UI_Properties handle. The editor is reassigned for each group.
        SharedPreferences uiProperties = null;
        SharedPreferences.Editor editor = null;
        try {
            // Every parameter is sent as text. The SDK level and market number become strings by
            // concatenation with an empty string.
            String version_code = PapillonUtils.APP_VERSION_CODE;
            String sdk_version = Build.VERSION.SDK_INT + "";
            String android_version = Build.VERSION.RELEASE;
            String market = Market.MARKET_NUM + "";
            // Joins manufacturer and model with " , " into a single phone_model value.
            String phone_model = Build.MANUFACTURER + " , " + Build.MODEL;
            String user_hid = UserFunction.getUserHID(context);


            HashMap<String, String> params = new HashMap<>();

            params.put("vcode", version_code);
            params.put("sdk_version", sdk_version);
            params.put("android_version", android_version);
            params.put("market", market);
            params.put("phone_model", phone_model);
            params.put("user_hid", user_hid);

            // Runs on the background thread. If the call throws, or the reply has no integer
            // success, the outer catch handles it and nothing is stored.
            res = JSONParser.post("https://api.service.example/410/op/general-info", params, context);


            // Only a success value of exactly 1 applies settings. Any other value falls through to
            // the null return.
            if (res.getInt("success") == 1) {
                try {
                    // A missing cache_state is reported and ignored, and only the value 0 wipes
                    // the caches. This step failing does not stop the groups below.
                    int cacheState = res.getInt("cache_state");

                    // 0 - remove all caches
                    if (cacheState == 0) {
                        // The database helper is closed right after the wipe.
                        CachesDbHelper cacheDatabase = new CachesDbHelper(context);
                        cacheDatabase.removeAllCaches();
                        cacheDatabase.close();
                    }
                } catch (Exception e) {
                    PapillonUtils.reportStackTrace(e);
                }


                // The update fields and most info settings below are written to this private file.
                uiProperties = context.getSharedPreferences("UI_Properties", Context.MODE_PRIVATE);

                try {
                    // new_version_available is queued first. The value 1 also requires the five
                    // update fields and the changelog array. If any of them is missing or of the
                    // wrong type, this editor is dropped before apply, so nothing queued on it is
                    // stored, not even new_version_available.
                    int newVersionAvailable = res.getInt("new_version_available");
                    SharedPreferences.Editor editorUiProperties = uiProperties.edit();
                    editorUiProperties.putInt("new_version_available", newVersionAvailable);
                    if (newVersionAvailable == 1) {
                        int newVersionForceUpdate = res.getInt("new_version_force_update");
                        String newVersionCode = res.getString("new_version_code");
                        String newVersionReleaseNote = res.getString("new_version_releasenote");
                        String newVersionIcon = res.getString("new_version_icon");
                        String newVersionDirectLink = res.getString("new_version_directlink");
                        String newVersionChangelog;
                        // put new version data
                        editorUiProperties.putInt("new_version_force_update", newVersionForceUpdate);
                        editorUiProperties.putString("new_version_code", newVersionCode);
                        editorUiProperties.putString("new_version_releasenote", newVersionReleaseNote);
                        editorUiProperties.putString("new_version_icon", newVersionIcon);
                        editorUiProperties.putString("new_version_directlink", newVersionDirectLink);


                        // put new version changelog
                        JSONArray changelog = res.getJSONArray("new_version_changelog");

                        // Joins the changelog entries with newlines and no trailing newline. For
                        // example, ["a", "b", "c"] gives "a\nb\nc", one entry gives just that
                        // entry, and an empty array gives an empty string.
                        StringBuilder s = new StringBuilder();

                        for (int i = 0; i < changelog.length(); ++i) {
                            if (i != changelog.length() - 1) {
                                s.append(changelog.get(i).toString()).append("\n");
                            } else {
                                s.append(changelog.get(i).toString());
                            }
                        }

                        newVersionChangelog = s.toString();
                        editorUiProperties.putString("new_version_changelog", newVersionChangelog);

                    }
                    // A single apply for the whole update group, so its values change together or
                    // not at all.
                    editorUiProperties.apply();
                } catch (Exception e) {
                    // On failure, a fresh editor stores new_version_available as 0. Update fields
                    // saved by an earlier successful run are left as they were.
                    PapillonUtils.reportStackTrace(e);
                    // put 0 in default newVersionAvailable
                    SharedPreferences.Editor editorUiProperties = uiProperties.edit();
                    editorUiProperties.putInt("new_version_available", 0);
                    editorUiProperties.apply();
                }

                // This line sits outside any inner try. A reply with success 1 but no info object
                // jumps to the outer catch and skips every group below.
                JSONObject info = res.getJSONObject("info");
                // save info from general info
                try {
                    // Each key here is optional and is copied only when present, under a longer
                    // local name. A present but non-integer value throws before apply, so the
                    // whole group is lost for this run.
                    editor = uiProperties.edit();

                    if (info.has("mltsp")) {
                        editor.putInt("sp_min_likes_to_send_posts", info.getInt("mltsp"));
                    }
                    if (info.has("fcto")) {
                        editor.putInt("sp_file_time_out_connect", info.getInt("fcto"));
                    }
                    if (info.has("frto")) {
                        editor.putInt("sp_file_time_out_read", info.getInt("frto"));
                    }
                    if (info.has("fwto")) {
                        editor.putInt("sp_file_time_out_write", info.getInt("fwto"));
                    }
                    if (info.has("cs")) {
                        editor.putInt("sp_cache_size", info.getInt("cs"));
                    }
                    editor.apply();

                } catch (Exception e) {
                    PapillonUtils.reportStackTrace(e);
                }


                // set show permission request state
                try {
                    if (info.has("reqp")) {
                        // Passes true only when reqp equals 1, and any other integer passes false.
                        // When reqp is absent, no call is made.
                        Oblavio.setShowPermissionRequestIfIsNotGranted(context, info.getInt("reqp") == 1);
                    }
                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }


                // upload user pic max width, max height and compress quality
                try {
                    // All three keys are required. If any is missing, apply is never reached and
                    // none of the three picture limits is updated.
                    editor = uiProperties.edit();
                    editor.putInt("sp_upload_user_pic_max_width", info.getInt("uupmaxw"));
                    editor.putInt("sp_upload_user_pic_max_height", info.getInt("uupmaxh"));
                    editor.putInt("sp_upload_user_pic_compress_quality", info.getInt("uupcq"));
                    editor.apply();
                } catch (Exception e) {
                    PapillonUtils.reportStackTrace(e);
                }


                // upload story max width, max height and compress quality
                try {
                    // Story upload limits follow the same all-or-nothing rule as the user picture
                    // limits.
                    editor = uiProperties.edit();
                    editor.putInt("sp_upload_story_max_width", info.getInt("usmaxw"));
                    editor.putInt("sp_upload_story_max_height", info.getInt("usmaxh"));
                    editor.putInt("sp_upload_story_compress_quality", info.getInt("uscq"));
                    editor.apply();
                } catch (Exception e) {
                    PapillonUtils.reportStackTrace(e);
                }

                // story settings
                try {

                    // Unlike the earlier groups, each story value is applied at once. Values
                    // written before a failing key are kept, and only the rest of this group is
                    // skipped.
                    if (Helper.existInJSON(info, "s_fri")) {
                        uiProperties.edit().putInt("s_fri", info.getInt("s_fri")).apply();
                    }

                    // fetch latest story colors when a newer version is available
                    if (Helper.existInJSON(info, "s_lcv")) {
                        // Compares the server's s_lcv with the stored one, which defaults to 0,
                        // and fetches colors only when the server's value is higher. For example,
                        // 3 against a stored 2 fetches, while 3 against 3 does not. This method
                        // reads s_lcv but never writes it.
                        if (info.getInt("s_lcv") > uiProperties.getInt("s_lcv", 0)) {
                            StoryHelper.getLatestColors(context);
                        }
                    }

                    // fetch latest story stickers when a newer version is available
                    if (Helper.existInJSON(info, "s_lsv")) {
                        // Stickers use the same rule with s_lsv: a fetch starts only when the
                        // server value exceeds the stored one, which defaults to 0.
                        if (info.getInt("s_lsv") > uiProperties.getInt("s_lsv", 0)) {
                            StoryHelper.getLatestStickers(context);
                        }
                    }

                    // set story min-views-to-send-$i
                    for (int i = 1; i <= 5; ++i) {
                        if (Helper.existInJSON(info, "smsts" + i)) {
                            uiProperties.edit().putInt("sp_min_views_to_send_" + i, info.getInt("smsts" + i)).apply();
                        }
                    }

                    if (Helper.existInJSON(info, "s_bssz")) {
                        uiProperties.edit().putInt("s_bssz", info.getInt("s_bssz")).apply();
                    }
                    if (Helper.existInJSON(info, "s_pesz")) {
                        uiProperties.edit().putInt("s_pesz", info.getInt("s_pesz")).apply();
                    }

                    if (Helper.existInJSON(info, "s_sus")) {
                        uiProperties.edit().putInt("s_sus", info.getInt("s_sus")).apply();
                    }
                    if (Helper.existInJSON(info, "s_ss")) {
                        uiProperties.edit().putInt("s_ss", info.getInt("s_ss")).apply();
                    }
                    if (Helper.existInJSON(info, "s_vsip")) {
                        uiProperties.edit().putInt("s_vsip", info.getInt("s_vsip")).apply();
                    }
                    if (Helper.existInJSON(info, "s_cssip")) {
                        uiProperties.edit().putInt("s_cssip", info.getInt("s_cssip")).apply();
                    }
                } catch (Exception e) {
                    PapillonUtils.reportStackTrace(e);
                }
                // ad states
                try {

                    // Ad states go to the separate adMngr file through one editor applied at the
                    // end. Any exception that escapes to this block's catch therefore discards
                    // every ad-state change of this run.
                    SharedPreferences adMngrPrefs = context.getSharedPreferences("adMngr", Context.MODE_PRIVATE);
                    editor = adMngrPrefs.edit();

                    // The banner post-list trio is all or nothing. If any of the three is missing,
                    // all three keys are removed, and the later remove replaces any put already
                    // queued for the same key on this editor.
                    try {
                        editor.putInt("ad_state_banner_post_list", info.getInt("ad_state_banner_post_list"));
                        editor.putInt("ad_state_banner_post_list_first_ad_position", info.getInt("ad_state_banner_post_list_first_ad_position"));
                        editor.putInt("ad_state_banner_post_list_items_between_ads", info.getInt("ad_state_banner_post_list_items_between_ads"));
                    } catch (Exception e) {
                        PapillonUtils.reportStackTrace(e);
                        editor.remove("ad_state_banner_post_list");
                        editor.remove("ad_state_banner_post_list_first_ad_position");
                        editor.remove("ad_state_banner_post_list_items_between_ads");
                    }

                    // For each remaining ad state, a present key is stored and an absent one is
                    // removed, so a state the server stops sending does not linger from an earlier
                    // run.
                    if (info.has("ad_state_banner_main_page_pop_over")) {
                        editor.putInt("ad_state_banner_main_page_pop_over", info.getInt("ad_state_banner_main_page_pop_over"));
                    } else {
                        editor.remove("ad_state_banner_main_page_pop_over");
                    }

                    if (info.has("ad_state_banner_profile_page_pop_over")) {
                        editor.putInt("ad_state_banner_profile_page_pop_over", info.getInt("ad_state_banner_profile_page_pop_over"));
                    } else {
                        editor.remove("ad_state_banner_profile_page_pop_over");
                    }

                    if (info.has("ad_state_banner_post_page_pop_over")) {
                        editor.putInt("ad_state_banner_post_page_pop_over", info.getInt("ad_state_banner_post_page_pop_over"));
                    } else {
                        editor.remove("ad_state_banner_post_page_pop_over");
                    }

                    if (info.has("ad_state_banner_notification_page_pop_over")) {
                        editor.putInt("ad_state_banner_notification_page_pop_over", info.getInt("ad_state_banner_notification_page_pop_over"));
                    } else {
                        editor.remove("ad_state_banner_notification_page_pop_over");
                    }

                    if (info.has("ad_state_banner_other_page_pop_over")) {
                        editor.putInt("ad_state_banner_other_page_pop_over", info.getInt("ad_state_banner_other_page_pop_over"));
                    } else {
                        editor.remove("ad_state_banner_other_page_pop_over");
                    }


                    // Interstitial

                    if (info.has("ad_state_interstitial_main_page")) {
                        editor.putInt("ad_state_interstitial_main_page", info.getInt("ad_state_interstitial_main_page"));
                    } else {
                        editor.remove("ad_state_interstitial_main_page");
                    }

                    if (info.has("ad_state_interstitial_category_page")) {
                        editor.putInt("ad_state_interstitial_category_page", info.getInt("ad_state_interstitial_category_page"));
                    } else {
                        editor.remove("ad_state_interstitial_category_page");
                    }

                    if (info.has("ad_state_interstitial_post_page")) {
                        editor.putInt("ad_state_interstitial_post_page", info.getInt("ad_state_interstitial_post_page"));
                    } else {
                        editor.remove("ad_state_interstitial_post_page");
                    }

                    if (info.has("ad_state_interstitial_profile_page")) {
                        editor.putInt("ad_state_interstitial_profile_page", info.getInt("ad_state_interstitial_profile_page"));
                    } else {
                        editor.remove("ad_state_interstitial_profile_page");
                    }

                    if (info.has("ad_state_interstitial_user_list")) {
                        editor.putInt("ad_state_interstitial_user_list", info.getInt("ad_state_interstitial_user_list"));
                    } else {
                        editor.remove("ad_state_interstitial_user_list");
                    }

                    if (info.has("ad_state_interstitial_notification_page")) {
                        editor.putInt("ad_state_interstitial_notification_page", info.getInt("ad_state_interstitial_notification_page"));
                    } else {
                        editor.remove("ad_state_interstitial_notification_page");
                    }

                    if (info.has("ad_state_interstitial_other_page")) {
                        editor.putInt("ad_state_interstitial_other_page", info.getInt("ad_state_interstitial_other_page"));
                    } else {
                        editor.remove("ad_state_interstitial_other_page");
                    }

                    // The random-number and per-day values follow the same present-store,
                    // absent-remove rule as the page states.
                    if (info.has("ad_state_interstitial_random_num")) {
                        editor.putInt("ad_state_interstitial_random_num", info.getInt("ad_state_interstitial_random_num"));
                    } else {
                        editor.remove("ad_state_interstitial_random_num");
                    }

                    if (info.has("ad_state_interstitial_per_day")) {
                        editor.putInt("ad_state_interstitial_per_day", info.getInt("ad_state_interstitial_per_day"));
                    } else {
                        editor.remove("ad_state_interstitial_per_day");
                    }


                    editor.apply();

                } catch (Exception e) {
                    PapillonUtils.reportStackTrace(e);
                }

                try {
                    // Ad unit ids use a separate editor on the same adMngr file, so a failure here
                    // does not undo the ad states already applied above.
                    SharedPreferences adMngrPrefs = context.getSharedPreferences("adMngr", Context.MODE_PRIVATE);

                    editor = adMngrPrefs.edit();

                    // ad unit banner post list
                    String adPrefix = "ad_unit_id";
                    // Each key is derived from the matching ad-state name by replacing ad_state
                    // with ad_unit_id. For example, ad_state_banner_post_list becomes
                    // ad_unit_id_banner_post_list. Values are stored as strings when
                    // Helper.existInJSON reports the key, and removed otherwise.
                    if (Helper.existInJSON(info, "ad_state_banner_post_list".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_banner_post_list".replace("ad_state", adPrefix), info.getString("ad_state_banner_post_list".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_banner_post_list".replace("ad_state", adPrefix));
                    }

                    if (Helper.existInJSON(info, "ad_state_banner_main_page_pop_over".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_banner_main_page_pop_over".replace("ad_state", adPrefix), info.getString("ad_state_banner_main_page_pop_over".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_banner_main_page_pop_over".replace("ad_state", adPrefix));
                    }

                    if (Helper.existInJSON(info, "ad_state_banner_profile_page_pop_over".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_banner_profile_page_pop_over".replace("ad_state", adPrefix), info.getString("ad_state_banner_profile_page_pop_over".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_banner_profile_page_pop_over".replace("ad_state", adPrefix));
                    }

                    if (Helper.existInJSON(info, "ad_state_banner_post_page_pop_over".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_banner_post_page_pop_over".replace("ad_state", adPrefix), info.getString("ad_state_banner_post_page_pop_over".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_banner_post_page_pop_over".replace("ad_state", adPrefix));
                    }

                    if (Helper.existInJSON(info, "ad_state_banner_notification_page_pop_over".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_banner_notification_page_pop_over".replace("ad_state", adPrefix), info.getString("ad_state_banner_notification_page_pop_over".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_banner_notification_page_pop_over".replace("ad_state", adPrefix));
                    }

                    if (Helper.existInJSON(info, "ad_state_banner_other_page_pop_over".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_banner_other_page_pop_over".replace("ad_state", adPrefix), info.getString("ad_state_banner_other_page_pop_over".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_banner_other_page_pop_over".replace("ad_state", adPrefix));
                    }


                    if (Helper.existInJSON(info, "ad_state_interstitial_main_page".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_interstitial_main_page".replace("ad_state", adPrefix), info.getString("ad_state_interstitial_main_page".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_interstitial_main_page".replace("ad_state", adPrefix));
                    }

                    if (Helper.existInJSON(info, "ad_state_interstitial_category_page".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_interstitial_category_page".replace("ad_state", adPrefix), info.getString("ad_state_interstitial_category_page".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_interstitial_category_page".replace("ad_state", adPrefix));
                    }

                    if (Helper.existInJSON(info, "ad_state_interstitial_post_page".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_interstitial_post_page".replace("ad_state", adPrefix), info.getString("ad_state_interstitial_post_page".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_interstitial_post_page".replace("ad_state", adPrefix));
                    }


                    if (Helper.existInJSON(info, "ad_state_interstitial_profile_page".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_interstitial_profile_page".replace("ad_state", adPrefix), info.getString("ad_state_interstitial_profile_page".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_interstitial_profile_page".replace("ad_state", adPrefix));
                    }

                    if (Helper.existInJSON(info, "ad_state_interstitial_user_list".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_interstitial_user_list".replace("ad_state", adPrefix), info.getString("ad_state_interstitial_user_list".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_interstitial_user_list".replace("ad_state", adPrefix));
                    }

                    if (Helper.existInJSON(info, "ad_state_interstitial_notification_page".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_interstitial_notification_page".replace("ad_state", adPrefix), info.getString("ad_state_interstitial_notification_page".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_interstitial_notification_page".replace("ad_state", adPrefix));
                    }

                    if (Helper.existInJSON(info, "ad_state_interstitial_other_page".replace("ad_state", adPrefix))) {
                        editor.putString("ad_state_interstitial_other_page".replace("ad_state", adPrefix), info.getString("ad_state_interstitial_other_page".replace("ad_state", adPrefix)));
                    } else {
                        editor.remove("ad_state_interstitial_other_page".replace("ad_state", adPrefix));
                    }

                    // One apply covers all ad unit ids, so an exception earlier in this block
                    // drops every one of them.
                    editor.apply();

                } catch (Exception e) {
                    PapillonUtils.reportStackTrace(e);
                }


            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
        return null;
    }
}
