package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.preference.PreferenceManager;

import com.welrerel.omadm.QuickstartPreferences;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

/**
 * Read-only ./Ext/FCM: TokenStatus is "1" once RegistrationIntentService has sent the FCM
 * token to the server (sent_token_to_server in the default preferences), else "0".
 */
public class FCM extends OmaTreeNode {

    public FCM(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    @Override
    public OmaTreeItem GetNode(String locURI) {
        if (locURI.equals("./Ext/FCM")) {
            return new OmaTreeItem(locURI, "node", null, "TokenStatus");
        } else if (locURI.equals("./Ext/FCM/TokenStatus")) {
            boolean sent = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
            return new OmaTreeItem(locURI, "chr", "text/plain", sent ? "1" : "0");
        }
        return null;
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        return 405;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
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
    public void ClearCache() {
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
    }
}
