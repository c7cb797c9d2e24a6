/*
 * Exposes one leaf, BiometricEnable, under the password policy root. AddNode applies the value to
 * the password controller immediately, and GetNode reads it back with the same argument 3, so what
 * is read matches what was written. No value is staged, so the other operations take no action and
 * return 0.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;

import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.device.functions.PasswordController;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

/*
 * Description:
 *  ./Ext/Samsung/Policy/Password node
 *       |__ BiometricEnable node
 */
public class Password extends OmaTreeNode {
    public static final String Path_Password = "./Ext/Samsung/Policy/Password";
    public static final String BiometricEnable = "BiometricEnable";

    public static final String TAG = Password.class.getSimpleName();

    /**
     * Fetched once in the constructor from the shared policy manager.
     */
    public PasswordController passwordPolicyManager;

    public Password(Context context, OmaTreeEngine treeEngine) {
        super(context, treeEngine);
        this.passwordPolicyManager = KnoxPolicyManager.getInstance(context).getPasswordController();
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        String locURI = item.LocURI;
        // The trailing slash keeps the bare root path from matching, so it gets 405.
        if (locURI.startsWith(Path_Password + "/")) {
            String tagName = locURI.substring(Path_Password.length() + 1);
            String[] tags = tagName.split("/");

            if (tags[0].equals(BiometricEnable)) {
                // Only the exact text "1" enables; any other value disables.
                boolean enable = item.Data.equals("1");
                // A true result from the controller gives 200, and false gives 401.
                return (passwordPolicyManager.setBiometricAuthenticationEnabled(3, enable)) ? 200 : 401;
            }
        }
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String nodePath) throws Exception {
        if (nodePath.startsWith(Path_Password + "/")) {
            String tagName = nodePath.substring(Path_Password.length() + 1);
            String[] tags = tagName.split("/");

            if (tags[0].equals(BiometricEnable)) {
                String data = passwordPolicyManager.isBiometricAuthenticationEnabled(3) ? "1" : "0";
                return new OmaTreeItem(nodePath, "node", null, data);
            }
        }
        // Unknown paths and the bare root give null.
        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem oi) {
        return 0;
    }

    @Override
    public void CommitAdd(OmaTreeItem oi) {
    }

    @Override
    public void ClearCache() {
    }

    @Override
    public int DeleteNode(String nodePath) {
        return 0;
    }

    @Override
    public int ExecuteNode(String nodePath) {
        return 0;
    }
}
