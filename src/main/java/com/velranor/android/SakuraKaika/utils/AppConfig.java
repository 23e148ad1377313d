/*
 * Central constants for the app: preference and intent keys, API request and response field names,
 * server result codes, notification channel identifiers and endpoint URLs. Several URLs are built
 * during class initialization from the getters below, and getAppLocationRequest supplies the
 * location request that other utilities reuse.
 */
package com.velranor.android.SakuraKaika.utils;

import com.google.android.gms.location.LocationRequest;

public class AppConfig {
    /**
     * Compile-time false, so code guarded by these flags is never run in this build.
     */
    public static final boolean USE_LOG = false;

    /** ログ用キー */
    public final static String DEBUG_LOG = "DEBUG_LOG";
    public static final boolean DEBUG_MODE = false;
    public static final boolean TEST_SPOT_MODE = false;

    /**
     * Preference key for the geofence radius setting, stored as one of the RADIUS_* strings;
     * readers parse it with Integer.parseInt and default to RADIUS_1000.
     */
    public static final String RADIUS_KEY = "RADIUS_KEY";
    public static final String GEOFENCE_DEBUG_TEXT = "DEBUG_TEXT";
    public static final boolean DEBUG_NOTIFY_GEOFENCE_IN_OUT = false;
    public static final String RADIUS_500 = "500";
    public static final String RADIUS_1000 = "1000";
    public static final String RADIUS_3000 = "3000";

    /** リクエスト名 */
    public static final String REQUEST_URL = "request_url";

    /** ジオフェンス更新リクエストフラグ */
    public static final String PREF_GEOFENCE_REQUEST_FLAG = "geofence_request_flag";

    /**
     * The only non-final field here; it is mutable global state and starts as false.
     */
    public static boolean DEV_CIRCLE;

    /** 前回のジオフェンス更新時刻 */
    public static final String PREF_LAST_GEOFENCE_UPDATE_TIME = "last_geofence_update_time";

    /***
     * 一覧のスポットidジェイソン
     */
    public static final String GEOFENCE_SPOT_IDS = "geofence_spot_ids";

    //geofence gps
    /** 緯度 */
    public static final String PREF_LAT = "pref_lat";

    /** 経度 */
    public static final String PREF_LNG = "pref_lng";

    /** マップ、ロケーション擬似ズーム */
    public static final String PREF_MAP_LOCATION_ZOOM = "map_location_zoom";
    /** マップ、ロケーション擬似経度 */
    public static final String PREF_MAP_LOCATION_LNG = "map_location_lng";
    /** マップ、ロケーション擬似緯度 */
    public static final String PREF_MAP_LOCATION_LAT = "map_location_lat";

    //geofence gps end

    /** Web ページ ドメイン */
    public final static String URL_DOMAIN = "http://a.forecast-service.example/apwv/sakura_v3/";

    /**
     * Ends with the id query parameter, so a value must be appended before the link is opened.
     */
    public final static String URL_PLAY_STORE = "https://play.google.com/store/apps/details?id=";

    public final static String URL_TENKI_LIST = "https://play.google.com/store/apps/developer?id=Example%20Developer&hl=us";

    /**
     * Initialized when the class loads; getWebDomain returns URL_DOMAIN, a compile-time constant,
     * so the result is the domain plus "basic.php" whatever the declaration order.
     */
    public final static String URL_WEB_BASIC = AppConfig.getWebDomain()+"basic.php";

    /** GCM からのレジストレーションID */
    public final static String PREF_GCM_REGISTRATION_ID = "gcm_registration_id";

    public final static String PREF_TOKEN = "token";

    public static final String PREF_UUID = "uuid";

    /** お知らせポップアップ */
    public static final String MODAL_FLAG = "modal_flag";

    public static final String LINK_OPEN_EXTERNAL_FLAG = "link_open_external_flag";

    public static final String INTENT_JSONOBJECT = "intent_json_object";

    /** スポットＩＤ */
    public static final String POINT_ID = "spot_id";

    public static final String GROWTH_STATE_FLAG = "growth_state_flag";

    public static final String NOTIFICATION_FLAG = "modal_notification_flag";

    /** マップデータ、ロケーションデータの共通キー */
    public final static String MARKER_AND_GEOFENCE_STRING = "MARKER_AND_GEOFENCE_STRING";

    public final static String MARKER_AND_GEOFENCES = "MARKER_AND_GEOFENCES";

    /**
     * Request code passed to the Play services error dialog in CheckUtil, so a result for that
     * resolution comes back with this code.
     */
    public static final int RESULT_CODE_GOOGLEPLAYSERVICE = 1;

    public static final String REGISTER_TOKEN = "requestTokenFlag";

    public static final String PREF_POLICY_AGREE = "policy_agree";
    public static final String PREF_LONGITUDE = "pref_longitude";
    public static final String PREF_LATITUDE = "pref_latitude";

    // result
    /** エラーコード  成功*/
    public static final int CODE_SUCSESS = 1;

    /** エラーコード  一般エラー*/
    public static final int CODE_ERROR = 2;

    /** エラーコード  メンテナンス*/
    public static final int CODE_MAINTENANCE = 3;

    /** エラーコード  サービス終了*/
    public static final int CODE_OUT_OF_SERVICE = 4;

    /** エラーコード  メッセージ表示*/
    public static final int CODE_SHOW_MESSAGE = 11;

    /** エラーコード  異常終了*/
    public static final int CODE_ABNORMAL_TERMINATION = 9;

    public final static String FLAG_FIRST_TUTORIAL = "first_tutorial";

    public final static String PREF_STARTUP_RESULT_MESSAGE = "startup_result_show_message_key";

    public static final String DIALOG_TITLE = "dialog_title";

    public static final String DIALOG_MESSAGE = "dialog_message";

    public static final String PREF_LAUNCH_DATE = "pref_launch_date";

    public static final String PREF_LAUNCH_DURATION = "pref_launch_duration";

    /**
     * 言語コード
     */
    public static final String API_REQUEST_LANGUAGE = "language";

    /**
     * 国コード
     */
    public static final String API_REQUEST_PA = "pa";

    public static final String API_REQUEST_POINT_ID = "spot_ids";

    public static final String API_REQUEST_COUNT = "count";

    public static final String API_REQUEST_NEW_FLAG = "new";

    public static final String API_REQUEST_ENTITY = "entity";

    /**
     * デバイス名
     */
    public static final String API_REQUEST_DEVICE_NAME = "device_name";

    /**
     * デバイスOS
     */
    public static final String API_REQUEST_DEVICE_OS = "device_os";

    /**
     * デバイストークン
     */
    public static final String API_REQUEST_DEVICE_TOKEN = "device_token";

    /**
     * デバイス固有ID
     */
    public static final String API_REQUEST_DEVICE_UUID = "device_uuid";

    /**
     * アプリバージョン
     */
    public static final String API_REQUEST_APP_VERSION = "app_version";

    /***
     * 年
     */
    public static final String API_REQUEST_YEAR = "year";

    /**
     * 現在位置の緯度
     */
    public static final String API_REQUEST_NOW_LATITUDE = "now_latitude";

    /**
     * 現在位置の経度
     */
    public static final String API_REQUEST_NOW_LONGITUDE = "now_longitude";

    /**
     * OS
     */
    public static final String API_REQUEST_OS = "os";

    /**
     * OSの値
     */
    public static final String API_VALUE_OS = "Android";

    /**
     * Values sent under API_REQUEST_ENTITY to pick the kind of data the API returns.
     */
    public final static String API_ENTITY_INFO_LIST = "info_list";

    public final static String API_ENTITY_POINT_LIST = "spot_list";

    public final static String API_ENTITY_START_UP = "start_up";

    public final static String API_RESULT_TITLE = "title";

    public final static String API_RESULT_MESSAGE = "message";

    public final static String API_RESULT_CODE = "code";

    public final static String API_RESULT_STAGE = "stage";

    public final static String API_RESULT_STAGE_METER = "stage_meter";

    public final static String API_RESULT_STAGE_COMMENT = "stage_comment";

    public final static String API_RESULT_STAGE_IMAGE = "stage_image";

    public final static String API_RESULT_DATE_STRING = "date_string";

    public final static String API_RESULT_LATITUDE = "latitude";

    public final static String API_RESULT_LONGITUDE = "longitude";

    public final static String API_RESULT_GEO_CATCH_DAY = "geo_catch_day";

    public final static String API_RESULT_GEO_VIEW_TEXT = "geo_view_text";

    /**
     * Same string as POINT_ID, so a spot id read from a response can be reused under the intent
     * key unchanged.
     */
    public final static String API_RESULT_POINT_ID = "spot_id";

    public final static String API_RESULT_NAME = "name";

    public final static String API_RESULT_VIEW_TYPE = "view_type";

    public final static String API_RESULT_SUB_TITLE = "sub_title";

    public final static String API_RESULT_OUTPUT_URL = "output_url";

    /**
     * 通知の種類
     */
    public static final String NOTIFICATION_TYPE = "notification_type";

    /**
     * Values stored under NOTIFICATION_TYPE to say which path raised a notification.
     */
    public static final int NOTIFICATION_NONE = 0;

    public static final int NOTIFICATION_GEOFENCE = 1;

    public static final int NOTIFICATION_PUSH = 2;

    public static final String PREF_SHARE_FORMAT_SPOT = "share_format_spot";

    public static final String PREF_SHARE_FORMAT_VISIT = "share_format_visit";

    public static final String PREF_SHARE_FORMAT_APP = "share_format_app";

    public static final String PREF_SHARE_URL = "share_url";

    public static final String PREF_SHARE_HASH_TAG = "share_hash_tag";

    /**
     * These response keys use the same strings as the PREF_SHARE_* keys, so a value from the API
     * can be saved under an identical preference name.
     */
    public static final String API_RESULT_SHARE_FORMAT_SPOT = "share_format_spot";

    public static final String API_RESULT_SHARE_FORMAT_VISIT = "share_format_visit";

    public static final String API_RESULT_SHARE_FORMAT_APP = "share_format_app";

    public static final String API_RESULT_SHARE_URL = "share_url";

    public static final String API_RESULT_SHARE_HASH_TAG = "share_hash_tag";

    public static final String API_RESULT_SAKURA_OPEN_DATE = "sakura_open_date";

    public static final String API_RESULT_SAKURA_MAX_DATE = "sakura_max_date";

    public enum DetectionType {
        kDetectionFirst,
        kDetectionLater,
        kDetectionStageZero,
        kDetectionInnerDate
    }

    public final static String API_RESULT_ADDRESS_PREF = "address_pref";

    /**
     * The dev and release endpoints are both kept; getDomain and getStartupRequestUrl return the
     * release ones, so changing environment means changing those getters.
     */
    public static final String URL_API_REQUEST_DEV = "http://203.0.113.10/test/api/data/sakurakaika/";
    public static final String URL_API_REQUEST_RELEASE = "http://ap.forecast-service.example/api/data/sakurakaika/";

    public static final String URL_API_REQUEST_START_UP_DEV = "http://203.0.113.20/api/touroku/sakura_touroku_dev.html";
    public static final String URL_API_REQUEST_START_UP = "http://img.forecast-service.example/api/touroku/sakura_touroku.html";

    /**
     * Returns URL_API_REQUEST, which is URL_API_REQUEST_RELEASE followed by "api.php".
     */
    public static String getRequestUrl() {
        return URL_API_REQUEST;
    }

    /**
     * APIリクエスト用URL
     */
    public final static String URL_API_REQUEST = getDomain()+"api.php";

    /**
     * Returns the release start-up URL; the dev one is not returned by this method.
     */
    public final static String getStartupRequestUrl() {
        return URL_API_REQUEST_START_UP;
    }

    public final static String getDomain() {
        return URL_API_REQUEST_RELEASE;
    }

    public final static String getWebDomain() {
        return URL_DOMAIN;
    }

    public final static String URL_DOMAIN_DEV = "http://a.forecast-service.example/test/apwv/sakura_v3/";

    public final static String URL_GENIO_DEV = "http://partner-dev.example/dev/";

    /**
     * 今年
     */
    public final static String API_VALUE_THIS_YEAR = "2026";

    /**
     * Every page below is URL_DOMAIN plus a fixed file name, e.g. the calendar page ends in
     * "sakura_v3/calendar.php".
     */
    public final static String URL_WEB_CALENDAR_PAGE = AppConfig.getWebDomain()+"calendar.php";

    public final static String URL_WEB_USE_GUIDE_PAGE = AppConfig.getWebDomain()+"use.php";

    public final static String URL_WEB_OPINION_PAGE = AppConfig.getWebDomain()+"opinion.php";

    public final static String URL_WEB_DATA_GUIDE_PAGE = AppConfig.getWebDomain()+"data_guide.php";

    public final static String URL_WEB_POLICY_PAGE = AppConfig.getWebDomain()+"policy.php";

    public final static String URL_WEB_INFO_PAGE = AppConfig.getWebDomain()+"info.php";

    public final static String URL_WEB_GROWTH_PAGE = AppConfig.getWebDomain()+"growth.php";

    /**
     * 国コード（日本）
     */
    public static final String COUNTRY_CODE_JP = "JP";

    public static final String API_VALUE_NKISHOU = "nkishou";

    public final static String API_RESULT_INFO_ID = "info_id";

    public static final String URL_WEB_FESTIVAL_BASE = AppConfig.getWebDomain()+"festival/festival.php";

    public final static String API_RESULT_DETAIL_TEXT = "detail_text";

    public final static String API_RESULT_DETAIL_URL = "detail_url";

    public final static String API_RESULT_INFORMATION_COMMENT = "information_comment";

    public final static String API_RESULT_INFORMATION_LEFT = "information_left";

    public final static String API_RESULT_INFORMATION_RIGHT = "information_right";

    public final static String API_RESULT_ALERT_BUTTON_TEXT = "alert_button_text";

    public final static String API_RESULT_ALERT_BUTTON_LINK = "alert_button_link";


    /**
     * Channel identifiers and user-visible names for the foreground location-service notification
     * and for geofence notifications.
     */
    public final static String FOREGROUND_NOTICE_CHANNEL_ID = "Foreground Notification";
    public final static String FOREGROUND_NOTICE_CHANNEL_NAME = "Location Service";
    public final static String NOTICE_CHANNEL_ID = "Notification";
    public final static String NOTICE_CHANNEL_NAME = "GeoFence";
    /**
     * ジオロケーション活性化リクエスト
     */
    public static final LocationRequest getAppLocationRequest() {
        //LocationRequestのインスタンスを生成
        LocationRequest request = new LocationRequest();
        //ロケーション位置情報の更新間隔（ミリ秒単位）を1000ミリ秒（1.0秒）に指定
        request.setInterval(1000);
        //ロケーション位置情報の取得の優先順位の設定
        //ロケーションの精度（目標精度とみなされる）を一番精度をPRIORITY_HIGH_ACCURACYに設定し更新
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // A new request is built on each call, so a caller may change the returned object without
        // affecting other callers, such as the settings check in CheckUtil.
        return request;
    }
}
