/*
 * Holds a row of id, notification id and package name, converting it to and from ContentValues
 * keyed by the Columns names. equals and hashCode both rest on the toString text, so two instances
 * match when all three fields print the same, the id included.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;

import java.io.Serializable;

//------------------------------------------------------------------------------------------------

/**
 * App info.
 */
public class UninstallAppInfo implements Serializable
{
    //------------------------------------------------------------------------------------------------
    // CONST
    //------------------------------------------------------------------------------------------------

    /**
     * App info's table columns.
     */
    public interface Columns
    {
        /**
         * Primary key column name, written by toContentValues even when the id is null.
         */
        static final String _ID = "_id";

        static final String NOTIFICATION_ID = "notification_id";

        /**
         * The column key is package_name while the field is packageName, so values must use this
         * constant.
         */
        static final String PACKAGE_NAME = "package_name";
    }

    /**
     * Set explicitly so Java serialization does not compute a version from the class shape.
     */
    private static final long serialVersionUID = -3110314875759480106L;
    //------------------------------------------------------------------------------------------------
    // ENDOF CONST
    //------------------------------------------------------------------------------------------------

    /**
     * The database id.
     */
    public Long _id;

    /**
     * ID of the notification
     */
    public Integer notification_id;

    /**
     * The application's package name.
     */
    public String packageName;

    //------------------------------------------------------------------------------------------------
    // INIT CONTENTVALUES
    //------------------------------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public UninstallAppInfo()
    {

    }

    /**
     * Constructor with initializing values.
     *
     * @param values the initializing values
     */
    public UninstallAppInfo(ContentValues values)
    {
        // getAsLong and getAsInteger accept numbers or numeric text and give null for an absent
        // key, so any of the three fields may come out null.
        _id = values.getAsLong(Columns._ID);
        notification_id = values.getAsInteger(Columns.NOTIFICATION_ID);
        packageName = values.getAsString(Columns.PACKAGE_NAME);
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF INIT CONTENTVALUES
    //------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof UninstallAppInfo)
        {
            // Compares the full toString text; hashCode uses the same text, so equal objects hash
            // alike.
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
     * Creates a <code>ContentValues</code> representation of this
     * <code>UninstallAppInfo</code>.
     *
     * @return a <code>ContentValues</code> instance
     */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();

        // Null fields are put as nulls rather than skipped, so every key is present in the result.
        values.put(Columns._ID, _id);
        values.put(Columns.NOTIFICATION_ID, notification_id);
        values.put(Columns.PACKAGE_NAME, packageName);
        return values;
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF TOCONTENTVALUES
    //------------------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Produces text like "UninstallAppInfo {_id=1, notification_id=7, package_name=pkg }";
        // changing this format changes equality.
        sb.append(UninstallAppInfo.class.getSimpleName()).append(" {");
        sb.append(Columns._ID + "=").append(_id);
        sb.append(", " + Columns.NOTIFICATION_ID + "=").append(notification_id);
        sb.append(", " + Columns.PACKAGE_NAME + "=").append(packageName);
        sb.append(" }");

        return sb.toString();
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF TOSTRING
    //------------------------------------------------------------------------------------------------


}
