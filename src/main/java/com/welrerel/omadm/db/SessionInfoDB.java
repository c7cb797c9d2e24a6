package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//------------------------------------------------------------------------------------------------

/**
 * The SessionInfoDB class.
 */
public class SessionInfoDB
{
    //------------------------------------------------------------------------------------------------
    // CONST
    //------------------------------------------------------------------------------------------------

    public static final String DATABASE_TABLE = "session_info";
    /**
     * The file is "session_info.db".
     */
    public static final String DATABASE_NAME = DATABASE_TABLE + ".db";
    public static final int DATABASE_VERSION = 1;
    /**
     * The date column has INTEGER affinity, which stores 64-bit values, so any Long fits.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE " +
                    DATABASE_TABLE +
                    "(" +
                    SessionInfo.Columns._ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SessionInfo.Columns.LAST_CONNECTION_DATE
                    + " int NOT NULL"
                    + ")";

    //------------------------------------------------------------------------------------------------
    // ENDOF CONST
    //------------------------------------------------------------------------------------------------

    // The underlying database
    private SQLiteDatabase database;
    private SQLiteOpenHelper dbHelper;

    private SessionInfoDB(Context context)
    {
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
                // Drop and recreate, so all session rows are lost on a version change.
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
                onCreate(db);
            }
        };
    }

    /**
     * Fetches next <code>SessionInfo</code> from the specified cursor.
     *
     * @param cursor the cursor
     * @return a newly created <code>SessionInfo</code>
     */
    private SessionInfo fetchSessionInfo(Cursor cursor)
    {
        return fetchSessionInfo(cursor, cursor.getColumnNames());
    }

    /**
     * Fetches next <code>SessionInfo</code> from the specified cursor.
     *
     * @param cursor  the cursor
     * @param columns the columns
     * @return a newly created <code>SessionInfo</code>
     */
    private SessionInfo fetchSessionInfo(Cursor cursor, String[] columns)
    {
        ContentValues values = new ContentValues();

        for (int i = 0; i < columns.length; ++i)
        {
            // Every column is read with getLong, so this only works while all columns in the table
            // stay numeric.
            values.put(columns[i], cursor.getLong(i));
        }

        return new SessionInfo(values);
    }

    /**
     * Opens the DB for modification. Call <code>close()</code> to close the
     * connection.
     */
    private SessionInfoDB open() throws SQLException
    {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Returns a <code>SessionInfoDB</code> instance opened for
     * modification.
     *
     * @param context the application context
     * @return a <code>SessionInfoDB</code> instance opened for modification
     */
    public static SessionInfoDB open(Context context)
    {
        return new SessionInfoDB(context).open();
    }

    /**
     * Adds the specified session info to the database.
     *
     * @param sessionInfo the session object
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public Long add(SessionInfo sessionInfo)
    {
        ContentValues values = sessionInfo.toContentValues();
        // Returns -1 when last_connection_date is null, because of the NOT NULL column.
        return database.insert(DATABASE_TABLE, null, values);
    }

    /**
     * Closes the DB.
     *
     * @see SQLiteOpenHelper#close()
     */
    public void close()
    {
        dbHelper.close();
        database.close();
    }

    /**
     * Deletes all session infos
     *
     * @return <code>true</code> if session infos removed
     */

    public boolean delete()
    {
        // The "1" where clause matches every row and makes delete report the number of rows
        // removed.
        return database.delete(DATABASE_TABLE, "1", null) > 0;
    }

    /**
     * Deletes session info with provided id
     *
     * @return <code>true</code> if session info removed
     */

    public boolean delete(Long id)
    {
        // A null id binds as "null" and removes nothing.
        return database.delete(
                DATABASE_TABLE,
                SessionInfo.Columns._ID + "=?",
                new String[]{"" + id}) > 0;
    }

    /**
     * Returns a session info with provided id
     *
     * @return <code>SessionInfo</code> object
     */

    public SessionInfo get(Long id)
    {

        SessionInfo sessionInfo = null;
        Cursor cursor = null;

        try
        {
            cursor = database.query(DATABASE_TABLE, null, SessionInfo.Columns._ID + "=?",
                    new String[]{"" + id}, null, null, null);

            if (cursor.moveToFirst())
            {
                sessionInfo = fetchSessionInfo(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return sessionInfo;
    }


    /**
     * Returns an array of ids
     *
     * @return array of ids, or <code>null</code> if there are none
     */

    public Long[] getIds()
    {
        final Long temp[];
        Cursor cursor = null;
        int position = -1;

        try
        {
            cursor = database.query(DATABASE_TABLE
                    , new String[]{SessionInfo.Columns._ID}
                    , null, null, null, null, null);

            // An empty table returns null rather than an empty array, so callers must check. The
            // finally block still closes the cursor.
            if (cursor.getCount() <= 0)
            {

                return null;

            }
            else
            {

                temp = new Long[cursor.getCount()];
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {

                    // Positions run from 0 to count - 1 and index the array directly.
                    position = cursor.getPosition();//Called before cursor moves
                    temp[position] = cursor.getLong(0);
                    cursor.moveToNext();

                }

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
     * Returns the last row of the table
     *
     * @return <code>SessionInfo</code> object, or <code>null</code> if the table is empty
     */

    public SessionInfo getLast()
    {
        SessionInfo sessionInfo;
        Cursor cursor = null;

        try
        {
            // No ORDER BY is given, so the row taken as last is whichever row SQLite returns last.
            cursor = database.query(
                    DATABASE_TABLE,
                    new String[]{
                            SessionInfo.Columns._ID,
                            SessionInfo.Columns.LAST_CONNECTION_DATE
                    },
                    null,
                    null,
                    null,
                    null,
                    null
            );

            // Returns null for an empty table. The cursor is still closed by the finally block.
            if (cursor.getCount() == 0)
            {

                return null;

            }
            else
            {
                sessionInfo = new SessionInfo();

                if (cursor.moveToLast())
                {
                    // Values are read as text and parsed. Both columns are integers and the date
                    // is NOT NULL, so parsing always gets a number.
                    sessionInfo._id = Long.parseLong(cursor.getString(0));
                    sessionInfo.last_connection_date = Long.parseLong(cursor.getString(1));
                }

            }
        }
        finally
        {

            if (cursor != null)
            {
                cursor.close();
            }

        }

        return sessionInfo;

    }

    /**
     * Queries the DB for session infos and returns a <code>Cursor</code>
     * over query result set.
     *
     * @param columns   columns
     * @param selection selection
     * @param sArgs     select args
     * @param groupBy   group
     * @param having    having
     * @param order     order
     * @return a <code>Cursor</code> over query result set
     * @see SQLiteDatabase#query(String,
     * String[], String, String[], String, String, String)
     */
    public Cursor query(String[] columns, String selection, String[] sArgs, String groupBy, String having,
                        String order)
    {
        // The caller owns the returned cursor and must close it.
        return database.query(DATABASE_TABLE, columns, selection, sArgs, groupBy, having, order);
    }

    /**
     * Updates any of session info's attributes, except ID
     *
     * @return <code>true</code> if session info updated
     */

    public boolean update(Long id, SessionInfo sessionInfo)
    {
        final boolean result;
        final ContentValues values = sessionInfo.toContentValues();
        values.remove(SessionInfo.Columns._ID);

        // _id is taken out of the values, so the row keeps its id and only the other
        // attributes change.
        result = database.update(DATABASE_TABLE, values, SessionInfo.Columns._ID + "=?", new String[]{"" + id}) > 0;

        return result;
    }
}
