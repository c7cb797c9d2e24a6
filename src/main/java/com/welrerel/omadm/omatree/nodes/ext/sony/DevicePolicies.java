/*
 * Serves an OMA tree node that reads and sets device restrictions through DevicePoliciesManager
 * and the Manager it resolves for a path. GetNode reports a disabled state, a feature-supported
 * flag or the list of supported restrictions. It chooses among these by the leaf's prefix or
 * suffix, or by the path being a leading part of the manager's prefix. ReplaceNode writes:
 * application managers take an allow or deny operation with package lists, packet filter managers
 * take a package list, and other managers take an integer where 1 means disable. If the manager
 * cannot be created, GetNode returns null and ReplaceNode 405; Add, Delete and Exec always answer
 * 405.
 */
package com.welrerel.omadm.omatree.nodes.ext.sony;

import android.content.Context;
import android.text.TextUtils;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.util.Logger2;
import com.quavarel.sony.DevicePoliciesManager;
import com.quavarel.sony.utils.devicepoliciesmanager.Manager;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.Locale;

public class DevicePolicies extends OmaTreeNode
{

	private String TAG = DevicePolicies.class.getSimpleName();
	private DeviceAdminController admin;
	private DevicePoliciesManager sonyDpm;
	/**
	 * Filled from getPathPrefix() at construction and only printed.
	 */
	private String Path_All_Supported_Nodes;
	
	public DevicePolicies(Context context, OmaTreeEngine engine)
	{
		super(context, engine);
		// If DevicePoliciesManager.getInstance throws, admin and its receiver are already set
		// while sonyDpm stays null.
		try
		{
			this.admin=engine.getFunction(DeviceAdminController.class);
			admin.setAdminReceiver(DeviceAdminReceiver.class);
			sonyDpm=DevicePoliciesManager.getInstance(context, admin.getComponentName());
			Path_All_Supported_Nodes = sonyDpm.getPathPrefix();
			System.out.println("Path of all supported nodes is:"+Path_All_Supported_Nodes);
		}
		catch(ClassNotFoundException e)
		{
			Logger2.log(TAG, "There's no Sony Enterprise API probably on this device!", context);
			e.printStackTrace();
		}
		catch(Exception e)
		{
			Logger2.log(TAG, "error handling sonyDpm!", context);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Case-insensitive prefix test, so "AllowList" and "allowlistX" both count; isBlacklist does
	 * the same with "denylist".
	 */
	private boolean isWhitelist(String operation) {
		if(operation.toLowerCase(Locale.US).startsWith("allowlist"))
			return true;
		return false;
	}

	private boolean isBlacklist(String operation) {
		if(operation.toLowerCase(Locale.US).startsWith("denylist"))
			return true;
		return false;
	}
	
	@Override
	public void ClearCache()
	{
	}

	/*************************************************************
	 *  GetNode() - to be used for the "isDisabled" methods or
	 *  simple string method such as "getDisabled()"
	 *  
	 *  It will find the correct manager and call the method 
	 *  specified on the desired DevicePolicyManager. Not every 
	 *  method is currently supported
	 * 
	 **************************************************************/
	@SuppressWarnings("rawtypes")
	@Override
	public OmaTreeItem GetNode(String path) throws Exception
	{


		if (sonyDpm == null)
		{
			Logger2.log(TAG, "Sony Enterprise API is not installed", context);
			return null;
		}

		String leaf = sonyDpm.getLeafFromPath(path);
		// A leaf with the disable prefix but no manager for its path does not stop here; it falls
		// through to the suffix and prefix checks.
		if (leaf.toLowerCase(Locale.US).startsWith(sonyDpm.getPrefixDisable().toLowerCase(Locale.US)) && sonyDpm.getManagerForPath(path)!=null)
		{
			if(sonyDpm.isPacketFilterManagerForPath(path)) 
			{
				// Packet filter managers report a list; entries are joined with CR LF, so {a, b}
				// gives "a\r\nb", and a null array gives an empty value.
				String[] disabledApps = sonyDpm.getManagerForPath(path).getDisabled();
				if(disabledApps!=null) return new OmaTreeItem(path, "node", null, TextUtils.join("\r\n", disabledApps));
				else return new OmaTreeItem(path, "node", null, ""); 
			}
			else
			{
				// Other managers report a flag, sent as 1 when disabled and 0 otherwise.
				int value = ((Manager) sonyDpm.getManagerForPath(path)).isDisabled() ? 1 : 0;
				return new OmaTreeItem(path, "node", null, ""+value);
			}
		}
		else if (leaf.toLowerCase(Locale.US).endsWith(sonyDpm.getSuffixIsSupported().toLowerCase(Locale.US)) && sonyDpm.getManagerForPath(path) != null)
		{
			// Leaves ending with the supported suffix report 1 or 0 from isFeatureSupported.
			int value = ((Manager) sonyDpm.getManagerForPath(path)).isFeatureSupported() ? 1 : 0;
			return new OmaTreeItem(path, "node", null, ""+value);
		}
		else if (sonyDpm.getPathPrefix().toLowerCase(Locale.US).startsWith(path.toLowerCase(Locale.US)))
		{// there is no feature with this full path
			return new OmaTreeItem(path, "node", null, ""+sonyDpm.getSupportedRestrictionsList());
		}
		Logger2.log(TAG, "Path cannot be treated by this class", context);
		return null;
	}
	
	
	@SuppressWarnings("rawtypes")
	@Override
	public int ReplaceNode(OmaTreeItem omaTreeItem)
	{
		if (sonyDpm == null)
		{
			Logger2.log(TAG, "sonyDpm is null", context);
			return 405;
		}
		
		// Starts at 401 so that early returns and operations that match neither list report
		// failure.
		int result= 401;

		String path = omaTreeItem.LocURI;
	    Manager manager = sonyDpm.getManagerForPath(path);

	    Logger2.log(TAG, "will see if is application manager", context);
	    if (sonyDpm.isApplicationManagerForPath(path))
	    {
	    	
	    	Logger2.log(TAG, "it is application manager", context);
	        String operation, packages;
	        
			// Data has the form "<operation>:<packages>" and is split at the first colon. Data
			// without a colon leaves the result at 401.
			if (omaTreeItem.Data.indexOf(":") == -1) return result;
			operation = omaTreeItem.Data.substring(0, omaTreeItem.Data.indexOf(":"));
			packages =omaTreeItem.Data.substring(omaTreeItem.Data.indexOf(":")+1);
		
	        
	        // Example: Data "allowlist:a,b&&block:c" splits at its first colon into operation
	        // "allowlist" and packages "a,b&&block:c". The marker then leaves packages "a,b" and
	        // toBlock "c", so enable gets {a, b} and {c}. Without the marker toBlock stays empty,
	        // and splitting it yields one empty string.
	        if(isWhitelist(operation))
	        {
	        	Logger2.log(TAG, "is whitelist!" , context);
	        	int indexBlock = packages.indexOf("&&block:");
	        	String toBlock = "";
	        	if(indexBlock!=-1){
	        		toBlock = packages.substring(indexBlock+"&&block:".length());
	        		packages = packages.substring(0,indexBlock);
	        		String [] packageArray = packages.split(",");
	        	}
	        	//TODO Confirm that this works...
	        	boolean enable = manager.enable(packages.split(","), toBlock.split(","));
	        	result = enable ? 200 : 401;
	   	 	}
	        else if(isBlacklist(operation))
	        {
		       	Logger2.log(TAG, "is blacklist!" , context);
		       	Logger2.log(TAG, "operation is:" +operation +" and packages are:"+ packages, context);
	            // Every comma-separated package goes to disable; a ClassNotFoundException is
	            // printed and leaves the result at 401.
	            try{
					boolean disable = manager.disable(packages.split(","));
					result = disable ? 200 : 401;
				}catch(ClassNotFoundException e){
					e.printStackTrace();
				}
	        }

	    }
	    else if(sonyDpm.isPacketFilterManagerForPath(path))
	    {
	    	Logger2.log(TAG, "it is Packet filter manager", context);
	    	String[] packages;
	    	// Packet filter data is a comma-separated package list; null Data passes a null array
	    	// to disable.
	    	packages = (omaTreeItem.Data != null ? omaTreeItem.Data.split(",") : null);

	    	try{
	    		boolean disable = manager.disable(packages);
				result = disable ? 200 : 401;
	    	}catch(ClassNotFoundException e){
	    		e.printStackTrace();
	    	}
	    }
	    else {
	    	
	        // Only the integer 1 means true here. Missing or non-numeric Data leaves the result at 401.
	        boolean hope_it_works;
	        try {
	        	hope_it_works = Integer.parseInt(omaTreeItem.Data) == 1;
	        } catch (NumberFormatException e) {
	        	return result;
	        }
	        Logger2.logDebug(TAG, "shouldDisable="+hope_it_works, context);
	        if (manager != null)
	        {
	            // 1 calls disable(true) and any other integer disable(false); with no manager the
	            // answer is 405 rather than 401.
	            boolean disable = ((Manager) manager).disable(hope_it_works);
	            result = disable ? 200 : 401;
	        }
	        else
	        {
	        	Logger2.log(TAG, "Didn't find a manager!!!!", context);
	        	result = 405;
	        }
	    }

	    
	    return result;
	}
	
	
	@Override
	public int AddNode(OmaTreeItem omadmItem)
	{
		return  405;
	}



	@Override
	public void CommitAdd(OmaTreeItem omaTreeItem)
	{
		//do nothing
	}




	@Override
	public int DeleteNode(String path)
	{
		return 405;
	}

	@Override
	public int ExecuteNode(String path)
	{
		return 405;
	}

	

}
