/*
 * Holds one settings row (_id, key, value) and converts it to and from ContentValues keyed by the
 * Columns names. equals and hashCode compare the toString text, so two objects are equal exactly
 * when all three fields print the same.
 */
package com.welrerel.omadm.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;

public class ActivationSettingsInfo2 {

	public interface Columns {
		
		public static final String _ID 		= "_id";
		public static final String KEY 		= "key";
		public static final String VALUE 	= "value";
	}

	public Long _id;
	public String key;
	public String value;
	
	@SuppressLint("NewApi")
	public ActivationSettingsInfo2(ContentValues cv) {
		// getAsLong yields null when cv has no _id entry, and parses the text form that cursor
		// rows supply.
		this._id 	= cv.getAsLong(Columns._ID);
		this.key 	= cv.getAsString(Columns.KEY);
		this.value 	= cv.getAsString(Columns.VALUE);
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof ActivationSettingsInfo2) {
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

		// A null _id is put as a null value; on insert SQLite then assigns the row id.
		cv.put(Columns._ID, 	this._id);
		cv.put(Columns.KEY, 	this.key);	
		cv.put(Columns.VALUE, 	this.value);
        
		return cv;
	}

	 @Override
	public String toString()
	{
		String className = ActivationSettingsInfo2.class.getSimpleName();
		className += " {";

		String guts = "";

		guts += Columns._ID +"=" + _id;
		guts += ", " + Columns.KEY +"=" + key;
		guts += ", " + Columns.VALUE +"=" + value;
		
		className += guts + " }";
		return className;
	}
}
