/*
 * Base for the OMA DM tree handlers, where each subclass answers get, add, replace, execute and
 * delete for its own paths. Every instance registers itself in one shared static list, so
 * ClearAllCache can reach each node and clear it once.
 */
package com.welrerel.omadm.omatree;

import android.content.Context;

import java.util.LinkedList;

public abstract class OmaTreeNode {
	
	/**
	 * Each constructor adds to this list and ClearAllCache drains it, so nodes built for a single
	 * request stay listed until the next ClearAllCache.
	 */
	private static LinkedList<OmaTreeNode> instantiatedChildren = new LinkedList<OmaTreeNode>();

    public abstract OmaTreeItem GetNode(String locURI) throws Exception;
	public abstract int AddNode(OmaTreeItem item);
	public abstract int ExecuteNode(String locURI);
	public abstract int ReplaceNode(OmaTreeItem item);
	public abstract int DeleteNode(String locURI);
	public abstract void ClearCache();
	public abstract void CommitAdd(OmaTreeItem item);
	
	protected Context context;
	protected OmaTreeEngine engine;
	
	public OmaTreeNode(Context context, OmaTreeEngine client){
		this.context = context;
		this.engine = client;
		instantiatedChildren.add(this);
	}
	
	public static void ClearAllCache(Context context) {
		while(!instantiatedChildren.isEmpty()) {
			// remove() takes the head, so the loop ends with the list empty and a node created
			// afterwards waits for the next call.
			OmaTreeNode node = instantiatedChildren.remove();
			node.ClearCache();
		}
	}

}
