/*
 * Holds the app's shared literal values: product codes, length limits, question type ids, inbox
 * status codes, key strings for extras and variables, screen name strings, request and permission
 * codes, and image file suffixes. The inbox status values are the ones
 * BroadcastMessageDeserializer writes in place of server status ids. Every field is a compile-time
 * constant, so callers get the values inlined when they are built.
 */
package com.pelrano.app;

/**
 * Fields in an interface are implicitly public static final, so any class can read them or
 * implement the interface to use them unqualified.
 */
public interface Constants {

    /**
     * Product codes are Strings, not ints, so compare them with equals.
     */
    String ST_PRODUCT_CODE_STOPIT = "1";
    String ST_PRODUCT_CODE_MENDOCARES = "2";
    String ST_PRODUCT_CODE_WISCONSIN = "3";

    String APP_NAME_ANDROID = "Android";
    String CHANNEL_PREFIX_ORG_ID = "ORG_ID_";
    String CHANNEL_PREFIX_USER = "USER_";
    String WEB_PAGE_TYPE = "webPage";
    String ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * There are four URL scheme pieces: the two full prefixes end in "://" and the two bare
     * schemes do not. A startsWith check on "http" also matches "https", because the two differ
     * only by the trailing s.
     */
    String CRISIS_CENTER_URL_PREFIX = "https://";
    String CRISIS_CENTER_URL_PREFIX_PART_1 = "https";
    String CRISIS_CENTER_URL_PREFIX_PART_2 = "http://";
    String CRISIS_CENTER_URL_PREFIX_PART = "http";
    String IMAGE_MIME_TYPE = "image";
    String VIDEO_MIME_TYPE = "video";
    String MAILTO_PREFIX = "mailto:";
    String ST_DELIMITER = "#";


    /**
     * Incident modes use 2 and 3 and broadcast modes use 0 and 1, so the four values are all
     * distinct.
     */
    int INCIDENTS_MODE_DEFAULT = 2;
    int INCIDENTS_MODE_SEARCH = 3;
    int BROADCAST_MODE_DEFAULT = 0;
    int BROADCAST_MODE_EDIT = 1;

    /**
     * Length limits are counted in characters, and access codes are bounded on both sides, from 3
     * to 50.
     */
    int PASSWORD_MIN_LENGTH = 3;
    int INCIDENT_ID_MIN_LENGTH = 5;
    int ACCESS_CODE_MIN_LENGTH = 3;
    int ACCESS_CODE_MAX_LENGTH = 50;
    int ORG_SEARCH_KEY_MIN_LENGTH = 3;

    int MESSAGE_TYPE_USER_MESSAGE = 0;
    int MESSAGE_TYPE_ADMIN_MESSAGE = 1;

    /**
     * Question type ids run from 1 through 8 with no gaps or repeats.
     */
    int DYNAMIC_QUESTION_TYPE_TEXTBOX_ID = 1;
    int DYNAMIC_QUESTION_TYPE_RADIO_ID = 2;
    int DYNAMIC_QUESTION_TYPE_DROPDOWN_ID = 3;
    int DYNAMIC_QUESTION_TYPE_CHECKBOX_ID = 4;
    int DYNAMIC_QUESTION_TYPE_CHK_LIST_ID = 5;
    int DYNAMIC_QUESTION_TYPE_DATE_ID = 6;
    int DYNAMIC_QUESTION_TYPE_EMAIL_ID = 7;
    int DYNAMIC_QUESTION_TYPE_RATING_ID = 8;

    /**
     * An alpha of 1 is fully opaque and 0.8 is slightly faded.
     */
    float STOPIT_VIEW_ENABLED_ALPHA = 1f;
    float STOPIT_VIEW_DISABLED_ALPHA = 0.8f;

    int OPTIONS_POPUP_ACTION_TAKE_PHOTO = 1;
    int OPTIONS_POPUP_ACTION_TAKE_VIDEO = 2;
    int OPTIONS_POPUP_ACTION_PICK_PHOTO = 3;
    int OPTIONS_POPUP_ACTION_PICK_VIDEO = 4;

    int ST_ACTION_SECURE_CODE_SET = 0;
    int ST_ACTION_SECURE_CODE_RESET = 1;
    int ST_ACTION_SECURE_CODE_REMOVE = 2;

    /**
     * 5222 is the standard XMPP client port.
     */
    int ST_DEFAULT_MESSENGER_PORT = 5222;

    /**
     * 251 * 1024 * 1024 = 263,192,576 bytes, well within int range of about 2.1 billion. A limit
     * above 2047 MiB would overflow int in this expression.
     */
    int MAX_TOTAL_ATTACHMENTS_SIZE = 251 * 1024 * 1024; // in bytes

    int ST_SUSPENDED_ACCOUNT_ERR = 60010020;

    /**
     * ST_DEACTIVARED_USER_ERR_CODE has a second value, _V2, so two distinct numbers, 60030020 and
     * 100022, share that one name.
     */
    int ST_DEACTIVARED_USER_ERR_CODE = 60030020;
    int ST_DEACTIVARED_USER_ERR_CODE_V2 = 100022;

    int ST_MAINTENANCE_ERR = 110210020;


    int HELP_OPTION_MAKE_A_CALL = 1;
    int HELP_OPTION_SEND_SMS = 2;
    int HELP_OPTION_SEND_AN_EMAIL = 3;
    int HELP_OPTION_URL = 4;
    /**
     * These are local statuses. BroadcastMessageDeserializer maps server ids to them (5 to 1, 2 or
     * 7 to 2, anything else to 3), so a bound status is always 1, 2 or 3 and must not be compared
     * with raw server ids.
     */
    int INBOX_MSG_STATUS_DELETED = 1;
    int INBOX_MSG_STATUS_READ = 2;
    int INBOX_MSG_STATUS_NEW = 3;
    int ST_INBOX_ATTACHMENT_TYPE_IMAGE = 1;
    int ST_INBOX_ATTACHMENT_TYPE_VIDEO = 2;
    int ST_INBOX_ATTACHMENT_TYPE_URL = 3;

    // Broadcast extras keys
    String ST_EXTRAS_KEY_RESOURCE_URL = "resourceUrl";
    /**
     * Extras are looked up by their string value, so sender and reader must use the same constant.
     */
    String ST_EXTRAS_KEY_ATTACHMENT_TYPE = "attachmentType";
    String ST_EXTRAS_KEY_BROADCAST_MESSAGE_ID = "broadcastMessageId";
    String ST_EXTRAS_KEY_ATTACHMENT_URL = "attachmentURL";

    String ST_EXTRAS_KEY_IS_TOP_ORG = "isTopOrg";
    String ST_EXTRAS_KEY_POLICY_URL = "privacyPolicyUrl";
    String ST_EXTRAS_KEY_ORG_ADDRESS = "orgAddress";
    String ST_EXTRAS_KEY_SEARCH_URL = "cloudsearchUrl";
    String ST_EXTRAS_KEY_SEARCH_ORG_NAME = "orgNameToSearch";

    String ST_EXTRAS_KEY_INCIDENT = "incident";
    String ST_EXTRAS_KEY_LOOKUP_INCIDENT_USER = "lookupIncidentUser";
    String ST_EXTRAS_KEY_LOOKUP_INCIDENT_MESSENGER = "lookupIncidentMessenger";
    String ST_EXTRAS_KEY_DYNAMIC_QUESTION = "dynamicQuestion";
    String ST_EXTRAS_KEY_IS_INITIAL_QUESTION = "isInitialQuestion";

    /**
     * The stored key is the value "isClearTask", not the constant name, and lookups use that
     * value.
     */
    String ST_EXTRAS_KEY_IS_BACK_BUTTON_AVAILABLE = "isClearTask";
    String ST_EXTRAS_KEY_SCAN_RESULT = "SCAN_RESULT";
    String ST_EXTRAS_KEY_SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    String ST_EXTRAS_KEY_SECURE_CODE_ACTION = "secureCodeAction";
    String ST_EXTRAS_KEY_NOTIFICATION_BODY = "notificationBody";
    String ST_EXTRAS_KEY_NOTIFICATION_TITLE = "notificationTitle";
    String ST_EXTRAS_KEY_NOTIFICATION_SENDER_ID = "notificationSenderId";

    String ST_EXTRAS_KEY_USER_DATA = "userData";
    String ST_EXTRAS_KEY_ORGANIZATION_ID = "organizationId";
    String ST_EXTRAS_KEY_ORGANIZATION_NAME = "organizationName";
    String ST_EXTRAS_KEY_INCIDENT_ID = "incidentId";
    String ST_EXTRAS_KEY_INCIDENT_PASSWORD = "incidentPassword";
    String ST_EXTRAS_KEY_READ_ONLY = "readOnly";


    String ST_VAR_PASSWORD = "password";
    String APP_NAME = "appName";
    String APP_VERSION = "appVersion";
    String APP_BUILD = "appBuild";
    String OS_NAME = "osName";
    /**
     * Every screen name value in this group is distinct, so each value identifies exactly one
     * constant.
     */
    String FBA_SCREEN_START = "Login";
    String FBA_SCREEN_HOME = "Home";
    String FBA_SCREEN_MORE = "More";
    String FBA_SCREEN_SEARCH_LOGIN = "Directory_Search";
    String FBA_SCREEN_CLOUDSEARCH_HELP = "Directory_Search_Help";
    String FBA_SCREEN_PRIVACY_POLICY = "Privacy_Policy";
    String FBA_SCREEN_TERMS_OF_USE_DETAILS = "Terms_Of_Use_Detail";
    String FBA_SCREEN_TERMS_OF_USE = "Terms_Of_Use";
    String FBA_SCREEN_SEARCH_ORG = "Search_Org";
    String FBA_SCREEN_REPORT = "Incident_Create";
    String FBA_SCREEN_SUBMIT_INCIDENT_RESULT = "Incident_Thank_You";
    String FBA_SCREEN_SECURE_CODE_SETTINGS = "Secure_Code_Settings";
    String FBA_SCREEN_SECURE_CODE_MANAGER = "Secure_Code_Manager";
    String FBA_SCREEN_CHANGE_LANGUAGE = "Change_Language";
    String FBA_SCREEN_PUSH_SECURE_CODE_CHECK = "Push_Secure_Code_Check";
    String FBA_SCREEN_INCIDENTS_LIST = "Incidents_List";
    String FBA_SCREEN_INCIDENT_DETAILS = "Incident_Detail";
    String FBA_SCREEN_RESOURCE_DETAILS = "Resource_Detail";
    String FBA_SCREEN_MESSENGER = "Messenger";
    String FBA_SCREEN_GET_HELP = "Get_Help";
    String FBA_SCREEN_INCIDENT_RETRIEVE = "Incident_Retrieve";
    String FBA_SCREEN_ACTIVITY = "Activity";
    String FBA_SCREEN_RESOURCES = "Resources";
    String FBA_SCREEN_MEDIA_VIEWER = "Media_Viewer";
    String FBA_SCREEN_DYNAMIC_QUESTION_DETAILS = "Answer_Option_Detail";
    String FBA_SCREEN_CLOUDSEARCH = "Directory_Search_List";
    String FBA_SCREEN_BROADCASTS_LIST = "Broadcasts_List";
    String FBA_SCREEN_BROADCAST_DETAILS = "Broadcast_Detail";
    String FBA_KEY_SCREEN_NAME = "screenName";
    String FBA_KEY_SCREEN_VIEW = "screenView";
    /**
     * Values differ in style (capitalized with underscores versus camelCase), so they must be
     * copied exactly.
     */
    String FBA_USER_PROPERTY_KEY_ORG_NAME = "Organization_Name";
    String FBA_USER_PROPERTY_KEY_ORG_ID = "Organization_ID";
    String FBA_USER_PROPERTY_TOKEN = "deviceToken";
    String FBA_USER_PROPERTY_IS_TOKEN_VALID = "valid_deviceToken";
    String FB_DATA_KEY_INCIDENT_ID = "incident_id";
    String FB_DATA_KEY_ORG_ID = "org_id";
    String FB_DATA_KEY_CUSTOM_TITLE = "title";
    String FB_DATA_KEY_CUSTOM_BODY = "body";
    String FB_ACTION_NEW_MESSENGER_MESSAGE = "actionNewMessengerMessage";
    String INBOX_NOTIFICATION_BROADCAST_ACTION = "actionNewBroadcast";

    String EB_KEY_UNREAD_INBOX_COUNT = "unreadInboxCount";
    String EB_KEY_UNREAD_CHAT_COUNT = "unreadChatCount";
    String EB_KEY_IS_INCIDENTS_MODE = "isIncidentsMode";

    // server variables
    String ST_VAR_PARENT_ORG_NAME = "parentOrgName";
    /**
     * Several variable keys share their string with an extras key: dynamicQuestion, incidentId,
     * userData, privacyPolicyUrl, broadcastMessageId and secureCodeAction appear in both groups.
     */
    String ST_VAR_PARENT_ORG_ID = "parentOrgId";
    String ST_VAR_SELECTED_ORG_ID = "selectedOrgId";
    String ST_VAR_DYNAMIC_QUESTION = "dynamicQuestion";
    String ST_VAR_DYNAMIC_QUESTIONS = "dynamicQuestions";
    String ST_VAR_DYNAMIC_QUESTION_INITIAL_ANSWERS = "dynamicQuestionInitialAnswers";
    String ST_VAR_DYNAMIC_LANGUAGE = "language";
    String ST_VAR_INCIDENT_ID = "incidentId";
    String ST_VAR_AFTER_HOURS_MESSAGE = "afterHoursMessage";
    String ST_VAR_PRIVACY_POLICY_URL = "privacyPolicyUrl";
    String ST_VAR_MEDIA_URL = "mediaURL";
    String ST_VAR_MEDIA_MIME_TYPE = "mediaMimeType";
    String ST_VAR_USER_DATA = "userData";
    String ST_VAR_IS_MIGRATION_FROM_PREV_APP = "isMigrationFromPrevApp";
    String ST_VAR_DYNAMIC_MEDIA_ITEMS = "mediaItems";
    String ST_VAR_BROADCAST_MESSAGE_ID = "broadcastMessageId";
    String ST_VAR_IS_SECURE_CODE = "isSecureCode";
    String ST_VAR_READ_ONLY_MODE = "readOnlyMode";
    String ST_VAR_BACK_BUTTON_AVAILABILITY = "isBackButtonAvailable";
    String ST_VAR_SECURE_CODE_ACTION = "secureCodeAction";

    /**
     * Request codes run from 502 to 508, one each, and stay outside the 100 to 108 permission
     * range below, so no request code equals a permission code.
     */
    int SECURE_MANAGER_REQUEST_CODE = 508;
    int TERMS_DETAILS_REQUEST_CODE = 507;
    int VIDEO_RECORD_REQUEST_CODE = 506;
    int GALLERY_VIDEO_PICK_REQUEST_CODE = 505;
    int GALLERY_PHOTO_PICK_REQUEST_CODE = 504;
    int TAKE_PHOTO_REQUEST_CODE = 503;
    int DYNAMIC_QUESTION_ACTIVITY_REQUEST_CODE = 502;


    // request permission codes
    int CAMERA_FOR_PHOTO_REQUEST_PERMISSION_CODE = 100;
    /**
     * Permission request codes run from 100 to 108 and are all distinct.
     */
    int CAMERA_FOR_VIDEO_REQUEST_PERMISSION_CODE = 101;
    int EXTERNAL_STORAGE_FOR_PHOTO_REQUEST_PERMISSION_CODE = 102;
    int EXTERNAL_STORAGE_FOR_VIDEO_REQUEST_PERMISSION_CODE = 103;
    int EXTERNAL_STORAGE_FOR_PHOTO_GALLERY_REQUEST_PERMISSION_CODE = 104;
    int EXTERNAL_STORAGE_FOR_VIDEO_GALLERY_REQUEST_PERMISSION_CODE = 105;
    int CAMERA_FOR_QR_SCANNER_REQUEST_PERMISSION_CODE = 106;
    int LOCATION_REQUEST_PERMISSION_CODE = 107;
    int EXTERNAL_STORAGE_READING_REQUEST_PERMISSION_CODE = 108;


    /**
     * Suffixes include the leading dot, so they can be appended directly to a base file name.
     */
    String BRANDING_IMG_PNG_FILE_SUFIX = ".png";
    String BRANDING_IMG_JPG_FILE_SUFIX = ".jpg";
    String BRANDING_IMG_GIF_FILE_SUFIX = ".gif";

}
