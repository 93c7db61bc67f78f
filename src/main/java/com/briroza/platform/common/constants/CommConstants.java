package com.briroza.platform.common.constants;

import android.os.Environment;

import com.briroza.platform.common.entities.LoginInfo;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.view.tree.Node;

import java.util.List;

/**
 * Shared state, local paths and server URLs. All URLs are built by initUrls() from one server
 * address, the saved "ip".
 */
public class CommConstants {

    // Runtime state
    public static boolean IS_RUNNING = false;
    public static boolean IS_LOGIN_EOP_SERVER = false;
    public static boolean isGestureOK = false;
    public static LoginInfo loginConfig;
    public static String productName;
    public static String companyName;
    public static String companyLogo;
    public static List<Node> allNodes;

    // SharedPreferences key
    public static final String IGNORE_CHECK_VERSION_CODE = "ignoreCheckVersionCode";

    // Local paths (directories other than SD_CARD end with "/")
    public static final String SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EOP";
    public static final String SD_CARD_IMPICTURES = SD_CARD + "/impictures/";
    public static final String SD_DOWNLOAD = SD_CARD + "/download/";
    public static final String SD_DATA_PIC = SD_CARD + "/data/pic/";
    public static final String SD_DATA_VIDEO = SD_CARD + "/data/video/";
    public static final String IMAGE_FILE_LOCATION = SD_CARD + "/temp.jpg";

    // Bases that callers extend with their own paths
    public static String URL_DOWN;
    public static String URL_EOP_API;
    public static String URL_EOP_IM;
    public static String URL_STUDIO;
    public static String HTTP_API_URL;
    public static String CHANNEL_PORTAL;
    public static String DOC_WEB_URL;
    public static String URL_DOC_LIST;
    public static String URL_OA_API;
    public static String URL_OA_PORTAL;

    // Start-up: company info, splash media, token check
    public static String URL_EOP_COMPANY;
    public static String URL_LOADING_MSG;
    public static String URL_CHECK_TOKEN;

    // Login
    public static String URL_LOGIN_VERIFY;
    public static String URL_SUSSESS_LOGIN;

    // Password, SMS codes and avatar (%s = String.format arguments)
    public static String URL_UPDATE_PASSWORD;
    public static String URL_FORGETPWD_SMS_CODE;
    public static String URL_RESETPWD_SMS_CODE;
    public static String URL_GET_SMS_CODE;
    public static String URL_VERIFICATION_SMS_CODE;
    public static String URL_CHOOSE_AVATARN;

    // File upload
    public static String URL_UPLOAD;

    // Org sync
    public static String URL_DELTA_ORG_LIST;
    public static String URL_FULL_ORG_LIST;

    // Chat records around a message (callers append "?...")
    public static String URL_CHAT_NEAR_SEARCH;
    public static String URL_GROUP_CHAT_NEAR_SEARCH;

    // Activities
    public static String URL_ACTIVITY_LIST;
    public static String URL_ACTIVITY_HAS_CREATE_AUTH;
    public static String URL_ACTIVITY_JOINED_USER;
    public static String UPDATE_MAC_ADDRESS;
    public static String URL_ACTIVITY_SIGN_IN_WIFI;
    public static String URL_ACTIVITY_SIGN_IN_NORMAL;
    public static String URL_ACTIVITY_SIGN_IN_QRCODE;
    public static String URL_ACTIVITY_DELETE_DRAFT;
    public static String URL_ACTIVITY_CANCEL;
    public static String URL_ACTIVITY_RETRIVE_ACTIVITY;
    public static String URL_ACTIVITY_RETRIVE;
    public static String URL_ACTIVITY_JOIN;
    public static String URL_ACTIVITY_UN_JOIN;
    public static String URL_ACTIVITY_SAVE;
    public static String URL_ACTIVITY_SUBMIT;

    static {
        initUrls();
    }

    /**
     * Builds every URL from the saved "ip" ("host:port" or "http://host:port"). Call again after
     * "ip" changes.
     */
    public static void initUrls() {
        String base = MFSPHelper.getString("ip");
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "http://" + base;
        }

        // Bases that callers extend with their own paths
        URL_DOWN = base + "/eop/files/";
        URL_EOP_API = base + "/eop/api/";
        URL_EOP_IM = base + "/eop/";
        URL_STUDIO = base + "/eop/studio/";
        HTTP_API_URL = base + "/eop";
        CHANNEL_PORTAL = base + "/portal";
        DOC_WEB_URL = base + "/portal/doc/view";
        URL_DOC_LIST = base + "/portal/doc/list";
        URL_OA_API = base + "/oa-api";
        URL_OA_PORTAL = base + "/portal-oa";

        // Start-up: company info, splash media, token check
        URL_EOP_COMPANY = base + "/eop/app/company";
        URL_LOADING_MSG = base + "/eop/app/loading";
        URL_CHECK_TOKEN = base + "/eop/login/checkToken";

        // Login
        URL_LOGIN_VERIFY = base + "/eop/login/verify";
        URL_SUSSESS_LOGIN = base + "/eop/login/success";

        // Password, SMS codes and avatar
        URL_UPDATE_PASSWORD = base + "/eop/user/updatePwd/%s/%s/%s";
        URL_FORGETPWD_SMS_CODE = base + "/eop/user/forgetPwdSms/%s";
        URL_RESETPWD_SMS_CODE = base + "/eop/user/resetPwd";
        URL_GET_SMS_CODE = base + "/eop/sms/send/%s";
        URL_VERIFICATION_SMS_CODE = base + "/eop/sms/verify/%s/%s";
        URL_CHOOSE_AVATARN = base + "/eop/user/avatar/%s/%s";

        // File upload
        URL_UPLOAD = base + "/eop/upload";

        // Org sync (the delta sync time is appended directly)
        URL_DELTA_ORG_LIST = base + "/eop/org/delta/";
        URL_FULL_ORG_LIST = base + "/eop/org/full";

        // Chat records around a message
        URL_CHAT_NEAR_SEARCH = base + "/eop/im/chatLog/getNearChatLogs";
        URL_GROUP_CHAT_NEAR_SEARCH = base + "/eop/im/groupChatLog/getNearGroupChatLogs";

        // Activities
        URL_ACTIVITY_LIST = base + "/eop/activity/list";
        URL_ACTIVITY_HAS_CREATE_AUTH = base + "/eop/activity/hasCreateAuth";
        URL_ACTIVITY_JOINED_USER = base + "/eop/activity/joinedUsers";
        UPDATE_MAC_ADDRESS = base + "/eop/activity/updateMacAddress";
        URL_ACTIVITY_SIGN_IN_WIFI = base + "/eop/activity/signInWifi";
        URL_ACTIVITY_SIGN_IN_NORMAL = base + "/eop/activity/signIn";
        URL_ACTIVITY_SIGN_IN_QRCODE = base + "/eop/activity/signInCode";
        URL_ACTIVITY_DELETE_DRAFT = base + "/eop/activity/deleteDraft";
        URL_ACTIVITY_CANCEL = base + "/eop/activity/cancel";
        URL_ACTIVITY_RETRIVE_ACTIVITY = base + "/eop/activity/detail";
        URL_ACTIVITY_RETRIVE = base + "/eop/activity/get";
        URL_ACTIVITY_JOIN = base + "/eop/activity/join";
        URL_ACTIVITY_UN_JOIN = base + "/eop/activity/unJoin";
        URL_ACTIVITY_SAVE = base + "/eop/activity/save";
        URL_ACTIVITY_SUBMIT = base + "/eop/activity/submit";
    }
}
