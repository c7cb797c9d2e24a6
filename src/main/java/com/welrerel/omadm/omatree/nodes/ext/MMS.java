/*
 * Exposes MMS access points as an OMA DM subtree and maps each leaf to one column of an APN record
 * held by the APN device function. A single static Carrier, apnSettings, is shared by every
 * instance. It serves as the read cache for GetNode and ReplaceNode and also as the record being
 * built during an add. An add must run AddNode on the <apnId> node, which creates a fresh record,
 * then AddNode on each leaf, then CommitAdd on the node, which stores the record as type mms.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.text.TextUtils;

import com.android.quavarel.device.functions.APN;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

/**
 * Ext/MMS node.<br>
 * <br>
 * This node allows to view/add/delete/update MMS Apns:
 * 
 * <pre>
 * ./Ext/MMS/Connections/LastId
 * ./Ext/MMS/Connections/&lt;apnId&gt;/{Address|APN|Name|Port|Proxy|AuthName|AuthSecr}
 * </pre>
 * 
 * <ul>
 * <li>LastId (Chr,RO): last apn added id (for add).</li>
 * <li>Address (Chr,RW,Add,Dyn): mms apn server (mmsc).</li>
 * <li>APN (Chr,RW,Add,Dyn): mms apn (apn).</li>
 * <li>Name (Chr,RW,Add,Dyn): mms apn name (name).</li>
 * <li>Port (Chr,RW,Add,Dyn): mms apn port (mmsport).</li>
 * <li>Proxy (Chr,RW,Add,Dyn): mms apn proxy (mmsproxy).</li>
 * <li>AuthName (Chr,RW,Add,Dyn): mms apn user (user).</li>
 * <li>AuthSecr (Chr,RW,Add,Dyn): mms apn password (password).</li>
 * </ul>
 * 
 */
public class MMS extends OmaTreeNode {

    /**
     * Static, so one record is shared by all instances; null means nothing is cached or being
     * added, and every leaf handler checks for that before using it.
     */
    public static APN.Carrier apnSettings;

    private APN APNObject;

    public MMS(Context context, OmaTreeEngine engine) {
        super(context, engine);
        // Taken from the engine once at construction, so this field keeps pointing at the same
        // object even after ClearCache removes the function from the engine.
        this.APNObject = engine.getFunction(APN.class);
    }

    private void addApn() {
        if (apnSettings != null) {
            // The type is set only at commit, so the leaves gathered by AddNode never need to
            // carry it.
            apnSettings.setTypes("mms");
            APNObject.add(apnSettings);
        }
    }

    private boolean deleteApn(String lastid) {
        // Parses the node segment as a numeric row id; a non-numeric segment makes Long.parseLong
        // throw NumberFormatException, which reaches the caller.
        long id = Long.parseLong(lastid);

        return APNObject.delete(id);
    }

    /**
     * Get All MMS ids
     * 
     * @return a String containing all MMS ids, separated by '/'
     */
    private String getAllIds() {
        try {
            // The ids are joined into the child-list format, for example ids 3 and 7 give "3/7".
            return TextUtils.join("/", APNObject.getIdsByType("mms",
                    true));
        } catch (Exception e) {
            // Any failure is logged and becomes an empty string, so the Connections node then
            // reports no children.
            Logger2.error(e);
        }

        return "";
    }

    /**
     * Get MMS Apn with id lastid, unless it is already cached
     * 
     * @param lastid
     *            apn id
     */
    private void getApn(String lastid) {

        // Refetches only when nothing is cached or the cached _id differs from the requested one,
        // so consecutive reads of leaves of one APN hit the store once.
        if (apnSettings == null
                || !apnSettings.getValue("_id").equals(lastid)) {
            long id = Long.parseLong(lastid);

            // May leave apnSettings null when the store returns nothing; every caller checks for
            // null afterwards.
            apnSettings = APNObject.get(id);
        }

    }

    private boolean updateApn(String apnID) {
        // Writes the whole cached record back under the given id; with nothing cached it returns
        // false without touching the store.
        if (apnSettings != null) {
            return APNObject
                    .update(Long.parseLong(apnID),
                            apnSettings);
        }

        return false;
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        // For ./Ext/MMS/Connections/5/Address the split gives ., Ext, MMS, Connections, 5,
        // Address, so tokens[4] is the APN id and tokens[5] the leaf name.
        String[] tokens = item.LocURI.split("/");

        if (item.LocURI.startsWith("./Ext/MMS/Connections") && tokens.length >= 5) { // ./Ext/MMS/Connections/..
            if (tokens.length == 5) {
                // Adding the interior node discards any cached record and starts an empty one that
                // the following leaf adds fill in.
                apnSettings = new APN.Carrier(); // ./Ext/MMS/Connections/<apnId>
                return 200;
            } else if (tokens[5].equals("Address")) {
                // Leaf adds write into whatever record apnSettings holds, so they must follow the
                // node add; with nothing held they fall through to 405.
                if (apnSettings != null) {
                    apnSettings.putString("mmsc", item.Data);
                    return 200;
                }

            } else if (tokens[5].equals("APN")) {
                if (apnSettings != null) {
                    apnSettings.putString("apn", item.Data);
                    return 200;
                }

            } else if (tokens[5].equals("Name")) {
                if (apnSettings != null) {
                    apnSettings.putString("name", item.Data);
                    return 200;
                }
            } else if (tokens[5].equals("Port")) {
                if (apnSettings != null) {
                    apnSettings.putString("mmsport", item.Data);
                    return 200;
                }
            } else if (tokens[5].equals("Proxy")) {
                if (apnSettings != null) {
                    apnSettings.putString("mmsproxy", item.Data);
                    return 200;
                }
            } else if (tokens[5].equals("AuthName")) {
                if (apnSettings != null) {
                    apnSettings.putString("user", item.Data);
                    return 200;
                }
            } else if (tokens[5].equals("AuthSecr")) {
                if (apnSettings != null) {
                    apnSettings.putString("password", item.Data);
                    return 200;
                }
            }
        }

        // Unknown leaves, shorter paths and leaf adds without a record all end here.
        return 405;
    }

    @Override
    public void ClearCache() {
        // Resetting the static field clears the cache for every instance, not only this one.
        apnSettings = null;
        engine.removeFunction(APN.class);
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
        String[] tokens = item.LocURI.split("/");
        // Only the commit of the <apnId> node stores the record; commits of single leaves do
        // nothing, since their values are already in apnSettings.
        if (item.LocURI.startsWith("./Ext/MMS/Connections")	// ./Ext/MMS/Connections/..
            && tokens.length == 5) { 					// ./Ext/MMS/Connections/<apnId>
            addApn();
        }
    }

    @Override
    public int DeleteNode(String nodeUri) {

        String[] tokens = nodeUri.split("/");

        if (nodeUri.startsWith("./Ext/MMS/Connections")
                && tokens.length == 5) {
            if (deleteApn(tokens[4])) {
                // After a successful delete, the cache is cleared only if it holds that same id,
                // so a later read cannot serve the deleted row.
                if (apnSettings != null
                        && tokens[4].equals(apnSettings.getValue("_id"))) {
                    apnSettings = null;
                }
                return 200;
            } else {
                // A failed delete in the store gives 500, while paths other than a single <apnId>
                // give 405.
                return 500;
            }
        }

        return 405;
    }

    @Override
    public int ExecuteNode(String nodeUri) {
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String nodeUri) {

        String[] tokens = nodeUri.split("/");

        if (nodeUri.equals("./Ext/MMS")) {
            return new OmaTreeItem(nodeUri, "node", null, "Connections");
        }

        // The Connections node lists the current MMS ids as its children.
        if (nodeUri.equals("./Ext/MMS/Connections")) {
            // ./Ext/MMS/Connections
            return new OmaTreeItem(nodeUri, "node", null, getAllIds());
        }

        if (nodeUri.startsWith("./Ext/MMS/Connections") && tokens.length >= 5) {
            // LastId is tested before the length check because ./Ext/MMS/Connections/LastId also
            // splits into five tokens and would otherwise be served as an APN node.
            if (nodeUri.equals("./Ext/MMS/Connections/LastId")) {
                // ./Ext/MMS/Connections/LastId
                if (apnSettings != null) {
                    // Reports the _id of whatever record is cached; with nothing cached the method
                    // falls through and returns null.
                    return new OmaTreeItem(nodeUri, "chr", null, apnSettings
                            .getValue("_id"));
                }
            } else if (tokens.length == 5) {
                // ./Ext/MMS/Connections/<apnId>
                return new OmaTreeItem(nodeUri, "node", null,
                        "Address/APN/Name/Port/Proxy/AuthName/AuthSecr");

            } else if (tokens[5].equals("Address")) {
                // Each leaf read first loads or reuses the record for tokens[4], then reads one
                // column from it.
                getApn(tokens[4]);
                // ./Ext/MMS/Connections/<apnId>/Address
                if (apnSettings != null) {
                    return new OmaTreeItem(nodeUri, "chr", null, apnSettings
                            .getValue("mmsc"));
                }
            } else if (tokens[5].equals("APN")) {
                getApn(tokens[4]);
                // ./Ext/MMS/Connections/<apnId>/APN
                if (apnSettings != null) {
                    return new OmaTreeItem(nodeUri, "chr", null, apnSettings
                            .getValue("apn"));
                }
            } else if (tokens[5].equals("Name")) {
                getApn(tokens[4]);
                // ./Ext/MMS/Connections/<apnId>/Name
                if (apnSettings != null) {
                    return new OmaTreeItem(nodeUri, "chr", null, apnSettings
                            .getValue("name"));
                }
            } else if (tokens[5].equals("Port")) {
                // ./Ext/MMS/Connections/<apnId>/Port
                getApn(tokens[4]);
                if (apnSettings != null) {
                    return new OmaTreeItem(nodeUri, "chr", null, apnSettings
                            .getValue("mmsport"));
                }
            } else if (tokens[5].equals("Proxy")) {
                getApn(tokens[4]);
                // ./Ext/MMS/Connections/<apnId>/Proxy
                if (apnSettings != null) {
                    return new OmaTreeItem(nodeUri, "chr", null, apnSettings
                            .getValue("mmsproxy"));
                }
            } else if (tokens[5].equals("AuthName")) {
                getApn(tokens[4]);
                // ./Ext/MMS/Connections/<apnId>/AuthName
                if (apnSettings != null) {
                    return new OmaTreeItem(nodeUri, "chr", null, apnSettings
                            .getValue("user"));
                }
            } else if (tokens[5].equals("AuthSecr")) {
                getApn(tokens[4]);
                // ./Ext/MMS/Connections/<apnId>/AuthSecr
                if (apnSettings != null) {
                    return new OmaTreeItem(nodeUri, "chr", null, apnSettings
                            .getValue("password"));
                }
            }

        }
        // Null is returned for unknown paths and for leaves whose record could not be loaded.
        return null;

    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        String[] tokens = item.LocURI.split("/");

        if (item.LocURI.startsWith("./Ext/MMS/Connections") && tokens.length >= 5) { // ./Ext/MMS/Connections/..

            // The <apnId> node itself has no value to replace.
            if (tokens.length == 5) {
                // nothing to do ./Ext/MMS/Connections/<apnId>
                return 405;
            } else if (tokens[5].equals("Address")) {
                // The column is changed in the cached record and the whole record is written back
                // at once; a false result from the store gives 500.
                getApn(tokens[4]);
                if (apnSettings != null) {
                    apnSettings.putString("mmsc", item.Data);
                    return updateApn(tokens[4]) ? 200 : 500;
                }

            } else if (tokens[5].equals("APN")) {
                getApn(tokens[4]);
                if (apnSettings != null) {
                    apnSettings.putString("apn", item.Data);
                    return updateApn(tokens[4]) ? 200 : 500;
                }

            } else if (tokens[5].equals("Name")) {
                getApn(tokens[4]);
                if (apnSettings != null) {
                    apnSettings.putString("name", item.Data);
                    return updateApn(tokens[4]) ? 200 : 500;
                }

            } else if (tokens[5].equals("Port")) {
                getApn(tokens[4]);
                if (apnSettings != null) {
                    apnSettings.putString("mmsport", item.Data);
                    return updateApn(tokens[4]) ? 200 : 500;
                }

            } else if (tokens[5].equals("Proxy")) {
                getApn(tokens[4]);
                if (apnSettings != null) {
                    apnSettings.putString("mmsproxy", item.Data);
                    return updateApn(tokens[4]) ? 200 : 500;
                }

            } else if (tokens[5].equals("AuthName")) {
                getApn(tokens[4]);
                if (apnSettings != null) {
                    apnSettings.putString("user", item.Data);
                    return updateApn(tokens[4]) ? 200 : 500;
                }

            } else if (tokens[5].equals("AuthSecr")) {
                getApn(tokens[4]);
                if (apnSettings != null) {
                    apnSettings.putString("password", item.Data);
                    return updateApn(tokens[4]) ? 200 : 500;
                }

            }
        }

        // Unknown leaves, paths outside Connections and ids whose record cannot be loaded end with
        // 405.
        return 405;
    }
}
