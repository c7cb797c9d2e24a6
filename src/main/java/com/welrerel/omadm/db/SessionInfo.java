/*
 * Holds one session_info row, an id and a last connection time, and converts it to and from the
 * ContentValues that SessionInfoDB reads and writes. equals and hashCode both rest on toString, so
 * two instances match when both fields print the same.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;

import com.android.quavarel.util.Logger2;

import java.io.Serializable;

//------------------------------------------------------------------------------------------------

/**
 * SessionInfo.
 */
public class SessionInfo implements Serializable
{
    //------------------------------------------------------------------------------------------------
    // CONST
    //------------------------------------------------------------------------------------------------

    /**
     * Session info's table columns.
     */
    public interface Columns
    {
        /**
         * Key of the autoincrement primary key in SessionInfoDB's table.
         */
        static final String _ID = "_id";

        /**
         * SessionInfoDB declares this column NOT NULL, so an insert with a null date fails.
         */
        static final String LAST_CONNECTION_DATE = "last_connection_date";
    }

    //------------------------------------------------------------------------------------------------
    // ENDOF CONST
    //------------------------------------------------------------------------------------------------

    /**
     * The database id.
     */
    public Long _id;

    /**
     * Date of the last connection
     */
    public Long last_connection_date;

    //------------------------------------------------------------------------------------------------
    // INIT CONTENTVALUES
    //------------------------------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public SessionInfo()
    {

    }

    /**
     * Constructor with initializing values.
     *
     * @param values the initializing values
     */
    public SessionInfo(ContentValues values)
    {
        // SessionInfoDB fills every column with cursor.getLong, so both values arrive as Long; an
        // absent key gives null.
        _id = values.getAsLong(Columns._ID);
        last_connection_date = values.getAsLong(Columns.LAST_CONNECTION_DATE);
        // Logs the date on every construction from values, which includes each read through
        // SessionInfoDB.get.
        Logger2.log("my_test", "iNSERTED DATE: " + last_connection_date);
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF INIT CONTENTVALUES
    //------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o)
    {
        // Uses the same text that hashCode hashes, keeping the two consistent.
        if (o instanceof SessionInfo)
        {
            return this.toString().equals(o.toString());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }

    //------------------------------------------------------------------------------------------------
    // TOCONTENTVALUES
    //------------------------------------------------------------------------------------------------
    /**
     * Creates a <code>ContentValues</code> repesentation of this
     * <code>SessionInfo</code>.
     *
     * @return a <code>ContentValues</code> instance
     */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();

        // The id is put even when null; add then lets SQLite assign one, while
        // SessionInfoDB.update removes this key before writing.
        values.put(Columns._ID, _id);
        values.put(Columns.LAST_CONNECTION_DATE, last_connection_date);
        return values;
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF TOCONTENTVALUES
    //------------------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Yields text such as "SessionInfo {_id=2, last_connection_date=100 }", which equals and
        // hashCode compare.
        sb.append(SessionInfo.class.getSimpleName()).append(" {");
        sb.append(Columns._ID + "=").append(_id);
        sb.append(", " + Columns.LAST_CONNECTION_DATE + "=").append(last_connection_date);
        sb.append(" }");

        return sb.toString();
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF TOSTRING
    //------------------------------------------------------------------------------------------------


}
