/*
 * Stores Profile rows in one table of a dedicated SQLite file and serves them by id, by server
 * username or all at once. An instance comes only from the static open, which builds the helper
 * and takes a writable connection; every method then works on that connection until close releases
 * it. Rows are read by copying each column as a string into ContentValues and passing them to the
 * Profile constructor, and written from Profile.toContentValues.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.quavarel.device.utils.ReadableStore;
import com.android.quavarel.device.utils.CrudStore;

//------------------------------------------------------------------------------------------------

/**
 * The ProfileDB class.
 */
public class ProfileDB implements ReadableStore<Long, Profile>, CrudStore<Long, Profile>
{
    //------------------------------------------------------------------------------------------------
    // CONST
    //------------------------------------------------------------------------------------------------
    public static final String DATABASE_TABLE = "profiles";

    /**
     * Gives the file name profiles.db, one database file per table.
     */
    public static final String DATABASE_NAME = DATABASE_TABLE + ".db";
    /**
     * Raising this makes the helper run onUpgrade, which drops every stored profile.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Only profile_name and server_username may be null; server_username is UNIQUE, so a second
     * profile with the same server username is rejected and add returns null. SQLite does not
     * enforce the VARCHAR lengths, so longer values are stored as given.
     */
    private static final String DATABASE_CREATE = String
            .format(
                    "CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s VARCHAR(15) NOT NULL, %s VARCHAR(15) NOT NULL, %s VARCHAR(15) UNIQUE, %s VARCHAR(15) NOT NULL, %s VARCHAR(50) NOT NULL);",
                    DATABASE_TABLE, Profile.ProfileColumns._ID, Profile.ProfileColumns.NAME, Profile.ProfileColumns.CLIENT_USERNAME, Profile.ProfileColumns.CLIENT_PASSWORD,
                    Profile.ProfileColumns.SERVER_USERNAME, Profile.ProfileColumns.SERVER_PASSWORD, Profile.ProfileColumns.SERVER_ADDRESS);

    //------------------------------------------------------------------------------------------------
    // ENDOF CONST
    //------------------------------------------------------------------------------------------------

    // The underlying database
    private SQLiteDatabase database;
    private SQLiteOpenHelper dbHelper;

    /**
     * Only builds the helper; no file is opened or created until open calls getWritableDatabase.
     */
    private ProfileDB(Context context)
    {
        dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // Runs once, when the helper finds the file has no schema yet.
                db.execSQL(DATABASE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
                // Drops the table with all its rows before recreating it, so an upgrade keeps no
                // data.
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
                onCreate(db);
            }
        };
    }

    /**
     * Fetches next <code>Profile</code> instance from the specified
     * cursor.
     *
     * @param cursor the cursor
     * @return a newly created <code>Profile</code>
     */
    private Profile fetchProfile(Cursor cursor)
    {
        // The cursor must already sit on a row; each column is copied as text under its own name
        // and Profile turns _id back into a Long, so a projection that omits columns leaves those
        // fields null.
        ContentValues values = new ContentValues();
        String[] columns = cursor.getColumnNames();

        for (int i = 0; i < columns.length; i++)
        {
            values.put(columns[i], cursor.getString(i));
        }

        return new Profile(values);
    }

    /**
     * Opens the DB for modification. Call <code>close()</code> to close the
     * connection.
     */
    private ProfileDB open() throws SQLException
    {
        // The first call creates the file and runs onCreate; a file that cannot be opened for
        // writing surfaces as an SQLiteException.
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Returns a <code>ProfileDB</code> instance opened for
     * modification.
     *
     * @param context the application context
     * @return a <code>ProfileDB</code> instance opened for modification
     */
    public static ProfileDB open(Context context)
    {
        return new ProfileDB(context).open();
    }

    @Override
    public Long add(Profile profile)
    {

        ContentValues values = profile.toContentValues();

        // Insert gives -1 when a NOT NULL column is null, the server username is already stored,
        // or the profile carries an _id already in use; a null _id lets SQLite pick the next one.
        long row = database.insert(DATABASE_TABLE, null, values);
        Long id = (row == -1) ? null : row;
        if (id != null)
        {
            // The new row id is written back into the profile. On failure insert gives -1, and
            // null is returned, as callers test.
            profile.id = id;
        }
        return id;
    }

    /**
     * Closes the DB.
     *
     * @see android.database.sqlite.SQLiteOpenHelper#close()
     */
    public void close()
    {
        // Closes the helper and then the connection field; a fresh instance from open(Context) is
        // needed afterwards.
        dbHelper.close();
        database.close();
    }

    @Override
    public boolean delete(Long id)
    {
        // True when at least one row had this id; "" + id turns the Long into its decimal text for
        // the bound argument.
        return database.delete(DATABASE_TABLE, Profile.ProfileColumns._ID + "=?", new String[]{"" + id}) > 0;
    }

    public Profile[] fetchAllProfiles()
    {
        final Profile temp[];
        Cursor cursor = null;
        try
        {
            // No ORDER BY is given, so the array follows whatever order SQLite returns.
            cursor = database.query(DATABASE_TABLE, null, null, null, null, null, null);

            // The array is sized from the row count and filled by cursor position, so row 0 lands
            // in slot 0; with an empty table moveToFirst fails, isAfterLast is already true and an
            // empty array is returned.
            temp = new Profile[cursor.getCount()];
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                int position = cursor.getPosition();//Called before cursor moves
                temp[position] = fetchProfile(cursor);
                cursor.moveToNext();
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }


        return temp;

    }

    public Profile fetchProfile(String server_username)
    {
        Profile profile = null;
        Cursor cursor = null;

        // A null username returns null at once without touching the database.
        if (server_username == null)
        {
            return profile;
        }

        try
        {
            cursor = database.query(DATABASE_TABLE, null, Profile.ProfileColumns.SERVER_USERNAME + "=?",
                    new String[]{server_username}, null, null, null);

            // UNIQUE on server_username means at most one row can match a non-null name, so the
            // first row is the only one.
            if (cursor.moveToFirst())
            {
                profile = fetchProfile(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return profile;
    }

    @Override
    public Profile get(Long id)
    {
        Profile profile = null;
        Cursor cursor = null;

        try
        {
            cursor = database.query(DATABASE_TABLE, null, Profile.ProfileColumns._ID + "=?", new String[]{"" + id},
                    null, null, null);
            // Null is returned when no row has this id.
            if (cursor.moveToFirst())
            {
                profile = fetchProfile(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return profile;
    }

    @Override
    public Long[] getIds()
    {
        final Long temp[];
        Cursor cursor = null;

        try
        {
            // Only _id is projected, so column 0 is the id; an empty table gives an empty array,
            // not null.
            cursor = database.query(DATABASE_TABLE, new String[]{Profile.ProfileColumns._ID}, null, null, null, null, null);

            temp = new Long[cursor.getCount()];
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                int position = cursor.getPosition();//Called before cursor moves
                temp[position] = cursor.getLong(0);
                cursor.moveToNext();
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return temp;
    }

    /**
     * Queries the DB for profiles and returns a <code>Cursor</code>
     * over query result set.
     *
     * @param columns
     * @param selection
     * @param selectionsArgs
     * @param groupBy
     * @param having
     * @param order
     * @return a <code>Cursor</code> over query result set
     * @see android.database.sqlite.SQLiteDatabase#query(String,
     * String[], String, String[], String, String, String)
     */
    public Cursor query(String[] columns, String selection, String[] selectionsArgs, String groupBy, String having,
                        String order)
    {
        // The caller owns the returned cursor and must close it.
        return database.query(DATABASE_TABLE, columns, selection, selectionsArgs, groupBy, having, order);
    }

    @Override
    public boolean update(Long id, Profile profile)
    {
        ContentValues values = profile.toContentValues();
        // Every column, _id included, is written from the profile, so the row found by the id
        // argument takes profile.id as its _id; true when a row changed.
        return database.update(DATABASE_TABLE, values, Profile.ProfileColumns._ID + "=?", new String[]{"" + id}) > 0;
    }
}
