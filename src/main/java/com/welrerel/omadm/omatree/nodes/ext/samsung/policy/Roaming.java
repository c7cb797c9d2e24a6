/*
 * Exposes three roaming leaves, for auto sync, push and data, each backed by a setter and getter
 * pair on the roaming controller. ReplaceNode parses the value and calls the matching setter,
 * while GetNode reports the current state as "1" or "0". Paths match in full without regard to
 * case. Add, Delete and Execute answer 405 and nothing is staged, so CommitAdd and ClearCache have
 * no work.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;

import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.device.functions.RoamingController;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

/*
 * Description:
 *  ./Ext/Samsung/Policy/Roaming node
 *        |__ AllowAutoSync (rw node)
 *        |__ AllowData (rw node)
 *        |__ AllowPush (rw node)
 */
public class Roaming extends OmaTreeNode{
    public static final String Path_AllowAutoSync = "./Ext/Samsung/Policy/Roaming/AllowAutoSync";
    public static final String Path_AllowData = "./Ext/Samsung/Policy/Roaming/AllowData";
    public static final String Path_AllowPush = "./Ext/Samsung/Policy/Roaming/AllowPush";

    /**
     * Fetched once in the constructor from the shared policy manager.
     */
    private RoamingController mRoamingPolicyManager;

    public Roaming(Context context, OmaTreeEngine treeEngine) {
        super(context, treeEngine);
        this.mRoamingPolicyManager = KnoxPolicyManager.getInstance(context).getRoamingController();
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        return 405;
    }

    @Override
    public void CommitAdd(OmaTreeItem inputItem) {
        return;
    }

    @Override
    public void ClearCache() {
        return;
    }

    @Override
    public int DeleteNode(String LocUri) {
        return 405;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {

        String locURI = item.LocURI;
        // A null or non-numeric value answers 400. Only exactly 1 enables, so 0, 2 and -1 all
        // disable.
        int data;
        try {
            data = Integer.parseInt(item.Data);
        } catch (NumberFormatException e) {
            return 400;
        }
        boolean enabled = data == 1;
        boolean ret = false;


        // The value is parsed before the path is checked, so bad data on an unknown path answers
        // 400, not 405.
        if (this.Path_AllowAutoSync.equalsIgnoreCase(locURI)) {
            ret = this.mRoamingPolicyManager.setRoamingSync(enabled);
        } else if(this.Path_AllowPush.equalsIgnoreCase(locURI)) {
            ret = this.mRoamingPolicyManager.setRoamingPush(enabled);
        } else if (this.Path_AllowData.equalsIgnoreCase(locURI)) {
            ret = this.mRoamingPolicyManager.setRoamingData(enabled);
        } else return 405;

        // The setter's boolean result maps to 200 for true and 401 for false.
        return ret ? 200 : 401;
    }

    @Override
    public int ExecuteNode(String nodePath) {
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String locUri) {
        boolean ret = false;

        if (this.Path_AllowAutoSync.equalsIgnoreCase(locUri)) {
            ret = this.mRoamingPolicyManager.isRoamingSyncEnabled();
        } else if(this.Path_AllowPush.equalsIgnoreCase(locUri)) {
            ret = this.mRoamingPolicyManager.isRoamingPushEnabled();
        } else if(this.Path_AllowData.equalsIgnoreCase(locUri)) {
            ret = this.mRoamingPolicyManager.isRoamingDataEnabled();
        } else
            return null;

        // The boolean is reported as "1" or "0", with format "node".
        return new OmaTreeItem(locUri,"node",null,""+(ret?1:0));
    }

}
