/*
 * Gathers the story feature's JSON field names, intent extra names, numeric type codes and service
 * URLs as constants with no state or methods. StoryHelper, for instance, compares a response's
 * "code" with CODE_OK before it reads "result", and drops cached stickers whose type exceeds
 * STICKER_MAXIMUM_SUPPORTED_TYPE. Numeric codes are compared by value, so their numbers matter
 * more than their names.
 */
package ir.zendatia.papillon.papillonsmsbank.story;

/**
 * Holds the shared JSON keys, intent extra names, type codes and service URLs for the story
 * feature, all as public static final constants.
 */
public class StoryConstants {

    public static final String SP_KEY_SESSION_ID = "session_id";
    public static final String SP_KEY_SESSION_ID_RENEW_TIME = "session_id_renew_time";

    // Request Keys
    public static final String STORY_REQUEST_TOKEN = "rt";
    public static final String STORY_PIC = "pic";
    public static final String STORY_CLICKABLES = "clickables";
    // Response Keys
    public static final String RESPONSE_KEY_CODE = "code";
    /**
     * StoryHelper reads this object only after the "code" field equals CODE_OK; a non-200 code
     * returns before "result" is touched.
     */
    public static final String RESPONSE_KEY_RESULT = "result";
    /**
     * DeleteStoryTask reads this only when present and passes it on for success and failure alike,
     * so the listener may get null.
     */
    public static final String RESPONSE_KEY_MESSAGE = "message";
    public static final String RESPONSE_KEY_STORIES = "stories";
    public static final String RESPONSE_KEY_USERS = "users";
    public static final String RESPONSE_KEY_USER = "user";
    public static final String RESPONSE_KEY_PLACES = "places";
    public static final String RESPONSE_KEY_NEXT_URL = "next_url";
    public static final String RESPONSE_KEY_TIME_TO_LIVE = "ttl";

    /**
     * getCircularFeedImageState reads this with Boolean.parseBoolean, so only "true" in any case
     * counts; "1" reads as false.
     */
    public static final String USER_HAS_STORIES = "has_stories";
    /**
     * This field goes through StoryHelper.isTrue, which also accepts "1", unlike has_stories and
     * unseen.
     */
    public static final String USER_SPECIAL = "special";
    /**
     * A user with "unseen" not "true" gets STATE_DISABLE in the feed, whatever "special" holds.
     */
    public static final String USER_UNSEEN = "unseen";
    public static final String USER_FEED_STATE = "feed_state";
    public static final String USER_FEED_STATE_INITIAL = "feed_state_initial";
    public static final String USER_FEED_TYPE = "feed_type";
    public static final String USER_FEED_AD_USER_ID = "ad_user_id";
    public static final String USER_FEED_AD_USER_TOKEN = "ad_user_token";
    public static final String USER_CLICKABLE_IN_STORY_PAGE = "cl_in_st_pg";

    public static final String STORY_ID = "id";
    public static final String STORY_BASE_URL = "https://story.service.example/v1";

    /**
     * None of the URLS_ constants in this class are built from this base.
     */
    public static final String STORY_BASE_URL2 = "http://story.service.example/v1";

    public static final String SEE_MORE_CLICK_TYPE = "type";
    public static final int SEE_MORE_CLICK_TYPE_NORMAL = 1;
    public static final int SEE_MORE_CLICK_TYPE_OBLAVIO = 2;
    public static final String DUNRO_NAME = "dunro";
    public static final String EXTRAS_VIEW_STORIES_SESSION_ID = "view_stories_session_id";
    public static final String EXTRAS_VIEW_STORIES_USERS = "view_stories_users";
    public static final String EXTRAS_VIEW_STORIES_USER_STORIES = "view_stories_user_stories";
    public static final String EXTRAS_VIEW_STORIES_SELECTED_USER_INDEX = "view_stories_selected_user_index";
    public static final String EXTRAS_VIEW_STORIES_SELECTED_USER_ID = "view_stories_selected_user_id";
    public static final int VIEW_PAGER_SCROLL_DURATION_FACTOR = 2;
    /**
     * Sticker type values are 1, 2, 3, 5 to 10 with 4 unused; do not renumber them.
     */
    public static final int STICKER_TYPE_NORMAL = 1;
    public static final int STICKER_TYPE_HASHTAG = 2;
    public static final int STICKER_TYPE_MENTION = 3;
    /**
     * getSavedStickers keeps a sticker only when its type is at most 5; a missing type defaults to
     * STICKER_TYPE_NORMAL (1) and is kept.
     */
    public static final int STICKER_TYPE_LOCATION = 5;
    /**
     * This equals STICKER_TYPE_LOCATION (5), while the date, time, picture, video and article
     * types use 6 to 10, above this value.
     */
    public static final int STICKER_MAXIMUM_SUPPORTED_TYPE = 5;
    /**
     * Time stickers (7) exceed the supported maximum, so getSavedStickers drops them.
     */
    public static final int STICKER_TYPE_TIME = 7;
    public static final String SEE_MORE_TEXT = "text";
    public static final String SEE_MORE_URL = "url";
    public static final int STICKERS_PHOTO_EDITOR_SIZE_DEFAULT = 400;
    public static final int STICKERS_BOTTOM_SHEET_SIZE_DEFAULT = 400;
    /**
     * getSavedStickers always stores "urls" as a JSON array string: the server's array when given,
     * else one holding "url", else an empty array.
     */
    public static final String STICKERS_URLS = "urls";
    public static final String STICKERS_URL = "url";
    public static final String STICKERS_ID = "id";
    /**
     * Several keys here share one string ("type", "url", "id", "users", "unseen", "clickables").
     * Each constant is separate, so renaming one leaves the others and any duplicate read of the
     * same field unchanged.
     */
    public static final String STICKERS_TYPE = "type";
    /**
     * 5 * 1000 evaluates to 5000.
     */
    public static final int STORY_VIEW_DEFAULT_DURATION = 5 * 1000;
    /**
     * Matches the HTTP 200 OK status value.
     */
    public static final int CODE_OK = 200;
    public static final int GET_FEED_MAX_WHILE_COUNT = 100;
    /**
     * Every URLS_ constant is a compile-time constant built from STORY_BASE_URL, so Java copies
     * the finished string into each class that reads it; changing the base URL needs those classes
     * rebuilt too.
     */
    public static final String URLS_ME = STORY_BASE_URL + "/me";
    public static final String URLS_CREATE = STORY_BASE_URL + "/create";
    public static final String URLS_MARK_SEEN = STORY_BASE_URL + "/mark-seen";
    public static final String URLS_USERS_VIEWERS = STORY_BASE_URL + "/viewers/" + "@story_user_id" + "/" + "@story_id" + "/" + "@offset";
    public static final String URLS_DELETE = STORY_BASE_URL + "/delete";
    public static final String URLS_SUGGEST_PLACES = STORY_BASE_URL + "/suggest-places";
    public static final String URLS_FEED = STORY_BASE_URL + "/feed";
    public static final String URLS_STICKERS_LIST = STORY_BASE_URL + "/stickers-list";
    public static final String URLS_COLORS_LIST = STORY_BASE_URL + "/colors-list";
    public static final String STORY_VIEWERS = "viewers";
    public static final String STORY_VIEWERS_USERS = "users";
    public static final String STORY_CREATED_AT = "created_at";
    public static final String STORY_USER_ID = "user_id";
    public static final String STORY_DURATION = "duration";
    public static final int GET_USER_STORIES_MAX_WHILE_COUNT = 20;
    public static final String STORY_UNSEEN = "unseen";
    public static final String STORY_VIEWERS_COUNT = "count";
    public static final String STORY_PIC_URL = "pic_url";
    public static final String STORY_PIC_THUMB_URL = "pic_thumb_url";
    public static final String STORY_SCREEN = "screen";
    public static final String STORY_SCREEN_WIDTH = "screen_width";
    public static final String STORY_SCREEN_HEIGHT = "screen_height";
    public static final String STORY_SEE_MORE = "see_more";
    public static final String STORY_SHOW_MORE = "show_more";
    /**
     * Clickable type values run 1, 2, 4, 5, 6 with 3 unused; existing numbers must keep their
     * values because other code and stored data compare by number.
     */
    public static final int CLICKABLE_TYPE_HASHTAG = 1;
    public static final int CLICKABLE_TYPE_MENTION = 2;
    public static final int CLICKABLE_TYPE_LOCATION = 4;
    public static final String CLICKABLE_TYPE = "type";
    public static final String CLICKABLE_ON_CLICK = "oc";
    public static final String CLICKABLE_TEXT = "text";
    public static final String CLICKABLE_USER = "user";
    public static final String CLICKABLE_URL = "url";
    public static final String PLACE_UUID = "uuid";
    public static final String PLACE_ADDRESS = "address";
    public static final String PLACE_LATITUDE = "lat";
    public static final String PLACE_LONGITUDE = "lon";
    public static final String PLACE_PIC = "pic";
    public static final String PLACE_SOURCE = "source";
    public static final String PLACE_TITLE = "title";
    public static final String PLACE_URL = "url";
    public static final String EXTRAS_PICK_LOCATION = "extras_pick_location";
    public static final String CLICKABLE_PLACE = "place";
    public static final String PARAM_STORIES_USER_ID = "@stories_user_id";
    public static final String URLS_USER = STORY_BASE_URL + "/user/" + PARAM_STORIES_USER_ID;
    public static final String PARAM_STORY_ID = "@story_id";
    public static final String PARAM_STORY_USER_ID = "@story_user_id";
    public static final String EXTRAS_VIEW_SELECTED_USER_TYPE = "view_selected_user_type";
    /**
     * The four selected-user types are distinct values 1 to 4, and the number in each name must
     * agree with its value.
     */
    public static final int SELECTED_USER_TYPE_1_FEED = 1;
    public static final int SELECTED_USER_TYPE_2_PROFILE = 2;
    public static final int SELECTED_USER_TYPE_3_ME_FEED = 3;
    public static final int SELECTED_USER_TYPE_4_ME_PROFILE = 4;
    /**
     * StoryHelper.generateRandomString draws each of these 22 characters from its 62 letters and
     * digits.
     */
    public static final int SESSION_ID_LENGTH = 22;
    public static final String REQUEST_PARAM_KEY_CLICKABLES = "clickables";
    public static final String REQUEST_PARAM_KEY_ON_SCREEN_ITEMS = "on_screen_items";
    public static final String DUNRO_PACKAGE = "ir.peykebartar.android";

    /**
     * StoryHelper.reportStory treats any feed_type other than FEED_TYPE_NORMAL as an ad entry, so
     * types 2 and 3 both report as STATS_TYPE_REPORT_AD.
     */
    public static final int FEED_TYPE_NORMAL = 1;
    public static final int FEED_TYPE_AD_OBLAVIO = 2;
    public static final int FEED_TYPE_AD_PSMS = 3;

    public static final String CLICKABLE_PIC = "pic";
    /**
     * Numbering continues after CLICKABLE_TYPE_LOCATION (4), so 3 stays unused.
     */
    public static final int CLICKABLE_TYPE_URL = 5;
    public static final int CLICKABLE_TYPE_OBLAVIO = 6;
    /**
     * StoryHelper.syncStats counts queued stats per type and starts an upload only when that count
     * is positive and reaches PapillonUtils.getMinimumStatsToSend for the same type.
     */
    public static final int STATS_TYPE_VIEWS = 1;
    public static final int STATS_TYPE_VIEWS_ME = 2;
    public static final int STATS_TYPE_REPORT = 3;
    /**
     * reportStory queues a report as 5 when fromFeed is true and as 3 otherwise.
     */
    public static final int STATS_TYPE_VIEWS_AD = 4;
    public static final int STATS_TYPE_REPORT_AD = 5;
    /**
     * Date (6), picture (8), video (9) and article (10) all lie above
     * STICKER_MAXIMUM_SUPPORTED_TYPE, so getSavedStickers filters every one of them out.
     */
    public static final int STICKER_TYPE_DATE = 6;
    public static final int STICKER_TYPE_ARTICLE = 10;
    public static final int STICKER_TYPE_PICTURE = 8;
    public static final int STICKER_TYPE_VIDEO = 9;


    /**
     * STORY_BASE_URL is declared earlier in the class, so this is still a compile-time constant
     * like the other URLS_ values.
     */
    public static final String URLS_REPORT = STORY_BASE_URL + "/report";



}
