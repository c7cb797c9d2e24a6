package com.android.quavarel.storage;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * Settings for one Wi-Fi network as stored in wifi_config. Each field maps to exactly one
 * WifiConfigColumns name.
 */
public class WifiConfig implements Serializable {



    /**
     * A fixed serialVersionUID keeps existing serialized instances readable after changes that
     * Java serialization accepts as compatible.
     */
    private static final long serialVersionUID = -3110314875759480106L;

    public String ssid;
    public int allowedAuthAlgorithm;
    public int allowedKeyManagement;
    public String preSharedKey;
    public int wepTxKeyIndex;
    public String wepKey1;
    public int enterpriseEapMethod;
    public String enterpriseIdentity;
    public String enterprisePassword;
    public String enterpriseCaCertificate;
    public String enterprisePrivateKey;
    public String enterprisePrivateKeyAlgorithm;
    public String enterpriseClientCertificate;

    /**
     * These strings are both the SQL column names and the ContentValues keys. Renaming one breaks
     * reads from databases created with the old name. ENTERPRISE_CA_CERTIFICATE keeps its spelling
     * exactly as stored.
     */
    public interface WifiConfigColumns {
         String SSID = "ssid";
         String ALLOWED_AUTH_ALGORITHM = "allowed_auth_algorithm";
         String ALLOWED_KEY_MANAGEMENT = "allowed_key_management";
         String PRE_SHARED_KEY = "pre_shared_key";
         String WEP_TX_KEY_INDEX = "wep_tx_key_index";
         String WEP_KEY_1 = "wep_key_1";
         String ENTERPRISE_EAP_METHOD = "enterprise_config_eap_method";
         String ENTERPRISE_IDENTITY = "enterprise_config_identity";
         String ENTERPRISE_PASSWORD = "enterprise_config_password";
         String ENTERPRISE_CA_CERTIFICATE = "enterprise_configca_certificate";
         String ENTERPRISE_PRIVATE_KEY = "enterprise_config_private_key";
         String ENTERPRISE_PRIVATE_KEY_ALGORITHM = "enterprise_config_private_key_algorithm";
         String ENTERPRISE_CLIENT_CERTIFICATE = "enterprise_config_client_certificate";
    }

    public WifiConfig() {

    }

    /**
     * getAsInteger returns null for a missing or null value, and unboxing that into an int field
     * throws NullPointerException. So all four integer keys must be present; missing string keys
     * just leave their fields null.
     */
    public WifiConfig(ContentValues c) {
        ssid = c.getAsString(WifiConfigColumns.SSID);
        allowedAuthAlgorithm = c.getAsInteger(WifiConfigColumns.ALLOWED_AUTH_ALGORITHM);
        allowedKeyManagement = c.getAsInteger(WifiConfigColumns.ALLOWED_KEY_MANAGEMENT);
        preSharedKey = c.getAsString(WifiConfigColumns.PRE_SHARED_KEY);
        wepTxKeyIndex = c.getAsInteger(WifiConfigColumns.WEP_TX_KEY_INDEX);
        wepKey1 = c.getAsString(WifiConfigColumns.WEP_KEY_1);
        enterpriseEapMethod = c.getAsInteger(WifiConfigColumns.ENTERPRISE_EAP_METHOD);
        enterpriseIdentity = c.getAsString(WifiConfigColumns.ENTERPRISE_IDENTITY);
        enterprisePassword = c.getAsString(WifiConfigColumns.ENTERPRISE_PASSWORD);
        enterpriseCaCertificate = c.getAsString(WifiConfigColumns.ENTERPRISE_CA_CERTIFICATE);
        enterprisePrivateKey = c.getAsString(WifiConfigColumns.ENTERPRISE_PRIVATE_KEY);
        enterprisePrivateKeyAlgorithm = c.getAsString(WifiConfigColumns.ENTERPRISE_PRIVATE_KEY_ALGORITHM);
        enterpriseClientCertificate = c.getAsString(WifiConfigColumns.ENTERPRISE_CLIENT_CERTIFICATE);
    }

    /**
     * The int fields are always written, so a config built with the no-argument constructor stores
     * 0 in each. Null string fields are stored as SQL NULL.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put(WifiConfigColumns.SSID, ssid);
        values.put(WifiConfigColumns.ALLOWED_AUTH_ALGORITHM, allowedAuthAlgorithm);
        values.put(WifiConfigColumns.ALLOWED_KEY_MANAGEMENT, allowedKeyManagement);
        values.put(WifiConfigColumns.PRE_SHARED_KEY, preSharedKey);
        values.put(WifiConfigColumns.WEP_TX_KEY_INDEX, wepTxKeyIndex);
        values.put(WifiConfigColumns.WEP_KEY_1, wepKey1);
        values.put(WifiConfigColumns.ENTERPRISE_EAP_METHOD, enterpriseEapMethod);
        values.put(WifiConfigColumns.ENTERPRISE_IDENTITY, enterpriseIdentity);
        values.put(WifiConfigColumns.ENTERPRISE_PASSWORD, enterprisePassword);
        values.put(WifiConfigColumns.ENTERPRISE_CA_CERTIFICATE, enterpriseCaCertificate);
        values.put(WifiConfigColumns.ENTERPRISE_PRIVATE_KEY, enterprisePrivateKey);
        values.put(WifiConfigColumns.ENTERPRISE_PRIVATE_KEY_ALGORITHM, enterprisePrivateKeyAlgorithm);
        values.put(WifiConfigColumns.ENTERPRISE_CLIENT_CERTIFICATE, enterpriseClientCertificate);
        return values;
    }

    /**
     * Two configs are equal only when all thirteen fields produce identical text in toString.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof WifiConfig) {
            return this.toString().equals(object.toString());
        }
        return false;
    }

    /**
     * Hashes the same text that equals compares, so equal configs share a hash code.
     */
    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    /**
     * Because equals is built on this text, a new field must be added here too, or equality will
     * ignore it.
     */
    @Override
    public String toString() {
        String string = WifiConfig.class.getSimpleName() + " {";
        string += ", ssid=" + ssid;
        string += ", allowed_auth_algorithm=" + allowedAuthAlgorithm;
        string += ", allowed_key_management=" + allowedKeyManagement;
        string += ", pre_shared_key=" + preSharedKey;
        string += ", wep_tx_key_index=" + wepTxKeyIndex;
        string += ", wep_key_1=" + wepKey1;
        string += ", enterprise_config_eap_method=" + enterpriseEapMethod;
        string += ", enterprise_config_identity=" + enterpriseIdentity;
        string += ", enterprise_config_password=" + enterprisePassword;
        string += ", enterprise_configca_certificate=" + enterpriseCaCertificate;
        string += ", enterprise_config_private_key=" + enterprisePrivateKey;
        string += ", enterprise_config_private_key_algorithm=" + enterprisePrivateKeyAlgorithm;
        string += ", enterprise_config_client_certificate=" + enterpriseClientCertificate;
        string += " }";
        return string;
    }
}
