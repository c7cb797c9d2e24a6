/*
 * Edits one server profile on a preference screen in one of three modes, chosen by the intent
 * action: a blank new profile, a new profile prefilled from an existing row, or an existing row.
 * onCreate reads the action and id, loads the starting values into the six text preferences
 * through loadProfileToScreen, and keeps a baseline in old. Saving reads the screen back with
 * collectOnScreenProfile, checks server username uniqueness and null fields, then updates or
 * inserts through ProfileDB and makes the saved profile the new baseline. Discarding, from the
 * menu or the back key, compares the screen with that baseline and asks before leaving when they
 * differ.
 */
package com.welrerel.omadm.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.R;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

@SuppressWarnings("deprecation")
public class ProfileActivity extends PreferenceActivity {

	/**
	 * Intent extra holding the row id of the profile to edit or copy; onCreate reads it with -1 as
	 * the default when it is absent.
	 */
	public final static String EXTRA_ID = "id";
	/**
	 * These action strings decide how onCreate fills the screen and whether onSave updates or
	 * inserts.
	 */
	public final static String ACTION_NEW = "NEW";
	public final static String ACTION_NEW_DUPLICATE = "NEW_DUPLICATE";
	public final static String ACTION_EDIT = "EDIT";

	/**
	 * Read once in onCreate; onSave compares it again to choose between update and insert.
	 */
	private String action;
	/**
	 * Baseline profile that onDiscard compares the screen against, and the source of the id that
	 * collectOnScreenProfile writes. A successful save replaces it, so a discard with no further
	 * edits leaves at once.
	 */
	private Profile old;
	/**
	 * Summary shown for a null or empty value; PASSWORD_MASK is the summary shown in place of a
	 * non-empty password. Both load from string resources in onCreate before any preference is set
	 * up.
	 */
	private String EMPTY_VALUE;
	private String PASSWORD_MASK;
	/**
	 * Set by loadProfileToScreen; collectOnScreenProfile reads their current text.
	 */
	private EditTextPreference profile_name;
	private EditTextPreference client_username;
	private EditTextPreference client_password;
	private EditTextPreference server_username;
	private EditTextPreference server_password;
	private EditTextPreference server_address;

	/**
	 * Collects a Profile object from the On screen data.
	 * 
	 * @return Profile object
	 */
	private Profile collectOnScreenProfile() {
		// The id comes from old, not from the screen, so an edit keeps the row being changed and a
		// new profile carries whatever new Profile() holds.
		ContentValues cv = new ContentValues();
		cv.put("_id", old.id);
		cv.put("profile_name", profile_name.getText());
		cv.put("client_username", client_username.getText());
		cv.put("client_password", client_password.getText());
		cv.put("server_username", server_username.getText());
		cv.put("server_password", server_password.getText());
		cv.put("server_address", server_address.getText());
		Profile profile = new Profile(cv);
		return profile;
	}

	/**
	 * Formats the empty-field message with the field's display name, shows it, and returns true so
	 * the caller stops the save.
	 */
	private boolean handleEmptyFieldError(int field) {
		String fieldName = getString(field);
		String error = getString(R.string.empty_field_error, fieldName);
		return showError(error);
	}

	/**
	 * Checks the fields in screen order and reports only the first null one; for example, with a
	 * name set and client_username null, the dialog names the client username and no later field.
	 * Returns false without a dialog when all six are set.
	 */
	private boolean handleEmptyFieldError(Profile profile) {
		int field = 0;
		if (profile.name == null)
			field = R.string.profile_name;
		else if (profile.client_username == null)
			field = R.string.client_username;
		else if (profile.client_password == null)
			field = R.string.client_password;
		else if (profile.server_username == null)
			field = R.string.server_username;
		else if (profile.server_password == null)
			field = R.string.server_password;
		else if (profile.server_address == null)
			field = R.string.server_address;
		else {
			return false;
		}
		return handleEmptyFieldError(field);
	}

	/**
	 * Returns true and shows an error when a row with this server username already exists; a null
	 * result from fetchProfile means the name is free.
	 */
	private boolean handleServerNameError(String server_username, ProfileDB adapter) {
		String error;
		Logger2.logPrinter.debug("handleServerNameError: server_username:%s, adapter=%s\n",
				server_username, adapter);
		Profile profile = adapter.fetchProfile(server_username);
		Logger2.logPrinter.log("profile: " + profile);
		if (profile == null)
			return false;
		error = getString(R.string.server_username_error, server_username);
		showError(error);
		return true;
	}

	/**
	 * Reached when the update or insert fails or throws, or when the action matches none of the
	 * save cases.
	 */
	private boolean handleUnknownDatabaseError() {
		int error = R.string.unknown_database_error;
		showError(error);
		return true;
	}

	/**
	 * Initializes a preference.
	 * 
	 * @param key
	 *            - preference key
	 * @param value
	 *            - preference default value
	 * @param isPassword
	 *            - if the preference is password (isPassword - true)
	 * @return - return the preference (EditTextPreference)
	 */
	private EditTextPreference initPreference(Profile profile, String key, String value,
			final boolean isPassword) {
		// The key must name an EditTextPreference in R.xml.preferences, because the result is cast
		// below.
		Preference pref = findPreference(key);
		Logger2.logPrinter.log("KEY: " + key);
		Logger2.logPrinter.log("PREF: " + pref);

		final EditTextPreference oeTextPref = (EditTextPreference) pref;
		initPreference(oeTextPref, value, isPassword);

		// Reapplies the summary and text on each change, so the summary follows the new value and
		// stays masked for passwords; returning true lets the change be stored.
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				initPreference((EditTextPreference) preference, (String) newValue, isPassword);
				return true;
			}
		});
		return oeTextPref;
	}

	/**
	 * Initializes the preference object value.
	 * 
	 * @param pref
	 *            - preference object
	 * @param value
	 *            - preference default value
	 * @param isPassword
	 *            - if the preference is password (isPassword - true)
	 */
	private void initPreference(EditTextPreference pref, String value, boolean isPassword) {
		String label = value;

		// An empty value takes priority over masking: an empty password shows EMPTY_VALUE, a set
		// password shows PASSWORD_MASK, and other fields show their own value.
		if (value == null || value.toString().length() == 0)
			label = EMPTY_VALUE;
		else if (isPassword)
			label = PASSWORD_MASK;

		pref.setSummary(label);
		// The real value, not the label, goes into the text, so collectOnScreenProfile reads what
		// the user typed.
		pref.setText(value);

		Logger2.logPrinter.log("value= " + value);
		Logger2.logPrinter.log("label= " + label);
	}

	/**
	 * Loads profile to the On screen components.
	 * 
	 * @param profile
	 *            - Profile object
	 */
	private void loadProfileToScreen(Profile profile) {
		// The keys must match both R.xml.preferences and the column names used in
		// collectOnScreenProfile.
		profile_name = initPreference(profile, "profile_name", profile.name, false);
		client_username = initPreference(profile, "client_username",
				profile.client_username, false);
		client_password = initPreference(profile, "client_password",
				profile.client_password, true);
		server_username = initPreference(profile, "server_username",
				profile.server_username, false);
		server_password = initPreference(profile, "server_password",
				profile.server_password, true);
		server_address = initPreference(profile, "server_address", profile.server_address,
				false);
	}

	/**
	 * Handles events when the user wants discard changes.
	 */
	private void onDiscard() {
		Profile profile = collectOnScreenProfile();
		// Relies on Profile.equals. For a duplicate, the screen holds copied values while old is
		// blank, so the dialog appears even when nothing was edited.
		boolean equalsProfiles = profile.equals(old);
		if (equalsProfiles) {
			finish();
		} else {
			// Yes leaves without saving; No only closes the dialog and keeps the editor open.
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.message_exit_without_save)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ProfileActivity.this.finish();
						}
					}).setNegativeButton(R.string.no, null).show();
		}
	}

	/**
	 * Handles events when the user wants to save the changes.
	 */
	private void onSave() {
		// Each early return below closes the adapter before leaving.
		ProfileDB adapter = ProfileDB.open(ProfileActivity.this);
		Profile profile = collectOnScreenProfile();

		String server_username = profile.server_username;
		String oldUsername = old.server_username;

		/*
		 * Checks that a server username will be unique in the database.
		 */
		if (!(oldUsername != null && oldUsername.equals(server_username))
				&& handleServerNameError(server_username, adapter)) {
			Logger2.logPrinter.log("TIK: 1");
			adapter.close();
			return;
		}

		/*
		 * Check empty fields.
		 */
		if (handleEmptyFieldError(profile)) {
			Logger2.logPrinter.log("TIK: 2");
			adapter.close();
			return;
		}

		boolean result = true;
		long id = 0;
		try {
			// An edit updates by the id kept from old, and both new-profile actions insert.
			if (action.equals(ACTION_EDIT)) {
				result = adapter.update(profile.id, profile);
			} else if (action.equals(ACTION_NEW) || action.equals(ACTION_NEW_DUPLICATE)) {
				id = adapter.add(profile);
				// add returns null for a failed insert, which throws here and reaches the catch
				// below. On success the new id is kept on the saved profile.
				if (id != -1)
					profile.id = id;
				else
					result = false;
			} else {
				result = false;
			}
		} catch (Exception e) {
			Logger2.logException(e);
			result = false;
		}
		if (result) {
			Logger2.logPrinter.log("TIK: 3");
			// The saved profile becomes the baseline, so onDiscard leaves without asking until the
			// screen changes again.
			old = profile;
			if (action.equals(ACTION_NEW) || action.equals(ACTION_NEW_DUPLICATE)
					|| action.equals(ACTION_EDIT)) {

				Toast.makeText(ProfileActivity.this, "Server profile was added!",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Logger2.logPrinter.log("TIK: 4");
			handleUnknownDatabaseError();
		}
		// Closes the adapter on both the success and the error path.
		adapter.close();
	}

	/**
	 * Shows an error to users'.
	 * 
	 * @param resId
	 *            - error string ressource ID
	 */
	private boolean showError(int resId) {
		return showError(getString(resId));
	}

	/**
	 * Shows an error to users'.
	 * 
	 * @param error
	 *            - error string
	 */
	private boolean showError(String error) {
		// Returns true so callers can pass the call straight back as their error result.
		new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(error)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, null).show();
		return true;
	}

	/**
	 * Load the preferences from an XML resource
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initPreference needs both labels, so they load before loadProfileToScreen runs.
		EMPTY_VALUE = getString(R.string.empty_preference);
		PASSWORD_MASK = getString(R.string.password_mask);

		// Must come before loadProfileToScreen, whose findPreference calls look up keys from this
		// resource.
		addPreferencesFromResource(R.xml.preferences);

		Intent intent = getIntent();
		action = intent.getAction();
		// Defaults to -1 when no id extra was sent; only the duplicate and edit branches use it.
		long id = intent.getLongExtra(EXTRA_ID, -1);

		Profile profile = null;
		if (ACTION_NEW.equals(action)) {
			old = new Profile();
			profile = old;
		} else if (ACTION_NEW_DUPLICATE.equals(action)) {
			old = new Profile();
			ProfileDB dbh = ProfileDB.open(ProfileActivity.this);
			profile = dbh.get(id);
			dbh.close();
			loadProfileToScreen(profile);
			// Returns here because the screen is already loaded with the copied values.
			return;
		} else if (ACTION_EDIT.equals(action)) {
			ProfileDB adapter = ProfileDB.open(ProfileActivity.this);
			old = adapter.get(id);
			adapter.close();
			profile = old;
		} else {
			// A missing or unknown action loads nothing, which leaves the field references unset.
			return;
		}
		loadProfileToScreen(profile);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profile_menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through onDiscard so unsaved changes are confirmed; returning true stops the
		// default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onDiscard();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.id.menu_discard == item.getItemId()) {
			onDiscard();
			return true;
		} else if (R.id.menu_save == item.getItemId()) {
			onSave();
			return true;
		}
		return false;
	}

}
