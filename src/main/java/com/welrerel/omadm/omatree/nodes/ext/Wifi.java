/*
 * Exposes the device Wi-Fi as ./Ext/Wifi with three readable leaves: the connected SSID, the
 * signal percentage and the on/off status. Replace on Status switches the radio through the Wifi
 * function object taken from the engine. ClearCache removes that function from the engine, and all
 * other operations return 405.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Wifi extends OmaTreeNode{

    private com.android.quavarel.device.functions.Wifi WifiObject;

    public Wifi(Context context, OmaTreeEngine e) {
        super(context, e);
        // Obtained once when the node is built. ClearCache removes the engine's entry, but this
        // field keeps its own reference.
        WifiObject = e.getFunction(com.android.quavarel.device.functions.Wifi.class);
    }

    @Override
    public int AddNode(OmaTreeItem Command) {
        // This cannot be added
        return 405;
    }

    @Override
    public void ClearCache() {
        engine.removeFunction(com.android.quavarel.device.functions.Wifi.class);
    }

    @Override
    public void CommitAdd(OmaTreeItem Command) {
        // Nothing to commit
    }

    @Override
    public int DeleteNode(String LocURI) {
        // Cannot be deleted.
        return 405;
    }

    @Override
    public int ExecuteNode(String mExecute) {
        // Cannot be executed.
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String LocURI) {

        if (LocURI.equals("./Ext/Wifi")) {
            return new OmaTreeItem(LocURI, "node", null, "ConnectedSSID/SignalStrength/Status");
        } else if (LocURI.equals("./Ext/Wifi/ConnectedSSID")) {
            return new OmaTreeItem(LocURI, "chr", "text/plain", WifiObject.getCurrentSsid());
        }  else if (LocURI.equals("./Ext/Wifi/SignalStrength")) {
            // Concatenating with an empty string turns the numeric percentage into text.
            return new OmaTreeItem(LocURI, "chr", "text/plain", "" + WifiObject.getSignalPercent());
        } else if (LocURI.equals("./Ext/Wifi/Status")) {
            return new OmaTreeItem(LocURI, "chr", "text/plain", WifiObject.isEnabled() ? "1" : "0");
        }

        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem Command) {
        if (Command.LocURI.equals("./Ext/Wifi/Status")) {
            // Replace is refused with 417 unless the state is fully enabled or fully disabled, for
            // example while the radio is still switching.
            if (WifiObject.getState() != WifiManager.WIFI_STATE_ENABLED && WifiObject.getState() != WifiManager.WIFI_STATE_DISABLED) {
                return 417;
            }

            int requested;
            try {
                // Data that is not an integer, such as "on", is rejected with 400.
                requested = Integer.parseInt(Command.Data);
            } catch (NumberFormatException ex) {
                return 400;
            }

            if (requested == 1) {
                // Asymmetrical logic here:
                // We either want to enable wifi (if it is not enabled) OR we want to disable and it was enabled
                Logger2.log("Wifi", "We want to turn on wifi", context);
                if (WifiObject.getState() == WifiManager.WIFI_STATE_DISABLED) {
                    Logger2.log("Wifi", "Turning wifi on", context);
                    WifiObject.enable();
                }
            } else {
                // Any integer other than 1, such as 0 or 2, requests off.
                Logger2.log("Wifi", "We want to turn off wifi", context);
                if (WifiObject.getState() == WifiManager.WIFI_STATE_ENABLED) {
                    Logger2.log("Wifi", "Turning wifi off", context);
                    WifiObject.disable();
                }
            }

            // 200 is returned even when the radio was already in the requested state and nothing
            // changed.
            return 200;
        }

        return 405;    }
}
