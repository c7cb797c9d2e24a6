/*
 * Carries one profile row as public fields and converts it to and from ContentValues keyed by the
 * ProfileColumns names, which ProfileDB uses both to build its table and to read and write rows.
 * The ContentValues constructor is the read path and toContentValues the write path. toString is
 * the single source for equals and hashCode, so two profiles are equal exactly when every field
 * prints the same, id included.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;

import java.io.Serializable;

//------------------------------------------------------------------------------------------------

/**
 * Profile
 */
public class Profile implements Serializable
{
    //------------------------------------------------------------------------------------------------
    // CONST
    //------------------------------------------------------------------------------------------------

    private static final long serialVersionUID = 4303691840125158643L;

    /**
     * Profile's table columns.
     */
    public interface ProfileColumns extends Serializable
    {
        /**
         * Key of the autoincrement primary key column that ProfileDB creates; toContentValues
         * always writes it, even when id is null.
         */
        String _ID = "_id";

        /**
         * The column key is profile_name, not name, so queries must use this constant rather than
         * the field name.
         */
        String NAME = "profile_name";

        String CLIENT_USERNAME = "client_username";
        String CLIENT_PASSWORD = "client_password";

        String SERVER_USERNAME = "server_username";
        String SERVER_PASSWORD = "server_password";
        String SERVER_ADDRESS = "server_address";
    }

    //------------------------------------------------------------------------------------------------
    // ENDOF CONST
    //------------------------------------------------------------------------------------------------

    /**
     * The database id.
     */
    public Long id;

    /**
     * The name.
     */
    public String name;

    /**
     * The client username.
     */
    public String client_username;

    /**
     * The client password.
     */
    public String client_password;

    /**
     * The server username.
     */
    public String server_username;

    /**
     * The server password.
     */
    public String server_password;

    /**
     * The server address.
     */
    public String server_address;

    //------------------------------------------------------------------------------------------------
    // INIT CONTENTVALUES
    //------------------------------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public Profile()
    {

    }

    /**
     * Constructor with initializing values.
     *
     * @param values the initializing values
     */
    public Profile(ContentValues values)
    {
        // ProfileDB reads every column as a string, so _id arrives as text such as "12" and
        // getAsLong parses it to 12L; an absent key or unparsable text gives null.
        id = values.getAsLong(ProfileColumns._ID);
        name = values.getAsString(ProfileColumns.NAME);
        client_username = values.getAsString(ProfileColumns.CLIENT_USERNAME);
        client_password = values.getAsString(ProfileColumns.CLIENT_PASSWORD);
        server_username = values.getAsString(ProfileColumns.SERVER_USERNAME);
        server_password = values.getAsString(ProfileColumns.SERVER_PASSWORD);
        server_address = values.getAsString(ProfileColumns.SERVER_ADDRESS);
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF INIT CONTENTVALUES
    //------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o)
    {
        // Compares the full toString text, so a stored profile with id 4 and an unsaved copy with
        // id null are unequal even when all other fields match; a null field prints as "null" on
        // both sides.
        if (o instanceof Profile)
        {
            return this.toString().equals(o.toString());
        }
        return false;
    }

    /**
     * Hashes the same string that equals compares, so equal profiles always share a hash code.
     */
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
     * <code>Profile</code>.
     *
     * @return a <code>ContentValues</code> instance
     */
    public ContentValues toContentValues()
    {
        // All seven keys are put, nulls included; with a null id SQLite assigns the next row id on
        // insert, and ProfileDB.update sends these values unchanged, so the stored _id is
        // overwritten with this object's id.
        ContentValues values = new ContentValues();
        values.put(ProfileColumns._ID, id);
        values.put(ProfileColumns.NAME, name);
        values.put(ProfileColumns.CLIENT_USERNAME, client_username);
        values.put(ProfileColumns.CLIENT_PASSWORD, client_password);
        values.put(ProfileColumns.SERVER_USERNAME, server_username);
        values.put(ProfileColumns.SERVER_PASSWORD, server_password);
        values.put(ProfileColumns.SERVER_ADDRESS, server_address);
        return values;
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF TOCONTENTVALUES
    //------------------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        // The text built here is the basis of equals and hashCode, so adding or reordering a field
        // changes equality; for id 3 and name a it begins "Profile{ id = 3, name = a,
        // client_username = " and ends with " }".
        final String sPrefix = "Profile{ ";
        final String sId = "id = " + id;
        final String sName = ", name = " + name;
        final String sClientUsername = ", client_username = " + client_username;
        final String sClientPassword = ", client_password = " + client_password;
        final String sServerUsername = ", server_username = " + server_username;
        final String sServerPassword = ", server_password = " + server_password;
        final String sServerAddress = ", server_address = " + server_address;
        final String sSuffix = " }";
        return sPrefix + sId + sName + sClientUsername + sClientPassword + sServerUsername + sServerPassword + sServerAddress + sSuffix;
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF TOSTRING
    //------------------------------------------------------------------------------------------------
}
