/*
 * Connects five browser policy leaves under ./Ext/Samsung/Policy/Browser to the browser policy
 * controller that KnoxPolicyManager provides. A read returns the matching setting as "1" or "0",
 * and a replace sets it from integer data. Add, delete and execute return 405 for every URI. The
 * class keeps no state of its own apart from the controller, so ClearCache and CommitAdd have
 * nothing to do.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;

import com.android.quavarel.device.functions.BrowserPolicyController;
import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Browser extends OmaTreeNode
{
    private static final String Path_AllowJavascript =
            "./Ext/Samsung/Policy/Browser/AllowJavascript";
    private static final String Path_AllowAutoFill =
            "./Ext/Samsung/Policy/Browser/AllowAutoFill";
    private static final String Path_AllowForceFraudWarning =
            "./Ext/Samsung/Policy/Browser/AllowForceFraudWarning";
    private static final String Path_AllowPopups =
            "./Ext/Samsung/Policy/Browser/AllowPopups";
    private static final String Path_AcceptCookies =
            "./Ext/Samsung/Policy/Browser/AcceptCookies";

    private BrowserPolicyController mBrowserPolicyManager;

    public Browser(Context context, OmaTreeEngine engine)
    {
        super(context, engine);
        mBrowserPolicyManager = KnoxPolicyManager.getInstance(context).getBrowserPolicy();
    }

    @Override
    public void ClearCache()
    {

    }


    @Override
    public void CommitAdd(OmaTreeItem locItm){

    }

    /**
     * The path is compared case-insensitively against each constant. The first match asks the
     * controller for its current state and turns the boolean into 1 or 0.
     */
    @Override
    public OmaTreeItem GetNode(String locUri) {
        boolean isSuccessful = false;
        int successInt = 0;

        if (Path_AllowJavascript.equalsIgnoreCase(locUri))
        {
            isSuccessful = mBrowserPolicyManager.isJavaScriptEnabled();
            successInt = isSuccessful ? 1 : 0;
        }
        else if (Path_AllowAutoFill.equalsIgnoreCase(locUri))
        {
            isSuccessful = mBrowserPolicyManager.isAutoFillEnabled();
            successInt = isSuccessful ? 1 : 0;
        }
        else if (Path_AllowForceFraudWarning.equalsIgnoreCase(locUri))
        {
            isSuccessful = mBrowserPolicyManager.isForceFraudWarningEnabled();
            successInt = isSuccessful ? 1 : 0;
        }
        else if (Path_AllowPopups.equalsIgnoreCase(locUri))
        {
            isSuccessful = mBrowserPolicyManager.isPopupsEnabled();
            successInt = isSuccessful ? 1 : 0;
        }
        else if (Path_AcceptCookies.equalsIgnoreCase(locUri))
        {
            isSuccessful = mBrowserPolicyManager.isCookiesEnabled();
            successInt = isSuccessful ? 1 : 0;
        }else{
            // An unknown path returns null rather than an item.
            return(null);
        }

        // The type string is "node" even though the data is a 0/1 value, e.g. "1" when popups are
        // enabled.
        return new OmaTreeItem(locUri,"node",null,""+successInt);
    }

    @Override
    public int AddNode(OmaTreeItem locItm) {
        return 405;
    }

    @Override
    public int ReplaceNode(OmaTreeItem locItm) {

        String locUri = locItm.LocURI;
        // Only the exact value 1 allows the setting. Any other integer, such as 0 or 2, is passed
        // to the controller as false.
        int isAllowedInt = Integer.parseInt( locItm.Data );
        boolean isAllowed = isAllowedInt == 1;
        boolean isSuccessful = false;

        // Paths are matched case-insensitively, as in GetNode, so the same URIs work for reads and
        // writes.
        if (Path_AllowJavascript.equalsIgnoreCase(locUri))
            isSuccessful = mBrowserPolicyManager.setJavaScriptEnabled(isAllowed);

        else if (Path_AllowAutoFill.equalsIgnoreCase(locUri))
            isSuccessful = mBrowserPolicyManager.setAutoFillEnabled(isAllowed);

        else if (Path_AllowForceFraudWarning.equalsIgnoreCase(locUri))
            isSuccessful = mBrowserPolicyManager.setForceFraudWarningEnabled(isAllowed);

        else if (Path_AllowPopups.equalsIgnoreCase(locUri))
            isSuccessful = mBrowserPolicyManager.setPopupsEnabled(isAllowed);

        else if (Path_AcceptCookies.equalsIgnoreCase(locUri))
            isSuccessful = mBrowserPolicyManager.setCookiesEnabled(isAllowed);
        else
        {
            return 405;
        }

        // A false result from the controller setter is reported as 401, and a URI with no matching
        // path is reported as 405.
        if (isSuccessful)
            return 200;
        else
            return 401;
    }

    @Override
    public int DeleteNode(String locUri) {
        return 405;
    }

    @Override
    public int ExecuteNode(String locUri) {
        return 405;
    }

}
