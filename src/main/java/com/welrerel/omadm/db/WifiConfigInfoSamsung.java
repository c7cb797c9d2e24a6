/*
 * Holds one Wi-Fi configuration (SSID, security type, WEP key index and key, user identity,
 * pre-shared key and two certificate values) and converts it to and from ContentValues keyed by
 * the Columns names that the matching table in this package uses. equals and hashCode both rest on
 * toString, so two configs match when every field prints the same.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;

import java.io.Serializable;

//------------------------------------------------------------------------------------------------

/**
 * Wifi Config info.
 */
public class WifiConfigInfoSamsung implements Serializable
{
    //------------------------------------------------------------------------------------------------
    // CONST
    //------------------------------------------------------------------------------------------------

    /**
     * wifi config info's table columns.
     */
    public interface Columns
    {
        /**
         * Primary key of the table built from these names, so it identifies a config.
         */
        static final String SSID = "ssid";
        static final String SECURITY = "security";
        static final String WEPKEY_ID = "wepkey_id";
        static final String WEPKEY1 = "wepkey1";
        static final String USER_IDENTITY = "user_identity";
        /**
         * The key psk maps to the field preSharedKey.
         */
        static final String PSK = "psk";
        /**
         * The constant names say CERTIFICATION but the keys are client_certificate and
         * ca_certificate, matching the field names.
         */
        static final String CLIENT_CERTIFICATION = "client_certificate";
        static final String CA_CERTIFICATION = "ca_certificate";
    }

    /**
     * Set explicitly so Java serialization does not compute a version from the class shape.
     */
    private static final long serialVersionUID = -3110314875759480106L;
    //------------------------------------------------------------------------------------------------
    // ENDOF CONST
    //------------------------------------------------------------------------------------------------

    /**
     * The SSID.
     */
    public String ssid;
    public String security;
    /**
     * Primitive int, so it is 0 when never set and toContentValues always stores a number.
     */
    public int wepkey_id;
    public String wepkey1;
    public String user_identity;
    public String preSharedKey;
    public String client_certificate;
    public String ca_certificate;

    //------------------------------------------------------------------------------------------------
    // INIT CONTENTVALUES
    //------------------------------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public WifiConfigInfoSamsung()
    {

    }

    /**
     * Constructor with initializing values.
     *
     * @param values the initializing values
     */
    public WifiConfigInfoSamsung(ContentValues values)
    {
        ssid = values.getAsString(Columns.SSID);
        security = values.getAsString(Columns.SECURITY);
        // getAsInteger gives null for an absent or non-numeric wepkey_id, and unboxing that null
        // into the int field throws NullPointerException, so values must carry this key.
        wepkey_id = values.getAsInteger(Columns.WEPKEY_ID);
        wepkey1 = values.getAsString(Columns.WEPKEY1);
        preSharedKey = values.getAsString(Columns.PSK);
        user_identity = values.getAsString(Columns.USER_IDENTITY);
        client_certificate = values.getAsString(Columns.CLIENT_CERTIFICATION);
        ca_certificate = values.getAsString(Columns.CA_CERTIFICATION);
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF INIT CONTENTVALUES
    //------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof WifiConfigInfoSamsung)
        {
            // Compares whole toString texts; hashCode hashes the same text, so the two stay
            // consistent.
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
     * <code>WifiConfigInfoSamsung</code>.
     *
     * @return a <code>ContentValues</code> instance
     */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();

        values.put(Columns.SSID, ssid);
        values.put(Columns.SECURITY, security);
        values.put(Columns.WEPKEY_ID, wepkey_id);
        values.put(Columns.WEPKEY1, wepkey1);
        // The pre-shared key goes under psk, matching the table column.
        values.put(Columns.PSK, preSharedKey);
        values.put(Columns.USER_IDENTITY, user_identity);
        values.put(Columns.CLIENT_CERTIFICATION, client_certificate);
        values.put(Columns.CA_CERTIFICATION, ca_certificate);
        return values;
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF TOCONTENTVALUES
    //------------------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(WifiConfigInfoSamsung.class.getSimpleName()).append(" {");
        // Every entry, the first too, starts with ", ", so the text reads like "{, ssid=home,
        // security=WPA, wepkey_id=0, ... }" after the class name; equality depends on this exact
        // text.
        sb.append(", " + Columns.SSID + "=").append(ssid);
        sb.append(", " + Columns.SECURITY + "=").append(security);
        sb.append(", " + Columns.WEPKEY_ID + "=").append(wepkey_id);
        sb.append(", " + Columns.WEPKEY1 + "=").append(wepkey1);
        sb.append(", " + Columns.PSK + "=").append(preSharedKey);
        sb.append(", " + Columns.USER_IDENTITY + "=").append(user_identity);
        sb.append(", " + Columns.CLIENT_CERTIFICATION + "=").append(client_certificate);
        sb.append(", " + Columns.CA_CERTIFICATION + "=").append(ca_certificate);
        sb.append(" }");

        return sb.toString();
    }
    //------------------------------------------------------------------------------------------------
    // ENDOF TOSTRING
    //------------------------------------------------------------------------------------------------


}
