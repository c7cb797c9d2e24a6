/*
 * Reads and sets three Knox security settings at fixed paths under
 * ./Ext/Samsung/Management/Security: internal and external storage encryption through the
 * certificate controller, and admin removability through KnoxPolicyManager itself. GetNode reports
 * each setting as "1" or "0" of type chr, ReplaceNode writes it, and add, delete and execute
 * answer 405.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.management;

import android.content.Context;

import com.android.quavarel.device.functions.CertificatePolicyController;
import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Security extends OmaTreeNode {
	
	private static final String Path_AllowExternalStorageEncryption = "./Ext/Samsung/Management/Security/AllowExternalStorageEncryption"; 
	private static final String Path_AllowInternalStorageEncryption = "./Ext/Samsung/Management/Security/AllowInternalStorageEncryption";
	private static final String Path_AllowAdminRemove = "./Ext/Samsung/Management/Security/AllowAdminRemove";
	
	private KnoxPolicyManager mSamsungPolicyManager;
	private CertificatePolicyController mSecurityPolicyManager;
	
	public Security(Context context, OmaTreeEngine engine) {
		super(context, engine);
		// Both managers are fetched on every construction, and Management builds a new instance
		// for each call.
		mSamsungPolicyManager = KnoxPolicyManager.getInstance(context);
		mSecurityPolicyManager = mSamsungPolicyManager.getCertificateController();
	}

	@Override
	public int AddNode(OmaTreeItem item) {
		return 405; // add is not acceptable
	}

	@Override
	public void ClearCache() {
	}

	/**
	 * Nothing to commit, since AddNode never accepts a child.
	 */
	@Override
	public void CommitAdd(OmaTreeItem item) {
	}

	@Override
	public int DeleteNode(String nodeUri) {
		return 405; // delete is not acceptable
	}

	@Override
	public int ExecuteNode(String nodeUri) {
		return 405; // execute is not acceptable
	}

	@Override
	public OmaTreeItem GetNode(String nodeUri) {
		// Any path other than the three answers null, including the node's own path.
		if (Path_AllowInternalStorageEncryption.equals(nodeUri)) {
			return new OmaTreeItem(nodeUri, "chr", null, 
					mSecurityPolicyManager.isInternalStorageEncrypted() ? "1" : "0");
		} else
		if (Path_AllowExternalStorageEncryption.equals(nodeUri)) {
			return new OmaTreeItem(nodeUri, "chr", null, 
					mSecurityPolicyManager.isExternalStorageEncrypted() ? "1" : "0");
		} else
		if (Path_AllowAdminRemove.equals(nodeUri)) {
			return new OmaTreeItem(nodeUri, "chr", null, 
					mSamsungPolicyManager.isAdminRemovable() ? "1" : "0");
		}
		
		return null;
	}

	@Override
	public int ReplaceNode(OmaTreeItem item) {
		
		// Data must be a decimal integer, else the answer is 400. Any value other than 1 counts as
		// false.
		int data;
		try {
			data = Integer.parseInt(item.Data);
		} catch (NumberFormatException e) {
			return 400;
		}
		// For example data "1" gives true, while "0" or "2" give false.
		boolean isEncrypt = data == 1;
		
		if (item.LocURI.equals(Path_AllowExternalStorageEncryption)) {
			// No result is taken from this setter, so a matching path answers 200 once the data
			// parses.
			mSecurityPolicyManager.setExternalStorageEncryption(isEncrypt);
			return 200;
		} else
		if (item.LocURI.equals(Path_AllowInternalStorageEncryption)) {
			mSecurityPolicyManager.setInternalStorageEncryption(isEncrypt);
			return 200;
		} else
		if (item.LocURI.equals(Path_AllowAdminRemove)) {
			// Only this path reports failure: a false result from setAdminRemovable answers 401.
			return mSamsungPolicyManager.setAdminRemovable(isEncrypt) ? 200 : 401;
		}
		
		// 405 for any other path. Data is parsed before the path is checked, so non-numeric data
		// answers 400 even here.
		return 405;
	}

}
