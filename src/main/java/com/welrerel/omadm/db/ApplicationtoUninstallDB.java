/*
 * Tracks packages paired with notification ids in its own SQLite table, mapping rows to
 * UninstallAppInfo through ContentValues. Each open(Context) creates a private helper and writable
 * handle that close() releases. Reads copy cursor rows into objects and close the cursor, while
 * query returns a raw cursor for the caller to close. Writes other than add are keyed on _id,
 * using column names from InstallAppInfo.Columns that match this table's column text.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApplicationtoUninstallDB {
	
	
	// Database fields
	public static final String DATABASE_NAME = "app_uninstall_info.db";
	public static final String DATABASE_TABLE = "app_uninstall_info";
	public static final int DATABASE_VERSION = 1;
	/**
	 * The id lookups and the package filter work because _id and package_name here have the same
	 * names as in InstallAppInfo.Columns.
	 */
	private static final String DATABASE_CREATE =
			"CREATE TABLE app_uninstall_info("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ "notification_id INTEGER NOT NULL," 
			+ "package_name VARCHAR(30) NOT NULL)"; 
	
	private SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;

	
	private ApplicationtoUninstallDB(Context ctx) {
		dbHelper = new SQLiteOpenHelper(ctx, 
				DATABASE_NAME, 
				null,
				DATABASE_VERSION) {
			
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(DATABASE_CREATE);
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// An upgrade drops all stored rows and recreates the empty table.
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
				onCreate(db);
			}
		};
		
	}
	
	/**
	 * Runs once per new instance; the handle stays open until close().
	 */
	private ApplicationtoUninstallDB open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	public static ApplicationtoUninstallDB open(Context ctx) {
		return new ApplicationtoUninstallDB(ctx).open();
	}

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public Long add(UninstallAppInfo profile) {
		ContentValues values = profile.toContentValues();
		return database.insert(DATABASE_TABLE, null, values);
	}
	
	/**
	 * database is neither reset nor reopened here, so this instance must not be used after close.
	 */
	public void close() {
		dbHelper.close();
		database.close();
	}

	/**
	 * True only when a row with this id existed and was removed.
	 */
	public boolean delete(Long id) {
		return database.delete(DATABASE_TABLE, InstallAppInfo.Columns._ID+"=?", new String[]{id+""}) > 0;
	}
	
	/**
	 * Returns every row in query order, or an empty array for an empty table; each element's index
	 * equals its cursor position.
	 */
	public UninstallAppInfo[] fetchAllProfiles() {
		UninstallAppInfo[] dataArray = null;
		Cursor data = null;
		
		try {
			data = database.query(DATABASE_TABLE, null, null, null, null, null, null);
			dataArray = new UninstallAppInfo[data.getCount()];
			data.moveToFirst();
			while (!data.isAfterLast()) {
				dataArray[data.getPosition()] = fetchApplicationInfo(data);
				data.moveToNext();
			}
		}
		finally {
			if(data != null) {
				data.close();
			}
		}
		return dataArray;
	}

	public UninstallAppInfo fetchApplicationInfo(Cursor cursor) {
		return fetchApplicationInfo(cursor, cursor.getColumnNames());
	}
	
	/**
	 * Reads each column as a string by position, so colNames must be in the cursor's column order;
	 * the strings go as they are to the UninstallAppInfo constructor.
	 */
	public UninstallAppInfo fetchApplicationInfo(Cursor cursor,String[] colNames) {
		ContentValues values = new ContentValues();
		for(int i=0; i<colNames.length; i++) {
			values.put(colNames[i], cursor.getString(i));
		}
		return new UninstallAppInfo(values);
	}
	
	
	/**
	 * A null packageName returns null; otherwise it returns an array, empty when no row matches.
	 */
	public UninstallAppInfo[] fetchApplicationInfo(String packageName){
		if(packageName==null)
			return null;
		UninstallAppInfo[] infoRes;
		Cursor data = null;
		try{			
			data = database.query(DATABASE_TABLE, null, InstallAppInfo.Columns.PACKAGE_NAME+"=?", 
					new String[]{packageName}, null, null, null);
			infoRes=new UninstallAppInfo[data.getCount()];			
			data.moveToFirst();
			while (!data.isAfterLast()) {
				infoRes[data.getPosition()] = fetchApplicationInfo(data);
				data.moveToNext();
			}
		}
		finally {
			if(data != null)
				data.close();
		}
		return infoRes;
	}
	
	public UninstallAppInfo get(Long id) {
		UninstallAppInfo profile = null;
		Cursor data = null;
		try {
			// profile stays null when no row has this id.
			data = database.query(DATABASE_TABLE, null, InstallAppInfo.Columns._ID+"=?", new String[]{id+""}, null, null, null);
			if(data.moveToFirst()) {
				profile = fetchApplicationInfo(data);
			}
		}
		finally {
			if(data != null) {
				data.close();
			}
		}
		return profile;
	}


	/**
	 * Collects every _id; an empty table yields an empty array.
	 */
	public Long[] getIds() {
		Cursor data = null;
		Long[] arr = null;
		try {
			data = database.query(DATABASE_TABLE, new String[]{InstallAppInfo.Columns._ID}, null, null, null, null, null);
			arr = new Long[data.getCount()];
			data.moveToFirst();
			while(!data.isAfterLast()) {
				arr[data.getPosition()] = data.getLong(0);
				data.moveToNext();
			}
		}
		finally {
			if(data != null) {
				data.close();
			}
		}
		
		return arr;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return database.query(DATABASE_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	/**
	 * Every column of profile but its _id is written into the row matched by the id argument.
	 */
	public boolean update(Long id, UninstallAppInfo profile) {
		ContentValues values = profile.toContentValues();
		values.remove("_id");
		// True only when a row with that id was changed.
		return database.update(DATABASE_TABLE, values, "_id=?", new String[]{id+""}) > 0;
	}
	

}
