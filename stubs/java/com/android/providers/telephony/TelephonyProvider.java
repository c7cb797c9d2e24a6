/*
 * Stand-in for the platform's telephony provider (authority "telephony"), which a device holds and
 * Robolectric lacks: content://telephony/carriers[/<id>] over an in-memory table with the carriers
 * columns the agent reads and writes, and content://telephony/carriers/preferapn (update with
 * "apn_id" chooses the preferred row, query reads it). As on a device, a row is "current" when its
 * numeric is the SIM operator's. A run registers it under "telephony".
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class TelephonyProvider extends ContentProvider {

    private static final String TABLE = "carriers";
    private SQLiteDatabase db;
    private Long preferredId;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numeric TEXT,"
                + " mcc TEXT, mnc TEXT, apn TEXT, user TEXT, server TEXT, password TEXT, proxy TEXT, port TEXT,"
                + " mmsproxy TEXT, mmsport TEXT, mmsc TEXT, authtype TEXT, type TEXT, current TEXT)");
        return true;
    }

    private boolean isPreferApn(Uri uri) {
        return "preferapn".equals(uri.getLastPathSegment());
    }

    /** The selection narrowed to the row with this id: "_id = ?" first, then the caller's own. */
    private static String byId(String selection) {
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] byId(long id, String[] selectionArgs) {
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = Long.toString(id);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    /** The row that content://telephony/carriers/<id> names, or null for the whole table. */
    private Long rowId(Uri uri) {
        return uri.getPathSegments().size() < 2 || isPreferApn(uri) ? null : ContentUris.parseId(uri);
    }

    private ContentValues markCurrent(ContentValues values) {
        ContentValues out = new ContentValues(values);
        if (values.containsKey("numeric")) {
            String sim = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
            out.put("current", sim != null && sim.length() > 0 && sim.equals(values.getAsString("numeric")) ? "1" : null);
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Long id = isPreferApn(uri) ? (preferredId == null ? Long.valueOf(-1) : preferredId) : rowId(uri);
        if (id == null) {
            return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        }
        return db.query(TABLE, projection, byId(selection), byId(id, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(TABLE, null, markCurrent(values));
        return id == -1 ? null : ContentUris.withAppendedId(Uri.parse("content://telephony/carriers"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isPreferApn(uri)) {
            Long id = values.getAsLong("apn_id");
            Cursor row = db.query(TABLE, new String[] { "_id" }, byId(null), byId(id == null ? -1 : id, null), null, null, null);
            int found = row.getCount();
            row.close();
            if (found == 1) {
                preferredId = id;
            }
            return found;
        }
        Long id = rowId(uri);
        return id == null ? db.update(TABLE, markCurrent(values), selection, selectionArgs)
                : db.update(TABLE, markCurrent(values), byId(selection), byId(id, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Long id = rowId(uri);
        return id == null ? db.delete(TABLE, selection, selectionArgs)
                : db.delete(TABLE, byId(selection), byId(id, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
