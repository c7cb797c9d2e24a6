/*
 * Handles the ManagedAccount subtree under ./Ext/Accounts. An add to
 * ./Ext/Accounts/ManagedAccount/ActivationToken broadcasts the supplied token to start adding a
 * managed account. A read of ./Ext/Accounts/ManagedAccount/PlayServices/UpdateStatus returns an
 * int kept in default shared preferences under "AddManagedAccountTask". Other operations do
 * nothing.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Accounts extends OmaTreeNode {

    private static final String TAG = "Accounts";

    /**
     * Ext reaches this class through the third path segment "Accounts".
     */
    private static final String PATH = "./Ext/Accounts";

    private static final String MANAGED_ACCOUNT_PATH = PATH + "/ManagedAccount";

    // add
    private static final String ACTIVATION_TOKEN = "ActivationToken";

    // gets
    private static final String PLAY_SERVICES = "PlayServices";

    private static final String UPDATE_STATUS = "UpdateStatus";

    public Accounts(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        String locURI = item.LocURI;
        // startsWith also matches names such as "ManagedAccountX", so the part-count checks below
        // decide what is handled.
        if (locURI.startsWith(MANAGED_ACCOUNT_PATH)) {
            String parts[] = locURI.split("/");

            // ManagedAccount with id
            if (parts.length == 5 && parts[4].equals(ACTIVATION_TOKEN)) {
                String activationToken = item.Data;
                // A null or empty token is refused with 405 before anything is broadcast.
                if (activationToken == null || activationToken.equals("")) {
                    Logger2.warn(TAG, "Could not add a managed Account. Token is empty!", context);
                    return 405;
                }
                Logger2.debug(TAG, "Broadcast <START AddManagedAccountTask>", context);
                EventsBroadcaster.broadcastAddManagedAccount(context, activationToken);

                // 200 means the broadcast was sent; whether the account was added is not known
                // here.
                return 200;
            }
        }
        return 405;
    }

    @Override
    public int DeleteNode(String locURI) {
        // Delete, execute and replace return 0 without acting, unlike the 405 that AddNode gives
        // unmatched paths.
        return 0;
    }

    @Override
    public OmaTreeItem GetNode(String locURI) throws Exception {
        if (locURI.startsWith(MANAGED_ACCOUNT_PATH)) {
            String parts[] = locURI.split("/");
            // Six parts match "./Ext/Accounts/ManagedAccount/PlayServices/UpdateStatus", with
            // PlayServices at index 4.
            if (parts.length == 6 && parts[4].equals(PLAY_SERVICES) && parts[5].equals(UPDATE_STATUS)) {
                // Reads 0 when the key has never been written.
                int status = PreferenceManager.getDefaultSharedPreferences(context).getInt("AddManagedAccountTask", 0);
                Logger2.debug(TAG, "Status of AddManagedAccountTask: " + status, context);
                // The status goes out as a decimal string in "int" format.
                return new OmaTreeItem(locURI, "int", null, "" + status);
            }
        }
        // Any other path reads as null.
        return null;
    }

    @Override
    public int ExecuteNode(String locURI) {
        return 0;
    }

    @Override
    public int ReplaceNode(OmaTreeItem node) {
        return 0;
    }

    @Override
    public void CommitAdd(OmaTreeItem node) {
    }

    @Override
    public void ClearCache() {
    }

}
