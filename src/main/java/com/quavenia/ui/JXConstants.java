/*
 * Shared constants for the UI module: intent extra keys, preference file and key names,
 * file-extension strings, attribute keys, integer tag codes and a map navigation URL template.
 * Nothing here has behaviour, so each value is a contract between the classes that write it and
 * the classes that read it.
 */
package com.quavenia.ui;

public class JXConstants {

    /**
     * 2*60*1000 evaluates to 120000; it is declared long and means two minutes if callers treat it
     * as milliseconds.
     */
    public static final long MAX_SHOW_TIME  = 2*60*1000;

    public final static String PERCENTAGE_SIGN = "%";

    /**
     * The seven TAG_ values run from 0 to 6 with no gaps or repeats, so code that switches on them
     * can tell every case apart; a new tag needs a number not used here.
     */
    public final static int TAG_NOT_TRANSFER = 0;
    public final static int TAG_TRANSFER_ROBOT = 1;
    public final static int TAG_TRANSFER_CUSTOMER_SERVICE = 2;
    public final static int TAG_CANCEL_WAIT = 3;
    public final static int TAG_EVALUTE = 4;
    public final static int TAG_QUICK_QUESTION = 5;
    public final static int TAG_CLOSE_SESSION = 6;

    public static final String EXTRA_AMAP_URL = "EXTRA_AMAP_URL";
    public static final String EXTRA_AMAP_LABEL = "EXTRA_AMAP_LABEL";
    public static final String EXTRA_AMAP_LAT = "EXTRA_AMAP_LAT";
    public static final String EXTRA_AMAP_LOG = "EXTRA_AMAP_LOG";

    /**
     * Format template with two %s placeholders that String.format fills in order, so a caller must
     * pass exactly two coordinate values in the order the URL expects.
     */
    public static final String AMAP_LOACTION_URL = "https://uri.amap.com/navigation?to=%s,%s";


    public static final String EXTRA_LOCALURL = "LocalUrl";
    public static final String EXTRA_DIRECTION = "Direction";
    public static final String EXTRA_MESSAGE_ID = "MessageID";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_ISSEND = "isSend";
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_LOG = "log";
    public final static String EXTRA_INTENT_TYPE = "intentType";
    public static final String EXTRA_GIFURL = "gifUrl";
    public static final String EXTRA_VIDEOURL = "videoUrl";
    public static final String EXTRA_EXCLUSIVE_AGENT_EMAIL = "EXTRA_EXCLUSIVE_AGENT_EMAIL";
    public static final String EXTRA_SUBORG_ID_KEY = "EXTRA_SUBORG_ID_KEY";
    public static final String EXTRA_CHAT_TITLE_KEY = "EXTRA_CHAT_TITLE_KEY";
    public static final String EXTRA_LEAVE_MSG_TYPE = "EXTRA_LEAVE_MSG_TYPE";
    public static final String EXTRA_WEBVIEW_URL = "EXTRA_WEBVIEW_URL";
    public static final String EXTRA_MSG_BOX_KEY = "EXTRA_MSG_BOX_KEY";
    public static final String EXTRA_SKILLS_ID = "EXTRA_SKILLS_ID";
    public static final String EXTRA_CHANNEL_NO = "EXTRA_CHANNEL_NO";
    public static final String EXTRA_CHAT_EXTEND_DATE = "EXTRA_CHAT_EXTEND_DATE";
    public static final String EXTRA_CHAT_KEY = "EXTRA_CHAT_KEY";
    public static final String EXTRA_CHAT_TYPE = "EXTRA_CHAT_TYPE";

    public static final String EXTRA_MESSAGE_BOX = "messageBox";

    public static final String EXTRA_GET_LOCATION = "EXTRA_GET_LOCATION";


    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String HTML = "html";

    /** 缓存账号信息的文件路径 */
    public final static String CONFIG = "mcs_config";
    /** 缓存账号信息的有效性值 */
    public final static String SP_LOGIN_FLAG = "hasAccount";
    /** 缓存短token的有效性值 */
    public final static String SP_SHORT_TOKEN_FLAG = "hasShortToken";
    /** 缓存短token的key */
    public final static String SP_SHORT_TOKEN = "mcs_short_token";
/** 缓存是否有常见问题的value*/
    public final static String SP_HAS_COMMON_QUESTION = "isHasCommonQuestion";

    public static final String FILE_TYPE_GIF = ".gif";
    public static final String FILE_TYPE_MP4 = ".mp4";
    /**
     * Unlike its neighbours, this one string lists six extensions joined by commas, and one comma
     * is followed by a space, so comparing a single extension to the whole string with equals will
     * not match.
     */
    public static final String FILE_TYPE_MUSIC = ".mp3,.aac, .wav,.dts,.ra,.wv";
    public static final String FILE_TYPE_PDF = ".pdf";
    public static final String FILE_TYPE_DOC = ".doc";
    public static final String FILE_TYPE_DOCX = ".docx";
    public static final String FILE_TYPE_PPT = ".ppt";
    public static final String FILE_TYPE_PPTX = ".pptx";
    public static final String FILE_TYPE_XLS = ".xls";
    public static final String FILE_TYPE_XLSX = ".xlsx";
    public static final String FILE_TYPE_TXT = ".txt";

    /**
     * Attribute key strings; changing a value breaks any stored or sent data that still uses the
     * old text.
     */
    public static final String JX_ATTR_TYPE_CANCEL_WAIT = "jxui_attr_cancel_wait";
    public static final String JX_ATTR_TYPE = "jxui_attr_type";

    /** SharedPreferences本地存储文件 */
    public static final String JX_SP_NAME = "JXUI_SP";
    /**
     * Keys for account fields kept in local storage; renaming a value leaves entries saved under
     * the old key unreachable.
     */
    public static final String SP_USERNAMAE = "mcs_username";
    public static final String SP_PASSWORD = "mcs_password";
    public static final String SP_CID = "mcs_cid";
}
