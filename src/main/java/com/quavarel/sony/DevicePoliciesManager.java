package com.quavarel.sony;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.quavarel.sony.utils.SonyManager;
import com.quavarel.sony.utils.devicepoliciesmanager.ApplicationManager;
import com.quavarel.sony.utils.devicepoliciesmanager.AutosyncWhenRoamingManager;
import com.quavarel.sony.utils.devicepoliciesmanager.BluetoothManager;
import com.quavarel.sony.utils.devicepoliciesmanager.BrowserManager;
import com.quavarel.sony.utils.devicepoliciesmanager.CameraManager;
import com.quavarel.sony.utils.devicepoliciesmanager.MailManager;
import com.quavarel.sony.utils.devicepoliciesmanager.Manager;
import com.quavarel.sony.utils.devicepoliciesmanager.NFCManager;
import com.quavarel.sony.utils.devicepoliciesmanager.NonMarketAppInstallationManager;
import com.quavarel.sony.utils.devicepoliciesmanager.PacketFilterRulesManager;
import com.quavarel.sony.utils.devicepoliciesmanager.RoamingManager;
import com.quavarel.sony.utils.devicepoliciesmanager.ScreenCaptureManager;
import com.quavarel.sony.utils.devicepoliciesmanager.SettingsManager;
import com.quavarel.sony.utils.devicepoliciesmanager.StorageCardManager;
import com.quavarel.sony.utils.devicepoliciesmanager.TetheringManager;
import com.quavarel.sony.utils.devicepoliciesmanager.USBMassStorageManager;
import com.quavarel.sony.utils.devicepoliciesmanager.WifiManager;
import com.sonymobile.enterprise.DevicePolicies;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device-policy managers of the Sony Enterprise API under ./Ext/Sony/DevicePolicies/. Each
 * manager X answers the leaves Disable&lt;X&gt; and &lt;X&gt;IsSupported, X being its class name
 * without "Manager" (DisableWifi, WifiIsSupported), in any letter case.
 */
public class DevicePoliciesManager extends SonyManager {

	private static final String PREFIX_DISABLE = "Disable";
	private static final String SUFFIX_IS_SUPPORTED = "IsSupported";

	private static DevicePoliciesManager instance;

	private final Map<String, Manager> managers = new LinkedHashMap<String, Manager>();

	private DevicePoliciesManager(Context context, ComponentName admin, DevicePolicies sonyDevicePolicies) {
		addManager(new ApplicationManager(admin, sonyDevicePolicies, context));
		addManager(new AutosyncWhenRoamingManager(admin, sonyDevicePolicies, context));
		addManager(new BluetoothManager(admin, sonyDevicePolicies, context));
		addManager(new BrowserManager(admin, sonyDevicePolicies, context));
		addManager(new CameraManager(admin,
				(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE), context));
		addManager(new MailManager(admin, sonyDevicePolicies, context));
		addManager(new NFCManager(admin, sonyDevicePolicies, context));
		addManager(new NonMarketAppInstallationManager(admin, sonyDevicePolicies, context));
		addManager(new PacketFilterRulesManager(admin, sonyDevicePolicies, context));
		addManager(new RoamingManager(admin, sonyDevicePolicies, context));
		addManager(new ScreenCaptureManager(admin, sonyDevicePolicies, context));
		addManager(new SettingsManager(admin, sonyDevicePolicies, context));
		addManager(new StorageCardManager(admin, sonyDevicePolicies, context));
		addManager(new TetheringManager(admin, sonyDevicePolicies, context));
		addManager(new USBMassStorageManager(admin, sonyDevicePolicies, context));
		addManager(new WifiManager(admin, sonyDevicePolicies, context));
	}

	private void addManager(Manager manager) {
		String name = manager.getClass().getSimpleName();
		managers.put(name.substring(0, name.length() - "Manager".length()).toLowerCase(Locale.US), manager);
	}

	/**
	 * Throws ClassNotFoundException where the Sony Enterprise API is not on the device.
	 */
	public static synchronized DevicePoliciesManager getInstance(Context context, ComponentName admin)
			throws ClassNotFoundException {
		if (instance == null) {
			try {
				Context appContext = context.getApplicationContext();
				instance = new DevicePoliciesManager(appContext, admin, new DevicePolicies(appContext));
			} catch (NoClassDefFoundError e) {
				throw new ClassNotFoundException("Sony Enterprise API", e);
			}
		}
		return instance;
	}

	@Override
	protected void setPathPrefix() {
		Path_Prefix = "./Ext/Sony/DevicePolicies/";
	}

	public String getPrefixDisable() {
		return PREFIX_DISABLE;
	}

	public String getSuffixIsSupported() {
		return SUFFIX_IS_SUPPORTED;
	}

	/**
	 * The manager of a Disable&lt;X&gt; or &lt;X&gt;IsSupported leaf; null for any other path.
	 */
	public Manager getManagerForPath(String path) {
		String leaf = getLeafFromPath(path).toLowerCase(Locale.US);
		String disable = PREFIX_DISABLE.toLowerCase(Locale.US);
		String isSupported = SUFFIX_IS_SUPPORTED.toLowerCase(Locale.US);
		if (leaf.startsWith(disable))
			return managers.get(leaf.substring(disable.length()));
		if (leaf.endsWith(isSupported))
			return managers.get(leaf.substring(0, leaf.length() - isSupported.length()));
		return null;
	}

	public boolean isApplicationManagerForPath(String path) {
		return getManagerForPath(path) instanceof ApplicationManager;
	}

	public boolean isPacketFilterManagerForPath(String path) {
		return getManagerForPath(path) instanceof PacketFilterRulesManager;
	}

	/**
	 * The Disable&lt;X&gt; leaves of the managers whose feature the device supports, "/"-joined.
	 */
	public String getSupportedRestrictionsList() {
		List<String> leaves = new ArrayList<String>();
		for (Manager manager : managers.values()) {
			if (manager.isFeatureSupported()) {
				String name = manager.getClass().getSimpleName();
				leaves.add(PREFIX_DISABLE + name.substring(0, name.length() - "Manager".length()));
			}
		}
		return TextUtils.join("/", leaves);
	}
}
