/*
 * Wraps WifiManager as a keyed store of saved Wi-Fi configurations, caching them by networkId in
 * the inherited values map. load() re-reads the saved networks into that map, while add() and
 * delete() change the platform first and then mirror a success into the cache. When Wi-Fi is off
 * on API 18 and later, add() does not touch the platform: it turns the configuration into a
 * WifiConfig row in WifiConfigStore and returns -500. Helpers cover EAP-SIM setup, network
 * suggestions on Android Q and later, signal percentage, configuration copying, and switching the
 * radio on and off.
 */
package com.android.quavarel.device.functions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import com.android.quavarel.R;
import com.android.quavarel.marker.Tag;
import com.android.quavarel.storage.WifiConfig;
import com.android.quavarel.storage.WifiConfigStore;
import com.android.quavarel.device.utils.CrudStore;
import com.android.quavarel.device.utils.Enableable;
import com.android.quavarel.device.utils.RefreshableDataCacher;
import com.android.quavarel.util.CertificateUtils;
import com.android.quavarel.util.Logger2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public class Wifi extends RefreshableDataCacher<Integer, WifiConfiguration> implements CrudStore<Integer, WifiConfiguration>, Enableable, Tag {
	private WifiManager				wifiManager;
	private final String			tag					= "Rica";
	public static final int			OPTION_NONE			= 0;
	public static final int			OPTION_ONE			= 1;
	public static final int			OPTION_TWO			= 2;
	public static final int			OPTION_THREE		= 3;
	public static final int			OPTION_FOUR			= 4;
	/**
	 * Binary name of the nested class that applySimEapConfig looks up by reflection on APIs below
	 * 18.
	 */
	private final String			enterpriseFieldClassName = "android.net.wifi.WifiConfiguration$EnterpriseField";
	public final String				simMethod			= "SIM";
	private final String			simpleName			= Wifi.class.getSimpleName();
	private final int				eapCode				= 0x11;

	/**
	 * Field names compared against WifiConfiguration's public fields in applySimEapConfig; only
	 * the eap match is acted on.
	 */
	private static final String	privateKeyKey		= "private_key";
	private static final String	phase2Key			= "phase2";
	private static final String	passwordKey			= "password";
	private static final String	identityKey			= "identity";
	private static final String	eapKey				= "eap";
	private static final String	clientCertKey		= "client_cert";
	private static final String	caCertKey			= "ca_cert";
	private static final String	anonymousIdentityKey = "anonymous_identity";

	public Wifi(final Context context) {
		super(context);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		refresh();
	}

	public WifiInfo getConnectionInfo() {
		return wifiManager.getConnectionInfo();
	}

	public String getCurrentSsid() {
		final WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? null : info.getSSID();
	}

	/**
	 * Searches the live list from WifiManager rather than the cached values map, so it sees
	 * networks added since the last load; returns null when no id matches.
	 */
	public WifiConfiguration getConfigurationById(final int id) {
		final List<WifiConfiguration> configurations = getConfigurations();
		for (final WifiConfiguration configuration : configurations)
			if (configuration.networkId == id)
				return configuration;

		return null;
	}

	public WifiConfiguration getConfigurationBySsid(final String ssid) {
		final List<WifiConfiguration> configs = getConfigurations();
		int wifiConfigIndex = -1;
		// Every matching entry overwrites the index, so if several configurations share an SSID
		// the later one is returned; no match gives null.
		for (final WifiConfiguration wc : configs)
			if (wc.SSID.equals(ssid))
				wifiConfigIndex = configs.indexOf(wc);

		return wifiConfigIndex > -1 ? configs.get(wifiConfigIndex) : null;
	}

	public List<WifiConfiguration> getConfigurations() {
		return wifiManager.getConfiguredNetworks();
	}


	/**
	 * Only eapMethod "SIM" changes conf; any other value is logged and conf comes back unchanged.
	 * For SIM, the key management, cipher, auth algorithm and protocol sets are widened by bit
	 * index and the network is marked enabled. The EAP method is then stored by reflection below
	 * API 18, or from API 18 on through a new WifiEnterpriseConfig built from eapOption. The same
	 * object is modified and returned.
	 */
	public WifiConfiguration applySimEapConfig(WifiConfiguration conf, String eapMethod, int eapOption) {
		WifiEnterpriseConfig enterpriseConf;
		Field ekf = null;
		if (!eapMethod.equals("") && eapMethod.equals("SIM")) {
			conf.allowedKeyManagement.set(3); // IEEE8021X
			conf.allowedKeyManagement.set(2); // WPA_EAP

			conf.allowedPairwiseCiphers.set(2); // CCMP
			conf.allowedPairwiseCiphers.set(1); // TKIP

			conf.allowedGroupCiphers.set(3); // CCMP
			conf.allowedGroupCiphers.set(2); // TKIP
			conf.allowedGroupCiphers.set(1); // WEP104
			conf.allowedGroupCiphers.set(0); // WEP40

			conf.allowedAuthAlgorithms.set(0); // OPEN
			conf.allowedAuthAlgorithms.set(1); // SHARED

			conf.allowedProtocols.set(1); // RSN
			conf.allowedProtocols.set(0); // WPA
			conf.status = WifiConfiguration.Status.ENABLED;


			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				try {
					// Finds the EnterpriseField nested class and the public field named eap; the
					// other key names match but do nothing.
					Field[] fields = WifiConfiguration.class.getFields();
					Class[] nestedClasses = WifiConfiguration.class.getClasses();
					Class nestedClass = null;
					for (Class nestedClassNameTest : nestedClasses) {
						Logger2.debug(tag, "Class name: " + nestedClassNameTest.getName(), context);
						if (nestedClassNameTest.getName().equals(enterpriseFieldClassName)) {
							nestedClass = nestedClassNameTest;
							break;
						}
					}
					boolean isMethodNull = (nestedClass == null);
					for (Field fieldTest : fields) {
						Logger2.debug(tag, "Field: " + fieldTest.getName(), context);
						if (fieldTest.getName().equals(anonymousIdentityKey)) {
							
						} else if (fieldTest.getName().equals(caCertKey)) {
						
						} else if (fieldTest.getName().equals(clientCertKey)) {
								
						} else if (fieldTest.getName().equals(eapKey)) {
							ekf = fieldTest;
						} else if (fieldTest.getName().equals(identityKey)) {
							
						} else if (fieldTest.getName().equals(passwordKey)) {
							
						} else if (fieldTest.getName().equals(phase2Key)) {
							
						} else if (fieldTest.getName().equals(privateKeyKey)) {
							
						}

					}
					Method method = null;
					if (!isMethodNull) {
						final Method[] mthods = nestedClass.getMethods();
						// The loop does not stop at the first setValue, so the last one returned
						// by getMethods is used.
						for (Method mthodTest : mthods) {
							final String mname = mthodTest.getName();
							if (mname.trim().equals("setValue")) {
								method = mthodTest;
							}
						}
					}

					// With an EnterpriseField class the value goes through its setValue method
					if (!isMethodNull) {
						// If no eap field was found, ekf stays null; the NullPointerException
						// lands in the catch below, and conf keeps only the bitset changes.
						method.invoke(ekf.get(conf), eapMethod);
					} else {
						ekf.set(conf, eapMethod);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// eapOption goes to setEapMethod as given, and the network is also marked hidden,
				// on this path only.
				enterpriseConf = new WifiEnterpriseConfig();
				enterpriseConf.setEapMethod(eapOption);
				conf.enterpriseConfig = enterpriseConf;
				conf.hiddenSSID = true;
			}
		} else {
			Logger2.debug(tag, "Eap Method null or not supported!", context);
		}

		return conf;
	}

	@Override
	public boolean update(final Integer key, final WifiConfiguration value) {
		// The key overrides whatever networkId the value carried, and updateNetwork answers -1 on
		// failure. The cached values map is left as it was.
		value.networkId = key;
		return wifiManager.updateNetwork(value) != -1;
	}

	@Override
	public void enable() {
		// The result of setWifiEnabled is only logged; callers get no indication of failure.
		Logger2.info("Wifi", "Enabling wifi result: " + wifiManager.setWifiEnabled(true), context);
	}

	public int getState() {
		return wifiManager.getWifiState();
	}

	@Override
	public boolean isEnabled() {
		return wifiManager.isWifiEnabled();
	}

	@Override
	public void disable() {
		Logger2.info("Wifi", "Disabling wifi result: " + wifiManager.setWifiEnabled(false), context);
	}

	@Override
	protected void load() {
		Logger2.verbose("WifiPreference", "WIFI: REFRESHED", context);
		reset();
		// Entries are keyed by networkId; a null list from WifiManager adds nothing.
		final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		if (configurations != null) {
			for (final WifiConfiguration configuration : configurations) {
				values.put(configuration.networkId, configuration);
			}
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("TrustedNetworks:").append("\n");
		// Network entries come from the cache, while the enabled flag and SSID are read live, so
		// the two parts may reflect different moments.
		for (final Integer id : values.keySet()) {
			final WifiConfiguration config = values.get(id);
			sb.append(config + "\n");
		}
		sb.append("\n");
		sb.append("isEnabled: " + isEnabled() + "\n");
		sb.append("SSID: " + getCurrentSsid() + "\n");

		return sb.toString();
	}

	@Override
	protected Class<Integer> getKeyClass() {
		return Integer.class;
	}

	/**
	 * Returns fixed status codes rather than the platform's own: 501 below Q, -500 when Wi-Fi is
	 * off (the suggestion is still submitted), and otherwise 200 even if addNetworkSuggestions
	 * reports an error, which is only logged.
	 */
	public Integer addSuggestion(WifiNetworkSuggestion suggestion) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return 501;
		}

		boolean isEnabled = isEnabled();
		if (!isEnabled) {
			// With Wi-Fi off the suggestion is still registered, but -500 is returned
			List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();
			suggestionsList.add(suggestion);

			WifiManager tm;
			// The application context's WifiManager is used here, not the wifiManager field; a
			// null service skips the submission but keeps the return code.
			tm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			if (null != tm) {
				tm.addNetworkSuggestions(suggestionsList);
			}

			return -500;

		}

		List<WifiNetworkSuggestion> myList = Collections.singletonList(suggestion);
		WifiManager tm;
		tm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (null != tm) {
			Logger2.info(";RicaWifiQ", "adding suggestion now", context);
			Logger2.info("RicaWifiQ", "List has: " + myList.get(0).toString(), context);
			int result = tm.addNetworkSuggestions(myList);
			Logger2.info("RicaWifiQ", "Result is: " + result, context);
		}

		return 200;

	}

	@Override
	public Integer add(final WifiConfiguration value) {
		boolean isEnabled = isEnabled();
		// Wi-Fi off on API 18 or later takes the offline path, which never calls addNetwork; below
		// 18 the configuration is always added directly.
		if (!isEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2  ) {
			// Wi-Fi is off: store the configuration in the database instead of adding it
			Logger2.verbose(tag, "It is not enabled", context);
			Intent notifyIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			PendingIntent i = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

			String notification_body = context.getResources().getString(R.string.notif_add_wifi_config_body_part1)
					.replace("%s", value.SSID);
			Logger2.verbose(tag, "Notification Launched, Beginnning database filling", context);
			WifiConfig wifiToAdd = new WifiConfig();
			wifiToAdd.ssid = value.SSID;
			Logger2.verbose(tag, "Sesid: " + wifiToAdd.ssid, context);
			BitSet compareBitSet;
			compareBitSet = new BitSet();
			compareBitSet.set(WifiConfiguration.AuthAlgorithm.SHARED);
			Logger2.verbose(tag, "Comparing: " + value.allowedAuthAlgorithms + " to " + compareBitSet, context);
			// Matching uses BitSet equality, so only an exact single-bit set counts: {SHARED}
			// gives 1, while {OPEN, SHARED} leaves the default.
			if (value.allowedAuthAlgorithms.equals(compareBitSet)) {
				wifiToAdd.allowedAuthAlgorithm = 1;
			}
			// compareBitSet is reused and cleared between checks, so each comparison tests one
			// flag alone.
			compareBitSet.clear();
			Logger2.verbose(tag, "AuthAlgo: " + wifiToAdd.allowedAuthAlgorithm, context);


			compareBitSet.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			Logger2.verbose(tag, "CompareBitSet: " + compareBitSet, context);
			Logger2.verbose(tag, "Comparing: " + value.allowedKeyManagement + " to " + compareBitSet, context);
			// Key management maps WPA_PSK to 1, WPA_EAP to 2 and IEEE8021X to 3; a set such as
			// {WPA_EAP, IEEE8021X} matches none and leaves allowedKeyManagement at its default.
			if (value.allowedKeyManagement.equals(compareBitSet)) {
				wifiToAdd.allowedKeyManagement = 2;
			}
			compareBitSet.clear();

			compareBitSet.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			Logger2.verbose(tag, "CompareBitSet: " + compareBitSet + " / " + compareBitSet.get(0, compareBitSet.length()),
					context);
			Logger2.verbose(tag, "Comparing: " + value.allowedKeyManagement + " to " + compareBitSet, context);
			if (value.allowedKeyManagement.equals(compareBitSet)) {
				wifiToAdd.allowedKeyManagement = 1;
			}

			compareBitSet.clear();
			compareBitSet.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			if (value.allowedKeyManagement.equals(compareBitSet)) {
				wifiToAdd.allowedKeyManagement = 3;
			}
			compareBitSet.clear();
			
			Logger2.verbose(tag, "AllowedKeyM: " + wifiToAdd.allowedKeyManagement, context);

			// Pre-shared key
			wifiToAdd.preSharedKey = !( value.preSharedKey== null) ? value.preSharedKey:"";
			Logger2.verbose(tag, "PSK: " + (wifiToAdd.preSharedKey.isEmpty() ? "" : "***"), context);
		
			// WEP key index and first key
			wifiToAdd.wepTxKeyIndex = value.wepTxKeyIndex;
			Logger2.verbose(tag, "WepKeyInd: " + wifiToAdd.wepTxKeyIndex, context);
			// Only the first of the WEP keys is carried over, along with the transmit index.
			wifiToAdd.wepKey1 = value.wepKeys[0];
			Logger2.verbose(tag, "WepKey1: " + (wifiToAdd.wepKey1 == null ? "null" : "***"), context);

			// Eap method
			wifiToAdd.enterpriseEapMethod = value.enterpriseConfig.getEapMethod();
			Logger2.verbose(tag, "EapMeth: " + wifiToAdd.enterpriseEapMethod, context);
			// Eap identity
			wifiToAdd.enterpriseIdentity = value.enterpriseConfig.getIdentity();
			Logger2.verbose(tag, "Identity: " + wifiToAdd.enterpriseIdentity, context);
			// Password
			wifiToAdd.enterprisePassword = value.enterpriseConfig.getPassword();
			Logger2.verbose(tag, "Password: " + (wifiToAdd.enterprisePassword == null ? "null" : "***"), context);
			// CA Certificate (base64 encoded)
			try {
				// Both certificates are stored as base64 of their encoded form, or as an empty
				// string when absent; an encoding error is printed and leaves that field unset,
				// while the insert still goes ahead.
				if (value.enterpriseConfig.getCaCertificate() != null) {
					wifiToAdd.enterpriseCaCertificate = CertificateUtils
							.encodeBase64(value.enterpriseConfig.getCaCertificate().getEncoded());
				} else {
					wifiToAdd.enterpriseCaCertificate = "";
				}
				Logger2.verbose(tag, "CaCert: " + wifiToAdd.enterpriseCaCertificate, context);

			} catch (CertificateEncodingException e) {
				e.printStackTrace();
			}
			// Private Key
			Logger2.verbose(tag, "PKString: " + (wifiToAdd.enterprisePrivateKey == null ? "null" : "***"), context);
			Logger2.verbose(tag, "PKAlgorithm: " + wifiToAdd.enterprisePrivateKeyAlgorithm, context);
			// Client Certificate (base64 encoded)
			try {
				if (value.enterpriseConfig.getClientCertificate() != null) {
					wifiToAdd.enterpriseClientCertificate = CertificateUtils
							.encodeBase64(value.enterpriseConfig.getClientCertificate().getEncoded());
				} else {
					wifiToAdd.enterpriseClientCertificate = "";
				}
				Logger2.verbose(tag, "clientCert: " + wifiToAdd.enterpriseClientCertificate, context);

			} catch (CertificateEncodingException e) {
				e.printStackTrace();
			}
			WifiConfigStore wifiConfigStore;
			Logger2.verbose(tag, "Opening DB", context);
			// The store is opened, written once and closed within this call, so no handle outlives
			// the method.
			wifiConfigStore = WifiConfigStore.getInstance(context);
			Logger2.verbose(tag, "Adding config", context);
			wifiConfigStore.insert(wifiToAdd);
			Logger2.verbose(tag, "Added config", context);
			// Now close it
			wifiConfigStore.close();
			Logger2.verbose(tag, "Closed DB", context);

			// Return a result
			return -500;
		}

		// Online path: the platform assigns the id, and -1 becomes a null return with nothing
		// cached.
		final int key = wifiManager.addNetwork(value);
		if (key == -1) {
			return null;
		}

		value.networkId = key;
		// Only once a valid id exists is the value's networkId set and the entry cached under that
		// id.
		values.put(key, value);

		// enables it without disabling the other networks
		wifiManager.enableNetwork(key, false);
		// saveConfiguration persists the added network after it has been enabled.
		wifiManager.saveConfiguration();

		return key;
	}

	public int getSignalPercent() {
		// calculateSignalLevel with 45 levels gives 0 to 44, which is scaled by 100/45: level 22
		// gives 48.9, rounded to 49, and the top level 44 gives 98, so 100 is never reached.
		return Math.round(100.0f * WifiManager.calculateSignalLevel(getConnectionInfo().getRssi(), 45) / 45.0f);
	}

	public WifiConfiguration copyConfiguration(WifiConfiguration from) {
		// The bitsets are cloned so the copy can change them independently, but wepKeys shares the
		// same array and enterpriseConfig is not copied at all.
		WifiConfiguration newConfig = new WifiConfiguration();
		newConfig.allowedAuthAlgorithms = (BitSet) from.allowedAuthAlgorithms.clone();
		newConfig.allowedGroupCiphers = (BitSet) from.allowedGroupCiphers.clone();
		newConfig.allowedKeyManagement = (BitSet) from.allowedKeyManagement.clone();
		newConfig.allowedPairwiseCiphers = (BitSet) from.allowedPairwiseCiphers.clone();
		newConfig.allowedProtocols = (BitSet) from.allowedProtocols.clone();

		newConfig.BSSID = from.BSSID;
		newConfig.hiddenSSID = from.hiddenSSID;
		newConfig.networkId = from.networkId;
		newConfig.preSharedKey = from.preSharedKey;
		newConfig.priority = from.priority;
		newConfig.SSID = from.SSID;
		newConfig.status = from.status;

		newConfig.wepKeys = from.wepKeys;
		newConfig.wepTxKeyIndex = from.wepTxKeyIndex;

		newConfig.status = from.status;

		return newConfig;
	}

	/**
	 * Removes a configuration by id and, if that succeeds, drops it from the
	 * cached values.
	 */
	@Override
	public boolean delete(final Integer key) {
		final boolean result = wifiManager.removeNetwork(key);
		if (result)
			values.remove(key);
		return result;
	}

}
