/*
 * Adds and removes email accounts through the Sony enterprise Configuration API, taking every
 * parameter from the inherited attributes map. add() checks feature support and three required
 * attributes, rewrites serviceType and the security values in the map itself, then runs
 * addEmailAccount on a new thread. remove() runs removeEmailAccount on a new thread in the same
 * way. Both return true as soon as the thread starts, so their results appear only in the log.
 * getInstalledList() reports device accounts from AccountManager.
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

public class Email extends ConfigurationSubFeature {

	private String TAG=Email.class.getSimpleName();


	/**
	 * Runnable with a didSucceed flag for the background add and remove work; its own run() does
	 * nothing, so add() and remove() override it in anonymous subclasses that set the flag when
	 * the API call returns normally.
	 */
	private class SharedVariableinRunnable implements Runnable{
        boolean didSucceed=false;

        SharedVariableinRunnable(){
        }

		public boolean didSucceed() {
			return didSucceed;
		}
		@Override
		public void run() {
			
		}
		
	}

    public Email(ComponentName admin,
                 Configuration sonyConfiguration, Context context) {
        super(admin,sonyConfiguration,context);    	        
    }
    
    
    @Override
    public void setFeature()
    {
    	this.feature=EnterpriseSupport.Feature.ADD_REMOVE_EMAIL_ACCOUNT;
    }

	/**
	 * Returns false only when the feature is unsupported or inPort, outPort or serviceType is
	 * missing; otherwise it starts the background call and returns true.
	 */
	@Override
	public boolean add() {

        Logger2.info(TAG, "addAccount() started...", context);
        if(!isFeatureSupported())
        {
            Logger2.error(TAG,"adding an email account is not supported",context);
            return false;
        }
		        
		
		// Only these three attributes are required; any other field, such as emailAddress or
		// inServer, may be absent and is passed to addEmailAccount as null.
		if((attributes.get("inPort")==null) || (attributes.get("outPort")==null) || (attributes.get("serviceType")==null))
		{
			Logger2.error(TAG,"inPort/outPort/serviceType is null!!",context);	
			return false;
		}
		
		//normalize some parameters:
		if(attributes.get("serviceType").equalsIgnoreCase("imap"))
		{
		  	  // Normalizing rewrites attributes in place: "IMAP" becomes "imap", and any other
		  	  // value, for example "exchange", becomes "pop3".
		  	  attributes.put("serviceType", "imap");
		}
		else
		{
			attributes.put("serviceType", "pop3");
		}
		// A security value becomes "SSL" for any letter case of "ssl" and "TLS" for anything else,
		// so "starttls" becomes "TLS"; an absent value stays absent and reaches the API as null.
		String securityType=attributes.get("inSecurity");
		if(securityType!=null)
		{
		if(securityType.equalsIgnoreCase("ssl"))
		{
			attributes.put("inSecurity", "SSL");
		}
		else
		{
			attributes.put("inSecurity", "TLS");
		}
		}
		securityType=attributes.get("outSecurity");
		if(securityType!=null)
		{
			if(securityType.equalsIgnoreCase("ssl"))
			{
				attributes.put("outSecurity", "SSL");
			}
			else
			{
				attributes.put("outSecurity", "TLS");
			}
		}

		// Logs only the key names, not the values.
		printAttributes();

		SharedVariableinRunnable o = new SharedVariableinRunnable(){

			@Override
			public void run() {
					
				try {

					// A non-numeric port makes parseInt throw NumberFormatException, a subclass of
					// IllegalArgumentException, so the first catch handles it. trustAllCerts is
					// parsed as Exchange does.
					sonyConfiguration.addEmailAccount(admin, attributes.get("displayName"), attributes.get("emailAddress"), attributes.get("password"), 
												attributes.get("serviceType"), attributes.get("inLogin"), attributes.get("inServer"), Integer.parseInt(attributes.get("inPort")), 
												attributes.get("inSecurity"), attributes.get("outLogin"), attributes.get("outServer"), Integer.parseInt(attributes.get("outPort")), 
												attributes.get("outSecurity"), Boolean.parseBoolean(attributes.get("trustAllCerts")), attributes.get("sMimeCertificateName"));

					Logger2.error(TAG,"seems account has been added!!",context);	

                    didSucceed=true;
				} catch (IllegalArgumentException e) {

					Logger2.error(TAG,"Mandatory parameters are wrong and/or missing: Failed to add email account!!",context);	
					e.printStackTrace();
				}
				catch (SecurityException e) {
					Logger2.error(TAG,"Admin isn't allowed to add email account or Enterprise serve has been deactivated: Failed to add email account!!",context);	
					e.printStackTrace();
				}
				
				catch(Exception e) {
					Logger2.error(TAG,"Exception!!",context);	
					e.printStackTrace();
				}

			}
		};
		// The account is added asynchronously, so the true returned below does not show whether
		// addEmailAccount succeeded.
		Thread myThread = new Thread(o);
		myThread.start();	
    	
		
		return true;
	}

	/**
	 * Removes the account identified by idObjectToBeDeleted on a new thread and returns true once
	 * that thread starts; a missing identifier is passed to removeEmailAccount as null.
	 */
	@Override
	public boolean remove() {
		
		Logger2.info(TAG, "removeAccount() started...", context);
		
        if(!isFeatureSupported())
        {
            Logger2.error(TAG,"removing an email account is not supported",context);
            return false;
        }

		printAttributes();
		Logger2.error(TAG,"account to be removed is:"+attributes.get("idObjectToBeDeleted") ,context);

		SharedVariableinRunnable o = new SharedVariableinRunnable(){

			@Override
			public void run() {
					
				try {
                    sonyConfiguration.removeEmailAccount(admin, attributes.get("idObjectToBeDeleted"));
					Logger2.error(TAG,"seems account has been added!!",context);
                    didSucceed = true;

                } catch (IllegalArgumentException e) {

					Logger2.error(TAG,"Admin is null / missing email address: Failed to remove email account!!",context);
					e.printStackTrace();
				}
				catch (SecurityException e) {
					Logger2.error(TAG,"Admin isn't allowed to remove email account or Enterprise service has been deactivated: Failed to remove email account!!",context);
					e.printStackTrace();
				}

				catch(Exception e) {
					Logger2.error(TAG,"Failed to remove email account!!",context);
					e.printStackTrace();
				}
				
			}
		};
		Thread myThread = new Thread(o);
		myThread.start();	

		return true;
	}

    @Override
    public String get(String configuration, String listType)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not supported");
    }


	@Override
	public String getInstalledList() {
        AccountManager mgr = AccountManager.get(context);
        Account[] accts = mgr.getAccounts();
        if(accts.length < 1) {
            String empty="";
            return empty;

        }

        List<String> accountList = new ArrayList<String>();
        for(int i=0; i<accts.length; i++) {
            Logger2.info(TAG,"Account type is:"+accts[i].type,context);
            String accountInfo = accts[i].name + ":" +
                    (accts[i].type != null ? accts[i].type : "unknown");
            accountList.add(accountInfo);
        }
        return TextUtils.join("/", accountList);

	}
    


}
