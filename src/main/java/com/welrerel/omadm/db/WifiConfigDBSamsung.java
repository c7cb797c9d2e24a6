/*
 * Keeps Wi-Fi configuration rows, one per SSID, in a table of their own SQLite file. An instance
 * comes only from the static open, which builds the helper and takes a writable connection; add,
 * getAllConfigs and destroy then use that connection until close. Rows are written from the config
 * object's toContentValues and read back only as a raw cursor.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.quavarel.util.Logger2;

//------------------------------------------------------------------------------------------------

/**
 * The WifiConfigDBSamsung class.
 */
public class WifiConfigDBSamsung
{
    //------------------------------------------------------------------------------------------------
    // CONST
    //------------------------------------------------------------------------------------------------
    private static final String TAG = WifiConfigDBSamsung.class.getSimpleName();
    public static final String DATABASE_TABLE = "wifi_config_samsung";
    public static final String DATABASE_NAME = DATABASE_TABLE + ".db";
    /**
     * Raising this runs onUpgrade, which drops the table and all stored configs.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * ssid is the primary key, so adding a config whose SSID is already stored fails; every other
     * column may be null. Column names come from the config class's Columns, so the keys written
     * by toContentValues match.
     */
    private static final String DATABASE_CREATE =
        "CREATE TABLE " +
            DATABASE_TABLE +
            "(" +
            WifiConfigInfoSamsung.Columns.SSID +
            " VARCHAR(100) PRIMARY KEY , " +
            WifiConfigInfoSamsung.Columns.SECURITY + " VARCHAR(100) ," +
            WifiConfigInfoSamsung.Columns.WEPKEY_ID + " INTEGER ," +
            WifiConfigInfoSamsung.Columns.WEPKEY1 + " VARCHAR(1000) ," +
            WifiConfigInfoSamsung.Columns.USER_IDENTITY + " VARCHAR(100) ," +
            WifiConfigInfoSamsung.Columns.PSK + " VARCHAR(1000) ," +
            WifiConfigInfoSamsung.Columns.CLIENT_CERTIFICATION + " VARCHAR(100) ," +
            WifiConfigInfoSamsung.Columns.CA_CERTIFICATION + " VARCHAR(100) " +
            ")";
    //------------------------------------------------------------------------------------------------
    // ENDOF CONST
    //------------------------------------------------------------------------------------------------

    // The underlying database
    private SQLiteDatabase database;
    private SQLiteOpenHelper dbHelper;

    private WifiConfigDBSamsung(Context context)
    {
        // Creates no file here; the file and table appear on the first getWritableDatabase call in
        // open.
        dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL(DATABASE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
                // Drops and recreates the table, discarding stored configs.
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
                onCreate(db);
            }
        };
    }

    /**
     * Opens the DB for modification. Call <code>close()</code> to close the
     * connection.
     */
    private WifiConfigDBSamsung open() throws SQLException
    {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Returns a <code>WifiConfigDBSamsung</code> instance opened for modification.
     *
     * @param context the application context
     * @return a <code>WifiConfigDBSamsung</code> instance opened for modification
     */
    public static WifiConfigDBSamsung open(Context context)
    {
        return new WifiConfigDBSamsung(context).open();
    }

    /**
     * Adds the specified wifi configuration to the database.
     *
     * @param wifiConfigInfoSamsung
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public Long add(WifiConfigInfoSamsung wifiConfigInfoSamsung)
    {
        ContentValues values = wifiConfigInfoSamsung.toContentValues();
        // Unlike ProfileDB.add, a failed insert comes back as -1 boxed into the Long, never as
        // null.
        return database.insert(DATABASE_TABLE, null, values);
    }

    /**
     * Closes the DB.
     *
     * @see SQLiteOpenHelper#close()
     */
    public void close()
    {
        // Closes the helper and then the connection; a new instance from open is needed
        // afterwards.
        dbHelper.close();
        database.close();
    }

    public void destroy()
    {
        // Removes every row of the table first.
        database.execSQL("delete from " + DATABASE_TABLE);
        // The cursor from rawQuery has no rows to read and is closed right away.
        database.rawQuery("DROP TABLE IF EXISTS " + DATABASE_TABLE, null).close();
    }

    public Cursor getAllConfigs()
    {
        Logger2.info(TAG, "Getting ALL configs");
        // Returns every column of every row in no set order; the caller must close the cursor.
        return database.query(DATABASE_TABLE, null, null, null, null, null, null);
    }
}
