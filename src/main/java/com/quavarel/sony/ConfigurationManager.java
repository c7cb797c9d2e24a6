package com.quavarel.sony;

import android.content.ComponentName;
import android.content.Context;

import com.quavarel.sony.utils.SonyManager;
import com.quavarel.sony.utils.configurationmanager.Apn;
import com.quavarel.sony.utils.configurationmanager.Application;
import com.quavarel.sony.utils.configurationmanager.Email;
import com.quavarel.sony.utils.configurationmanager.Exchange;
import com.quavarel.sony.utils.configurationmanager.Vpn;
import com.sonymobile.enterprise.Configuration;

/**
 * The configuration sub-features of the Sony Enterprise API under ./Ext/Sony/Configuration/: Apn,
 * Application, Email, Exchange and Vpn. There is one instance, because the attributes that an Add
 * stages on a sub-feature wait there for the Exec that applies them, which reaches another node.
 */
public class ConfigurationManager extends SonyManager {

	private static ConfigurationManager instance;

	private ConfigurationManager(Context context, ComponentName admin, Configuration sonyConfiguration) {
		addSubFeature(new Apn(admin, sonyConfiguration, context));
		addSubFeature(new Application(admin, sonyConfiguration, context));
		addSubFeature(new Email(admin, sonyConfiguration, context));
		addSubFeature(new Exchange(admin, sonyConfiguration, context));
		addSubFeature(new Vpn(admin, sonyConfiguration, context));
	}

	/**
	 * Throws ClassNotFoundException where the Sony Enterprise API is not on the device.
	 */
	public static synchronized ConfigurationManager getInstance(Context context, ComponentName admin)
			throws ClassNotFoundException {
		if (instance == null) {
			try {
				Context appContext = context.getApplicationContext();
				instance = new ConfigurationManager(appContext, admin, new Configuration(appContext));
			} catch (NoClassDefFoundError e) {
				throw new ClassNotFoundException("Sony Enterprise API", e);
			}
		}
		return instance;
	}

	@Override
	protected void setPathPrefix() {
		// keys are the prefix plus the sub-feature's class name, so the prefix ends with "/"
		Path_Prefix = "./Ext/Sony/Configuration/";
	}
}
