/*
 * Manages access point names for the device admin through the Sony Configuration API. add builds
 * an ApnInfo from the string attributes map, fills MCC, MNC and MVNO match data from PhoneInfo,
 * and submits it; remove deletes an APN by id on a background thread. get reads one attribute of
 * an installed APN by id, and getInstalledList reports the APNs whose MCC plus MNC match the SIM
 * operator as JSON keyed by id. Only add and remove check isFeatureSupported first.
 */
package com.quavarel.sony.utils.configurationmanager;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.util.Logger2;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.apninfo.ApnInfo;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Apn extends ConfigurationSubFeature {

	private String TAG = Apn.class.getSimpleName();

	/**
	 * Selects the output of getInstalledList: slash-joined ids when true, a JSON object otherwise.
	 */
	private final static Boolean ReturnIDsOnly = false;

	/**
	 * Set in the constructor and used for logging and for the TelephonyManager lookups.
	 */
	private Context context;

	/**
	 * These keys name the same fields in three places: the attributes map read by add, the
	 * attributeName accepted by get, and the field names written by jsonEncodeApn. add ignores ID,
	 * Mcc and Mnc, and takes the last two from PhoneInfo instead.
	 */
	private final static String ID = "ID";
	private final static String ApnName = "ApnName";
	private final static String Type = "Type";
	private final static String AuthType = "AuthType";
	private final static String Mcc = "Mcc";
	private final static String Mnc = "Mnc";
	private final static String Mmsc = "Mmsc";
	private final static String MmsProxy = "MmsProxy";
	private final static String MmsPort = "MmsPort";
	private final static String Proxy = "Proxy";
	private final static String Port = "Port";
	private final static String Server = "Server";
	private final static String UserName = "UserName";
	private final static String Password = "Password";
	private final static String Name = "Name";
	private final static String CarrierEnabled = "CarrierEnabled";
	private final static String Protocol = "Protocol";

	public Apn(ComponentName admin, Configuration sonyConfiguration,
			Context context) {
		super(admin, sonyConfiguration, context);
		this.context = context;
	}

	@Override
	public boolean add() {
		Logger2.logWithContext(TAG, "addApn() started...",context);

		// Support needs both the CONTROL_APN feature and Android N or later; when either is
		// missing, nothing is sent to the Configuration API.
		boolean addApnSupported = isFeatureSupported();
		if (!addApnSupported) {
			Logger2.logWithContext(TAG, "adding APN is not supported",context);
			return false;
		} else {
			Logger2.logWithContext(TAG, "adding APN is supported",context);
		}

		ApnInfo apn = new ApnInfo();
		printAttributes();
		try {

			// Only attributes present in the map are copied, so absent ones are never set on the
			// new ApnInfo.
			if (attributes.get(ApnName) != null) {
				apn.setApn(attributes.get(ApnName));
			}
			if (attributes.get(AuthType) != null) {
				apn.setAuthType(attributes.get(AuthType));
			}
			if (attributes.get(CarrierEnabled) != null) {
				// A non-numeric CarrierEnabled makes parseInt throw NumberFormatException, a
				// subclass of IllegalArgumentException, so add returns false before anything is
				// submitted.
				apn.setCarrierEnabled(Integer.parseInt(attributes
						.get(CarrierEnabled)));
			}
			if (attributes.get(Mmsc) != null) {
				apn.setMmsc(attributes.get(Mmsc));
			}
			if (attributes.get(MmsPort) != null) {
				apn.setMmsport(attributes.get(MmsPort));
			}
			if (attributes.get(MmsProxy) != null) {
				apn.setMmsproxy(attributes.get(MmsProxy));
			}
			if (attributes.get(Name) != null) {
				apn.setName(attributes.get(Name));
			}
			if (attributes.get(Password) != null) {
				apn.setPassword(attributes.get(Password));
			}
			if (attributes.get(Port) != null) {
				apn.setPort(attributes.get(Port));
			}
			if (attributes.get(Protocol) != null) {
				apn.setProtocol(attributes.get(Protocol));
			}
			if (attributes.get(Proxy) != null) {
				apn.setProxy(attributes.get(Proxy));
			}
			if (attributes.get(Server) != null) {
				apn.setServer(attributes.get(Server));
			}
			if (attributes.get(Type) != null) {
				apn.setType(attributes.get(Type));
			}
			if (attributes.get(UserName) != null) {
				apn.setUser(attributes.get(UserName));
			}

			// below are the fields we get from our side
			PhoneInfo phoneInfo = new PhoneInfo(context);

			// MCC and MNC are set only when PhoneInfo reports neither as empty; for example "310"
			// and "260" give numeric "310260", and the MVNO match is by service provider name.
			if (!"".equals(phoneInfo.getMcc())
					&& !"".equals(phoneInfo.getMnc())) {

				String mcc = phoneInfo.getMcc();
				String mnc = phoneInfo.getMnc();

				apn.setMcc(mcc);
				apn.setMnc(mnc);
				apn.setNumeric(mcc + mnc);

				apn.setMvnoType("SPN");
				apn.setMvnoMatchData(phoneInfo.getServiceProviderName());
			}

			Logger2.logWithContext(TAG, "just before adding apn", context);
			int result = sonyConfiguration.addApn(admin, apn);
			Logger2.logWithContext(TAG, "just after adding apn", context);

			// A nonzero result and every exception caught below both end in false, so the caller
			// sees only a boolean and the log holds the cause.
			if (result == 0) { // 0 indicates success
				return true;
			} else {
				Logger2.logWithContext(TAG, "Failed to add Apn, obtained result: "
						+ String.valueOf(result),context);
				return false;
			}
		} catch (IllegalArgumentException e1) {
			Logger2.logWithContext(TAG, "Admin null: Failed to add Apn!!",context);
			e1.printStackTrace();
			return false;
		} catch (SecurityException e2) {
			Logger2.logWithContext(TAG,
					"Non-owner user trying to use this method: Failed to add APN!",context);
			e2.printStackTrace();
			return false;
		} catch (Exception e3) {
			Logger2.logWithContext(TAG, "Exception while adding APN !!",context);
			e3.printStackTrace();
			return false;
		}
	}

	@Override
	public String get(String id, String attributeName)
			throws IllegalArgumentException {
		
		Logger2.logWithContext(TAG,"APN Configuration subfeature:get()",context);

		// Searches the full APN list, not just the current operator's APNs, so get accepts any
		// installed id.
		List<ApnInfo> apnList = sonyConfiguration.getApnList();

		int indexOfApnWithId = getApnIndex(apnList, id);
		Logger2.logWithContext(TAG,"get(): returned apnIndex: " + indexOfApnWithId,context);

		// An unknown id throws, which separates it from an unknown attribute name, which yields
		// "".
		if (indexOfApnWithId == -1) {
			Logger2.logWithContext(TAG,"get(): didn't find apn Index",context);
			throw new IllegalArgumentException(
					"Id not found among installed Apn list:" + id);
		}

		ApnInfo apnObject = (ApnInfo) apnList.get(indexOfApnWithId);
		
		Logger2.logWithContext(TAG,"get(): got apnInfo, will switch on attributeName:" + attributeName,context);

        
		String result = "";

		// attributeName must match a key constant exactly, case included; ID and CarrierEnabled
		// are turned into strings with String.valueOf.
		switch (attributeName) {
		case ID:
			result = String.valueOf(apnObject.getId());
			break;
		case ApnName:
			result = apnObject.getApn();
			break;
		case Type:
			result = apnObject.getType();
			break;
		case AuthType:
			result = apnObject.getAuthType();
			break;

		case Mcc:
			result = apnObject.getMcc();
			break;

		case Mnc:
			result = apnObject.getMnc();
			break;

		case Mmsc:
			result = apnObject.getMmsc();
			break;

		case MmsProxy:
			result = apnObject.getMmsproxy();
			break;

		case MmsPort:
			result = apnObject.getMmsport();
			break;

		case Proxy:
			result = apnObject.getProxy();
			break;

		case Port:
			result = apnObject.getPort();
			break;

		case Server:
			result = apnObject.getServer();
			break;

		case UserName:
			result = apnObject.getUser();
			break;

		case Password:
			result = apnObject.getPassword();
			break;

		case Name:
			result = apnObject.getName();
			break;
		case CarrierEnabled:
			result = String.valueOf(apnObject.getCarrierEnabled());
			break;
		case Protocol:
			result = apnObject.getProtocol();
			break;
		default: {
			result = "";
		}
		}
        Logger2.logWithContext(TAG,"get(): will return the value:" + result + " for the attribute: " + attributeName,context);
		return result;
	}

	/**
	 * Returns the position of the first APN whose id numerically equals id, or -1; ids [3, 7] with
	 * "7" give 1. id is parsed on every pass, so on a non-empty list a null or non-numeric id
	 * throws NumberFormatException.
	 */
	public int getApnIndex(List<ApnInfo> apnList, String id) {
		Logger2.logWithContext(TAG,"getApnIndex(apnList,id=" + id + ")",context);
		int index = -1;
		// The index == -1 test ends the loop at the first match.
		for (int counter = 0; counter < apnList.size() && index == -1; counter++) {
			if (Integer.valueOf(apnList.get(counter).getId()).intValue() == Integer
					.valueOf(id)) {
				index = counter;
			}
		}
		Logger2.logWithContext(TAG,"will return index:" + index,context);

		return index;
	}

	/**
	 * Joins with "/" the ids of APNs whose Mcc followed by Mnc equals the SIM operator string; Mcc
	 * "310" and Mnc "260" match operator "310260", and two matches give "5/12". Unlike
	 * getInstalledList, this method does not check SIM state.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	public String getInstalledIds() {
		Logger2.logWithContext(TAG,"APN getInstalledList(): begin",context);

		sonyConfiguration.getApnList();

		ArrayList<String> apnsIds = new ArrayList<String>();
		// getSystemService(Class) needs API 23, hence the RequiresApi M annotation.
		TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		String simOperator = tm.getSimOperator();
		List<ApnInfo> apnList = sonyConfiguration.getApnList();
		for (ApnInfo apn : apnList) {
			if (simOperator.equals(String.valueOf((apn.getMcc() + apn.getMnc())))) {

				apnsIds.add(String.valueOf(apn.getId()));
			}
		}
		Logger2.logWithContext(TAG,"APN getInstalledList(): end",context);
		return TextUtils.join("/", apnsIds);

	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public String getInstalledList() {
		Logger2.logWithContext(TAG,"APN getInstalledList(): begin",context);

		// See if the sim is ready, so we can query
		TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		int simState = tm.getSimState();
		// Returns "" until the SIM is ready, because the operator code used for filtering comes
		// from the SIM.
		if (simState != TelephonyManager.SIM_STATE_READY) {
			Logger2.logWithContext(TAG,"getInstalledList(): sim state is not ready!",context);
			return "";
		}
		Logger2.logWithContext(TAG,"APN getInstalledList(): sim state is ready",context);
		
		if (ReturnIDsOnly) {
			return getInstalledIds();
		}

		// Encode the APNs of the current SIM operator
		String simOperator = tm.getSimOperator();
		// Result shape is {"5": {"ApnName": ..., ...}}, keyed by the APN id as a string; a later
		// APN with the same id replaces an earlier one.
		JSONObject apnsJson = new JSONObject();

		List<ApnInfo> apnList = sonyConfiguration.getApnList();
		for (ApnInfo apn : apnList) {
			if (simOperator.equals(String.valueOf((apn.getMcc() + apn.getMnc())))) {
				try {
					apnsJson.put(String.valueOf(apn.getId()),
							jsonEncodeApn(apn));
				} catch (JSONException e) {
					Logger2.logWithContext(TAG, "Failed to add apn to the list",context);
					e.printStackTrace();
				}
			}
		}
		Logger2.logWithContext(TAG,"APN getInstalledList(): end",context);
		Logger2.logWithContext(TAG,"The APN ids are:" + apnsJson.names(),context);

		return apnsJson.toString();

	}

	@Override
	public boolean isFeatureSupported() {

		// Narrows the base check: CONTROL_APN support alone is not enough below Android N (API
		// 24).
		return super.isFeatureSupported()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * Writes every key constant for one APN. org.json's put removes a key whose value is null, so
	 * missing fields are absent rather than null. One failing put ends the try, and the partial
	 * object is still returned.
	 */
	protected JSONObject jsonEncodeApn(ApnInfo apn) {
		JSONObject jsonApn = new JSONObject();

		try {
			jsonApn.put(ApnName, apn.getApn());
			jsonApn.put(AuthType, apn.getAuthType());
			jsonApn.put(CarrierEnabled, apn.getCarrierEnabled());
			jsonApn.put(ID, apn.getId());
			jsonApn.put(Mmsc, apn.getMmsc());
			jsonApn.put(Mnc, apn.getMnc());
			jsonApn.put(Mcc, apn.getMcc());
			jsonApn.put(MmsPort, apn.getMmsport());
			jsonApn.put(MmsProxy, apn.getMmsproxy());
			jsonApn.put(Name, apn.getName());
			jsonApn.put(Password, apn.getPassword());
			jsonApn.put(Port, apn.getPort());
			jsonApn.put(Protocol, apn.getProtocol());
			jsonApn.put(Proxy, apn.getProxy());
			jsonApn.put(Server, apn.getServer());
			jsonApn.put(Type, apn.getType());
			jsonApn.put(UserName, apn.getUser());
		} catch (JSONException e) {
			Logger2.logWithContext(TAG, "Failed to add apn field to the apn json object",context);
			e.printStackTrace();
		}

		return jsonApn;
	}

	@Override
	public boolean remove() {
		Logger2.logEventWithContext(TAG, "removeAPN() started...",context);

		boolean supported = isFeatureSupported();

		if (!supported) {
			Logger2.logWithContext(TAG, "removing APN is not supported",context);
			return false;
		}

		printAttributes();
		// Takes the id from the attribute idObjectToBeDeleted, whereas get receives its id as a
		// parameter.
		Logger2.logWithContext(TAG, "APN to be removed is:" + attributes.get("idObjectToBeDeleted"),context);
		// Try to delete the APN
		Runnable removeRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					// Integer.valueOf runs on the worker thread, so a missing or non-numeric id
					// shows up only as a logged NumberFormatException, caught as
					// IllegalArgumentException.
					sonyConfiguration
							.removeApn(admin, Integer
									.valueOf(attributes.get("idObjectToBeDeleted")));

				} catch (IllegalArgumentException e1) {
					Logger2.logWithContext(TAG, "Admin is null / id < 1: failed to remove APN!!",context);
					e1.printStackTrace();

				} catch (SecurityException e2) {
					Logger2.logWithContext(TAG,
							"Non-owner user trying to remove APN: Failed to remove APN!!",context);
					e2.printStackTrace();
				}

				catch (Exception e3) {
					Logger2.logWithContext(TAG, "Failed to remove APN!!",context);
					e3.printStackTrace();
				}
			}
		};

		// Returns without waiting for the thread, so true means removal was started, not that it
		// succeeded; failures are only logged.
		new Thread(removeRunnable).start();

		return true;
	}

	@Override
	public void setFeature() {
		// The SubFeature constructor calls this method, so feature is set before any support check
		// reaches EnterpriseSupportUtils.
		feature = EnterpriseSupport.Feature.CONTROL_APN;
	}

}
