/*
 * Moves Wi-Fi networks queued in WifiConfigStore into device-admin Wi-Fi profiles when a broadcast
 * arrives. onReceive stops early when the WifiManager reports any state other than enabled. It
 * disables its own component when the manufacturer string lacks "samsung". It also does nothing
 * when there is no active network. Otherwise it reads every stored row through a cursor, fills one
 * WifiAdminProfile from the row's columns and hands it to the WifiProxyManager taken from
 * KnoxPolicyManager. After all rows are added the store is emptied, and the cursor and store are
 * closed whether or not the read succeeds.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.device.functions.WifiProxyManager;
import com.android.quavarel.storage.WifiConfigStore;
import com.android.quavarel.util.Logger2;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;

/**
 * Receiver that, on a Samsung device with Wi-Fi enabled, adds every Wi-Fi network queued in
 * WifiConfigStore (by Wifi.add while Wi-Fi was off) as a Knox WifiAdminProfile through the proxy
 * manager, then empties and closes the store.
 */
public class WifiStateReceiverSamsung extends BroadcastReceiver
{
	private static final String TAG = WifiStateReceiverSamsung.class.getSimpleName(); 
	/**
	 * Lazily created shared instance returned by getInstance; the public constructor lets other
	 * code create separate instances as well.
	 */
	private static WifiStateReceiverSamsung INSTANCE;
	
	/**
	 * synchronized so that two threads calling at once cannot both see null and each build their
	 * own instance.
	 */
	public static synchronized WifiStateReceiverSamsung getInstance()
	{
		if(INSTANCE==null) INSTANCE = new WifiStateReceiverSamsung();
		return INSTANCE;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		WifiManager wManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// With no WifiManager the state check is skipped and processing continues to the
		// manufacturer test.
		if(wManager!=null)
		{
			if(wManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) 
				return;
		}
		//Not a Samsung device: log a goodbye and disable this receiver
		if(!Build.MANUFACTURER.toLowerCase().contains("samsung"))
		{
			// DONT_KILL_APP below switches the component off without stopping the app process, and
			// the disabled state stays until something enables the component again.
			Logger2.log("Suicide Note: ", "Goodbye, cruel world.... My only regret is being born a samsung receiver. u_u", context);
			Logger2.log("Suicide Note: ", "/t *BANG* x_x", context);
			//Disable it...forever
			context.getPackageManager().setComponentEnabledSetting(new ComponentName(context,WifiStateReceiverSamsung.class),PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			return;
		}
		Logger2.log(TAG,"Hello I have been awakened",context);
		try
		{
			// Any active network passes the check below, not only Wi-Fi; with none, nothing is
			// read and the queued rows stay in the store.
			ConnectivityManager conMan =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conMan.getActiveNetworkInfo();
			if(info!=null)
			{
				Logger2.log(TAG,"We are on wifi",context);
				try
				{
					// One profile object is created before the loop, and each row overwrites its
					// fields before it is passed on.
					@SuppressWarnings("deprecation")
					WifiAdminProfile profile = new WifiAdminProfile();
					WifiProxyManager proxyManager = KnoxPolicyManager.getInstance(context).getWifiProxyManager();
					WifiConfigStore db = WifiConfigStore.getInstance(context);
					Logger2.logDebug(TAG,"Database opened",context);
					Cursor c = db.getAll();
					try
					{
					Logger2.logDebug(TAG,"DATA GOTTEN chou hel gramammar",context);
					// With an empty cursor no profile is added, but the store is still emptied
					// and closed.
					while(c.moveToNext())
					{
						Logger2.logDebug(TAG,"LOOPED"+c.getString(c.getColumnIndex("ssid")),context);
						Logger2.logDebug(TAG,"cursor"+c.toString(),context);
						for(int i = 0; i < c.getColumnNames().length;i++)
						{
							Logger2.logDebug(TAG,"column: "+c.getColumnName(i),context);
						}
						//Get each column
						profile.ssid = c.getString(c.getColumnIndex("ssid"));
						Logger2.logDebug(TAG,"got ssid",context);
						// The stored integer indexes WifiConfiguration.KeyMgmt.strings, so 1 picks
						// the second name in that array; an index outside the array throws
						// ArrayIndexOutOfBoundsException, which the outer catch logs.
						profile.security =  WifiConfiguration.KeyMgmt.strings[c.getInt(c.getColumnIndex("allowed_key_management"))];
						Logger2.logDebug(TAG,"got security",context);
					   	profile.wepKeyId =  c.getInt(c.getColumnIndex("wep_tx_key_index"));
					   	Logger2.logDebug(TAG,"got wepkey",context);
					   	profile.wepKey1 = 	 c.getString(c.getColumnIndex("wep_key_1"));
					   	Logger2.logDebug(TAG,"got wepkeything",context);
						profile.userIdentity =  c.getString(c.getColumnIndex("enterprise_config_identity"));
						profile.psk =   c.getString(c.getColumnIndex("pre_shared_key"));
						profile.clientCertification = c.getString(c.getColumnIndex("enterprise_config_client_certificate"));
						profile.caCertificate = c.getString(c.getColumnIndex("enterprise_configca_certificate"));
						Logger2.logDebug(TAG,"HERE IS THE CURRENT ADMINPROFILE WE ARE ABOUT TO ADD: ",context);
						Logger2.logDebug(TAG,profile.toString(),context);
						// Each row leads to exactly one setWifiProfile call with the profile as
						// just filled.
						proxyManager.setWifiProfile(profile);
						Logger2.logDebug(TAG,"Found new row",context);
					}
					Logger2.logDebug(TAG,"Database destruction imminent",context);
					// Reached only if every row was added. An exception in the loop jumps to the
					// outer handler without emptying the store; the cursor and store are still closed.
					db.clearAll();
					Logger2.logDebug(TAG,"Database rekt",context);
					}
					finally
					{
					c.close();
					db.close();
					}
					Logger2.logDebug(TAG,"Database closed",context);
					
				}
				catch (NoClassDefFoundError e)
				{
					// Reached when a class this block needs cannot be loaded at run time; the
					// receiver then logs and disables itself just as on a non-matching
					// manufacturer.
					Logger2.log("Suicide Note: ", "Goodbye, cruel world.... My only regret is being born a samsung receiver. u_u", context);
					Logger2.log("Suicide Note: ", "/t *BANG* x_x", context);
					//Disable it...forever
					context.getPackageManager().setComponentEnabledSetting(new ComponentName(context,WifiStateReceiverSamsung.class),PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

				}
				
			}

			
		}
		catch(Exception e)
		{
			// Only logged; because clearAll has not run if the exception came from the loop, the
			// next onReceive reads the same rows again.
			Logger2.log("Exception","Cause: "+e.getCause()+", Message: "+e.getMessage(),context);
		}
		 



	}
	
	/**
	 * Public no-argument constructor; instances made here are separate from the one getInstance
	 * keeps.
	 */
	public WifiStateReceiverSamsung(){}
	



}
