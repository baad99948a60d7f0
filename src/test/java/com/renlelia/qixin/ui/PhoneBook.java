/*
 * Serves a contacts provider for the tests from an in-memory SQLite database built in onCreate.
 * install() registers it under the contacts authority, add() fills its tables, and query() maps
 * each URI path onto one of its tables or views. Reads go through views that join the phone rows
 * to their raw contacts and hide deleted ones. Insert, update and delete calls from outside store
 * nothing, so add() is the only way to put data in.
 */
package com.renlelia.qixin.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's contacts provider (com.android.contacts) for the tests: raw contacts with their
 * phone numbers, kept in an in-memory SQLite store and served under the provider's own paths
 * (raw_contacts, data, data/phones, contacts, groups) and column names.
 */
public class PhoneBook extends ContentProvider {
    /**
     * Made in onCreate, so add() and query() need onCreate to have run first, which happens
     * through install().
     */
    private SQLiteDatabase db;

    /** Registers the provider, as the device has it, and returns it to be filled. */
    public static PhoneBook install() {
        // Robolectric creates the provider and calls onCreate before returning it, so add() can be
        // chained straight away.
        return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lasts only as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table raw_contacts(_id integer primary key, contact_id integer, display_name text,"
                + " version integer default 1, deleted integer default 0)");
        db.execSQL("create table data(_id integer primary key, raw_contact_id integer, mimetype text, data1 text,"
                + " data2 integer)");
        db.execSQL("create table groups(_id integer primary key, title text)");
        // Joins each data row to its raw contact, so a query on data sees contact_id and
        // display_name, and rows of deleted contacts drop out.
        db.execSQL("create view data_view as select data._id, raw_contact_id, mimetype, data1, data2, contact_id,"
                + " display_name from data join raw_contacts on raw_contact_id = raw_contacts._id where deleted = 0");
        // The data/phones path sees only rows whose mimetype is the phone item type.
        db.execSQL("create view phones as select * from data_view where mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
        // contact_id is exposed as _id, so each raw contact shows up as one contact.
        db.execSQL("create view contacts as select contact_id as _id, display_name from raw_contacts where deleted = 0");
        return true;
    }

    /** Adds a person with one mobile number, as the phone's own contacts app saves one. */
    public PhoneBook add(String name, String mobile) {
        ContentValues raw = new ContentValues();
        raw.put("display_name", name);
        // Inserted without contact_id first, because the raw contact's own generated _id becomes
        // its contact_id in the update below; e.g. the first person gets _id 1 and contact_id 1.
        long id = db.insert("raw_contacts", null, raw);
        raw.put("contact_id", id);
        db.update("raw_contacts", raw, "_id = ?", new String[] {String.valueOf(id)});
        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", id);
        phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", mobile);
        // data2 holds the phone type, as the provider's phone columns use it.
        phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        db.insert("data", null, phone);
        return this;
    }

    /**
     * The order matters: "/data/phones" is checked before the shorter "/data", or phone queries
     * would hit the unfiltered view. Any path not matched, including "/contacts", falls through to
     * the contacts view.
     */
    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/raw_contacts")) {
            return "raw_contacts";
        } else if (path.startsWith("/data/phones")) {
            return "phones";
        } else if (path.startsWith("/data")) {
            return "data_view";
        } else if (path.startsWith("/groups")) {
            return "groups";
        }
        return "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // There is no grouping or having clause; projection, selection and sort pass straight to
        // SQLite.
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null comes back; the same holds for delete and update, which
        // report 0 rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
