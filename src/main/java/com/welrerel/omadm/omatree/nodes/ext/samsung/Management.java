/*
 * Routes OMA tree operations for paths under ./Ext/Samsung/Management to a handler class chosen by
 * the fifth path segment. Each operation resolves the class name with getClassName, builds a new
 * instance through ReflectUtils with this node's context and engine, and forwards the call
 * unchanged, so a handler's instance fields do not carry over between calls routed here. When no
 * class is resolved, the int operations answer 405, GetNode answers null and CommitAdd does
 * nothing. Only GetNode handles this node's own path, answering with its single child name.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung;

import android.content.Context;

import com.android.quavarel.util.ReflectUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Management extends OmaTreeNode {

	public Management(Context context, OmaTreeEngine engine) {
		super(context, engine);
	}

	// Resolves the node class that handles the URI segment below this node
	private String getClassName(String locUri) {
		// For "./Ext/Samsung/Management/Security/AllowAdminRemove" the parts are ".", "Ext",
		// "Samsung", "Management", "Security", ..., so index 4 is "Security" and the name becomes
		// "com.welrerel.omadm.omatree.nodes.ext.samsung.management.Security".
		String uriParts[] = locUri.split("/");
		// Four or fewer parts means the URI is this node or above it, e.g.
		// "./Ext/Samsung/Management" splits into four, so there is no child segment to dispatch
		// on.
		if (uriParts.length < 5)
			return null;
		
		// The segment is used exactly as written, so it must match the handler's class name,
		// including case.
		String className = String.format("%s.%s.%s", 
				"com.welrerel.omadm.omatree.nodes.ext.samsung",
				Management.class.getSimpleName().toLowerCase(),
				uriParts[4]);
					
		// A null here becomes a null result, which each caller turns into its own refusal.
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
			
			// The class is looked up a second time here, because getClassName hands back only its
			// name.
			Object instance = ReflectUtils.createInstance(ReflectUtils.findClass(className), argsTypes, args);
			OmaTreeNode node = (OmaTreeNode)instance;
			return node.AddNode(item);
		}
		return 405;
	}

	/**
	 * Holds no state of its own to clear and does not forward to any handler.
	 */
	@Override
	public void ClearCache() {
	}

	@Override
	public void CommitAdd(OmaTreeItem item) {
		// Unresolved paths are ignored silently, since CommitAdd has no result to report.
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
		
		// The node itself is answered here because getClassName returns null for its four-part
		// path; its child list is the fixed name Security.
		if (nodeUri.equals("./Ext/Samsung/Management")) 
			return new OmaTreeItem(nodeUri, "node", null, "Security");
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
