/*
 * Holds the full set of email account settings passed to its constructor and hands them unchanged
 * to Configuration.addEmailAccount. Unlike Email, it does no validation or normalizing of its own
 * and makes the call synchronously on the caller's thread, so the boolean it returns reflects the
 * call itself.
 */
package com.quavarel.sony.utils.configurationmanager;

import android.content.ComponentName;

import com.android.quavarel.util.Logger2;
import com.sonymobile.enterprise.Configuration;

public class EmailManager {
	
	private String TAG=EmailManager.class.getSimpleName();
	
	private ComponentName admin;
	private Configuration sonyConfiguration;
	/**
	 * These null initializers are always overwritten by the constructor, which may itself pass
	 * null for any of them.
	 */
	private String displayName=null;
	private String emailAddress;
	private String password;
	private String serviceType;
	private String inLogin=null;
	private String inServer;
	/**
	 * Ports arrive as ints already, so nothing is parsed here, whereas Email parses them from
	 * string attributes.
	 */
	private int inPort;
	private String inSecurity=null;
	private String outLogin=null;
	private String outServer;
	private int outPort;
	private String outSecurity=null;
	private boolean trustAllCerts;
	private String sMimeCertificateName=null;

	public EmailManager(ComponentName admin,Configuration sonyConfiguration,String displayName, String emailAddress, 
							String password, String serviceType, String inLogin, String inServer, int inPort, 
							String inSecurity, String outLogin, String outServer, int outPort, String outSecurity, boolean trustAllCerts, 
							String sMimeCertificateName)
	{
		
		this.sonyConfiguration=sonyConfiguration;
		
		this.admin=admin;
		this.displayName=displayName;
		this.emailAddress=emailAddress;
		this.password=password;
		this.serviceType=serviceType;
		this.inLogin=inLogin;
		this.inServer=inServer;
		this.inPort=inPort;
		this.inSecurity=inSecurity;
		this.outLogin=outLogin;
		this.outServer=outServer;
		this.outPort=outPort;
		this.outSecurity=outSecurity;
		this.trustAllCerts=trustAllCerts;
		this.sMimeCertificateName=sMimeCertificateName;
	}
	
	
	/**
	 * Returns true when addEmailAccount returns without throwing, and false after logging an
	 * IllegalArgumentException or SecurityException; any other exception reaches the caller.
	 */
	public boolean addEmailAccount()
	{
		try {			
			sonyConfiguration.addEmailAccount(admin, displayName, emailAddress, password, 
												serviceType, inLogin, inServer, inPort, 
												inSecurity, outLogin, outServer, outPort, 
												outSecurity, trustAllCerts,sMimeCertificateName);
			
			return true;
		} catch (IllegalArgumentException e) {
			Logger2.logError(TAG,"Mandatory parameters are wrong and/or missing: Failed to add email account!!");
			e.printStackTrace();
		}
		catch (SecurityException e) {
			Logger2.logError(TAG,"Admin isn't allowed to add email account or Enterprise serve has been deactivated: Failed to add email account!!");			
			e.printStackTrace();
		}
		
		return false;
		
	}

}
