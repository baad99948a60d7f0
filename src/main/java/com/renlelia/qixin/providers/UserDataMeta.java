package com.renlelia.qixin.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class UserDataMeta {

    /** To distinguish from the contacts. */
    public static final String AUTHORIY = "com.renlelia.qixin.providers.userdataprovider";
    /** Current database version. */
    public static final int DATABASE_VERSION = 38;
    /** Must delete the previous database version. */
    public static final int MUST_DELETE_DATABASE_VERSION = 24;

    /**
     * BaseMessageTable table definition.
     */
    public static final class BaseMessageTable implements BaseColumns {

        /**
         * PARTICIPANT, TIMESTAMP, DIRECTION and ACCOUNT use the same column strings as in
         * MessagesTable. Raw SQL that joins the two tables must qualify them with the table name.
         * This class defines no DEFAULT_SORT_ORDER.
         */
        public static final String TABLE_NAME = "basemessages";

        public static final String MSGTYPE = "msgtype";

        public static final String BID = "bid";

        public static final String UNREAD_FLAG = "unread_flag";

        public static final String PARTICIPANT = "participant";

        public static final String TIMESTAMP = "timestamp";

        public static final String DIRECTION = "direction";

        public static final String ISSHOWTIMESTAMP = "isshowtimestamp";

        public static final String ISPROCESSED = "isprocessed";

        public static final String ACCOUNT = "account";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/basemessages");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * base messages.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/basemessages";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * base message.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/basemessages";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * MessagesTable table definition.
     */
    public static final class MessagesTable implements BaseColumns {

        /**
         * DEFAULT_SORT_ORDER below, "_id desc", returns rows with the highest _id first. The same
         * order is declared by every table class here that defines a default.
         */
        public static final String TABLE_NAME = "messages";

        public static final String BODY = "body";

        /**
         * The same Java name PACKETID maps to "packet_id" in NewsTable and NonTextMessagesTable.
         * Constants from one table can't stand in for another table's.
         */
        public static final String PACKETID = "packetid";

        public static final String PARTICIPANT = "participant";

        public static final String TIMESTAMP = "timestamp";

        public static final String DIRECTION = "direction";

        public static final String ISERROR = "iserror";

        public static final String ISLOCAL = "islocal";

        /**
         * SQLite matches column names case-insensitively, so "sendState" and "sendstate" name the
         * same column in SQL. SessionsTable keeps its own "send_state" column.
         */
        public static final String SENDSTATE = "sendState";

        /**
         * SessionsTable stores the sender under SENDER_ID as "sender_id". This table uses the
         * camel-case "senderId", as do NewsTable, OfflineFilesTable and NonTextMessagesTable.
         */
        public static final String SENDERID = "senderId";

        public static final String SENDERNAME = "senderName";

        public static final String ACCOUNT = "account";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/messages");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * usermessages.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/messages";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * usermessage.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/messages";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * ValidateMessagesTable table definition.
     */
    public static final class ValidateMessagesTable implements BaseColumns {

        /**
         * VALIDATE_ID ("validate_id") is separate from the "_id" key. The table name is camel
         * case, and the CONTENT_URI path matches it exactly.
         */
        public static final String TABLE_NAME = "validateMessages";

        public static final String VALIDATE_ID = "validate_id";

        public static final String BODY = "body";

        public static final String PARTICIPANT = "participant";

        public static final String TIMESTAMP = "timestamp";

        public static final String DIRECTION = "direction";

        public static final String VALIDATETYPE = "validateType";

        public static final String VALIDATESTATE = "validateState";

        public static final String UNREAD = "unread";

        public static final String OPERATOR_JID = "operator_jid";
        public static final String NAME = "name";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/validateMessages");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * validate messages.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/validateMessages";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * validate message.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/validateMessages";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * SessionsTable table definition.
     */
    public static final class SessionsTable implements BaseColumns {

        public static final String TABLE_NAME = "sessions";

        public static final String SESSION_ID = "session_id";

        public static final String PARTICIPANT = "participant";

        public static final String PARTICIPANT_NAME = "participant_name";

        public static final String MIMETYPE = "mimetype";

        public static final String UNREAD = "unread";

        public static final String TIMESTAMP = "timestamp";

        public static final String LASTMESSAGE = "lastmessage";

        public static final String LASTMESSAGE_OWNER = "lastmessage_owner";

        public static final String SEND_STATE = "send_state";

        public static final String SENDER_ID = "sender_id";

        public static final String ACCOUNT = "account";

        public static final String TOP_TIMESTAMP = "top_timestamp";

        public static final String TOP_TIMESTAMP_FLAG = "top_timestamp_flag";

        public static final String SHOW_SESSION_FLAG = "show_session_flag";

        /**
         * The constant is REMINDME_FLAG, but the stored column string is "remind_me_flag".
         */
        public static final String REMINDME_FLAG = "remind_me_flag";

        public static final String MEMBER_COUNT = "member_count";

        /**
         * "_priority" is a plain column of this table. BaseColumns contributes only _ID and
         * _COUNT.
         */
        public static final String _PRIORITY = "_priority";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/sessions");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * usersessions.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/sessions";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * usersession.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/sessions";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * NewsTable table definition.
     */
    public static final class NewsTable implements BaseColumns {

        /**
         * DESC is stored as "description", not the SQL keyword. PACKETID here is "packet_id",
         * unlike MessagesTable. This class defines no DEFAULT_SORT_ORDER.
         */
        public static final String TABLE_NAME = "news";

        public static final String PARTICIPANT = "participant";

        public static final String ARTICLEID = "article_id";

        public static final String URL = "url";

        public static final String TITLE = "title";

        public static final String DESC = "description";

        public static final String PIC_URL = "pic_url";

        public static final String STATUS = "status";

        public static final String TIMESTAMP = "timestamp";

        public static final String PACKETID = "packet_id";

        public static final String DIRECTION = "direction";

        public static final String ISERROR = "iserror";

        public static final String ISLOCAL = "islocal";

        public static final String SENDERID = "senderId";

        public static final String SENDERNAME = "senderName";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/news");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * userNews.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/news";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * userNews.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/news";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * ConferencesTable table definition.
     */
    public static final class ConferencesTable implements BaseColumns {

        /**
         * CONF_ID, SERVER_CONFSERIAL, CONFSERIAL and _id are four separate columns. TABLE_NAME for
         * this class is declared after the columns.
         */
        public static final String CONFSERIAL = "confserial";

        public static final String CONFTITLE = "conftitle";

        public static final String STARTTIME = "starttime";

        public static final String ENDTIME = "endtime";

        public static final String CONF_STATUS = "conf_status";

        public static final String CHAIRMAN = "chairman";

        public static final String SERVER_CONFSERIAL = "server_confserial";

        public static final String CONF_ID = "conf_id";

        public static final String CONF_AVATAR = "conf_avatar";

        public static final String CONF_DURATION = "conf_duration";

        /**
         * The table name
         */
        public static final String TABLE_NAME = "conferences";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/conferences");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * Conference.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/conferences";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * Conference.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/conferences";

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * ConferencePropertyTable table definition.
     */
    public static final class ConferencePropertyTable implements BaseColumns {

        /**
         * "property_id" is a column of its own, separate from "_id". TABLE_NAME for this class is
         * declared after the columns.
         */
        public static final String PROPERTY_ID = "property_id";

        /**
         * This column has the same string as ConferencesTable.CONFSERIAL.
         */
        public static final String CONFSERIAL = "confserial";

        public static final String JID = "jid";

        public static final String NAME = "name";

        public static final String PHONENUMS = "phone_nums";

        public static final String ISCHAIRMAN = "is_chair_man";

        /**
         * The table name
         */
        public static final String TABLE_NAME = "conferenceProperty";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/conferenceProperty");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * ConferenceProperty.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/conferenceProperty";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * ConferenceProperty.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/conferenceProperty";

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * Offline file rows, with columns named as below. The class has no Javadoc but follows the
     * same layout as the other tables, including the "_id desc" default order.
     */
    public static final class OfflineFilesTable implements BaseColumns {

        public static final String TABLE_NAME = "offlineFiles";

        public static final String FILEID = "fileid";

        public static final String FILEADDR = "fileaddr";

        public static final String FILENAME = "filename";

        public static final String FILESIZE = "filesize";

        public static final String TRANSFERSIZE = "transfer_size";

        public static final String DOWNLOAD_COUNT = "download_count";

        public static final String DOWNLOAD_URL = "download_url";

        public static final String TIMESTAMP = "timestamp";

        public static final String PEER = "peer";

        public static final String DIRECTION = "direction";

        public static final String OID = "oid";

        public static final String FILEPATH = "filepath";

        public static final String PROGRESS = "progress";

        /**
         * STATUS ("status") and FILE_STATUS ("file_status") are distinct columns, so writing one
         * leaves the other unchanged.
         */
        public static final String STATUS = "status";

        public static final String ISERROR = "iserror";

        public static final String ISLOCAL = "islocal";

        public static final String SENDERID = "senderId";

        public static final String SENDERNAME = "senderName";

        public static final String ACCOUNT = "account";

        public static final String FILE_STATUS = "file_status";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY
                        + "/offlineFiles");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * offline files.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/offlineFiles";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * offline file.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/offlineFiles";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * CALL_NAME, CALL_NUM, CALL_TYPE, CALL_DURATION and CALL_AVATARID use the same column strings
     * as in CallLogTable. This class defines no DEFAULT_SORT_ORDER.
     */
    public static final class ConverseLogTable implements BaseColumns {

        public static final String TABLE_NAME = "converseLogs";

        public static final String CALL_USER = "call_user";

        public static final String CALL_DURATION = "call_duration";

        public static final String STARTTIME = "starttime";

        public static final String ENDTIME = "endtime";

        public static final String CALL_STATE = "call_state";

        public static final String SERIAL_NUM = "serial_num";

        public static final String CALL_NAME = "call_name";

        public static final String CALL_NUM = "call_num";

        public static final String CALL_TYPE = "call_type";

        public static final String CALL_COUNT = "call_count";

        public static final String CALL_ID = "call_id";

        public static final String CALL_AVATARID = "call_avatarId";

        public static final String DATA_TYPE = "data_type";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/converseLogs");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * converse logs.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/converseLogs";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * converse log.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/converseLogs";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * CALL_JID, CALL_NAME, CALL_NUM, CALL_TYPE, PREFIX_NUM, NUM_TYPE and CALL_AVATARID use the
     * same column strings as in CallLogGroupTable. This class defines no DEFAULT_SORT_ORDER.
     */
    public static final class CallLogTable implements BaseColumns {

        public static final String TABLE_NAME = "callLogs";

        public static final String GROUP_ID = "group_id";

        public static final String CALL_DATE = "call_date";

        public static final String CALL_JID = "call_jid";

        public static final String CALL_NAME = "call_name";

        public static final String CALL_NUM = "call_num";

        public static final String CALL_TYPE = "call_type";

        public static final String CALL_DURATION = "call_duration";

        public static final String CALL_AVATARID = "call_avatarId";

        public static final String PREFIX_NUM = "prefix_num";

        public static final String NUM_TYPE = "num_type";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/callLogs");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * call logs.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/callLogs";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * call log.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/callLogs";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * The table is "callLogsgroup", with the path in CONTENT_URI spelled the same way. This class
     * defines no DEFAULT_SORT_ORDER.
     */
    public static final class CallLogGroupTable implements BaseColumns {

        public static final String TABLE_NAME = "callLogsgroup";

        public static final String LAST_CALL_DATE = "last_call_date";

        public static final String CALL_COUNT = "call_count";

        public static final String CALL_JID = "call_jid";

        public static final String CALL_NAME = "call_name";

        public static final String CALL_NUM = "call_num";

        public static final String PREFIX_NUM = "prefix_num";

        public static final String NUM_TYPE = "num_type";

        public static final String CALL_TYPE = "call_type";

        public static final String CALL_AVATARID = "call_avatarId";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/callLogsgroup");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * call log groups.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/callLogsgroup";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * call log group.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/callLogsgroup";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * FILEPATH, FILEPATH_MID and FILEPATH_LARGE are three separate columns. The length is stored
     * as "fileLength" here, whereas OfflineFilesTable uses FILESIZE ("filesize").
     */
    public static final class NonTextMessagesTable implements BaseColumns {

        public static final String TABLE_NAME = "nonTextMessages";

        public static final String NID = "nid";

        public static final String FILEADDR = "fileaddr";

        public static final String FILENAME = "filename";

        public static final String FILELENGTH = "fileLength";

        public static final String TRANSFERSIZE = "transfer_size";

        public static final String DOWNLOAD_URL_SRC = "download_url_src";

        public static final String DOWNLOAD_URL_SMALL = "download_url_small";

        public static final String TIMESTAMP = "timestamp";

        public static final String PARTICIPANT = "participant";

        public static final String DIRECTION = "direction";

        public static final String PACKETID = "packet_id";

        public static final String MIMETYPE = "mimetype";

        public static final String PROGRESS = "progress";

        public static final String STATUS = "status";

        public static final String ISERROR = "iserror";

        public static final String ISUNREAD = "isunread";

        /**
         * The stored column string is "is_highQuality", mixing underscore and camel case.
         */
        public static final String ISHIGHQUALITY = "is_highQuality";

        public static final String ISLOCAL = "islocal";

        public static final String FILEPATH = "filepath";

        public static final String SENDERID = "senderId";

        public static final String SENDERNAME = "senderName";

        public static final String VOICELENGTH = "voicelength";

        public static final String FILEPATH_LARGE = "filepath_large";

        public static final String FILEPATH_MID = "filepath_middle";

        public static final String FILEID = "fileid";

        public static final String ACCOUNT = "account";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/nonTextMessages");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * non-text messages.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/nonTextMessages";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * non-text message.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/nonTextMessages";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /** MetaTable table definition. */
    public static final class MetaTable implements BaseColumns {

        public static final String TABLE_NAME = "metas";

        /**
         * Column "id" is separate from the "_id" key from BaseColumns. A lookup by one never
         * matches on the other.
         */
        public static final String ID = "id";

        public static final String TID = "tid";

        public static final String JID = "jid";

        public static final String DN = "dn";

        public static final String CATEGORY = "category";

        public static final String SHOWMODE = "showmode";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/metas");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * metas.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/metas";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * meta.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/metas";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** TenementsTable table definition. */
    public static final class TenementsTable implements BaseColumns {

        public static final String TABLE_NAME = "tenements";

        public static final String ICON = "icon";

        public static final String TID = "tid";

        public static final String NAME = "name";

        public static final String SHORTNAME = "shortname";

        public static final String CREATEDATE = "createdate";

        public static final String USERCOUNT = "usercount";

        public static final String HASNEWER = "has_newer";

        public static final String ADMIN = "admin";

        public static final String SUPERADMIN = "superadmin";

        public static final String SIPCODE = "sipcode";

        public static final String VOICE_GATEWAY_ENABLED = "voice_gateway_enabled";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/tenements");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * tenements.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tenements";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * tenement.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tenements";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** TenementExtTable table definition. */
    public static final class TenementExtTable implements BaseColumns {

        public static final String TABLE_NAME = "tenementexts";

        public static final String EXTID = "extid";

        public static final String TID = "tid";

        public static final String DN = "dn";

        public static final String CATEGORY = "category";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/tenementexts");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * tenementexts.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tenementexts";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * tenementext.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tenementexts";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** DepartmentTable table definition. */
    public static final class DepartmentTable implements BaseColumns {

        public static final String TABLE_NAME = "department";

        /**
         * Column "id" is separate from "_id". PARENTID below is stored as "parentID", which SQLite
         * matches case-insensitively.
         */
        public static final String ID = "id";

        public static final String PARENTID = "parentID";

        public static final String COUNT = "count";

        public static final String TID = "tid";

        public static final String NAME = "name";

        public static final String VERSION = "version";

        public static final String SORTNUM = "sortnum";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/department");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * department.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/department";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * department.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/department";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** OrgUpdateListTable table definition. */
    public static final class OrgUpdateListTable implements BaseColumns {

        /**
         * This table name starts with a capital letter. SQLite matches table names
         * case-insensitively, but URI paths compare as exact strings, so "/OrgUpdateList" in
         * CONTENT_URI must keep this exact case.
         */
        public static final String TABLE_NAME = "OrgUpdateList";

        public static final String TID = "tid";

        public static final String PID = "pid";

        public static final String GID = "gid";

        public static final String NAME = "name";

        public static final String STATUS = "status";

        public static final String SORTNUM = "sortnum";

        public static final String VERSION = "version";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/OrgUpdateList");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * org updates.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/OrgUpdateList";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * org update.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/OrgUpdateList";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** VcardsTable table definition. */
    public static final class VcardsTable implements BaseColumns {

        public static final String TABLE_NAME = "vcards";

        public static final String JID = "jid";

        public static final String SEX = "sex";

        public static final String COMPANYEMAIL = "companyEmail";

        public static final String WORKCELL = "workCell";

        public static final String WORKPAGER = "workPager";

        /**
         * The stored column string is "signatrue", the same in LocalVcardsTable and
         * ExternalVcardsTable. Hand-written SQL and projections must use that exact text, not the
         * constant's name.
         */
        public static final String SIGNATURE = "signatrue";

        public static final String NICKNAME = "nickname";

        public static final String PINYIN = "pinyin";

        public static final String SHORT_PINYIN = "short_pinyin";

        public static final String ENG_NAME = "english_name";

        /**
         * VERSION and MAIN_VERSION are separate columns.
         */
        public static final String VERSION = "version";
        public static final String MAIN_VERSION = "main_version";

        public static final String T9KEY = "t9key";
        public static final String AVATAR_URL = "avatar_url";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/vcards");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * vcards.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vcards";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * vcard.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vcards";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** LocalVcardsTable table definition. */
    public static final class LocalVcardsTable implements BaseColumns {

        public static final String TABLE_NAME = "localvcards";

        public static final String JID = "jid";

        public static final String SEX = "sex";

        /**
         * The stored string is "Email" with a capital letter. SQLite treats it as the same column
         * as "email" in SQL.
         */
        public static final String EMAIL = "Email";

        public static final String CELL = "cell";

        public static final String WORKFAX = "workFax";

        public static final String SIGNATURE = "signatrue";

        public static final String NICKNAME = "nickname";

        public static final String AVATARID = "avatarId";

        public static final String ORGNAME = "orgname";

        public static final String TITLE = "title";

        public static final String ORGUNIT = "orgunit";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/localvcards");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * vcards.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/localvcards";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * vcard.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/localvcards";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** ExternalVcardsTable table definition. */
    public static final class ExternalVcardsTable implements BaseColumns {

        public static final String TABLE_NAME = "externalvcards";

        public static final String JID = "jid";

        public static final String SEX = "sex";

        public static final String WORKVOICE = "workVoice";

        public static final String COMPANYEMAIL = "companyEmail";

        public static final String HOMEVOICE = "homeVoice";

        public static final String HOMEEMAIL = "homeEmail";

        public static final String WORKPAGER = "workPager";

        public static final String WORKCELL = "workCell";

        public static final String HOMECELL = "homeCell";

        public static final String WORKFAX = "workFax";

        public static final String SIGNATURE = "signatrue";

        public static final String NICKNAME = "nickname";

        public static final String ORGNAME = "orgname";

        public static final String TITLE = "title";

        public static final String ORGUNIT = "orgunit";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/externalvcards");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * vcards.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/externalvcards";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * vcard.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/externalvcards";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** LocalGroupsTable table definition. */
    public static final class LocalGroupsTable implements BaseColumns {

        /**
         * LOCAL_ID uses the same string, "local_id", as LocalMapTable.LOCAL_ID. This class defines
         * no DEFAULT_SORT_ORDER.
         */
        public static final String TABLE_NAME = "localgroups";

        public static final String LOCAL_ID = "local_id";

        public static final String TITLE = "title";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/localgroups");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * local groups.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/localgroups";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * local group.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/localgroups";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** LocalContactTable table definition. */
    public static final class LocalContactTable implements BaseColumns {

        public static final String TABLE_NAME = "localContact";

        public static final String JID = "jid";

        public static final String CONTACTID = "contact_id";

        public static final String NAME = "name";

        public static final String SHORTPINYIN = "short_pinyin";

        public static final String PINYIN = "pinyin";

        public static final String PHONENUM = "phonenum";

        /**
         * The stored column is "group_name", not the SQL keyword GROUP, so SQL can name it without
         * quoting.
         */
        public static final String GROUP = "group_name";

        public static final String ISCHECK = "isCheck";

        public static final String ISNEW = "isNew";

        /**
         * The constant is SELECTPHONEOPTION, but the stored column string is "selection_option".
         * Search SQL by the string.
         */
        public static final String SELECTPHONEOPTION = "selection_option";

        public static final String RELATIONSHIP = "relationship";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/localContact");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * local contacts.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/localContact";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * local contact.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/localContact";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";
    }

    /** LocalMapTable table definition. */
    public static final class LocalMapTable implements BaseColumns {

        /**
         * The table name includes the word "Table", and the CONTENT_URI path repeats it. This
         * class defines no DEFAULT_SORT_ORDER.
         */
        public static final String TABLE_NAME = "localMapTable";

        public static final String JID = "jid";

        public static final String LOCAL_ID = "local_id";

        public static final String VERSION = "version";

        public static final String TIME = "time";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/localMapTable");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * local maps.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/localMapTable";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * local map.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/localMapTable";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /** LocalGroup2ContactTable table definition. */
    public static final class LocalGroup2Contact implements BaseColumns {

        /**
         * The mapping columns are stored in camel case as "localGroup_id" and "localContact_id".
         * This class defines no DEFAULT_SORT_ORDER.
         */
        public static final String TABLE_NAME = "localGroup2Contact";

        public static final String LOCALGROUP_ID = "localGroup_id";

        public static final String LOCALCONTACT_ID = "localContact_id";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/localGroup2Contact");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * local group to contact mappings.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/localGroup2Contact";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * local group to contact mapping.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/localGroup2Contact";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /** GroupsTable table definition. */
    public static final class GroupsTable implements BaseColumns {

        public static final String TABLE_NAME = "groups";

        public static final String GID = "gid";

        public static final String NAME = "name";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/groups");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * groups.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/groups";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * group.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/groups";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";
    }

    /** contactVsGroupsTable table definition. */
    public static final class ContactVsGroupsTable implements BaseColumns {

        /**
         * GID uses the same string as GroupsTable.GID.
         */
        public static final String TABLE_NAME = "contactvsgroup";

        public static final String GID = "gid";

        public static final String JID = "jid";

        public static final String SORTNUM = "sortnum";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/contactvsgroup");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * contact to group mappings.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/contactvsgroup";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * contact to group mapping.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/contactvsgroup";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";
    }

    /** ScheduleTable table definition. */
    public static final class ScheduleTable implements BaseColumns {

        /**
         * "schedule_id" is a column of its own, not the "_id" key. TABLE_NAME for this class is
         * declared further down, after the columns.
         */
        public static final String ID = "schedule_id";

        public static final String OPERATOR = "schedule_operator";

        public static final String RECEIVERS = "schedule_receivers";

        /**
         * SCHEDULETIME is a separate column from SCHEDULEYEAR, SCHEDULEMONTH and SCHEDULEDAY.
         * Nothing in this class ties their values together.
         */
        public static final String SCHEDULETIME = "schedule_time";

        public static final String CONTENT = "schedule_content";

        public static final String ALARMYES = "alarm_yes";

        public static final String ALARMVIBRATE = "alarm_vibrate";

        public static final String ALARMRING = "alarm_ring";

        public static final String ALARMTIME = "alarm_time";

        public static final String SCHEDULEYEAR = "schedule_year";

        public static final String SCHEDULEMONTH = "schedule_month";

        public static final String SCHEDULEDAY = "schedule_day";

        public static final String TABLE_NAME = "schedules";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/schedules");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * schedules.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/schedules";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * schedule.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/schedules";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /** AvatarsTable table definition. */
    public static final class AvatarsTable implements BaseColumns {

        public static final String TABLE_NAME = "avatars";

        public static final String JID = "jid";

        public static final String NAME = "name";

        public static final String AVATARID = "avatarid";

        public static final String AVATARID_LARGE = "avatarid_large";

        /**
         * The constant is AVATARURL, but the stored column is "url". AVATARID and AVATARID_LARGE
         * are separate columns.
         */
        public static final String AVATARURL = "url";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/avatars");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * avatars.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/avatars";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * avatar.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/avatars";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /** FriendsTable table definition. */
    public static final class FriendsTable implements BaseColumns {

        /**
         * This table has the same column strings as ContactsTable: jid, name, pinyin, status,
         * status_update_time and sex.
         */
        public static final String TABLE_NAME = "friends";

        public static final String JID = "jid";

        public static final String NAME = "name";

        public static final String STATUS = "status";

        public static final String PINYIN = "pinyin";

        public static final String STATUS_UPDATE_TIME = "status_update_time";

        public static final String SEX = "sex";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/friends");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * friends.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/friends";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * friend.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/friends";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";
    }
    
    /** Position table definition*/
    public static final class PositionTable implements BaseColumns {
        
        /**
         * DATA_STATUS ("data_status") and STATUS ("status") are separate columns.
         */
        public static final String TABLE_NAME = "positions";

        public static final String JID = "jid";
        
        public static final String TID = "tid";

        public static final String JOBNUMBER = "jobnumber";
        
        public static final String POSITION = "position";
        
        public static final String ORG = "org";
        
        public static final String ORGUNIT = "orgunit";
        
        public static final String TELEPHONE = "telephone";
        
        public static final String EXTPHONE = "extphone";
        
        public static final String WORKEMAIL = "workemail";
        
        public static final String DATA_STATUS = "data_status";
        
        public static final String STATUS = "status";
        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/positions");

         /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * positions
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/positions";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * position.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/positions";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";
        
        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /** ContactExtTable table definition. */
    public static final class ContactExtTable implements BaseColumns {

        /**
         * EXTID uses the same string as TenementExtTable.EXTID. SHOWMODE uses the same string as
         * MetaTable.SHOWMODE.
         */
        public static final String TABLE_NAME = "contactexts";

        public static final String EXTID = "extid";

        public static final String JID = "jid";

        public static final String TID = "tid";

        public static final String VALUE = "value";

        public static final String SHOWMODE = "showmode";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/contactexts");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * contactexts.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/contactexts";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * contactext.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/contactexts";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /**
     * top contact table
     * 
     */
    public static final class TopContactsTable implements BaseColumns {

        /**
         * This class defines no DEFAULT_SORT_ORDER. JID and TYPE use the same strings as
         * TopContactTypeTable.
         */
        public static final String TABLE_NAME = "topContacts";

        public static final String JID = "jid";

        public static final String NAME = "name";

        public static final String MODIFYDATE = "modify_date";

        public static final String TYPE = "type";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/topContacts");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * top contacts.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/topContacts";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * top contact.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/topContacts";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * top contact type
     * 
     */
    public static final class TopContactTypeTable implements BaseColumns {

        /**
         * This class defines no DEFAULT_SORT_ORDER.
         */
        public static final String TABLE_NAME = "topContactType";

        public static final String JID = "jid";

        public static final String TYPE = "type";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/topContactType");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * top contact types.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/topContactType";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * top contact type.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/topContactType";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** RoomsTable table definition. */
    public static final class RoomsTable implements BaseColumns {

        /**
         * The column string "need_to_change_avatar" below is the same one that DiscussGroupTable
         * and ChatRoomTable use.
         */
        public static final String TABLE_NAME = "rooms";

        public static final String JID = "jid";

        public static final String SUBJECT = "subject";

        public static final String DESCRIPTION = "description";

        public static final String ADMIN = "admin";

        public static final String TYPE = "type";

        public static final String MEMBERS = "members";

        public static final String CREATIONDATE = "creation_date";

        public static final String MODIFICATIONDATE = "modification_date";

        public static final String ACCOUNT = "account";

        // 只存储有权限的成员
        public static final String MEMBERCOUNT = "member_count";
        
        // 公告
        public static final String NOTICE = "notice";

        // 是否需要修改群组头像
        public static final String NEEDTOCHANGEAVATAR =
                "need_to_change_avatar";

        // 是否有权限退出群，1表示可以，0表示不可以
        public static final String MEMBEREXITFLAG = "member_exit_flag";

        // 是否有权限邀请成员，1表示可以，0表示不可以
        public static final String MEMBERINVITEFLAG = "member_invite_flag";

        // 群组名的拼音
        public static final String PINYIN = "pinyin";

        // 群组名的缩减拼音
        public static final String SHORT_PINYIN = "short_pinyin";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/rooms");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * rooms.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/rooms";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * room.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/rooms";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** DiscussGroupTable table definition. */
    public static final class DiscussGroupTable implements BaseColumns {

        public static final String TABLE_NAME = "discussGroups";

        public static final String JID = "jid";

        public static final String CREATOR = "creator";

        public static final String SUBJECT = "subject";

        public static final String MEMBERS = "members";

        public static final String CREATIONDATE = "creation_date";

        public static final String MODIFICATIONDATE = "modification_date";

        public static final String MEMBERCOUNT = "member_count";

        // 是否需要修改群组头像
        public static final String NEEDTOCHANGEAVATAR =
                "need_to_change_avatar";

        public static final String ACCOUNT = "account";

        // 群组名的拼音
        public static final String PINYIN = "pinyin";

        // 群组名的缩减拼音
        public static final String SHORT_PINYIN = "short_pinyin";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/discussGroups");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * discuss groups.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/discussGroups";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * discuss group.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/discussGroups";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

    }

    /** SyncContactsTable table definition. */
    public static final class SyncContactsTable implements BaseColumns {

        public static final String TABLE_NAME = "syncContacts";

        public static final String SYS_ID = "sys_id";

        public static final String SERVER_ID = "server_id";

        public static final String GROUP_ID = "group_id";

        public static final String GROUP_NAME = "group_name";

        public static final String VERSION = "version";

        public static final String DATE_STAMP = "date_stamp";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/syncContacts");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * synced contacts.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/syncContacts";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * synced contact.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/syncContacts";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }


    /**
     * PublicAccountTable table definition.
     */
    public static final class PublicAccountTable implements BaseColumns {

        public static final String TABLE_NAME = "publicAccounts";

        public static final String JID = "jid";

        public static final String NAME = "name";

        public static final String TYPE = "type";

        public static final String STATUS = "status";

        public static final String STATUS_UPDATE_TIME = "status_update_time";

        public static final String DESCRIPTION = "description";

        public static final String CREATIONDATE = "creation_date";

        public static final String MODIFICATIONDATE = "modification_date";

        public static final String ISINTERACTIVE = "isInteractive";

        public static final String ISPRESENCEENABLED = "isPresenceEnabled";

        /**
         * The stored column string is exactly "isCompeleted". SQL must use that text rather than
         * the constant's name.
         */
        public static final String ISCOMPELETED = "isCompeleted";

        public static final String ICON_SMALL_URL = "icon_small_url";

        public static final String ICON_BIG_URL = "icon_big_url";

        public static final String ICON_PATH = "icon_path";

        public static final String PINYIN = "pinyin";

        public static final String SHORT_PINYIN = "short_pinyin";

        public static final String ADMINS = "admins";

        /**
         * The tenant key here is stored as "tenement_id", while other tables store it as "tid".
         */
        public static final String TENEMENT_ID = "tenement_id";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + UserDataMeta.AUTHORIY
                        + "/publicAccounts");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * public accounts.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/publicAccounts";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * public account.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/publicAccounts";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * AppsTable table definition.
     */
    public static final class AppsTable implements BaseColumns {

        /**
         * SORT is an ordinary "sort" column. This class defines no DEFAULT_SORT_ORDER.
         */
        public static final String TABLE_NAME = "apps";

        public static final String TID = "tid";

        public static final String AGENTID = "agentid";

        public static final String NAME = "name";

        /**
         * The column is named "desc", which is an SQL keyword. Hand-written SQL that names this
         * column has to quote it. NewsTable avoids this by storing its DESC constant as
         * "description".
         */
        public static final String DESC = "desc";

        public static final String ICON = "icon";

        public static final String URL = "url";

        /**
         * The constant is MODIFICATION_DATE, but the stored column is "modification".
         */
        public static final String MODIFICATION_DATE = "modification";

        public static final String CLIENT_TYPE = "client_type";
        
        public static final String SORT = "sort";
        
        public static final String IS_NOTIFY = "is_notify";
        
        public static final String IS_NEW = "is_new";
        
        public static final String MSG_COUNT = "msg_count";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/apps");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * apps.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/apps";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * app.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/apps";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * UnreadTable table definition.
     */
    public static final class UnreadTable implements BaseColumns {

        /**
         * The table and its count column are both named "unread". SQLite allows this. The
         * "/unread" path in CONTENT_URI refers to the table. This class defines no
         * DEFAULT_SORT_ORDER.
         */
        public static final String TABLE_NAME = "unread";

        public static final String PARTICIPANT = "participant";

        public static final String UNREAD = "unread";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/unread");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * unread counts.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/unread";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * unread count.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/unread";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * ChatRoomTable table definition.
     */
    public static final class ChatRoomTable implements BaseColumns {

        /**
         * NEEDTOUPDATEINFO below stores the column string "need_to_change_avatar". That is the
         * same string that RoomsTable and DiscussGroupTable store under NEEDTOCHANGEAVATAR,
         * despite the different constant name. This class defines no separate avatar-change
         * column.
         */
        public static final String TABLE_NAME = "chatRooms";

        public static final String JID = "jid";

        public static final String ACCOUNT = "account";

        public static final String SUBJECT = "subject";

        public static final String CREATOR = "creator";

        public static final String MEMBERCOUNT = "member_count";

        public static final String MEMBERS = "members";

        public static final String ADMIN = "admin";

        public static final String DESCRIPTION = "description";

        public static final String CREATIONDATE = "creation_date";

        public static final String MODIFICATIONDATE = "modification_date";

        // 是否需要修改群组头像
        public static final String NEEDTOUPDATEINFO =
                "need_to_change_avatar";

        // 是否有权限退出群，1表示可以，0表示不可以
        public static final String MEMBEREXITFLAG = "member_exit_flag";

        // 是否有权限邀请成员，1表示可以，0表示不可以
        public static final String MEMBERINVITEFLAG = "member_invite_flag";

        // 群组名的拼音
        public static final String PINYIN = "pinyin";

        // 群组名的缩减拼音
        public static final String SHORT_PINYIN = "short_pinyin";

        // 群组头像信息
        public static final String AVATAR_URL = "avatar_url";

        // 是否有申请管理员的请求
        public static final String APPLYADMIN = "apply_admin";

        // 会议室是否可以开启会议, 1表示可以，0表示不可以
        public static final String CONFENABLEFLAG = "conf_enable_flag";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/chatRooms");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * chat rooms.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/chatRooms";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * chat room.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/chatRooms";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * RoomMemberTable table definition.
     */
    public static final class RoomMemberTable implements BaseColumns {

        /**
         * This table has three jid columns: CHATROOM_JID, JID and MEMBER_JID. TABLE_NAME follows
         * CHATROOM_JID. This class defines no DEFAULT_SORT_ORDER.
         */
        public static final String CHATROOM_JID = "chatroom_jid";

        public static final String TABLE_NAME = "roomMembers";

        public static final String JID = "jid";

        public static final String ROLE = "role";

        public static final String MEMBER_JID = "member_jid";
        
        public static final String MEMBER_NAME = "member_name";

        // 群组名的拼音
        public static final String PINYIN = "pinyin";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/roomMembers");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * roommember.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/roomMembers";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * roommember.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/roomMembers";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * SystemMessagesTable table definition.
     */
    public static final class SystemMessagesTable implements BaseColumns {

        /**
         * SYSMESSAGE_ID is stored as "sysmsg_id" and is separate from "_id". OPERATOR_JID uses the
         * same string as in ValidateMessagesTable.
         */
        public static final String TABLE_NAME = "systemMessages";

        public static final String SYSMESSAGE_ID = "sysmsg_id";

        public static final String BODY = "body";

        public static final String SENDER = "sender";

        public static final String RECEIVER = "receiver";

        public static final String OPERATOR_JID = "operator_jid";

        public static final String TIMESTAMP = "timestamp";

        public static final String GROUP_ID = "group_id";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + UserDataMeta.AUTHORIY + "/systemMessages");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * systemmessages.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/systemMessages";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * systemmessage.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/systemMessages";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";

        /**
         * The _id column
         */
        public static final String _ID = "_id";
    }

    /**
     * ContactsTable table definition.
     */
    public static final class ContactsTable implements BaseColumns {

        /**
         * This table has the same column strings as FriendsTable.
         */
        public static final String TABLE_NAME = "contacts";

        public static final String JID = "jid";

        public static final String NAME = "name";

        public static final String PINYIN = "pinyin";

        public static final String STATUS = "status";

        public static final String STATUS_UPDATE_TIME = "status_update_time";

        public static final String SEX = "sex";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + UserDataMeta.AUTHORIY + "/contacts");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * contacts.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/contacts";

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * contact.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/contacts";

        /**
         * The _id column
         */
        public static final String _ID = "_id";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";
    }

    /**
     * Names SQLite's own sqlite_sequence table. SQLite creates and updates it for tables declared
     * with AUTOINCREMENT, holding one row per such table. Unlike the other classes, this one does
     * not implement BaseColumns and gives the table no CONTENT_URI or MIME types.
     */
    public static final class SQLITE_SEQUENCE {

        public static final String TABLE_NAME = "sqlite_sequence";

        /**
         * The name of the AUTOINCREMENT table that the row belongs to.
         */
        public static final String NAME = "name";

        /**
         * The largest rowid SQLite has handed out for that table. If the row is deleted, the next
         * id becomes one above the largest rowid still in the table, e.g. 1 for an empty table.
         */
        public static final String SEQ = "seq";

    }

}
