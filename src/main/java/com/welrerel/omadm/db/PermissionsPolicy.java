/*
 * Describes a per-package permission rule whose policy code is DEFAULT, AUTO_GRANT or AUTO_DENY.
 * It converts to and from ContentValues under the Columns names, and equality and hashing compare
 * the toString text.
 */
package com.welrerel.omadm.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import java.io.Serializable;

public class PermissionsPolicy implements Serializable {
	
	/**
	 * A new object's policy field is 0, so it starts at DEFAULT.
	 */
	public static final int DEFAULT = 0;
	public static final int AUTO_GRANT = 1;
	public static final int AUTO_DENY = 2;

	public interface Columns {
		
		public static final String _ID 					= "_id";
		public static final String PACKAGE_NAME 	= "package_name";
		public static final String PERMISSION 		= "permission";
		public static final String POLICY 			= "policy";
	}

	public Long _id;
	public String package_name;
	public String permission;
	public int policy;

	public PermissionsPolicy() { }
	
	@SuppressLint("NewApi")
	public PermissionsPolicy(ContentValues cv) {
		this._id 			= cv.getAsLong(Columns._ID);
		this.package_name 	= cv.getAsString(Columns.PACKAGE_NAME);
		this.permission 	= cv.getAsString(Columns.PERMISSION);	
		// policy is a primitive int, so a cv without a policy entry makes unboxing the null from
		// getAsInteger throw a NullPointerException.
		this.policy 		= cv.getAsInteger(Columns.POLICY);
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof PermissionsPolicy) {
			return toString().equals(o.toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		// A null _id is stored as a null value, while policy is always written as an integer.
		cv.put(Columns._ID, 			this._id);
		cv.put(Columns.PACKAGE_NAME, 	this.package_name);
		cv.put(Columns.PERMISSION, 		this.permission);
		cv.put(Columns.POLICY, 			this.policy);
		return cv;
	}

	 @Override
	public String toString()
	{
		String className = PermissionsPolicy.class.getSimpleName();
		className += " {";

		String guts = "";
		guts += Columns._ID +"=" + _id;
		guts += ", " + Columns.PACKAGE_NAME +"=" + package_name;
		guts += ", " + Columns.PERMISSION +"=" + permission;
		guts += ", " + Columns.POLICY +"=" + policy;
		
		className += guts + " }";
		return className;
	}
}
