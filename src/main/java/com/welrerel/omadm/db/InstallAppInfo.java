/*
 * Carries one app_info row as public fields and converts it to and from ContentValues using the
 * Columns names. It implements Serializable, so it can pass through Java serialization. equals and
 * hashCode are built from the toString text, so two objects match when every field prints the
 * same. Changing a field changes the hash code, which matters for objects already stored in
 * hash-based collections.
 */
package com.welrerel.omadm.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import java.io.Serializable;

public class InstallAppInfo implements Serializable{
	
	
	/**
	 * These names match the columns in ApplicationInfoDB's CREATE TABLE statement.
	 */
	public interface Columns {
		
		public static final String _ID 					= "_id";
		public static final String FILE_PATH 			= "file_path";
		public static final String FILE_SIZE 			= "file_size";
		public static final String FILE_LASTMODIFIED 	= "file_lastmodified";
		public static final String NOTIFICATION_ID		= "notification_id";
		public static final String NOTIFICATION_TAG		= "notification_tag";
		public static final String PACKAGE_NAME		= "package_name";
	}

	public Long _id;
	public String file_path;
	public Long file_size;
	public Long file_lastmodified;
	public Integer notification_id;
	public String notification_tag;
	/**
	 * Maps to the package_name column; only the field name differs.
	 */
	public String packageName;
	
	/**
	 * Fixing the value keeps serialized instances readable across builds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -3110314875759480106L;

	/**
	 * Leaves every field null, for filling in by hand.
	 */
	public InstallAppInfo() { }
	
	@SuppressLint("NewApi")
	public InstallAppInfo(ContentValues cv) {
		this._id 					= cv.getAsLong(Columns._ID);
		this.file_path 				= cv.getAsString(Columns.FILE_PATH);
		this.file_size 				= cv.getAsLong(Columns.FILE_SIZE);	
		this.file_lastmodified 		= cv.getAsLong(Columns.FILE_LASTMODIFIED);
		this.notification_id 		= cv.getAsInteger(Columns.NOTIFICATION_ID);
		this.notification_tag 		= cv.getAsString(Columns.NOTIFICATION_TAG);
		this.packageName 			= cv.getAsString(Columns.PACKAGE_NAME);
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof InstallAppInfo) {
			return toString().equals(o.toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Puts every field, nulls included, so an insert with a null _id has SQLite assign the id;
	 * update removes _id from this map before writing.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		cv.put(Columns._ID, 					this._id);
		cv.put(Columns.FILE_PATH, 				this.file_path);
		cv.put(Columns.FILE_SIZE, 				this.file_size);
		cv.put(Columns.FILE_LASTMODIFIED, 		this.file_lastmodified);
		cv.put(Columns.NOTIFICATION_ID, 		this.notification_id);
		cv.put(Columns.NOTIFICATION_TAG, 		this.notification_tag);
		cv.put(Columns.PACKAGE_NAME, 		this.packageName);
		return cv;
	}

	 @Override
	public String toString()
	{
		String className = InstallAppInfo.class.getSimpleName();
		className += " {";

		String guts = "";
		guts += Columns._ID +"=" + _id;
		guts += ", " + Columns.FILE_PATH +"=" + file_path;
		guts += ", " + Columns.FILE_SIZE +"=" + file_size;
		guts += ", " + Columns.FILE_LASTMODIFIED +"=" + file_lastmodified;
		guts += ", " + Columns.NOTIFICATION_ID +"=" + notification_id;
		guts += ", " + Columns.NOTIFICATION_TAG +"=" + notification_tag;
		guts += ", " + Columns.PACKAGE_NAME +"=" + packageName;
		
		className += guts + " }";
		return className;
	}
}
