/*
 * Exposes the device's Knox APNs as an OMA subtree under ./Ext/Samsung/Policy/Apns. Creation spans
 * several calls: AddNode on an APN node such as Apns/5 starts a new ApnSettings, AddNode on its
 * leaves fills fields, and CommitAdd on the APN node passes it to addApn and keeps the returned
 * id. The draft and that id are static because Policy builds a new Apns for every call; ClearCache
 * resets both. GetNode reads the id list, one APN's fields, the last added id or the preferred
 * APN, ExecuteNode on PreferredApn/<id> selects an APN, and ReplaceNode is refused.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;
import android.text.TextUtils;

import com.android.quavarel.device.functions.ApnSettingsPolicyWrapper;
import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.samsung.android.knox.net.apn.ApnSettings;

import java.util.List;

public class Apns extends OmaTreeNode {
	
	public static final String TAG = Apns.class.getSimpleName();
	
	/**
	 * The segments after "Apns/" are split on "/" to choose what each operation does.
	 */
	public static final String Path_Apns = "./Ext/Samsung/Policy/Apns";
	
	// Apn parameters names
	private static final String ApnName				= "ApnName";
	private static final String AuthType			= "AuthType";
	/**
	 * Listed as a child by GetNode and readable there, but AddNode has no case for it, so adding
	 * ID answers 401.
	 */
	private static final String _ID					= "ID";
	private static final String Mcc					= "Mcc";
	private static final String MmsPort				= "MmsPort";
	private static final String MmsProxy			= "MmsProxy";
	private static final String Mmsc				= "Mmsc";
	private static final String Mnc					= "Mnc";
	private static final String Name				= "Name";
	private static final String Password			= "Password";
	private static final String UserName			= "UserName";
	private static final String Type				= "Type";
	private static final String Port				= "Port";
	private static final String Proxy				= "Proxy";
	private static final String Server				= "Server";
	
	// Other parameters
	private static final String LastAddedId			= "LastAddedId";
	/**
	 * Segments read by GetNode and, for PreferredApn, by ExecuteNode in place of an APN id;
	 * GetNode checks them before parsing an id.
	 */
	private static final String PreferredApn		= "PreferredApn";
	
	private ApnSettingsPolicyWrapper apnSettingsPolicyManager;
	
	// Utils
	private static ApnSettings apnSettings;	
	/**
	 * apnSettings holds the APN being built between its node add and its commit, and lastId the id
	 * from the last successful commit, -1 meaning none since startup or the last ClearCache. Both
	 * are static so the separate instances made per call see the same values.
	 */
	private static long lastId = -1;
	
	public Apns(Context context, OmaTreeEngine engine) {
		super(context, engine);
		
		apnSettingsPolicyManager = KnoxPolicyManager.getInstance(context).getApnPolicy();
	}
	
	
	@Override
	public int AddNode(OmaTreeItem item) {
		// The trailing slash excludes the bare Apns path, so an add there answers 405.
		if (item.LocURI.startsWith(Path_Apns + "/")) {
			
			// For Apns/5/Mcc the parts are "5" and "Mcc"; for Apns/5 just "5".
			String[] uriParameters = item.LocURI.substring(Path_Apns.length()+1).split("/");

			// A one-part path starts a fresh draft and drops any earlier one that was never
			// committed. The segment itself is not stored in the draft; the id comes back from
			// addApn on commit.
			if (uriParameters.length ==1) {
				apnSettings = new ApnSettings();
			
				Logger2.debug(TAG, "ADD: New APN", context);
				return 200; // 200 : Success
				
			}
			else
			{
				// Leaf adds write into the static draft, so an add on the APN node must come
				// before them, since apnSettings is null until then.
				String value = item.Data;
				
				// The password value is logged as **** unless it is null.
				Logger2.debug(TAG, "ADD: " + uriParameters[1] + " = " + (Password.equals(uriParameters[1]) && value != null ? "****" : value), context);
				
				// Only the second segment selects the field, so the id segment and any deeper
				// segments are ignored.
				switch(uriParameters[1]) {
					
					case ApnName  :
						apnSettings.apn = value;
						break;
						
					case Name 	  :
						apnSettings.name = value;
						break;
						
					case AuthType :
						// AuthType and Port go through Integer.parseInt, so their data must be a
						// decimal integer.
						apnSettings.authType = Integer.parseInt(value);
						break;
						
					case Mcc 	  : 
						apnSettings.mcc = value;
						break;
						
					case MmsPort :
						apnSettings.mmsPort = value;
						break;
						
					case MmsProxy :
						apnSettings.mmsProxy = value;
						break;
						
					case Mmsc :
						apnSettings.mmsc = value;
						break;
						
					case Mnc :
						apnSettings.mnc = value;
						break;
						
					case Password :
						apnSettings.password = value;
						break;
						
					case Port :
						apnSettings.port = Integer.parseInt(value);
						break;
						
					case Server:
						apnSettings.server = value;
						break;
						
					case Proxy:
						apnSettings.proxy = value;
						break;
						
					case Type:
						apnSettings.type = value;
						break;
						
					case UserName:
						apnSettings.user = value;
						break;
						
					default:
						// Unknown leaf names, including ID, answer 401 and change nothing.
						return 401;
				}
				
				return 200; // 200 : Success
			}
		}
		else {
			return 405;
		}
	}
	
	
	@Override
	public void ClearCache() {
		// Drops any uncommitted draft and forgets the last added id.
		apnSettings = null;
		lastId = -1;
	}
	
	
	@Override
	public void CommitAdd(OmaTreeItem item) {
		Logger2.debug("COMMIT", "item.locURI: " + item.LocURI + "-> " + item.LocURI.startsWith(Path_Apns), context);
		// Commits on leaves and on the APN node both reach this branch; only the one-part APN node
		// path below calls addApn.
		if (item.LocURI.startsWith(Path_Apns + "/")) {
			
			String[] uriParameters = item.LocURI.substring(Path_Apns.length()+1).split("/");			
			
			// AddNode has no case for protocol or roamingProtocol, so both are always IP.
			apnSettings.protocol = "IP";
			apnSettings.roamingProtocol = "IP";
			
			// When only one of apn and name was given, each fills the other; if both are null they
			// stay null.
			if (apnSettings.apn == null && apnSettings.name != null)
				apnSettings.apn = apnSettings.name;
			
			if (apnSettings.name == null && apnSettings.apn != null)
				apnSettings.name = apnSettings.apn;
			
			// For example committing Apns/5 sends the draft, while committing Apns/5/Mcc stops
			// after the defaults above.
			if (uriParameters.length == 1) {
				
				// A fixed address stands in only when no Mmsc was added for this APN.
				if (apnSettings.mmsc == null)
					apnSettings.mmsc = "http://mms.msg.eg.t-mobile.com/mms/wapenc";
				
				
				// Field logging is wrapped so a failure while logging cannot stop the addApn call
				// below.
				try {	
					Logger2.log(TAG, "APN apn: " + apnSettings.apn, context);
					Logger2.log(TAG, "APN authType: " + apnSettings.authType, context);
					Logger2.log(TAG, "APN id: " + apnSettings.id, context);
					Logger2.log(TAG, "APN mcc: " + apnSettings.mcc, context);
					Logger2.log(TAG, "APN mmsPort: " + apnSettings.mmsPort, context);
					Logger2.log(TAG, "APN mmsProxy: " + apnSettings.mmsProxy, context);
					Logger2.log(TAG, "APN mmsc: " + apnSettings.mmsc, context);
					Logger2.log(TAG, "APN mnc: " + apnSettings.mnc, context);
					Logger2.log(TAG, "APN name: " + apnSettings.name, context);
					Logger2.log(TAG, "APN password: " + (apnSettings.password == null ? null : "****"), context);
					Logger2.log(TAG, "APN protocol: " + apnSettings.protocol, context);
					Logger2.log(TAG, "APN proxy: " + apnSettings.proxy, context);
					Logger2.log(TAG, "APN roamingProtocol: " + apnSettings.roamingProtocol, context);
					Logger2.log(TAG, "APN server: " + apnSettings.server, context);
					Logger2.log(TAG, "APN type: " + apnSettings.type, context);
					Logger2.log(TAG, "APN user: " + apnSettings.user, context);						
					}
				catch (Exception ex) {
					Logger2.log("Exception APNs", "Error logging field: ", context);
				}
				
				
				Long retId = apnSettingsPolicyManager.addApn(apnSettings);
				
				// On failure lastId keeps its previous value, so LastAddedId may still show an
				// older APN's id. The draft is not cleared either way.
				if (retId != -1) {						
					lastId = retId;
					Logger2.info(TAG, "COMMIT: APN created");						
				}
				else
				{
					Logger2.info(TAG, "COMMIT: APN creation failed");
				}
				
				Logger2.debug(TAG, "LastId: " + lastId, context);
			}
		}
	}

	@Override
	public int DeleteNode(String nodeUri) {
		if (nodeUri.startsWith(Path_Apns)) {
			
				String[] uriParameters = nodeUri.substring(Path_Apns.length()+1).split("/");
				
				// The APN id is the single segment after Apns/, e.g. Apns/7 removes id 7; it goes
				// through Long.parseLong, so it must be numeric. Deeper paths answer 405.
				if (uriParameters.length == 1)
				{
					Long id = Long.parseLong(uriParameters[0]);
					boolean ret = apnSettingsPolicyManager.removeApn(id);
					Logger2.debug(TAG, "DELETE: Apn id = " + id +", ret = " + ret, context);
					
					// A false result from removeApn answers 401.
					return ret ? 200 : 401;
				}
				
		}
		return 405;
	}


	@Override
	public int ExecuteNode(String nodeUri) {
		if (nodeUri.startsWith(Path_Apns)) {
			String[] parts = nodeUri.substring(Path_Apns.length() + 1).split("/");
			// Only PreferredApn/<id>, e.g. Apns/PreferredApn/7, is executable; the id must parse
			// as a long.
			if ((parts.length == 2) && (parts[0].equals(PreferredApn))) 
			{
				Long id = Long.parseLong(parts[1]);
				
				if (apnSettingsPolicyManager.setPreferredApn(id)) 
				{
					Logger2.debug(TAG, "EXECUTE: Preferred APN has been set, ID: " + id, context);
					return 200; // Success
				}
				else 
				{
					Logger2.log(TAG, "EXECUTE: Failed to set Preferred Apn, ID: " + id, context);
					return 401; // error
				}
			}
		}
		return 405;
	}

	
	@Override
	public OmaTreeItem GetNode(String nodeUri) throws Exception {
		
		Logger2.debug(TAG, "before", context);
		
		// The node itself lists the ids of all APNs from getApnList as its children.
		if (nodeUri.equals(Path_Apns)) 
		{
			Logger2.debug(TAG, "after", context);
			
			List<ApnSettings> list = apnSettingsPolicyManager.getApnList();
			
			if (list != null) {
				Logger2.debug(TAG, "size: " + list.size(), context);
			}
			else {
				Logger2.debug(TAG, "list is null", context);				
			}
			
			
			StringBuilder stringBuilder = new StringBuilder();
			if (list != null && list.size() > 0) 
			{
				for (int i = 0; i < list.size(); i++) 
				{
					
					ApnSettings apnSettings = list.get(i);
					
					// The ids are separated by slashes: ids 3 and 7 give "3/7". A null or empty
					// list gives "".
					stringBuilder.append((i > 0 ? "/" : "") + apnSettings.id);	
					
					try {	
						Logger2.debug(TAG, "APn id: " + apnSettings.id, context);
						Logger2.log(TAG, "Get APN apn: " + apnSettings.apn, context);
						Logger2.log(TAG, "Get APN authType: " + apnSettings.authType, context);
						Logger2.log(TAG, "Get APN id: " + apnSettings.id, context);
						Logger2.log(TAG, "Get APN mcc: " + apnSettings.mcc, context);
						Logger2.log(TAG, "Get APN mmsPort: " + apnSettings.mmsPort, context);
						Logger2.log(TAG, "Get APN mmsProxy: " + apnSettings.mmsProxy, context);
						Logger2.log(TAG, "Get APN mmsc: " + apnSettings.mmsc, context);
						Logger2.log(TAG, "Get APN mnc: " + apnSettings.mnc, context);
						Logger2.log(TAG, "Get APN name: " + apnSettings.name, context);
						Logger2.log(TAG, "Get APN password: " + (apnSettings.password == null ? null : "****"), context);
						Logger2.log(TAG, "Get APN protocol: " + apnSettings.protocol, context);
						Logger2.log(TAG, "Get APN proxy: " + apnSettings.proxy, context);
						Logger2.log(TAG, "Get APN port: " + apnSettings.port, context);
						Logger2.log(TAG, "Get APN roamingProtocol: " + apnSettings.roamingProtocol, context);
						Logger2.log(TAG, "Get APN server: " + apnSettings.server, context);
						Logger2.log(TAG, "Get APN type: " + apnSettings.type, context);
						Logger2.log(TAG, "Get APN user: " + apnSettings.user, context);						
						}
					catch (Exception ex) {
						Logger2.log("Exception APNs", "Error logging field: ", context);
					}
					
				}
				
			}
			
			String ids = stringBuilder.toString();
			
			Logger2.debug(TAG, "GET: Apns:" + ids, context);
			OmaTreeItem item = new OmaTreeItem(nodeUri, "node", null, ids);
			return item;
		}
		else if (nodeUri.startsWith(Path_Apns)) 
		{
			String[] uriParameters = nodeUri.substring(Path_Apns.length()+1).split("/");
			
			// LastAddedId and PreferredApn are checked before any numeric parse of the first
			// segment, since Long.parseLong would reject them.
			if (uriParameters[0].equals(LastAddedId)) 
			{
				// Shows -1 until a commit succeeds after startup or ClearCache.
				return new OmaTreeItem(nodeUri, "node", null, lastId+"");
			}
			if (uriParameters[0].equals(PreferredApn))
			{
				ApnSettings apnSettings = apnSettingsPolicyManager.getDefaultApn();
				Long id = -1L;
				if (apnSettings != null)
					id = apnSettings.id;
				
				Logger2.debug(TAG, "GET: Preferred Apn: " + id, context);
				return new OmaTreeItem(nodeUri, "node", null, id+"");
			}
			else if (uriParameters.length == 1) 
			{
				// A single numeric segment such as Apns/5 is treated as an APN node and lists its
				// fixed leaf names; the APN is not looked up, so the list is the same for any id.
				return new OmaTreeItem(nodeUri, "node", null, 
						TextUtils.join("/", new String[]{ 
								ApnName,
								AuthType,
								_ID, 
								Mcc, 
								MmsPort, 
								MmsProxy, 
								Mmsc, 
								Mnc, 
								Name, 
								Password, 								
								Port, 
								Server,	
								Proxy,	
								Type,
								UserName
							}));
			}
			else 
			{
				// Two or more segments read one field of the APN whose id is the first segment,
				// e.g. Apns/5/Mcc reads mcc of APN 5; the third and later segments are ignored.
				Long id = Long.parseLong(uriParameters[0]);			
				ApnSettings apnSettings = apnSettingsPolicyManager.getApn(id);
				
				Logger2.debug(TAG, "GET: " + uriParameters[1] + " = apn:" + apnSettings.apn + ", autype:" + apnSettings.authType + 
						", mcc:" + apnSettings.mcc + ", mmsport:" + apnSettings.mmsPort + 
						" , mmsproxy:" + apnSettings.mmsProxy + ", mmsc:" + apnSettings.mmsc + ", mnc:" + apnSettings.mnc + 
						", name:" + apnSettings.name + ", password:" + (apnSettings.password == null ? null : "****"), context);
				
				// A leaf name with no case falls out of the switch to the null at the end.
				switch (uriParameters[1]) 
				{
					case ApnName :
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.apn);
						
					case AuthType :
						// AuthType and Port are typed int; every other field, the id included, is
						// chr.
						return new OmaTreeItem(nodeUri, "int", null, apnSettings.authType+"");
						
					case _ID : 
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.id+"");
						
					case Mcc : 						
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.mcc);
						
					case MmsPort :						
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.mmsPort);

					case MmsProxy :
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.mmsProxy);
						
					case Mmsc :
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.mmsc);
						
					case Mnc :						
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.mnc);
						
					case Name :						
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.name);
						
					case Password : 						
						// Unlike the logs, this returns the stored password unmasked.
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.password);

					case Port:
						return new OmaTreeItem(nodeUri, "int", null, apnSettings.port+"");
						
					case Server:
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.server);
						
					case Proxy:
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.proxy);

					case Type:
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.type);
						
					case UserName:
						return new OmaTreeItem(nodeUri, "chr", null, apnSettings.user);
				}				
			}
		}
		
		return null;
	}


	@Override
	public int ReplaceNode(OmaTreeItem item) {		
		// Values can only be set by adding an APN, so replacing any field is refused.
		return 405;
	}

}
