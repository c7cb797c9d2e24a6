/*
 * Records files tied to packages and notifications in one SQLite table, mapping rows to
 * InstallAppInfo through ContentValues. Each open(Context) builds its own helper and writable
 * handle, and close() releases both for that instance. get, getIds and the fetchApplicationInfo
 * lookups copy cursor rows into objects and close the cursor, while query hands back a raw cursor.
 * update and delete are keyed on _id.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApplicationInfoDB {

	// Database fields
	public static final String DATABASE_NAME = "app_info.db";
	public static final String DATABASE_TABLE = "app_info";
	public static final int DATABASE_VERSION = 1;
	private static final String DATABASE_CREATE =
			"CREATE TABLE app_info("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ "file_path TEXT NOT NULL," 
			+ "file_size INTEGER NOT NULL," 
			+ "file_lastmodified INTEGER NOT NULL," 
			+ "notification_id INTEGER NOT NULL,"
			+ "notification_tag VARCHAR(30) NOT NULL,"
			+ "package_name VARCHAR(30) NOT NULL)";
	
	private SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;

	
	private ApplicationInfoDB(Context ctx) {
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
				// An upgrade drops every stored row before recreating the table.
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
				onCreate(db);
			}
		};
		
	}
	
	private ApplicationInfoDB open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	public static ApplicationInfoDB open(Context ctx) {
		return new ApplicationInfoDB(ctx).open();
	}

	/**
	 * Returns the new row id, or -1 on failure; a null _id in info lets SQLite assign one.
	 */
	public Long add(InstallAppInfo info) {
		ContentValues values = info.toContentValues();
		return database.insert(DATABASE_TABLE, null, values);
	}
	
	public void close() {
		dbHelper.close();
		database.close();
	}

	/**
	 * True only when a row with that id was removed. The id is turned into text by concatenation,
	 * so a null id becomes "null" and matches no row.
	 */
	public boolean delete(Long id) {
		return database.delete(DATABASE_TABLE, InstallAppInfo.Columns._ID+"=?", new String[]{id+""}) > 0;
	}

	/**
	 * Uses the cursor's own column list, so it reads whichever columns the query selected.
	 */
	public InstallAppInfo fetchApplicationInfo(Cursor cursor) {
		return fetchApplicationInfo(cursor, cursor.getColumnNames());
	}
	
	/**
	 * Reads every column as a string at index i under name i, so colNames must follow the cursor's
	 * column order; InstallAppInfo parses the numeric columns.
	 */
	public InstallAppInfo fetchApplicationInfo(Cursor cursor,String[] colNames) {
		ContentValues values = new ContentValues();
		for(int i=0; i<colNames.length; i++) {
			values.put(colNames[i], cursor.getString(i));
		}
		return new InstallAppInfo(values);
	}
	
	/**
	 * Returns all rows for the package, an empty array when none match, and null only for a null
	 * packageName.
	 */
	public InstallAppInfo[] fetchApplicationInfo(String packageName){
		if(packageName==null)
			return null;
		InstallAppInfo[] infoRes;
		Cursor data = null;
		try{			
			data = database.query(DATABASE_TABLE, null, InstallAppInfo.Columns.PACKAGE_NAME+"=?", 
					new String[]{packageName}, null, null, null);
			infoRes=new InstallAppInfo[data.getCount()];			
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
	
	public InstallAppInfo get(Long id) {
		InstallAppInfo info = null;
		Cursor data = null;
		try {
			// info stays null when no row has this id.
			data = database.query(DATABASE_TABLE, null, InstallAppInfo.Columns._ID +"=?", new String[]{id+""}, null, null, null);
			if(data.moveToFirst()) {
				info = fetchApplicationInfo(data);
			}
		}
		finally {
			if(data != null) {
				data.close();
			}
		}
		return info;
	}


	/**
	 * Returns every _id in query order; an empty table yields an empty array.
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
	
	public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return database.query(DATABASE_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	/**
	 * Every column but _id is written into the row matched by the id argument.
	 */
	public boolean update(Long id, InstallAppInfo info) {
		ContentValues values = info.toContentValues();
		values.remove("_id");
		// True only when a row with that id existed and was changed.
		return database.update(DATABASE_TABLE, values, "_id=?", new String[]{id+""}) > 0;
	}
}
