/*
 * Defines and evolves the encrypted SQLCipher schema for the app's local store, covering contacts,
 * organisation data, vcards, messages, sessions, call logs, chat rooms and related tables.
 * Construction opens the database with a password at once, so the base helper calls onCreate for a
 * new file, or onUpgrade for an older stored version, before the constructor returns. onCreate
 * runs a create method per table and then the two index batches. onUpgrade either drops and
 * rebuilds the listed tables for versions below 24, or steps through per-version migrations. Those
 * migrations guard alterations with checkColumnExists and checkTableExists.
 */
package com.renlelia.qixin.providers;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.PrefUtils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {

	/**
	 * Assigned by the constructor and read only by upGradeDBFromOldVersion to write a preference.
	 * Because it is static, the value stored by one instance is what every later instance sees
	 * until another constructor overwrites it.
	 */
	private static Context mContext;
	private static final String TAG = SqliteHelper.class.getSimpleName();

	/**
	 * Drop statements used only by upGradeDBFromOldVersion. The "if exists" clause lets each one
	 * run on a database where that table was never created, so the wipe does not stop part way
	 * through on a missing table.
	 */
	public static final String SQL_DROP_AVATARS_TABLE = "drop table if exists avatars";
	public static final String SQL_DROP_CONTACTS_TABLE = "drop table if exists contacts";
	public static final String SQL_DROP_CONTACTVSGROUP_TABLE = "drop table if exists contactvsgroup";
	public static final String SQL_DROP_POSITION_TABLE = "drop table if exists positions";
	public static final String SQL_DROP_TENEMENT_TABLE = "drop table if exists tenements";
	public static final String SQL_DROP_TENEMENTEXT_TABLE = "drop table if exists tenementexts";
	public static final String SQL_DROP_CONTACTEXT_TABLE = "drop table if exists contactexts";
	public static final String SQL_DROP_ORGUPDATE_TABLE = "drop table if exists OrgUpdateList";

	public static final String SQL_DROP_GROUPS_TABLE = "drop table if exists groups";
	public static final String SQL_DROP_VCARDS_TABLE = "drop table if exists vcards";
	public static final String SQL_DROP_MESSAGES_TABLE = "drop table if exists messages";
	public static final String SQL_DROP_VALIDATEMESSAGE_TABLE = "drop table if exists validateMessages";
	public static final String SQL_DROP_CONFERENCES_TABLE = "drop table if exists conferences";
	public static final String SQL_DROP_CONFERENCE_PROPERTIES_TABLE = "drop table if exists conferenceProperty";
	public static final String SQL_DROP_SESSION_TABLE = "drop table if exists sessions";
	public static final String SQL_DROP_NON_TEXT_MESSAGES_TABLE = "drop table if exists nonTextMessages";
	public static final String SQL_DROP_OFFLINE_FILES_TABLE = "drop table if exists offlineFiles";
	public static final String SQL_DROP_LOCAL_MAP_TABLE = "drop table if exists localMapTable";
	public static final String SQL_DROP_LOCAL_GROUPS_TABLE = "drop table if exists localgroups";
	public static final String SQL_DROP_LOCAL_CONTACT_TABLE = "drop table if exists localContact";
	public static final String SQL_DROP_LOCAL_GROUP_2_CONTACTS_TABLE = "drop table if exists localGroup2Contact";

	public static final String SQL_DROP_BASE_MESSAGES_TABLE = "drop table if exists basemessages";
	public static final String SQL_DROP_CALL_LOGS_TABLE = "drop table if exists callLogs";
	public static final String SQL_DROP_CALL_LOG_GROUP_TABLE = "drop table if exists callLogsgroup";
	public static final String SQL_DROP_SYSTEMMESSAGE_TABLE = "drop table if exists systemMessages";
	public static final String SQL_DROP_SYNCONTACT_TABLE = "drop table if exists syncContacts";
	public static final String SQL_DROP_EXTERNALVCARD_TABLE = "drop table if exists externalvcards";
	public static final String SQL_DROP_TOPCONTACT_TABLE = "drop table if exists topContacts";
	public static final String SQL_DROP_CHATROOM_TABLE = "drop table if exists chatRooms";
	public static final String SQL_DROP_ROOMMEMBER_TABLE = "drop table if exists roomMembers";
	public static final String SQL_DROP_PUBLICACCOUNT_TABLE = "drop table if exists publicAccounts";
	public static final String SQL_DROP_UNREAD_TABLE = "drop table if exists unread";
	public static final String SQL_DROP_TOPCONTACTTYPE_TABLE = "drop table if exists topContactType";
	public static final String SQL_DROP_DEPARTMENT_TABLE = "drop table if exists department";
	public static final String SQL_DROP_CONVERSELOG_TABLE = "drop table if exists converseLogs";
	
	/**
	 * Index statements run by createIndex28. They back lookups on basemessages by participant and
	 * by unread_flag, and on sessions by participant. "if not exists" lets the batch run without
	 * error on a database that already holds these indexes.
	 */
	public static final String SQL_INDEX_BASEMESSAGE_PARTICIPANT = "create index if not exists base_participant_index on basemessages( participant )";
	public static final String SQL_INDEX_BASEMESSAGE_UNREAD = "create index if not exists base_unread_index on basemessages( unread_flag )";
	public static final String SQL_INDEX_SESSION_PARTICIPANT = "create index if not exists session_participant_index on sessions( participant )";

	
	/**
	 * Index statements run by createIndex36 on the vcards columns used to find a card by jid,
	 * numbers, nickname, pinyin forms or t9key.
	 */
	public static final String SQL_INDEX_VCARD_JID = "create index if not exists vcard_jid_index on vcards( jid )";
	public static final String SQL_INDEX_VCARD_WORKPAGER = "create index if not exists vcard_workpager_index on vcards( workPager )";
	public static final String SQL_INDEX_VCARD_NAME = "create index if not exists vcard_name_index on vcards( nickname )";
	public static final String SQL_INDEX_VCARD_PINYIN = "create index if not exists vcard_pinyin_index on vcards( pinyin )";
	public static final String SQL_INDEX_VCARD_SHORT_PINYIN = "create index if not exists vcard_short_pinyin_index on vcards( short_pinyin )";
	public static final String SQL_INDEX_VCARD_WORKCELL = "create index if not exists vcard_workcell_index on vcards( workCell )";
	public static final String SQL_INDEX_VCARD_T9KEY = "create index if not exists vcard_t9key_index on vcards( t9key )";
	
	/**
	 * Calls the password form of getWritableDatabase right away. The file is therefore opened,
	 * keyed with passwd, and created or upgraded inside the constructor. A wrong key or an
	 * unreadable file surfaces here as SQLiteException.
	 */
	public SqliteHelper(Context context, String name, String passwd,
			SQLiteDatabase.CursorFactory factory, int version) throws SQLiteException {
		super(context, name, factory, version);
		super.getWritableDatabase(passwd);
		// Assigned only after the open above, so onCreate or onUpgrade running during that open
		// sees the context left by an earlier instance, or null for the first one.
		mContext = context;

	}

	/**
	 * No-argument override that always passes JeApplication.mClientKey as the cipher password. It
	 * is synchronized on the helper instance, so two threads cannot be inside these opens at the
	 * same time.
	 */
	public synchronized SQLiteDatabase getReadableDatabase()
			throws SQLiteException {
		return super.getReadableDatabase(JeApplication.mClientKey);
	}

	/**
	 * Same as getReadableDatabase but for the writable handle. The key comes from
	 * JeApplication.mClientKey, not from the constructor's passwd, so these calls only open the
	 * file when that key matches the one the file was keyed with.
	 */
	public synchronized SQLiteDatabase getWritableDatabase()
			throws SQLiteException {
		return super.getWritableDatabase(JeApplication.mClientKey);
	}

	/**
	 * 创建数据库表，第一次创建时，只需要去创建表即可。 除非再定义新表。不然都是upgrade中根据oldversion升级数据库
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs for a database file with no stored version, and again from upGradeDBFromOldVersion
		// after its drops. Every table is made with a plain "create table", so each must be
		// absent. The index batches come last because they need basemessages, sessions and vcards
		// to exist.
		Log.d(TAG, "SQLiteDatabase onCreate called");

		createAvatarsTable(db);
		createContactsTable(db);
		createFriendsTable(db);
		createContactVsGroupsTable(db);
		createPositionTable(db);
		createTenementsTable(db);
		createTenementExtTable(db);
		createContactExtTable(db);
		createOrgUpdateListTable(db);

		createGroupsTable(db);
		createVcardsTable(db);
		createMessagesTable(db);
		createValidateMessagesTable(db);
		createConferencesTable(db);
		createConferencePropertyTable(db);
		createSessionsTable(db);
		createNonTextMessagesTable(db);
		createOfflineFilesTable(db);
		createLocalMapTable(db);
		createLocalGroupsTable(db);
		createLocalContactTable(db);
		createLocalGroup2Contact(db);
		createBaseMessageTable(db);
		createCallLogTable(db);
		createCallLogGroupTable(db);
		createSystemMessagesTable(db);
		createSyncContactsTable(db);
		createExternalVcardsTable(db);
		createTopContactsTable(db);
		createChatRoomTable(db);
		createRoomMemberTable(db);
		createPublicAccountTable(db);
		createUnreadTable(db);
		createTopContactTypeTable(db);
		createDepartmentTable(db);
		createConverseLogTable(db);
		createSchedulesTable(db);

		createAppsTable(db);
		createNewsTable(db);
		createMetaTable(db);
		
		// 创建常用的索引
		createIndex28(db);
		// Building both index batches here gives a fresh database the same index set that
		// onUpgrade adds in its 28 and 36 steps.
		createIndex36(db);
	}

	/**
	 * Adds the three basemessages and sessions indexes. Called from onCreate and from the 28 step
	 * of onUpgrade.
	 */
	public void createIndex28(SQLiteDatabase database){
		JeLog.d(TAG, "createIndex28");
		database.execSQL(SQL_INDEX_BASEMESSAGE_PARTICIPANT);
		database.execSQL(SQL_INDEX_BASEMESSAGE_UNREAD);
		database.execSQL(SQL_INDEX_SESSION_PARTICIPANT);
	}
	
	/**
	 * Adds the seven vcards indexes. Called from onCreate and from the 36 step of onUpgrade. Each
	 * statement is its own execSQL, so an exception in one leaves the rest unrun.
	 */
	public void createIndex36(SQLiteDatabase database){
		JeLog.d(TAG, "createIndex36");
		database.execSQL(SQL_INDEX_VCARD_JID);
		database.execSQL(SQL_INDEX_VCARD_WORKPAGER);
		database.execSQL(SQL_INDEX_VCARD_NAME);
		database.execSQL(SQL_INDEX_VCARD_PINYIN);
		database.execSQL(SQL_INDEX_VCARD_SHORT_PINYIN);
		database.execSQL(SQL_INDEX_VCARD_WORKCELL);
		database.execSQL(SQL_INDEX_VCARD_T9KEY);
	}
	
	/**
	 * Keeps at most one row per type. For example, inserting a second row with type 1 deletes the
	 * earlier type 1 row and stores the new one under a fresh _id, so an _id read before the
	 * insert no longer names a row.
	 */
	private void createTopContactTypeTable(SQLiteDatabase db) {
		String sql = "create table topContactType("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "type INTEGER DEFAULT 0,"
				+ "jid TEXT, " + "UNIQUE(type) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * One unread counter per participant. Writing a new count for the same participant replaces
	 * the row instead of adding one, so the table never holds two counts for a participant.
	 */
	private void createUnreadTable(SQLiteDatabase db) {
		String sql = "create table unread("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "participant TEXT," + "unread INTEGER DEFAULT 0, "
				+ "UNIQUE(participant) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Public account cache keyed by jid, with replace on conflict. Flag columns such as
	 * isInteractive default to 0 when an insert leaves them out. admins is also added by
	 * upGradeDBFrom29 for files created before it.
	 */
	private void createPublicAccountTable(SQLiteDatabase db) {
		String sql = "create table publicAccounts("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "jid TEXT,"
				+ "name TEXT," + "description TEXT," // 公众账号的描述
				+ "icon_small_url TEXT," + "icon_big_url TEXT,"
				+ "creation_date TEXT," + "modification_date TEXT,"
				+ "type TEXT,"
				+ "pinyin TEXT,"
				+ "short_pinyin TEXT,"
				+ "isInteractive INTEGER DEFAULT 0," + "isPresenceEnabled INTEGER DEFAULT 0," + "isCompeleted INTEGER DEFAULT 0," + "admins TEXT," // 管理员列表
				+ "status TEXT,"
				+ "status_update_time TEXT," + "icon_path TEXT," + "tenement_id TEXT, " + "UNIQUE(jid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * The unique key is jid alone, not the chatroom_jid and member_jid pair. Two rows with the
	 * same jid cannot coexist even if their chatroom_jid differs; the later insert wins.
	 */
	private void createRoomMemberTable(SQLiteDatabase db) {
		String sql = "create table roomMembers("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "jid TEXT,"
				+ "chatroom_jid TEXT," + "member_jid TEXT,"
				+ "role INTEGER DEFAULT 0," + "pinyin TEXT,"
				+ "member_name TEXT, " + "UNIQUE(jid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Chat room cache keyed by jid. The three flag columns default to 0. conf_enable_flag is also
	 * added by upGradeDBFrom29 with the same default, so both paths give matching rows.
	 */
	private void createChatRoomTable(SQLiteDatabase db) {
		String sql = "create table chatRooms("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "jid TEXT,"
				+ "need_to_change_avatar INTEGER DEFAULT 0," + "subject TEXT,"
				+ "description TEXT," + "members TEXT," // 成员列表
				+ "admin TEXT," // 管理员
				+ "creator TEXT," // 创建者
				+ "pinyin TEXT," + "short_pinyin TEXT," // 名字首字母拼音
				+ "member_invite_flag INTEGER DEFAULT 0," // 是否允许成员邀请好友
				+ "member_exit_flag INTEGER DEFAULT 0," // 是否允许成员主动退群
				+ "conf_enable_flag INTEGER DEFAULT 0," // 是否启用讨论组视频或者语音
				+ "creation_date TEXT," + "modification_date TEXT,"
				+ "avatar_url TEXT," + "apply_admin INTEGER DEFAULT 0, " + "UNIQUE(jid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * jid is declared unique both on the column and in the table constraint. modify_date is TEXT,
	 * so ordering by it compares strings.
	 */
	private void createTopContactsTable(SQLiteDatabase db) {
		String sql = "create table topContacts("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT UNIQUE,"
				+ "type INTEGER DEFAULT 0," + "name TEXT,"
				+ "modify_date TEXT, " + "UNIQUE(jid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Mirrors the name and contact columns of vcards and adds home and office numbers. The table
	 * constraint spells the column JID, which SQLite matches to jid because identifiers are
	 * case-insensitive.
	 */
	private void createExternalVcardsTable(SQLiteDatabase db) {
		String sql = "create table externalvcards("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT UNIQUE," // jid
				+ "orgname TEXT," // 单位
				+ "orgunit TEXT," // 组织机构
				+ "title TEXT," // 职务
				+ "nickname TEXT," // 名字
				+ "sex TEXT," // 性别
				+ "signatrue TEXT," // 个性签名
				+ "companyEmail TEXT," // 单位邮箱
				+ "homeEmail TEXT," // 住宅邮箱
				+ "workCell TEXT," // 手机号码
				+ "workVoice TEXT," // 单位电话号码
				+ "workPager TEXT," // 单位寻呼
				+ "workFax TEXT," // 单位传真
				+ "homeVoice TEXT," // 住宅电话
				+ "homeCell TEXT, " // 个人电话
				+ "UNIQUE(JID) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Pairs sys_id with server_id. server_id is the replace key, so storing the same server record
	 * again overwrites the row, including version and date_stamp.
	 */
	private void createSyncContactsTable(SQLiteDatabase db) {
		String sql = "create table syncContacts("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "sys_id TEXT,"
				+ "server_id TEXT,"
				+ "group_id TEXT,"
				+ "group_name TEXT,"
				+ "version INTEGER,"
				+ "date_stamp TEXT, "
				+ "UNIQUE(server_id) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * System notices keyed by sysmsg_id. Storing the same notice twice leaves one row carrying the
	 * later copy's fields.
	 */
	private void createSystemMessagesTable(SQLiteDatabase db) {
		String sql = "create table systemMessages("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "sysmsg_id TEXT," // 消息的ID
				+ "group_id TEXT," // 群的JID
				+ "operator_jid TEXT," // 操作者的JID
				+ "sender TEXT,"
				+ "receiver TEXT," + "timestamp TEXT," + "body TEXT, " + "UNIQUE(sysmsg_id) ON CONFLICT REPLACE);";

		db.execSQL(sql);
	}

	/**
	 * The only unique key is _id, which is already the primary key. The REPLACE clause therefore
	 * acts only when an insert supplies an _id that already exists; an insert with no _id always
	 * adds a row. call_count is whatever the writer stores, not computed here.
	 */
	private void createCallLogGroupTable(SQLiteDatabase db) {
		String sql = "create table callLogsgroup("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "call_name TEXT," + "call_num TEXT," + "call_type TEXT,"
				+ "last_call_date TEXT," + "call_count INTEGER,"
				+ "call_avatarId TEXT," + "call_jid TEXT," + "num_type TEXT,"
				+ "prefix_num TEXT, " + // 前缀号码
				"UNIQUE(_id) ON CONFLICT REPLACE);";

		db.execSQL(sql);
	}

	/**
	 * Individual call records. group_id is not declared as a foreign key, so SQLite does not check
	 * that a callLogsgroup row with that id exists. As in callLogsgroup, uniqueness rests on _id
	 * alone.
	 */
	private void createCallLogTable(SQLiteDatabase db) {
		String sql = "create table callLogs("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "group_id INTEGER," + "call_name TEXT," + "call_num TEXT,"
				+ "call_type TEXT," + "call_date TEXT,"
				+ "call_avatarId TEXT," + "call_jid TEXT,"
				+ "call_duration TEXT," + "num_type TEXT," + "prefix_num TEXT, "
				+ // 前缀号码
				"UNIQUE(_id) ON CONFLICT REPLACE);";

		db.execSQL(sql);
	}

	/**
	 * One row per bid. The indexes from createIndex28 back queries on participant and on
	 * unread_flag, which defaults to 0.
	 */
	private void createBaseMessageTable(SQLiteDatabase db) {
		String sql = "create table basemessages("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "bid TEXT,"
				+ "participant TEXT," + "msgtype TEXT," + "timestamp TEXT,"
				+ "isshowtimestamp INTEGER," + "direction INTEGER,"
				+ "isprocessed INTEGER," + "unread_flag INTEGER DEFAULT 0, " + "UNIQUE(bid) ON CONFLICT REPLACE);";

		db.execSQL(sql);
	}

	/**
	 * Link rows pairing local group and local contact ids as text. The constraint is on _id with
	 * ROLLBACK: inserting an existing _id aborts and rolls back the surrounding transaction.
	 * Repeated group and contact pairs are not blocked.
	 */
	private void createLocalGroup2Contact(SQLiteDatabase db) {
		String sql = "create table localGroup2Contact("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "localGroup_id TEXT," + "localContact_id TEXT, "
				+ "UNIQUE(_id) ON CONFLICT ROLLBACK);";

		db.execSQL(sql);
	}

	/**
	 * The key is contact_id plus phonenum. A contact with two numbers gives two rows, while the
	 * same contact and number replaces the earlier row. SQLite treats NULLs as distinct in unique
	 * constraints, so rows with a null phonenum never replace each other.
	 */
	private void createLocalContactTable(SQLiteDatabase db) {
		String sql = "create table localContact("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id TEXT," + "jid TEXT," + "group_name TEXT,"
				+ "name TEXT," + "pinyin TEXT,"
				+ "short_pinyin TEXT," + "phonenum TEXT,"// 用户的手机号码
				+ "isCheck INTEGER," + "selection_option INTEGER," + "isNew INTEGER,"
				+ "relationship INTEGER DEFAULT 0, "
				+ "UNIQUE(contact_id,phonenum) ON CONFLICT REPLACE" + ");";
		db.execSQL(sql);
	}

	/**
	 * local_id is unique with ROLLBACK on conflict. A duplicate local_id fails the insert and
	 * undoes the open transaction instead of overwriting, unlike the REPLACE tables here.
	 */
	private void createLocalGroupsTable(SQLiteDatabase db) {
		String sql = "create table localgroups("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "local_id TEXT UNIQUE," + "title TEXT, "
				+ "UNIQUE(local_id) ON CONFLICT ROLLBACK);";
		db.execSQL(sql);
	}

	/**
	 * Same ROLLBACK rule on local_id as localgroups. Each local id maps to one jid, with version
	 * and time kept as text.
	 */
	private void createLocalMapTable(SQLiteDatabase db) {
		String sql = "create table localMapTable("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "local_id TEXT UNIQUE," + "jid TEXT," + "version TEXT," + "time TEXT, "
				+ "UNIQUE(local_id) ON CONFLICT ROLLBACK);";
		db.execSQL(sql);
	}

	/**
	 * Offline file transfers keyed by oid. transfer_size and download_count default to 0, so a
	 * fresh row reads as nothing transferred and never downloaded. progress is REAL.
	 */
	private void createOfflineFilesTable(SQLiteDatabase db) {
		String sql = "create table offlineFiles("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "oid TEXT," + "peer TEXT," + "senderId TEXT,"
				+ "senderName TEXT," + "fileid TEXT," + "filename TEXT,"
				+ "filepath TEXT," + "fileaddr TEXT," + "filesize INTEGER,"
				+ "progress REAL," + "timestamp TEXT," + "status INTEGER,"
				+ "file_status TEXT," + "iserror INTEGER," + "islocal INTEGER,"
				+ "direction INTEGER," + "transfer_size INTEGER DEFAULT 0," + "download_url TEXT,"
				+ "download_count INTEGER DEFAULT 0, " + "UNIQUE(oid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Created by onCreate and, for upgraded files, by the existence check at the end of onUpgrade.
	 * Date parts and alarm options are separate INTEGER columns, and schedule_id is the replace
	 * key.
	 */
	private void createSchedulesTable(SQLiteDatabase db) {
		String sql = "create table schedules(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "schedule_id TEXT," + "schedule_operator TEXT," + "schedule_receivers TEXT,"
				+ "schedule_content TEXT," + "schedule_time INTEGER," + "schedule_year INTEGER,"
				+ "schedule_month INTEGER," + "schedule_day INTEGER," + "alarm_yes INTEGER,"
				+ "alarm_ring INTEGER," + "alarm_vibrate INTEGER," + "alarm_time INTEGER,"
				+ "UNIQUE(schedule_id) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Non-text message rows keyed by nid, with filepath_large and filepath_middle next to
	 * filepath. isunread has no default here or in upGradeDBFrom34, so rows that omit it hold null
	 * rather than 0.
	 */
	private void createNonTextMessagesTable(SQLiteDatabase db) {
		String sql = "create table nonTextMessages("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "nid TEXT,"
				+ "packet_id TEXT," + "participant TEXT," + "senderId TEXT,"
				+ "senderName TEXT," + "mimetype TEXT," + "filepath TEXT,"
				+ "fileaddr TEXT," + "filename TEXT," + "progress REAL,"
				+ "timestamp TEXT," + "status INTEGER," + "islocal INTEGER,"
				+ "iserror INTEGER," + "isunread INTEGER,"
				+ "voicelength INTEGER," + "fileLength INTEGER,"
				+ "direction INTEGER," + "fileid TEXT," + "download_url_small TEXT,"
				+ "download_url_src TEXT,"
				+ "transfer_size INTEGER DEFAULT 0,"
				+ "is_highQuality INTEGER DEFAULT 0," + "filepath_large TEXT,"
				+ "filepath_middle TEXT, " + "UNIQUE(nid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * 创建新闻资讯表
	 * 
	 * @param db
	 */
	private void createNewsTable(SQLiteDatabase db) {
		// The key is packet_id plus article_id. One packet can hold several articles, while a
		// repeated article in the same packet replaces its row. Created by onCreate and by
		// upGradeDBFrom31.
		String sql = "create table news("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "packet_id TEXT,"
				+ "participant TEXT," + "senderId TEXT," + "senderName TEXT,"
				+ "article_id TEXT," + "title TEXT," + "description TEXT,"
				+ "url TEXT," + "pic_url TEXT," + "timestamp TEXT,"
				+ "status INTEGER," + "islocal INTEGER,"
				+ "iserror INTEGER," + "direction INTEGER,"
				+ " UNIQUE(packet_id,article_id) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * One row per participant. Writing a session for an existing participant replaces the whole
	 * row, so columns left out of that insert lose their old values and take their default or
	 * null.
	 */
	private void createSessionsTable(SQLiteDatabase db) {
		String sql = "create table sessions("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "session_id TEXT,"
				+ "participant TEXT," + "participant_name TEXT," + "mimetype INTEGER," + "lastmessage TEXT,"
				+ "timestamp TEXT," + "unread INTEGER,"
				+ "lastmessage_owner TEXT," + "send_state INTEGER,"
				+ "sender_id TEXT," + "_priority INTEGER,"
				+ "member_count INTEGER," + "remind_me_flag INTEGER,"
				+ "show_session_flag INTEGER DEFAULT 0,"
				+ "top_timestamp TEXT," + "top_timestamp_flag TEXT, "
				+ "UNIQUE(participant) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Properties keyed by property_id. confserial is stored as a plain INTEGER, not declared as a
	 * reference to conferences.
	 */
	private void createConferencePropertyTable(SQLiteDatabase db) {
		String sql = "create table conferenceProperty("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "confserial INTEGER," + "is_chair_man INTEGER,"
				+ "jid TEXT," + "phone_nums TEXT," + "property_id TEXT,"
				+ "name TEXT, " + "UNIQUE(property_id) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Keyed by server_confserial, not confserial, so two rows may share a confserial when their
	 * server values differ. The 37 step of onUpgrade empties this table.
	 */
	private void createConferencesTable(SQLiteDatabase db) {
		String sql = "create table conferences("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "confserial INTEGER," + "server_confserial INTEGER,"
				+ "conftitle TEXT," + "starttime TEXT," + "endtime TEXT,"
				+ "chairman TEXT," + "conf_avatar TEXT,"
				+ "conf_status INTEGER DEFAULT 0," + "conf_duration TEXT,"
				+ "conf_id TEXT, " + "UNIQUE(server_confserial) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Only one validation message per participant is kept. A newer row for the same participant
	 * replaces the older one along with its validateState and unread values.
	 */
	private void createValidateMessagesTable(SQLiteDatabase db) {
		String sql = "create table validateMessages("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "validate_id TEXT," + "participant TEXT,"
				+ "operator_jid TEXT,"
				+ "name TEXT," // 申请加入好友者的名字
				+ "direction INTEGER DEFAULT 0," + "body TEXT,"
				+ "timestamp TEXT," + "validateState INTEGER DEFAULT 0,"
				+ "unread INTEGER DEFAULT 0,"
				+ "validateType INTEGER DEFAULT 0, "
				+ "UNIQUE(participant) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Keyed by call_id, with call_count and data_type defaulting to 0. upGradeDBFrom37 empties
	 * this table without dropping it.
	 */
	private void createConverseLogTable(SQLiteDatabase db) {
		String sql = "create table converseLogs("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "call_id TEXT," // 会话ID
				+ "call_name TEXT," // 会话名称
				+ "call_type TEXT," + "call_avatarId TEXT,"
				+ "call_user TEXT,"
				+ "call_count INTEGER DEFAULT 0,"
				+ "call_state TEXT," // 会话状态
				+ "call_duration TEXT," // 会话时长
				+ "data_type INTEGER DEFAULT 0,"
				+ "serial_num TEXT," // 会议序列号
				+ "starttime TEXT," + "endtime TEXT," + "call_num TEXT, "
				+ "UNIQUE(call_id) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	/**
	 * Called when the stored version is below the constructor's version. Below 24, the listed
	 * tables are dropped and rebuilt. Otherwise each version from oldVersion up to newVersion
	 * minus one runs its own step. For example, going from 34 to 37 runs the 34, 35 and 36 steps
	 * in that order, and versions with no case fall to default and change nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String upgrade = "onUpgrade oldVersion " + oldVersion + " newVersion " + newVersion;
		JeLog.d(TAG, upgrade);

		// 如果数据库原版本小于24 直接删除原数据库再加入新数据库
		if (oldVersion < 24) {
			upGradeDBFromOldVersion(db);
		} else {
			// Steps run in ascending order, and each reads the schema left by the one before. A
			// new schema version needs a case whose number is the version it upgrades from.
			for (int j = oldVersion; j < newVersion; j++) {
				switch (j) {
				case 24:
					// upgrade from 24 to 25
					upGradeDBFrom24(db);
					break;
				case 25:
					// upgrade from 25 to 26
					upGradeDBFrom25(db);
					break;
				case 26:
					// upgrade from 26 to 27
					upGradeDBFrom26(db);
					break;
				case 27:
					// upgrade from 27 to 28
					upGradeDBFrom27(db);
					break;
				case 28:
					// upgrade from 28 to 29
					createIndex28(db);
					break;
				case 29:
					// upgrade from 29 to 30
					upGradeDBFrom29(db);
					break;
				case 30:
					// upgrade from 30 to 31
					upGradeDBFrom30(db);
					break;
				case 31:
					// upgrade from 31 to 32
					upGradeDBFrom31(db);
					break;
				case 33:
					// upgrade from 33 to 34
					upGradeDBFrom33(db);
					break;
				case 34:
					// upgrade from 34 to 35
					upGradeDBFrom34(db);
					break;
				case 35:
					// upgrade from 35 to 36
					upGradeDBFrom35(db);
					break;
					
				case 36:
					// upgrade from 36 to 37
					createIndex36(db);
					break;
				case 37:
					// upgrade from 37 to 38
					upGradeDBFrom37(db);
					break;

				default:
					break;
				}

			}
			// Runs after every stepwise upgrade, whatever the start version, and creates schedules
			// when absent. The below-24 branch skips it because onCreate there already makes the
			// table.
			if (!checkTableExists(db, "schedules")) {
				createSchedulesTable(db);
			}
		}
	}

	private void upGradeDBFrom24(SQLiteDatabase db) {
		// ALTER TABLE ADD COLUMN fails when the column exists. The check lets the step meet a
		// table that already has category without aborting the upgrade.
		if(!checkColumnExists(db, "tenementexts", "category")){
			String sql = "alter table tenementexts add column category TEXT;";
			db.execSQL(sql);
		}
	}
	
	private void upGradeDBFrom25(SQLiteDatabase db) {
		if(!checkColumnExists(db, "tenements", "has_newer")) {
			// DEFAULT 0 on the added column makes existing rows read 0, matching what
			// createTenementsTable gives new rows.
			String sql = "alter table tenements add column has_newer INTEGER DEFAULT 0;";
			db.execSQL(sql);
		}
	}

	/**
	 * createFriendsTable uses a plain create, so this step relies on friends not existing yet.
	 */
	private void upGradeDBFrom26(SQLiteDatabase db) {
		//增加好友表
		createFriendsTable(db);
		// 增加数据状态字段
		if(!checkColumnExists(db, "positions", "data_status")){
			String sql = "alter table positions add column data_status INTEGER DEFAULT 0;";
			db.execSQL(sql);
		}
	}

	private void upGradeDBFrom27(SQLiteDatabase db) {
		// 增加vcard表主信息版本字段
		if(!checkColumnExists(db, "vcards", "main_version")){
			// The default 0 on a TEXT column matches createVcardsTable, so older rows read
			// main_version as "0".
			String sql = "alter table vcards add column main_version TEXT DEFAULT 0;";
			db.execSQL(sql);
		}
	}

	private void upGradeDBFrom29(SQLiteDatabase db) {
		// 公众号表新增管理员表字段
		if(!checkColumnExists(db, "publicAccounts", "admins")){
			String sql = "alter table publicAccounts add column admins TEXT;";
			db.execSQL(sql);
		}
		//讨论组表新增启用会议字段
		if(!checkColumnExists(db, "chatRooms", "conf_enable_flag")){
			String sql = "alter table chatRooms add column conf_enable_flag INTEGER DEFAULT 0;";
			db.execSQL(sql);
		}
	}

	private void upGradeDBFrom30(SQLiteDatabase db) {
		//创建应用表
		createAppsTable(db);
	}
	
	private void upGradeDBFrom31(SQLiteDatabase db) {
		//创建新闻资讯表
		JeLog.d(TAG, "upGradeDBFrom31 createNewsTable");
		createNewsTable(db);
	}
	
	/**
	 * Changes no schema. It sets JeApplication.isNeed2UpdateDatabase so code outside this class
	 * can pull data again after the upgrade.
	 */
	private void upGradeDBFrom33(SQLiteDatabase db) {
		JeLog.d(TAG, "upGradeDBFrom33 called");
		//标记需要重新拉取数据
		JeApplication.isNeed2UpdateDatabase = true;
	}
	
	private void upGradeDBFrom34(SQLiteDatabase db) {
		// 新增是否阅读的字段
		if (!checkColumnExists(db, "nonTextMessages", "isunread")) {
			// Added without a default, so existing rows read isunread as null until written.
			String sql = "alter table nonTextMessages add column isunread INTEGER;";
			db.execSQL(sql);
		}
	}
	
	private void upGradeDBFrom35(SQLiteDatabase db) {
		//创建元信息表
		if(!checkTableExists(db, "metas")) {
			createMetaTable(db);
		}
		//增加预留扩展属性字段
		if(!checkColumnExists(db, "contactexts", "showmode")) {
			String sql = "alter table contactexts add column showmode TEXT;";
			db.execSQL(sql);
		}
		
	}

	/**
	 * Empties five conference and call log tables while keeping their structure. An
	 * SQLiteException from any delete is printed and swallowed, so the deletes after it are
	 * skipped and the upgrade still continues.
	 */
	private void upGradeDBFrom37(SQLiteDatabase db) {
		Log.d(TAG, "upGradeDBFrom37 called");
		//删除旧有历史会话数据
		String SQL_DELETE_CONFERENCES_TABLE = "delete from conferences";
		String SQL_DELETE_CONFERENCE_PROPERTIES_TABLE = "delete from conferenceProperty";
		String SQL_DELETE_CALL_LOGS_TABLE = "delete from callLogs";
		String SQL_DELETE_CALL_LOG_GROUP_TABLE = "delete from callLogsgroup";
		String SQL_DELETE_CONVERSELOG_TABLE = "delete from converseLogs";
		
		try {
			db.execSQL(SQL_DELETE_CONFERENCES_TABLE);
			db.execSQL(SQL_DELETE_CONFERENCE_PROPERTIES_TABLE);
			db.execSQL(SQL_DELETE_CALL_LOGS_TABLE);
			db.execSQL(SQL_DELETE_CALL_LOG_GROUP_TABLE);
			db.execSQL(SQL_DELETE_CONVERSELOG_TABLE);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Used for stored versions below 24. It sets a preference flag when mContext is known, drops
	 * the tables named by the SQL_DROP constants, then calls onCreate to rebuild the current
	 * schema. Every earlier row in those tables is lost.
	 */
	private void upGradeDBFromOldVersion(SQLiteDatabase db) {
		Log.d(TAG, "upGradeDBFromOldVersion called");

		// mContext is null when this runs during the first helper's construction, since the
		// constructor assigns it after opening. In that case the preference is not written.
		if(mContext != null){
			PrefUtils.saveNeedToShowSessionTipToPreferece(mContext, true);
		}

		//删除所有数据库表
		db.execSQL(SQL_DROP_AVATARS_TABLE);
		db.execSQL(SQL_DROP_CONTACTS_TABLE);
		db.execSQL(SQL_DROP_CONTACTVSGROUP_TABLE);
		db.execSQL(SQL_DROP_POSITION_TABLE);
		db.execSQL(SQL_DROP_TENEMENT_TABLE);
		db.execSQL(SQL_DROP_TENEMENTEXT_TABLE);
		db.execSQL(SQL_DROP_CONTACTEXT_TABLE);
		db.execSQL(SQL_DROP_ORGUPDATE_TABLE);

		db.execSQL(SQL_DROP_GROUPS_TABLE);
		db.execSQL(SQL_DROP_VCARDS_TABLE);
		db.execSQL(SQL_DROP_MESSAGES_TABLE);
		db.execSQL(SQL_DROP_VALIDATEMESSAGE_TABLE);
		db.execSQL(SQL_DROP_CONFERENCES_TABLE);
		db.execSQL(SQL_DROP_CONFERENCE_PROPERTIES_TABLE);
		db.execSQL(SQL_DROP_SESSION_TABLE);
		db.execSQL(SQL_DROP_NON_TEXT_MESSAGES_TABLE);
		db.execSQL(SQL_DROP_OFFLINE_FILES_TABLE);

		db.execSQL(SQL_DROP_LOCAL_MAP_TABLE);
		db.execSQL(SQL_DROP_LOCAL_GROUPS_TABLE);
		db.execSQL(SQL_DROP_LOCAL_CONTACT_TABLE);
		db.execSQL(SQL_DROP_LOCAL_GROUP_2_CONTACTS_TABLE);

		db.execSQL(SQL_DROP_BASE_MESSAGES_TABLE);
		db.execSQL(SQL_DROP_CALL_LOGS_TABLE);
		db.execSQL(SQL_DROP_CALL_LOG_GROUP_TABLE);
		db.execSQL(SQL_DROP_SYSTEMMESSAGE_TABLE);

		db.execSQL(SQL_DROP_SYNCONTACT_TABLE);
		db.execSQL(SQL_DROP_EXTERNALVCARD_TABLE);
		db.execSQL(SQL_DROP_TOPCONTACT_TABLE);

		db.execSQL(SQL_DROP_CHATROOM_TABLE);
		db.execSQL(SQL_DROP_ROOMMEMBER_TABLE);
		db.execSQL(SQL_DROP_PUBLICACCOUNT_TABLE);
		db.execSQL(SQL_DROP_UNREAD_TABLE);
		db.execSQL(SQL_DROP_TOPCONTACTTYPE_TABLE);
		db.execSQL(SQL_DROP_DEPARTMENT_TABLE);
		db.execSQL(SQL_DROP_CONVERSELOG_TABLE);

		//重新创建所有表
		onCreate(db);
	}

	/**
	 * id is unique both on the column and in the table constraint. version is TEXT defaulting to
	 * 0, and parentID holds the id of the upper department as plain text.
	 */
	private void createDepartmentTable(SQLiteDatabase db) {
		String sql = "create table department("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "id TEXT UNIQUE,"
				+ "tid TEXT," + "parentID TEXT," // 上级部门ID
				+ "name TEXT," + "version TEXT DEFAULT 0,"
				+ "sortnum INTEGER DEFAULT 0,"
				+ "count INTEGER DEFAULT 0, "
				+ "UNIQUE(id) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 头像表
	private void createAvatarsTable(SQLiteDatabase db) {
		// One avatar row per jid. A new row for a jid overwrites the previous avatarid,
		// avatarid_large and url together.
		String sql = "create table avatars("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "jid TEXT,"
				+ "avatarid TEXT," + "name TEXT," + "avatarid_large TEXT," + "url TEXT, "
				+ "UNIQUE(jid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 联系人表
	private void createContactsTable(SQLiteDatabase db) {
		// jid is NOT NULL and unique. A missing jid fails the insert, and a repeated jid replaces
		// the row.
		String sql = "create table contacts("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT NOT NULL," + "name TEXT," + "pinyin TEXT,"
				+ "status INTEGER," + "status_update_time TEXT,"
				+ "sex TEXT, " + "UNIQUE(jid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 好友表，好友单独缓存
	private void createFriendsTable(SQLiteDatabase db) {
		// Same columns and rules as contacts, in a separate table. Created by onCreate and by the
		// 26 upgrade step.
		String sql = "create table friends("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT NOT NULL," + "name TEXT," + "pinyin TEXT,"
				+ "status INTEGER," + "status_update_time TEXT,"
				+ "sex TEXT, " + "UNIQUE(jid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 联系人与分组对应表
	private void createContactVsGroupsTable(SQLiteDatabase db) {
		// Membership pairs keyed by gid plus jid, so a contact can sit in many groups. Re-adding
		// the same pair replaces the row, which in effect sets sortnum to the new value.
		String sql = "create table contactvsgroup("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT NOT NULL," + "gid TEXT NOT NULL,"
				+ "sortnum INTEGER DEFAULT 0, " + "UNIQUE(gid,jid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 岗位信息表
	private void createPositionTable(SQLiteDatabase db) {
		// One row per tid and jid pair, so the same jid can hold one row in each tenant.
		// data_status defaults to 0 and is also added by upGradeDBFrom26.
		String sql = "create table positions("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "tid TEXT NOT NULL," // 租户ID
				+ "jid TEXT NOT NULL," + "org TEXT,"// 单位
				+ "orgunit TEXT,"// 部门
				+ "position TEXT,"// 岗位
				+ "telephone TEXT,"// 固定手机
				+ "extphone TEXT,"// 分机号
				+ "workemail TEXT,"// 工作邮箱
				+ "jobnumber TEXT,"// 工号
				+ "status TEXT," // 当前状态
				+ "data_status INTEGER DEFAULT 0, " // 该条信息状态
				+ "UNIQUE(tid,jid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 租户信息表
	private void createTenementsTable(SQLiteDatabase db) {
		// One row per tid. has_newer is also added by upGradeDBFrom25 with the same default of 0.
		String sql = "create table tenements("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "tid TEXT NOT NULL," + "name TEXT,"
				+ "shortname TEXT,"
				+ "sipcode TEXT," // sip
				+ "voice_gateway_enabled INTEGER DEFAULT 0," // 是否允许拨打座机
				+ "createdate TEXT," + "usercount INTEGER DEFAULT 0,"
				+ "icon TEXT," + "superadmin TEXT," + "admin TEXT,"
				+ "has_newer INTEGER DEFAULT 0, "
				+ "UNIQUE(tid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 租户扩展表
	private void createTenementExtTable(SQLiteDatabase db) {
		// Extension entries keyed by tid plus extid. category is also added by upGradeDBFrom24.
		String sql = "create table tenementexts("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "tid TEXT NOT NULL," // 租户ID
				+ "extid TEXT NOT NULL,"
				+ "dn TEXT,"
				+ "category TEXT, " // 预留扩展属性
				+ "UNIQUE(tid,extid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 联系人扩展表
	private void createContactExtTable(SQLiteDatabase db) {
		// Values keyed by tid, jid and extid together, so each jid holds one value per extension
		// in each tenant. showmode is also added by upGradeDBFrom35.
		String sql = "create table contactexts("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "tid TEXT NOT NULL," // 租户ID
				+ "jid TEXT NOT NULL," + "extid TEXT NOT NULL," + "value TEXT," +
				"showmode TEXT, " + // 预留扩展属性
				"UNIQUE(tid,jid,extid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 元信息表
	private void createMetaTable(SQLiteDatabase db) {
		// The key is tid, jid and id together. Created by onCreate and, behind an existence check,
		// by upGradeDBFrom35.
		String sql = "create table metas("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "tid TEXT NOT NULL," // 租户ID
				+ "jid TEXT NOT NULL," // 联系人jid
				+ "id TEXT NOT NULL," // 组织或者机构ID
				+ "dn TEXT," + "showmode TEXT," + "category TEXT, " + // 预留扩展属性
				"UNIQUE(tid,jid,id) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 组织更新表
	private void createOrgUpdateListTable(SQLiteDatabase db) {
		// Entries keyed by gid. status and sortnum default to 0, and version is TEXT defaulting to
		// 0.
		String sql = "create table OrgUpdateList("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "gid TEXT NOT NULL," + "tid TEXT," + "pid TEXT," +
				"name TEXT," + "status INTEGER DEFAULT 0," + "sortnum INTEGER DEFAULT 0," + "version TEXT DEFAULT 0, " + "UNIQUE(gid) ON CONFLICT REPLACE);";
		db.execSQL(sql);

	}

	// 分组信息表（用户自定义）
	private void createGroupsTable(SQLiteDatabase db) {
		// User-defined groups keyed by gid, which is also unique on the column.
		String sql = "create table groups("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "gid TEXT UNIQUE,"
				+ "name TEXT, " + "UNIQUE(gid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// vcard缓存表
	private void createVcardsTable(SQLiteDatabase db) {
		// Cards keyed by jid. version and main_version are TEXT, so comparing them in SQL compares
		// strings: "10" sorts before "9".
		String sql = "create table vcards("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid TEXT UNIQUE," // jid
				+ "nickname TEXT," // 名字
				+ "sex TEXT," // 性别
				+ "signatrue TEXT," // 个性签名
				+ "companyEmail TEXT," // 单位邮箱
				+ "workCell TEXT," // 手机号码
				+ "workPager TEXT," // 寻呼号码
				+ "pinyin TEXT," // 首字母
				+ "short_pinyin TEXT," // 名字首字母拼音
				+ "t9key TEXT," // 名字首字母T9键
				+ "english_name TEXT," // 英文名
				+ "avatar_url TEXT," // 头像地址
				+ "version TEXT DEFAULT 0," // vcard版本号
				+ "main_version TEXT DEFAULT 0, " // vcard主版本号
				+ "UNIQUE(jid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	// 消息存储表
	private void createMessagesTable(SQLiteDatabase db) {
		// Text messages keyed by packetid. Storing the same packet again replaces its row, so one
		// row remains holding the last written sendState.
		String sql = "create table messages("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "packetid TEXT," + "participant TEXT," // 参与会话的用户
				+ "senderId TEXT," // 消息发出者的id-jid
				+ "senderName TEXT," // 消息发出者的名字
				+ "timestamp TEXT," + "body TEXT," + "islocal INTEGER,"
				+ "iserror INTEGER," + "sendState INTEGER," // 发送消息时的状态
				+ "direction INTEGER, "
				+ "UNIQUE(packetid) ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}
	

	/**
	 * 创建应用表
	 * @param db
	 */
	private void createAppsTable(SQLiteDatabase db) {
		// Apps keyed by agentid. tid is NOT NULL but defaults to 0, so leaving it out stores 0
		// instead of failing. msg_count is TEXT.
		String sql = "CREATE TABLE " + "apps" + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "agentid TEXT NOT NULL," //应用ID
                + "tid TEXT NOT NULL DEFAULT 0," //所属租户
                + "name TEXT," //应用名称
                + "desc TEXT," //应用的描述
                + "icon TEXT," //应用图片地址
                + "url TEXT," //应用地址
                + "modification TEXT," //当前版本
                + "client_type INTEGER DEFAULT 0," //客户端类型
                + "is_notify INTEGER DEFAULT 0," //是否开启通知提醒
                + "msg_count TEXT," //应用消息未读条数
                + "is_new INTEGER DEFAULT 0," //是否有新的应用需要添加
                + "sort INTEGER DEFAULT 0,"
                + " UNIQUE (agentid) ON CONFLICT REPLACE);";
		
		db.execSQL(sql);
	}

	/**
	 * Finds the table's row in sqlite_master and tests its stored CREATE text with LIKE
	 * '%column%', so any occurrence of the name in that statement counts. For example, checking
	 * category on tenementexts matches "category TEXT". LIKE ignores ASCII case, and any exception
	 * is printed and yields false.
	 */
	private boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select * from sqlite_master where name = ? and sql like ?",
					new String[] { tableName, "%" + columnName + "%" });

			if (null != cursor && cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}

		}

		return result;
	}

	/**
	 * Counts sqlite_master entries of type table with that name. The count query yields one row,
	 * so the result is true when that count is nonzero. Errors are printed and read as false,
	 * which leads callers to create the table.
	 */
	private boolean checkTableExists(SQLiteDatabase db, String tableName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			String sql = "SELECT count(*) AS 'cnt' FROM sqlite_master WHERE type = 'table' AND name = ?" ;
			cursor = db.rawQuery(sql, new String[]{tableName});
			if (cursor != null && cursor.moveToNext()) {
				if(cursor.getInt(0) != 0){
					result = true;
				}else {
					result = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

}
