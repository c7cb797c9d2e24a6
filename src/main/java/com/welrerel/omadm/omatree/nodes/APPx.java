/*
 * Serves the Px (proxy) branch under an access point, mapping PxAddr to the cached APN's "proxy"
 * value and Port/…/PortNbr to its "port" value. It keeps no state of its own: it reads and writes
 * AP.apnSettings, which AP loads with getApn before delegating. Add and replace only change that
 * in-memory object; AP's updateApn or CommitAdd saves it.
 */
package com.welrerel.omadm.omatree.nodes;

import android.content.Context;

import com.android.quavarel.device.functions.APN;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class APPx extends OmaTreeNode {

	public APPx(Context context, OmaTreeEngine client) {
		super(context, client);
	}

	@Override
    public OmaTreeItem GetNode(String locURI) {
    	// For example "./AP/g_5/Px/1/Port/2/PortNbr" splits into 8 parts: indexes 4 and 6 are
    	// instance segments and are never checked, index 5 is the Px child and index 7 the Port
    	// child.
    	String uri_parts[] = locURI.split("/");
    	
    	// "./AP/<id>/Px" lists a single instance named "1".
    	if(uri_parts.length == 4) {
            return new OmaTreeItem(locURI, "node", null, "1");
        }
    	
    	if (uri_parts[3].equals("Px")) {
    		if(uri_parts.length == 5) {
                return new OmaTreeItem(locURI, "node", null, "Startpg/PxAddr/Port");
            }
    		
    		// Startpg has no value: a get returns null, and add or replace returns 405.
    		if (uri_parts[5].equals("Startpg")) {
    			return null;
    		}
    		
    		if (uri_parts[5].equals("PxAddr")) {
    			APN.Carrier apnSettings = AP.apnSettings;
    			// With no APN cached, for example under a w_ id, the value is reported as an empty
    			// string.
    			String proxyServer = apnSettings == null ? null : apnSettings.getValue("proxy");
				return new OmaTreeItem(locURI, "chr", null, proxyServer != null ? proxyServer : "");
    		}
    		
    		if (uri_parts[5].equals("Port")) {
    			// "./AP/<id>/Px/<n>/Port" lists "PROXY", and one level deeper lists "PortNbr".
    			if(uri_parts.length == 6) {
                    return new OmaTreeItem(locURI, "node", null, "PROXY");
                }
    			
    			if(uri_parts.length == 7) {
                    return new OmaTreeItem(locURI, "node", null, "PortNbr");
                }
    			
    			if (uri_parts[7].equals("PortNbr")) {
    				APN.Carrier apnSettings = AP.apnSettings;
    				String port = apnSettings == null ? null : apnSettings.getValue("port");
    				return new OmaTreeItem(locURI, "chr", null, port != null ? port : "");
    			}
    		}
    	}
		return null;
    }

	@Override
    public int AddNode(OmaTreeItem item) {
    	String uri_parts[] = item.LocURI.split("/");
    	
    	if(uri_parts.length == 4) {
            return 200;
        }
    	
    	if (uri_parts[3].equals("Px")) {
    		if(uri_parts.length == 5) {
                return 200;
            }

    		if (uri_parts[5].equals("Startpg")) {
    			return 405;
    		}
    		
    		if (uri_parts[5].equals("PxAddr")) {
    			APN.Carrier apnSettings = AP.apnSettings;
    			// With no APN cached the data is dropped, but 200 is still returned.
    			if(apnSettings != null) {
                    apnSettings.putString("proxy", item.Data);
                }
    			return 200;
    		}
    		
    		if (uri_parts[5].equals("Port")) {
    			if(uri_parts.length == 6) {
                    return 200;
                }
    			
    			if(uri_parts.length == 7) {
                    return 200;
                }
    			
    			if (uri_parts[7].equals("PortNbr")) {
    				APN.Carrier apnSettings = AP.apnSettings;
    				if(apnSettings != null) {
                        apnSettings.putString("port", item.Data);
                    }
    			}
    		}
    	}
		// Paths that match no branch are accepted with 200.
		return 200;
	}

	@Override
    public int ReplaceNode(OmaTreeItem item) {
		// Uses the same path mapping as AddNode and only changes the cached APN; AP saves it after
		// this returns.
		String uri_parts[] = item.LocURI.split("/");
    	
    	if(uri_parts.length == 4) {
            return 200;
        }
    	
    	if (uri_parts[3].equals("Px")) {
    		if(uri_parts.length == 5) {
                return 200;
            }

    		if (uri_parts[5].equals("Startpg")) {
    			return 405;
    		}
    		
    		if (uri_parts[5].equals("PxAddr")) {
                APN.Carrier apnSettings = AP.apnSettings;
                if(apnSettings != null) {
                    apnSettings.putString("proxy", item.Data);
                }
                return 200;
    		}
    		
    		if (uri_parts[5].equals("Port")) {
                if(uri_parts.length == 6) {
                    return 200;
                }

                if(uri_parts.length == 7) {
                    return 200;
                }

                if (uri_parts[7].equals("PortNbr")) {
                    APN.Carrier apnSettings = AP.apnSettings;
                    if(apnSettings != null) {
                        apnSettings.putString("port", item.Data);
                    }
                }
    		}
    	}
		return 200;
	}

	@Override
    public int DeleteNode(String locURI) {
		// Delete does nothing and always reports success.
		return 200;
	}

	@Override
    public int ExecuteNode(String locURI) {
		return 405;
	}

	@Override
    public void ClearCache() {
	}

	@Override
    public void CommitAdd(OmaTreeItem item) {
	}
}
