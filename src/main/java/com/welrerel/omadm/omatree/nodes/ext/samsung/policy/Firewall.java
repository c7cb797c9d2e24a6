/*
 * Stages URL filter entries and global proxy settings in static fields as AddNode receives them,
 * then applies them through the firewall controller when ExecuteNode hits the UrlFilters or
 * GlobalProxy path; ClearCache empties the staging. Because the fields are static, every Firewall
 * instance shares one set of staged values until ClearCache runs, so the expected order is the Add
 * calls first, then Execute. GetNode reads the deny list and enabled state straight from the
 * controller. A read of the bare GlobalProxy node overwrites the staged proxy fields with the
 * device's current proxy, and reads of its Hostname, PortNumber and ExclusionList children report
 * whatever is staged at that moment. ReplaceNode only toggles EnableFilters, and DeleteNode clears
 * either all domain rules or the proxy.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;

import com.android.quavarel.device.functions.FirewallController;
import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.samsung.android.knox.net.ProxyProperties;

import java.util.ArrayList;
import java.util.List;

public class Firewall extends OmaTreeNode {
    private static final String TAG = Firewall.class.getSimpleName();

    /**
     * Every handler strips this prefix plus one slash and dispatches on the first remaining
     * segment.
     */
    private static final String Path_SamsungFirewall = "./Ext/Samsung/Policy/Firewall";
    private static final String Path_GlobalProxy = "./Ext/Samsung/Policy/DeviceSettings/GlobalProxy";

    private static final String UrlFilters = "UrlFilters";
    private static final String EnableFilters = "EnableFilters";
    private static final String GlobalProxy = "GlobalProxy";
    private static final String Hostname = "Hostname";
    private static final String PortNumber = "PortNumber";
    private static final String ExclusionList = "ExclusionList";

    /**
     * Fetched once in the constructor and used by every apply, clear and read call below.
     */
    private FirewallController firewallPolicyManager = null;

    /**
     * Stays null until the first UrlFilters add, then accumulates across calls and instances until
     * ClearCache.
     */
    private static List<String> urlsToBlock = null;

    // proxy settings to be set.
    private static String gp_hostname = "";
    /**
     * A value of -1 means no port has been staged, and it is passed on unchanged if Execute runs
     * without a PortNumber add.
     */
    private static int gp_port_number = -1;
    /**
     * Stays null until a GlobalProxy child add or a bare GlobalProxy read fills it.
     */
    private static List<String> gp_exclusion_list = null;

    public Firewall(Context context, OmaTreeEngine treeEngine) {
        super(context, treeEngine);
        this.firewallPolicyManager = KnoxPolicyManager.getInstance(context).getFirewallController();
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        String locURI = item.LocURI;
        // The trailing slash means the bare root path never matches here and gets 405.
        if (locURI.startsWith(Path_SamsungFirewall + "/")) {
            // The +1 skips the slash after the prefix, so
            // "./Ext/Samsung/Policy/Firewall/UrlFilters/1" gives tags ["UrlFilters", "1"].
            locURI = locURI.substring(Path_SamsungFirewall.length() + 1);
            String[] tags = locURI.split("/");

            if (tags[0].equals(UrlFilters)) {
                Logger2.d(TAG, "Add new URL: " + item.Data, context);
                if (urlsToBlock == null) {
                    urlsToBlock = new ArrayList<String>();
                }
                // Null or empty data is skipped, but the add still answers 200.
                if (item.Data != null && !item.Data.equals("")) {
                    urlsToBlock.add(item.Data);
                }
                return 200;
            } else if (tags[0].equals(GlobalProxy)) {
                // A bare ".../GlobalProxy" with no child segment skips this block and falls
                // through to 405.
                if (tags.length > 1) {
                    // keep the proxy parameter in memory until it is executed
                    Logger2.d(TAG, "ADD: " + tags[1] + " = " + item.Data, context);
                    // The list is created on any GlobalProxy child add, including Hostname or
                    // PortNumber, so later ExclusionList adds always have a list to append to.
                    if (gp_exclusion_list == null) gp_exclusion_list = new ArrayList<>();

                    if (tags[1].equals(Hostname)) {
                        gp_hostname = item.Data;
                    } else if (tags[1].equals(PortNumber)) {
                        // A null or non-numeric value is rejected and the staged port is kept.
                        try {
                            gp_port_number = Integer.parseInt(item.Data);
                        } catch (NumberFormatException e) {
                            return 405;
                        }
                    } else if (tags[1].equals(ExclusionList)) {
                        if (item.Data != null && !item.Data.equals("")) {
                            gp_exclusion_list.add(item.Data);
                        }
                    }
                    // An unrecognised child name under GlobalProxy also answers 200 without
                    // storing anything.
                    return 200;
                }
            }
        }
        return 405;
    }

    @Override
    public void ClearCache() {
        // clean up the cached proxy parameters and url filters.
        gp_hostname = "";
        // These are the same values as the field initialisers, so after this call the staging
        // looks as it did before any add.
        gp_port_number = -1;
        gp_exclusion_list = null;
        urlsToBlock = null;
    }

    @Override
    public void CommitAdd(OmaTreeItem inputItem) {
    }

    @Override
    public int DeleteNode(String LocUri) {
        String locURI = LocUri;
        if (locURI.startsWith(Path_SamsungFirewall)) {
            locURI = locURI.substring(Path_SamsungFirewall.length() + 1);
            String[] tags = locURI.split("/");

            // Any path under UrlFilters clears the whole rule set: deleting ".../UrlFilters/3"
            // removes every domain, not only the third.
            if (tags[0].equals(UrlFilters)) {
                // A false result from the controller is mapped to 401, and success to 200.
                if (!firewallPolicyManager.clearDomainFilterRules()) {
                    return 401;
                }
                return 200;
            } else if (tags[0].equals(GlobalProxy)) {
                if (!firewallPolicyManager.clearProxy()) {
                    return 401;
                }
                return 200;
            }
        }
        return 405;
    }

    @Override
    public int ExecuteNode(String nodePath) {
        String locURI = nodePath;
        if (locURI.startsWith(Path_SamsungFirewall)) {
            locURI = locURI.substring(Path_SamsungFirewall.length() + 1);
            String[] tags = locURI.split("/");

            if (tags[0].equals(UrlFilters)) {
                // The whole list accumulated by AddNode is sent, and it is not cleared afterwards,
                // so a second Execute resends the same entries unless ClearCache has run.
                boolean ret = firewallPolicyManager.addDomainFilterRule(urlsToBlock);
                Logger2.d(TAG, "Execute: New URL filters: " + ret, context);
                if (!ret) {
                    return 401;
                }
                return 200;

            } else if (tags[0].equals(GlobalProxy)) {
                // With no staged hostname this branch is skipped and the call answers 405, even if
                // a port or exclusions were staged.
                if (gp_hostname != null && !gp_hostname.equals("")) { // hostname is mandatory to set proxy
                    Logger2.d(TAG, "EXECUTE: proxy hostname: " + gp_hostname, context);
                    Logger2.d(TAG, "EXECUTE: proxy port number: " + gp_port_number, context);
                    Logger2.d(TAG, "EXECUTE: proxy exclusion list size: " + gp_exclusion_list.size(), context);

                    // The port is -1 here if no PortNumber add came in after the last ClearCache.
                    if (!firewallPolicyManager.setProxyWithExclusions(gp_hostname, gp_port_number, gp_exclusion_list)) {
                        return 401;
                    }
                    return 200;
                }
            }
        }
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String tempLocURI) {

        // The length check keeps the bare root from reaching the substring call, and that case
        // returns null.
        if (tempLocURI.startsWith(Path_SamsungFirewall) && tempLocURI.length() > Path_SamsungFirewall.length()) {
            String locURI = tempLocURI.substring(Path_SamsungFirewall.length() + 1);
            String[] tags = locURI.split("/");

            if (tags[0].equals(UrlFilters)) {
                List<String> urls = firewallPolicyManager.getDenyDomains();
                StringBuilder ret = new StringBuilder();
                // Each domain is followed by CRLF, so ["a.com", "b.com"] becomes
                // "a.com\r\nb.com\r\n", and an empty list gives "".
                for (String string : urls) {
                    ret.append(string + "\r\n");
                }

                Logger2.d(TAG, "Get: URL Filters :" + ret.toString(), context);
                return new OmaTreeItem(tempLocURI, "node", null, ret.toString());
            } else if (tags[0].equals(EnableFilters)) {
                Logger2.d(TAG, "Get: Enable/disable Filters: " + firewallPolicyManager.isFirewallEnabled(), context);
                return new OmaTreeItem(tempLocURI, "node", null, firewallPolicyManager.isFirewallEnabled() ? "1" : "0");
            } else if (tags[0].equals(GlobalProxy)) {
                boolean hasProxy = false;

                // Reading the bare node refreshes all three staged proxy fields from the device,
                // so the child reads below only show device values after this read.
                if (tags.length == 1) { // has global proxy
                    ProxyProperties gProxy = firewallPolicyManager.getProxyProperties();
                    if (gProxy != null) {
                        gp_hostname = gProxy.getHostname();
                        gp_port_number = gProxy.getPortNumber();
                        Logger2.d(TAG, "Hostname: " + gp_hostname + " , port: " + gp_port_number, context);
                        gp_exclusion_list = gProxy.getExclusionList();
                        hasProxy = true;
                    }

                    Logger2.d(TAG, "GET: has Global Proxy: " + hasProxy, context);
                    // The result is "1" only when the controller returns properties. Otherwise the
                    // staged fields are left as they were and the result is "0".
                    return new OmaTreeItem(tempLocURI, "chr", null, hasProxy ? "1" : "0");
                } else if (tags[1].equals(Hostname)) {
                    Logger2.d(TAG, "GET: Hostname=" + gp_hostname, context);
                    return new OmaTreeItem(tempLocURI, "chr", null, gp_hostname);
                } else if (tags[1].equals(PortNumber)) {
                    Logger2.d(TAG, "GET: PortNumber=" + gp_port_number, context);
                    // The port is sent as text, so "-1" appears when nothing is staged or loaded.
                    return new OmaTreeItem(tempLocURI, "int", null, gp_port_number + "");
                } else if (tags[1].equals(ExclusionList)) {
                    Logger2.d(TAG, "GET: ExclusionList Size = " + (gp_exclusion_list == null ? 0 : gp_exclusion_list.size()), context);

                    // A null or empty list gives an empty string instead of a CRLF-joined value.
                    if (gp_exclusion_list == null || gp_exclusion_list.size() == 0) {
                        return new OmaTreeItem(tempLocURI, "chr", null, "");
                    }

                    StringBuilder ret = new StringBuilder();
                    for (String string : gp_exclusion_list) {
                        ret.append(string + "\r\n");
                    }
                    String exc_list = ret.toString();
                    Logger2.d(TAG, "GET: Exclusion List: " + exc_list, context);
                    return new OmaTreeItem(tempLocURI, "chr", null, exc_list);
                }
            }
        }

        // Paths that are not recognised, including the bare root, give null.
        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        String locURI = item.LocURI;
        if (locURI.startsWith(Path_SamsungFirewall)) {
            locURI = locURI.substring(Path_SamsungFirewall.length() + 1);
            String[] tags = locURI.split("/");

            if (tags[0].equals(EnableFilters)) {
                // Only the exact text "1" enables; "0", "true" or null all disable.
                boolean isEnable = "1".equals(item.Data);
                Logger2.d(TAG, "Replace: Request for URL Filters: " + isEnable, context);
                boolean ret = firewallPolicyManager.enableFirewall(isEnable);
                Logger2.d(TAG, "Replace: URL Filters Enable/Disable Result: " + ret, context);
                if (ret) return 200;
                else return 401;
            }
        }
        // EnableFilters is the only replaceable leaf; every other path answers 405.
        return 405;
    }
}
