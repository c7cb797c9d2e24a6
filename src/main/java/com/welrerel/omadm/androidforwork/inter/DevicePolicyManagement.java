package com.welrerel.omadm.androidforwork.inter;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Bundle;

import java.util.List;

/**
 * Device-policy operations for a profile or device owner. The int and String constants keep the
 * same values as the platform's DevicePolicyManager and UserManager constants, so either set can
 * be used.
 */
public interface DevicePolicyManagement {

	/**
	 * Called by profile or device owners to get the application restrictions for
	 * a given target application.
	 *
	 * @param who The admin component.
	 * @param packageName The name of the package to fetch restricted settings of.
	 * @return The application's restrictions
	 */
	Bundle getApplicationRestrictions(
			ComponentName who, String packageName);

	/**
	 * Returns the user restrictions currently enforced.
	 *
	 * @return the user restrictions which have been set.
	 */
	Bundle getUserRestrictions();

	/**
	 * @return whether backup service is disabled
	 * @see #setBackupServiceEnabled(boolean)
	 */
	boolean getDisallowBackupService();

	/**
	 * Enables or disables the backup service.
	 *
	 * @param enabled true to enable the backup service
	 */
	void setBackupServiceEnabled(boolean enabled);

	/**
	 * Unlike the no_* keys below, this key carries a CUSTOM_ prefix. Its state is read through
	 * getDisallowBackupService and written through setBackupServiceEnabled, whose flag is
	 * inverted: enabled true means the getter reports false.
	 */
	static final String DISALLOW_BACKUP_SERVICE =
			"CUSTOM_Restrict_Backup_Service";

	/**
	 * @return whether screen capture is disabled for user
	 * @see #setDisallowScreenCapture(boolean)
	 */
	boolean getDisallowScreenCapture();

	/**
	 * Disallows or allows screen capture.
	 *
	 * @param disallow true to disallow screen capture
	 */
	void setDisallowScreenCapture(boolean disallow);

	/**
	 * Custom-prefixed like DISALLOW_BACKUP_SERVICE. Its state goes through
	 * getDisallowScreenCapture and setDisallowScreenCapture, which share the same polarity: true
	 * means capture is blocked.
	 */
	static final String DISALLOW_SCREEN_CAPTURE =
			"CUSTOM_Restrict_Screen_Capture";


	/**
	 * Permission policy to prompt user for new permission requests for runtime
	 * permissions. Already granted or denied permissions are not affected by
	 * this.
	 */
	static final int PERMISSION_POLICY_PROMPT = 0;

	/**
	 * Permission policy to always grant new permission requests for runtime
	 * permissions. Already denied permissions are not affected by this.
	 */
	static final int PERMISSION_POLICY_AUTO_GRANT = 1;

	/**
	 * Permission policy to always deny new permission requests for runtime
	 * permissions. Already granted or denied permissions are not affected by
	 * this.
	 */
	static final int PERMISSION_POLICY_AUTO_DENY = 2;

	/**
	 * Runtime permission state: The user can be prompted for the permission.
	 */
	static final int PERMISSION_GRANT_STATE_DEFAULT = 0;

	/**
	 * Runtime permission state: The permission is granted to the app and
	 * the user cannot manage the permission through the UI.
	 */
	static final int PERMISSION_GRANT_STATE_GRANTED = 1;

	/**
	 * Runtime permission state: The permission is denied to the app and
	 * the user cannot manage the permission through the UI.
	 */
	static final int PERMISSION_GRANT_STATE_DENIED = 2;


	/**
	 * An "allow" key. Setting it grants a capability (linking from the parent profile to apps in
	 * this one) rather than taking one away, so enabling it loosens policy.
	 */
	static final String ALLOW_PARENT_PROFILE_APP_LINKING =
			"allow_parent_profile_app_linking";

	/**
	 * Obtains a {@link DevicePolicyManager} whose calling user is the profile's parent user.
	 */
	DevicePolicyManager getParentProfileInstance();

	/**
	 * Called by profile or device owners to set the application restrictions for
	 * a given target application.
	 *
	 * @param who The admin component.
	 * @param packageName The name of the package to update restricted settings of.
	 * @param settings A {@link Bundle} to be parsed by the receiving application,
	 * conveying a new set of active restrictions.
	 */
	void setApplicationRestrictions(
			ComponentName who, String packageName, Bundle settings);

	/**
	 * Suspends or unsuspends the given packages.
	 *
	 * @param packageNames The packages to suspend or unsuspend.
	 * @param suspended If set to true, packages will be suspended; if false, unsuspended.
	 */
	public String[] setPackagesSuspended(String[] packageNames, boolean suspended);

	/**
	 * Sets the device owner information shown on the lock screen.
	 */
	void setDeviceOwnerLockScreenInfo(CharSequence message);

	/**
	 * Returns the device owner information shown on the lock screen.
	 */
	CharSequence getDeviceOwnerLockScreenInfo();

	/**
	 * @return the enrollment-specific ID
	 */
	public String getEnrollmentSpecificId();

	/**
	 * Sets the organization ID.
	 *
	 * @param identifier the organization ID
	 */
	public void setOrganizationID(String identifier);

	/**
	 * Inverse of addUserRestriction. setUserRestriction(key, false) is documented to do the same.
	 */
	void clearUserRestriction(String key);

	/**
	 * Sets or clears the user restriction specified by the given key.
	 *
	 * @param key Restriction key.
	 * @param enabled true to set the restriction, false to clear it.
	 */
	void setUserRestriction(String key, boolean enabled);

	/**
	 * Setting this key turns app verification on rather than forbidding something, so enabling it
	 * tightens policy the other way round from the DISALLOW_ keys.
	 */
	static final String ENSURE_VERIFY_APPS = "ensure_verify_apps";


	/**
	 * Returns whether the current password satisfies the password policy.
	 */
	boolean isActivePasswordSufficient();

	/**
	 * Sets the runtime permission policy, one of the PERMISSION_POLICY_* constants.
	 *
	 * @see #PERMISSION_POLICY_AUTO_GRANT
	 * @see #PERMISSION_POLICY_AUTO_DENY
	 * @see #PERMISSION_POLICY_PROMPT
	 *
	 * @param policy the permission policy
	 */
	void setPermissionPolicy(int policy);

	/**
	 * Returns the current runtime permission policy.
	 */
	int getPermissionPolicy();

	/**
	 * Updates the grant state of the given permission for the given package.
	 *
	 * @param packageName
	 * @param permission
	 * @param grantState one of the PERMISSION_GRANT_STATE_* constants
	 * @return true if operation successful else false
	 */
	boolean setPermissionGrantState(String packageName, String permission, int grantState);

	/**
	 * Returns the current permission grant state for a given permission
	 * and package.
	 *
	 * @param packageName
	 * @param permission
	 * @return one of {@link #PERMISSION_GRANT_STATE_DEFAULT},
	 * {@link #PERMISSION_GRANT_STATE_DENIED}, or
	 * {@link #PERMISSION_GRANT_STATE_GRANTED}
	 */
	int getPermissionGrantState(String packageName, String permission);

	/**
	 * Returns true if the package is hidden, false otherwise.
	 *
	 * @param packageName The name of the package to retrieve the hidden status of.
	 */
	boolean isApplicationHidden(String packageName);

	/**
	 * Sets the hidden state of the given package.
	 *
	 * @param packageName The name of the package to hide or unhide.
	 * @param hidden If hidden is true, the application will be hidden; else, unhidden.
	 * @return Returns true if the hidden state was toggled successfully, false otherwise
	 */
	boolean setApplicationHidden(String packageName, boolean hidden);

	/**
	 * Returns whether the given package is suspended.
	 *
	 * @param packageName The name of the package to get the state of.
	 */
	public boolean isPackageSuspended(String packageName);

	/**
	 * Set the user restriction specified by the given key.
	 *
	 * @param key Restriction key to set.
	 */
	void addUserRestriction(String key);

	/**
	 * Disables or enables account management for the given account type.
	 *
	 * @param accountType The account type.
	 * @param disabled true to disable account management.
	 */
	void setAccountManagementDisabled(String accountType, boolean disabled);

	/**
	 * The DISALLOW_ values below are the platform's user restriction key strings, compared
	 * character for character. Change a value and it no longer names the same restriction.
	 */
	static final String DISALLOW_ADD_USER = "no_add_user";

	static final String DISALLOW_APPS_CONTROL = "no_control_apps";

	static final String DISALLOW_BLUETOOTH = "no_bluetooth";

	static final String DISALLOW_BLUETOOTH_SHARING = "no_bluetooth_sharing";

	static final String DISALLOW_CONFIG_BLUETOOTH = "no_config_bluetooth";

	static final String DISALLOW_CONFIG_CELL_BROADCASTS = "no_config_cell_broadcasts";

	static final String DISALLOW_CONFIG_CREDENTIALS = "no_config_credentials";

	static final String DISALLOW_CONFIG_MOBILE_NETWORKS = "no_config_mobile_networks";

	static final String DISALLOW_CROSS_PROFILE_COPY_PASTE = "no_cross_profile_copy_paste";

	static final String DISALLOW_DATA_ROAMING = "no_data_roaming";

	static final String DISALLOW_DEBUGGING_FEATURES = "no_debugging_features";

	static final String DISALLOW_FACTORY_RESET = "no_factory_reset";

	static final String DISALLOW_FUN = "no_fun";

	static final String DISALLOW_INSTALL_APPS = "no_install_apps";

	static final String DISALLOW_INSTALL_UNKNOWN_SOURCES = "no_install_unknown_sources";

	static final String DISALLOW_MODIFY_ACCOUNTS = "no_modify_accounts";

	/**
	 * The constant name and its value differ ("physical_media" without "mount"). The value is the
	 * one the platform uses.
	 */
	static final String DISALLOW_MOUNT_PHYSICAL_MEDIA = "no_physical_media";

	static final String DISALLOW_NETWORK_RESET = "no_network_reset";

	static final String DISALLOW_OUTGOING_BEAM = "no_outgoing_beam";

	static final String DISALLOW_REMOVE_USER = "no_remove_user";

	static final String DISALLOW_SAFE_BOOT = "no_safe_boot";

	static final String DISALLOW_SET_WALLPAPER = "no_set_wallpaper";

	public static final String DISALLOW_SHARE_LOCATION = "no_share_location";

	static final String DISALLOW_UNINSTALL_APPS = "no_uninstall_apps";

	static final String DISALLOW_USB_FILE_TRANSFER = "no_usb_file_transfer";

	/**
	 * Remove its own device owner
	 */
	public void clearDeviceOwnerApp(String packageName);

	/**
	 * Enable system app
	 */
	public void enableSystemApp(ComponentName componentName, String packageName);

	/**
	 * The public modifier here and on DISALLOW_SHARE_LOCATION changes nothing. Interface fields
	 * are always public static final.
	 */
	public static final String DISALLOW_CONFIG_VPN = "no_config_vpn";

	static final String DISALLOW_CONFIG_WIFI = "no_config_wifi";
	/**
	 * list item of packageName to disable Metered Data
	 * @param packageNames
	 */
	public List <String> setMeteredDataDisabledPackages(ComponentName who, List < String > packageNames);

	static final String DISALLOW_CONFIG_TETHERING = "no_config_tethering";
}
