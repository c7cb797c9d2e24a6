/*
 * Manages address drop rules through the Sony enterprise packet filter. disable(String[]) replaces
 * every rule held for this admin with one drop rule per given string, and getDisabled reads the
 * rules back as address,package strings. The boolean disable and isDisabled always return false.
 * Each call goes through the inherited admin, policies and feature check, and setFeature names
 * PACKET_FILTER as the feature.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.android.quavarel.util.Logger2;
import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.PacketFilterRule;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class PacketFilterRulesManager extends Manager {
	private static final String TAG = PacketFilterRulesManager.class
			.getSimpleName();

	public PacketFilterRulesManager(ComponentName admin, DevicePolicies policies,
									Context context) {
		super(admin, policies, context);
	}

	@Override
	public boolean disable(boolean enabled) {
		// 请参考 disable(String[] disabledList) 方法，有用于禁用功能限制
		return false;
	}

	/**
	 * Removes all packet filter rules and adds a drop rule for each given URL.
	 * @param disabledList
	 *            A null or empty string array only removes the existing rules.
	 * @return true if the rules were applied or the list was empty
	 */
	@Override
	public boolean disable(String[] disabledList) {
		if (isFeatureSupported()) {
			// Clearing comes first, so if building or adding the new rules throws, the device is
			// left with no rules and false is returned.
			cleanPolicies();

			if (isUrlListEmpty(disabledList)) {
				Logger2.debug(TAG, "disable an empty URL list",context);
				return true;
			}

			Class packetFilterRuleClass = null;
			try {
				// Class.forName throws when the Sony class is absent at runtime, which the generic
				// catch turns into a false result.
				packetFilterRuleClass = Class.forName("com.sonymobile.enterprise.PacketFilterRule");
				if (packetFilterRuleClass != null) {
					PacketFilterRule[] packetFilterRuleArray = new PacketFilterRule[disabledList.length];

					for (int i = 0; i < disabledList.length; i++) {
						// Each rule gets an empty first argument and the caller's string, in list
						// order; all rules are added in one call below.
						packetFilterRuleArray[i] = new PacketFilterRule("", disabledList[i]);
						Logger2.debug(TAG, "Added drop rule for "+ disabledList[i],context);
					}
					sonyDevicePolicies.addPacketFilterRulesToList(admin, packetFilterRuleArray, 0);

					return true;
				}
			} catch (SecurityException e) {
				Logger2.error(TAG, "Security Exception: permission is not allowed or Enterprise service already has been deactivated", context);
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Logger2.error(TAG, "Input is incorrect", context);
				e.printStackTrace();
			} catch (Exception e) {
				Logger2.error(TAG, "Exception creating packet filter rules!!", context);
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * An array holding only one empty string counts as empty, e.g. [""], but ["", "x"] does not; a
	 * single null element throws NullPointerException.
	 */
	private boolean isUrlListEmpty(String[] disabledList) {
		return disabledList == null || disabledList.length == 0 ||
				(disabledList.length == 1 && disabledList[0].equalsIgnoreCase(""));
	}

	/*
	 * Removes all policies set in the sonyDevicePolicies by call to
	 * addPacketFilterRulesToList by this application.
	 */
	private void cleanPolicies() {
		Logger2.info(TAG, "cleanPolicies(): Removing all blocked URLs", context);
		sonyDevicePolicies.removeAllPacketFilterRulesFromList(admin);
	}

	@Override
	public String[] getDisabled() {
		// Stays null when the feature is unsupported, no rules are reported, an exception is
		// caught, or the rule array is empty.
		String[] disabledURLs = null;
		if (isFeatureSupported()) {
			try {
				PacketFilterRule[] rulesList = sonyDevicePolicies
						.getPacketFilterRules(admin, 0);

				if (rulesList == null) {
					return null;
				}

				int listLength = rulesList.length;

				if (listLength > 0) {
					disabledURLs = new String[listLength];
					for (int i = 0; i < listLength; ++i) {
						final String packageName = rulesList[i].getPackageName();
						// Example: address example.com with a null or empty package gives
						// "example.com,*"; with package com.app it gives "example.com,com.app".
						disabledURLs[i] = rulesList[i].getAddress()
								+ ","
								+ ((packageName == null || packageName.equals("")) ? "*"
										: packageName);
					}
				}
			} catch (IllegalArgumentException e) {
				Logger2.error(TAG, "input is incorrect!", context);
				e.printStackTrace();
			} catch (SecurityException e) {
				Logger2.error(TAG, "permission is not allowed or Enterprise service already has been deactivated.!", context);
				e.printStackTrace();
			} catch (Exception e) {
				Logger2.error(TAG, "Exception!!", context);
				e.printStackTrace();
			}
		}
		return disabledURLs;
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.PACKET_FILTER;
	}

	@Override
	public boolean isDisabled() {
		return false;
	}
}
