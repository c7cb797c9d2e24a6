package com.android.quavarel.device.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.android.quavarel.storage.WifiConfigStore;
import com.welrerel.omadm.receivers.WifiStateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiQueueTest {

    @Test
    public void networkAddedWhileWifiIsOffIsQueuedToldAndAddedWhenWifiComesOn() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);

        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"office\"";
        office.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        office.preSharedKey = "\"secret123\"";
        assertEquals(Integer.valueOf(-500), new Wifi(app).add(office));
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());

        Notification told = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("Dpc_Notification", 17);
        assertTrue(told.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("\"office\""));

        wifiManager.setWifiEnabled(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        new WifiStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"office\"", added.SSID);
        assertEquals("\"secret123\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(0, WifiConfigStore.getInstance(app).getAll().getCount());
    }
}
