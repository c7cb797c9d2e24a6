/*
 * When wifi is the active network, re-adds every network stored in WifiConfigStore to WifiManager
 * and then empties the store. Each row becomes a WifiConfiguration with SSID, one auth algorithm
 * bit, one key management bit, PSK and the first WEP key. EAP method, identity, password, CA
 * certificate and client key entry are added when present. Networks the platform accepts are
 * enabled without forcing a connection, and the configuration is saved. On devices matched by the
 * Build.MODEL and Build.MANUFACTURER check, the receiver disables its own component but still
 * completes the current broadcast.
 */
package com.welrerel.omadm.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.android.quavarel.storage.WifiConfigStore;
import com.android.quavarel.util.Codec;
import com.android.quavarel.util.Logger2;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

public class WifiStateReceiver extends BroadcastReceiver {

    private static final String TAG = WifiStateReceiver.class.getSimpleName();
    /**
     * Created on the first getInstance call; the method is synchronized on the class, so
     * concurrent first calls still share one object.
     */
    private static WifiStateReceiver INSTANCE;

    public synchronized static WifiStateReceiver getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WifiStateReceiver();
        }
        return INSTANCE;
    }

    /**
     * enterpriseConfig uses WifiEnterpriseConfig, which exists from API 18, hence the annotation.
     */
    @RequiresApi(api = 18)
    @Override
    public void onReceive(Context context, Intent intent) {

        // Work continues only when there is no wifi manager or wifi is fully enabled; disabling,
        // disabled, enabling and unknown states return at once.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Continue only if Wifi is enabled or there is no wifi manager
        if (!(wifi == null || wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
            return;
        }

        // Disable this receiver on Samsung devices
        if (android.os.Build.MODEL.toLowerCase().contains("samsung") || android.os.Build.MANUFACTURER.equals("samsung")) {
            Logger2.info("Name", "Model name is" + android.os.Build.MODEL.toLowerCase(), context);
            Logger2.info("Suicide Note: ", "Goodbye, cruel world.... My only regret is not being born a samsung receiver. u_u", context);
            Logger2.info("Suicide Note: ", "/t *BANG* x_x", context);
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, WifiStateReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        Logger2.info(TAG, "Intent action: " + intent.getAction(), context);

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Without an active network, or when that network is not wifi, nothing is read and the
        // stored rows wait for a later broadcast.
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                Cursor c = null;

                //get database from WifiConfigStore
                WifiConfigStore db = WifiConfigStore.getInstance(context);
                Logger2.verbose(TAG, "Database opened", context);

                try {
                //get data from table
                c = db.getAll();
                Logger2.verbose(TAG, "DATA GOTTEN", context);
                //using while loop, iterate through the cursor to read data
                while (c.moveToNext()) {
                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    Logger2.verbose(TAG, "LOOPED " + c.getString(c.getColumnIndex("ssid")), context);
                    //add ssid
                    wifiConfig.SSID = c.getString(c.getColumnIndex("ssid"));
                    Logger2.verbose(TAG, "ssid: " + wifiConfig.SSID, context);

                    //get and apply Allowed Auth Algorithms
                    wifiConfig.allowedAuthAlgorithms.set(c.getInt(c.getColumnIndex("allowed_auth_algorithm")));
                    Logger2.verbose(TAG, "allowedAuthAlgos: " + wifiConfig.allowedAuthAlgorithms, context);

                    //get and apply Allowed Key Management
                    wifiConfig.allowedKeyManagement.set(c.getInt(c.getColumnIndex("allowed_key_management")));
                    Logger2.verbose(TAG, "allowedKeyManagement: " + wifiConfig.allowedKeyManagement, context);

                    //get and apply PreSharedKey
                    wifiConfig.preSharedKey = c.getString(c.getColumnIndex("pre_shared_key"));
                    Logger2.verbose(TAG, "PSK set: " + (wifiConfig.preSharedKey != null), context);

                    //get and apply wepTxKeyIndex
                    wifiConfig.wepTxKeyIndex = c.getInt(c.getColumnIndex("wep_tx_key_index"));
                    Logger2.verbose(TAG, "weptxkeyindex: " + wifiConfig.wepTxKeyIndex, context);

                    //get and apply Wep keys
                    wifiConfig.wepKeys[0] = c.getString(c.getColumnIndex("wep_key_1"));
                    Logger2.verbose(TAG, "wepKey1 set: " + (wifiConfig.wepKeys[0] != null), context);

                    //set and apply enterprise configurations

                    if (c.getInt(c.getColumnIndex("enterprise_config_eap_method")) != -1) {
                        wifiConfig.enterpriseConfig.setEapMethod(c.getInt(c.getColumnIndex("enterprise_config_eap_method")));
                    }
                    Logger2.verbose(TAG, "EAPMethod: " + wifiConfig.enterpriseConfig.getEapMethod(), context);

                    if (!c.getString(c.getColumnIndex("enterprise_config_identity")).equals("")) {
                        wifiConfig.enterpriseConfig.setIdentity(c.getString(c.getColumnIndex("enterprise_config_identity")));
                    }
                    Logger2.verbose(TAG, "Identity: " + wifiConfig.enterpriseConfig.getIdentity(), context);

                    if (!c.getString(c.getColumnIndex("enterprise_config_password")).equals("")) {
                        wifiConfig.enterpriseConfig.setPassword(c.getString(c.getColumnIndex("enterprise_config_password")));
                    }
                    Logger2.verbose(TAG, "enterprise password set: " + (wifiConfig.enterpriseConfig.getPassword() != null), context);

                    // CA and client certificates are applied when either certificate string is
                    // stored.
                    if (!c.getString(c.getColumnIndex("enterprise_config_client_certificate")).equals("")
                            || !c.getString(c.getColumnIndex("enterprise_configca_certificate")).equals("")) {

                        try {

                            String caCert = c.getString(c.getColumnIndex("enterprise_configca_certificate"));
                            String pK = c.getString(c.getColumnIndex("enterprise_config_private_key"));
                            String pKAlgo = c.getString(c.getColumnIndex("enterprise_config_private_key_algorithm"));
                            String clCert = c.getString(c.getColumnIndex("enterprise_config_client_certificate"));

                            CertificateFactory cf = CertificateFactory.getInstance("X.509");

                            // The CA certificate is set when its string is non-empty. The client
                            // key entry needs both the key and the client certificate, with the
                            // key read as PKCS#8 under the stored algorithm name. An error skips
                            // the remaining certificate steps for this row, but the network is
                            // still added.
                            if (caCert.length() != 0) {
                                X509Certificate WifiCACert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Codec.decode(caCert)));

                                wifiConfig.enterpriseConfig.setCaCertificate(WifiCACert);
                            }

                            if (pK.length() != 0 && clCert.length() != 0) {
                                X509Certificate clientCertificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Codec.decode(clCert)));

                                KeyFactory keyFactory = KeyFactory.getInstance(pKAlgo);

                                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(
                                        Codec.decode(pK));
                                PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

                                wifiConfig.enterpriseConfig.setClientKeyEntry(privateKey, clientCertificate);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // addNetwork returns -1 when the platform rejects the config. Otherwise the
                    // new id is enabled with false, so other networks are not disabled, and the
                    // configuration is saved.
                    int networkId = wifiManager.addNetwork(wifiConfig);
                    if (networkId != -1) {
                        wifiConfig.networkId = networkId;
                        wifiManager.enableNetwork(networkId, false);
                        wifiManager.saveConfiguration();
                    }
                }
                Logger2.verbose(TAG, "Database destruction imminent", context);
                // The store is emptied after the loop, whether or not each addNetwork succeeded,
                // so a stored network is re-added on one wifi broadcast only. An exception in the
                // loop skips this and leaves the rows, while finally still closes the cursor and
                // the store.
                db.clearAll();
                Logger2.verbose(TAG, "Database rekt", context);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                    db.close();
                }
                Logger2.verbose(TAG, "Database closed", context);
            }
        }
    }
}
