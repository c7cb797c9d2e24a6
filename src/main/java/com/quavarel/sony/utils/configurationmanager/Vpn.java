/*
 * Creates L2TP/IPsec pre-shared-key VPN profiles, removes profiles by name and lists their names
 * through the enterprise Configuration API. Inputs come from the inherited attributes map. add
 * calls the API on the caller's thread, so its result reflects the outcome of that call. remove
 * hands the work to a new thread, so its result means only that the thread was started.
 */
package com.quavarel.sony.utils.configurationmanager;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.android.quavarel.util.Logger2;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class Vpn extends ConfigurationSubFeature {

	/**
	 * Log tag, the simple class name "Vpn".
	 */
	private static final String TAG = Vpn.class.getSimpleName();

	public Vpn(ComponentName admin, Configuration sonyConfiguration, Context context) {
		super(admin, sonyConfiguration, context);
	
	}

	/**
	 * Returns true only when the feature is supported, the three required keys are present and
	 * addVpnConfigurationL2tpIpsecPsk returns without throwing.
	 */
	@Override
	public boolean add() {
		Logger2.trace(TAG, "addVpnAccount() started...",context);
		if (isFeatureSupported()) {
			// Only name, serverAddress and ipsecPreSharedKey are required. Any other key that is
			// absent is passed to the API as null.
			if (attributes.get("name") == null || attributes.get("serverAddress") == null
					|| attributes.get("ipsecPreSharedKey") == null) {
				Logger2
						.log( TAG,
								"name/serverAddress/l2tpSecret/ipsecIdentifier/ipsecPreSharedKey/ipsecPreSharedKey/dnsSearchDomains/dnsServers/forwardingRoutes/username/password",context);
				return false;
			}
			printAttributes();
			// Each of the three exception branches logs the error and returns false, so a failed
			// add never reaches the final return true.
			try {
				sonyConfiguration.addVpnConfigurationL2tpIpsecPsk(admin, attributes.get("name"),
						attributes.get("serverAddress"), attributes.get("l2tpSecret"),
						attributes.get("ipsecIdentifier"), attributes.get("ipsecPreSharedKey"),
						attributes.get("dnsSearchDomains"), attributes.get("dnsServers"),
						attributes.get("forwardingRoutes"), attributes.get("username"),
						attributes.get("password"));
			} catch (IllegalArgumentException e) {
				Logger2.log( TAG,
						"Mandatory parameters are wrong and/or missing: Failed to add VPN account!!",context);
				e.printStackTrace();
				return false;
			} catch (SecurityException e) {
				Logger2
						.log( TAG,
								"Admin isn't allowed to add VPN account or Enterprise server has been deactivated: Failed to add VPN account!!",context);
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				Logger2.log( TAG, "Exception while adding a VPN Account!!",context);
				e.printStackTrace();
				return false;
			}
		} else {
			Logger2.log( TAG, "adding a VPN account is not supported",context);
			return false;
		}
		return true;
	}

	@Override
	public String get(String args, String url) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not supported");
	}

	/**
	 * Removes the profile named by idObjectToBeDeleted on a separate thread. When the feature is
	 * supported it returns true before the removal runs, and any exception inside the thread is
	 * only logged.
	 */
	@Override
	public boolean remove() {
		Logger2.trace(TAG, "removeAccount() started...",context);
		if (isFeatureSupported()) {
			printAttributes();
			Logger2.log( TAG, "VPN account to be removed is:"
					+ attributes.get("idObjectToBeDeleted"),context);
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						sonyConfiguration.removeVpnConfiguration(admin, attributes
								.get("idObjectToBeDeleted"));
					} catch (IllegalArgumentException e) {
						Logger2.log( TAG,
								"Admin is null / missing profile name: failed to remove VPN Account!!",context);
						e.printStackTrace();
					} catch (SecurityException e) {
						Logger2
								.log( TAG,
										"Admin isn't allowed to remove VPN account or Enterprise service has been deactivated: Failed to remove VPN account!!",  context);
						e.printStackTrace();
					} catch (Exception e) {
						Logger2.log( TAG, "Failed to remove VPN account!!",context);
						e.printStackTrace();
					}

				}
			};
			new Thread(task).start();
		} else {
			Logger2.log( TAG, "removing a VPN account is not supported",context);
			return false;
		}
		return true;
	}

	@Override
	public void setFeature() {
		// The feature key covering both adding and removing VPN configurations.
		feature = EnterpriseSupport.Feature.ADD_REMOVE_VPN_CONFIGURATION;
	}

	@Override
	public String getInstalledList() {
		// Joins the profile names with "/". For example, profiles "office" and "lab" give
		// "office/lab".
		return TextUtils.join("/", sonyConfiguration.getVpnConfigurationNames());
	}

}
