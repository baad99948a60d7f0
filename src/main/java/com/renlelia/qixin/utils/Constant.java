/*
 * Gathers the app's shared constants into one class with no logic of its own. It holds storage and
 * extra keys as strings, numeric codes for modes, events, statuses and results, length and count
 * limits, server configuration key names, and message templates. Two ordered lookup maps are
 * filled by the static block when the class is first initialized. Most int fields are compile-time
 * constants, so a change to them needs every user recompiled. The fields that are not final can be
 * reassigned by any code at runtime, and that change is then seen everywhere.
 */
package com.renlelia.qixin.utils;

import com.renlelia.qixin.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Every member is static except INTERVAL_TIME and the inner ServerAddr class. Callers therefore
 * read values as Constant.NAME and never need to create an instance.
 */
public class Constant
{

	/**
	 * -1 lies outside the non-negative range that ids usually take, so it can be stored in an int
	 * account id to mean no account without colliding with a real one.
	 */
	public static final int INVALID_ACC_ID = -1;

	/**
	 * Shares one numbering with INCALL_ACTIVITY (1), CONF_ACTIVITY (2) and FROM_CONF_CALL (4)
	 * below, which together identify screens. Keep new screen codes distinct from these four
	 * values.
	 */
	public static final int MAIN_ACTIVITY = 0;

	// 起机方式
	public static final String START_MODE = "start_mode";

	// 正常
	public static final int START_NORMAL_MODE = 12;

	// 开机自启动
	public static final int START_BOOT_MODE = 22;

	// SP常量
	public static final String IS_FIRSTUSE = "isFirstUse";

	public static final String FIRST_FETCH = "first_fecth";

	public static final String LAST_LOGIN_TIME = "last_login_time";

	public static final String TIME_OFFSET = "time_offset";

	public static final String USERNAME = "username";

	public static final String PASSWORD = "password";

	public static final String IS_LOGOUT = "is_logout";

	public static final String IS_STAY_AT_LOGIN = "is_stay_at_login";

	public static final String LOGIN_IP = "login_ip";

	// 登录失败次数
	public static final String LOGINFAILTIMES = "login_fail_times";

	/**
	 * This int is the limit, while LOGINFAILTIMES above is only the key string under which the
	 * count is kept. The two are unrelated in type and must not be mixed up.
	 */
	public static final int LOGIN_FAIL_TIMES = 5;// 登陆失败次数上限

	// 账号是否已删除
	public static final String IS_ACC_DELETED = "is_acc_deleted";

	// 账号是否已绑定
	public static final String IS_ACC_BINDED = "is_acc_binded";

	/**
	 * The three role strings are distinct wire values. ROLE_NORMAL, however, equals several other
	 * "normal" constants in this class.
	 */
	public static final String ROLE_ADMI = "tenementAdmin";

	/**
	 * Has the same text as STATUS_NORMAL, MESSAGE_NORMAL and VCARD_CATEGORY_NORMAL, so
	 * String.equals cannot tell which of these constants produced a given value. Only the field
	 * being compared against gives it meaning.
	 */
	public static final String ROLE_NORMAL = "normal";

	public static final String ROLE_SUPERADMIN = "tenementSuperAdmin";

	public static final String ORG_VERSION = "org_version";

	public static final String ORG_SRV_VERSION = "org_srv_version";

	public static final String ORG_NO_AVAILABLE_VER = "no_available_version";

	public static final String ORG_DIGEST = "org_digest";

	public static final String STATUS_NORMAL = "normal";

	public static final String STATUS_LOCKED = "lock";

	/**
	 * Equal to TENEMENT_STATUS_INACTIVE further down. A user status and a tenant status therefore
	 * compare as equal strings.
	 */
	public static final String STATUS_INACTIVE = "inactive";

	public static final String STATUS_DIMISSION = "dimission";

	// 状态刷新间隔
	public static final int STATUS_REFRESH_INTERVAL = 120000;

	// 解析是否完成
	public static final String ISRESOLVECOMPELETED = "isresolvecompeleted";

	public static final String ORG_MEMBER_STATUS_INVTING = "inviting";

	public static final String ORG_MEMBER_STATUS_JOINED = "joined";

	public static final String ORG_MEMBER_STATUS_REFUSED = "refused";

	public static final String SYSCONTACT_VERSION = "syscontact_version";

	public static final String TOPCONTACT_VERSION = "topcontact_version";

	public static final String DOMAIN = "domain";

	public static final String LAST_REV_NOTICATION_STAMP = "last_rev_notication";

	public static final String LAST_REV_PACKET_STAMP = "last_rev_packet_stamp";

	public static final String LAST_REV_OFFFILE_STAMP = "last_rev_offfile_stamp";

	public static final String COMPANY_NAME = "company_name";

	public static final String IN_IP = "in_ip";

	public static final String OUT_IP = "out_ip";

	public static final String WEBVIEW_ACTION = "action";

	/**
	 * SHOW_ALL (1) and SHOW_DATA (2) are the int values meant for the extra named by
	 * WEBVIEW_ACTION just above.
	 */
	public static final int WEBVIEW_ACTION_SHOW_ALL = 1;

	public static final int WEBVIEW_ACTION_SHOW_DATA = 2;

	/**
	 * These strings name message kinds as text. TEXT_NORMAL, TEXT_PUSH and TEXT_BROADCAST below
	 * give the matching int codes 0, 1 and 2, so converting between the two forms means mapping
	 * one set onto the other by hand.
	 */
	public static final String MESSAGE_NORMAL = "normal";

	public static final String MESSAGE_PUSH = "push";

	public static final String MESSAGE_BROADCAST = "broadcast";

	public static final String MESSAGE_HTML = "html";

	// 文本消息类型
	public static final int TEXT_NORMAL = 0;

	public static final int TEXT_PUSH = 1;

	public static final int TEXT_BROADCAST = 2;

	// 是否需要更新
	public static final String NEED_UPDATE = "need_update";

	public static final String WELCOME_NEW_INTENT = "welcome_new_intent";

	public static final String MAIN_NEW_INTENT = "main_new_intent";

	public static final String LOCAL_DB_STATUS = "local_DB_status";

	/**
	 * A message or request code that is separate from the ORG_UPDATE_RET_* results that follow.
	 * Its value of 250 keeps it apart from those small result numbers.
	 */
	public static final int ORG_UPDATE = 250;

	/**
	 * The update results form a three-way scale: -1 for failure, 0 when nothing is new and 1 for
	 * success. A caller can test the sign to separate failure from the other two outcomes.
	 */
	public static final int ORG_UPDATE_RET_FAILED = -1;

	public static final int ORG_UPDATE_RET_NO_NEW = 0;

	public static final int ORG_UPDATE_RET_SUCCESS = 1;

	/**
	 * The load progress steps climb from 0 to 3, from start through downloaded and decompressed to
	 * success. Every failure code below is negative, so any value below zero means the load
	 * stopped.
	 */
	public static final int ORG_LOAD_START = 0;

	public static final int ORG_LOAD_DOWNLOADED = 1;

	public static final int ORG_LOAD_DECOMPRESSED = 2;

	public static final int ORG_LOAD_SUCC = 3;

	/**
	 * The failures count down from -1 to -5 and then jump to -10 for the unknown catch-all. A new
	 * specific error can therefore take -6 through -9 without clashing.
	 */
	public static final int ORG_LOAD_IQ_TIMEOUT = -1;

	public static final int ORG_LOAD_MALFORMED_URL = -2;

	public static final int ORG_LOAD_SOCKET_TIMEOUT = -3;

	public static final int ORG_LOAD_IO_EXCEPTION = -4;

	public static final int ORG_LOAD_SHA_DIFF = -5;

	public static final int ORG_LOAD_UNKNOWN_ERROR = -10;

	/**
	 * A prefix that ends in an underscore, intended to have more text appended to it.
	 */
	public static final String ORGANALY_TAG = "OrgAnaly_";

	public static final String SBC_SERVER = "sbc_server";

	public static final String XMPP_USER = "xmpp_user";

	public static final String XMPP_PORT = "xmpp_port";

	public static final String SBC_IP = "sbc_ip";

	public static final String SBC_PORT = "sbc_port";

	// 是否需要显示会话提示
	public static final String NEED_SESSION_TIP = "need_session_tip";

	public static final String NEED_PHONE_TIP = "need_phone_tip";

	public static final String NEED_WIZARD = "need_wizard";

	public static final String SUPER_ADMIN = "super_admin";

	public static final String PWD_BEEN_MODIFY = "pwd_been_modify";

	public static final String PWD_CHECK_RESULT = "pwd_check_result";

	// 最大上传文件大小
	public static final String SP_IMAGE_MAXUPLOADFILE = "plugin.eim.virtualFS.image.maxUploadFileSize";

	/**
	 * These SP_ keys are dotted configuration property names rather than the short snake_case keys
	 * used above. They have to match the names exactly as they arrive.
	 */
	public static final String SP_TEMP_MAXUPLOADFILE = "plugin.eim.virtualFS.temp.maxUploadFileSize";

	public static final String SP_OFFLINE_MAXUPLOADFILE = "plugin.eim.virtualFS.offline.maxUploadFileSize";

	public static final String SP_CHATROOMSHARED_MAXUPLOADFILE = "plugin.eim.virtualFS.chatRoomShared.maxUploadFileSize";

	public static final String SP_CLIENT_SECRETKEY = "client.secretKey";

	// 下载提示文件大小
	public static final String SP_WIFI_NOTICE_FILESIZE = "client.eim.virtualFS.mobile.wifiNoticeFileSize";

	public static final String SP_CLIENT_OAUTH_USERIDENTIFY = "client.oauth.userIdentify";

	public static final String OUTLINE_PHONE_ID = "outline_phone_id";

	public static final String IS_CONFLICT = "is_conflict";

	public static final String LAST_CONF_TIME = "last_conf_time";

	// 消息方向
	public static int RECV_MESSAGE = 0;

	/**
	 * RECV, SEND and SYN (0, 1, 2) and the MODE fields below are declared without final. Because
	 * of that they are not compile-time constants and cannot serve as switch case labels, and any
	 * code can reassign them.
	 */
	public static int SEND_MESSAGE = 1;

	public static int SYN_MESSAGE = 2;

	// 转让管理员操作
	public static int TRANSFER_MODE = 4;

	// 删除操作
	public static int DELETE_MODE = 1;

	// 查看操作
	public static int VIEW_MODE = 2;

	// 提醒操作
	public static int REMIND_MODE = 3;

	/**
	 * These four strings are XMPP stanza error condition names. A response's error condition is
	 * compared against them as plain strings.
	 */
	public static final String XMPP_ERROR_CODE_NOT_FOUND = "item-not-found";

	public static final String XMPP_ERROR_CODE_POLICY = "policy-violation";

	public static final String XMPP_ERROR_CODE_NOT_ALLOWED = "not-allowed";

	public static final String XMPP_ERROR_CODE_FORBIDDEN = "forbidden";

	// 修改密码返回 Handler状态码
	public static final int MODIFY_PSWD_SUCC = 100;

	/**
	 * The upload kinds are numbered consecutively, crash 0, log 1, database 2, QoS 3 and contacts
	 * 4, so a new kind would take 5.
	 */
	public static final int POST_CRASH_FILE = 0;

	public static final int POST_LOG_FILE = 1;

	public static final int POST_DATABASE_FILE = 2;

	// 上传Qos统计文件
	public static final int POST_VOIP_QOS_FILE = 3;

	// 上传联系人文件

	public static final int POST_CONTACTS_FILE = 4;

	// 文件传输类型

	public static final int TRAN_TMP_FILE = 11;

	/**
	 * The transfer types are multiples of 11 (11, 22, 33, 44, 55) and are not declared in numeric
	 * order. AVATAR is 44 even though it comes after SESSION at 55.
	 */
	public static final int TRAN_OFFLINE_FILE = 22;

	public static final int TRAN_SHARED_FILE = 33;

	public static final int TRAN_SESSION_FILE = 55;

	public static final int TRAN_AVATAR_FILE = 44;

	// 消息类型
	public static final String NEWS_MESSAGE = "News";

	/**
	 * These message type strings are case-sensitive words such as "Text" and "NonText". A
	 * comparison has to use the same capitalization.
	 */
	public static final String SYSTEM_MESSAGE = "System";

	public static final String NON_TEXT_MESSAGE = "NonText";

	public static final String TEXT_MESSAGE = "Text";

	public static final String RESOURCE_LIMITED = "ResourceLimited";

	public static final String POLICY_VIOLATION_TEXT = "PolicyViolationText";

	public static final String OFFLINE_FILE_MESSAGE = "OfflineFile";

	// 电话类型
	public static final String MOBILE_TYPE = "mobile";

	public static final String PAGER_TYPE = "pager";

	public static final String OTHER_TYPE = "other";

	/**
	 * Uses the same -1 sentinel as INVALID_ACC_ID, for call ids.
	 */
	public static final int INVALID_CALL_ID = -1;

	/**
	 * 300 * 1000 evaluates to 300000. Because the field is private and not static, it exists
	 * separately on each Constant object and only code inside this class can reach it.
	 */
	private int INTERVAL_TIME = 300 * 1000;

	// 心跳间隔
	public static int keepAliveIntervalNormal = 120000;

	/**
	 * keepAliveIntervalNormal is 120000 and the conference value is 3000, 40 times smaller. Both
	 * are mutable statics, so the active interval can be changed at runtime.
	 */
	public static int keepAliveIntervalInConf = 3000;

	// 输入框限制

	public static final int MAX_NAME_LENGTH_16 = 16;

	public static final int MAX_NAME_LENGTH_20 = 20;

	/**
	 * NUMBER_LENGTH_LIMIT on the next line also equals 24, but it is a separate constant. Changing
	 * one leaves the other as it is.
	 */
	public static final int MAX_NAME_LENGTH_24 = 24;

	public static final int NUMBER_LENGTH_LIMIT = 24;

	public static final int MAX_NAME_LENGTH_64 = 64;

	public static final int MAX_NAME_LENGTH_32 = 32;

	/**
	 * A description length cap of 100, set apart from the name limits of 16 to 64 above.
	 */
	public static final int MAX_CHATROOM_DESC_LENGTH_EN = 100;

	// 公共帐号
	public static final int PUBLIC_ACCOUNT_LIST = 1;

	/**
	 * PUBLIC_ACCOUNT_LIST (1) and PUBLIC_ACCOUNT (2) are two distinct codes within the public
	 * account set.
	 */
	public static final int PUBLIC_ACCOUNT = 2;

	// Call消息

	public static final String CALL_NUMBER = "call_num";

	public static final String CALL_NAME = "call_name";

	public static final String GSM_NUMBER = "gsm_num";

	public static final String IP_NUMBER = "ip_num";

	public static final String CALL_JID = "call_jid";

	public static final String CALL_TYPE = "call_type";
	
	public static final String CALL_PREFIX = "call_prefix";

	public static final int TYPE_CALL_ALL = 301;

	/**
	 * Worked out from the base: TYPE_CALL_ALL + 1 = 302. OUT is 303 and MISS is 304, so changing
	 * TYPE_CALL_ALL shifts all four together.
	 */
	public static final int TYPE_CALL_ANSWER = TYPE_CALL_ALL + 1;

	public static final int TYPE_CALL_OUT = TYPE_CALL_ALL + 2;

	/**
	 * 301 + 3 = 304, which is the same as HANGUP_CONF_SUCCESS. TYPE_CALL_ALL (301) likewise equals
	 * NOTIFY_CONF_CALL, so call types and conference notifications cannot share one switch.
	 */
	public static final int TYPE_CALL_MISS = TYPE_CALL_ALL + 3;
	
	public static final String CALL_PREFIXNUM = "call_prefixnum";

	// Service
	public static final String COMPONENT_PACKAGE_NAME = "com.renlelia.qixin";

	/**
	 * Resolves to "com.renlelia.qixin.CoreService", and changing COMPONENT_PACKAGE_NAME changes it
	 * too.
	 */
	public static final String COMPONENT_CORESERVICE = COMPONENT_PACKAGE_NAME + ".CoreService";

	// ContentProvider授权
	public static final String AVATARPROVIDER_AUTHORIY = "com.renlelia.qixin.providers.avatarprovider";

	/**
	 * Like the authority on the line above, this spells out the package prefix literally instead
	 * of building on COMPONENT_PACKAGE_NAME. Renaming the package does not change either
	 * authority.
	 */
	public static final String USERDATAPROVIDER_AUTHORIY = "com.renlelia.qixin.providers.userdataprovider";

	// 头像来源
	public static final int AVATAR_TAKE_PHOTO = 0;

	public static final int AVATAR_TAKE_IMAGE = 1;

	// 显示名称
	public static final String SHOWNAME = "showname";

	// 注册后是否显示推荐页
	public static final String SHOWRECOMMEND_AFTERREGISTER = "showrecommend_afterregister";

	// 拨号动作
	public static final String MAKE_CALL_ACTION = "make_call_action";

	// 接听动作
	public static final String ANSWER_CALL_ACTION = "answer_call_action";

	// SIP服务器
	public static final String SIP_SERVER = "sip_server";

	// SIP登录账号
	public static final String SIP_ACCOUNT = "sip_account";

	// SIP登录密码
	public static final String SIP_PASSWORD = "sip_password";

	public static final String SIP_CODE = "sip_code";

	// 认证账号
	public static final String AUTH_ACCOUNT = "auth_account";

	// 是否启用语音网关
	public static final String ISVOICEGATAWAY_ENABLED = "isvoicegataway_enabled";

	public static final String DATABASE_UPGRADE = "database_upgrade";

	/**
	 * The subscription kinds use multiples of 11, with CONTACT 11, CHATROOM 22 and TOPCONTACT 33.
	 * They are not declared in numeric order.
	 */
	public static final int SUB_CONTACT = 11;

	public static final int SUB_TOPCONTACT = 33;

	public static final int SUB_CHATROOM = 22;

	public static final String SIP_TXLEVEL = "sip_txlevel";

	public static final String SIP_RXLEVEL = "sip_rxlevel";

	// 历史详单通话号码
	public static final String DETAILS_NUM = "details_num";

	// 常用联系人类型

	public static final int TOPCONTACT_TYPE_CONTACT = 0;

	/**
	 * The top-contact types run from 0 to 3 in declaration order, starting with
	 * TOPCONTACT_TYPE_CONTACT at 0.
	 */
	public static final int TOPCONTACT_TYPE_CHATROOM = 1;

	public static final int TOPCONTACT_TYPE_PUBLIC = 2;

	public static final int TOPCONTACT_TYPE_AXIN = 3;

	// 查询常用联系人
	public static final int QUERY_TOPCONTACTS = 111;

	/**
	 * QUERY_TOPCONTACTS is 111 and this one is 222. They stay clear of ADD_TOPCONTACTS (11) and
	 * DELETE_TOPCONTACTS (22) below.
	 */
	public static final int QUERY_TOPCONTACTS_VERSION = 222;

	// 增加联系人，删除联系人
	public static final int ADD_TOPCONTACTS = 11;

	/**
	 * The values 11 and 22 are also used by SUB_CONTACT and SUB_CHATROOM, so they have meaning
	 * only together with the operation code set they belong to.
	 */
	public static final int DELETE_TOPCONTACTS = 22;

	// WiFi协议
	public static final String WIFI_PROCOTOL = "wifi_procotol";

	// 用户的状态消息
	public static final String STATUS_TEXT = "status_text";

	public static final String WIFI_SSID = "wifi_ssid";

	public static final String VCARD_TIME = "vcard_time";

	public static final String DATABASE_NAME = "database_name";

	// 是否需要保存到本地联系人
	public static final String NEED_SAVELOCALCONTACT = "need_savelocalcontact";

	// 联系人信息项
	// SIP账号
	public static final int VCARD_SIP_ACCOUNT = 0;

	// 工作号码
	public static final int VCARD_WORK_CELL = 1;

	// 工作短号
	public static final int VCARD_MOBILE_SHORT = 2;

	// 工作电话
	public static final int VCARD_WORK_VOICE = 3;

	// 工作传真
	public static final int VCARD_WORK_FAX = 4;

	// 住宅手机
	public static final int VCARD_HOME_CELL = 5;

	// 住宅电话
	public static final int VCARD_HOME_VOICE = 6;

	// 工作寻呼
	public static final int VCARD_WORK_PAGER = 7;

	// 固定号码
	public static final int VCARD_TELEPHONE = 8;

	// 工号
	public static final int VCARD_JOB_NUMBER = 9;

	// 工作邮箱
	public static final int VCARD_WORK_EMAIL = 10;

	// 住宅邮箱
	public static final int VCARD_HOME_EMAIL = 11;

	// 英文名
	public static final int VCARD_EN_NAME = 12;

	// 备注
	public static final int VCARD_NOTE = 13;

	// 扩展属性
	public static final int VCARD_EXTATTR = 14;

	/**
	 * A LinkedHashMap keeps its entries in insertion order, so iterating yields the keys in the
	 * order the static block puts them. The map is public and mutable, so any code that adds to it
	 * changes that shared content.
	 */
	public static final LinkedHashMap<Integer, Integer> VCARD_ITEM_TYPES = new LinkedHashMap<Integer, Integer>();

	// 来电快捷回复菜单项与文案
	public static final LinkedHashMap<Integer, Integer> CALL_MSG_ITEM_TYPES = new LinkedHashMap<Integer, Integer>();

	/**
	 * Static initializers run in textual order, so this block must stay below both map
	 * declarations. Otherwise the maps would still be null when put is called. It runs once, when
	 * the class is first initialized.
	 */
	static
	{
		// Only four of the fifteen VCARD_* item codes get an entry. A lookup for any other code,
		// for example VCARD_WORK_EMAIL (10), returns null.
		VCARD_ITEM_TYPES.put(VCARD_WORK_VOICE, R.string.mycard_voice);
		// Maps to the same string resource as VCARD_WORK_VOICE. Two keys therefore show the same
		// label.
		VCARD_ITEM_TYPES.put(VCARD_HOME_VOICE, R.string.mycard_voice);
		VCARD_ITEM_TYPES.put(VCARD_EN_NAME, R.string.constant_home_en_name);
		VCARD_ITEM_TYPES.put(VCARD_NOTE, R.string.constant_home_note);
		// Keys here are menu item ids, not VCARD codes, and the values are string resources.
		// Iteration yields later, night, right_now and what, in that order.
		CALL_MSG_ITEM_TYPES.put(R.id.menu_message_later, R.string.call_message_later);
		CALL_MSG_ITEM_TYPES.put(R.id.menu_message_night, R.string.call_message_night);
		CALL_MSG_ITEM_TYPES.put(R.id.menu_message_right_now, R.string.call_message_right_now);
		CALL_MSG_ITEM_TYPES.put(R.id.menu_message_what, R.string.call_message_what);
	}

	/**
	 * The category values are case-sensitive. "callNum" uses camelCase while the others are all
	 * lowercase.
	 */
	public static final String VCARD_CATEGORY_NORMAL = "normal";

	public static final String VCARD_CATEGORY_EMAIL = "email";

	public static final String VCARD_CATEGORY_CALLNUM = "callNum";

	public static final String VCARD_CATEGORY_URL = "url";

	public static final String VCARD_VERSION_FULL = "version";

	/**
	 * "version" and "mainVersion" are separate keys, one for the full version and one for the main
	 * version.
	 */
	public static final String VCARD_VERSION_MAIN = "mainVersion";

	// 外线号码前缀
	public static final String PREFIX_OUT_PHONE = "OutPhone_";

	// 是否退出应用
	public static final String IS_EXIT = "is_exit";

	// 是否超级管理员
	public static final String IS_SUPER_ADMIN = "is_super_admin";

	// 会议ID
	public static final String CONFID = "confSerial";

	// 主持人
	public static final String CONFCHAIRMAN = "confChairMan";

	// 会议时间
	public static final String CONFERENCE_DATE = "date";

	// 会议码
	public static final String CONFCONDE = "confCode";

	// 会议在线成员
	public static final String CONF_ONLINE_MEMBER = "onLineMember";

	// 会议类型即时
	public static final int CONF_TYPE_MEETING = 0;

	// 会议类型预约
	public static final int CONF_TYPE_APPOINT = 5;

	// 会议状态为未开始
	public static final int CONF_STATUS_NOTSTART = 1;

	// 会议状态为进行中
	public static final int CONF_STATUS_MEETING = 2;

	// 会议状态为已结束
	public static final int CONF_STATUS_END = 3;

	// 会议状态取消
	public static final int CONF_STATUS_CANCEL = 4;

	/**
	 * CONF_ALL_SPEAK and CONF_ALL_MUTE, and the CHANGE pair on the next lines, each encode a
	 * two-way choice as 0 or 1.
	 */
	public static final int CONF_ALL_SPEAK = 0;

	public static final int CONF_ALL_MUTE = 1;

	public static final int CONF_ALL_CHANGE_QIXIN = 0;

	public static final int CONF_ALL_CHANGE_GSM = 1;

	/**
	 * Encodes meeting and appointment as 0 and 1, while CONF_TYPE_MEETING and CONF_TYPE_APPOINT
	 * above use 0 and 5. The same idea uses two encodings, so a value must be checked against the
	 * set it came from.
	 */
	public static final int CONF_STATE_MEETING = 0;

	public static final int CONF_STATE_APPOINT = 1;

	// 会议成员数上限
	public static final int CONF_MEMBERS_COUNT_MAX = 60;

	// 会议电话号码长度上限
	public static final int CONF_PHONE_NUMBER_MAX = 16;

	// 成员显示上限
	public static final int MEMBERS_SHOW_MAX = 15;

	// 会议界面
	public static final int CONF_ACTIVITY = 2;

	// 通话界面
	public static final int INCALL_ACTIVITY = 1;

	// 来自会议呼叫
	public static final int FROM_CONF_CALL = 4;

	public static final String CONFCONTROL_TIPS = "confcontrol_tips";

	// 新功能引导页面
	public static final String NEW_FEATURE_URL = "http://www.app.example/m/guide.html ";

	/**
	 * The pick origins run from 1 to 3, with PICK_FROM_ITEM below as 3.
	 */
	public static final int PICK_FROM_MAIN = 1;

	public static final int PICK_FROM_CONF_OPERATION = 2;

	// 组织架构请求从item点击过来
	public static final int PICK_FROM_ITEM = 3;

	// 输入手机号的用途
	public static final int INPUT_PHONE_TO_LOGIN_OR_REG = 0;

	public static final int INPUT_PHONE_TO_REGISTER = 1;

	public static final int INPUT_PHONE_TO_RESET_PW = 2;

	// 群状态
	// 未变更
	public static final int GROUP_STATUS_NOCHANGE = 0;

	// 新增
	public static final int GROUP_STATUS_ADD = 1;

	// 删除
	public static final int GROUP_STATUS_DELETE = 2;

	// 变更
	public static final int GROUP_STATUS_MODIFY = 3;

	// 已投入通话状态
	public static final int MEMBER_STATUS_CALLING = 3;

	// 等待投入通话状态
	public static final int MEMBER_STATUS_WAIT = 6;

	// 振铃状态
	public static final int MEMBER_STATUS_RING = 2;

	// 离开会议
	public static final int MEMBER_STATUS_LEAVE = 1;

	// 默认状态
	public static final int MEMBER_STATUS_DEFAULT = -1;

	// 被删除
	public static final int MEMBER_STATUS_DELETED = 5;

	/**
	 * MEMBER_STATUS values range from -2 to 6 and skip 4. Both negative codes, -1 for default and
	 * -2 for edited, lie outside the 0 to 6 call progress range.
	 */
	public static final int MEMBER_STATUS_EDITED = -2;

	/**
	 * 0 means not connected, which is distinct from the -1 default status.
	 */
	public static final int MEMBER_STATUS_NOCONNET = 0;

	/**
	 * Opens the 200 to 206 range of conference notifications, which continues at
	 * NOTIFY_CONF_BEGIN_SUCC (201) and the codes below it.
	 */
	public static final int NOTIFY_MEM_STATUS = 200;

	public static final int NOTIFY_CONF_CONNECTION_BREAK = 206;

	/**
	 * Room events use small numbers from 1 to 11, and discussion group events use 100 to 105. The
	 * two ranges do not overlap.
	 */
	public static final int ROOM_MODIFY_EVEN = 1;

	public static final int ROOM_DELETE_EVENT = 4;

	/**
	 * Lies in the discussion group range and equals FRIEND_DOAPPLY_MSG (101). Event channels must
	 * stay separate for these codes to have one meaning.
	 */
	public static final int DISCUSSGROUP_DELETE_EVENT = 101;

	public static final int ROOM_EXIT_EVENT = 5;

	public static final int DISCUSSGROUP_EXIT_EVENT = 102;

	public static final int ROOM_INFO_CHANGE = 6;

	public static final int ROOM_INVITE_USERS = 7;

	public static final int ROOM_REMOVE_USERS = 8;

	public static final int ROOM_SET_PERMISSION = 9;

	public static final int ROOM_SET_NOTICE = 10;

	public static final int ROOM_MODIFY_RIGHT = 11;

	// 讨论组事件
	public static final int DISCUSSGROUP_MODIFY_EVEN = 100;

	/**
	 * The discussion group codes 100 to 105 overlap the FRIEND_* and CHATROOM_* message codes
	 * below.
	 */
	public static final int DISCUSSGROUP_TRANSFORM_TO_ROOM = 103;

	public static final int DISCUSSGROUP_SUBJECT_CHANGE = 104;

	public static final int DISCUSSGROUP_INVITE_USERS = 105;

	// 取消关注
	public static final int FRIEND_CANCEL_MSG = 102;

	// 申请关注
	public static final int FRIEND_APPLY_MSG = 100;

	// 删除关注
	public static final int FRIEND_DELETE_MSG = 108;

	// 接受关注
	public static final int FRIEND_ACCEPT_MSG = 104;

	// 接受关注响应
	public static final int FRIEND_DOACCEPT_MSG = 105;

	// 申请关注响应
	public static final int FRIEND_DOAPPLY_MSG = 101;

	// 取消关注响应
	public static final int FRIEND_DOCANCEL_MSG = 103;

	// 拒绝关注
	public static final int FRIEND_REFUSE_MSG = 106;

	// 删除关注响应
	public static final int FRIEND_DODELETE_MSG = 109;

	// 拒绝关注响应
	public static final int FRIEND_DOREFUSE_MSG = 107;

	/**
	 * FETCH_MSG_INTERVAL_MINTUTE (5) and FETCH_CONF_INTERVAL_MINTUTE (10) are minute spans. The
	 * *_DAY fields are day spans from 3 to 30.
	 */
	public static final int FETCH_MSG_INTERVAL_MINTUTE = 5;

	public static final int FETCH_MSG_ALL_INTERVAL_DAY = 7;

	public static final int FETCH_CONF_INTERVAL_MINTUTE = 10;

	public static final int FETCH_CONF_INTERVAL_DAY = 7;

	public static final int FETCH_MSG_UNREAD_INTERVAL_DAY = 30;

	public static final int FETCH_MSG_COUNT = 300;

	/**
	 * A fetch count of 300 set beside a total of 500 leaves room for 200 more after one full
	 * batch.
	 */
	public static final int FETCH_MSG_TOTAL_COUNT = 500;

	// 未读消息
	public static final int FETCH_MSG_UNREAD = 5;

	public static final int FETCH_MSG_THREE_INTERVAL_DAY = 3;

	// 当前一周
	public static final int FETCH_MSG_WEEK = 2;

	// 获取所有
	public static final int FETCH_MSG_ALL = 1;

	/**
	 * 3650 is ten 365-day years, a day span meant to cover everything.
	 */
	public static final int FETCH_MSG_ALL_DAY = 3650;

	// 当前月
	public static final int FETCH_MSG_MONTH = 3;

	// 其他
	public static final int FETCH_MSG_OTHER = 4;

	/**
	 * FETCH_FILE_ACTIVE (1) and FETCH_FILE_OTHER (2) are two file fetch modes, numbered apart from
	 * the message fetch codes above.
	 */
	public static final int FETCH_FILE_ACTIVE = 1;

	public static final int FETCH_FILE_OTHER = 2;

	// 正常连接模式
	public static final int ALWAYS_CONNECT_MODE = 0;

	// 临时无流量模式
	public static final int DEVICE_CONNECT_MODE = 1;

	public static final String CONF_LOG = "[Conference Log] ";

	/**
	 * The share kinds follow the multiple-of-11 pattern: 11 text, 22 image, 33 file and 44 vcard.
	 */
	public static final int SHARE_TEXT_MSG = 11;

	public static final int SHARE_IMAGE_MSG = 22;

	public static final int SHARE_FILE_MSG = 33;

	public static final int SHARE_VCARD_MSG = 44;

	/**
	 * Wire values for the channel an auth code is sent through. The apply-type strings below say
	 * what the code is for.
	 */
	public static final String AUTHCODE_SEND_CHANNEL_VOICE = "voice";

	public static final String AUTHCODE_SEND_CHANNEL_TEXT = "text";

	public static final String AUTHCODE_APPLY_TYPE_REGISTER = "userRegister";

	public static final String AUTHCODE_APPLY_TYPE_MODIFY = "modifyPwd";

	public static final String AUTHCODE_APPLY_TYPE_BINDPHONE = "bindMobile";

	public static final int AUTHCODE_REGISTER = 0;

	/**
	 * Works out to 0 + 1 = 1, directly after AUTHCODE_REGISTER.
	 */
	public static final int AUTHCODE_RESETPASSWORD = AUTHCODE_REGISTER + 1;

	public static final String LOGIN_MODE = "login_mode";

	public final static String AUTHCODE_APPLY_TYPE_GENERAL = "general";

	public static final String AUTHCODE_SEND_MODE_EMAIL = "byEmail";

	public static final String AUTHCODE_SEND_MODE_PHONE = "byPhone";

	/**
	 * A String.format template with one %s, filled by the recommender's display name.
	 */
	public static final String SHARE_WITH_FRIENDS = "%s向您推荐免费的工作宝：支持企业通讯录、电话会议、即时通信的云模式企业通信工具。链接地址：http://www.app.example 。【工作宝】·【示例公司】";

	/**
	 * A format template with two %s placeholders in order: the inviter's name first, then the
	 * password. Supplying fewer arguments makes String.format throw
	 * MissingFormatArgumentException.
	 */
	public static final String INVITE_PEOPLE_SUCCESS = "%s邀请您加入工作宝。您的登陆信息如下，登陆帐号：您的手机号码，密码：%s。手机客户端下载请点击www.app.example 。【工作宝】·【示例公司】";

	/**
	 * The discussion group cap is 100 members and the room cap on the next line is 1000.
	 */
	public static final int DISCUSS_GROUP_MEMBERS_COUNT_MAX = 100;

	public static final int ROOM_MEMBERS_COUNT_MAX = 1000;

	/**
	 * CHATROOM_*_MSG codes run from 100 to 114, skipping nothing except 113, which is
	 * CHATROOM_TRANSFER_ADMIN_MSG below. Their values do not follow declaration order.
	 */
	public static final int CHATROOM_CREATE_MSG = 100;

	public static final int CHATROOM_UPDATE_MSG = 101;

	public static final int CHATROOM_EXIT_MSG = 103;

	public static final int CHATROOM_DELETE_MSG = 102;

	public static final int CHATROOM_DESC_MSG = 106;

	public static final int CHATROOM_SUBJECT_MSG = 105;

	public static final int CHATROOM_TRANSFORM_MSG = 104;

	public static final int CHATROOM_INVITE_MSG = 107;

	public static final int CHATROOM_REMOVE_MSG = 108;

	public static final int CHATROOM_APPLY_MSG = 109;

	public static final int CHATROOM_GIVEUP_MSG = 110;

	public static final int CHATROOM_REMOVE_USERS_MSG = 111;

	public static final int CHATROOM_CREATE_OWN_MSG = 112;

	public static final int CHATROOM_BECOME_ADMIN_MSG = 114;

	/**
	 * Equals 2, while ROOM_INVITE_USERS above is 7. These are two separate invite codes and are
	 * not interchangeable.
	 */
	public static final int ROOM_INVITE_USERS_EVENT = 2;

	public static final int ROOM_REMOVE_USERS_EVENT = 3;

	/**
	 * The CHATROOM_*_EVENT codes differ from the *_MSG codes for the same action: exit is 102 as
	 * an event but 103 as a message, and delete is 106 against 102.
	 */
	public static final int CHATROOM_CREAT_EVEN = 100;

	public static final int CHATROOM_UPDATE_EVEN = 101;

	public static final int CHATROOM_EXIT_EVENT = 102;

	public static final int CHATROOM_GIVEUP_EVENT = 103;

	public static final int CHATROOM_DELETE_EVENT = 106;

	public static final int CHATROOM_REMOVE_EVENT = 107;

	/**
	 * Conference notifications are split across 200 to 206 and 301 to 306. NOTIFY_CONF_CALL (301)
	 * falls in the second block.
	 */
	public static final int NOTIFY_CONF_BEGIN_SUCC = 201;

	public static final int NOTIFY_CONF_FINISH_SUCC = 302;

	public static final int NOTIFY_CONF_DATABASECHANGE = 303;

	// 会议呼叫
	public static final int NOTIFY_CONF_CALL = 301;

	public static final int NOTIFY_CONF_FAILED = 203;

	public static final int NOTIFY_CONF_FAILED_MEMBERS_NULL = 204;

	public static final int NOTIFY_CONF_NUMBER_NULL = 205;

	public static final int NOTIFY_CONNECTION = 202;

	/**
	 * 304 also equals TYPE_CALL_MISS, so the meaning depends on which set the receiver expects.
	 */
	public static final int HANGUP_CONF_SUCCESS = 304;

	public static final int REJECT_CONF_TIPS = 305;

	public static final int CONF_ERROR_TIPS = 306;

	public static final int ORG_CANCEL = 113;

	/**
	 * Organization codes pair each action with a reply one higher: INVITE is 111 and DOINVITE 112,
	 * CANCEL 113 and DOCANCEL 114, ACCEPT 115 and DOACCEPT 116, REFUSE 117 and DOREFUSE 118.
	 * FRIEND_* follows the same +1 pattern from 100 to 109.
	 */
	public static final int ORG_DOINVITE = 112;

	public static final int ORG_INVITE = 111;

	public static final int ORG_DOCANCEL = 114;

	public static final int ORG_ACCEPT = 115;

	public static final int ORG_DOACCEPT = 116;

	public static final int ORG_REFUSE = 117;

	public static final int ORG_DOREFUSE = 118;

	public static final int ORG_ASADMIN = 119;

	public static final int ORG_LOSEADMIN = 120;

	public static final int ORG_LOCKUSER = 121;

	public static final int ORG_UPDATETENEMENT = 122;

	public static final int ORG_CREATETENEMENT = 123;

	// 租户
	public static final String TENEMENTID = "tenementId";

	/**
	 * TENEMENT_STATUS_ACTIVE and TENEMENT_STATUS_INACTIVE are the string status values. The int
	 * codes from TENEMENT_NOCHANGE onward describe changes instead.
	 */
	public static final String TENEMENT_STATE_CHANGE = "tenement_change";

	public static final String TENEMENT_STATUS_ACTIVE = "active";

	public static final String TENEMENT_STATUS_INACTIVE = "inactive";

	/**
	 * Tenant change codes run from 0 to 6 in declaration order, with 0 meaning no change.
	 */
	public static final int TENEMENT_NOCHANGE = 0;

	public static final int TENEMENT_INVITE = 1;

	public static final int TENEMENT_REMOVE = 2;

	public static final int TENEMENT_CHANGED = 3;

	public static final int TENEMENT_CREATE = 4;

	public static final int TENEMENT_DESTROY = 5;

	public static final int TENEMENT_EXIT = 6;

	/**
	 * MSG_* refresh codes run consecutively from 1 to 12, so a new one would take 13.
	 */
	public static final int MSG_AVAPTAR_UPDATE = 1;

	public static final int MSG_CONTACT_FIELD_REFRESH = 2;

	public static final int MSG_ROOM_REFRESH = 3;

	public static final int MSG_PRESENCE_UPDATE = 4;

	public static final int MSG_AVATAR_BMP_UPDATE = 5;

	public static final int MSG_CHATROOM_REFRESH = 6;

	public static final int MSG_ROOM_NOTICE_REFRESH = 7;

	public static final int MSG_CHATROOM_INFO_REFRESH = 8;

	public static final int MSG_CHATROOM_MEMBER_REFRESH = 9;

	public static final int MSG_CHATROOM_ADMIN_REFRESH = 10;

	public static final int MSG_CHATROOM_EXIT_REFRESH = 11;

	public static final int MSG_CHATROOM_FETCH_REFRESH = 12;

	/**
	 * LOAD_ORG_UPDATE (1) and LOAD_ORG_START (2) are a separate set from ORG_LOAD_START (0) above,
	 * even though the names are close.
	 */
	public static final int LOAD_ORG_UPDATE = 1;

	public static final int LOAD_ORG_START = 2;

	/**
	 * 501 stands above every other event range in this class.
	 */
	public static final int NOT_NEED_FEEDBACK_SOUND = 501;

	// 退出租户
	public static final int CHATROOM_EXIT_TENEMENT_EVENT = 109;

	/**
	 * The exit-tenant event is 109 and the exit-tenant message is 115, following the separate
	 * EVENT and MSG numbering.
	 */
	public static final int CHATROOM_EXIT_TENEMENT = 115;

	// 转让管理员
	public static final int CHATROOM_TRANSFER_ADMIN_EVENT = 108;

	// 申请成为管理员
	public static final int CHATROOM_APPLYADMIN_EVENT = 104;

	// 转让管理员
	public static final int CHATROOM_TRANSFER_ADMIN_MSG = 113;

	// 共享
	public static final int CHATROOM_SHARED_EVENT = 105;

	// 短信默认签名
	public static final String DEFAULT_SMS_SIGNATURE = "示例公司";

	public static final String SMS_SIGNATURE = "sms_signature";

	public static final int MODIFY_METHOD_PASSWORD = 2;

	/**
	 * Works out to 2 + 1 = 3, directly after MODIFY_METHOD_PASSWORD.
	 */
	public static final int MODIFY_METHOD_AUTHCODE = MODIFY_METHOD_PASSWORD + 1;

	// 检查昵称是否合法
	public static final int CHECKNAME_ERRORCODE_IS_OK = 0;

	// 不能为空
	public static final int CHECKNAME_ERRORCODE_IS_EMPTY = 1;

	// 超过最大长度
	public static final int CHECKNAME_ERRORCODE_TOO_LONG = 2;

	// 不能包含特殊字符
	public static final int CHECKNAME_ERRORCODE_CONTAIN_ERROR_CHAR = 3;

	// 不能以下划线为开头
	public static final int CHECKNAME_ERRORCODE_START_WITH_UNDERLINE = 4;

	// 服务器配置项
	public static final String GENERAL_CONFIG_FS_BASE_URL = "eim.fs.base.url";

	/**
	 * These are dotted server configuration property names. The values read under them are
	 * expected to come from the server's configuration.
	 */
	public static final String CLIENT_RETRIEVE_PWD_ENABLED = "client.retrieve.pwd.enabled";

	public static final String CLIENT_MODIFY_PWD_ENABLED = "client.modify.pwd.enabled";

	public static final String GENERAL_CONFIG_SERVICE_URL = "web.customerService.url";

	public static final String GENERAL_CONFIG_AGREEMENT_URL = "web.serviceLicense.url";

	public static final String CLIENT_SHARE_QRCODE_URL = "client.share.qrCode.url";

	public static final String CLIENT_SHARE_UMENG_TITLE = "client.share.umeng.title";

	public static final String CLIENT_SHARE_UMENG_DESC = "client.share.umeng.desc";

	public static final String CLIENT_SHARE_UMENG_WEBSITE_URL = "client.share.umeng.website.url";

	public static final String CLIENT_GUICE_URL = "client.guice.url";

	public static final String CLIENT_SMS_SHARE_APP = "client.sms.shareApp";

	public static final String GENERAL_CONFIG_SMS_SIGNATRUE = "sms.signature";

	/**
	 * HTTP_SERVICE, HTTP_AGREEMENT and DEFAULTURL are fixed addresses kept beside the configurable
	 * GENERAL_CONFIG_* keys above.
	 */
	public static final String HTTP_SERVICE = "http://www.app.example/service.html";

	public static final String HTTP_AGREEMENT = "http://www.app.example/tos.html";

	public static final String DEFAULTURL = "http://www.app.example";

	/**
	 * The key for an extra that tells the web view to offer sharing.
	 */
	public static final String WEBVIEW_WITH_SHARE = "with_share";

	// 数据后缀
	public static final String DATA_SUFFIX = "_dyqx";
	
	// 服务器地址配置项
	public class ServerAddr{

		/**
		 * ServerAddr is a non-static inner class, but its fields are compile-time String
		 * constants. They can be read as Constant.ServerAddr.NAME without any instance of either
		 * class.
		 */
		public static final String ADJUSTURLLIST = "adjustUrlList";
		public static final String EIMFS_BASEURL = "eimfs.baseUrl";
		public static final String EIMFS_BASEURLSAFE = "eimfs.baseUrlSafe";
		public static final String EIM_HTTP_PORT = "eim.http.port";
		public static final String XMPP_LOGIN_IP = "xmpp.login.ip";
		public static final String XMPP_LOGIN_PORT = "xmpp.login.port";
	}

	/**
	 * One shared ArrayList instance that is never wrapped as unmodifiable. Anything added to it
	 * through this reference is seen by every other user of EMPTY_LIST.
	 */
	public static final List<String> EMPTY_LIST = new ArrayList<String>();

	// 下载令牌
	public static final String DOWNLOAD_TOKEN = "download_token";

}
