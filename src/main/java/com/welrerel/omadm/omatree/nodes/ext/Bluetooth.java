/*
 * Serves the OMA DM node ./Ext/Bluetooth. GetNode reports whether the radio is discoverable or
 * enabled as "1" or "0", and ReplaceNode on Status switches the radio on or off. When the engine
 * supplies no Bluetooth function, both use the system BluetoothAdapter directly. Add, Delete and
 * Execute always answer 405.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Bluetooth extends OmaTreeNode
{
	/**
	 * Null when the engine provides no Bluetooth function, which selects the BluetoothAdapter
	 * fallback in each method.
	 */
	private com.android.quavarel.device.functions.Bluetooth BluetoothObject = null;

	public Bluetooth(Context context, OmaTreeEngine engine)
	{
		super(context, engine);
		this.BluetoothObject = engine.getFunction(com.android.quavarel.device.functions.Bluetooth.class);
	}

	public int AddNode(OmaTreeItem item)
	{
		return 405;
	}

	public void CommitAdd(OmaTreeItem item)
	{
	}

	public int DeleteNode(String LocURI)
	{
		return 405;
	}

	public int ExecuteNode(String LocURI)
	{

		return 405;
	}

	public OmaTreeItem GetNode(String LocURI)
	{
		// The root lists its two children as "Discoverable/Status".
		if (LocURI.equals("./Ext/Bluetooth"))
		{
			return new OmaTreeItem(LocURI, "node", null, "Discoverable/Status");
		}
		else if (LocURI.equals("./Ext/Bluetooth/Discoverable"))
		{
			// Reports "1" only for SCAN_MODE_CONNECTABLE_DISCOVERABLE; a connectable-only or off
			// radio gives "0".
			if (BluetoothObject == null)
			{
				Logger2.write("Bluetooth", "BluetoothObject is null", context);
				BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetooth = bluetoothManager.getAdapter();
				return new OmaTreeItem(LocURI, "chr", "text/plain",
						bluetooth.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ? "1" : "0");
			}
			return new OmaTreeItem(LocURI, "chr", "text/plain", BluetoothObject.isDiscoverable() ? "1" : "0");
		}
		else if (LocURI.equals("./Ext/Bluetooth/Status"))
		{
			Logger2.write("Bluetooth", "path ./Ext/Bluetooth/Status", context);
			if (BluetoothObject == null)
			{
				Logger2.write("Bluetooth", "BluetoothObject is null", context);
				BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetooth = bluetoothManager.getAdapter();
				return new OmaTreeItem(LocURI, "chr", "text/plain",
						bluetooth.isEnabled() ? "1" : "0");
			}
			return new OmaTreeItem(LocURI, "chr", "text/plain", BluetoothObject.isEnabled() ? "1" : "0");
		}

		return null;
	}

	public int ReplaceNode(OmaTreeItem item)
	{
		if (item.LocURI.equals("./Ext/Bluetooth/Status"))
		{
			// "1" enables and any other integer disables. Non-numeric data answers 400.
			int requested;
			try
			{
				// For example, "1" enables, "0" or "2" disables, and "on" answers 400.
				requested = Integer.parseInt(item.Data);
			}
			catch (NumberFormatException ex)
			{
				return 400;
			}
			if (BluetoothObject == null)
			{
				Logger2.write("Bluetooth", "BluetoothObject is null", context);
				BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetooth = bluetoothManager.getAdapter();
				// The radio is toggled only from fully off or fully on. While it is turning on or
				// off nothing is changed, but 200 is still returned.
				if (requested == 1)
				{
					if (bluetooth.getState() == BluetoothAdapter.STATE_OFF)
						bluetooth.enable();
				}
				else if (bluetooth.getState() == BluetoothAdapter.STATE_ON)
					bluetooth.disable();
				return 200;
			}
			if (requested == 1)
			{
				if (BluetoothObject.getState() == BluetoothAdapter.STATE_OFF)
					BluetoothObject.enable();
			}
			else
			{
				if (BluetoothObject.getState() == BluetoothAdapter.STATE_ON)
					BluetoothObject.disable();
			}
			return 200;
		}
		return 405;
	}

	public void ClearCache()
	{
		// Releases the engine's Bluetooth function; this instance keeps its reference.
		engine.removeFunction(com.android.quavarel.device.functions.Bluetooth.class);
	}

}
