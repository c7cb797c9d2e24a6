/*
 * Serves an OMA tree node that forwards Get, Add, Delete and Exec on paths under the configuration
 * manager's prefix to the ConfigurationSubFeature objects the manager resolves from a path. The
 * constructor registers DeviceAdminReceiver with the DeviceAdminController and gets the manager
 * with that component name. If that fails the manager stays null, and then GetNode returns null
 * while AddNode, DeleteNode and ExecuteNode return 405. AddNode passes a leaf and its data to a
 * subfeature as an attribute, ExecuteNode calls a subfeature's add(), and DeleteNode calls
 * remove(). For application configs, DeleteNode wraps remove() in install checks, a wait and a
 * user notification.
 */
package com.welrerel.omadm.omatree.nodes.ext.sony;

import android.content.Context;

import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.util.Logger2;
import com.quavarel.sony.ConfigurationManager;
import com.quavarel.sony.utils.configurationmanager.ConfigurationSubFeature;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.db.ApplicationtoUninstallDB;
import com.welrerel.omadm.db.UninstallAppInfo;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.omatree.nodes.ext.Apps;
import com.welrerel.omadm.receivers.ApplicationsReceiver;
import com.welrerel.omadm.sony.R;

import java.util.Locale;
import java.util.Random;

@SuppressWarnings("unchecked")
public class Configuration extends OmaTreeNode
{
	
	private String TAG = Configuration.class.getSimpleName();
	private DeviceAdminController admin;
	private ConfigurationManager sonyConfigurationManager;
	/**
	 * Set from getPathPrefix() at construction and only printed; the methods below call
	 * getPathPrefix() afresh each time.
	 */
	private String Path_All_Supported_Nodes;
	

	public Configuration(Context context, OmaTreeEngine engine)
	{
		super(context, engine);
		// If getInstance throws, admin and its receiver are already set even though the manager
		// stays null.
		try
		{
			this.admin=engine.getFunction(DeviceAdminController.class);
			admin.setAdminReceiver(DeviceAdminReceiver.class);
			sonyConfigurationManager = ConfigurationManager.getInstance(context,admin.getComponentName());
			Path_All_Supported_Nodes = sonyConfigurationManager.getPathPrefix();
			System.out.println("Path of all supported nodes is:"+Path_All_Supported_Nodes);
		}
		catch(ClassNotFoundException e)
		{
			Logger2.log(TAG, "There's no Sony Enterprise API probably on this device!", context);
			e.printStackTrace();
		}
		catch(Exception e)
		{
			Logger2.log(TAG, "error handling sonyConfigurationManager!", context);
			e.printStackTrace();
		}

	}

	@SuppressWarnings("rawtypes")
	@Override
	public OmaTreeItem GetNode(String path) throws Exception
	{
		if (sonyConfigurationManager == null)
		{
			Logger2.log(TAG, "Sony Enterprise API is not installed", context);
			return null;
		}
	
		Logger2.log(TAG, "path is:"+path.toLowerCase(Locale.US), context);
		Logger2.log(TAG, "prefix path is:"+sonyConfigurationManager.getPathPrefix().toLowerCase(Locale.US), context);

		// Two lookups: the trunk of path, then the trunk of that trunk, so the checks below try
		// the nearer level first.
		String trunkPath_ToFeature =sonyConfigurationManager.getTrunkFromPath(path);
		String trunkPath_ToSubFeature = sonyConfigurationManager.getTrunkFromPath(trunkPath_ToFeature);
		
		Logger2.log(TAG, "phase0", context);
        // A subfeature found at the trunk answers with its installed list turned into text by
        // string concatenation, so a null list would read as "null".
        if(sonyConfigurationManager.getSubFeatureForPath(trunkPath_ToFeature) != null)
        {
        	ConfigurationSubFeature subfeature = ((ConfigurationSubFeature) sonyConfigurationManager.getSubFeatureForPath(trunkPath_ToFeature));
        	return new OmaTreeItem(path, "node", null,  subfeature.getInstalledList()+"");
         }

		Logger2.log(TAG, "phase1", context);
        // Otherwise a subfeature one level higher answers get(leaf, leaf2), where leaf is the leaf
        // of the trunk and leaf2 the leaf of path, so both of the last two levels reach it.
        if(sonyConfigurationManager.getSubFeatureForPath(trunkPath_ToSubFeature) != null)
        {
        	ConfigurationSubFeature subfeature = ((ConfigurationSubFeature) sonyConfigurationManager.getSubFeatureForPath(trunkPath_ToSubFeature)); 
        	String leaf  = sonyConfigurationManager.getLeafFromPath(trunkPath_ToFeature);
        	String leaf2 = sonyConfigurationManager.getLeafFromPath(path);

        	return new OmaTreeItem(path, "node", null, subfeature.get(leaf,leaf2));
        }

		Logger2.log(TAG, "phase2", context);
		// Matches when path, ignoring case, is a leading part of the prefix: with prefix
		// ./Vendor/Config, the paths ./Vendor, ./Vendor/Config and even ./Vendor/Con all list the
		// supported subfeatures, since the test is on characters, not segments.
		if(sonyConfigurationManager.getPathPrefix().toLowerCase(Locale.US).startsWith(path.toLowerCase(Locale.US)))
	        {
        	    return new OmaTreeItem(path, "node", null, sonyConfigurationManager.getSupportedSubFeaturesList()+"");
       	
       }

		Logger2.log(TAG, "phase3", context);
		Logger2.log(TAG, "Path cannot be treated by this class", context);
		return null;
	}


	@Override
	public int AddNode(OmaTreeItem omadmItem)
	{
		Logger2.log(TAG, "received URI:"+omadmItem.LocURI, context);
		if (sonyConfigurationManager == null)
		{
			Logger2.log(TAG, "Sony Enterprise API is not installed", context);
			return 405;
		}

		// Only URIs that start with the prefix, compared case-insensitively, are handled; the
		// subfeature comes from the URI's trunk, and the URI's leaf becomes the attribute name set
		// to Data.
		if ((omadmItem.LocURI.toLowerCase(Locale.US)).startsWith(sonyConfigurationManager.getPathPrefix().toLowerCase(Locale.US)))
		{
			String trunkPath_ToFeature =sonyConfigurationManager.getTrunkFromPath(omadmItem.LocURI);
			String leaf = sonyConfigurationManager.getLeafFromPath(omadmItem.LocURI);
			ConfigurationSubFeature subfeature = ((ConfigurationSubFeature)sonyConfigurationManager.getSubFeatureForPath(trunkPath_ToFeature));
			if(subfeature != null)
			{
				Logger2.log(TAG, "subfeature is different than null :)", context);
				subfeature.addAttribute(leaf, omadmItem.Data);
				return 200;
			}
		}
		// Reached for a URI outside the prefix or one whose trunk has no subfeature.
		return 405;

	}



	@Override
	public void CommitAdd(OmaTreeItem omaTreeItem)
	{
		//do nothing
	}



	@SuppressWarnings("rawtypes")
	@Override
	public int DeleteNode(String path)
	{
		if (sonyConfigurationManager == null)
		{
			Logger2.log(TAG, "Sony Enterprise API is not installed", context);
			return 405;
		}
		String trunkPath_ToFeature =sonyConfigurationManager.getTrunkFromPath(path);

		if ((path.toLowerCase(Locale.US)).startsWith(sonyConfigurationManager.getPathPrefix().toLowerCase(Locale.US)))
		{
          ConfigurationSubFeature subfeature = ((ConfigurationSubFeature) sonyConfigurationManager.getSubFeatureForPath(trunkPath_ToFeature));
         
          if(subfeature != null)
          {
					// The leaf of path is stored as the idObjectToBeDeleted attribute before
					// remove() runs in either branch below.
					subfeature.addAttribute("idObjectToBeDeleted", sonyConfigurationManager.getLeafFromPath(path));
					// Application configs are told apart only by the subfeature's class simple
					// name starting with "Application".
					boolean isAppConfig =  subfeature.getClass().getSimpleName().startsWith("Application");
					boolean result = true;
					//If it is an application config, we add the "notification" to the uninstall list
					if(isAppConfig)
					{
						String label;
						Applications app = new Applications(context);
						String packageToUninstall = sonyConfigurationManager.getLeafFromPath(path);
						
						// Both refusals return before remove() is called: 500 when the package is
						// not installed, 539 when its uninstall is blocked; the label is read
						// while the package is still present.
						if(!app.isInstalled(packageToUninstall))
							return 500;
						if(app.installed.isUninstallBlocked(packageToUninstall)){
							return 539;
						}else{
							label = app.getAppLabel(packageToUninstall);
						}
						// Here remove()'s return value is not used and result stays true, so this
						// branch returns 200 whether or not the package went away.
						subfeature.remove();
						// The wait is 5000 ms if the package is still present right after remove()
						// and 1000 ms if it is already gone; installation is then checked again.
						long UNINSTALL_WAITING = 1000;
						
						if(app.isInstalled(packageToUninstall))
							UNINSTALL_WAITING = 5000;
						
						try 
						{
							Thread.sleep(UNINSTALL_WAITING);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
						
						//if the app was uninstalled, notify the user
						boolean wasUninstalled = !app.isInstalled(packageToUninstall);
						Logger2.log(TAG, "UNINSTALL OPERATION: "+wasUninstalled, context);
						if(wasUninstalled)
						{
							ApplicationsReceiver.showUninstalledNotification(context, label);
						}
						else //else we add it for the APPROVAL/DISAPPROVAL procedure
						{
							// A package still installed after the wait goes to the approval
							// handling: it gets a random notification id from 0 to
							// Integer.MAX_VALUE - 1, and that same id is used for the notification
							// and stored with the package name in ApplicationtoUninstallDB.
							ApplicationsReceiver.handleUninstalledApplication(context, packageToUninstall);

							Random r = new Random();
							int notification_id = r.nextInt(Integer.MAX_VALUE) ;
							
							Apps.notifyAppUninstallation(context, packageToUninstall , 
									context.getString(R.string.app_uninstall_notif_ticker), 
									context.getString(R.string.app_uninstall_notif_title), 
									context.getString(R.string.app_uninstall_notif,label),
									notification_id);
							// The database is closed in finally even when add throws.
							ApplicationtoUninstallDB db = ApplicationtoUninstallDB.open(context);
							try
							{
								UninstallAppInfo info = new UninstallAppInfo();
								info.notification_id = notification_id;
								info.packageName = packageToUninstall;
								db.add(info);
							} finally {
								if(db!=null)
									db.close();
							}
						}
					
					} 
					else
						result = subfeature.remove();
					return result ? 200 : 401;
          } 
          else
          {
        	  Logger2.log(TAG, "subFeature is null in Delete Node", context);

          }
		}


		// Reached for a path outside the prefix or one whose trunk has no subfeature.
		return 405;
	}

	@Override
	public void ClearCache()
	{
	}

	@Override
	public int ExecuteNode(String path)
	{
		int result = 405;
		boolean add;
		Logger2.log(TAG, "in ExecuteNode(), path is:"+path, context);
		if (sonyConfigurationManager == null)
		{
			Logger2.log(TAG, "Sony Enterprise API is not installed", context);
			return 405;
		}
		if(path.toLowerCase(Locale.US).startsWith(sonyConfigurationManager.getPathPrefix().toLowerCase(Locale.US)))
		{
			// Unlike AddNode and DeleteNode, the subfeature here is looked up with the full path,
			// not its trunk.
			ConfigurationSubFeature subfeature = ((ConfigurationSubFeature)sonyConfigurationManager.getSubFeatureForPath(path));
			if(subfeature != null)
			{
				add =  subfeature.add();
				Logger2.log(TAG, "after calling add on the subfeature, received:"+String.valueOf(add), context);
				result = (add ? 200 : 401);
			}
			else
				Logger2.log(TAG, "subFeature is null in Execute Node", context);
		}
		else
		{
			result = 405;
		}


		return result;
	}

	@Override
	public int ReplaceNode(OmaTreeItem omaTreeItem)
	{
		return 405;
	}

}
