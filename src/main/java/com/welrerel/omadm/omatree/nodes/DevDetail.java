/*
 * Read-only DevDetail subtree. Its root lists DevTyp and SwV; DevTyp is always "android", and SwV
 * comes from the PhoneInfo function taken from the engine at construction. Add, replace, execute
 * and delete return 405.
 */
package com.welrerel.omadm.omatree.nodes;

import android.content.Context;

import com.android.quavarel.device.functions.PhoneInfo;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class DevDetail extends OmaTreeNode {

    private PhoneInfo PhoneObject;

    public DevDetail(Context context, OmaTreeEngine client){
    	super(context, client);

        PhoneObject = client.getFunction(PhoneInfo.class);
    }

	@Override
    public OmaTreeItem GetNode(String locURI) {
		// Only these three exact paths are answered; anything else gives null.
		if ( locURI.equals("./DevDetail") ) {
            return new OmaTreeItem(locURI,"node",null,"DevTyp/SwV");
        } else if ( locURI.equals("./DevDetail/DevTyp") ) {
            return new OmaTreeItem(locURI,"chr","text/plain","android");
        } else if ( locURI.equals("./DevDetail/SwV") ) {
            return new OmaTreeItem(locURI,"chr","text/plain",PhoneObject.getSoftwareVersion());
        } else {
            return null;
        }
	}

    @Override
    public int AddNode(OmaTreeItem item) {
        return 405;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item){
        return 405;
    }

    @Override
    public int ExecuteNode(String locURI) {
        //Return Method not allowed
        return 405;
    }

    @Override
    public int DeleteNode(String locURI){
        //Return Method not allowed
        return 405;
    }

	@Override
    public void ClearCache() {
		// Removes PhoneInfo from the engine; the PhoneObject field still refers to the object
		// fetched in the constructor.
		this.engine.removeFunction(PhoneInfo.class);
	}

	@Override
    public void CommitAdd(OmaTreeItem item) {

	}
}
