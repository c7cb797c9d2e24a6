/*
 * Serves the NAPDef branch of an OMA DM management tree by mapping its leaves onto the
 * AP.apnSettings carrier values and the AP.wifiConfiguration Wi-Fi profile. Each URI is split on
 * "/" and dispatched by segment position. Segment 3 must be NAPDef, segment 5 picks the leaf or
 * interior node, and segments 7 and 9 pick deeper children. GetNode reads those objects into
 * OmaTreeItem values, while AddNode and ReplaceNode write into them and answer with numeric status
 * codes. An EAP password written earlier is kept in a field so that a later client-certificate
 * write can use it, until ClearCache forgets it.
 */
package com.welrerel.omadm.omatree.nodes;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Telephony.Carriers;
import android.util.Base64;
import android.util.Pair;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.protocol.util.MobitUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class APNAPDef extends OmaTreeNode 
{
	private static final String TAG = APNAPDef.class.getSimpleName();
	/**
	 * Values of the SecurityMode leaf. GetNode returns one of the first four, and writes match
	 * incoming data against them by prefix.
	 */
	private static final String SECURITY_MODE_NONE = "allow unsecure";
	private static final String SECURITY_MODE_WEP = "WEP";
	private static final String SECURITY_MODE_WPA = "WPA";
	private static final String SECURITY_MODE_WPA_EAP = "WPA_EAP";
	private static final String SECURITY_MODE_IEEE8021X = "IEEE8021X";
	/**
	 * Values of the Bearer/BearerL leaf. GetNode reports WLAN whenever AP.wifiConfiguration is
	 * set, and AddNode uses them to decide which of the two connection objects to drop.
	 */
	private static final String BEARER_GPRS = "GSM-GPRS";
	private static final String BEARER_WLAN = "WLAN";

	/**
	 * EAP password from the last AddNode on EAP/Password, kept across calls so that a later
	 * UserCert write can open its PKCS#12 data with it. ClearCache resets it to null, and UserCert
	 * then falls back to an empty password.
	 */
	private static String password;
	
	public APNAPDef(Context context, OmaTreeEngine engine) {
		super(context, engine);
	}

	/**
	 * Returns the item for a URI, or null when no branch matches. Interior nodes come back with
	 * format node and a slash-separated child list, and leaves with format chr or str and their
	 * current value. For p0/p1/p2/NAPDef/1/Name the split gives seven segments, so segment 5 is
	 * Name. A four-segment URI yields the single child 1.
	 */
	@Override
	public OmaTreeItem GetNode(String LocURI) {
		String[] pathComponents = LocURI.split("/");

		if (pathComponents.length == 4) {
			return new OmaTreeItem(LocURI, "node", null, "1");
		}
		if (pathComponents[3].equals("NAPDef")) {
			if (pathComponents.length == 5) {
				return new OmaTreeItem(LocURI, "node", null, "Name/NAPID/NAPAddr/NAPAddrTy/DefGW/Bearer/NAPAuthInf/WLAN");
			}
			if (pathComponents[5].equals("Name")) {
				// When a Wi-Fi profile is present, its unquoted SSID replaces the APN name, so
				// Wi-Fi wins if both objects exist.
				String name = AP.apnSettings == null ? null : AP.apnSettings.getValue(Carriers.NAME);
				if (AP.wifiConfiguration != null) {
					name = MobitUtils.unquote(AP.wifiConfiguration.SSID);
				}
				return new OmaTreeItem(LocURI, "chr", null, name);
			}
			if (pathComponents[5].equals("NAPID")) {
				// The prefix tells the two sources apart: an APN row with _ID 42 gives g_42, and a
				// Wi-Fi network with networkId 3 gives w_3. The Wi-Fi value overrides when both
				// are set.
				String id = AP.apnSettings == null ? null : "g_"+AP.apnSettings.getValue(Carriers._ID);
				if (AP.wifiConfiguration != null) {
					id = "w_"+AP.wifiConfiguration.networkId;
				}
				return new OmaTreeItem(LocURI, "chr", null, id);
			}
			if (pathComponents[5].equals("NAPAddr")) {
				String apn = AP.apnSettings == null ? null : AP.apnSettings.getValue(Carriers.APN);
				return new OmaTreeItem(LocURI, "chr", null, apn);
			}
			if (pathComponents[5].equals("NAPType")) {
				String type = AP.apnSettings == null ? null : AP.apnSettings.getValue(Carriers.TYPE);
				return new OmaTreeItem(LocURI, "chr", null, type != null ? type : "");
			}
			if (pathComponents[5].equals("NAPAddrTy")) {
				// Address type of the network address stored in NAPAddr
				String type = AP.wifiConfiguration == null ? "APN" : null;
				return new OmaTreeItem(LocURI, "chr", null, type);
			}
			if (pathComponents[5].equals("DefGW")) {
				// The gateway, Direction and NetworkMode values are constants and are not read
				// from either object.
				String gateway = "0.0.0.0";
				return new OmaTreeItem(LocURI, "chr", null, gateway);
			}
			if (pathComponents[5].equals("Bearer")) {
				// Bearer, NAPAuthInf and WLAN share one shape: six segments name the instance node
				// 1, seven list its leaves, and segment 7 picks the leaf.
				if (pathComponents.length == 6) {
					return new OmaTreeItem(LocURI, "node", null, "1");
				}
				if (pathComponents.length == 7) {
					return new OmaTreeItem(LocURI, "node", null, "Direction/BearerL");
				}
				if (pathComponents[7].equals("Direction")) {
					String direction = "Outgoing";
					return new OmaTreeItem(LocURI, "chr", null, direction);
				}
				if (pathComponents[7].equals("BearerL")) {
					String bearer =  AP.wifiConfiguration == null ? BEARER_GPRS : BEARER_WLAN;
					return new OmaTreeItem(LocURI, "chr", null, bearer);
				}
			}
			if (pathComponents[5].equals("NAPAuthInf")) {
				if (pathComponents.length == 6) {
					return new OmaTreeItem(LocURI, "node", null, "1");
				}
				if (pathComponents.length == 7) {
					return new OmaTreeItem(LocURI, "node", null, "AuthName/AuthSecr");
				}
				if (pathComponents[7].equals("AuthName")) {
					String name = AP.apnSettings == null ? null : AP.apnSettings.getValue(Carriers.USER);
					return new OmaTreeItem(LocURI, "chr", null, name);
				}
				if (pathComponents[7].equals("AuthSecr")) {
					String secret = AP.apnSettings == null ? null : AP.apnSettings.getValue(Carriers.PASSWORD);
					return new OmaTreeItem(LocURI, "chr", null, secret);
				}
			}
			if (pathComponents[5].equals("WLAN")) {
				if (pathComponents.length == 6) {
					return new OmaTreeItem(LocURI, "node", null, "1");
				}
				if (pathComponents.length == 7) {
					return new OmaTreeItem(LocURI, "node", null, "SSID/NetworkMode/SecurityMode/UseWPAPSK/WPAPreSharedKey/WEPKey");
				}
				if (pathComponents[7].equals("SSID")) {
					String ssid = AP.wifiConfiguration == null ? null : MobitUtils.unquote(AP.wifiConfiguration.SSID);
					return new OmaTreeItem(LocURI, "chr", null, ssid);
				}
				if (pathComponents[7].equals("NetworkMode")) {
					String networkMode = "Infrastructure";
					return new OmaTreeItem(LocURI, "chr", null, networkMode);
				}
				if (pathComponents[7].equals("SecurityMode")) {
					// Checks run in a fixed order. SHARED auth means WEP even if key-management
					// bits are also set, then WPA_PSK is tested, then WPA_EAP. A profile matching
					// none of them, or no profile at all, is reported as allow unsecure.
					String securityMode = SECURITY_MODE_NONE;
					if (AP.wifiConfiguration != null) {
						if (AP.wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
							securityMode = SECURITY_MODE_WEP;
						} else if (AP.wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
							securityMode = SECURITY_MODE_WPA;
						} else if (AP.wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
							securityMode = SECURITY_MODE_WPA_EAP;
						} 
					}
					return new OmaTreeItem(LocURI, "chr", null, securityMode);
				}
				if (pathComponents[7].equals("UseWPAPSK")) {
					String useWpaPsk = null;
					return new OmaTreeItem(LocURI, "chr", null, useWpaPsk);
				}
				if (pathComponents[7].equals("WPAPreSharedKey")) {
					String key = AP.wifiConfiguration == null ? null : AP.wifiConfiguration.preSharedKey;
					return new OmaTreeItem(LocURI, "chr", null, key);
				}
				if (pathComponents[7].equals("WEPKeyIndex")) {
					// Integers and booleans become text by string concatenation, e.g.
					// wepTxKeyIndex 1 gives "1" and hiddenSSID true gives "true".
					String keyIndex = AP.wifiConfiguration == null ? null : ""+AP.wifiConfiguration.wepTxKeyIndex;
					return new OmaTreeItem(LocURI, "chr", null, keyIndex);
				}
				if (pathComponents[7].equals("Hidden")) {
					String isHidden = AP.wifiConfiguration == null ? null : ""+AP.wifiConfiguration.hiddenSSID;
					return new OmaTreeItem(LocURI, "chr", null, isHidden);
				}
				if (pathComponents[7].equals("WEPKey")) {
					if (pathComponents.length == 8) {
						return new OmaTreeItem(LocURI, "node", null, "1");
					}
					if (pathComponents.length == 9) {
						return new OmaTreeItem(LocURI, "node", null, "Data");
					}
					if (pathComponents[9].equals("Data")) {						
						// Only key slot 0 is exposed. It is read back through unprocessWepKey, the
						// counterpart of the processWepKey used when writing.
						String data = AP.wifiConfiguration != null && AP.wifiConfiguration.wepKeys != null && AP.wifiConfiguration.wepKeys.length >= 1 ? AP.wifiConfiguration.wepKeys[0] : null;
						if (data != null) {
							data = MobitUtils.unprocessWepKey(AP.wifiConfiguration.wepKeys[0]);
						}
						return new OmaTreeItem(LocURI, "chr", null, data);
					}
				}
				if (pathComponents[7].equals("EAP")) {
					if (pathComponents.length == 8) {
						return new OmaTreeItem(LocURI, "node", null, "1");
					}
					if (pathComponents.length == 9) {
						return new OmaTreeItem(LocURI, "node", null, "Type/Identity/Password");
					}

					if (pathComponents[9].equals("Type")) {
						String data = "";
						// enterpriseConfig exists only from API 18 (JELLY_BEAN_MR2), so older
						// devices and missing profiles yield an empty str value.
						if (AP.wifiConfiguration != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							if (AP.wifiConfiguration.enterpriseConfig != null) {
								data = "" + AP.wifiConfiguration.enterpriseConfig.getEapMethod();
							}
						}
						return new OmaTreeItem(LocURI, "str", null, data);
					}
					if (pathComponents[9].equals("Identity")) {
						String identity = "";
						if (AP.wifiConfiguration != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							if (AP.wifiConfiguration.enterpriseConfig != null) {
								identity = "" + AP.wifiConfiguration.enterpriseConfig.getIdentity();
							}
						}
						return new OmaTreeItem(LocURI, "str", null, identity);
					}
					if (pathComponents[9].equals("Password")) {
						String password = "";
						if (AP.wifiConfiguration != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							if (AP.wifiConfiguration.enterpriseConfig != null) {
								password = "" + AP.wifiConfiguration.enterpriseConfig.getPassword();
							}
						}
						return new OmaTreeItem(LocURI, "str", null, password);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Writes one leaf from newitem.Data into the shared objects and returns a status. The result
	 * is 200 in most cases, including unknown paths and leaves whose target object is null, and
	 * 504 when a certificate cannot be parsed. Interior-node paths are accepted without any
	 * change. Apart from the EAP Hack branch, this method only stages values on AP.apnSettings and
	 * AP.wifiConfiguration.
	 */
	@Override
	public int AddNode(OmaTreeItem newitem) {
		String[] pathComponents = newitem.LocURI.split("/");

		if (pathComponents.length == 4) {
			return 200;
		}
		if (pathComponents[3].equals("NAPDef")) {
			if (pathComponents.length == 5) {
				return 200;
			}
			if (pathComponents[5].equals("Name")) {
				if (AP.apnSettings != null) {
					AP.apnSettings.putString(Carriers.NAME, newitem.Data);
				}
				return 200;
			}
			if (pathComponents[5].equals("NAPID")) {
				return 200;
			}
			if (pathComponents[5].equals("NAPAddr")) {
				if (AP.apnSettings != null) {
					AP.apnSettings.putString(Carriers.APN, newitem.Data);
				}
				return 200;
			}
			if (pathComponents[5].equals("NAPType")) {
				if (AP.apnSettings != null) {
					AP.apnSettings.putString(Carriers.TYPE, newitem.Data);
				}
				return 200;
			}
			if (pathComponents[5].equals("NAPAddrTy")) {
				return 200;
			}
			if (pathComponents[5].equals("DefGW")) {
				return 200;
			}
			if (pathComponents[5].equals("Bearer")) {
				if (pathComponents.length == 6) {
					return 200;
				}
				if (pathComponents.length == 7) {
					return 200;
				}
				if (pathComponents[7].equals("Direction")) {
					return 200;
				}
				if (pathComponents[7].equals("BearerL")) {
					// Keeps only the object that matches the bearer. GSM-GPRS drops the Wi-Fi
					// profile, WLAN drops the APN settings, and any other value drops both. Later
					// Name, SSID and similar writes for a dropped object are then skipped by their
					// null checks.
					if (!newitem.Data.equals(BEARER_GPRS)) {
						AP.apnSettings = null; 
					}
					if (!newitem.Data.equals(BEARER_WLAN)) {
						AP.wifiConfiguration = null;
					}
					return 200;
				}
			}
			if (pathComponents[5].equals("NAPAuthInf")) {
				if (pathComponents.length == 6) {
					return 200;
				}
				if (pathComponents.length == 7) {
					return 200;
				}
				if (pathComponents[7].equals("AuthName")) {
					if (AP.apnSettings != null) {
						AP.apnSettings.putString(Carriers.USER, newitem.Data);
					}
					return 200;
				}
				if (pathComponents[7].equals("AuthSecr")) {
					if (AP.apnSettings != null) {
						AP.apnSettings.putString(Carriers.PASSWORD, newitem.Data);
					}
					return 200;
				}
			}
			if (pathComponents[5].equals("WLAN")) {
				if (pathComponents.length == 6) {
					return 200;
				}
				if (pathComponents.length == 7) {
					return 200;
				}
				if (pathComponents[7].equals("SSID")) {
					if (AP.wifiConfiguration != null) {
						AP.wifiConfiguration.SSID = MobitUtils.quote(newitem.Data);
					}
					return 200;
				}
				if (pathComponents[7].equals("WPAVersion")) {
					// Stored whichever bearer is kept. Non-numeric data makes parseInt throw
					// NumberFormatException out of this method.
					AP.WPAVersion = Integer.parseInt(newitem.Data);
					return 200;
				}
				if (pathComponents[7].equals("NetworkMode")) {
					return 200;
				}
				if (pathComponents[7].equals("SecurityMode")) {
					if (AP.wifiConfiguration != null) {
						// Prefix matching needs WPA_EAP tested before WPA, because "WPA_EAP..."
						// also starts with "WPA". WEP sets SHARED auth with key management NONE,
						// and allow unsecure or any unknown value also lands on NONE. The bit is
						// added to any bits already set, whereas ReplaceNode clears them first.
						int securityMode = WifiConfiguration.KeyMgmt.NONE;
						if (newitem.Data.startsWith(SECURITY_MODE_WEP)) {
							AP.wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
							securityMode = WifiConfiguration.KeyMgmt.NONE;
						} else if (newitem.Data.startsWith(SECURITY_MODE_WPA_EAP)) {
							securityMode = WifiConfiguration.KeyMgmt.WPA_EAP;
						} else if (newitem.Data.startsWith(SECURITY_MODE_WPA)) {
							securityMode = WifiConfiguration.KeyMgmt.WPA_PSK;
						} else if (newitem.Data.startsWith(SECURITY_MODE_IEEE8021X)) {
							securityMode = WifiConfiguration.KeyMgmt.IEEE8021X;
						}
						AP.wifiConfiguration.allowedKeyManagement.set(securityMode);
					}
					return 200;
				}
				if (pathComponents[7].equals("UseWPAPSK")) {
					return 200;
				}
				if (pathComponents[7].equals("WPAPreSharedKey")) {
					if (AP.wifiConfiguration != null) {
						AP.wifiConfiguration.preSharedKey = MobitUtils.quote(newitem.Data);
					}
					return 200;
				}
				if (pathComponents[7].equals("WEPKeyIndex")) {
					if (AP.wifiConfiguration != null) {
						// Non-numeric data throws NumberFormatException from parseInt.
						AP.wifiConfiguration.wepTxKeyIndex = Integer.parseInt(newitem.Data);
					}
					return 200;
				}
				if (pathComponents[7].equals("Hidden")) {
					if (AP.wifiConfiguration != null) {
						// Only the value 1 marks the SSID hidden; 0 or any other integer clears
						// it, and non-numeric data throws NumberFormatException.
						AP.wifiConfiguration.hiddenSSID = Integer.parseInt(newitem.Data) == 1;
					}
					return 200;
				}
				if (pathComponents[7].equals("WEPKey")) {
					if (pathComponents.length == 8) {
						return 200;
					}
					if (pathComponents.length == 9) {
						return 200;
					}
					if (pathComponents[9].equals("Data")) {						
						if (AP.wifiConfiguration != null) {
							// Overwrites key slot 0 in place with the text as converted by
							// processWepKey.
							AP.wifiConfiguration.wepKeys[0] = MobitUtils.processWepKey(newitem.Data);
						}
						return 200;
					}
				}
				if (pathComponents[7].equals("EAP")) {
					if (pathComponents.length == 8) {
						return 200;
					}
					if (pathComponents.length == 9) {
						return 200;
					}
					if (pathComponents[9].equals("Type")) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							// Unlike the earlier leaves, these EAP writes have no null check on
							// AP.wifiConfiguration, so they need the Wi-Fi profile to exist.
							// enterpriseConfig itself needs API 18.
							AP.wifiConfiguration.enterpriseConfig.setEapMethod(Integer.parseInt(newitem.Data));
						}
						return 200;
					}
					if (pathComponents[9].equals("Identity")) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							AP.wifiConfiguration.enterpriseConfig.setIdentity(newitem.Data);
						}
						return 200;
					}
					if (pathComponents[9].equals("Password")) {
						// Stored before the empty check so that a later UserCert write can open
						// its PKCS#12 data with it. An empty value is kept but is not applied to
						// the profile.
						password = newitem.Data;
						if (!password.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							AP.wifiConfiguration.enterpriseConfig.setPassword(password);
						}
						return 200;
					}
					if (pathComponents[9].equals("CaCert")) {
						// Only URIs with exactly twelve segments act. For example,
						// .../EAP/CaCert/c1/Data splits so that segment 11 is Name or Data. Name
						// is accepted and ignored, Data carries the certificate, and other depths
						// fall through to 200.
						if (pathComponents.length == 12) {
							if (pathComponents[11].equals("Name")) {
								return 200;
							}
							if (pathComponents[11].equals("Data")) {								
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
									// Flag 0 is Base64.DEFAULT. The decoded bytes must form one
									// X.509 certificate; otherwise the write answers 504 and no CA
									// is set on the profile.
									byte[] caData = Base64.decode(newitem.Data, 0);

									X509Certificate caCert = null;
									Logger2.d(TAG, "Processing CA", context);
									caCert = processCaCertificate(caData);
									if (caCert == null) {
										return 504;
									}
									AP.wifiConfiguration.enterpriseConfig.setCaCertificate(caCert);
								}
							}
						}
						return 200;
					}
					if (pathComponents[9].equals("UserCert")) {
						if (pathComponents.length == 12) {
							if (pathComponents[11].equals("Name")) {
								return 200;
							}
							if (pathComponents[11].equals("Data")) {								
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
									byte[] caData = Base64.decode(newitem.Data, 0);

									X509Certificate userCert = null;
									PrivateKey userKey = null;
									Logger2.d(TAG, "Processing User Cert", context);
									// The decoded bytes are opened as PKCS#12 with the password
									// from an earlier EAP/Password write, or with an empty
									// password if none was stored. The write answers 504 when no
									// key entry yields both a certificate and a key.
									Pair<X509Certificate, PrivateKey> keypair = processClientCertificate(caData, password == null ? "" : password);
									if (keypair == null) {
										return 504;
									}
									userCert = keypair.first;
									userKey = keypair.second;
									AP.wifiConfiguration.enterpriseConfig.setClientKeyEntry(userKey, userCert);
								}
							}
						}
						return 200;
					}
					if (pathComponents[9].equals("Hack")) {
						if (AP.wifiConfiguration != null) {
							// Registers a separate temporary EAP network with the current SSID and
							// EAP method 2. This branch has no return of its own and ends in the
							// 200 at the end of the WLAN block.
							createTempEapConfiguration(context, AP.wifiConfiguration.SSID, 2); 
						}
					}
				}
				return 200;
			}
		}
		return 200;
	}

	/**
	 * Builds a fresh profile with WPA_EAP and IEEE8021X key management, adds it through
	 * WifiManager, saves the configuration list, and enables the new network without disabling the
	 * others. The SSID is used exactly as passed. If addNetwork fails it returns -1 and
	 * enableNetwork then reports false; both results are only logged, and the built object is
	 * returned either way.
	 */
	private static WifiConfiguration createTempEapConfiguration(Context context, String hexSsid, int eapMethod) {
		WifiConfiguration tempConfig = new WifiConfiguration();  
		tempConfig.SSID = hexSsid;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			tempConfig.enterpriseConfig.setEapMethod(eapMethod);
		}
		tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int netId = wifiManager.addNetwork(tempConfig);
		wifiManager.saveConfiguration();
		
		Logger2.d(TAG, "Created Temporary Configuration with ID: "+netId, context);
    	boolean isOk = wifiManager.enableNetwork(netId, false);
    	Logger2.d(TAG, "Enabling Temporary Network: "+isOk, context);
		return tempConfig;
	}
	
	/**
	 * Parses the bytes as one X.509 certificate with the standard CertificateFactory. A
	 * CertificateException is printed and turned into null, which AddNode maps to 504.
	 */
	private X509Certificate processCaCertificate(byte[] data) {
		X509Certificate cert = null;

		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) factory.generateCertificate(stream);
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		}
		return cert;
	}

	/**
	 * Opens the bytes as a PKCS#12 key store with the given password and uses the same password to
	 * recover the private key. Aliases that are not key entries are skipped, and each key entry
	 * overwrites the previous pair, so with several key entries the last one enumerated wins. Null
	 * is returned when no entry yields both a certificate and a key, or when loading or key
	 * recovery throws.
	 */
	private Pair<X509Certificate, PrivateKey> processClientCertificate(byte[] data, String password) {
		X509Certificate cert = null;
		PrivateKey key = null;
		KeyStore keyStore = null;

		try {
			keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(new BufferedInputStream(new ByteArrayInputStream(data)), password.toCharArray());

			for (Enumeration<String> enums = keyStore.aliases(); enums.hasMoreElements();) {
				String alias = enums.nextElement();
				if (!keyStore.isKeyEntry(alias)) {
					continue;
				}
				Logger2.d(TAG, "Processing alias", context);
				cert = (X509Certificate) keyStore.getCertificate(alias);
				Logger2.d(TAG, "Obtained user cert", context);

				key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
				Logger2.d(TAG, "Found Key", context);
			}

			if (cert == null || key == null) {
				return null;
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			return null;
		}
		Pair<X509Certificate, PrivateKey> tuple = new Pair<X509Certificate, PrivateKey>(cert, key);
		return tuple;
	}


	/**
	 * Mirrors AddNode for most leaves, with some differences. BearerL cannot be replaced and
	 * answers 405. SecurityMode clears all key-management bits before setting the new one. Hidden,
	 * WPAVersion and EAP paths are handed to AddNode, so they behave exactly as an add. Unknown
	 * paths and leaves whose target object is null still answer 200.
	 */
	@Override
	public int ReplaceNode(OmaTreeItem newitem) {
		String[] pathComponents = newitem.LocURI.split("/");

		if (pathComponents.length == 4) {
			return 200;
		}
		if (pathComponents[3].equals("NAPDef")) {
			if (pathComponents.length == 5) {
				return 200;
			}
			if (pathComponents[5].equals("Name")) {
				if (AP.apnSettings != null) {
					AP.apnSettings.putString(Carriers.NAME, newitem.Data);
				}
				return 200;
			}
			if (pathComponents[5].equals("NAPID")) {
				return 200;
			}
			if (pathComponents[5].equals("NAPAddr")) {
				if (AP.apnSettings != null) {
					AP.apnSettings.putString(Carriers.APN, newitem.Data);
				}
				return 200;
			}
			if (pathComponents[5].equals("NAPType")) {
				if (AP.apnSettings != null) {
					AP.apnSettings.putString(Carriers.TYPE, newitem.Data);
				}
				return 200;
			}
			if (pathComponents[5].equals("NAPAddrTy")) {
				return 200;
			}
			if (pathComponents[5].equals("DefGW")) {
				return 200;
			}
			if (pathComponents[5].equals("Bearer")) {
				if (pathComponents.length == 6) {
					return 200;
				}
				if (pathComponents.length == 7) {
					return 200;
				}
				if (pathComponents[7].equals("Direction")) {
					return 200;
				}
				if (pathComponents[7].equals("BearerL")) {
					return 405;
				}
			}
			if (pathComponents[5].equals("NAPAuthInf")) {
				if (pathComponents.length == 6) {
					return 200;
				}
				if (pathComponents.length == 7) {
					return 200;
				}
				if (pathComponents[7].equals("AuthName")) {
					if (AP.apnSettings != null) {
						AP.apnSettings.putString(Carriers.USER, newitem.Data);
					}
					return 200;
				}
				if (pathComponents[7].equals("AuthSecr")) {
					if (AP.apnSettings != null) {
						AP.apnSettings.putString(Carriers.PASSWORD, newitem.Data);
					}
					return 200;
				}
			}
			if (pathComponents[5].equals("WLAN")) {
				if (pathComponents.length == 6) {
					return 200;
				}
				if (pathComponents.length == 7) {
					return 200;
				}
				if (pathComponents[7].equals("SSID")) {
					if (AP.wifiConfiguration != null) {
						AP.wifiConfiguration.SSID = MobitUtils.quote(newitem.Data);
					}
					return 200;
				}
				if (pathComponents[7].equals("NetworkMode")) {
					return 200;
				}
				if (pathComponents[7].equals("SecurityMode")) {
					if (AP.wifiConfiguration != null) {
						int securityMode = WifiConfiguration.KeyMgmt.NONE;
						if (newitem.Data.startsWith(SECURITY_MODE_WEP)) {
							AP.wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
							securityMode = WifiConfiguration.KeyMgmt.NONE;
						} else if (newitem.Data.startsWith(SECURITY_MODE_WPA_EAP)) {
							securityMode = WifiConfiguration.KeyMgmt.WPA_EAP;
						} else if (newitem.Data.startsWith(SECURITY_MODE_WPA)) {
							securityMode = WifiConfiguration.KeyMgmt.WPA_PSK;
						} else if (newitem.Data.startsWith(SECURITY_MODE_IEEE8021X)) {
							securityMode = WifiConfiguration.KeyMgmt.IEEE8021X;
						}
						// Clearing first leaves a single key-management bit, so replacing WPA with
						// WPA_EAP yields WPA_EAP alone. The SHARED auth bit set for WEP is not
						// cleared here.
						AP.wifiConfiguration.allowedKeyManagement.clear();
						AP.wifiConfiguration.allowedKeyManagement.set(securityMode);
					}
					return 200;
				}
				if (pathComponents[7].equals("UseWPAPSK")) {
					return 200;
				}
				if (pathComponents[7].equals("WPAPreSharedKey")) {
					if (AP.wifiConfiguration != null) {
						AP.wifiConfiguration.preSharedKey = MobitUtils.quote(newitem.Data);
					}
					return 200;
				}
				if (pathComponents[7].equals("WEPKeyIndex")) {
					if (AP.wifiConfiguration != null) {
						AP.wifiConfiguration.wepTxKeyIndex = Integer.parseInt(newitem.Data);
					}
					return 200;
				}
				if (pathComponents[7].equals("WEPKey")) {
					if (pathComponents.length == 8) {
						return 200;
					}
					if (pathComponents.length == 9) {
						return 200;
					}
					if (pathComponents[9].equals("Data")) {						
						if (AP.wifiConfiguration != null) {
							AP.wifiConfiguration.wepKeys[0] = MobitUtils.processWepKey(newitem.Data);
						}
						return 200;
					}
				}
				if (pathComponents[7].equals("Hidden") || pathComponents[7].equals("WPAVersion") || pathComponents[7].equals("EAP")) {
					return AddNode(newitem);
				}
			}
		}
		return 200;
	}

	/**
	 * Reports success for any URI without changing either object.
	 */
	@Override
	public int DeleteNode(String LocURI) {
		return 200;
	}

	/**
	 * Execution is not supported on this branch; 405 is returned for every URI.
	 */
	@Override
	public int ExecuteNode(String LocURI) {
		return 405;
	}

	/**
	 * Forgets the EAP password held for certificate import, so a UserCert write after this uses an
	 * empty password.
	 */
	@Override
	public void ClearCache() {
		password = null;
	}

	/**
	 * Does nothing, because AddNode has already written each value into the shared objects.
	 */
	@Override
	public void CommitAdd(OmaTreeItem newitem) {
	}
}
