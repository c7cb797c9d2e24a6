/*
 * Serves the TerminalSecurity subtree of an OMA device-management tree, turning Replace, Get,
 * Delete and Execute commands on URI paths into device-admin policy calls and numeric OMA status
 * codes. Each method splits the URI on "/" and picks a branch by prefix and segment count, so
 * "./TerminalSecurity/DeviceLock/LockLevel" gives four segments and its Parent variant five.
 * DeviceLock settings go to the own admin through the password-policy helper and are mirrored into
 * saved preferences. Parent/DeviceLock settings go to the parent-profile manager for a profile
 * owner on API 24 or later, and otherwise to the plain system manager. Several commands depend on
 * earlier ones through static fields: LockCode must be replaced before LockLevel, Title and
 * Content before Sound, and Token before LockLevel when a reset token is wanted, that token being
 * the text a Get on DeviceLock/Token/Active returned.
 */
package com.welrerel.omadm.omatree.nodes;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.mediastore.PasswordPolicy2;
import com.android.quavarel.mediastore.WipeManager;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.alert.AttentionAlert;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.activities.DialogActivity;
import com.welrerel.omadm.activities.util.AttentionFactory;
import com.welrerel.omadm.androidforwork.LostModeManager;
import com.welrerel.omadm.androidforwork.PolicyComplianceManager;
import com.welrerel.omadm.androidforwork.ResetPasswordManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.welrerel.omadm.security.QuickActions;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.sharedprefs.PasswordPolicyPreferences;

import java.util.List;

public class TerminalSecurity extends OmaTreeNode 
{
	private static final String TAG = TerminalSecurity.class.getSimpleName();

    private PasswordPolicy2 LockObject;
    private WipeManager WipeObject;
    private PasswordPolicyPreferences PassPrefs;
    /**
     * Only tokenString gets the empty initializer; lockcode, title and message start as null.
     * Being static, all four are shared by every instance and keep their values between separate
     * Replace commands, which is how a LockCode or Title sent in one command reaches a later
     * LockLevel or Sound.
     */
    private static String lockcode, title, message, tokenString = "";
    /**
     * Holds either the device-wide manager or, for a profile owner on API 24+, the instance acting
     * on the parent profile; every Parent/DeviceLock branch uses it.
     */
    private DevicePolicyManager parentPolicyManager;
    private DeviceAdminController admin;

    /**
     * Created only on API 26+, so it stays null below that; each use in this class checks the SDK
     * level or null first.
     */
    private ResetPasswordManager resetPasswordManager = null;
    /**
     * Read by waitIfNotEmptyOverTime; serviceLock is the monitor that method waits on for one
     * second per round.
     */
    private String serviceStatus;
    private final Object serviceLock = new Object();

    public TerminalSecurity(Context context, OmaTreeEngine engine) {
        super(context, engine);

        // Access device policy manager instance
        this.admin = engine.getFunction(DeviceAdminController.class);
        // The receiver class is registered first; the getComponentName calls throughout this class
        // pass the controller's admin component to the platform policy manager.
        this.admin.setAdminReceiver(DeviceAdminReceiver.class); 
        LockObject = admin.createInstance(PasswordPolicy2.class);
        WipeObject = admin.createInstance(WipeManager.class);
        PassPrefs = new PasswordPolicyPreferences(context);

        // Update parent policy manager, if in profile owner mode
        parentPolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        
        // getParentProfileInstance exists from API 24. On lower levels, or when not a profile
        // owner, Parent paths act on the plain system manager fetched above.
        if (android.os.Build.VERSION.SDK_INT >= 24 && ProvisioningStateUtil.isProfileOwner(context)) {
            parentPolicyManager = parentPolicyManager.getParentProfileInstance(admin.getComponentName());
        }

        // The reset-password token helper is built only on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) {
            resetPasswordManager = new ResetPasswordManager(context);
        }
    }

    private void setServiceStatus(String status) {
        this.serviceStatus = status;
        Logger2.f("RICABIND", "Service status updated: " + status, context);
    }

    /**
     * Polls serviceStatus once a second for at most timesLeft rounds, recursing with one fewer
     * each time while holding serviceLock. For example, timesLeft 3 with a status that stays empty
     * waits three seconds, then returns at zero. A non-empty status or an interrupt ends the wait
     * early.
     */
    private void waitIfNotEmptyOverTime(int timesLeft) {
        Logger2.f("RICABIND", "Seconds left waiting: " + timesLeft, context);

        if (timesLeft <= 0) {
            return;
        }

        if (serviceStatus.isEmpty()) {
            Logger2.f("RICABIND", "It is empty look: " + serviceStatus, context);
            synchronized (serviceLock) {
                try {
                    serviceLock.wait(1000l);
                    waitIfNotEmptyOverTime(timesLeft - 1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger2.f("Rica", "It was filled look: " + serviceStatus, context);
        }
    }

    /**
     * Drops the cached lock code and message text and removes the admin controller from the
     * engine; tokenString keeps its value.
     */
    @Override
	public void ClearCache() {
        lockcode = null;
        title = message = "";
        engine.removeFunction(DeviceAdminController.class);
    }

    /**
     * No node can be added under this subtree, so every Add is refused.
     */
    @Override
	public int AddNode(OmaTreeItem node) {
		return 405; // OMA Error: Command not allowed
	}

    /**
     * Writes one leaf and returns an OMA status. The first four prefixes are handled before the
     * admin check, so LostMode, Enabled, ActivationStatus and EFRPID work without an active admin;
     * every later path needs one. Leaves that only store a value fall through to the final 200.
     */
    @Override
	public int ReplaceNode(OmaTreeItem node) {
        Logger2.d(TAG, "Device admin enabled: " + admin.isAdminActive(), context);

        // Exact match, device owner only. Data "1" turns Lost Mode on and any other non-null value
        // turns it off; null gives 401.
        if (node.LocURI.equals("./TerminalSecurity/LostMode")) {
            if (ProvisioningStateUtil.isDPCDeviceOwner(context)) {
                if (node.Data == null) {
                    return 401; // Unauthorized
                }
                boolean lostModeOn = node.Data.equals("1");
                Logger2.d(TAG, "Setting Lost Mode to :" + lostModeOn, context);
                new LostModeManager(context).setLostMode(lostModeOn);
                return 200;
            } else {
                return 401;
            }
        }
		else if (node.LocURI.startsWith("./TerminalSecurity/Enabled")) {
            // Data must parse as a decimal integer. For 1, an alert stays up for at most 30 s
            // while activation is awaited for 15 s, and it is dismissed either way. A null answer
            // maps to 409, false to 408.
            if (Integer.parseInt(node.Data) == 1) {
                AttentionAlert attentionAlert = AttentionFactory.createActivateAdminAlert(context);
                attentionAlert.show(30000L);
                Boolean enabled = admin.requestAdminActivation(15000L);
                attentionAlert.dismiss();

                if (enabled == null) {
                    return 409; // OMA Error: Conflict
                }
                else if (enabled) {
                    return 200; // OMA Success
                }
                return 408; // OMA Error: Timeout, device admin not enabled
            } else if (admin.isAdminActive()) {
                if (admin.removeAdmin()) {
                    return 200; // OMA Success
                }
                return 408; // OMA Error: Timeout, device admin not disabled
            }  else {
                return 200; // OMA Success
            }
        }
        else if (node.LocURI.startsWith("./TerminalSecurity/ActivationStatus")) {
            Logger2.d(TAG, "Activation Status Received", context);

            // Replacing this leaf only announces that activation completed; Data is not read.
            EventsBroadcaster.broadcastActivationCompleted(context);

            Logger2.d(TAG, "Activation Broadcast complete", context);

            return 200; // OMA Success
        }
        else if (node.LocURI.startsWith("./TerminalSecurity/EFRPID")) {
            // EFRP application
            Logger2.f(TAG, "Applying EFRP", context);

            // Below API 21 this branch does nothing and falls through. As the path matches none of
            // the later prefixes, it ends at 405.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devManager =
                        new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);

                Bundle bundle;
                // Null or empty Data disables; for example Data "" sets the flag to true and still
                // stores "" as the ID string.
                if (node.Data == null || node.Data.equals("")) {
                    // Disable EFRP
                    bundle = new Bundle();
                    Logger2.f(TAG, "Disabling Factory Reset Protection!", context);
                    bundle.putBoolean("disableFactoryResetProtectionAdmin", true);
                } else {
                    // Enable EFRP
                    bundle = new Bundle();
                    Logger2.f(TAG, "Enabling Factory Reset Protection!", context);
                    bundle.putBoolean("disableFactoryResetProtectionAdmin", false);
                }
                // The same bundle carries the flag and the ID string.
                Logger2.f(TAG, "We set these IDs: " + node.Data, context);
                bundle.putString("factoryResetProtectionAdmin", node.Data);
                // The bundle is set as the restrictions of the package named here for this admin
                // component, then read back only for the log line below.
                devManager.setApplicationRestrictions(admin.getComponentName(),
                        "com.google.android.gms",
                        bundle);

                Logger2.f(TAG, "We set the EFRP app restriction", context);

                Logger2.f(TAG, "ID: " +
                                devManager.getApplicationRestrictions(
                                        admin.getComponentName(),
                                                "com.google.android.gms")
                .getString("factoryResetProtectionAdmin"), context);

                Logger2.f(TAG, "Sending broadcast: com.google.android.gms.auth.FRP_CONFIG_CHANGED", context);
                // The broadcast tells receivers of that action that the configuration changed.
                context.sendBroadcast(new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED"));

                return 200; // OMA Success
            }
        }

        // From here on every path needs an active admin.
        if (!admin.isAdminActive()) {
			return 405; // OMA Error: Command not allowed
		}

        // For example "./TerminalSecurity/DeviceLock/LockCode" splits into ".",
        // "TerminalSecurity", "DeviceLock", "LockCode", so nodes[3] is the leaf name.
        String[] nodes = node.LocURI.split("/");

		if(node.LocURI.startsWith("./TerminalSecurity/DeviceLock")) {
			// Four segments is a direct DeviceLock leaf; five is the Compliance subtree.
			if(nodes.length == 4) {
                /**
                 * Receive the Lock code
                 */

				if(nodes[3].equals("LockCode")) {
					// Only stored here. A later LockLevel=1, here or under Parent, uses it; this
					// path returns 200 at the end of the method.
					lockcode = node.Data;
				}
                else if(nodes[3].equals("Android12Policy")) {
                    int res = 200;
                    // Quality is reset to unspecified before the complexity string is applied. The
                    // compliance action runs whether or not the level check passed, and 401 is
                    // returned below API 29.
                    if (Build.VERSION.SDK_INT >= 29) {
                        Logger2.f(TAG, "Setting the policy complexity to: " + node.Data, context);

                        LockObject.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                        LockObject.setRequiredPasswordComplexity(node.Data);
                    } else {
                        res = 401;
                        Logger2.f(TAG, "Android12Policy called on below 12 device", context);
                    }

                    PolicyComplianceManager.applyNonComplianceAction(context);

                    return res;
                }
				else if(nodes[3].equals("LockCodeMaxAttempts")) {
					// Each numeric setting is applied to the live policy and mirrored into
					// preferences. Data must be a decimal integer, or parseInt throws.
					LockObject.setMaximumFailedPasswordsForWipe(Integer.parseInt(node.Data));
					PassPrefs.setMaximumFailedPasswordsForWipe(Integer.parseInt(node.Data));
				}
				else if(nodes[3].equals("LockCodeMinLength")) {
					LockObject.setPasswordMinimumLength(Integer.parseInt(node.Data));
					PassPrefs.setPasswordMinimumLength(Integer.parseInt(node.Data));
				}
				else if(nodes[3].equals("LockCodeQuality")) {
					LockObject.setPasswordQuality(Integer.parseInt(node.Data));
					PassPrefs.setPasswordQuality(Integer.parseInt(node.Data));
				}
				else if(nodes[3].equals("LockLevel")) {
					// Data 1 sets lockcode as the password; any other value clears it.
					boolean lock = Integer.parseInt(node.Data) == 1;
					boolean success;

                    byte[] resetPasswordToken = null;
                    // A token is passed only on API 26+ and only after Token was replaced with a
                    // non-empty value; otherwise null is passed.
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        if (!tokenString.equals("")) {
                            resetPasswordToken = resetPasswordManager.decodeToken(tokenString);
                        }
                    }

					if (lock) {
                        Logger2.f(TAG, "Clearing the password policy before setting a new password", context);
                        // Loosening the policy first zeroes the quality, length, attempt and
                        // lock-time limits before lockcode is applied. lockcode is still null if
                        // LockCode was never replaced.
                        clearPasswordPolicy();
                        LockObject.clearPassword(resetPasswordToken);
						success = LockObject.resetPasswordTemporarily(lockcode, resetPasswordToken);
					}
					else {
                        clearPasswordPolicy();
						success = LockObject.clearPassword(resetPasswordToken);
					}
                    Logger2.c("TSEC", "success: " + success);
                    
					// Success locks the device and returns 200. A failed set still locks and
					// returns 220; a failed clear returns 500 without locking.
					if (success) {
						LockObject.lockNow();
						return 200;
					}
					else {
						if (lock) {
                            Logger2.f(TAG, " Could not set password. Locking device...", context);
							LockObject.lockNow();
							return 220;
						} else {
                            Logger2.f(TAG, " Could not clear password..", context);
							return 500;
						}
					}
				}
				else if(nodes[3].equals("MaxAutoLockPeriod")) {
					// The period is parsed as a long, applied and mirrored like the other
					// settings.
					LockObject.setMaximumTimeToLock(Long.parseLong(node.Data));
					PassPrefs.setMaximumTimeToLock(Long.parseLong(node.Data));
				}
                else if(nodes[3].equals("Token")) {
                    // Stored only on API 26+ where the helper exists. Below that the value is
                    // dropped, yet 200 is still returned.
                    if (resetPasswordManager != null)
                        tokenString = node.Data;

                    return 200;
                }
				else if(nodes[3].equals("LockNow")) {
					// Only 1 locks; any other integer is refused with 401.
					boolean lock = Integer.parseInt(node.Data) == 1;
					if (lock) {
						LockObject.lockNow();
						return 200;
					} else {
						return 401;
					}
				}
				else {
					// An unknown four-segment leaf returns 0, as do unknown segments and lengths
					// below.
					return 0;
				}
			}
			else if(nodes.length == 5) {

                /**
                 * Manage compliance setup
                 */

				if(nodes[3].equals("Compliance")) {

				    // Compliance settings are written only when isManagedByTestDPC holds;
				    // otherwise 405.
				    if (!ProvisioningStateUtil.isManagedByTestDPC(context)) {
				        return 405;
                    }

					// A null or empty value is refused with 401 before anything is written.
					if (node.Data == null || node.Data.equals("")) {
					    return 401;
                    }
					
					ActivationPreferences pref = new ActivationPreferences(context);

					if(nodes[4].equals("Action")) {
					    pref.setPPDefianceAction(node.Data);
					} else if(nodes[4].equals("Message")) {
                        pref.setPPDefianceMsg(node.Data);
                    } else if(nodes[4].equals("HiddenSystemApps")) {
                        pref.setPPDefianceHiddenSystemApps(node.Data);
                    } else {
                        return 0;
                    }
				} else {
					return 0;
				}
			}
			else {
				return 0;
			}
		}
		else if(node.LocURI.startsWith("./TerminalSecurity/Parent/DeviceLock")) {
			// No parent manager means no Parent leaf can be served, so 0 is returned.
			if (parentPolicyManager == null) {
				return 0;
			}

			if(nodes.length == 5) {
				if(nodes[4].equals("LockCode")) {
					// Shares the static lockcode with DeviceLock/LockCode, so either path sets the
					// code used by both LockLevel branches.
					lockcode = node.Data;
					return 200;
				}
				else if(nodes[4].equals("Android12Policy")) {
                    if (android.os.Build.VERSION.SDK_INT >= 31) {
                        // A value outside these four matches no case, so nothing is set, yet the
                        // compliance action still runs and 200 is returned.
                        switch (node.Data) {
                            case "NONE":
                                parentPolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
                                break;
                            case "LOW":
                                parentPolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
                                break;
                            case "MEDIUM":
                                parentPolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
                                break;
                            case "HIGH":
                                parentPolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
                                break;
                        }
                    } else {
                        Logger2.f(TAG, "Android12Policy called on below 12 device", context);
                        return 401;
                    }

                    PolicyComplianceManager.applyNonComplianceAction(context);
                    return 200;
				}
				else if(nodes[4].equals("LockCodeMaxAttempts")) {
					parentPolicyManager.setMaximumFailedPasswordsForWipe(admin.getComponentName(), Integer.parseInt(node.Data));
					return 200;
				}
				else if(nodes[4].equals("LockCodeMinLength")) {
                    int androidVersion = Build.VERSION.SDK_INT;
                    // From API 31 the value is neither applied nor saved. On API 30 a positive
                    // length first raises quality to at least NUMERIC: Data "6" with quality
                    // UNSPECIFIED sets NUMERIC, then length 6, while Data "0" applies nothing but
                    // is still saved as 0. Below API 30 the length is set directly.
                    if (androidVersion >= Build.VERSION_CODES.S) {
                        // Not applied from Android 12 on
                        return 200;
                    } else if (androidVersion >= Build.VERSION_CODES.R) {
                        if (Integer.parseInt(node.Data) > 0) {
                            if (parentPolicyManager.getPasswordQuality(admin.getComponentName()) < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                                Logger2.e(TAG, "Parent code length set to: " + Integer.parseInt(node.Data));

                                parentPolicyManager.setPasswordQuality(
                                        admin.getComponentName(),
                                        DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                            }
                            parentPolicyManager.setPasswordMinimumLength(
                                    admin.getComponentName(),
                                    Integer.parseInt(node.Data));
                        }
                    } else {
                        parentPolicyManager.setPasswordMinimumLength(
                                admin.getComponentName(),
                                Integer.parseInt(node.Data));
                    }

					PassPrefs.setPasswordMinimumLength(Integer.parseInt(node.Data));
					return 200;
				}
				else if(nodes[4].equals("LockCodeQuality")) {
                    int androidVersion = Build.VERSION.SDK_INT;
                    // API 31+ returns 200 without applying. Otherwise the quality is set, then
                    // sufficiency is checked and the compliance action run, in that order.
                    if (androidVersion >= Build.VERSION_CODES.S) {
                        // Not applied from Android 12 on
                        return 200;
                    }

					parentPolicyManager.setPasswordQuality(admin.getComponentName(), Integer.parseInt(node.Data));
                    QuickActions.checkPasswordSufficiency(context, admin, true);
                    PolicyComplianceManager.applyNonComplianceAction(context);
                    return 200;
				}
				else if(nodes[4].equals("MaxAutoLockPeriod")) {
					parentPolicyManager.setMaximumTimeToLock(admin.getComponentName(), Long.parseLong(node.Data));
					return 200;
				}
				else if(nodes[4].equals("LockLevel")) {
					// Unlike the own-profile branch, no reset token is used; an empty string is
					// passed to clear the password.
					boolean lock = Integer.parseInt(node.Data) == 1;

					boolean success = false;

					// The lock branch resets the parent password to the stored lockcode, the
					// other clears it. Only the lock branch catches exceptions.
					if (lock) {
						try {
                            clearParentPasswordPolicy();
							success = parentPolicyManager.resetPassword(lockcode, 0);
						} catch (Exception e) {
							e.printStackTrace();
							success = false;
						}
					}
					else {
                        clearParentPasswordPolicy();
						success = parentPolicyManager.resetPassword("", 0);
					}

					// On success control does not return here. It falls through to lockNow below
					// and returns 200.
					if (!success) {
						if (lock) {
                            Logger2.f(TAG, " Could not set password. Locking device...", context);
                            parentPolicyManager.lockNow();
							return 220;
						} else {
                            Logger2.f(TAG, " Could not clear password..", context);
							return 500;
						}
					}
				}
				else if(nodes[4].equals("LockNow")) {
					boolean lock = Integer.parseInt(node.Data) == 1;
					// Only 1 is accepted; it reaches the shared lockNow after this block.
					if (!lock) {
						return 401;
					}
				}
				else {
					return 0;
				}
			}
			else {
				return 0;
			}
			
			// This is reached only by a successful LockLevel and by LockNow=1.
			// Every other parent leaf has already returned.
			parentPolicyManager.lockNow();
		}
		else if(node.LocURI.startsWith("./TerminalSecurity/Message")) {
			// Message leaves need exactly four segments.
			if(nodes.length == 4) {
				if(nodes[3].equals("Title")) {
					// Title and Content are only stored in static fields and return 200; they are
					// read when Sound is replaced.
					title = node.Data;
				}
				else if(nodes[3].equals("Content")) {
					message = node.Data;
				}
				else if (nodes[3].equals("Sound")) { 
					
					// The profile-owner broadcast is sent before the empty-message check, so it
					// goes out even when 405 follows, carrying whatever message holds at that
					// moment.
					if (ProvisioningStateUtil.isProfileOwner(context)) {
						Logger2.f("RicaWifi", "broadcasting locked_with_sound", context);

						Intent sendIntent = new Intent("locked_with_sound");
						sendIntent.putExtra("message", message);
						context.sendBroadcast(sendIntent);
							
						Logger2.f("RicaWifi", "done broadcasting locked_with_sound", context);
					}
						

					// Data "1" requests sound; any other value means none.
					boolean sound = node.Data.equals("1");
					if(message == null || message.equals("")) {
						return 405;
					}
					// run() reads message and title from the static fields when it executes, not
					// values captured here. FLAG_ACTIVITY_NEW_TASK is needed to start an activity
					// from a context that is not an activity.
					new Thread() {
				        @Override
				        public void run() {
				        	Intent lock = new Intent(context, DialogActivity.class);
				        	lock.putExtra("Sound", sound);
				        	lock.putExtra("Message", message);
				        	lock.putExtra("Title", title);
				        	lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        	context.startActivity(lock);
				        }
					}.start();
				}
				else {
					return 0;
				}
			}
			else {
				// Any Message path without exactly four segments, including
				// ./TerminalSecurity/Message itself, is refused.
				return 405;
			}
		}
        else {
			return 405; // OMA Error: Command not allowed
		}
		// Reached by leaves that only store or set a value and by the Parent lockNow path.
		return 200;
	}

    /**
     * Only the token leaf can be deleted. From API 26 the helper's stored token is set to empty,
     * so the next Get on Token/Active generates a fresh one.
     */
    @Override
	public int DeleteNode(String LocURI) {
        Logger2.d(TAG, "DELETE TOKEN PATH, " + LocURI, context);

        if (LocURI.startsWith("./TerminalSecurity/DeviceLock/Token")) {
            if (Build.VERSION.SDK_INT >= 26) {
                resetPasswordManager.setToken("");
            } else {
                return 405; // OMA Error: Command not allowed
            }

            Logger2.d(TAG, "Token is cleared!", context);

            return 200; // OMA Success
        }

		return 405; // OMA Error: Command not allowed
	}

    @Override
	public void CommitAdd(OmaTreeItem node) {}

    /**
     * Returns the leaf as an item with format and value, or null when the path or state gives
     * nothing to report. Interior nodes list their children separated by "/".
     */
    @Override
	public OmaTreeItem GetNode(String LocURI) {
		String[] nodes = LocURI.split("/");
        if (LocURI.equals("./TerminalSecurity")) {
            return new OmaTreeItem(LocURI, "node", null, "DeviceLock/DeviceWipe/Enabled/PartialWipe");
        }

		if (LocURI.equals("./TerminalSecurity/EFRPID")) {

            // EFRP application
            Logger2.f(TAG, "Applying EFRP", context);

            // Below API 21 this falls through to the final return null. Only an owner may read
            // the restrictions: any other admin has no ids.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devManager =
                        new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
                // When isManagedByTestDPC is false, the empty string is returned without reading
                // restrictions.
                String EFRPID = !ProvisioningStateUtil.isManagedByTestDPC(context) ? "" : devManager.getApplicationRestrictions(
                        admin.getComponentName(),
                        "com.google.android.gms").getString("factoryResetProtectionAdmin");

                return new OmaTreeItem(LocURI, "chr", null, EFRPID);
            }
        }
        else if (LocURI.equals("./TerminalSecurity/DeviceLock")) {
			return new OmaTreeItem(LocURI, "node", null, "LockCode/LockCodeMaxAttempts/LockCodeMinLength/LockCodeQuality/LockLevel/MaxAutoLockPeriod");
		}
		else if (LocURI.equals("./TerminalSecurity/LostMode")) {
            return new OmaTreeItem(LocURI, "node", null, new LostModeManager(context).getLostMode() ? "1" : "0");
        }
		else if (LocURI.startsWith("./TerminalSecurity/DeviceLock") && !LocURI.startsWith("./TerminalSecurity/DeviceLock/Compliance/")) {
			if(nodes.length == 4) {
				// Reading a policy leaf needs an active admin; null otherwise.
				if (!admin.isAdminActive()) {
					return null;
				}

				if(nodes[3].equals("LockCode")) {
					// The lock code itself is never reported.
					return new OmaTreeItem(LocURI, "chr", null, "not_available");
				}
                else if(nodes[3].equals("Android12Policy")) {
                    // Below API 31 the value is the string "401", not a status code.
                    String result = "401";
                    if (Build.VERSION.SDK_INT >= 31) {
                        result = LockObject.complexityName(LockObject.getRequiredPasswordComplexity());
                    }
                    return new OmaTreeItem(LocURI, "node", null, "" + result);
                }
                else if(nodes[3].equals("LockCodeMaxAttempts")) {
					return new OmaTreeItem(LocURI, "int", null, "" + LockObject.getMaximumFailedPasswordsForWipe());
				}
				else if(nodes[3].equals("LockCodeMinLength")) {
					return new OmaTreeItem(LocURI, "int", null, "" + LockObject.getPasswordMinimumLength());
				}
				else if(nodes[3].equals("LockCodeQuality")) {
					return new OmaTreeItem(LocURI, "int", null, "" + LockObject.getPasswordQuality());
				}
				else if(nodes[3].equals("LockLevel")) {
					// 1 when the current password meets the policy, else 0.
					return new OmaTreeItem(LocURI, "int", null, LockObject.isActivePasswordSufficient() ? "1" : "0");
				}
				else if(nodes[3].equals("MaxAutoLockPeriod")) {
					return new OmaTreeItem(LocURI, "int", null, "" + LockObject.getMaximumTimeToLock());
				}
			} else if (nodes.length == 5) {
                // Only DeviceLock/Token/Status and DeviceLock/Token/Active are served at five
                // segments, and only on API 26+.
                if (!nodes[3].equals("Token") || resetPasswordManager == null || Build.VERSION.SDK_INT < 26) {
                    return null;
                }

                if (nodes[4].equals("Status")) {

                    // An active token always refreshes the recorded status to 200 before it is
                    // read.
                    if (resetPasswordManager.isResetPasswordTokenActive()) {
                        resetPasswordManager.setTokenStatus(200);
                    }
                    int tokenStatus = resetPasswordManager.getTokenStatus();
                    Logger2.d(TAG, "Token Status: " + tokenStatus, context);

                    // 212 is the status this code records after calling activatePasswordToken. On
                    // that status a new random token is generated and reset; if the reset fails,
                    // 212 is returned unchanged as an int.
                    if (tokenStatus == 212)
                    {
                        byte[] tokenBytes = resetPasswordManager.generateRandomPasswordToken();

                        if (!resetPasswordManager.resetPasswordToken(tokenBytes)) {
                            Logger2.f(TAG, "Could not reset token!", context);
                            return new OmaTreeItem(LocURI, "int", null, "" + tokenStatus);
                        }

                        String tokenText = resetPasswordManager.encodeToken(tokenBytes);

                        resetPasswordManager.setToken(tokenText);

                        // When the new token is active at once, 200 is recorded and returned.
                        // Otherwise activation is started and 212 is recorded and returned, so the
                        // next Status read repeats this block.
                        if (resetPasswordManager.isResetPasswordTokenActive()) {
                            resetPasswordManager.setTokenStatus(200);
                            Logger2.d(TAG, "Token is Active! returning token to server...", context);
                            return new OmaTreeItem(LocURI, "chr", null, "200");
                        } else {
                            resetPasswordManager.activatePasswordToken(context);
                            resetPasswordManager.setTokenStatus(212);
                            Logger2.d(TAG, "Token is Requested!", context);
                            return new OmaTreeItem(LocURI, "chr", null, "212");
                        }
                    }

                    return new OmaTreeItem(LocURI, "int", null, "" + tokenStatus);
                }
                else if (nodes[4].equals("Active")) {

                    // Active returns the encoded token text, which the server can send back
                    // through Replace on DeviceLock/Token.
                    String tokenText = resetPasswordManager.getToken();

                    // A fresh token is generated when none is stored or the stored one is
                    // inactive. After DeleteNode clears it, for example, the next read builds a
                    // new token and returns its text if active at once, else "212"; a failed reset
                    // returns "401".
                    if (resetPasswordManager.getToken().equals("") || !resetPasswordManager.isResetPasswordTokenActive()) {

                        byte[] tokenBytes = resetPasswordManager.generateRandomPasswordToken();

                        if (!resetPasswordManager.resetPasswordToken(tokenBytes)) {
                            Logger2.f(TAG, "Could not reset token!", context);
                            return new OmaTreeItem(LocURI, "chr", null, "401");
                        }

                        tokenText = resetPasswordManager.encodeToken(tokenBytes);

                        resetPasswordManager.setToken(tokenText);

                        if (resetPasswordManager.isResetPasswordTokenActive()) {
                            resetPasswordManager.setTokenStatus(200);
                            Logger2.d(TAG, "Token is Active! returning token to server...", context);
                            return new OmaTreeItem(LocURI, "chr", null, tokenText);
                        }

                        resetPasswordManager.activatePasswordToken(context);
                        resetPasswordManager.setTokenStatus(212);
                        Logger2.d(TAG, "Token is Requested!", context);
                        return new OmaTreeItem(LocURI, "chr", null, "212");
                    }

                    return new OmaTreeItem(LocURI, "chr", null, tokenText);
                }
            }
		}
		else if (LocURI.startsWith("./TerminalSecurity/Parent/DeviceLock")) {
			// No parent manager means no Parent leaf can be read.
			if (parentPolicyManager == null) {
				return null;
			}

			if (nodes.length == 5) {
				if (nodes[4].equals("LockCode")) {
					return new OmaTreeItem(LocURI, "chr", null, "not_available");
				}
				else if(nodes[4].equals("Android12Policy")) {
                    // Below API 31 this leaf returns nothing and falls to the null at the end. The
                    // parent's complexity value is named by the own-profile helper.
                    if (android.os.Build.VERSION.SDK_INT >= 31) {
                        return new OmaTreeItem(LocURI, "node", null,
                                "" + LockObject.complexityName(parentPolicyManager.getRequiredPasswordComplexity()));
                    }
                }
				else if(nodes[4].equals("LockCodeMaxAttempts")) {
					return new OmaTreeItem(LocURI, "int", null, ""
							+ parentPolicyManager.getMaximumFailedPasswordsForWipe(admin.getComponentName()));
				}
				else if(nodes[4].equals("LockCodeMinLength")) {
					return new OmaTreeItem(LocURI, "int", null, ""
							+ parentPolicyManager.getPasswordMinimumLength(admin.getComponentName()));
				}
				else if(nodes[4].equals("LockCodeQuality")) {
					return new OmaTreeItem(LocURI, "int", null, ""
							+ parentPolicyManager.getPasswordQuality(admin.getComponentName()));
				}
				else if(nodes[4].equals("LockLevel")) {
					return new OmaTreeItem(LocURI, "int", null, parentPolicyManager.isActivePasswordSufficient() ? "1" : "0");
				}
				else if(nodes[4].equals("MaxAutoLockPeriod")) {
					return new OmaTreeItem(LocURI, "int", null, ""
							+ parentPolicyManager.getMaximumTimeToLock(admin.getComponentName()));
				}
			}
		}
		else if (nodes.length == 5){
            // Five-segment paths not caught above land here, including DeviceLock/Compliance ones,
            // which the DeviceLock branch excludes.
            if(nodes[3].equals("Compliance")) {
                // Read under the same owner condition that Replace writes under; otherwise an
                // empty value is returned.
                if (!ProvisioningStateUtil.isManagedByTestDPC(context)) {
                    return new OmaTreeItem(LocURI, "chr", null, "");
                }

                ActivationPreferences prefs = new ActivationPreferences(context);

                if(nodes[4].equals("Action")) {
                    String pPolicyAction = prefs.getPPDefianceAction();
                    return new OmaTreeItem(LocURI, "chr", null, pPolicyAction);
                }
                else if(nodes[4].equals("Message")) {
                    String pPolicyMessage = prefs.getPPDefianceMsg();
                    return new OmaTreeItem(LocURI, "chr", null, pPolicyMessage);
                }
                else if(nodes[4].equals("HiddenSystemApps")) {
                    String pPolicyHiddenSystemApps = prefs.getPPDefianceHiddenSystemApps();
                    return new OmaTreeItem(LocURI, "chr", null, pPolicyHiddenSystemApps);
                }
            }
        }
        else if (LocURI.equals("./TerminalSecurity/PartialWipe")) {
		// These children are the PartialWipe execute targets.
		return new OmaTreeItem(LocURI, "node", null, "Calendar/Contacts/Messages/MMCDocuments");
		}
		else if (LocURI.equals("./TerminalSecurity/Enabled")) {
			return new OmaTreeItem(LocURI, "int", null, admin.isAdminActive() ? "1" : "0");
		}
        else if (LocURI.equals("./TerminalSecurity/RejectedPermissions")) {
            // A null or empty list gives an empty value and no broadcast.
            List<String> disabledPermissions = UserPermission.getDisabledPermissions(context);
            if (disabledPermissions == null || disabledPermissions.size() == 0) {
                return new OmaTreeItem(LocURI, "chr", null, "");
            }

            boolean shouldShowPersistentNotification = true;
            String [] nonPersistentNotificationPermissions =
                    context.getResources().getStringArray(R.array.nonpersistent_notification_permissions);

            // shouldShowPersistentNotification becomes false only if every disabled permission
            // appears in the non-persistent array. For example, disabled [A, B] with array [A]: A
            // is found, B is not, the loop breaks with found false and the notification stays
            // persistent. An empty array leaves it true.
            if (nonPersistentNotificationPermissions != null && nonPersistentNotificationPermissions.length > 0) {
                Logger2.d(TAG, "Optional permissions read", context);
                boolean found = true;

                for (String permission : disabledPermissions) {
                    found = false;

                    for (String nonPNtPermission : nonPersistentNotificationPermissions) {

                        Logger2.d(TAG, permission + " |||| " + nonPNtPermission, context);

                        if (permission.equals(nonPNtPermission)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        break;
                    }
                }

                // Only non-persistent permissions are missing
                if (found) {
                    shouldShowPersistentNotification = false;
                }
            }

            Logger2.d(TAG, "Should show persistent notification? " + shouldShowPersistentNotification, context);

            // The comma-joined list is returned either way, but reading this leaf also sends the
            // missing-permissions broadcast once activated.
            String perms = TextUtils.join(",", disabledPermissions);
            if (ActivationUtils.isActivated(context)) {
                EventsBroadcaster.broadcastMissingPermissions(
                        context,
                        shouldShowPersistentNotification);
            }

            return new OmaTreeItem(LocURI, "chr", null, perms);
        }
        else if (LocURI.equals("./TerminalSecurity/BatteryWhiteList")) {
            // isIgnoringBatteryOptimizations exists from API 23; below it an empty value is
            // returned.
            if (Build.VERSION.SDK_INT < 23) {
                return new OmaTreeItem(LocURI, "chr", null, "");
            }

            // When isManagedByTestDPC holds, 1 is reported without asking PowerManager.
            if (ProvisioningStateUtil.isManagedByTestDPC(context)) {
                return new OmaTreeItem(LocURI, "chr", null, "1");
            }

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());

            String statusStr = "1";

            // Not exempt gives 0 and, once activated, a missing-permissions broadcast with the
            // persistent flag set.
            if (!isIgnoringBatteryOptimizations) {
                statusStr = "0";
                if (ActivationUtils.isActivated(context)) {
                    EventsBroadcaster.broadcastMissingPermissions(
                            context,
                            true);
                }
            }
            return new OmaTreeItem(LocURI, "chr", null, statusStr);
        }
		else {
			return null;
		}
		
		// Reached by branches that matched a prefix but no leaf, such as an unknown DeviceLock
		// leaf or Parent Android12Policy below API 31.
		return null;
	}

    /**
     * Runs one action path; each action needs an active admin.
     */
    @Override
	public int ExecuteNode(String path) {
		if (!admin.isAdminActive()) {
			return 405; // OMA Error: Command not allowed
		}
			
		switch(path) {
		case "./TerminalSecurity/DeviceWipe":
            // The factory reset runs inside a Runnable handed to MobitUtils.addPostponedCommand
            // rather than here, and 220 is returned without waiting for it.
            MobitUtils.addPostponedCommand(new Runnable() {
                @Override
                public void run() {
                    WipeObject.confirmFactoryReset(
                            true,
                            true, "7a7a");
                }
            });
            return 220;
		case "./TerminalSecurity/PartialWipe/Calendar":
			// Only the calendar wipe catches exceptions; a throw maps to 500, like a false result.
			try {
				boolean result = WipeObject.wipeCalendar();
				return result ? 200 : 500;
			} catch (Exception e){
				return 500;
			}
		case "./TerminalSecurity/PartialWipe/Contacts":
			boolean result = WipeObject.wipeContacts();
			return result ? 200 : 500;
		case "./TerminalSecurity/PartialWipe/MMCDocuments":
		    boolean res2 = WipeObject.wipeMMCDocuments();
		    return res2 ? 200 : 500;
        // Checks password sufficiency, then applies the compliance action, then breaks to the 200
        // below.
        case "./TerminalSecurity/DeviceLock/Compliance/Enforce":
            QuickActions.checkPasswordSufficiency(context, admin, true);
            PolicyComplianceManager.applyNonComplianceAction(context);
            break;
		// Any other path, including PartialWipe/Messages, is refused.
		default:
			return 405; // OMA Error: Command not allowed
		}

		return 200;
	}

    /**
     * Resets the own-profile policy to its loosest values and mirrors zeros into preferences. The
     * live minimum length is cleared only up to API 30, but the saved length is zeroed on every
     * level. LockLevel calls this before setting or clearing the password.
     */
    public void clearPasswordPolicy() {
        LockObject.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        PassPrefs.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        if (android.os.Build.VERSION.SDK_INT <= 30) {
            LockObject.setPasswordMinimumLength(0);
        }
        PassPrefs.setPasswordMinimumLength(0);
        LockObject.setMaximumFailedPasswordsForWipe(0);
        PassPrefs.setMaximumFailedPasswordsForWipe(0);
        LockObject.setMaximumTimeToLock(0);
        PassPrefs.setMaximumTimeToLock(0);
    }

    /**
     * Same reset for the parent manager, with no preferences mirror. The caller needs a non-null
     * parentPolicyManager, which ReplaceNode checks at the start of its Parent branch.
     */
    public void clearParentPasswordPolicy() {
        parentPolicyManager.setPasswordQuality(
            admin.getComponentName(),
            DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        if (android.os.Build.VERSION.SDK_INT <= 30) {
            parentPolicyManager.setPasswordMinimumLength(admin.getComponentName(), 0);
        }
        parentPolicyManager.setMaximumFailedPasswordsForWipe(admin.getComponentName(), 0);
        parentPolicyManager.setMaximumTimeToLock(admin.getComponentName(), 0);
    }

}
