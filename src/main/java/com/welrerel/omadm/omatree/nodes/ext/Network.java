/*
 * Reports radio and connectivity state read through the PhoneInfo function, and lets the server
 * switch data roaming. GetNode answers a fixed set of leaves under ./Ext/Network, each computed at
 * call time from PhoneObject or NetworkUtils, with nothing cached here. ReplaceNode handles only
 * RoamingDataState. On LTE the signal strength goes through the static helper getLteDbm.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.NetworkUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.List;

public class Network extends OmaTreeNode {

	private PhoneInfo PhoneObject;

    private static final String TAG = Network.class.getSimpleName();

	public Network(Context context, OmaTreeEngine engine) {
		super(context, engine);
		this.PhoneObject = engine.getFunction(PhoneInfo.class);
	}

	@Override
	public int AddNode(OmaTreeItem item) {
		return 405;
	}

	@Override
	public void ClearCache() {
		engine.removeFunction(PhoneInfo.class);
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
		int networkType;

		if (nodeUri.equals("./Ext/Network")) {
			// Child list; RoamingDataState and CurrentConnection are also answered below, though
			// not listed here.
			return new OmaTreeItem(nodeUri, "node", null,
					"DataState/NetworkType/OperatorName/PhoneType/RoamingState/SignalStrength");
		}

		if (nodeUri.equals("./Ext/Network/NetworkType")) {
			networkType = PhoneObject.getNetworkType();

			return new OmaTreeItem(nodeUri, "chr",
					"text/plain", networkType + "");
		}

		if (nodeUri.equals("./Ext/Network/OperatorName")) {
			String operatorName = PhoneObject.getOperatorName();

			return new OmaTreeItem(nodeUri, "chr",
					"text/plain", operatorName);
		}

		if (nodeUri.equals("./Ext/Network/PhoneType")) {
			String operatorName = PhoneObject.getPhoneType();

			return new OmaTreeItem(nodeUri, "chr",
					"text/plain", operatorName);
		}

		if (nodeUri.equals("./Ext/Network/RoamingState")) {
			boolean isRoaming = PhoneObject.isRoaming();

			// Roaming is reported as "1" or "0".
			return new OmaTreeItem(nodeUri, "chr",
					"text/plain", isRoaming ? "1" : "0");
		}

		if (nodeUri.equals("./Ext/Network/RoamingDataState")) {
			int dataRoamingState = PhoneObject.getDataRoamingState();

			return new OmaTreeItem(nodeUri, "chr",
					"text/plain", dataRoamingState + "");
		}

		if (nodeUri.equals("./Ext/Network/SignalStrength")) {
			int signalStrength;

			SignalStrength ss = PhoneObject.getSignalStrength();

			if (ss != null) {
				// The GSM value is in asu, and 99 is used when no SignalStrength object is
				// available.
				signalStrength = ss.getGsmSignalStrength();
			} else {
				signalStrength = 99;
			}
			
			String manufacturer= PhoneObject.getManufacturer();
			SignalStrength.class.getMethods();
			
			// on LTE the signal strength is reported in dBm
			if (PhoneObject.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
				// On LTE the reply is a bare dBm value such as -95, or 99 when unknown, with no
				// unit suffix.
				return new OmaTreeItem(nodeUri, "chr", "text/plain",
						getLteDbm(ss));
			}
			
			// For one manufacturer, a GSM reading of 99 is replaced by the signal level in bars,
			// e.g. "3;bars"; every other case reports e.g. "15;asu".
			if(signalStrength==99 && (
					manufacturer!=null
					&& (
					  manufacturer.equalsIgnoreCase("samsung")
					)
				)
			) {
				return new OmaTreeItem(nodeUri, "chr",
						"text/plain", PhoneObject.getSignalLevel() + ";bars");
			} else {
				return new OmaTreeItem(nodeUri, "chr",
						"text/plain", signalStrength + ";asu");
			}
		}

		// DataState and CurrentConnection match the path ignoring case, unlike the leaves above.
		if (nodeUri.equalsIgnoreCase("./Ext/Network/DataState")) {
			return new OmaTreeItem(nodeUri, "chr",
					"text/plain", "" + NetworkUtils.getMobileDataSetting(context, -1));
		}

		if (nodeUri.equalsIgnoreCase("./Ext/Network/CurrentConnection")) {
			NetworkInfo ni = PhoneObject.getActiveNetworkInfo();

			if (ni == null) {
				// -1 stands for no active network; otherwise the active network's type number is
				// returned.
				return new OmaTreeItem(nodeUri, "chr",
						"text/plain", "-1");
			} else {
				return new OmaTreeItem(nodeUri, "chr",
						"text/plain", ni.getType() + "");
			}
		}

		return null;
	}

	@Override
	public int ReplaceNode(OmaTreeItem item) {
		String nodeURI = item.LocURI;

		if (nodeURI.equalsIgnoreCase("./Ext/Network/RoamingDataState")) {
			Logger2.info(TAG, "item.Data: " + item.Data, context);

			// Only 1 enables data roaming and any other integer disables it; non-numeric data
			// makes Integer.parseInt throw NumberFormatException.
			int data = Integer.parseInt(item.Data);

			boolean state;
			state = data == 1;

			PhoneObject.setDataRoaming(state);
			return 200;
		}
		return 405;
	}

	// LTE signal strength in dBm, 99 when unknown
	private static String getLteDbm(SignalStrength ss) {
		if (ss == null) {
			return "" + 99;
		}
		try {
			int dbm;
			// From Android 10 the reading comes from the first LTE entry of
			// getCellSignalStrengths; on older releases getLteDbm is called through reflection.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				List<CellSignalStrengthLte> lte = ss.getCellSignalStrengths(CellSignalStrengthLte.class);
				if (lte.isEmpty()) {
					return "" + 99;
				}
				dbm = lte.get(0).getDbm();
			} else {
				dbm = (Integer) SignalStrength.class.getMethod("getLteDbm").invoke(ss);
			}
			// Integer.MAX_VALUE marks an unavailable reading and, like an empty list or any
			// exception, is reported as 99.
			return dbm == Integer.MAX_VALUE ? "" + 99 : "" + dbm;
		} catch (Exception e) {
			return "" + 99;
		}
	}

}
