/*
 * Handles NFC permission and a global HTTP proxy under ./Ext/Samsung/Policy/DeviceSettings,
 * working through the NfcController that KnoxPolicyManager provides. The NFC leaf is read and
 * written directly. The proxy works in stages: AddNode writes Hostname, PortNumber and
 * ExclusionList into static fields, and ExecuteNode on the GlobalProxy root builds a
 * ProxyProperties from those fields and applies it. A GET on the root loads the device's current
 * proxy into the same static fields, and child GETs only echo those fields back. Because of this,
 * a root GET between the adds and the execute overwrites the values that were added. ClearCache
 * resets the staged values.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;

import com.android.quavarel.device.functions.NfcController;
import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.samsung.android.knox.net.ProxyProperties;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettings extends OmaTreeNode {
    private static final String TAG = DeviceSettings.class.getSimpleName();

    private static final String Path_AllowNFC =
            "./Ext/Samsung/Policy/DeviceSettings/AllowNFC";
    private static final String Path_GlobalProxy =
            "./Ext/Samsung/Policy/DeviceSettings/GlobalProxy";
    private static final String Hostname = "Hostname";
    private static final String PortNumber = "PortNumber";
    private static final String ExclusionList = "ExclusionList";
    private NfcController mDeviceSettings;

    public DeviceSettings(Context context, OmaTreeEngine engine) {
        super(context, engine);
        mDeviceSettings = KnoxPolicyManager.getInstance(context).getNfcController();
    }

    /* Global Proxy Temp Variables */

    private static String gp_hostname = "";
    /**
     * -1 means no port has been staged, and ExecuteNode then leaves the port unset.
     */
    private static int gp_port_number = -1;
    /**
     * null means there are no exclusions. AddNode creates the list when the first entry arrives.
     */
    private static List<String> gp_exclusion_list = null;


    @Override
    public void ClearCache() {
        gp_hostname = "";
        gp_port_number = -1;
        gp_exclusion_list = null;
    }


    @Override
    public void CommitAdd(OmaTreeItem locItm) {

    }

    @Override
    public OmaTreeItem GetNode(String locUri) throws Exception {
        boolean isSuccessful = false;
        int nfcAllow = 0;

        // NFC is matched case-insensitively. GlobalProxy is matched exactly here and by prefix
        // below.
        if (Path_AllowNFC.equalsIgnoreCase(locUri)) {
            isSuccessful = mDeviceSettings.isNfcStateChangeAllowed();
            nfcAllow = isSuccessful ? 1 : 0;
            return new OmaTreeItem(locUri, "node", null, "" + nfcAllow);
        } else if (locUri.equals(Path_GlobalProxy)) {
            try {
                // Class.forName throws ClassNotFoundException when the Knox proxy class is absent.
                // The catch turns that into a warning and a result of "0".
                if (Class.forName("com.samsung.android.knox.net.ProxyProperties") != null) {
                    ProxyProperties proxyProperties = mDeviceSettings.getProxy();

                    // When no proxy is set, the staged fields keep their previous values and the
                    // result is "0".
                    if (proxyProperties != null) {
                        gp_hostname = proxyProperties.getHostname();
                        gp_port_number = proxyProperties.getPortNumber();
                        gp_exclusion_list = proxyProperties.getExclusionList();
                        nfcAllow = 1;
                    }
                }
            } catch (ClassNotFoundException e) {
                Logger2.warn(TAG, "Samsung Global Proxy Feature Not Supported!", context);
            }


            Logger2.d(TAG, "GET: has Global Proxy: " + (nfcAllow == 1), context);
            return new OmaTreeItem(locUri, "chr", null, "" + nfcAllow);
        }
        // ./Ext/Samsung/Policy/DeviceSettings/GlobalProxy ...
        else if (locUri.startsWith(Path_GlobalProxy)) {
            // The root path is 47 characters long, so index 48 skips the slash. For example,
            // ".../GlobalProxy/PortNumber" gives "PortNumber". Child reads return the staged
            // values, not a fresh query of the device.
            String subUri = locUri.substring(48);
            String[] pathParts = subUri.split("/");

            Logger2.d(TAG, "GET: " + pathParts[0], context);

            // ./Ext/Samsung/Policy/DeviceSettings/GlobalProxy/Hostname
            if (pathParts[0].equals(Hostname)) {
                Logger2.d(TAG, "GET: Hostname=" + gp_hostname, context);
                return new OmaTreeItem(locUri, "chr", null, gp_hostname);
            }
            // ./Ext/Samsung/Policy/DeviceSettings/GlobalProxy/PortNumber
            else if (pathParts[0].equals(PortNumber)) {
                Logger2.d(TAG, "GET: PortNumber=" + gp_port_number, context);
                return new OmaTreeItem(locUri, "int", null, "" + gp_port_number);
            }
            // ./Ext/Samsung/Policy/DeviceSettings/GlobalProxy/ExclusionList
            else if (pathParts[0].equals(ExclusionList)) {
                StringBuilder exclusionListStr = new StringBuilder();

                Logger2.d(TAG, "GET: ExclusionList Size = " + (gp_exclusion_list == null ? 0 : gp_exclusion_list.size()), context);

                // Each entry is followed by CRLF, so ["a","b"] becomes "a\r\nb\r\n". An empty or
                // absent list returns "".
                if (gp_exclusion_list != null && gp_exclusion_list.size() != 0) {
                    for (String exclusion : gp_exclusion_list) {
                        exclusionListStr.append(exclusion + "\r\n");
                    }
                    String appListStr = exclusionListStr.toString();
                    Logger2.d(TAG, "GET: Exclusion List: " + appListStr, context);
                    return new OmaTreeItem(locUri, "chr", null, appListStr);
                } else {
                    return new OmaTreeItem(locUri, "chr", null, "");
                }
            }
        }


        return null;
    }

    @Override
    public int AddNode(OmaTreeItem locItm) {
        // AddNode collects the proxy settings
        // ./Ext/Samsung/Policy/DeviceSettings/GlobalProxy
        if (locItm.LocURI.startsWith(Path_GlobalProxy)) {
            // For the root itself, subpath is "", so pathParts[0] is "" and no field matches. The
            // add still returns 200.
            String subpath = locItm.LocURI.length() > 48 ? locItm.LocURI.substring(48) : "";
            String[] pathParts = subpath.split("/");
            try {
                if (Class.forName("com.samsung.android.knox.net.ProxyProperties") != null) {

                    Logger2.d(TAG, "ADD: " + pathParts[0] + " = " + locItm.Data, context);

                    // ./Ext/Samsung/Policy/DeviceSettings/GlobalProxy/Hostname
                    if (pathParts[0].equals(Hostname)) {
                        gp_hostname = locItm.Data;
                    }
                    // ./Ext/Samsung/Policy/DeviceSettings/GlobalProxy/PortNumber
                    else if (pathParts[0].equals(PortNumber)) {
                        // Null or non-numeric port data is refused and the staged port is kept.
                        try {
                            gp_port_number = Integer.parseInt(locItm.Data);
                        } catch (NumberFormatException e) {
                            return 405;
                        }
                    }
                    // ./Ext/Samsung/Policy/DeviceSettings/GlobalProxy/ExclusionList
                    else if (pathParts[0].equals(ExclusionList)) {
                        if (gp_exclusion_list == null) {
                            gp_exclusion_list = new ArrayList<String>();
                        }
                        // Every add appends, so duplicates are kept. The list is only emptied by
                        // ClearCache or by the catch below.
                        gp_exclusion_list.add(locItm.Data);
                    }
                } else {
                    return 401;
                }
                return 200;

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                // If the proxy class is missing, all staged proxy values are thrown away.
                gp_hostname = "";
                gp_port_number = -1;
                gp_exclusion_list = null;
                return 401;
            }
        }

        return 405;
    }

    @Override
    public int ReplaceNode(OmaTreeItem locItm) {
        String locUri = locItm.LocURI;

        // Only the exact value 1 allows NFC state changes. Any other integer disallows them.
        int isAllowedInt = Integer.parseInt(locItm.Data);
        boolean isAllowed = isAllowedInt == 1;
        boolean isSuccessful = false;

        if (Path_AllowNFC.equalsIgnoreCase(locUri)) {
            isSuccessful = mDeviceSettings.allowNfcStateChange(isAllowed);
        } else {
            return 405;
        }

        if (isSuccessful)
            return 200;
        else
            return 401;
    }

    @Override
    public int DeleteNode(String locUri) {
        return 0;
    }

    @Override
    public int ExecuteNode(String locUri) {
        // Only the exact root path triggers applying the proxy. Nothing here clears the staged
        // fields afterwards; ClearCache does that.
        if (Path_GlobalProxy.equals(locUri)) {
            // Building my proxy list
            ProxyProperties proxyProperties = null;

            // A null or empty hostname leaves proxyProperties null. That null is passed to
            // applyProxy, which is the case the log describes as deleting the global proxy.
            if (gp_hostname != null && !gp_hostname.equals("")) {
                proxyProperties = new ProxyProperties();
                proxyProperties.setHostname(gp_hostname);
                if (gp_port_number != -1) {
                    proxyProperties.setPortNumber(gp_port_number);
                }
                // The exclusion list may be null when no ExclusionList add arrived.
                proxyProperties.setExclusionList(gp_exclusion_list);

                Logger2.d(TAG, "EXECUTE: proxy hostname: " + gp_hostname, context);
                Logger2.d(TAG, "EXECUTE: proxy port number: " + gp_port_number, context);
                Logger2.d(TAG, "EXECUTE: proxy exclusion list size: " + (gp_exclusion_list == null ? 0 : gp_exclusion_list.size()), context);
            } else {
                Logger2.d(TAG, "EXECUTE: DELETE global proxy!", context);
            }

            // Applying proxy settings
            boolean isSuccessful = mDeviceSettings.applyProxy(proxyProperties) == 1;

            Logger2.d(TAG, "EXECUTE: Global proxy replaced: " + isSuccessful, context);

            return isSuccessful ? 200 : 401;
        }

        return 405;
    }
}
