package com.welrerel.omadm.omatree.nodes.ext.samsung.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.android.quavarel.device.functions.KnoxDevice;
import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.device.functions.Wifi;
import com.android.quavarel.storage.WifiConfigStore;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiStateReceiverSamsungTest
{
    @After
    public void freshProcess()
    {
        KnoxDevice.fresh();
    }

    /** On Samsung, a network queued while Wi-Fi was off becomes a Knox Wi-Fi profile once Wi-Fi is on. */
    @Test
    public void queuedNetworkBecomesKnoxProfile()
    {
        KnoxDevice.of("samsung");
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"office\"";
        office.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        office.preSharedKey = "\"secret123\"";
        assertEquals(Integer.valueOf(-500), new Wifi(app).add(office));

        wifiManager.setWifiEnabled(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiStateReceiverSamsung.getInstance().onReceive(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));

        WifiAdminProfile profile = KnoxPolicyManager.getInstance(app).getWifiProxyManager().getWifiProfile("\"office\"");
        assertEquals("\"secret123\"", profile.psk);
        assertEquals("WPA_PSK", profile.security);
        assertEquals(0, WifiConfigStore.getInstance(app).getAll().getCount());
    }
}
