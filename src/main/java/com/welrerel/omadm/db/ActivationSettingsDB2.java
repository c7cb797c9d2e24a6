/*
 * Stores string settings as key/value rows in one SQLite table. The helper and database handle
 * live in static fields, so every instance returned by open(Context) shares one connection.
 * Callers read with get or getValue and write with set, which inserts when the key is absent and
 * otherwise updates the matched row by its _id; init seeds defaults. Rows become
 * ActivationSettingsInfo2 objects through ContentValues. close() clears the shared handle for all
 * instances, and the next open(Context) calls getWritableDatabase again.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.quavarel.util.Logger2;

public class ActivationSettingsDB2 {
	
	// Database fields
	public static final String DATABASE_NAME = "app_settings.db";
	public static final String DATABASE_TABLE = "app_settings";
	public static final int DATABASE_VERSION = 1;
	/**
	 * The key column has no UNIQUE constraint, so keeping one row per key depends on writing
	 * through set rather than add.
	 */
	private static final String DATABASE_CREATE =
			"CREATE TABLE app_settings("
			+"_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+"key VARCHAR(40) NOT NULL,"
			+"value TEXT NOT NULL)";

	/**
	 * Static, so the first Context passed in fixes the helper for the life of the process;
	 * contexts given to later calls are not used.
	 */
	private static SQLiteOpenHelper dbHelper;
	/**
	 * Null until the first open() and again after close(); every query and write dereferences it,
	 * so calls must fall between open and close.
	 */
	private static SQLiteDatabase database;
	
	private static final String TAG = "ActivationSettingsDB2";

	/**
	 * Key names written by init; every value is stored as text, and flags are written as "0" or
	 * "1".
	 */
	public interface Keys {
		public static final String MSISDN 							= "msisdn";
		public static final String MCC 								= "mcc";
		public static final String SAMSUNG_LICENSE_ACTIVATED 		= "samsung_license";
		public static final String SAMSUNG_SAFE 					= "samsung_safe";
		public static final String UNENROLL_REQUEST 				= "unenroll_requested";
		public static final String BOOTSTRAP_SMS_LISTENING_MODE 	= "bootstrap_mode";
		public static final String AFW_ENV_SUPPORTED 				= "afw_env_supported";
		public static final String AFW_ACCNT_ADDED 					= "afw_accnt_added";
		public static final String AFW_ACCNT_EXPIRED 				= "afw_account_expired";
		public static final String AFW_EXPIRED_ACCNT_NAME 			= "afw_expired_accnt_name";
		public static final String APP_ACTIVATED 					= "activated";
		public static final String APP_MODE 						= "app_mode";
		public static final String KNOX_3_SUPPORTED 				= "knox_3_supported";
		public static final String PP_DEFIANCE_ACTION 				= "pp_defiance_action";
		public static final String PP_DEFIANCE_MSG 					= "pp_defiance_message";
		public static final String PP_DEFIANCE_HIDDEN_SYSTEM_APPS 	= "pp_defiance_hidden_system_apps";
		public static final String PP_DEFIANCE_HIDDEN_USER_APPS 	= "pp_defiance_hidden_user_apps";
		public static final String AFW_PROFILE_OWNER 				= "afw_profile_owner";
		public static final String ACTIVATION_CODE 					= "activation_code";
		public static final String LOST_MODE 						= "lost_mode";
		public static final String LAST_LOCATION_DATE 				= "last_location_date";
		public static final String AFW_BLOCKING_POLICY_APPS 		= "afw_blocking_policy_apps";
		public static final String WP_ACTIVATION_URL 				= "wp_activation_url";
	}
	
	// Creates the shared open helper on first use
	private ActivationSettingsDB2(Context ctx) {
		if (dbHelper == null) {
			dbHelper = new SQLiteOpenHelper(ctx, DATABASE_NAME, 
					null, DATABASE_VERSION) {
				
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL(DATABASE_CREATE);
				}
				
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					// An upgrade discards all stored settings and recreates an empty table; while
					// DATABASE_VERSION stays 1 this never runs.
					db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
					onCreate(db);
				}
			};
		}
		
	}
	
	/**
	 * Reads each column of the current row by position as a string; ActivationSettingsInfo2 turns
	 * _id back into a Long with getAsLong.
	 */
	private ActivationSettingsInfo2 fetchSettings(Cursor cursor) {
		// Copy every column of the current row
		ContentValues values = new ContentValues();
		String[] colNames = cursor.getColumnNames();
		for(int i=0; i<colNames.length; i++) {
			values.put(colNames[i], cursor.getString(i));
		}
		return new ActivationSettingsInfo2(values);

	}
	
	private ActivationSettingsDB2 open() throws SQLException {
		// Opened once and reused by every instance until close() is called.
		if (database == null) {
			database = dbHelper.getWritableDatabase();
		}
		return this;
	}
	
	/**
	 * Each call builds a new wrapper object, but all of them share the static helper and database.
	 */
	public static ActivationSettingsDB2 open(Context ctx) {
		return new ActivationSettingsDB2(ctx).open();
	}


	/**
	 * Inserts every field, _id included; a null _id lets SQLite assign one. Returns the new row
	 * id, or -1 when the insert fails.
	 */
	public Long add(ActivationSettingsInfo2 setting) {
		ContentValues values = setting.toContentValues();
		return database.insert(DATABASE_TABLE, null, values);
	}
	
	/**
	 * Inserts without checking for an existing key, so a key already present ends up with two
	 * rows, and get returns whichever row its query yields first.
	 */
	public Long add(String settingKey, String settingValue) {
		ContentValues values = new ContentValues();
		values.put(ActivationSettingsInfo2.Columns.KEY, settingKey);
		values.put(ActivationSettingsInfo2.Columns.VALUE, settingValue);
		return database.insert(DATABASE_TABLE, null, values);
	}
	
	/**
	 * Closes the helper and the shared handle, then nulls the field so the next open() fetches a
	 * new handle; the handle is gone for every other instance too.
	 */
	public void close() {
		dbHelper.close();
		database.close();
		database = null;
	}
	
	/**
	 * Returns rows in query order, or null rather than an empty array when the table is empty;
	 * each element's index equals its cursor position.
	 */
	public ActivationSettingsInfo2[] fetchAllSettings() {
		ActivationSettingsInfo2[] settings = null;
		Cursor data = null;

		try {
			data = database.query(DATABASE_TABLE, null, null, null, null, null, null);
			if(data == null || data.getCount() == 0) {
				settings = null;
			}
			else {
				settings = new ActivationSettingsInfo2[data.getCount()];
				data.moveToFirst();
				while (!data.isAfterLast()) {
					settings[data.getPosition()] = fetchSettings(data);
					data.moveToNext();
				}
			}
		}
		finally {
			if(data != null) {
				data.close();
			}
		}
		return settings;
	}
	
	/**
	 * Finds the first row whose key equals the argument. It selects only _id and value and fills
	 * in key from the argument, and returns null when nothing matches. The key is a bound
	 * argument, not text spliced into the SQL.
	 */
	public ActivationSettingsInfo2 get(String key) {
		ActivationSettingsInfo2 settingsInfo = null;
		Cursor data = null;
		try {
			data = database.query(DATABASE_TABLE, 
					new String[]{ActivationSettingsInfo2.Columns._ID,ActivationSettingsInfo2.Columns.VALUE}, ActivationSettingsInfo2.Columns.KEY + "= ?", new String[]{key}, 
					null, null, null, null);

			// This return still runs the finally block, so the cursor is closed on this path as
			// well.
			if(data == null|| data.getCount() ==0){
				return null;
			}else{
				data.moveToFirst();
				Long _id = data.getLong(0);
				String value = data.getString(1);
				// Runs for every lookup, including those made through getValue and set.
				Logger2.log(TAG, "Key: "+key+", value: "+ value);
				ContentValues values = new ContentValues();
				values.put(ActivationSettingsInfo2.Columns._ID, _id);
				values.put(ActivationSettingsInfo2.Columns.KEY, key);
				values.put(ActivationSettingsInfo2.Columns.VALUE, value);
				settingsInfo = new ActivationSettingsInfo2(values);

			}

		}
		finally {
			if(data != null) {
				data.close();
			}
		}
		
		return settingsInfo;
	}
	
	/**
	 * Example: after init, getValue(Keys.APP_ACTIVATED, "1") returns "0", because the default
	 * applies only when no row exists.
	 */
	public String getValue(String key, String defaultValue) {
		ActivationSettingsInfo2 setting = get(key);
		if(setting == null) {
			return defaultValue;
		}
		return setting.value;
	}
	
	/**
	 * Writes each default through set, so existing rows are overwritten rather than duplicated.
	 * Every Keys constant but one is written, and getValue returns the caller's default for that
	 * one.
	 */
	public void init() {
		Logger2.log(TAG, "Initializing empty DB");
		set(Keys.MSISDN, 							"");
		set(Keys.MCC, 								"");
		set(Keys.SAMSUNG_LICENSE_ACTIVATED, 		"0");
		set(Keys.SAMSUNG_SAFE, 						"1");
		set(Keys.UNENROLL_REQUEST, 					"0");
		set(Keys.BOOTSTRAP_SMS_LISTENING_MODE, 		"0");
		set(Keys.AFW_ENV_SUPPORTED, 				"0");
		set(Keys.AFW_ACCNT_ADDED, 					"0");
		set(Keys.AFW_ACCNT_EXPIRED,					"0");
		set(Keys.AFW_EXPIRED_ACCNT_NAME,			"");
		set(Keys.APP_ACTIVATED, 					"0");
		set(Keys.APP_MODE, 							"");
		set(Keys.PP_DEFIANCE_ACTION, 				"0");
		set(Keys.PP_DEFIANCE_MSG, 					"");
		set(Keys.PP_DEFIANCE_HIDDEN_SYSTEM_APPS, 	"");
		set(Keys.PP_DEFIANCE_HIDDEN_USER_APPS,		"");
		set(Keys.AFW_PROFILE_OWNER, 				"");
		set(Keys.ACTIVATION_CODE, 					"");
		set(Keys.LOST_MODE, 						"");
		set(Keys.LAST_LOCATION_DATE, 				"");
		set(Keys.AFW_BLOCKING_POLICY_APPS, 			"");
		set(Keys.WP_ACTIVATION_URL, 				"");
	}
	
	/**
	 * Logs one line per row, or a single message when fetchAllSettings returns null for an empty
	 * table.
	 */
	public void print() {
		ActivationSettingsInfo2[] _items = fetchAllSettings();
		if(_items == null) {
			Logger2.log(TAG, "DB is empty... "); 
			return;
		}

		for(ActivationSettingsInfo2 _item:_items) {
			Logger2.log(TAG, "*Id = ["+_item._id+"], Key = ["+_item.key+"], Value = ["+_item.value+"]");
		}
	}
	
	/**
	 * Passes its arguments straight to SQLiteDatabase.query on this table; the caller owns the
	 * returned cursor and must close it.
	 */
	public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return database.query(DATABASE_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	/**
	 * Upserts by key. It returns true after an insert without checking the insert's result, and
	 * after an update only when at least one row changed.
	 */
	public boolean set(String key, String value) {
		ActivationSettingsInfo2 setting = get(key);
		if(setting == null) {
			add(key, value);
		}
		else {
			// The _id from get targets the same row; toContentValues also writes _id and key,
			// which leaves both unchanged.
			setting.value = value;
			return (database.update(DATABASE_TABLE, setting.toContentValues(), "_id=?", new String[]{setting._id+""}) > 0);
		}

		return true;
	}
}
