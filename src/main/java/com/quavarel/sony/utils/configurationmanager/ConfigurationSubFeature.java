/*
 * Abstract base for configuration sub-features that share a Configuration handle and a string
 * attribute map. Callers fill the map with addAttribute() before calling add() or remove(), and
 * subclasses read their parameters from it. Values therefore stay between calls on the same
 * instance.
 */
package com.quavarel.sony.utils.configurationmanager;

import android.content.ComponentName;
import android.content.Context;

import com.quavarel.sony.utils.SubFeature;
import com.sonymobile.enterprise.Configuration;

import java.util.HashMap;

public abstract class ConfigurationSubFeature extends SubFeature {
	
	protected HashMap<String,String> attributes;
	protected Configuration sonyConfiguration;

	

    public ConfigurationSubFeature(ComponentName admin,Configuration sonyConfiguration,Context context) {
        super(admin,context);            	
        this.sonyConfiguration=sonyConfiguration;
        attributes = new HashMap<String,String>();
      
    }
    
    public void addAttribute(String key,String value)
    {
    	// Replaces any earlier value stored under the same key.
    	attributes.put(key, value);
    }


    /**
     * Prints only the key set to standard output, never the values.
     */
    public void printAttributes()
    {
    	System.out.println("\n\nThe attributes are:\n");
    	System.out.println(attributes.keySet());
    }

    public abstract String getInstalledList();

    
    public abstract boolean add();

    public abstract boolean remove();

    public abstract String get(String configuration, String listType) throws UnsupportedOperationException;

}
