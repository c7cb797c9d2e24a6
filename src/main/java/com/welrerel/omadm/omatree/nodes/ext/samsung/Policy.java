/*
 * Dispatches OMA tree operations for paths under ./Ext/Samsung/Policy to a handler class in the
 * policy package named by the fifth path segment, such as Apns. Each call resolves the name with
 * getClassName, creates a fresh handler through ReflectUtils with this node's context and engine,
 * and passes the call through. Any state a handler keeps across calls, like the APN being built in
 * Apns, therefore has to live in static fields. Unresolved paths answer 405, GetNode null and
 * CommitAdd nothing; only GetNode answers for the node's own path.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung;

import android.content.Context;

import com.android.quavarel.util.ReflectUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Policy extends OmaTreeNode {

	public Policy(Context context, OmaTreeEngine engine) {
		super(context, engine);
	}

	// Resolves the node class that handles the URI segment below this node
	private String getClassName(String locUri) {
		// For "./Ext/Samsung/Policy/Apns/5/Mcc" index 4 is "Apns", so the name becomes
		// "com.welrerel.omadm.omatree.nodes.ext.samsung.policy.Apns".
		String uriParts[] = locUri.split("/");
		// A path with fewer than five parts, e.g. "./Ext/Samsung/Policy" with four, has no child
		// segment to dispatch on.
		if (uriParts.length < 5)
			return null;
		
		// The package part comes from this class's simple name in lower case, "policy".
		String className = String.format("%s.%s.%s", 
				"com.welrerel.omadm.omatree.nodes.ext.samsung",
				Policy.class.getSimpleName().toLowerCase(),
				uriParts[4]);
					
		Class<?> cls = ReflectUtils.findClass(className);
		if (cls == null)
			return null;
		
		return className;
	}

	@Override
	public int AddNode(OmaTreeItem item) {
		String className = getClassName(item.LocURI);
		if (className != null) {
			Class<?>[] argsTypes = new Class[] { Context.class, OmaTreeEngine.class };
			Object[] args = new Object[]{context, engine};
			
			// A new handler per call means the Apns instance that receives AddNode is not the one
			// that later receives CommitAdd.
			Object instance = ReflectUtils.createInstance(ReflectUtils.findClass(className), argsTypes, args);
			OmaTreeNode node = (OmaTreeNode)instance;
			return node.AddNode(item);
		}
		return 405;
	}

	/**
	 * Does not reach any handler's ClearCache, so the static state in Apns is not reset from here.
	 */
	@Override
	public void ClearCache() {
	}

	@Override
	public void CommitAdd(OmaTreeItem item) {
		// A leaf such as Apns/5/Mcc and the APN node Apns/5 both route to the same Apns class,
		// which decides what a commit does.
		String className = getClassName(item.LocURI);
		if (className != null) {
			Class<?>[] argsTypes = new Class[] { Context.class, OmaTreeEngine.class };
			Object[] args = new Object[]{context, engine};
			
			Object instance = ReflectUtils.createInstance(ReflectUtils.findClass(className), argsTypes, args);
			OmaTreeNode node = (OmaTreeNode)instance;
			node.CommitAdd(item);
		}		
	}

	@Override
	public int DeleteNode(String nodeUri) {
		String className = getClassName(nodeUri);
		if (className != null) {
			Class<?>[] argsTypes = new Class[] { Context.class, OmaTreeEngine.class };
			Object[] args = new Object[]{context, engine};
			
			Object instance = ReflectUtils.createInstance(ReflectUtils.findClass(className), argsTypes, args);
			OmaTreeNode node = (OmaTreeNode)instance;
			return node.DeleteNode(nodeUri);
		}		
		return 405;
	}

	@Override
	public int ExecuteNode(String nodeUri) {
		String className = getClassName(nodeUri);
		if (className != null) {
			Class<?>[] argsTypes = new Class[] { Context.class, OmaTreeEngine.class };
			Object[] args = new Object[]{context, engine};
			
			Object instance = ReflectUtils.createInstance(ReflectUtils.findClass(className), argsTypes, args);
			OmaTreeNode node = (OmaTreeNode)instance;
			return node.ExecuteNode(nodeUri);
		}		
		return 405;
	}

	@Override
	public OmaTreeItem GetNode(String nodeUri) throws Exception {
		
		// The child list is a fixed slash-separated string and does not depend on which handler
		// classes can be found.
		if (nodeUri.equals("./Ext/Samsung/Policy")) 
			return new OmaTreeItem(nodeUri, "node", null, 
					"Apns/ApplicationControl/Browser/DeviceSettings/Emails/ExchangeEmail/Firewall/Password/Restrictions"
							+"/Roaming/Vpns/WifiControl");
		else {
			String className = getClassName(nodeUri);
			if (className != null) {
				Class<?>[] argsTypes = new Class[] { Context.class, OmaTreeEngine.class };
				Object[] args = new Object[]{context, engine};
				
				Object instance = ReflectUtils.createInstance(ReflectUtils.findClass(className), argsTypes, args);
				OmaTreeNode node = (OmaTreeNode)instance;
				return node.GetNode(nodeUri);
			}
		}
		
		return null;
	}

	@Override
	public int ReplaceNode(OmaTreeItem item) {
		String className = getClassName(item.LocURI);
		if (className != null) {
			Class<?>[] argsTypes = new Class[] { Context.class, OmaTreeEngine.class };
			Object[] args = new Object[]{context, engine};
			
			Object instance = ReflectUtils.createInstance(ReflectUtils.findClass(className), argsTypes, args);
			OmaTreeNode node = (OmaTreeNode)instance;
			return node.ReplaceNode(item);
		}		
		return 405;
	}

}
