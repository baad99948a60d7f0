/*
 * Serves one encrypted per-account SQLCipher database through ContentProvider calls: each path
 * registered on the single authority names a table of the same name, and a trailing numeric
 * segment addresses one row. The database is opened outside the provider lifecycle: createUserDB
 * stores the key and file name and builds the process-wide helper, and getHelperInstance rebuilds
 * that helper from the saved name and key once it is cleared. The five data methods match the uri,
 * pick a table, run SQL on the helper's writable database and notify the resolver when something
 * changed. testClientKey only checks a key on a separate helper.
 */
package com.renlelia.qixin.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.PrefUtils;

import java.util.regex.Pattern;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * UserData database related interface.
 */

public class UserDataProvider extends ContentProvider {
    /**
     * Log tag shared by the JeLog and Log calls below, taken from the simple class name.
     */
    private static final String TAG = UserDataProvider.class.getSimpleName();

    /**
     * Accepts only one row count, or an offset and a count separated by a comma, with optional
     * spaces around each number. matches() must cover the whole string, so "20" and " 10 , 20 "
     * pass, while "20 offset 5" and "-1" fail and query then runs with no limit at all.
     */
    private static final Pattern sLimitPattern = Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");

    /**
     * Name of the uri query parameter that query reads as the SQL limit, so a caller asks for the
     * first 20 rows by appending ?limit=20 to a table uri such as the messages path.
     */
    public static final String KEY_LIMIT = "limit";

    /**
     * One helper is shared by every caller in the process. It is created by createUserDB or lazily
     * by getHelperInstance, and cleared by deleteDatabase or by createUserDB for another database.
     */
    private static SqliteHelper sqliteHelper = null;
    /** The name the shared helper was built with, so that createUserDB knows another account's. */
    private static String sqliteHelperName = null;
    /**
     * Set by createUserDB on every call, before anything can fail, and read by getHelperInstance
     * when it has to rebuild the helper. It stays null until createUserDB runs in this process,
     * and deleteDatabase leaves it untouched.
     */
    private static String password = null;

    /* UriMatcher Type Code */
    private static final int CONTACTS = 1;
    /**
     * Each table has two codes: the odd one for the table uri and the next even one, like this
     * one, for a single-row uri that ends in a number. The values only need to be distinct,
     * because they are private and used solely as UriMatcher codes and switch labels in this
     * class.
     */
    private static final int CONTACTS_ID = 2;
    private static final int VCARDS = 3;
    private static final int VCARDS_ID = 4;
    private static final int MESSAGES = 5;
    private static final int MESSAGES_ID = 6;
    private static final int SESSIONS = 7;
    private static final int SESSIONS_ID = 8;
    private static final int GROUPS = 9;
    private static final int GROUPS_ID = 10;
    private static final int ROOMS = 11;
    private static final int ROOMS_ID = 12;
    private static final int CONFERENCE = 13;
    private static final int CONFERENCE_ID = 14;
    private static final int NONTEXTMESSAGES = 15;
    private static final int NONTEXTMESSAGES_ID = 16;
    private static final int OFFLINEFILES = 17;
    private static final int OFFLINEFILES_ID = 18;
    private static final int AVATAR = 19;
    private static final int AVATAR_ID = 20;
    private static final int LOCALGROUPMAP = 21;
    private static final int LOCALGROUPMAP_ID = 22;
    private static final int LOCALGROUP2CONTACT = 23;
    private static final int LOCALGROUP2CONTACT_ID = 24;
    private static final int LOCALMAPTABLE = 25;
    private static final int LOCALMAPTABLE_ID = 26;
    private static final int BASEMESSAGE = 27;
    private static final int BASEMESSAGE_ID = 28;
    private static final int CONFERENCEPROPERTY = 29;
    private static final int CONFERENCEPROPERTY_ID = 30;
    private static final int CALLLOGTABLE = 31;
    private static final int CALLLOGTABLE_ID = 32;
    private static final int CALLLOGGROUPTABLE = 33;
    private static final int CALLLOGGROUPTABLE_ID = 34;
    private static final int SYSTEMMESSAGES = 35;
    private static final int SYSTEMMESSAGES_ID = 36;
    private static final int EXTERNALVCARDS = 37;
    private static final int EXTERNALVCARDS_ID = 38;
    private static final int DISCUSSGROUPS = 39;
    private static final int DISCUSSGROUPS_ID = 40;
    private static final int DEPARTMENTS = 41;
    private static final int DEPARTMENTS_ID = 42;
    private static final int TOPCONTACTS = 43;
    private static final int TOPCONTACTS_ID = 44;
    private static final int SCHEDULE = 45;
    private static final int SCHEDULE_ID = 46;
    private static final int CHATROOM = 47;
    private static final int CHATROOM_ID = 48;
    private static final int ROOMMEMBER = 49;
    private static final int ROOMMEMBER_ID = 50;
    private static final int PUBLICACCOUNT = 51;
    private static final int PUBLICACCOUNT_ID = 52;
    private static final int UNREAD = 53;
    private static final int UNREAD_ID = 54;
    private static final int TOPCONTACT_TYPE = 55;
    private static final int TOPCONTACT_TYPE_ID = 56;
    private static final int VALIDATEMESSAGES = 57;
    private static final int VALIDATEMESSAGES_ID = 58;
    private static final int LOCALCONTACT = 59;
    private static final int LOCALCONTACT_ID = 60;

    /**
     * The numbering simply continues where the previous block stopped; a new table needs its own
     * unused odd and even pair, a path in the static block and a case in every switch that should
     * accept it.
     */
    private static final int POSITION = 61;
    private static final int POSITION_ID = 62;
    private static final int CONTACTEXT = 63;
    private static final int CONTACTEXT_ID = 64;

    /**
     * The contact-to-group table is reached through the singular path "contactvsgroup", which is
     * also the literal table name used in query, insert, update and delete.
     */
    private static final int CONTACTVSGROUP = 65;
    private static final int CONTACTVSGROUP_ID = 66;
    private static final int ORGUPDATELIST = 67;
    private static final int ORGUPDATELIST_ID = 68;

    /**
     * Tenement codes are registered near the top of the static block but numbered here; the
     * registration order does not matter to UriMatcher, only the code value.
     */
    private static final int TENEMENT = 69;
    private static final int TENEMENT_ID = 70;

    /**
     * The converse codes map to the "converseLogs" path and table; the table name differs from the
     * constant name, so search by the string when renaming.
     */
    private static final int CONVERSE = 71;
    private static final int CONVERSE_ID = 72;

    /**
     * The tenement extension table has its own pair of codes, separate from the tenement pair
     * above it.
     */
    private static final int TENEMENTEXT = 73;
    private static final int TENEMENTEXT_ID = 74;

    /**
     * The last four pairs (friends, apps, news, metas) are handled by every switch in this class,
     * including bulkInsert, unlike several older tables.
     */
    private static final int FRIENDS = 75;
    private static final int FRIENDS_ID = 76;
    private static final int APPS = 77;
    private static final int APPS_ID = 78;
    private static final int NEWS = 79;
    private static final int NEWS_ID = 80;
    /**
     * The meta codes map to the plural path and table "metas", so a rename must change the path
     * string, the getType strings and every setTables or table_name literal together.
     */
    private static final int META = 81;
    private static final int META_ID = 82;

    /* UriMatcher */
    public static final UriMatcher uriMatcher;

    /* Initialize the uriMatcher */
    static {
        // Public so that other code can reuse the same code mapping. A uri that fits no registered
        // pattern yields NO_MATCH, which reaches the default branch of each switch: getType
        // throws, while the other methods leave no table chosen.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Every table is registered twice on the same authority, once bare and once with "/#". The
        // "#" wildcard only matches a segment made of digits, so a path like contacts/abc is not
        // matched at all, and contacts/15 becomes CONTACTS_ID.
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "contacts", CONTACTS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "contacts" + "/#", CONTACTS_ID);

        // Paths are matched exactly and case-sensitively by UriMatcher, so the spelling here must
        // equal the spelling callers put in their uris and the table names used in the switches.
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "positions", POSITION);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "positions" + "/#", POSITION_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "tenements", TENEMENT);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "tenements" + "/#", TENEMENT_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "tenementexts", TENEMENTEXT);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "tenementexts" + "/#", TENEMENTEXT_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "contactexts", CONTACTEXT);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "contactexts" + "/#", CONTACTEXT_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "contactvsgroup", CONTACTVSGROUP);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "contactvsgroup" + "/#", CONTACTVSGROUP_ID);



        // Mixed-case paths such as validateMessages below must be requested with the same
        // capitals, since "validatemessages" would not match.
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "vcards", VCARDS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "vcards" + "/#", VCARDS_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "messages", MESSAGES);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "messages" + "/#", MESSAGES_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "validateMessages", VALIDATEMESSAGES);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "validateMessages" + "/#", VALIDATEMESSAGES_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "sessions", SESSIONS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "sessions" + "/#", SESSIONS_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "groups", GROUPS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "groups" + "/#", GROUPS_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "rooms", ROOMS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "rooms" + "/#", ROOMS_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "conferences", CONFERENCE);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "conferences" + "/#", CONFERENCE_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "conferenceProperty", CONFERENCEPROPERTY);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "conferenceProperty" + "/#", CONFERENCEPROPERTY_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "avatars", AVATAR);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "avatars" + "/#", AVATAR_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "basemessages", BASEMESSAGE);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "basemessages" + "/#", BASEMESSAGE_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "nonTextMessages", NONTEXTMESSAGES);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "nonTextMessages" + "/#", NONTEXTMESSAGES_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "offlineFiles", OFFLINEFILES);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "offlineFiles" + "/#", OFFLINEFILES_ID);
        // The local-data tables use mixed spellings: "localMapTable", "localgroups",
        // "localGroup2Contact" and "localContact"; each is also the literal table name, so keep
        // them identical everywhere.
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "localMapTable", LOCALMAPTABLE);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "localMapTable" + "/#", LOCALMAPTABLE_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "localgroups", LOCALGROUPMAP);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "localgroups" + "/#", LOCALGROUPMAP_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "localGroup2Contact", LOCALGROUP2CONTACT);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "localGroup2Contact" + "/#", LOCALGROUP2CONTACT_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "localContact", LOCALCONTACT);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "localContact" + "/#", LOCALCONTACT_ID);

        // Call logs and their grouped view are two separate tables, "callLogs" and
        // "callLogsgroup", each with its own pair of codes.
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "callLogs", CALLLOGTABLE);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "callLogs" + "/#", CALLLOGTABLE_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "callLogsgroup", CALLLOGGROUPTABLE);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "callLogsgroup" + "/#", CALLLOGGROUPTABLE_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "systemMessages", SYSTEMMESSAGES);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "systemMessages" + "/#", SYSTEMMESSAGES_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "externalvcards", EXTERNALVCARDS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "externalvcards" + "/#", EXTERNALVCARDS_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "discussGroups", DISCUSSGROUPS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "discussGroups" + "/#", DISCUSSGROUPS_ID);

        // The department path and table are singular, "department", although the codes are named
        // DEPARTMENTS.
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "department", DEPARTMENTS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "department" + "/#", DEPARTMENTS_ID);

        // This path starts with capitals, "OrgUpdateList"; a lowercase request returns NO_MATCH.
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "OrgUpdateList", ORGUPDATELIST);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "OrgUpdateList" + "/#", ORGUPDATELIST_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "topContacts", TOPCONTACTS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "topContacts" + "/#", TOPCONTACTS_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "schedules", SCHEDULE);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "schedules" + "/#", SCHEDULE_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "chatRooms", CHATROOM);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "chatRooms" + "/#", CHATROOM_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "roomMembers", ROOMMEMBER);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "roomMembers" + "/#", ROOMMEMBER_ID);

        // Public accounts, unread counts and top-contact types each follow the same bare and "/#"
        // pattern.
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "publicAccounts", PUBLICACCOUNT);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "publicAccounts" + "/#", PUBLICACCOUNT_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "unread", UNREAD);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "unread" + "/#", UNREAD_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "topContactType", TOPCONTACT_TYPE);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "topContactType" + "/#", TOPCONTACT_TYPE_ID);

        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "converseLogs", CONVERSE);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "converseLogs" + "/#", CONVERSE_ID);

        // The four newest tables are registered last; their order among addURI calls has no effect
        // on matching.
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "friends", FRIENDS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "friends" + "/#", FRIENDS_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "apps", APPS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "apps" + "/#", APPS_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "news", NEWS);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "news" + "/#", NEWS_ID);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "metas", META);
        uriMatcher.addURI("com.renlelia.qixin.providers.userdataprovider", "metas" + "/#", META_ID);
    }

    /**
     * MIME type for the given uri
     */
    @Override
    public String getType(Uri uri) {
        // Assigned in every case before the single return, since the default case throws instead
        // of falling through.
        String type;
        // Returns "vnd.android.cursor.dir/<path>" for a table uri and
        // "vnd.android.cursor.item/<path>" for a row uri, where <path> repeats the registered path
        // with its capitals; for example a uri ending in messages/9 gives
        // vnd.android.cursor.item/messages.
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
                type = "vnd.android.cursor.dir/contacts";
                break;
            // The item form is chosen purely by the numeric segment; whether a row with that id
            // exists is not checked here.
            case CONTACTS_ID:
                type = "vnd.android.cursor.item/contacts";
                break;

            case POSITION:
                type = "vnd.android.cursor.dir/positions";
                break;
            case POSITION_ID:
                type = "vnd.android.cursor.item/positions";
                break;

            case TENEMENT:
                type = "vnd.android.cursor.dir/tenements";
                break;
            case TENEMENT_ID:
                type = "vnd.android.cursor.item/tenements";
                break;


            case TENEMENTEXT:
                type = "vnd.android.cursor.dir/tenementexts";
                break;
            case TENEMENTEXT_ID:
                type = "vnd.android.cursor.item/tenementexts";
                break;
            case CONTACTEXT:
                type = "vnd.android.cursor.dir/contactexts";
                break;
            case CONTACTEXT_ID:
                type = "vnd.android.cursor.item/contactexts";
                break;
            case CONTACTVSGROUP:
                type = "vnd.android.cursor.dir/contactvsgroup";
                break;
            case CONTACTVSGROUP_ID:
                type = "vnd.android.cursor.item/contactvsgroup";
                break;


            // The following cases keep the same dir and item naming; adding a table means adding
            // both of its cases here, or getType throws for it.
            case VCARDS:
                type = "vnd.android.cursor.dir/vcards";
                break;
            case VCARDS_ID:
                type = "vnd.android.cursor.item/vcards";
                break;
            case MESSAGES:
                type = "vnd.android.cursor.dir/messages";
                break;
            case MESSAGES_ID:
                type = "vnd.android.cursor.item/messages";
                break;
            case SESSIONS:
                type = "vnd.android.cursor.dir/sessions";
                break;
            case SESSIONS_ID:
                type = "vnd.android.cursor.item/sessions";
                break;
            case GROUPS:
                type = "vnd.android.cursor.dir/groups";
                break;
            case GROUPS_ID:
                type = "vnd.android.cursor.item/groups";
                break;
            case ROOMS:
                type = "vnd.android.cursor.dir/rooms";
                break;
            case ROOMS_ID:
                type = "vnd.android.cursor.item/rooms";
                break;
            case CONFERENCE:
                type = "vnd.android.cursor.dir/conferences";
                break;
            case CONFERENCE_ID:
                type = "vnd.android.cursor.item/conferences";
                break;
            case CONFERENCEPROPERTY:
                type = "vnd.android.cursor.dir/conferenceProperty";
                break;
            case CONFERENCEPROPERTY_ID:
                type = "vnd.android.cursor.item/conferenceProperty";
                break;
            case AVATAR:
                type = "vnd.android.cursor.dir/avatars";
                break;
            case AVATAR_ID:
                type = "vnd.android.cursor.item/avatars";
                break;
            case BASEMESSAGE:
                type = "vnd.android.cursor.dir/basemessages";
                break;
            case BASEMESSAGE_ID:
                type = "vnd.android.cursor.item/basemessages";
                break;
            case NONTEXTMESSAGES:
                type = "vnd.android.cursor.dir/nonTextMessages";
                break;
            case NONTEXTMESSAGES_ID:
                type = "vnd.android.cursor.item/nonTextMessages";
                break;
            case OFFLINEFILES:
                type = "vnd.android.cursor.dir/offlineFiles";
                break;
            case OFFLINEFILES_ID:
                type = "vnd.android.cursor.item/offlineFiles";
                break;
            case LOCALMAPTABLE:
                type = "vnd.android.cursor.dir/localMapTable";
                break;
            case LOCALMAPTABLE_ID:
                type = "vnd.android.cursor.item/localMapTable";
                break;
            case LOCALGROUPMAP:
                type = "vnd.android.cursor.dir/localgroups";
                break;
            case LOCALGROUPMAP_ID:
                type = "vnd.android.cursor.item/localgroups";
                break;
            case LOCALGROUP2CONTACT:
                type = "vnd.android.cursor.dir/localGroup2Contact";
                break;
            case LOCALGROUP2CONTACT_ID:
                type = "vnd.android.cursor.item/localGroup2Contact";
                break;
            case LOCALCONTACT:
                type = "vnd.android.cursor.dir/localContact";
                break;
            case LOCALCONTACT_ID:
                type = "vnd.android.cursor.item/localContact";
                break;
            case CALLLOGTABLE:
                type = "vnd.android.cursor.dir/callLogs";
                break;
            case CALLLOGTABLE_ID:
                type = "vnd.android.cursor.item/callLogs";
                break;
            case CALLLOGGROUPTABLE:
                type = "vnd.android.cursor.dir/callLogsgroup";
                break;
            case CALLLOGGROUPTABLE_ID:
                type = "vnd.android.cursor.item/callLogsgroup";
                break;
            case SYSTEMMESSAGES:
                type = "vnd.android.cursor.dir/systemMessages";
                break;
            case SYSTEMMESSAGES_ID:
                type = "vnd.android.cursor.item/systemMessages";
                break;
            case EXTERNALVCARDS:
                type = "vnd.android.cursor.dir/externalvcards";
                break;
            case EXTERNALVCARDS_ID:
                type = "vnd.android.cursor.item/externalvcards";
                break;
            case DISCUSSGROUPS:
                type = "vnd.android.cursor.dir/discussGroups";
                break;
            case DISCUSSGROUPS_ID:
                type = "vnd.android.cursor.item/discussGroups";
                break;
            // The department path keeps its singular form in the MIME type as well.
            case DEPARTMENTS:
                type = "vnd.android.cursor.dir/department";
                break;
            case DEPARTMENTS_ID:
                type = "vnd.android.cursor.item/department";
                break;
            // The MIME subtype keeps the capital letters of the path, so it reads
            // vnd.android.cursor.dir/OrgUpdateList.
            case ORGUPDATELIST:
                type = "vnd.android.cursor.dir/OrgUpdateList";
                break;
            case ORGUPDATELIST_ID:
                type = "vnd.android.cursor.item/OrgUpdateList";
                break;

            case TOPCONTACTS:
                type = "vnd.android.cursor.dir/topContacts";
                break;
            case TOPCONTACTS_ID:
                type = "vnd.android.cursor.item/topContacts";
                break;
            case SCHEDULE:
                type = "vnd.android.cursor.dir/schedules";
                break;
            case SCHEDULE_ID:
                type = "vnd.android.cursor.item/schedules";
                break;
            case CHATROOM:
                type = "vnd.android.cursor.dir/chatRooms";
                break;
            case CHATROOM_ID:
                type = "vnd.android.cursor.item/chatRooms";
                break;
            case ROOMMEMBER:
                type = "vnd.android.cursor.dir/roomMembers";
                break;
            case ROOMMEMBER_ID:
                type = "vnd.android.cursor.item/roomMembers";
                break;
            case PUBLICACCOUNT:
                type = "vnd.android.cursor.dir/publicAccounts";
                break;
            case PUBLICACCOUNT_ID:
                type = "vnd.android.cursor.item/publicAccounts";
                break;
            case UNREAD:
                type = "vnd.android.cursor.dir/unread";
                break;
            case UNREAD_ID:
                type = "vnd.android.cursor.item/unread";
                break;
            case TOPCONTACT_TYPE:
                type = "vnd.android.cursor.dir/topContactType";
                break;
            case TOPCONTACT_TYPE_ID:
                type = "vnd.android.cursor.item/topContactType";
                break;
            case VALIDATEMESSAGES:
                type = "vnd.android.cursor.dir/validateMessages";
                break;
            case VALIDATEMESSAGES_ID:
                type = "vnd.android.cursor.item/validateMessages";
                break;

            case CONVERSE:
                type = "vnd.android.cursor.dir/converseLogs";
                break;
            case CONVERSE_ID:
                type = "vnd.android.cursor.item/converseLogs";
                break;

            case FRIENDS:
                type = "vnd.android.cursor.dir/friends";
                break;
            case FRIENDS_ID:
                type = "vnd.android.cursor.item/friends";
                break;
            case APPS:
                type = "vnd.android.cursor.dir/apps";
                break;
            case APPS_ID:
                type = "vnd.android.cursor.item/apps";
                break;
            case NEWS:
                type = "vnd.android.cursor.dir/news";
                break;
            case NEWS_ID:
                type = "vnd.android.cursor.item/news";
                break;
            // The meta types use the plural "metas", matching the path rather than the constant
            // name.
            case META:
                type = "vnd.android.cursor.dir/metas";
                break;
            case META_ID:
                type = "vnd.android.cursor.item/metas";
                break;
            default:
                // Any unregistered uri ends here; the message joins the text and the uri with no
                // space between them.
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        return type;
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the provider only becomes usable once createUserDB has stored a
        // key in this process, because getHelperInstance needs both a saved file name and a
        // non-null password.
        return true;
    }

    /**
     * the first step to utilize database is to create or open it. createUserDB helps to do this work and
     * then save the current database file name to Preference for further using.
     *
     * @param context current context
     * @param dbFileName database file name
     * @param dbPass database password
     * @return true when database is ready for use, other false.
     */
    public static synchronized boolean createUserDB(Context context, String dbFileName, String dbPass) {
        // Stored first, so even when opening fails below the password stays recorded and a later
        // getHelperInstance will try again with it.
        password = dbPass;
        JeLog.d(TAG, "Login process, createUserDB called");
        // Wall-clock start for the total time logged at the end of the method.
        long startTime = System.currentTimeMillis();

        // Store current database name
        PrefUtils.saveDatabaseNameToPreferece(context, dbFileName);

        // An existing helper is kept for the same file name, whatever the password. One open on
        // another name (the account logged out before this login) is closed and a new one built.
        if (sqliteHelper != null && !dbFileName.equals(sqliteHelperName)) {
            // Closes the helper for the previous file name before replacing it, so two helpers for
            // different accounts are never kept at once by this class.
            sqliteHelper.close();
            sqliteHelper = null;
        }
        if (sqliteHelper == null) {
            try {
                // The bare name is kept in preferences while the file gets the suffix, so
                // getHelperInstance can rebuild the same file by appending the same suffix and
                // version. sqliteHelperName is set only after the constructor returns, so a
                // throwing constructor leaves both fields null and the method returns false.
                sqliteHelper = new SqliteHelper(context, dbFileName + "_dyqx.db", dbPass, null, 38);
                sqliteHelperName = dbFileName;
            } catch (SQLiteException e) {
                JeLog.stackTrace(TAG, e);
                return false;
            }

            // Logged only when a new helper was built; the reuse branch logs its own message.
            JeLog.d(TAG, "createUserDB for: " + dbFileName);

            /*
             * Update the old version database.
             */
            if (JeApplication.isNeed2UpdateDatabase){
                // The three upgrade steps run only when a new helper was built and the application
                // flag is set. The flag is cleared only after all three finish; if one throws, the
                // exception is printed, the flag stays set and the steps run again on the next
                // createUserDB that builds a helper.
                try {
                    // currentThreadTimeMillis counts this thread's running time, not wall time, so
                    // the logged upgrade time leaves out any time spent waiting.
                    long startUpdate = SystemClock.currentThreadTimeMillis();
                    // delete the system_message session
                    SessionHelper.getHelperInstance(context).delSession("system_message");
                    // update offlineFile path
                    OfflineFileHelper.getHelperInstance(context).updateOfflineFilePath();
                    //update nonText path
                    NonTextMessageHelper.getHelperInstance(context).updateNonTextPath();
                    JeApplication.isNeed2UpdateDatabase = false;
                    JeLog.d(TAG,"Update Database time " + (SystemClock.currentThreadTimeMillis() - startUpdate) + "ms");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            // Reached on a repeated call for the name whose helper is still open. The password
            // only changes the stored one.
            JeLog.d(TAG, "sqliteHelper is not null " + dbFileName);
        }

        // Total wall time of the call, including saving the name, opening and any upgrade.
        long endTime = System.currentTimeMillis();
        long duringTime = endTime - startTime;
        JeLog.d(TAG, "createUserDB, total time exhaust: " + duringTime + "ms");
        // Also true in the reuse branch, where nothing was opened; only a SQLiteException from the
        // constructor gives false.
        return true;
    }

    /**
     * when create a userdata provider, caller have to call the createUserDB first then it can use the database.
     * but sometimes, test the clientkey process will use this function, which is not need to call the create action.
     * At this moment, we use $context $fileName and $password to new a SqliteHelper instance.
     *
     * @param context that used to test client key
     * @param fileName database file name prefix
     * @param password current user password
     * @return true if ok to open the database,otherwise false.
     */
    public static synchronized boolean testClientKey(Context context, String fileName, String password) {
        // Uses its own helper and never touches sqliteHelper, sqliteHelperName or the stored
        // password, so checking a key cannot replace the open database. Being synchronized on the
        // class, it waits for createUserDB and getHelperInstance and they wait for it.
        boolean result = true;
        if (TextUtils.isEmpty(password)) {
            // A null or empty password returns false before any file is opened.
            return false;
        }
        SqliteHelper testSqliteHandler = null;
        // create or open SQLCIPHER database
        try {
            // Same suffix and version as createUserDB, so it opens the very file createUserDB
            // would use for this name.
            testSqliteHandler = new SqliteHelper(context, fileName + "_dyqx.db", password, null, 38);
            // The read is what proves the key: if the key cannot open the file, the
            // SQLiteException is caught below and the result becomes false.
            SQLiteDatabase db = testSqliteHandler.getReadableDatabase();
            if (db == null || !db.isOpen()) {
                result = false;
            } else {
                // The opened database is closed straight away, since only the fact that it opened
                // is reported.
                db.close();
            }
        } catch (SQLiteException e) {
            JeLog.stackTrace(TAG, e);
            result = false;
        }

        return result;
    }

    /**
     * the method used to get the SqliteHelper instance.
     *
     * @param context current context.
     * @return sqliteHelper instance or null.
     */
    public static synchronized SqliteHelper getHelperInstance(Context context) {
        // Rebuilds the helper from the name saved by createUserDB and the password last passed to
        // it. In a process where createUserDB has not run, no key is known and no helper is built:
        // opening without one would create an unencrypted file that the key later fails to open.
        if (sqliteHelper == null && password != null) {
            // The name saved by createUserDB; if preferences hold no name, nothing is built and
            // null is returned.
            String filename = PrefUtils.getDatabaseNameFromPreferece(context);
            try {
                if (!TextUtils.isEmpty(filename)) {
                    // Rebuilds with the same suffix and version as createUserDB and records the
                    // name, so a following createUserDB for the same name keeps this helper
                    // instead of replacing it.
                    sqliteHelper = new SqliteHelper(context, filename + "_dyqx.db", password, null, 38);
                    sqliteHelperName = filename;
                    JeLog.d(TAG, "getHelperInstance filename " + filename);
                }else {
                    JeLog.d(TAG, "getHelperInstance filename is null");
                }
            } catch (SQLiteException e) {
                // A failing constructor is only logged, leaving sqliteHelper null, so the caller
                // receives null.
                JeLog.stackTrace(TAG, e);
            }
        }
        // Null when createUserDB never ran in this process, when no name is saved, or when opening
        // failed; query checks for null before using the result.
        return sqliteHelper;
    }

    /**
     * the method delete a database with the name $dbFileName.
     *
     * @param context current context.
     * @param dbFileName the database name you want to delete
     */
    public static void deleteDatabase(Context context, String dbFileName) {
        // Closes the shared helper whatever its name, even if dbFileName names another file. The
        // stored password and saved name stay, so a later getHelperInstance builds a new helper
        // from them.
        if (null != sqliteHelper) {
            sqliteHelper.close();
            sqliteHelper = null;
        }
        // The name is passed through unchanged; no suffix is appended here, unlike the
        // constructors above.
        context.deleteDatabase(dbFileName);
    }

    /**
     * Query method for database
     *
     * @param uri Access path
     * @param projection column names, Which fields need to query
     * @param selection Search criteria
     * @param selectionArgs If have the '?' in the SQL statement, will use this param to complete it
     * @param sortOrder Sort method
     * @return Information set
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The builder collects the table and, for row uris, an id condition; the caller's
        // selection is later joined to that condition with AND.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
                qb.setTables("contacts");
                break;
            case CONTACTS_ID:
                qb.setTables("contacts");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case POSITION:
                qb.setTables("positions");
                break;
            case POSITION_ID:
                qb.setTables("positions");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case TENEMENT:
                qb.setTables("tenements");
                break;
            case TENEMENT_ID:
                qb.setTables("tenements");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case TENEMENTEXT:
                qb.setTables("tenementexts");
                break;
            case TENEMENTEXT_ID:
                qb.setTables("tenementexts");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case CONTACTEXT:
                qb.setTables("contactexts");
                break;
            case CONTACTEXT_ID:
                qb.setTables("contactexts");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case CONTACTVSGROUP:
                qb.setTables("contactvsgroup");
                break;
            case CONTACTVSGROUP_ID:
                qb.setTables("contactvsgroup");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case VCARDS:
                qb.setTables("vcards");
                break;
            case VCARDS_ID:
                qb.setTables("vcards");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case MESSAGES:
                qb.setTables("messages");
                break;
            case MESSAGES_ID:
                qb.setTables("messages");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            // Each row case repeats the same pattern: table name from the path, and the second
            // segment as the _id condition.
            case VALIDATEMESSAGES:
                qb.setTables("validateMessages");
                break;
            case VALIDATEMESSAGES_ID:
                qb.setTables("validateMessages");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case SESSIONS:
                qb.setTables("sessions");
                break;
            case SESSIONS_ID:
                qb.setTables("sessions");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case GROUPS:
                qb.setTables("groups");
                break;
            case GROUPS_ID:
                qb.setTables("groups");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case ROOMS:
                qb.setTables("rooms");
                break;
            case ROOMS_ID:
                qb.setTables("rooms");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case CONFERENCE:
                qb.setTables("conferences");
                break;
            case CONFERENCE_ID:
                qb.setTables("conferences");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case CONFERENCEPROPERTY:
                qb.setTables("conferenceProperty");
                break;
            case CONFERENCEPROPERTY_ID:
                qb.setTables("conferenceProperty");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case AVATAR:
                qb.setTables("avatars");
                break;
            case AVATAR_ID:
                qb.setTables("avatars");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case BASEMESSAGE:
                qb.setTables("basemessages");
                break;
            case BASEMESSAGE_ID:
                qb.setTables("basemessages");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case NONTEXTMESSAGES:
                qb.setTables("nonTextMessages");
                break;
            case NONTEXTMESSAGES_ID:
                qb.setTables("nonTextMessages");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case OFFLINEFILES:
                qb.setTables("offlineFiles");
                break;
            case OFFLINEFILES_ID:
                qb.setTables("offlineFiles");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case LOCALMAPTABLE:
                qb.setTables("localMapTable");
                break;
            case LOCALMAPTABLE_ID:
                qb.setTables("localMapTable");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case LOCALGROUPMAP:
                qb.setTables("localgroups");
                break;
            case LOCALGROUPMAP_ID:
                qb.setTables("localgroups");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case LOCALGROUP2CONTACT:
                qb.setTables("localGroup2Contact");
                break;
            case LOCALGROUP2CONTACT_ID:
                qb.setTables("localGroup2Contact");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case LOCALCONTACT:
                qb.setTables("localContact");
                break;
            case LOCALCONTACT_ID:
                qb.setTables("localContact");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case CALLLOGTABLE:
                qb.setTables("callLogs");
                break;
            case CALLLOGTABLE_ID:
                qb.setTables("callLogs");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case CALLLOGGROUPTABLE:
                qb.setTables("callLogsgroup");
                break;
            case CALLLOGGROUPTABLE_ID:
                qb.setTables("callLogsgroup");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case SYSTEMMESSAGES:
                qb.setTables("systemMessages");
                break;
            case SYSTEMMESSAGES_ID:
                qb.setTables("systemMessages");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case EXTERNALVCARDS:
                qb.setTables("externalvcards");
                break;
            case EXTERNALVCARDS_ID:
                qb.setTables("externalvcards");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case DISCUSSGROUPS:
                qb.setTables("discussGroups");
                break;
            case DISCUSSGROUPS_ID:
                qb.setTables("discussGroups");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            // The department table is queried under its singular name.
            case DEPARTMENTS:
                qb.setTables("department");
                break;
            case DEPARTMENTS_ID:
                qb.setTables("department");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case TOPCONTACTS:
                qb.setTables("topContacts");
                break;
            case TOPCONTACTS_ID:
                qb.setTables("topContacts");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case SCHEDULE:
                qb.setTables("schedules");
                break;
            case SCHEDULE_ID:
                qb.setTables("schedules");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case CHATROOM:
                qb.setTables("chatRooms");
                break;
            case CHATROOM_ID:
                qb.setTables("chatRooms");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case ROOMMEMBER:
                qb.setTables("roomMembers");
                break;
            case ROOMMEMBER_ID:
                qb.setTables("roomMembers");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case PUBLICACCOUNT:
                qb.setTables("publicAccounts");
                break;
            case PUBLICACCOUNT_ID:
                qb.setTables("publicAccounts");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case UNREAD:
                qb.setTables("unread");
                break;
            case UNREAD_ID:
                qb.setTables("unread");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case TOPCONTACT_TYPE:
                qb.setTables("topContactType");
                break;
            case TOPCONTACT_TYPE_ID:
                qb.setTables("topContactType");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            // The capitalised table name is passed as written.
            case ORGUPDATELIST:
                qb.setTables("OrgUpdateList");
                break;
            case ORGUPDATELIST_ID:
                qb.setTables("OrgUpdateList");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case CONVERSE:
                qb.setTables("converseLogs");
                break;
            case CONVERSE_ID:
                qb.setTables("converseLogs");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case FRIENDS:
                qb.setTables("friends");
                break;
            case FRIENDS_ID:
                qb.setTables("friends");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case APPS:
                qb.setTables("apps");
                break;
            case APPS_ID:
                qb.setTables("apps");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case NEWS:
                qb.setTables("news");
                break;
            case NEWS_ID:
                qb.setTables("news");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            // Last registered table; a new table needs both of its cases added here.
            case META:
                qb.setTables("metas");
                break;
            case META_ID:
                qb.setTables("metas");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
                default:
                    break;
        }

        // With no sort order given, rows come back in ascending _id order, which for rows inserted
        // by this provider is insertion order.
        String orderBy = null;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = BaseColumns._ID + " asc";
        } else {
            orderBy = sortOrder;
        }

        // The limit travels as a uri parameter because query has no limit argument in this
        // signature.
        String limit = uri.getQueryParameter(KEY_LIMIT);
        if (!TextUtils.isEmpty(limit)) {
            // A value that is present but malformed is dropped with a warning, so the query still
            // runs and returns every matching row.
            if (!sLimitPattern.matcher(limit).matches()) {
                Log.w(TAG, "Your limit clause is not match the limit pattern, please check it!");
                limit = null;
            }
        } else {
            // An absent or empty parameter means no limit.
            limit = null;
        }

        Cursor c = null;
        // Without a key in this process there is no helper, and query returns null instead of a
        // cursor.
        if(getHelperInstance(getContext()) != null) {
            SQLiteDatabase db = getHelperInstance(getContext()).getWritableDatabase();
            // No grouping or having clause is used; selectionArgs fill the '?' marks of the
            // caller's selection only.
            c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy, limit);
            // Registers the request uri on the cursor so that a notifyChange from insert, update
            // or delete on a matching uri tells the cursor's observers to reload.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            JeLog.d(TAG, "getHelperInstance is null");
        }
        // Null when no helper was available, otherwise the cursor, which the caller must close.
        return c;
    }

    /**
     * Insert the data
     *
     * @param uri Data you Insert
     * @param values Information details
     * @return Return the ID row which you insert
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Receives the id returned by SQLite for the new row.
        long rowID = 0;
        // The helper is fetched before the uri is examined.
        SQLiteDatabase db = getHelperInstance(getContext()).getWritableDatabase();
        String table_name = null;
        Uri contentUri = null;
        // Table and row uris insert alike; the number in a row uri is ignored and SQLite assigns
        // the id.
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
            case CONTACTS_ID:
                table_name = "contacts";
                // The returned uri is built from this table's CONTENT_URI in UserDataMeta, not
                // from the uri the caller passed.
                contentUri = UserDataMeta.ContactsTable.CONTENT_URI;
                break;
            case VCARDS:
            case VCARDS_ID:
                table_name = "vcards";
                contentUri = UserDataMeta.VcardsTable.CONTENT_URI;
                break;
            case MESSAGES:
            case MESSAGES_ID:
                table_name = "messages";
                contentUri = UserDataMeta.MessagesTable.CONTENT_URI;
                break;
            case SESSIONS:
            case SESSIONS_ID:
                table_name = "sessions";
                contentUri = UserDataMeta.SessionsTable.CONTENT_URI;
                break;
            case GROUPS:
            case GROUPS_ID:
                table_name = "groups";
                contentUri = UserDataMeta.GroupsTable.CONTENT_URI;
                break;
            case ROOMS:
            case ROOMS_ID:
                table_name = "rooms";
                contentUri = UserDataMeta.RoomsTable.CONTENT_URI;
                break;
            case CONFERENCE:
            case CONFERENCE_ID:
                table_name = "conferences";
                contentUri = UserDataMeta.ConferencesTable.CONTENT_URI;
                break;
            case NONTEXTMESSAGES:
            case NONTEXTMESSAGES_ID:
                table_name = "nonTextMessages";
                contentUri = UserDataMeta.NonTextMessagesTable.CONTENT_URI;
                break;
            case OFFLINEFILES:
            case OFFLINEFILES_ID:
                table_name = "offlineFiles";
                contentUri = UserDataMeta.OfflineFilesTable.CONTENT_URI;
                break;
            case AVATAR:
            case AVATAR_ID:
                table_name = "avatars";
                contentUri = UserDataMeta.AvatarsTable.CONTENT_URI;
                break;
            case BASEMESSAGE:
            case BASEMESSAGE_ID:
                table_name = "basemessages";
                contentUri = UserDataMeta.BaseMessageTable.CONTENT_URI;
                break;
            case LOCALMAPTABLE:
            case LOCALMAPTABLE_ID:
                table_name = "localMapTable";
                contentUri = UserDataMeta.LocalMapTable.CONTENT_URI;
                break;
            case LOCALGROUPMAP:
            case LOCALGROUPMAP_ID:
                table_name = "localgroups";
                contentUri = UserDataMeta.LocalGroupsTable.CONTENT_URI;
                break;
            case LOCALGROUP2CONTACT:
            case LOCALGROUP2CONTACT_ID:
                table_name = "localGroup2Contact";
                contentUri = UserDataMeta.LocalGroup2Contact.CONTENT_URI;
                break;
            case LOCALCONTACT:
            case LOCALCONTACT_ID:
                table_name = "localContact";
                contentUri = UserDataMeta.LocalContactTable.CONTENT_URI;
                break;
            case CONFERENCEPROPERTY:
            case CONFERENCEPROPERTY_ID:
                table_name = "conferenceProperty";
                contentUri = UserDataMeta.ConferencePropertyTable.CONTENT_URI;
                break;
            case CALLLOGTABLE:
            case CALLLOGTABLE_ID:
                table_name = "callLogs";
                contentUri = UserDataMeta.CallLogTable.CONTENT_URI;
                break;
            case CALLLOGGROUPTABLE:
            case CALLLOGGROUPTABLE_ID:
                table_name = "callLogsgroup";
                contentUri = UserDataMeta.CallLogGroupTable.CONTENT_URI;
                break;
            case SYSTEMMESSAGES:
            case SYSTEMMESSAGES_ID:
                table_name = "systemMessages";
                contentUri = UserDataMeta.SystemMessagesTable.CONTENT_URI;
                break;
            case EXTERNALVCARDS:
            case EXTERNALVCARDS_ID:
                table_name = "externalvcards";
                contentUri = UserDataMeta.ExternalVcardsTable.CONTENT_URI;
                break;
            case DISCUSSGROUPS:
            case DISCUSSGROUPS_ID:
                table_name = "discussGroups";
                contentUri = UserDataMeta.DiscussGroupTable.CONTENT_URI;
                break;
            case DEPARTMENTS:
            case DEPARTMENTS_ID:
                table_name = "department";
                contentUri = UserDataMeta.DepartmentTable.CONTENT_URI;
                break;
            case TOPCONTACTS:
            case TOPCONTACTS_ID:
                table_name = "topContacts";
                contentUri = UserDataMeta.TopContactsTable.CONTENT_URI;
                break;
            case SCHEDULE:
            case SCHEDULE_ID:
                table_name = "schedules";
                contentUri = UserDataMeta.ScheduleTable.CONTENT_URI;
                break;
            case CHATROOM:
            case CHATROOM_ID:
                table_name = "chatRooms";
                contentUri = UserDataMeta.ChatRoomTable.CONTENT_URI;
                break;
            case ROOMMEMBER:
            case ROOMMEMBER_ID:
                table_name = "roomMembers";
                contentUri = UserDataMeta.RoomMemberTable.CONTENT_URI;
                break;
            case PUBLICACCOUNT:
            case PUBLICACCOUNT_ID:
                table_name = "publicAccounts";
                contentUri = UserDataMeta.PublicAccountTable.CONTENT_URI;
                break;
            case UNREAD:
            case UNREAD_ID:
                table_name = "unread";
                contentUri = UserDataMeta.UnreadTable.CONTENT_URI;
                break;
            case TOPCONTACT_TYPE:
            case TOPCONTACT_TYPE_ID:
                table_name = "topContactType";
                contentUri = UserDataMeta.TopContactTypeTable.CONTENT_URI;
                break;
            case VALIDATEMESSAGES:
            case VALIDATEMESSAGES_ID:
                table_name = "validateMessages";
                contentUri = UserDataMeta.ValidateMessagesTable.CONTENT_URI;
                break;
            // The positions table accepts single inserts here as well as bulk inserts.
            case POSITION:
            case POSITION_ID:
                table_name = "positions";
                contentUri = UserDataMeta.PositionTable.CONTENT_URI;
                break;
            case CONTACTEXT:
            case CONTACTEXT_ID:
                table_name = "contactexts";
                contentUri = UserDataMeta.ContactExtTable.CONTENT_URI;
                break;
            case CONTACTVSGROUP:
            case CONTACTVSGROUP_ID:
                table_name = "contactvsgroup";
                contentUri = UserDataMeta.ContactVsGroupsTable.CONTENT_URI;
                break;
            case ORGUPDATELIST:
            case ORGUPDATELIST_ID:
                table_name = "OrgUpdateList";
                contentUri = UserDataMeta.OrgUpdateListTable.CONTENT_URI;
                break;
            case TENEMENT:
            case TENEMENT_ID:
                table_name = "tenements";
                contentUri = UserDataMeta.TenementsTable.CONTENT_URI;
                break;
            case CONVERSE:
            case CONVERSE_ID:
                table_name = "converseLogs";
                contentUri = UserDataMeta.ConverseLogTable.CONTENT_URI;
                break;
            case TENEMENTEXT:
            case TENEMENTEXT_ID:
                table_name = "tenementexts";
                contentUri = UserDataMeta.TenementExtTable.CONTENT_URI;
                break;
            case FRIENDS:
            case FRIENDS_ID:
                table_name = "friends";
                contentUri = UserDataMeta.FriendsTable.CONTENT_URI;
                break;
            case APPS:
            case APPS_ID:
                table_name = "apps";
                contentUri = UserDataMeta.AppsTable.CONTENT_URI;
                break;
            case NEWS:
            case NEWS_ID:
                table_name = "news";
                contentUri = UserDataMeta.NewsTable.CONTENT_URI;
                break;
            // Last table accepted by insert.
            case META:
            case META_ID:
                table_name = "metas";
                contentUri = UserDataMeta.MetaTable.CONTENT_URI;
                break;
                default:
                    break;
        }
        // Insert data
        rowID = db.insert(table_name, null, values);

        Uri insertUri = null;
        // A positive id, say 7, yields CONTENT_URI/7, which is both announced to observers and
        // returned.
        if (rowID > 0) {
            insertUri = ContentUris.withAppendedId(contentUri, rowID);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }

        // A -1 id is reported with its own message; any other non-positive id falls through to the
        // generic failure below. Either way the caller gets a SQLException instead of a null uri.
        if (rowID == -1) {
            throw new SQLException("duplicated row " + insertUri);
        }

        throw new SQLException("failed insert " + insertUri);
    }

    /**
     * insert many lines one time, avoid to use "insert(Uri uri, ContentValues values)" insert one by one
     * for many line.
     *
     * @param uri The uri you used to insert
     * @param values The values key/value you used to insert
     * @return 0 when inserted, -1 for an unsupported uri
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Accepts a narrower set of tables than insert: several, such as messages, sessions and
        // callLogs, have no case here and end in the -1 return.
        SQLiteDatabase db = null;
        String table_name = null;
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
            case CONTACTS_ID:
                table_name = "contacts";
                break;

            case POSITION:
            case POSITION_ID:
                table_name = "positions";
                break;

            case TENEMENT:
            case TENEMENT_ID:
                table_name = "tenements";
                break;

            case TENEMENTEXT:
            case TENEMENTEXT_ID:
                table_name = "tenementexts";
                break;
            case CONTACTEXT:
            case CONTACTEXT_ID:
                table_name = "contactexts";
                break;
            case CONTACTVSGROUP:
            case CONTACTVSGROUP_ID:
                table_name = "contactvsgroup";
                break;

            case VCARDS:
            case VCARDS_ID:
                table_name = "vcards";
                break;
            case GROUPS:
            case GROUPS_ID:
                table_name = "groups";
                break;
            case CONFERENCE:
            case CONFERENCE_ID:
                table_name = "conferences";
                break;
            case CONFERENCEPROPERTY:
            case CONFERENCEPROPERTY_ID:
                table_name = "conferenceProperty";
                break;
            case AVATAR:
            case AVATAR_ID:
                table_name = "avatars";
                break;
            case TOPCONTACTS:
            case TOPCONTACTS_ID:
                table_name = "topContacts";
                break;
            case SCHEDULE:
            case SCHEDULE_ID:
                table_name = "schedules";
                break;
            case CHATROOM:
            case CHATROOM_ID:
                table_name = "chatRooms";
                break;
            case ROOMMEMBER:
            case ROOMMEMBER_ID:
                table_name = "roomMembers";
                break;
            case PUBLICACCOUNT:
            case PUBLICACCOUNT_ID:
                table_name = "publicAccounts";
                break;
            case UNREAD:
            case UNREAD_ID:
                table_name = "unread";
                break;
            case TOPCONTACT_TYPE:
            case TOPCONTACT_TYPE_ID:
                table_name = "topContactType";
                break;
            case CONVERSE:
            case CONVERSE_ID:
                table_name = "converseLogs";
                break;
            case FRIENDS:
            case FRIENDS_ID:
                table_name = "friends";
                break;
            case APPS:
            case APPS_ID:
                table_name = "apps";
                break;
            case NEWS:
            case NEWS_ID:
                table_name = "news";
                break;
            case META:
            case META_ID:
                table_name = "metas";
                break;
            default:
                break;
        }

        // An unsupported uri returns -1 before the database is touched, so no transaction is
        // opened.
        if (table_name == null) {
            return -1;
        }

        db = getHelperInstance(getContext()).getWritableDatabase();
        // All rows go in one transaction. insertOrThrow throws on a failing row; the exception
        // leaves the loop, setTransactionSuccessful is skipped and endTransaction rolls back every
        // row of the batch. With three values and the second failing, none are kept.
        db.beginTransaction();
        try {
            for (ContentValues contentValues : values) {
                long rowId = db.insertOrThrow(table_name, null, contentValues);
                // insertOrThrow reports failure by throwing, so this check only covers a returned
                // id that is zero or negative, aborting the batch the same way.
                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }

            // Reached only after every row was inserted; an empty array also gets here, commits
            // nothing and still notifies.
            db.setTransactionSuccessful();
            // One notification for the whole batch, on the uri as passed rather than on each new
            // row's uri.
            getContext().getContentResolver().notifyChange(uri, null);
        } finally {
            // Commits if marked successful, otherwise rolls back; it runs on both paths.
            db.endTransaction();
        }
        return 0;
    }

    /**
     * Update database
     *
     * @param uri Access path
     * @param values Information details
     * @param selection Search criteria
     * @param selectionArgs If have the '?' in the SQL statement, will use this param to complete it
     * @return Return the number of rows affected
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Stays 0 when no row matches or when the update throws.
        int count = 0;
        String table_name = null;
        // Row uris select the same table as table uris, and their number is not added to the
        // condition, so only selection and selectionArgs decide which rows change; for messages/5
        // with a null selection every messages row is updated.
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
            case CONTACTS_ID:
                table_name = "contacts";
                break;

            case POSITION:
            case POSITION_ID:
                table_name = "positions";
                break;
            //table tenement
            case TENEMENT:
            case TENEMENT_ID:
                table_name = "tenements";
                break;

            case TENEMENTEXT:
            case TENEMENTEXT_ID:
                table_name = "tenementexts";
                break;
            case CONTACTEXT:
            case CONTACTEXT_ID:
                table_name = "contactexts";
                break;
            case CONTACTVSGROUP:
            case CONTACTVSGROUP_ID:
                table_name = "contactvsgroup";
                break;

            case VCARDS:
            case VCARDS_ID:
                table_name = "vcards";
                break;
            // Messages and sessions can be updated here although bulkInsert does not accept them.
            case MESSAGES:
            case MESSAGES_ID:
                table_name = "messages";
                break;
            case SESSIONS:
            case SESSIONS_ID:
                table_name = "sessions";
                break;
            case GROUPS:
            case GROUPS_ID:
                table_name = "groups";
                break;
            case ROOMS:
            case ROOMS_ID:
                table_name = "rooms";
                break;
            case CONFERENCE:
            case CONFERENCE_ID:
                table_name = "conferences";
                break;
            case CONFERENCEPROPERTY:
            case CONFERENCEPROPERTY_ID:
                table_name = "conferenceProperty";
                break;
            case AVATAR:
            case AVATAR_ID:
                table_name = "avatars";
                break;
            case BASEMESSAGE:
            case BASEMESSAGE_ID:
                table_name = "basemessages";
                break;
            case NONTEXTMESSAGES:
            case NONTEXTMESSAGES_ID:
                table_name = "nonTextMessages";
                break;
            case OFFLINEFILES:
            case OFFLINEFILES_ID:
                table_name = "offlineFiles";
                break;
            case LOCALMAPTABLE:
            case LOCALMAPTABLE_ID:
                table_name = "localMapTable";
                break;
            case LOCALGROUPMAP:
            case LOCALGROUPMAP_ID:
                table_name = "localgroups";
                break;
            case LOCALGROUP2CONTACT:
            case LOCALGROUP2CONTACT_ID:
                table_name = "localGroup2Contact";
                break;
            case LOCALCONTACT:
            case LOCALCONTACT_ID:
                table_name = "localContact";
                break;
            case CALLLOGTABLE:
            case CALLLOGTABLE_ID:
                table_name = "callLogs";
                break;
            case CALLLOGGROUPTABLE:
            case CALLLOGGROUPTABLE_ID:
                table_name = "callLogsgroup";
                break;
            case SYSTEMMESSAGES:
            case SYSTEMMESSAGES_ID:
                table_name = "systemMessages";
                break;
            case EXTERNALVCARDS:
            case EXTERNALVCARDS_ID:
                table_name = "externalvcards";
                break;
            case DISCUSSGROUPS:
            case DISCUSSGROUPS_ID:
                table_name = "discussGroups";
                break;
            case DEPARTMENTS:
            case DEPARTMENTS_ID:
                table_name = "department";
                break;
            case TOPCONTACTS:
            case TOPCONTACTS_ID:
                table_name = "topContacts";
                break;
            case SCHEDULE:
            case SCHEDULE_ID:
                table_name = "schedules";
                break;
            case CHATROOM:
            case CHATROOM_ID:
                table_name = "chatRooms";
                break;
            case ROOMMEMBER:
            case ROOMMEMBER_ID:
                table_name = "roomMembers";
                break;
            case PUBLICACCOUNT:
            case PUBLICACCOUNT_ID:
                table_name = "publicAccounts";
                break;
            case UNREAD:
            case UNREAD_ID:
                table_name = "unread";
                break;
            case TOPCONTACT_TYPE:
            case TOPCONTACT_TYPE_ID:
                table_name = "topContactType";
                break;
            case VALIDATEMESSAGES:
            case VALIDATEMESSAGES_ID:
                table_name = "validateMessages";
                break;
            case ORGUPDATELIST:
            case ORGUPDATELIST_ID:
                table_name = "OrgUpdateList";
                break;
            case CONVERSE:
            case CONVERSE_ID:
                table_name = "converseLogs";
                break;
            case FRIENDS:
            case FRIENDS_ID:
                table_name = "friends";
                break;
            case APPS:
            case APPS_ID:
                table_name = "apps";
                break;
            case NEWS:
            case NEWS_ID:
                table_name = "news";
                break;
            case META:
            case META_ID:
                table_name = "metas";
                break;
                default:
                    break;
        }

        // Every exception is caught and logged, so a failure is seen by the caller only as a count
        // of 0, and no notification is sent.
        try {
            SQLiteDatabase db = getHelperInstance(getContext()).getWritableDatabase();
            count = db.update(table_name, values, selection, selectionArgs);

            // Observers are told only when at least one row changed.
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null);

                // A status change elsewhere also has to refresh the sessions observers.
                if (values.containsKey("status") && table_name != "sessions") {
                    getContext().getContentResolver().notifyChange(UserDataMeta.SessionsTable.CONTENT_URI, null);
                }
            }
        } catch (Exception e) {
            JeLog.stackTrace(TAG, e);
        }
        // Number of rows changed, as reported by SQLite.
        return count;
    }

    /**
     * Delete data
     *
     * @param uri Access path
     * @param selection Search criteria
     * @param selectionArgs If have the '?' in the SQL statement, will use this param to complete it
     * @return Return the number of rows affected
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Like update, a row uri picks only the table; its number is ignored, and a null selection
        // removes every row of that table.
        String table_name = null;
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
            case CONTACTS_ID:
                table_name = "contacts";
                break;

            case POSITION:
            case POSITION_ID:
                table_name = "positions";
                break;

            //table tenement
            case TENEMENT:
            case TENEMENT_ID:
                table_name = "tenements";
                break;

            case TENEMENTEXT:
            case TENEMENTEXT_ID:
                table_name = "tenementexts";
                break;
            case CONTACTEXT:
            case CONTACTEXT_ID:
                table_name = "contactexts";
                break;
            case CONTACTVSGROUP:
            case CONTACTVSGROUP_ID:
                table_name = "contactvsgroup";
                break;

            case VCARDS:
            case VCARDS_ID:
                table_name = "vcards";
                break;
            // The message tables can be deleted from here, the same set of tables that update
            // accepts.
            case MESSAGES:
            case MESSAGES_ID:
                table_name = "messages";
                break;
            case SESSIONS:
            case SESSIONS_ID:
                table_name = "sessions";
                break;
            case GROUPS:
            case GROUPS_ID:
                table_name = "groups";
                break;
            case ROOMS:
            case ROOMS_ID:
                table_name = "rooms";
                break;
            case CONFERENCE:
            case CONFERENCE_ID:
                table_name = "conferences";
                break;
            case CONFERENCEPROPERTY:
            case CONFERENCEPROPERTY_ID:
                table_name = "conferenceProperty";
                break;
            case AVATAR:
            case AVATAR_ID:
                table_name = "avatars";
                break;
            case BASEMESSAGE:
            case BASEMESSAGE_ID:
                table_name = "basemessages";
                break;
            case NONTEXTMESSAGES:
            case NONTEXTMESSAGES_ID:
                table_name = "nonTextMessages";
                break;
            case OFFLINEFILES:
            case OFFLINEFILES_ID:
                table_name = "offlineFiles";
                break;
            case LOCALMAPTABLE:
            case LOCALMAPTABLE_ID:
                table_name = "localMapTable";
                break;
            case LOCALGROUPMAP:
            case LOCALGROUPMAP_ID:
                table_name = "localgroups";
                break;
            case LOCALGROUP2CONTACT:
            case LOCALGROUP2CONTACT_ID:
                table_name = "localGroup2Contact";
                break;
            case LOCALCONTACT:
            case LOCALCONTACT_ID:
                table_name = "localContact";
                break;
            case CALLLOGTABLE:
            case CALLLOGTABLE_ID:
                table_name = "callLogs";
                break;
            case CALLLOGGROUPTABLE:
            case CALLLOGGROUPTABLE_ID:
                table_name = "callLogsgroup";
                break;
            case SYSTEMMESSAGES:
            case SYSTEMMESSAGES_ID:
                table_name = "systemMessages";
                break;
            case EXTERNALVCARDS:
            case EXTERNALVCARDS_ID:
                table_name = "externalvcards";
                break;
            case DISCUSSGROUPS:
            case DISCUSSGROUPS_ID:
                table_name = "discussGroups";
                break;
            case DEPARTMENTS:
            case DEPARTMENTS_ID:
                table_name = "department";
                break;
            case TOPCONTACTS:
            case TOPCONTACTS_ID:
                table_name = "topContacts";
                break;
            case SCHEDULE:
            case SCHEDULE_ID:
                table_name = "schedules";
                break;
            case CHATROOM:
            case CHATROOM_ID:
                table_name = "chatRooms";
                break;
            case ROOMMEMBER:
            case ROOMMEMBER_ID:
                table_name = "roomMembers";
                break;
            case PUBLICACCOUNT:
            case PUBLICACCOUNT_ID:
                table_name = "publicAccounts";
                break;
            case UNREAD:
            case UNREAD_ID:
                table_name = "unread";
                break;
            case TOPCONTACT_TYPE:
            case TOPCONTACT_TYPE_ID:
                table_name = "topContactType";
                break;
            case VALIDATEMESSAGES:
            case VALIDATEMESSAGES_ID:
                table_name = "validateMessages";
                break;
            case ORGUPDATELIST:
            case ORGUPDATELIST_ID:
                table_name = "OrgUpdateList";
                break;
            case CONVERSE:
            case CONVERSE_ID:
                table_name = "converseLogs";
                break;
            case FRIENDS:
            case FRIENDS_ID:
                table_name = "friends";
                break;
            case APPS:
            case APPS_ID:
                table_name = "apps";
                break;
            case NEWS:
            case NEWS_ID:
                table_name = "news";
                break;
            case META:
            case META_ID:
                table_name = "metas";
                break;
                default:
                    break;
        }
        // Unlike update, nothing here catches exceptions, so a failure reaches the caller.
        SQLiteDatabase db = getHelperInstance(getContext()).getWritableDatabase();
        // Returns the number of rows removed.
        int count = db.delete(table_name, selection, selectionArgs);
        // The notification goes to the uri as passed, and only when some row was actually removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
