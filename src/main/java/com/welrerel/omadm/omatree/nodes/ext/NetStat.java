/*
 * Exposes the device's current network connections as a read-only subtree, read through the
 * NetstatConnections function taken from the engine. GetNode lists the connection ids under
 * ./Ext/NetStat, the four field names under each id, and one field of one connection at each leaf.
 * Every add, delete, replace and execute is refused with 405, and ClearCache removes the function
 * from the engine.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.text.TextUtils;

import com.android.quavarel.device.functions.NetstatConnections;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class NetStat extends OmaTreeNode {

	private NetstatConnections NetstatObject;
	
	public NetStat(Context context, OmaTreeEngine engine) {
		super(context, engine);
		this.NetstatObject = engine.getFunction(NetstatConnections.class);
	}

	@Override
	public int AddNode(OmaTreeItem item) {
		return 405;
	}

	@Override
	public void ClearCache() {
		engine.removeFunction(NetstatConnections.class);
	}

	@Override
	public void CommitAdd(OmaTreeItem item) {

	}

	@Override
	public int DeleteNode(String nodeUri) {
		return 405;
	}

	@Override
	public int ExecuteNode(String nodeUri) {
		return 405;
	}

	@Override
	public OmaTreeItem GetNode(String nodeUri) {
		// For ./Ext/NetStat/12/LocalPort the split gives ., Ext, NetStat, 12, LocalPort, so
		// tokens[3] is the connection id and tokens[4] the field.
		String[] tokens = nodeUri.split("/");

		if (nodeUri.equals("./Ext/NetStat")) {
			// Ids are joined into a child list, for example 4 and 9 give "4/9".
			return new OmaTreeItem(nodeUri, "node",
					null, TextUtils.join("/", NetstatObject.getIds()));
		} else if (nodeUri.startsWith("./Ext/NetStat") && tokens.length >= 4) {
			// ./Ext/NetStat/<id>/<field>
			if (tokens.length == 4){
				return new OmaTreeItem(nodeUri, "node", null,
						"LocalIP/LocalPort/RemoteIP/RemotePort");				
			} else if (tokens[4].equals("LocalIP")) {
				// Each leaf looks the connection up again by id; a non-numeric id makes
				// Long.parseLong throw.
				return new OmaTreeItem(nodeUri, "chr", null,
						NetstatObject.get(Long.parseLong(tokens[3])).getLocalAddress());
			} else if (tokens[4].equals("LocalPort")) {
				// Ports are numbers and become strings by concatenation with an empty string.
				return new OmaTreeItem(nodeUri, "chr", null,
						NetstatObject.get(Long.parseLong(tokens[3])).getLocalPort() + "");
				
				
			} else if (tokens[4].equals("RemoteIP")) {
				return new OmaTreeItem(nodeUri, "chr", null,
						NetstatObject.get(Long.parseLong(tokens[3])).getRemoteAddress());
			} else if (tokens[4].equals("RemotePort")) {
				return new OmaTreeItem(nodeUri, "chr", null,
						NetstatObject.get(Long.parseLong(tokens[3])).getRemotePort() + "");				
			}
		}

		// Unknown fields and paths outside this subtree yield null.
		return null;
	}

	@Override
	public int ReplaceNode(OmaTreeItem item) {
		return 405;
	}

}
