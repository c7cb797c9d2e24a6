/*
 * Exposes two read-only leaves from the BaseEnterpriseInfo instance: EnterpriseSdkVersion and
 * EnterpriseManufacturer. "./DevEnterprise" itself, any other path, or a null instance all give
 * null. Every modifying command returns 405.
 */
package com.welrerel.omadm.omatree.nodes;

import android.content.Context;

import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class DevEnterprise extends OmaTreeNode {

    private BaseEnterpriseInfo enterprise;

    public DevEnterprise(Context context, OmaTreeEngine client){
    	super(context, client);

        // The instance is fetched once per node and kept for all later gets.
        enterprise = BaseEnterpriseInfo.getInstance(context);
    }

    @Override
    public OmaTreeItem GetNode(String locURI) throws Exception {
        if (enterprise != null) {
            if ( locURI.equals("./DevEnterprise/EnterpriseSdkVersion") ) {
                // When the OS lacks support, the version leaf still exists but carries an empty
                // value instead of null.
                if (!BaseEnterpriseInfo.isSupportedByOS(context)) {
                    return new OmaTreeItem(locURI, "chr", null, "");
                } else {
                    return new OmaTreeItem(locURI, "chr", null, enterprise.getVersion());
                }
            } else if ( locURI.equals("./DevEnterprise/EnterpriseManufacturer") ) {
                return new OmaTreeItem(locURI, "chr", null, enterprise.getManufacturer());
            }
        }
        return null;
    }

    @Override
    public int AddNode(OmaTreeItem item){
        return 405;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item){
        return 405;
    }

    @Override
    public int ExecuteNode(String locURI) {
        return 405;
    }

    @Override
    public int DeleteNode(String locURI) {
        return 405;
    }

    @Override
    public void ClearCache(){
        //there is nothing to remove;
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
        //Nothing is added here
    }
}
