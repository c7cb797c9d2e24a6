/*
 * Holds Wi-Fi network settings in a plain object and converts them to and from
 * android.net.wifi.WifiConfiguration. fromWifiConfiguration copies the fields in and
 * getWifiConfiguration builds a fresh WifiConfiguration from them. The enterprise config is
 * handled only on API 18 and later, where WifiConfiguration.enterpriseConfig exists. BitSets,
 * arrays and the enterprise config are passed by reference in both directions, so changes made
 * through one object show in the other.
 */
package com.welrerel.omadm;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;

import java.util.BitSet;

public class WifiConfigurationParameters {
    private BitSet allowedAuthAlgorithms;
    private BitSet allowedKeyManagement;
    private int networkID;
    private String preSharedKey;
    private String SSID;
    private String[] wepKeys;
    private int wepTxKeyIndex;
    private WifiEnterpriseConfig wifiEnterpriseConfig;

    /**
     * Starts with empty BitSets (nothing allowed), networkID 0 and null strings; below API 18 the
     * enterprise config stays null.
     */
    public WifiConfigurationParameters() {
        this.allowedAuthAlgorithms = new BitSet();
        this.allowedKeyManagement = new BitSet();
        if (Build.VERSION.SDK_INT >= 18) {
            this.wifiEnterpriseConfig = new WifiEnterpriseConfig();
        }
    }

    /**
     * On API levels below 18, wifiEnterpriseConfig keeps its earlier value instead of being taken
     * from cfg.
     */
    public void fromWifiConfiguration(WifiConfiguration cfg) {
        this.networkID = cfg.networkId;
        this.SSID = cfg.SSID;
        this.allowedAuthAlgorithms = cfg.allowedAuthAlgorithms;
        this.allowedKeyManagement = cfg.allowedKeyManagement;
        this.preSharedKey = cfg.preSharedKey;
        this.wepTxKeyIndex = cfg.wepTxKeyIndex;
        this.wepKeys = cfg.wepKeys;
        if (Build.VERSION.SDK_INT >= 18) {
            this.wifiEnterpriseConfig = cfg.enterpriseConfig;
        }
    }

    /**
     * Returns the held BitSet itself, so setting bits on it changes this object.
     */
    public BitSet getAllowedAuthAlgorithms() {
        return this.allowedAuthAlgorithms;
    }

    public BitSet getAllowedKeyManagement() {
        return this.allowedKeyManagement;
    }

    public int getNetworkID() {
        return this.networkID;
    }

    public String getPreSharedKey() {
        return this.preSharedKey;
    }

    public String getSSID() {
        return this.SSID;
    }

    public String[] getWepKeys() {
        return this.wepKeys;
    }

    public int getWepTxKeyIndex() {
        return this.wepTxKeyIndex;
    }

    /**
     * Each call makes a new WifiConfiguration; fields not held here keep that class's constructor
     * defaults.
     */
    public WifiConfiguration getWifiConfiguration() {
        WifiConfiguration cfg = new WifiConfiguration();
        cfg.networkId = this.networkID;
        cfg.SSID = this.SSID;
        cfg.allowedAuthAlgorithms = this.allowedAuthAlgorithms;
        cfg.allowedKeyManagement = this.allowedKeyManagement;
        cfg.preSharedKey = this.preSharedKey;
        cfg.wepTxKeyIndex = this.wepTxKeyIndex;
        cfg.wepKeys = this.wepKeys;
        if (Build.VERSION.SDK_INT >= 18) {
            cfg.enterpriseConfig = this.wifiEnterpriseConfig;
        }
        return cfg;
    }

    public WifiEnterpriseConfig getWifiEnterpriseConfig() {
        return this.wifiEnterpriseConfig;
    }

    public void setAllowedAuthAlgorithms(BitSet allowedAuthAlgorithms) {
        this.allowedAuthAlgorithms = allowedAuthAlgorithms;
    }

    public void setAllowedKeyManagement(BitSet allowedKeyManagement) {
        this.allowedKeyManagement = allowedKeyManagement;
    }

    public void setNetworkID(int networkID) {
        this.networkID = networkID;
    }

    public void setPreSharedKey(String preSharedKey) {
        this.preSharedKey = preSharedKey;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public void setWepKeys(String[] wepKeys) {
        this.wepKeys = wepKeys;
    }

    public void setWepTxKeyIndex(int wepTxKeyIndex) {
        this.wepTxKeyIndex = wepTxKeyIndex;
    }

    public void setWifiEnterpriseConfig(WifiEnterpriseConfig wifiEnterpriseConfig) {
        this.wifiEnterpriseConfig = wifiEnterpriseConfig;
    }
}
