package com.android.quavarel.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.quavarel.storage.PinnedShortcut.PinnedShortcutColumns;
import com.android.quavarel.util.Logger2;

/**
 * Keeps pinned shortcuts in one SQLite table. Each getInstance call builds a new helper and opens
 * its own writable connection, so instances share nothing in memory.
 */
public class PinnedShortcutStore {

    private static final String TAG = "PinnedShortcutStore";

    private final Context context;
    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public static final String DATABASE_TABLE = "pinned_shortcuts";
    public static final String DATABASE_FILE = DATABASE_TABLE + ".db";
    public static final int DATABASE_VERSION = 1;

    private static final String ID_COLUMN = "ID";
    /**
     * ID is AUTOINCREMENT, so a newer row always gets a larger ID than an older one, and pop
     * depends on the smallest ID being the oldest. The other column names must match the keys in
     * PinnedShortcut.toContentValues, or insert reports failure.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + DATABASE_TABLE + "(" +
            ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
            PinnedShortcutColumns.ACTION + " VARCHAR(100) , " +
            PinnedShortcutColumns.TITLE + " VARCHAR(100) , " +
            PinnedShortcutColumns.TARGET + " VARCHAR(100) , " +
            PinnedShortcutColumns.ICON + " VARBINARY(1000000)" +
            ")";

    private PinnedShortcutStore(Context pContext) {
        context = pContext;
        // The framework calls onCreate only when the database file does not exist yet. It calls
        // onUpgrade only when DATABASE_VERSION is higher than the version stored in the file.
        helper = new SQLiteOpenHelper(context, DATABASE_FILE, null, DATABASE_VERSION) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                Logger2.logDebug("Jorin","Creating database table", context);
                db.execSQL(CREATE_TABLE_SQL);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade drops and recreates the table, so raising DATABASE_VERSION discards
                // every stored shortcut.
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
                onCreate(db);
            }
        };
    }

    /**
     * getWritableDatabase may create or upgrade the file on this call. It throws SQLException if
     * the file cannot be opened.
     */
    private PinnedShortcutStore open() throws SQLException {
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Nothing is cached: every call makes a fresh store and opens a new connection.
     */
    public static PinnedShortcutStore getInstance(Context context) {
        return new PinnedShortcutStore(context).open();
    }

    /**
     * Returns the new row ID, or -1 if SQLite rejects the insert. synchronized only serialises
     * calls on this instance, not on other instances holding their own connections.
     */
    public synchronized Long insert(PinnedShortcut pinnedShortcut) {
        Logger2.logVerbose(TAG, "In add to: " + DATABASE_TABLE, context);
        printTitles();
        ContentValues contentValues = pinnedShortcut.toContentValues();
        Logger2.logVerbose(TAG, "Did to cv", context);
        return database.insert(DATABASE_TABLE, null, contentValues);
    }

    public void close() {
        helper.close();
        database.close();
    }

    /**
     * Removes every row with execSQL. Titles are logged before and after, so the log shows the
     * delete.
     */
    public void clearAll() {
        Logger2.logVerbose(TAG, "Destroying table" + DATABASE_TABLE, context);
        printTitles();
        database.execSQL("delete from " + DATABASE_TABLE);
        printTitles();
        database.rawQuery("DROP TABLE IF EXISTS `" + DATABASE_TABLE+"`", null).close();
        printColumns();
        Logger2.logDebug("Jorin","Just destroyed the db... supposedly", context);
    }

    /**
     * The cursor covers all rows and columns in storage order. The caller owns it and must close
     * it.
     */
    public Cursor getAll() {
        Logger2.logVerbose(TAG, "Getting ALL pinned shortcuts", context);
        return database.query(DATABASE_TABLE, null, null, null, null, null, null);
    }

    /**
     * Returns true only when the query yields no rows. getCount reads the whole result to count
     * it.
     */
    public boolean isEmpty() {
        Cursor c = database.rawQuery("SELECT * FROM " + DATABASE_TABLE, new String[] { });
        try {
            return c.getCount() == 0;
        } finally {
            c.close();
        }
    }

    /**
     * Returns a cursor holding the row with the lowest ID, and removes that row from the table. On
     * an empty table the cursor is empty and nothing is deleted.
     */
    public Cursor pop() {
        printTitles();
        Cursor c = database.rawQuery("SELECT * FROM `" + DATABASE_TABLE +"` ORDER BY " +
                ID_COLUMN+ " ASC LIMIT 1", null);
        // Calling getCount here makes the cursor load its row before the DELETE below runs.
        // Without a call like this the row would be read after it is gone.
        Logger2.logDebug("Jorin","Just queried for popping shortcut, count: "+c.getCount(), context);
        // The subquery picks the same lowest ID as the query above, so at most one row is removed.
        database.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE " + ID_COLUMN + " IN (" +
                "SELECT " + ID_COLUMN + " FROM " + DATABASE_TABLE + " ORDER BY " +
                ID_COLUMN + " ASC LIMIT 1);", new String[] {});
        return c;
    }

    /**
     * Logs the title of every row; a null title is logged as "null". On an empty table moveToFirst
     * leaves the cursor after the last row, so the loop body never runs.
     */
    public void printTitles() {
        Logger2.logDebug("Jorin","Now printing all shortcut titles: ", context);
        Cursor allRows = database.query( DATABASE_TABLE, null, null, null, null, null, null);
        for(allRows.moveToFirst(); !allRows.isAfterLast(); allRows.moveToNext()) {
            Logger2.logDebug("Jorin","" + allRows.getString(allRows.getColumnIndex(PinnedShortcutColumns.TITLE)), context);
        }
        allRows.close();
        Logger2.logDebug("Jorin","Finished printing all shortcut titles: ", context);
    }

    public void printColumns() {
        Logger2.logDebug("Jorin","Printing the columns in the database table", context);
        // WHERE 1=0 returns no rows but still reports the column names, so this lists the schema
        // without reading any data.
        Cursor cursor = database.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE 1=0", null);
        String[] columns = cursor.getColumnNames();
        cursor.close();
        for(String column: columns) {
            Logger2.logDebug("Jorin", column, context);
        }
    }
}
