/*
 * Read-only node that answers only ./Ext/SIM/ICCID, returning the SIM serial from TelephonyManager
 * as chr data. The add, delete, execute and replace operations return 0 and change nothing.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class SIM extends OmaTreeNode {
    private final static String TAG = SIM.class.getSimpleName();

    public SIM(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        return 0;
    }

    @Override
    public void ClearCache() {
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
    }

    @Override
    public int DeleteNode(String locURI) {
        return 0;
    }

    @Override
    public int ExecuteNode(String locURI) {
        return 0;
    }

    @Override
    public OmaTreeItem GetNode(String locURI) {
        Logger2.trace(TAG, locURI);
        if (locURI.equals("./Ext/SIM/ICCID")) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // If getSimSerialNumber throws, for example a SecurityException, an empty chr value is
            // returned, not null. The failure is logged only on SDK 30 and later.
            try {
                String iccid = tm.getSimSerialNumber();
                return new OmaTreeItem(locURI, "chr", null, iccid);
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= 30) {
                    Logger2.log("SIM ICCID", "Failed to obtain ICCID", context);
                }

            }
            return new OmaTreeItem(locURI, "chr", null, "");
        }

        // Any other path, including the ./Ext/SIM node itself, is logged and gets null.
        Logger2.log(TAG, "Invalid path " + locURI, context);
        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        return 0;
    }
}
