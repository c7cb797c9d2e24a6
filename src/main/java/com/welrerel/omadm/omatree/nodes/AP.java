/*
 * Handles the ./AP subtree, where each access point is addressed by an id segment: "g_" plus an
 * APN id, or "w_" plus a Wi-Fi network id. The static apnSettings and wifiConfiguration fields act
 * as a shared cache. getApn loads the addressed entry, the APPx and APNAPDef children read or edit
 * that cached object, and updateApn writes it back after a replace. An add of "./AP/<id>" starts
 * empty objects that later child adds fill in, CommitAdd stores them through addApn, and
 * ClearCache, reached from ClearAllCache, drops the cache.
 */
package com.welrerel.omadm.omatree.nodes;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.android.quavarel.device.functions.APN;
import com.android.quavarel.device.functions.GPS;
import com.android.quavarel.device.functions.Wifi;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.LinkedList;

public class AP extends OmaTreeNode {

    private APN APNObject;
    private Wifi WifiObject;
    /**
     * Shared with APPx and APNAPDef: it holds the APN addressed by the last g_ segment, or null
     * when a w_ entry or nothing is cached.
     */
    public static APN.Carrier apnSettings;
    public static WifiConfiguration wifiConfiguration;
    public static int WPAVersion;
    
    static
    {
    	WPAVersion = 2;
    }
    
    public AP(Context context, OmaTreeEngine client){
    	super(context, client);

        WifiObject = client.getFunction(Wifi.class);
        APNObject = client.getFunction(APN.class);
    }

	@Override
    public OmaTreeItem GetNode(String locURI) {
    	// For example "./AP/g_5/NAPDef" splits into [".", "AP", "g_5", "NAPDef"], so index 2 is
    	// the access point id and index 3 the child node.
    	String[] apnUri = locURI.split("/");
        if (locURI.equals("./AP")) {
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R)
                    && !engine.getFunction(GPS.class).isEnabled()) {
                // On API levels 29 and 30 location must be enabled to read the AP data,
                // so report the error code instead of the ids.
                return new OmaTreeItem(locURI,"node",null,"e427");
            }
            //return item that includes all AP ids
            return new OmaTreeItem(locURI,"node",null,getAllIds());
        }
	    else if (locURI.equals("./AP/LastId")) {
            // LastId reports whichever entry is cached, APN first; when both are null it falls
            // through to the final null.
            if (apnSettings != null) {
                return new OmaTreeItem(locURI, "chr", null, "g_" + apnSettings.getValue("_id"));
            }
            if (wifiConfiguration != null) {
                return new OmaTreeItem(locURI, "chr", null, "w_" + wifiConfiguration.networkId);
            }
        } else if (locURI.equals("./AP/NAPPreferred")) {
            // A fresh APN helper is built here instead of using APNObject; a failure is only
            // logged and reported as an empty value.
            APN apn = new APN(context);

            APN.Carrier carrier = null;
            try {
                carrier = apn.getPreferredApn();
            } catch (Exception e) {
                Logger2.logException(e);
            }
            return new OmaTreeItem(locURI, "chr", null, carrier == null ? "" : "g_" + carrier.getValue("_id"));
        } else if (locURI.startsWith("./AP")) {
            // "./AP/<id>" itself only lists its two children; deeper paths call getApn first so
            // the child node finds the addressed entry already cached.
            if(apnUri.length == 3) {
                return new OmaTreeItem(locURI, "node", null, "NAPDef/Px");
            }
            if(apnUri[3].equals("Px")) {
                getApn(apnUri[2]);
                return new APPx(context, engine).GetNode(locURI);
            }
            if(apnUri[3].equals("NAPDef")) {
                getApn(apnUri[2]);
                return new APNAPDef(context, engine).GetNode(locURI);
            }
        }
		return null;
    }

	@Override
    public int AddNode(OmaTreeItem item){
    	String uri_parts[] = item.LocURI.split("/");
        if (item.LocURI.equals("./AP")) {
            return 200;
        }
		if (item.LocURI.startsWith("./AP")){
			if(uri_parts.length == 3) {
                // Both objects are created empty and any earlier cache is discarded; child adds
                // then fill them before CommitAdd stores them.
                apnSettings = new APN.Carrier();
                wifiConfiguration = new WifiConfiguration();
                return 200;
            }
			if (uri_parts[3].equals("Px")) {
				return new APPx(context, engine).AddNode(item);
			}
			if (uri_parts[3].equals("NAPDef")) {
				return new APNAPDef(context, engine).AddNode(item);
			}
		}
		// Any other path is accepted without doing anything.
		return 200;
	}
	
	@Override
    public int ReplaceNode(OmaTreeItem item){
		String uri_parts[] = item.LocURI.split("/");
        if (item.LocURI.equals("./AP")) {
            return 200;
        }
        if (item.LocURI.equalsIgnoreCase("./AP/NAPPreferred")) {
            // substring(2) drops the two-character prefix, so "g_12" becomes 12; only APN ids fit
            // here.
            String apnId = item.Data.substring(2);
            long apnIdValue = Integer.valueOf(apnId);
            if (!APNObject.setPreferredApn(apnIdValue)) {
                // 504 is returned when the device refuses to change the preferred APN.
                return 504;
            }
            return 200;
        }
		if (item.LocURI.startsWith("./AP")){	
			if(uri_parts.length == 3) {
                return 200;
            }
			if (uri_parts[3].equals("Px")) {
                getApn(uri_parts[2]);
                
                // The child only edits the cached object in memory; its status is returned only if
                // updateApn then saves the entry, otherwise 500.
                int x = new APPx(context, engine).ReplaceNode(item);
                
                if(updateApn(uri_parts[2]))
                	return x;
                
                return 500;

            } else if (uri_parts[3].equals("NAPDef")) {
                getApn(uri_parts[2]);
                
                int x = new APNAPDef(context, engine).ReplaceNode(item);
                
                if(updateApn(uri_parts[2]))
                	return x;
                
                return 500;
            }
        }
		// Paths outside ./AP are refused with 405.
		return 405;
	}

	@Override
    public int ExecuteNode(String locURI) {
		return 405;
	}

	@Override
    public int DeleteNode(String locURI){
    	String uri_parts[] = locURI.split("/");
        if (locURI.equals("./AP")) {
            return 200;
        }
        if (locURI.startsWith("./AP")){
			// Only deleting a whole "./AP/<id>" removes anything; deeper paths return 200 with no
			// change.
			if(uri_parts.length == 3) {
               if(!deleteApn(uri_parts[2]))
               {
            	   return 500;
               }
            }
			else
            if (uri_parts[3].equals("Px")) {
				return 200;
			}
			else if (uri_parts[3].equals("NAPDef")) {
			}
		}
		return 200;
	}

	@Override
    public void ClearCache() {
        // Called through ClearAllCache; the next getApn reloads from the device.
        apnSettings = null;
        wifiConfiguration = null;
	}

	@Override
    public void CommitAdd(OmaTreeItem item) {
        String uri_parts[] = item.LocURI.split("/");
        if (item.LocURI.startsWith("./AP")){
            if(uri_parts.length == 3) {

                // Only the add of "./AP/<id>" stores anything, because the child adds have already
                // written their values into the cached objects.
                addApn();

            }
        }
    }
	
	/**
	 * Lists APN ids of every type except mms, then Wi-Fi ids only while Wi-Fi is enabled, joined
	 * by "/". For example APNs 1 and 4 with Wi-Fi network 0 give "g_1/g_4/w_0". An APN failure is
	 * logged and the Wi-Fi ids are still added.
	 */
	private String getAllIds() {
		LinkedList<String> idList = new LinkedList<String>();
		
		try {
			Logger2.log("Get AP", "Getting APN ID", context);			
			//Get all the apn ids that are not mms ones
			for (Long apnId : APNObject.getIdsByTypeExcluded("mms",false)) {
				idList.add("g_" + apnId);
                Logger2.logcat("Get AP", "Added: g_" + apnId);
			}
        } catch (Exception e) {
			Logger2.log("Get AP", "Exception: " + e.getCause(), context);
			Logger2.log("Get AP", "Exception: " + e.getMessage(), context);
			Logger2.logException(e);
		}
		
		if(WifiObject.getState() == WifiManager.WIFI_STATE_ENABLED) {
			Logger2.log("Get AP", "Wifi is ENABLED", context);
			// The Wi-Fi list is refreshed before the ids are read.
			WifiObject.refresh();
			Integer[] netIds = WifiObject.getIds();
			
			//Add all wifi ids
			for (Integer netId : netIds) {
			    idList.add("w_" + netId);
                Logger2.log("Get AP", "Added w_"+netId, context);
            }
		}
		else{ 
			Logger2.log("Get AP", "Wifi is DISABLED", context);
		}
		
		Logger2.log("Get AP", "Returning", context);
		
		return TextUtils.join("/", idList);
	}

    private void addApn() {

        if (apnSettings != null) {
            // A new APN is always stored with type "default".
            apnSettings.setTypes("default");
            APNObject.add(apnSettings);
        }

        if (wifiConfiguration != null) {
            int x;

            Logger2.log("RicaWIFI", "Notif to send?", context);
            x = WifiObject.add(wifiConfiguration);
            Logger2.log("RicaWIFI", "x is? " + x, context);


            // When add returns -500, a notification event is broadcast carrying the network SSID.
            if (x == -500) {

                EventsBroadcaster.broadcastCreateWifiNotification(context, wifiConfiguration.SSID);

            }
        }
    }

	/**
	 * Saves the cached entry under the id in the segment, for example "g_7" updates APN 7. Returns
	 * false for an unknown prefix or when nothing is cached for that kind.
	 */
	private boolean updateApn(String URISegment) {
		String uri_parts[] = URISegment.split("_");
		
		if (uri_parts[0].equals("g")) {
			if(AP.apnSettings != null)
			{
				return APNObject.update(Long.parseLong(uri_parts[1]), AP.apnSettings);
			}
		} else if (uri_parts[0].equals("w")) {
			if(AP.wifiConfiguration != null)
			{
				return WifiObject.update(Integer.parseInt(uri_parts[1]), AP.wifiConfiguration);
			}
		}
		return false;
	}
	
	/**
	 * For example "w_3" deletes Wi-Fi network 3; a segment with any other prefix returns false.
	 */
	private boolean deleteApn(String URISegment) {
		String uri_parts[] = URISegment.split("_");
		
		if (uri_parts[0].equals("g")) {
			//apn, same as in "./AP/<id>/*"
			return APNObject.delete(Long.parseLong(uri_parts[1]));
		} else if (uri_parts[0].equals("w")) {
			//wifi, same as in "./AP/<id>/*"
			return WifiObject.delete(Integer.parseInt(uri_parts[1]));
		}
		return false;
	}
	
	/**
	 * Loads the addressed entry into the cache and clears the other kind. An entry is reloaded
	 * only when the cached id differs, so later calls for the same id reuse it, along with any
	 * unsaved edits. A segment with an unknown prefix leaves both fields as they are.
	 */
	private void getApn(String URISegment) {
		String uri_parts[] = URISegment.split("_");		
		
		if (uri_parts[0].equals("g")) {
			AP.wifiConfiguration = null;
			// The cached APN id is compared as a string against the text after "g_".
			if(AP.apnSettings == null || !AP.apnSettings.getValue("_id").equals(uri_parts[1])) {
				AP.apnSettings = APNObject.get(Long.parseLong(uri_parts[1]));
			}		
		} else if (uri_parts[0].equals("w")) {
			AP.apnSettings = null;
			if(AP.wifiConfiguration == null || AP.wifiConfiguration.networkId != Integer.parseInt(uri_parts[1])) {
				AP.wifiConfiguration = WifiObject.get(Integer.parseInt(uri_parts[1]));	
			}
		}
	}
}
