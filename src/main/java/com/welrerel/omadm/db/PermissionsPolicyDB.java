package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.quavarel.util.Logger2;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------------------------------------------------

/**
 * Permissions policy DB class.
 */
public class PermissionsPolicyDB
{
    //------------------------------------------------------------------------------------------------
    // CONST
    //------------------------------------------------------------------------------------------------
    private static final String TAG = PermissionsPolicyDB.class.getSimpleName();

    /**
     * Each store keeps its table in its own database file named after the table, here
     * "permissions_policy.db".
     */
    public static final String DATABASE_TABLE = "permissions_policy";
    public static final String DATABASE_NAME = DATABASE_TABLE + ".db";
    /**
     * Raising this version runs onUpgrade on the next open, which drops the table and every stored
     * policy with it.
     */
    public static final int DATABASE_VERSION = 1;

    private static final String DATABASE_CREATE =
            "CREATE TABLE " +
                    DATABASE_TABLE +
                    "(" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "package_name" + " TEXT NOT NULL, "
                    + "permission" + " TEXT NOT NULL, "
                    + "policy" + " INTEGER NOT NULL "
                    + ")";

    // The underlying database
    private SQLiteDatabase database;
    private SQLiteOpenHelper dbHelper;

    //------------------------------------------------------------------------------------------------
    // ENDOF CONST
    //------------------------------------------------------------------------------------------------

    private PermissionsPolicyDB(Context context)
    {
        // The helper does not touch the file here. The file is created or upgraded on the first
        // getWritableDatabase call in open().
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
                // Drop and recreate, so no rows survive a version change.
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
                onCreate(db);
            }
        };
    }

    /**
     * Fetches next <code>PermissionsPolicy</code> from the specified cursor.
     *
     * @param cursor the cursor
     * @return a newly created <code>PermissionsPolicy</code>
     */
    private PermissionsPolicy fetchPolicy(Cursor cursor)
    {
        // Uses the cursor's own column names, so a cursor with fewer columns yields a policy with
        // only those keys set.
        return fetchPolicy(cursor, cursor.getColumnNames());
    }

    /**
     * Fetches next <code>PermissionsPolicy</code> from the specified cursor.
     *
     * @param cursor  the cursor
     * @param columns the columns
     * @return a newly created <code>PermissionsPolicy</code>
     */
    private PermissionsPolicy fetchPolicy(Cursor cursor, String[] columns)
    {
        ContentValues values = new ContentValues();

        for (int i = 0; i < columns.length; i++)
        {
            // Every column is read as a string whatever its SQL type, so the policy's constructor
            // receives text for _id and policy as well.
            values.put(columns[i], cursor.getString(i));
        }

        return new PermissionsPolicy(values);
    }

    /**
     * Opens the DB for modification. Call <code>close()</code> to close the
     * connection.
     */
    private PermissionsPolicyDB open() throws SQLException
    {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Returns a <code>PermissionsPolicyDB</code> instance opened for
     * modification.
     *
     * @param context the application context
     * @return a <code>PermissionsPolicyDB</code> instance opened for modification
     */
    public static PermissionsPolicyDB open(Context context)
    {
        // This is the only way to obtain an instance, and it is always returned open. Opening can
        // throw if the file cannot be opened for writing.
        return new PermissionsPolicyDB(context).open();
    }

    /**
     * Adds the specified permissions policy to the database.
     *
     * @param permissionsPolicy
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public Long add(PermissionsPolicy permissionsPolicy)
    {
        Logger2.log(TAG, "Add PermissionPolicy: " + permissionsPolicy.toString());
        ContentValues values = permissionsPolicy.toContentValues();
        // insert gives -1 on failure instead of throwing.
        return database.insert(DATABASE_TABLE, null, values);
    }

    /**
     * Closes the DB.
     *
     * @see android.database.sqlite.SQLiteOpenHelper#close()
     */
    public void close()
    {
        // After this the instance cannot be queried again; call open(Context) for a new one.
        dbHelper.close();
        database.close();
    }

    public int delete(String packageName, String permission)
    {
        // Removes rows matching both package and permission and returns how many were removed, 0
        // when none matched. Arguments are bound, so they are matched literally, and a null
        // argument makes the bind throw.
        return database.delete(DATABASE_TABLE, "package_name" + "=? AND " + "permission" + "=?",
                new String[]{packageName, permission});
    }

    /**
     * Deletes all permissions policies
     *
     * @return <code>true</code> if policies removed
     */

    public boolean delete()
    {
        // The "1" where clause matches every row and makes delete report the number of rows
        // removed.
        return database.delete(DATABASE_TABLE, "1", null) > 0;
    }

    public boolean delete(Long id)
    {
        // The id is bound as text, so a null id becomes "null" and removes nothing.
        return database.delete(DATABASE_TABLE, "_id" + "=?", new String[]{"" + id}) > 0;
    }

    public PermissionsPolicy get(Long id)
    {
        // Stays null when no row has this id.
        PermissionsPolicy permissionsPolicy = null;
        Cursor cursor = null;

        try
        {
            cursor = database.query(DATABASE_TABLE, null, "_id" + "=?",
                    new String[]{"" + id}, null, null, null);

            if (cursor.moveToFirst())
            {
                permissionsPolicy = fetchPolicy(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return permissionsPolicy;
    }

    public List<PermissionsPolicy> get(String packageName)
    {
        Cursor cursor = null;
        // Returned empty, never null, when the package has no policies.
        List<PermissionsPolicy> policies = new ArrayList<PermissionsPolicy>();

        try
        {
            cursor = database.query(DATABASE_TABLE, null, "package_name" + "=?",
                    new String[]{packageName}, null, null, null);


            if (cursor != null)
            {
                while (cursor.moveToNext())
                {

                    PermissionsPolicy permissionsPolicy = fetchPolicy(cursor);
                    policies.add(permissionsPolicy);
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

        return policies;
    }

    /**
     * Queries the DB for permissions policies and returns a <code>Cursor</code> over
     * query result set.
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

    public boolean update(Long id, PermissionsPolicy permissionsPolicy)
    {
        ContentValues values = permissionsPolicy.toContentValues();
        values.remove("_id");
        // Returns true when at least one row with this id was changed.
        return database.update(DATABASE_TABLE, values, "_id" + "=?", new String[]{"" + id}) > 0;
    }
}
