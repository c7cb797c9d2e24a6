/*
 * Read-only DevInfo subtree: each exact path maps to a value from PhoneInfo, DevicePolicyManager,
 * the default locale or this app's package info. Unmatched paths give null, and add, replace,
 * execute and delete return 405.
 */
package com.welrerel.omadm.omatree.nodes;

import android.content.Context;

import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.device.functions.PhoneInfo;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.Locale;

public class DevInfo extends OmaTreeNode {

    private PhoneInfo PhoneObject;

    public DevInfo(Context context, OmaTreeEngine client){
		super(context, client);

        PhoneObject = client.getFunction(PhoneInfo.class);
	}

	@Override
    public OmaTreeItem GetNode(String locURI){
    	switch(locURI) {
    		case "./DevInfo":
    			// The root lists five leaves; EnrollmentSpecificId is answered as well, though it
    			// is not among them.
    			return new OmaTreeItem(locURI,"node",null,"Man/Mod/DevId/Lang/DmV");
    		case "./DevInfo/Man":
    			return new OmaTreeItem(locURI,"chr","text/plain",PhoneObject.getManufacturer());
    		case "./DevInfo/Mod":
    			return new OmaTreeItem(locURI,"chr","text/plain",PhoneObject.getModel());
    		case "./DevInfo/DevId":
    			// The identifier gets an "IMEI:" prefix in front of the value PhoneInfo returns.
    			return new OmaTreeItem(locURI,"chr","text/plain","IMEI:"+PhoneObject.getImei());
			case "./DevInfo/EnrollmentSpecificId":
                DevicePolicyManager dpm = new DevicePolicyManager(context);
                // Concatenating with "" turns whatever getEnrollmentSpecificId returns into text.
                String id = "" + dpm.getEnrollmentSpecificId();
                return new OmaTreeItem(locURI, "chr", "text/plain", id);
            case "./DevInfo/Lang":
                // This is the display name of the default locale, for example "English (United
                // States)".
                return new OmaTreeItem(locURI,"chr","text/plain",Locale.getDefault().getDisplayName());
            case "./DevInfo/DmV":
                Applications app = engine.getFunction(Applications.class);
                // versionName comes from this app's own package info, fetched through the
                // Applications function.
                return new OmaTreeItem(locURI,"chr","text/plain",app.getCurrentPackageInfo().versionName);
    		default:
    			return null;
    	}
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
		// Removes PhoneInfo from the engine, while PhoneObject keeps the object fetched in the
		// constructor.
		engine.removeFunction(PhoneInfo.class);
	}

	@Override
    public void CommitAdd(OmaTreeItem item) {

	}
}
