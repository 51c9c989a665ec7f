/*
 * Holds the app's shared constants and a few small static helpers: preference keys, server
 * endpoint templates with @-prefixed placeholder tokens, request and notification codes, and
 * display text. Most helpers read or write the private "UI_Properties" preferences file through
 * getSharedPreferences_UI_Properties, so each key and its fallback value are resolved in one
 * place. The like helpers open a fresh LikesPostsDbHelper per call and close it before returning.
 * setLikeStatus may hand off to sendPendingLikes, which starts an ExPostLike once enough pending
 * likes have built up and the device is connected. The logging overloads all funnel into two
 * bodiless methods, while reportStackTrace and logToCrashlyticsWithException forward to
 * Crashlytics and catch any failure of their own.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import ir.zendatia.papillon.papillonsmsbank.dbs.LikesPostsDbHelper;
import ir.zendatia.papillon.papillonsmsbank.util.ExPostLike;

/**
 * Every member is static, so none of it needs an instance to be used.
 */
public class PapillonUtils {

    /**
     * Holds the same number as APP_VERSION_CODE_INT, but as a String and not final. Nothing ties
     * the two together, so a version bump has to change both.
     */
    public static String APP_VERSION_CODE = "450";
    public static String APP_PACKAGE = "ir.zendatia.papillon.papillonsmsbank";
    /**
     * Preference key read by getMinLikesToSend; when the key is unset, the threshold falls back to
     * 3.
     */
    public static final String SP_MINIMUM_LIKES_TO_SEND_POSTS = "sp_min_likes_to_send_posts";
    /**
     * Short story preference keys. Changing any value orphans whatever installed devices already
     * stored under the old key.
     */
    public static final String SP_STORY_CHECK_STORY_STATE_IN_PROFILE = "s_cssip";
    public static final String SP_STORY_VIEW_STORY_IN_PROFILE = "s_vsip";
    public static final String SP_STORY_SEND_STORY = "s_ss";
    public static final String SP_STORY_SUGGEST_USER_STATE = "s_sus";
    public static final String SP_STORY_FEED_REFRESH_INTERVAL = "s_fri";
    public static final String SP_STORY_LATEST_STICKERS_VERSION = "s_lsv";
    public static final String SP_STORY_LATEST_COLORS_VERSION = "s_lcv";
    public static final String SP_STORY_PHOTO_EDITOR_STICKER_SIZE = "s_pesz";
    public static final String SP_STORY_BOTTOM_SHEET_STICKER_SIZE = "s_bssz";

    /**
     * Timeout setting keys; no default or unit is defined alongside them here.
     */
    public static final String SP_FILE_TIME_OUT_CONNECT = "sp_file_time_out_connect";
    public static final String SP_FILE_TIME_OUT_READ = "sp_file_time_out_read";
    public static final String SP_FILE_TIME_OUT_WRITE = "sp_file_time_out_write";
    /**
     * Name of the preferences file opened both by getSharedPreferences_UI_Properties and directly
     * by isStoryRTL. Renaming it would make every getter in this class start from an empty file
     * and return its default.
     */
    public static final String UI_PROPERTIES = "UI_Properties";
    /**
     * Read by getCacheSize, which returns 150 when the key is absent.
     */
    public static final String SP_CACHE_SIZE = "sp_cache_size";

    public static final String HEADER_VERSION_CODE = "vcode";
    /**
     * Distinct int codes from 99 to 106. 99 sits just below the run starting at 100, so a new type
     * has to avoid every value already taken here.
     */
    public static final int FRAGMENTS_TYPE_SAVED_ONES = 100;
    public static final int FRAGMENTS_TYPE_LOADOTHERTABS = 99;
    public static final int FRAGMENTS_TYPE_SMS_NOLOGIN = 101;
    public static final int FRAGMENTS_TYPE_SMS_WITHLOGIN = 102;
    public static final int FRAGMENTS_TYPE_USERSLIST_NOLOGIN = 103;
    public static final int FRAGMENTS_TYPE_USERSLIST_WITHLOGIN = 104;
    public static final int FRAGMENTS_TYPE_SMS_PROFILE_OTHERS = 105;
    public static final int FRAGMENTS_TYPE_LIST_OF_HASHTAGS = 106;

    /**
     * Display name that pairs with the USER_PAPILLON_HID handle, USER_PAPILLON_COLOR and
     * USER_PAPILLON_PIC_URL to describe one fixed account.
     */
    public static final String USER_PAPILLON_NAME = "پاپیون";
    public static final String USER_PAPILLON_HID = "papillon";

    /**
     * Both colour constants hold the same six hex digits, stored without a leading '#'.
     */
    public static final String USER_PAPILLON_COLOR = "4175A6";
    public static final String PROFILE_COLORS_DEFAULT = "4175A6";

    /**
     * Nine six-digit hex strings without '#'. The seventh entry (index 6) is
     * PROFILE_COLORS_DEFAULT itself, so the default colour is one of the listed choices.
     */
    public static final String[] Primary_Colors = new String[] { "16a085", "27ae60", "3498db", "9b59b6", "34495e", "7f8c8d", PapillonUtils.PROFILE_COLORS_DEFAULT, "e74c3c", "aa0b60" };
    /**
     * Sign-in prompts for three actions; each holds two sentences separated by a newline.
     */
    public static final String LR_SEND_STORY = "برای ارسال استوری باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.";
    public static final String LR_VIEW_STORY = "برای مشاهده استوری سایر کاربران باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.";
    public static final String LR_SEND_POST = "برای ارسال پست باید وارد حساب خود شوید.\nاگر قبلا عضو شده اید با لمس ورود، ادامه دهید در غیر اینصورت از طریق گزینه ثبت نام عضو شوید.";
    /**
     * USER_ID has the same value, "id", as POST_ID, CAT_ID, COMMENT_ID and MSG_GENERAL_ID. Only
     * the constant's name tells a reader which record the key belongs to.
     */
    public static final String USER_ID = "id";
    public static final String USER_TOKEN = "token";
    public static final String USER_EMAIL = "email";
    public static final String USER_NAME = "name";
    public static final String USER_PAPILLON_PIC_URL = "http://media.backend.example/tpic/logo.jpg";
    public static final String USER_HID = "hid";
    public static final String USER_PIC_URL = "pic_url";
    public static final String USER_USERNAME = "username";
    public static final String USER_MOBILE = "mobile";
    /**
     * A single semicolon used as a separator. It is not a regular-expression metacharacter, so
     * String.split treats it literally.
     */
    public static final String USER_MOBILE_DELIMITER = ";";
    public static final String USER_COLOR = "color";
    public static final String POST_ID = "id";
    public static final String POST_CAT_ID = "cat_id";
    public static final String POST_CONTENT = "content";
    public static final String POST_COMMENT_NUM = "comments_num";
    public static final String POST_LIKE_NUM = "like_num";
    public static final String POST_COMMENT_ALLOWED = "cm_allowed";
    public static final String POST_DATE_TRANSLATED = "tdate";
    public static final String POST_APPROVED_DATE = "approved_date";
    public static final String CAT_ID = "id";
    public static final String CAT_NAME = "name";
    public static final String COMMENT_ID = "id";

    /**
     * The "u_" prefix keeps these string values distinct from the plain USER_ keys such as "name"
     * and "hid".
     */
    public static final String ARRAY_USER_NAME = "u_name";
    public static final String ARRAY_USER_HID = "u_hid";
    public static final String ARRAY_USER_COLOR = "u_color";
    public static final String ARRAY_USER_PIC_URL = "u_pic_url";

    public static final String MSG_GENERAL_ID = "id";
    public static final String MSG_GENERAL_SEEN = "seen";
    public static final String MSG_GENERAL_TYPE = "type";
    public static final String TAG_MESSAGE = "message";

    public static final String MSG_MESSAGE_TEXT = "message_text";
    public static final String MSG_MESSAGE_TITLE = "message_title";
    public static final String MSG_MESSAGE_DATE = "message_date";
    public static final String MSG_MESSAGE_IMAGE = "message_image";
    public static final String MSG_MESSAGE_IS_HTML = "message_is_html";
    public static final String MSG_MESSAGE_HAS_AUTO_LINK = "message_has_auto_link";
    public static final String MSG_MESSAGE_JSON_TODO = "message_json_todo";
    public static final String MSG_MESSAGE_TOAST = "message_toast";

    public static final String MSG_NOTIF_TEXT = "notif_text";
    public static final String MSG_NOTIF_TITLE = "notif_title";
    public static final String MSG_NOTIF_SUMMARY = "notif_summary";
    public static final String MSG_NOTIF_TEXT_SMALL = "notif_text_small";
    public static final String MSG_NOTIF_TICKER = "notif_ticker";
    public static final String MSG_NOTIF_ICON_LARGE = "notif_icon_large";
    public static final String MSG_NOTIF_HAS_SOUND = "notif_has_sound";
    public static final String MSG_NOTIF_JSON_TODO = "notif_json_todo";

    /**
     * Parameter keys per onclick type. Types 2, 3 and 4 all use "url", and type 4's package key is
     * the type 3 constant itself, so both read the same "app_package" entry.
     */
    public static final String ONCLICK_PARAM_TYPE_1_CLASS_NAME = "class_name";
    public static final String ONCLICK_PARAM_TYPE_1_EXTRAS = "extras";
    public static final String ONCLICK_PARAM_TYPE_2_URL = "url";
    public static final String ONCLICK_PARAM_TYPE_3_APP_PACKAGE = "app_package";
    public static final String ONCLICK_PARAM_TYPE_3_URL = "url";
    public static final String ONCLICK_PARAM_TYPE_4_APP_PACKAGE = ONCLICK_PARAM_TYPE_3_APP_PACKAGE;
    public static final String ONCLICK_PARAM_TYPE_4_URL = "url";

    /**
     * Positional insert with nine placeholders. A statement compiled from it expects nine bound
     * values, at indexes 1 to 9, matching columns a through i in that order.
     */
    public static final String insertQuery_Post = "INSERT INTO posts (a,b,c,d,e,f,g,h,i) VALUES( ? , ? , ? , ? , ? , ? , ? , ? , ? )";

    /**
     * Update-information key names only; no values or defaults are defined for them here.
     */
    public static final String NEW_VERSION_AVAILABLE = "new_version_available";
    public static final String NEW_VERSION_CODE = "new_version_code";
    public static final String NEW_VERSION_FORCE_UPDATE = "new_version_force_update";
    public static final String NEW_VERSION_DIRECTLINK = "new_version_directlink";
    public static final String NEW_VERSION_RELEASENOTE = "new_version_releasenote";
    public static final String NEW_VERSION_ICON = "new_version_icon";
    public static final String NEW_VERSION_CHANGELOG = "new_version_changelog";

    /**
     * Three hash characters. '#' has no special meaning in a regular expression, so
     * String.split("###") splits on the literal triple.
     */
    public static final String SPLITTER_EXTRAS = "###";
    /**
     * 22 here and 26 and 27 below are distinct values. Posting two notifications under one id
     * would make the second replace the first.
     */
    public static final int NOTIFICATION_IDENTIFIER_MSGS = 22;
    public static final String SHAREDPREFRENCES_POST_COMMENT_NUM = "cnum";
    public static final String SHAREDPREFRENCES_POST_SAVE_STATE = "sst";
    public static final String SHAREDPREFRENCES_POST_FAV_NUM = "fnum";
    /**
     * Comment permission levels 1 to 4, running from everyone down to narrower follower relations.
     */
    public static final int ALLOWED_COMMENTS_STATE_1_EVERY_ONE = 1;
    public static final int ALLOWED_COMMENTS_STATE_2_FOLLOWERS_AND_FOLLOWING = 2;
    public static final int ALLOWED_COMMENTS_STATE_3_FOLLOWING = 3;
    public static final int ALLOWED_COMMENTS_STATE_4_FOLLOWERS = 4;
    /**
     * Type strings matched in getSavedNotificationsEnabledStatus; each maps to its own stored
     * on/off flag.
     */
    public static final String NOTIFICATIONS_TYPE_like_post = "like_post";
    public static final String NOTIFICATIONS_TYPE_comment_post = "comment_post";
    public static final String NOTIFICATIONS_TYPE_comment_reply_post = "comment_reply_post";
    public static final String NOTIFICATIONS_TYPE_follow = "follow";
    // Type of onclick in notifications and messages
    public static final int ONCLICK_TYPE_1_OPEN_CLASS = 1;
    public static final int ONCLICK_TYPE_2_OPEN_URL = 2;
    public static final int ONCLICK_TYPE_3_MARKET_OPEN = 3;
    public static final int ONCLICK_TYPE_4_MARKET_COMMENT = 4;
    public static final int ONCLICK_TYPE_5_NOTHING = 5;
    public static final String EXTRAS_KEYS_ULIST_URL = "url";
    public static final String EXTRAS_KEYS_ULIST_IS_LIKERS = "islikers";
    public static final String EXTRAS_KEYS_ULIST_TITLE = "title";
    public static final String EXTRAS_KEYS_ULIST_IS_STORY_VIEWERS = "isStoryViewers";
    public static final String TABS_FRAG_TYPE = "tab_type";
    public static final String TABS_FRAG_URL = "url";
    public static final String TABS_FRAG_NAME = "name";
    public static final String TABS_FRAG_DEF_INDEXES = "defindex";
    /**
     * States 0 and 2 have hidden variants at ten times their value, 10 and 20. Value 1 is not
     * defined in this block.
     */
    public static final int COMMENT_ALLOWED_STATE_0_CLOSED_BY_PAPION = 0;
    public static final int COMMENT_ALLOWED_STATE_2_CLOSED_BY_USER = 2;
    public static final int COMMENT_ALLOWED_STATE_10_CLOSED_BY_PAPION_AND_HIDDEN = 10;
    public static final int COMMENT_ALLOWED_STATE_20_CLOSED_BY_USER_AND_HIDDEN = 20;
    public static final int NOTIFICATION_IDENTIFIER_NOTIFICATIONS = 26;
    public static final int NOTIFICATION_UPDATE = 27;
    public static final int BASE_URL_STATE_2 = 2;
    public static final int APP_VERSION_CODE_INT = 450;
    /**
     * Request codes 500 and 301 differ, so results for the two requests can be told apart by code.
     */
    public static final int RequestCode_UploadUserPic = 500;
    public static final int REQUEST_CODE_STORY_FEED_UPDATE = 301;
    //parameters
    public static final String PARAM_PAGE = "@page";
    public static final String PARAM_POST_ID = "@post_id";
    public static final String PARAM_SEARCH_TERM = "@search_term";
    public static final String PARAM_USER_HID = "@user_hid";
    public static final String PARAM_ISREGISTERD = "@isRegistered";
    public static final String PARAM_COLOR = "@color";
    public static final String PARAM_OFFSET = "@offset";
    public static final String URLS_POST_SHARE_URL_PREFIX = "http://portal.backend.example/pub/posts/";
    public static final String URLS_NOTIFICATIONS_SUMMARY = "https://api.backend.example/410/op/get-notif/";
    public static final String URLS_LIKES_POSTS = "https://api.backend.example/410/post/like/";
    public static final String URLS_COMMENTS_PLUS_MINUS = "https://api.backend.example/410/comment/plus-minus/";
    public static final String URLS_MESSAGES_PERSONAL_BY_ID = "https://api.backend.example/410/messages/personal-by-id/";
    public static final String URLS_MESSAGES_PUBLIC_BY_ID = "https://api.backend.example/410/messages/public-by-id/";
    public static final String URLS_MESSAGES_PUBLIC_VALID_IDS = "https://api.backend.example/410/messages/public-valid-ids/";
    public static final String URLS_MESSAGES_PERSONAL_VALID_IDS = "https://api.backend.example/410/messages/personal-valid-ids/";
    public static final String URLS_USERS_GET_FOLLOWING_TO_SYNC = "https://api.backend.example/410/user/following-to-sync/" + PARAM_USER_HID + "/" + PARAM_OFFSET;
    public static final String URLS_USER_CHANGE_EMAIl = "https://api.backend.example/410/user/change-email/";
    public static final String URLS_USER_CHANGE_PASSWORD = "https://api.backend.example/410/user/change-pass/";
    public static final String URLS_USER_CHANGE_USERNAME = "https://api.backend.example/410/user/change-username/";
    /**
     * Only the colour token is appended; there is no offset segment.
     */
    public static final String URLS_USER_CHANGE_COLOR = "https://api.backend.example/410/user/change-color/" + PARAM_COLOR;
    public static final String URLS_USER_CHANGE_BIO = "https://api.backend.example/410/user/change-bio/";
    public static final String URLS_USER_CHANGE_NAME = "https://api.backend.example/410/user/change-name/";
    public static final String URLS_USER_CHANGE_MOBILE = "https://api.backend.example/410/user/change-mobile";
    public static final String URLS_AUTH_VERIFY_MOBILE = "https://api.backend.example/410/auth/verify-mobile";
    public static final String URLS_AUTH_RESEND_CODE = "https://api.backend.example/410/auth/resend-code";
    public static final String URLS_AUTH_REGISTER_WITH_MOBILE = "https://api.backend.example/410/auth/register-with-mobile";
    public static final String URLS_AUTH_LOGIN_WITH_MOBILE = "https://api.backend.example/410/auth/login-with-mobile";
    public static final String URLS_AUTH_REGISTER_WITH_EMAIL = "https://api.backend.example/410/auth/register-with-email";
    public static final String URLS_AUTH_LOGIN_WITH_EMAIL = "https://api.backend.example/410/auth/login-with-email";
    public static final String URLS_AUTH_RESEND_CHANGE_CODE = "https://api.backend.example/410/user/resend-change-code";
    public static final String URLS_AUTH_VERIFY_CHANGE_MOBILE = "https://api.backend.example/410/user/verify-change-mobile";
    public static final String URLS_USER_COUNTRY_LIST = "https://api.backend.example/410/user/country-list/" + "@login";
    public static final String URLS_FCM_UPDATE_FCM_ID = "https://api.backend.example/410/op/update-fcm-id";
    public static final String URLS_CLEAR_NOTIFICATIONS = "https://api.backend.example/410/op/clear-notifications";
    /**
     * Two tokens in fixed order: post id first, then offset.
     */
    public static final String URLS_USERS_LIKERS_POSTS = "https://api.backend.example/410/post/likers/" + PARAM_POST_ID + "/" + PARAM_OFFSET;
    public static final String URLS_GET_LIKED_ONES_BY_USER = "https://api.backend.example/410/user/liked-ones/" + PARAM_OFFSET;
    public static final String URLS_USERS_FOLLOW = "https://api.backend.example/410/user/follow/" + PARAM_USER_HID;
    public static final String URLS_USERS_UNFOLLOW = "https://api.backend.example/410/user/unfollow/" + PARAM_USER_HID;
    public static final String URLS_USERS_BLOCK_COMMENTS = "https://api.backend.example/410/user/block-comments/" + PARAM_USER_HID;
    public static final String URLS_USERS_UNBLOCK_COMMENTS = "https://api.backend.example/410/user/unblock-comments/" + PARAM_USER_HID;
    public static final String URLS_USERS_RESET_PASSWORD_WITH_MOBILE = "https://api.backend.example/410/reset-password/mobile";
    public static final String URLS_USERS_RESET_PASSWORD_WITH_EMAIL = "https://api.backend.example/410/reset-password/email";
    public static final String URLS_SEND_POST = "https://api.backend.example/410/post/send-post/";
    public static final String URLS_USER_SEND_CONFIRM_MAIL_AGAIN = "https://api.backend.example/410/user/send-confrim-mail-again/";
    public static final String URLS_USER_CHANGE_ALLOWED_COMMENTS = "https://api.backend.example/410/user/change-allowed-comments";
    public static final String URLS_SEARCH_USERS_FOR_SUGGESTIONS = "https://api.backend.example/410/user/search-for-suggestions/" + PARAM_SEARCH_TERM + "/" + PARAM_OFFSET;
    /**
     * Page token first, then the registration flag token.
     */
    public static final String URLS_TABS_GET_BY_PAGE = "https://api.backend.example/410/op/tabs/" + PARAM_PAGE + "/" + PARAM_ISREGISTERD;
    public static final String URLS_POST_GENERAL_INFO = "https://api.backend.example/410/op/general-info";
    public static final String URLS_POSTS_GET_LIKENUM_AND_COMNUM_BY_ID = "https://api.backend.example/410/post/" + "lc-by-id/";

    public static final String URLS_POST_CHECK_UPDATE = "https://api.backend.example/410/op/check-update";

    public static final String URLS_REPORTS_POST = "https://api.backend.example/410/post/flag/";
    public static final String URLS_REPORTS_USERS = "https://api.backend.example/410/user/flag/";
    public static final String URLS_REPORTS_COMMENTS = "https://api.backend.example/410/comment/flag/";
    public static final String URL_TERMS_ANDROID = "http://portal.backend.example/pub/terms/android/";

    public static final String BASE_URL_TEST = "https://api.backend.example/410/op/check-url";
    /**
     * 1000 * 60 * 2 = 120000 milliseconds, or two minutes. The product is computed as an int, well
     * inside int range, then widened to long.
     */
    public static final long STORY_SYNC_STATS_MAX_AGE_OF_LAST_TIME_CHECKED = 1000 * 60 * 2;

    public static final String PERFORMANCE_MONITORING_TRACE_UPLOAD_POST = "upload_post";
    public static final String PERFORMANCE_MONITORING_TRACE_UPLOAD_STORY = "upload_story";
    public static final String PERFORMANCE_MONITORING_TRACE_SIGN_IN = "sign_in";
    public static final String PERFORMANCE_MONITORING_TRACE_SIGN_UP = "sign_up";

    /**
     * Last-check timestamp keys. The _d, _w, _h and _ms endings in the values mirror the daily,
     * weekly, hourly and millisecond intervals in the names.
     */
    public static final String SPREF_LASTTIME_CHECKED_NEW_VERSION_DAILY = "ltime_newvers_d";
    public static final String SPREF_LASTTIME_CHECKED_NEW_VERSION_WEEKLY = "ltime_newvers_w";
    public static final String SPREF_LASTTIME_CHECKED_MAINPAGE_HOURLY = "ltime_mpage_h";
    public static final String SPREF_LASTTIME_CHECKED_SEND_POSTS_LIKES_DAY_HOURLY = "ltime_spl_dh";
    public static final String SPREF_LASTTIME_CHECKED_SYNC_LIKES_WEEKLY = "ltime_synclikes_w";
    public static final String SPREF_LASTTIME_CHECKED_SYNC_FOLLOWINGS_WEEKLY = "ltime_syncfollowings_w";

    /**
     * Offset keys kept next to the weekly sync timestamps; only their names are defined here.
     */
    public static final String SPREF_LASTTIME_CHECKED_SYNC_LIKES_LAST_OFFSET = "ltime_synclikes_lo";
    public static final String SPREF_LASTTIME_CHECKED_SYNC_FOLLOWINGS_LAST_OFFSET = "ltime_syncfollowings_lo";

    public static final String SPREF_LASTTIME_CHECKED_SYNC_LIKES_ON_LOGIN = "ltime_synclikes_onlogin";

    /**
     * Ends with an underscore, so it reads as a prefix. Appending an id gives keys such as
     * "ltime_lc_h_7".
     */
    public static final String SPREF_LASTTIME_CHECKED_POST_LIKE_COM_NUM_CATID = "ltime_lc_h_";

    public static final String SPREF_LASTTIME_CHECKED_MSGS_PERSONAL_HOURLY = "ltime_msgs_personal_h";
    public static final String SPREF_LASTTIME_CHECKED_MSGS_PUBLIC_HOURLY = "ltime_msgs_public_h";
    public static final String SPREF_LASTTIME_CHECKED_NOTIFICATIONS_SUMMARY_MILISECONDLY = "ltime_notifications_s_ms";
    public static final String SPREF_LASTTIME_CHECKED_STORY_SYNC_STATS_MILISECONDLY = "ltime_story_sync_stats_ms";

    public static final String SHARED_PREFERENCES_AD_MANAGER = "adMngr";
    public static final String SharedPreferences_LASTTIME_CHECKED = "lastTime_checked";
    public static final String SHARED_PREFRENCES_COMMENTS_PLUS_AND_MINUS_IDSTOSEND = "ids_tosend";

    /**
     * Android keys a user's channel settings on the channel id. Changing an id creates a new
     * channel instead of renaming the old one. The NAME and DESCRIPTION strings are the labels the
     * user sees.
     */
    public static final String CHANNEL_NOTIFICATION_ID_GENERAL = "General_Default";
    public static final String CHANNEL_NOTIFICATION_ID_ACTIVITIES = "Activities_Default";
    public static final String CHANNEL_NOTIFICATION_NAME_GENERAL = "General";
    public static final String CHANNEL_NOTIFICATION_NAME_ACTIVITIES = "Activities";
    public static final String CHANNEL_NOTIFICATION_GENERAL_DESCRIPTION = "General notifications.";
    public static final String CHANNEL_NOTIFICATION_ACTIVITIES_DESCRIPTION = "Get notification when you have a new activity.";
    public static final int NOTIFICATION_MAX_AGE = 2000;
    /**
     * Default story upload values that pair with the SP_UPLOAD_STORY_ keys below; only the
     * defaults live here.
     */
    public static final int DEFAULT_UPLOAD_STORY_COMPRESS_QUALITY = 80;
    public static final int DEFAULT_UPLOAD_STORY_MAX_HEIGHT = 0;
    public static final int DEFAULT_UPLOAD_STORY_MAX_WIDTH = 0;
    public static final String SP_UPLOAD_STORY_COMPRESS_QUALITY = "sp_upload_story_compress_quality";
    public static final String SP_UPLOAD_STORY_MAX_HEIGHT = "sp_upload_story_max_height";
    public static final String SP_UPLOAD_STORY_MAX_WIDTH = "sp_upload_story_max_width";
    public static final String SP_UPLOAD_USER_PIC_MAX_WIDTH = "sp_upload_user_pic_max_width";
    public static final String SP_UPLOAD_USER_PIC_MAX_HEIGHT = "sp_upload_user_pic_max_height";
    public static final String SP_UPLOAD_USER_PIC_COMPRESS_QUALITY = "sp_upload_user_pic_compress_quality";
    /**
     * Trailing underscore because getMinimumStatsToSend appends the int type, giving keys such as
     * "sp_min_views_to_send_2".
     */
    public static final String SP_MINIMUM_VIEWS_TO_SEND = "sp_min_views_to_send_";

    /**
     * Records a like change through a fresh LikesPostsDbHelper and closes it. Only when switcher
     * and status_of_like_sent_sync_or_not both equal 1 does it go on to check whether pending
     * likes should be sent. Any exception, including one from sendPendingLikes, is caught and
     * passed to printStackTrace, whose body is empty. The caller gets no signal either way.
     */
    static void setLikeStatus(Context contextx, String postsID, int switcher, int status_of_like_sent_sync_or_not) {
        try {
            LikesPostsDbHelper likesPostsDatabase = new LikesPostsDbHelper(contextx);
            likesPostsDatabase.LikeOrUnlike(postsID, switcher, status_of_like_sent_sync_or_not);
            // The helper is closed before sendPendingLikes runs, and that method opens its own, so
            // two helpers are not held at once.
            likesPostsDatabase.close();
            // Example: arguments (1, 1) go on to sendPendingLikes, while (1, 0) or (0, 1) only
            // update the database.
            if (switcher == 1 && status_of_like_sent_sync_or_not == 1) {
                sendPendingLikes(contextx);
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Returns the stored like state for postID. On any exception it reports through
     * reportStackTrace and answers false, so an error looks the same as "not liked".
     */
    static boolean isPostLiked(Context context, String postID) {
        try {
            LikesPostsDbHelper likesPostsDatabase = new LikesPostsDbHelper(context);
            boolean isLiked = likesPostsDatabase.isLiked(postID);
            likesPostsDatabase.close();
            return isLiked;
        } catch (Exception e) {
            reportStackTrace(e);
            return false;
        }
    }

    /**
     * Reads the count of pending like ids and closes the helper. It then starts an ExPostLike only
     * if the count reaches the threshold and NetUtil reports a connection. With the default
     * threshold of 3, a count of 2 does nothing and a count of 3 starts a send. Nothing here
     * catches exceptions; its only caller, setLikeStatus, does.
     */
    private static void sendPendingLikes(Context context) {
        LikesPostsDbHelper likesPostsDatabase = new LikesPostsDbHelper(context);
        int likeIdsToSend_Count = likesPostsDatabase.getLikeIdsToSend_Count();
        likesPostsDatabase.close();
        // The comparison is >=, so reaching the threshold exactly triggers the send. A stored
        // threshold of 0 passes for any non-negative count.
        if (likeIdsToSend_Count >= getMinLikesToSend(context)) {
            // When offline, nothing here removes the pending likes. They are checked again on the
            // next setLikeStatus call with both arguments equal to 1.
            if (NetUtil.isConnected(context)) {
                new ExPostLike(context).start();
            }
        }
    }

    /**
     * Threshold from the UI_Properties file under SP_MINIMUM_LIKES_TO_SEND_POSTS; 3 when it was
     * never written.
     */
    private static int getMinLikesToSend(Context context) {
        return getSharedPreferences_UI_Properties(context)
                .getInt(
                        PapillonUtils.SP_MINIMUM_LIKES_TO_SEND_POSTS,
                        3);
    }

    /**
     * Returns 0 until saveRegistrationInfo has written the key. Both getters use the exact key
     * strings that saveRegistrationInfo writes, so renaming a key on one side has to be matched on
     * the other.
     */
    static int getSavedAppVersionCode(Context context) {
        return getSharedPreferences_UI_Properties(context).getInt("fcm_savedAppVersionCode", 0);
    }

    /**
     * Same fallback of 0 as the app version getter when nothing has been saved.
     */
    static int getSavedSdkVersion(Context context) {
        return getSharedPreferences_UI_Properties(context).getInt("fcm_savedSDKVersion", 0);
    }

    /**
     * Writes the registration id, app version code and SDK version through one editor. apply()
     * makes the values visible to later reads at once but writes to disk in the background, so a
     * process kill right after can lose them.
     */
    static void saveRegistrationInfo(Context context, String registrationId, int appVersionCode, int sdkVersion) {
        SharedPreferences.Editor editor = getSharedPreferences_UI_Properties(context).edit();
        editor.putString("fcm_savedRegistrationId", registrationId);
        editor.putInt("fcm_savedAppVersionCode", appVersionCode);
        editor.putInt("fcm_savedSDKVersion", sdkVersion);
        editor.apply();
    }

    /**
     * Maps a notification type string to its stored flag. Each flag defaults to true, so a type
     * counts as enabled until a false is stored, and unknown types also give true. Switching on a
     * null String throws NullPointerException, so type must not be null.
     */
    public static boolean getSavedNotificationsEnabledStatus(Context context, String type) {
        SharedPreferences sharedPreferences_UI_Properties = getSharedPreferences_UI_Properties(context);
        switch (type) {
            case NOTIFICATIONS_TYPE_like_post:
                return sharedPreferences_UI_Properties.getBoolean("NOTIFICATIONS_TYPE1_LIKE", true);
            case NOTIFICATIONS_TYPE_comment_post:
                return sharedPreferences_UI_Properties.getBoolean("NOTIFICATIONS_TYPE2_COMMENT", true);
            case NOTIFICATIONS_TYPE_comment_reply_post:
                return sharedPreferences_UI_Properties.getBoolean("NOTIFICATIONS_TYPE3_REPLY", true);
            case NOTIFICATIONS_TYPE_follow:
                return sharedPreferences_UI_Properties.getBoolean("NOTIFICATIONS_TYPE4_FOLLOW", true);
            default:
                return true;
        }
    }

    /**
     * Single access point for the private UI_Properties file. Android returns the same
     * SharedPreferences instance for a name within a process, so the repeated calls in this class
     * share one in-memory copy.
     */
    public static SharedPreferences getSharedPreferences_UI_Properties(Context context) {
        return context.getSharedPreferences(UI_PROPERTIES, Context.MODE_PRIVATE);
    }

    /**
     * The current and old comment vote stores are separate files, "comments_plmis" and
     * "comments_plmis_old", so a write to one does not appear in the other.
     */
    public static SharedPreferences getSharedPreferences_Comments_PlusAndMinus(Context context) {
        return context.getSharedPreferences("comments_plmis", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences_Comments_PlusAndMinus_Old(Context context) {
        return context.getSharedPreferences("comments_plmis_old", Context.MODE_PRIVATE);
    }

    /**
     * getUiPropertyInt and readUiPropertyInt have identical bodies: both return the int under key,
     * or defaultValue when absent. getInt throws ClassCastException if a non-int was stored under
     * that key.
     */
    static int getUiPropertyInt(Context context, String key, int defaultValue) {
        return getSharedPreferences_UI_Properties(context).getInt(key, defaultValue);
    }

    static int readUiPropertyInt(Context context, String key, int defaultValue) {
        return getSharedPreferences_UI_Properties(context).getInt(key, defaultValue);
    }

    /**
     * Opens UI_Properties by name directly, so it reads the same store as
     * getSharedPreferences_UI_Properties. Returns true when "story_rtl" was never written.
     */
    public static boolean isStoryRTL(Context context) {
        return context.getSharedPreferences(UI_PROPERTIES, Context.MODE_PRIVATE).getBoolean("story_rtl", true);
    }

    /**
     * The key is the prefix plus the type number, so type 2 reads "sp_min_views_to_send_2". Each
     * type falls back to 3 on its own.
     */
    public static int getMinimumStatsToSend(Context context, int type) {
        return getSharedPreferences_UI_Properties(context).getInt(SP_MINIMUM_VIEWS_TO_SEND + type, 3);
    }

    /**
     * Returns 150 when unset; no unit is attached to the value here.
     */
    public static int getCacheSize(Context context) {
        return getSharedPreferences_UI_Properties(context).getInt(SP_CACHE_SIZE, 150);
    }

    // Logging output is intentionally disabled.
    public static void e(String errMsg, String loggedActionId) {
    }

    // Logging output is intentionally disabled.
    static void logTrace(String errMsg, String loggedActionId) throws Exception {
    }

    // Logging output is intentionally disabled.
    public static void d(String errMsg, String loggedActionId) {
    }

    // Logging output is intentionally disabled.
    public static void longInfo(String tag, String message) {
    }

    // Stack traces are intentionally not printed.
    public static void printStackTrace(Exception e) {
    }

    /**
     * Every e overload ends in e(String, String). A lone message gets the tag "myLog", an int
     * becomes text through "" + value, and the no-argument form passes "log here".
     */
    public static void e(String loggedActionId) {
        PapillonUtils.e("myLog", loggedActionId);
    }

    public static void e(int loggedActionId) {
        PapillonUtils.e("myLog", "" + loggedActionId);
    }

    public static void e() {
        PapillonUtils.e("myLog", "log here");
    }

    public static void e(String errMsg, int loggedActionId) {
        PapillonUtils.e(errMsg, ("" + loggedActionId));
    }

    /**
     * Routes a fixed message through e(String), and from there into e(String, String).
     */
    public static void TO_CHANGE_THINGS_INJA() {
        PapillonUtils.e("inja needs taghir :)");
    }

    /**
     * The d overloads mirror the e overloads and end in d(String, String).
     */
    public static void d(String loggedActionId) {
        PapillonUtils.d("myLog", loggedActionId);
    }

    public static void d(int loggedActionId) {
        PapillonUtils.d("myLog", "" + loggedActionId);
    }

    public static void d() {
        PapillonUtils.d("myLog", "log here");
    }

    public static void d(String errMsg, int loggedActionId) {
        PapillonUtils.d(errMsg, ("" + loggedActionId));
    }

    /**
     * Sends e to Crashlytics as a non-fatal report. If Crashlytics itself throws, that failure
     * goes to printStackTrace, so no Exception from reporting reaches the caller.
     */
    public static void reportStackTrace(Exception e) {
        try {
            Crashlytics.logException(e);
        } catch (Exception ex) {
            PapillonUtils.printStackTrace(ex);
        }
    }

    /**
     * Logs s before the exception so the message is attached to that report.
     */
    public static void reportStackTrace(Exception e, String s) {
        try {
            Crashlytics.log(s);
            Crashlytics.logException(e);
        } catch (Exception ex) {
            PapillonUtils.printStackTrace(ex);
        }
    }

    /**
     * Logs storyURL and func_codel as two log lines, then records a new Exception built from
     * description. The report carries a stack trace taken in this method, with those lines
     * attached.
     */
    public static void logToCrashlyticsWithException(String description, String storyURL, String func_codel) {
        try {
            Crashlytics.log(storyURL);
            Crashlytics.log(func_codel);
            Crashlytics.logException(new Exception(description));
        } catch (Exception ex) {
            PapillonUtils.printStackTrace(ex);
        }

    }

    /**
     * Toast.makeText needs a thread with a Looper, normally the main thread; calling this from a
     * plain background thread throws.
     */
    public static void showLongToast(Context context, String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }

    // Logging output is intentionally disabled.
    public static void edStoryURL(String s, String storyURL) throws Exception {
    }

    /**
     * Multi-line notice text joined from string literals, each line ending in a newline. The field
     * is static but not final, so other code in this package can replace it.
     */
    static            String noticeText
        = "نسخه ۴.۵.۰ : \n" +
            "- اضافه شدن امکان ارسال استوری (آزمایشی)\n" +
            "ارسال استوری به صورت آزمایشی به پاپیون اضافه شده و شما میتونین از همین الان در قسمت ارسالی دوستان استوری های خودتون رو ارسال کنین یا استوری های دوستانتون رو ببینین، امکانات متنوع بیشتری در نسخه های بعدی برنامه به بخش استوری اضافه میشه پس حتما نظراتتون رو برامون ارسال کنین (تو این نسخه میتونین استوری کاربرانی که دنبال کردین رو مشاهده کنین)\n" +
            "- رفع برخی از مشکلات گزارش شده\n" +
            "- امکان بلاک کردن نظرات سایر کاربران\n" +
            "- امکان تنظیم نظردهی پست ها و محدود کردن نظردهی به دنبال کنندگان یا دنبال شوندگان\n" +
            "- امکان غیرفعال کردن نظردهی یک پست\n" +
            "- امکان نمایش لیست افرادی که نظراتشان بلاک شده\n" +
            "- امکان حذف تمام نظرات دیگر کاربران زیر یک یا تمام پست های شما\n" +
            "- رفع مشکل نمایش اعلانات در اندروید ۸\n" +
            "- بهبود نتایج جستجوی کاربران (جستجوی آنلاین)\n" +
            "- امکان پاکسازی حافظه و تصاویر ذخیره شده\n" +
            "- حل مشکل نمایش نادرست برخی صفحات برنامه در گوشی های با زبان فارسی\n" +
            "- رفع مشکلات عدم اتصال به اینترنت در برخی دستگاه ها\n" +
            "- رفع مشکلات گزارش شده\n" +
            "\n" +
            "برای حمایت از ما، حتما پاپیون رو به دوستانتون معرفی کنین\n";

}
