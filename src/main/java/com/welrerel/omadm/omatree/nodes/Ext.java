/*
 * Routes every OMA DM tree operation under ./Ext to a handler class picked by the path's third
 * segment. The class is looked up by reflection and built with this node's Context and engine.
 * Each call creates its own handler instance, so Ext keeps no state between calls. A path with no
 * matching class gives 405 for add, delete, execute and replace, is ignored by CommitAdd, and
 * gives null from GetNode. The one exception is ./Ext itself, which returns its child list.
 */
package com.welrerel.omadm.omatree.nodes;

import android.content.Context;

import com.android.quavarel.util.ReflectUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Ext extends OmaTreeNode {
	
	public Ext(Context context, OmaTreeEngine otEngine) {
		super(context, otEngine);
	}
	
	// Maps the third path segment to a handler class in the ext package, or null if there is none
	private String getClassName(String locUri){
		String classname=null;
		String[] ss = locUri.split("/");
		// "./Ext" and "./Ext/" both split into two elements, because split drops trailing empty
		// strings, so they stop here with null.
		if (ss.length<3) {
			return null;
		}
		// For "./Ext/Wifi/State" the split gives [".", "Ext", "Wifi", "State"], so the class
		// looked up is com.welrerel.omadm.omatree.nodes.ext.Wifi.
		classname = "com.welrerel.omadm.omatree.nodes.ext." + ss[2];
		// A segment with no matching class, such as a misspelt name, is turned away here so every
		// caller falls back to 405 or null.
		if (ReflectUtils.findClass(classname) == null) {
			return null;
		}
		return classname;
	}
	

	@Override
	public int AddNode(OmaTreeItem node) {
		String classname=getClassName(node.LocURI);
		if(classname!=null){
			// The class is looked up again rather than passed back from getClassName, and the
			// handler is created through its (Context, OmaTreeEngine) constructor; the cast
			// requires the handler to extend OmaTreeNode.
			Class<?> myclass = ReflectUtils.findClass(classname);
			OmaTreeNode omaTreeNode = (OmaTreeNode) ReflectUtils.createInstance(myclass, new Class[]{Context.class, OmaTreeEngine.class}, new Object[]{context, engine});
			return omaTreeNode.AddNode(node);
		}
		// 405 is the OMA DM "command not allowed" status, used for paths that no handler covers.
		return 405;
	}

	@Override
	public void ClearCache() {
		
	}

	@Override
	public void CommitAdd(OmaTreeItem node) {
		String classname=getClassName(node.LocURI);
		if(classname!=null){
			Class<?> myclass = ReflectUtils.findClass(classname);
			OmaTreeNode omaTreeNode = (OmaTreeNode) ReflectUtils.createInstance(myclass, new Class[]{Context.class, OmaTreeEngine.class}, new Object[]{context, engine});
			// This handler is made by a separate createInstance call from the one in AddNode, and
			// a path without a handler is silently skipped because there is no return value.
			omaTreeNode.CommitAdd(node);
		}
		
	}

	@Override
	public int DeleteNode(String locUri) {
		String classname=getClassName(locUri);
		if(classname!=null){
			Class<?> myclass = ReflectUtils.findClass(classname);
			OmaTreeNode omaTreeNode = (OmaTreeNode) ReflectUtils.createInstance(myclass, new Class[]{Context.class, OmaTreeEngine.class}, new Object[]{context, engine});
			return omaTreeNode.DeleteNode(locUri);
		}
		return 405;
		
	}

	@Override
	public int ExecuteNode(String locUri) {
		String classname=getClassName(locUri);
		if(classname!=null){
			Class<?> myclass = ReflectUtils.findClass(classname);
			OmaTreeNode omaTreeNode = (OmaTreeNode) ReflectUtils.createInstance(myclass, new Class[]{Context.class, OmaTreeEngine.class}, new Object[]{context, engine});
			return omaTreeNode.ExecuteNode(locUri);
		}
		return 405;
	}

	@Override
	public OmaTreeItem GetNode(String locUri) throws Exception {
		// Only the exact string matches; "./Ext/" goes through getClassName and returns null.
		if(locUri.equals("./Ext")) {
			// This child list names the handler classes present in the ext package; a new one
			// must be added here.
			String data="Accounts/Apps/Bluetooth/DevInfo/DeviceOwnerPolicy/FCM/MMS/MyBackup/NetStat/Network"
					+ "/RemoteDesktop/SIM/Samsung/ServerNotifications/ServerProfiles/ShowSettings/Sony/Wifi/WorkProfilePolicy";
			return new OmaTreeItem(locUri, "node", null, data);
		}
		else{
			String classname=getClassName(locUri);
			if(classname!=null){
				Class<?> myclass = ReflectUtils.findClass(classname);
				OmaTreeNode omaTreeNode = (OmaTreeNode) ReflectUtils.createInstance(myclass, new Class[]{Context.class, OmaTreeEngine.class}, new Object[]{context, engine});
				return omaTreeNode.GetNode(locUri);
			}
			// Unknown subtrees read as null rather than throwing.
			return null;

		}
	}

	@Override
	public int ReplaceNode(OmaTreeItem node) {
		// Same dispatch as the other operations, returning the handler's status unchanged.
		String classname=getClassName(node.LocURI);
		if(classname!=null){
			Class<?> myclass = ReflectUtils.findClass(classname);
			OmaTreeNode omaTreeNode = (OmaTreeNode) ReflectUtils.createInstance(myclass, new Class[]{Context.class, OmaTreeEngine.class}, new Object[]{context, engine});
			return omaTreeNode.ReplaceNode(node);
		}
		return 405;

		
	}

}
