package com.android.quavarel.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.quavarel.util.Logger2;

/**
 * Follows the same pattern as PinnedShortcutStore: one table in its own file, and a new connection
 * for each getInstance call.
 */
public class WifiConfigStore {

    private static final String TAG = "WifiConfigStore";

    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public static final String DATABASE_TABLE = "wifi_config";
    public static final String DATABASE_FILE = DATABASE_TABLE + ".db";
    public static final int DATABASE_VERSION = 1;

    /**
     * There is no declared key and no UNIQUE constraint, so the same SSID can be stored any number
     * of times; rows have only SQLite's implicit rowid. Column names come from WifiConfigColumns
     * and must match the keys in toContentValues.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + DATABASE_TABLE + "(" +
            WifiConfig.WifiConfigColumns.SSID + " VARCHAR(100) , " +
            WifiConfig.WifiConfigColumns.ALLOWED_AUTH_ALGORITHM + " INTEGER ," +
            WifiConfig.WifiConfigColumns.ALLOWED_KEY_MANAGEMENT + " INTEGER ," +
            WifiConfig.WifiConfigColumns.PRE_SHARED_KEY + " VARCHAR(1000) ," +
            WifiConfig.WifiConfigColumns.WEP_TX_KEY_INDEX + " INTEGER ," +
            WifiConfig.WifiConfigColumns.WEP_KEY_1 + " VARCHAR(1000) ," +
            WifiConfig.WifiConfigColumns.ENTERPRISE_EAP_METHOD + " INTEGER ," +
            WifiConfig.WifiConfigColumns.ENTERPRISE_IDENTITY + " VARCHAR(10000) ," +
            WifiConfig.WifiConfigColumns.ENTERPRISE_PASSWORD + " VARCHAR(10000) ," +
            WifiConfig.WifiConfigColumns.ENTERPRISE_CA_CERTIFICATE + " VARCHAR(10000) ," +
            WifiConfig.WifiConfigColumns.ENTERPRISE_CLIENT_CERTIFICATE + " VARCHAR(10000) ," +
            WifiConfig.WifiConfigColumns.ENTERPRISE_PRIVATE_KEY_ALGORITHM + " VARCHAR(100) ," +
            WifiConfig.WifiConfigColumns.ENTERPRISE_PRIVATE_KEY + " VARCHAR(10000)" +
        ")";

    private WifiConfigStore(Context context) {
        // onCreate runs only when the file is missing. onUpgrade drops the table, so raising
        // DATABASE_VERSION loses every stored configuration.
        helper = new SQLiteOpenHelper(context, DATABASE_FILE, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_TABLE_SQL);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
                onCreate(db);
            }
        };
    }

    private WifiConfigStore open() throws SQLException {
        database = helper.getWritableDatabase();
        return this;
    }

    public static WifiConfigStore getInstance(Context context) {
        return new WifiConfigStore(context).open();
    }

    /**
     * Returns the new rowid, or -1 if the insert is rejected. Unlike the shortcut store this
     * method is not synchronized.
     */
    public Long insert(WifiConfig wifiConfigs) {
        Logger2.logInfo(TAG, "In add to: " + DATABASE_TABLE);
        ContentValues contentValues = wifiConfigs.toContentValues();
        Logger2.logInfo(TAG, "Did to cv");
        return database.insert(DATABASE_TABLE, null, contentValues);
    }

    public void close() {
        helper.close();
        database.close();
    }

    /**
     * Deletes every row through execSQL.
     */
    public void clearAll() {
        Logger2.logInfo(TAG, "Destroying table+DATABASE_TABLE");
        database.execSQL("delete from " + DATABASE_TABLE);
        database.rawQuery("DROP TABLE IF EXISTS " + DATABASE_TABLE, null).close();
    }

    /**
     * There is no ORDER BY, so rows come back in storage order. The caller must close the cursor.
     */
    public Cursor getAll() {
        Logger2.logInfo(TAG, "Getting ALL configs");
        return database.query(DATABASE_TABLE, null, null, null, null, null, null);
    }
}
