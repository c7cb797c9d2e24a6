/*
 * Lets the management server configure and launch a backup application on the device. ReplaceNode
 * stores the settings (target package, action, items, UI mode, and notification ticker, content
 * and error texts) in static fields shared by every instance. ExecuteNode on ./Ext/MyBackup/Start
 * reads those fields, so the replaces must come before the execute. In UI mode the start posts a
 * notification that opens the app. Otherwise it launches the app, sends it an ordered broadcast
 * carrying a PendingIntent, and waits up to 20 seconds for a reply whose result code becomes the
 * command status.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.util.CallbackWaiter;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.util.DialogBuilder;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.List;

public class MyBackup extends OmaTreeNode {

	private static final String TAG = MyBackup.class.getSimpleName();

	/**
	 * Root of this subtree; ExecuteNode and ReplaceNode only handle paths strictly below it.
	 */
	private static final String PATH = "./Ext/MyBackup";
	
	private static final String ACTION = "Action";
	private static final String ITEMS = "Items";
	private static final String PACKAGE_NAME = "PackageName";
	private static final String UIMODE = "UIMode";
	
	private static final String START = "Start";
	
	/**
	 * Action of the reply broadcast; the PendingIntent handed to the app and the receiver's filter
	 * both use it, which is how a reply reaches this class.
	 */
	private static final String DELIVERED = "SMS_DELIVERED";
    private PendingIntent pintent;

    private CallbackWaiter waiter;
    
    private BroadcastReceiver receiver;
    
    /**
     * Result code of the last reply, set to -1 before each broadcast so that -1 afterwards means
     * the receiver was not called.
     */
    private int code;
    
    private final static String NOTIFICATION = "Notification";
    private final static String CONTENT = "Content";
    private final static String TICKER = "Ticker";
    private final static String ERROR = "Error";

    /**
     * Settings written by ReplaceNode; being static they are shared by all instances and persist
     * until ClearCache, which does not reset error_msg.
     */
    private static String error_msg;
    private static String notification_ticker;
    private static String notification_content;

    
    private static String package_name;
    private static String action;
    private static String items;
    
    private static boolean uimode;
	
	public MyBackup(Context context, OmaTreeEngine engine) {
		super(context, engine);

		// FLAG_CANCEL_CURRENT replaces any existing PendingIntent for the same action, and
		// FLAG_IMMUTABLE keeps the receiving app from altering the intent.
		pintent = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        waiter = new CallbackWaiter();
        
        // When the reply arrives, its result code is stored in code and clearCallback releases the
        // thread blocked in ExecuteNode.
        receiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                code = getResultCode();
                Logger2.info(TAG, "ResultCode: " +
                        getResultCode(), context);
                waiter.clearCallback();
            }
        };
	}

	@Override
	public int AddNode(OmaTreeItem item) {
        return 405;
	}

	@Override
	public void ClearCache() {
		package_name = null;
		action = null;
		items = null;
		uimode = false;
        notification_ticker = null;
        notification_content = null;
	}

	@Override
	public void CommitAdd(OmaTreeItem item) {
	}

	@Override
	public int DeleteNode(String nodeUri) {
        return 405;
	}

	@Override
	public int ExecuteNode(String nodeUri) {
		if (!nodeUri.equals(PATH) && nodeUri.startsWith(PATH)) {
			// Strips the root and its slash, so ./Ext/MyBackup/Start leaves Start as tokens[0].
			String path = nodeUri.substring((PATH + "/").length());

			String[] tokens = path.split("/");

			if (tokens[0].equals(START)) {
				
				Applications appsInterface =
						new Applications(context);
			
				boolean has_mybackup = false;
				// The resource name is used only when no PackageName was set through ReplaceNode.
				if (package_name == null)
					package_name =
				        context.getString(R.string.mybackup_package_name);				
				has_mybackup = appsInterface.isInstalled(package_name);
				
                boolean has_old_mybackup =
                        context.getResources().getBoolean(R.bool.has_old_mybackup);			
				
                // If the chosen package is not installed, the resource flag decides between
                // switching to the old package name, which is not checked for installation here,
                // and failing with 401.
                if (!has_mybackup && has_old_mybackup) {
                    package_name =
                        context.getString(R.string.old_mybackup_package_name);
				} else if (!has_mybackup && !has_old_mybackup) {
				    return 401;
				}

                Logger2.debug(TAG, "MyBackup PackageName before Launch: " + package_name, context);
				
				// In UI mode the app is not started directly; the notification lets the user open
				// it.
				if(uimode){
					Logger2.trace("Rica", "UIMODE is true", context);
					
					PackageManager pmanager = context.getPackageManager();
					Intent nextIntent = pmanager.getLaunchIntentForPackage(package_name);
					// A package without a launch intent cannot be opened from the notification, so
					// the start fails with 401.
					if (nextIntent == null)
						return 401;
					
					PendingIntent inA = PendingIntent.getActivity(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
										
					NotificationCompat.Builder mBuilder =
					        new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
					mBuilder.setContentIntent(inA);
					mBuilder.setContentTitle(context.getString(R.string.app_name));
					mBuilder.setTicker(notification_ticker);
					mBuilder.setContentText(notification_content);
					mBuilder.setWhen(System.currentTimeMillis());
					
					mBuilder.setAutoCancel(true);
					// -1 is Notification.DEFAULT_ALL and priority 2 is the maximum; ongoing keeps
					// the notification in place until it is tapped, when auto-cancel removes it.
					mBuilder.setDefaults(-1);
					mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert);										
					mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification_content));
					
					mBuilder.setPriority(2);
					mBuilder.setOngoing(true);

					Notification notification = mBuilder.build();

					NotificationManager mNotificationManager =
							(NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);
					// Posting under a fixed tag and id replaces any earlier notification from this
					// node instead of stacking them.
					mNotificationManager.notify(TAG, 0, notification);
					return 200;
				
				} else {
					Logger2.trace("Rica", "UIMODE is false", context);

					boolean installed = false;
					final PackageManager pm = context.getPackageManager();
					// The package is checked again against the full installed list; only a match
					// leads to the launch and the broadcast.
					List<ApplicationInfo> packages =
							pm.getInstalledApplications(0);
					for (ApplicationInfo packageInfo : packages) {
						Logger2.trace("Rica", "IS "+ packageInfo.packageName +" the same as "+package_name+"??", context);
						if(packageInfo.packageName.equals(package_name)){
							Logger2.trace("Rica", "YES IT IS", context);
							installed = true;
						}else{
							Logger2.trace("Rica", "No it is not", context);
						}						
					}


							
					if(installed){
						Logger2.trace("Rica", "The backup is HERE", context);	
						
						Intent dialogIntent = pm.getLaunchIntentForPackage(package_name);
						context.startActivity(dialogIntent);
						Logger2.trace("Rica", "prebroadcast started", context);	
										
						Intent OMAintent = new Intent();
						// The action is the package name plus the configured Action, e.g. package
						// a.b and action BACKUP give a.b.BACKUP, and setPackage limits delivery to
						// that app.
						OMAintent.setAction(package_name + "." + action);
						OMAintent.putExtra("ui_mode", uimode);
						OMAintent.putExtra("contents", items);
						// The sender extra carries the PendingIntent through which the reply can
						// come back.
						OMAintent.putExtra("sender", pintent);
						OMAintent.setPackage(package_name);
						
						
						code = -1;
						// From Android 13 a runtime receiver must declare its export state; it is
						// not exported, since the reply arrives through this app's own
						// PendingIntent.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
							context.registerReceiver(receiver, new IntentFilter(DELIVERED), Context.RECEIVER_NOT_EXPORTED);
						else
							context.registerReceiver(receiver, new IntentFilter(DELIVERED));
						context.sendOrderedBroadcast(OMAintent, null);
						
						// Blocks the calling thread until the receiver clears the waiter or 20000
						// ms pass; the receiver is unregistered right after, in either case.
						waiter.awaitTimeout(20000L);
						
						context.unregisterReceiver(receiver);
						
						// Replies of 200 and 401 become the command status; -1 builds an error
						// dialog from error_msg, and every other code falls through to 405.
						switch(code){
							case 200:
								return 200;								
							case 401:
								return 401;
							case -1:
								DialogBuilder builder =
								        new DialogBuilder();
                                builder.setIcon(android.R.drawable.ic_dialog_alert);
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(error_msg);
                                builder.setPositiveButton(android.R.string.ok, null);
                                if (uimode) {
                                    builder.show(context, true);
                                }
						}
					} else {
						Logger2.trace("Rica", "The backup is not here", context);
					}
				}
			}
		}
		// Paths other than Start, a package absent from the installed list and unrecognised reply
		// codes all end in 405.
		return 405;
	}
	
	@Override
	public OmaTreeItem GetNode(String nodeUri) {
		// Nothing in this subtree is readable.
		return null;
	}

	@Override
	public int ReplaceNode(OmaTreeItem item) {
		String path = item.LocURI;

		if (!path.equals(PATH) && path.startsWith(PATH)) {
			// For ./Ext/MyBackup/Notification/Ticker this leaves the tokens Notification and
			// Ticker.
			String newPath = path.substring((PATH + "/").length());

			String[] tokens = newPath.split("/");			
			
	        Logger2.trace(TAG, "PATH: " + path,
                    context);
	        
	        if(tokens[0].equals(ACTION)){
	        	action = item.Data;
				return 200;	        	
	        }else if(tokens[0].equals(ITEMS)){
	        	items = item.Data;
				return 200;	        	
			}else if(tokens[0].equals(PACKAGE_NAME)){
			    package_name = item.Data;
			    return 200;
			}else if(tokens[0].equals(UIMODE)){
				// Only the exact value "1" enables UI mode; any other value turns it off.
				uimode = item.Data.equals("1");
				return 200;
            }else if (tokens[0].equals(NOTIFICATION)) {

                Logger2.trace(TAG, "TOKENS: " + TextUtils.join("-", tokens),
                        context);
                String value = item.Data;

                // Notification settings use the second segment to pick the ticker, the content or
                // the error text.
                if (tokens[1].equals(TICKER)) {
                    notification_ticker = value;
                    return 200;
                }

                else if (tokens[1].equals(CONTENT)) {
                    notification_content = value;
                    Logger2.verbose(TAG, "message: value=" + notification_content);
                    return 200;
                }
                else if (tokens[1].equals(ERROR)) {
                  error_msg = value;
                  return 200;
                }
                else {
                    Logger2.trace(TAG, "no match for token[1]!", context);
                    return 405;
                }
            } else {
                // no other nodes to handle at this moment

                Logger2.roamingPolicy.log("NOP!");
            }	        
			
		}

		// Unknown settings and the root path itself are refused with 405.
		return 405;
	}

}
