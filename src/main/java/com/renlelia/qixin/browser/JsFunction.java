/*
 * Holds the names shared between the page's JavaScript and JeWebView: the bridge handler names the
 * page calls, the keys expected in each JSON payload, and a few fixed payload values. JeWebView
 * registers its handlers under exactly these strings, so any rename must be made on the page side
 * as well, or calls stop matching.
 */
package com.renlelia.qixin.browser;

public class JsFunction {
    /**
     * js function
     */
    public static final String MAKE_CALL = "makeCallToNumber";
    public static final String SEND_SMS = "sendSmsToNumber";
    public static final String OPEN_CAMERA= "openCamera";
    public static final String OPEN_ALBUM = "openAlbum";
    public static final String OPEN_VIDEO = "openVideo";
    public static final String EXIT_WEBAPP = "exitWebApp";
    public static final String SHOW_BAR = "showBar";
    public static final String SET_BAR_COLOR = "setBarColor";
    public static final String SET_WEB_TITLE = "setWebTitle";
    public static final String MAIN_BAR = "mainbar";
    public static final String MAIN_BAR_RE = "mainbarRe";
    public static final String OPEN_CONTACT = "openContact";
    public static final String OPEN_CONTACT_ITEM = "openContactItem";
    public static final String OPEN_DATE = "openDate";

    /**
     * parameter key
     */
    public static final String PARAM_CALL_NUMBER = "callNumber";
    public static final String PARAM_SMS_BODY = "body";
    public static final String PARAM_FLAG = "flag";
    public static final String PARAM_COLOR = "color";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_TENEMENT_ID = "tenementId";
    public static final String PARAM_USER = "user";
    /**
     * PARAM_PICK_YTPE and PARAM_DATE_TYPE share the key "type"; which meaning applies depends on
     * the action the payload was sent with.
     */
    public static final String PARAM_PICK_YTPE = "type";
    public static final String PARAM_CONTACT_ID = "id";
    public static final String PARAM_FORMAT = "format";
    public static final String PARAM_DATE_TYPE = "type";
    public static final String PARAM_DATE_DEFAULT = "default";

    /**
     * parameter values
     */
    public static final String VALUE_SINGLE = "single";

    public static final String VALUE_DATE = "date";
    public static final String VALUE_TIME = "time";
    public static final String VALUE_DATE_TIME = "dateTime";

}
