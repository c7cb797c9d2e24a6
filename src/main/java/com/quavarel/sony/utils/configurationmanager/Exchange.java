/*
 * Adds and removes Exchange ActiveSync accounts through the enterprise Configuration API, and
 * lists the accounts on the device. The inputs come from the string map attributes inherited from
 * ConfigurationSubFeature. add checks the mandatory keys and rewrites security to "SSL" or "TLS".
 * It then makes the API call on a new thread, as remove also does, so both return as soon as the
 * work is started and any API failure is only logged. getInstalledList does not use the enterprise
 * API: it reads every account from AccountManager.
 */
package com.quavarel.sony.utils.configurationmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.android.quavarel.util.Logger2;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.util.ArrayList;
import java.util.List;

public class Exchange extends ConfigurationSubFeature {

	/**
	 * Log tag, the simple class name "Exchange".
	 */
	private String TAG = Exchange.class.getSimpleName();

	public Exchange(ComponentName admin, Configuration sonyConfiguration, Context context) {
		super(admin, sonyConfiguration, context);
	}

	/**
	 * Returns false when the feature is unsupported or a mandatory key is absent. Otherwise it
	 * returns true once the background thread has started, whatever the API call later does.
	 */
	@Override
	public boolean add() {
		Logger2.trace(TAG, "addAccount() started...",context);
		if (isFeatureSupported()) {
			// Only presence is checked here. A port such as "abc" passes this check, then
			// Integer.parseInt throws NumberFormatException inside the thread, and the generic
			// Exception branch logs it.
			if (attributes.get("emailAddress") == null || attributes.get("port") == null
					|| attributes.get("server") == null || attributes.get("username") == null
					|| attributes.get("password") == null) {
				Logger2.log(TAG, "emailAddress/port/server/username/password is null!!",context);
				return false;
			}
			final String security = attributes.get("security");
			if (security != null){
				// "ssl" in any letter case becomes "SSL" and every other present value, for
				// example "tls" or "none", becomes "TLS". When the key is absent it stays null.
				attributes.put("security", (security.equalsIgnoreCase("ssl")) ? "SSL" : "TLS");
			}
			printAttributes();
			// The task reads attributes when the thread runs, not when add returns, so it sees the
			// map's contents at that later moment.
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						// Optional keys may be absent and are then passed as null.
						// Boolean.parseBoolean(null) is false, so a missing trustAllCerts or sync
						// flag means off.
						sonyConfiguration.addEasAccount(admin, attributes.get("displayName"),
								attributes.get("emailAddress"), attributes.get("username"),
								attributes.get("password"), attributes.get("domain"),
								attributes.get("server"), Integer.parseInt(attributes.get("port")),
								attributes.get("security"),
								Boolean.parseBoolean(attributes.get("trustAllCerts")),
								attributes.get("smimeCertificateAlias"),
								attributes.get("clientCertificateAlias"),
								Boolean.parseBoolean(attributes.get("emailSyncEnabled")),
								Boolean.parseBoolean(attributes.get("contactSyncEnabled")),
								Boolean.parseBoolean(attributes.get("calendarSyncEnabled")));
						Logger2.log(TAG, "seems account has been added!!",context);
					} catch (IllegalArgumentException e) {
						Logger2.log( TAG,
								"Mandatory parameters are wrong and/or missing: Failed to add exchange account!!",context);
						e.printStackTrace();
					} catch (SecurityException e) {
						Logger2.log( 
								TAG, "Admin isn't allowed to add exchange account or Enterprise serve has been deactivated: Failed to add exchange account!!" ,context);
						e.printStackTrace();
					} catch (Exception e) {
						Logger2.log( TAG, "Exception!!",context);
						e.printStackTrace();
					}

				}
			};
			new Thread(task).start();
		} else {
			Logger2.log( TAG, "adding an exchange account is not supported",context);
			return false;
		}
		return true;
	}

	@Override
	public String get(String args, String url) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not supported");
	}

	/**
	 * Removes the account named by idObjectToBeDeleted on a background thread. It returns true as
	 * soon as the thread starts and false only when the feature is unsupported.
	 */
	@Override
	public boolean remove() {
		Logger2.trace(TAG, "removeAccount() started...",context);
		if (isFeatureSupported()) {
			printAttributes();
			Logger2.log( 
					TAG, "account to be removed is:" + attributes.get("idObjectToBeDeleted"),context);
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						sonyConfiguration.removeEmailAccount(admin, attributes
								.get("idObjectToBeDeleted"));
						Logger2.log( TAG, "seems account has been added!!",context);
					} catch (IllegalArgumentException e) {
						Logger2.log( 
								TAG, "Admin is null / missing email address: Failed to remove email account!!",context);
						e.printStackTrace();
					} catch (SecurityException e) {
						Logger2.log( 
								TAG, "Admin isn't allowed to remove email account or Enterprise service has been deactivated: Failed to remove email account!!",context  );
						e.printStackTrace();
					} catch (Exception e) {
						Logger2.log( TAG, "Failed to remove email account!!",context  );
						e.printStackTrace();
					}
				}
			};
			new Thread(task).start();
			return true;
		} else {
			Logger2.log( 
					TAG, "removing an exchange account is not supported",context);
			return false;
		}
	}

	@Override
	public void setFeature() {
		// The feature key for this sub-feature, the EAS-account add capability.
		feature = EnterpriseSupport.Feature.ADD_EAS_ACCOUNT;
	}
	
	/**
	 * Each entry is formatted as name:type and the entries are joined with "/". For example,
	 * accounts "a@x" of type "t1" and "b" with a null type give "a@x:t1/b:unknown".
	 */
	@Override
	public String getInstalledList() {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();
		
		// With no accounts this returns "" without building a list.
		if(accounts.length < 1)
			return "";
		
		List<String> accountList = new ArrayList<String>();
		for (int i = 0; i < accounts.length; i++) {
			Logger2.debug(TAG,"Account type is:"+accounts[i].type);
			accountList.add(accounts[i].name + ":"+ ((accounts[i].type == null) ? "unknown" : accounts[i].type));
		}
		return TextUtils.join("/", accountList);
	}

}
