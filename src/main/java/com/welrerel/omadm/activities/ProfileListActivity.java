package com.welrerel.omadm.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welrerel.omadm.R;
import com.welrerel.omadm.db.ProfileDB;

/**
 * Lists stored server profiles sorted by name. A tap edits a profile; a long press opens a menu to
 * edit, delete or duplicate it.
 */
public class ProfileListActivity extends ListActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private Cursor cursor;
	private long selected_id;
	private ListView listView;

	/**
	 * Handles the event when the user wants to create a server profile.
	 */
	private void onCreateProfile() {
		Intent intent = new Intent(ProfileListActivity.this, ProfileActivity.class);
		intent.setAction(ProfileActivity.ACTION_NEW);
		startActivity(intent);
	}

	/**
	 * Handles the event when the user wants to delete a server profile.
	 * 
	 * @param id
	 *            - Profile ID
	 */
	private void onDeleteProfile(long id) {
		ProfileDB adapter = ProfileDB.open(ProfileListActivity.this);
		adapter.delete(id);
		adapter.close();
		refreshListView();
	}

	/**
	 * Handles the event when the user wants to edit a server profile.
	 * 
	 * @param id
	 *            - Profile ID
	 */
	private void onEditProfile(long id) {
		Intent intent = new Intent(ProfileListActivity.this, ProfileActivity.class);
		intent.setAction(ProfileActivity.ACTION_EDIT);
		intent.putExtra(ProfileActivity.EXTRA_ID, id);
		startActivity(intent);
	}

	/**
	 * Handles the event when the user wants create a new server profile and
	 * makes it a duplicate of a server profile from a list.
	 * 
	 * @param id
	 *            - Profile ID
	 */
	private void onNewDuplicateProfile(long id) {
		final Intent intent = new Intent(ProfileListActivity.this, ProfileActivity.class);
		intent.setAction(ProfileActivity.ACTION_NEW_DUPLICATE);
		intent.putExtra(ProfileActivity.EXTRA_ID, id);
		startActivity(intent);
	}

	/**
	 * Refreshes the activity view.
	 */
	private void refreshListView() {
		ProfileDB adapter = ProfileDB.open(ProfileListActivity.this);
		// Detaches the previous adapter before the new query replaces cursor.
		setListAdapter(null);
		if (cursor != null) {
			cursor.close();
		}
		// SimpleCursorAdapter needs the _id column. The cursor stays open after adapter.close()
		// and is closed in onPause.
		cursor = adapter.query(new String[] { "_id", "profile_name",
				"server_username", }, null, null, null, null, "profile_name ASC");
		ListAdapter listAdapter = new SimpleCursorAdapter(ProfileListActivity.this,
				android.R.layout.simple_list_item_2, cursor,
				new String[] { "profile_name", "server_username" }, new int[] {
						android.R.id.text1, android.R.id.text2 });
		setListAdapter(listAdapter);
		adapter.close();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu item ids are the string resource ids passed to menu.add in onCreateContextMenu.
		if (R.string.edit == item.getItemId()) {
			onEditProfile(selected_id);
			return true;
		} else if (R.string.delete == item.getItemId()) {
			onDeleteProfile(selected_id);
			return true;
		} else if (R.string.duplicate == item.getItemId()) {
			onNewDuplicateProfile(selected_id);
			return true;
		}
		return false;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_list_layout);

		listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnCreateContextMenuListener(this);

		View view = findViewById(R.id.button1);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateProfile();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The header is the profile name shown in text1 of the pressed row.
		View view = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.findViewById(android.R.id.text1);
		String headerTitle = ((TextView) view).getText().toString();
		menu.setHeaderTitle(headerTitle);
		menu.add(0, R.string.edit, 0, R.string.edit);
		menu.add(0, R.string.delete, 1, R.string.delete);
		menu.add(0, R.string.duplicate, 2, R.string.duplicate);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onEditProfile(id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false lets the long press go on to open the context menu. selected_id records
		// which row that menu acts on.
		selected_id = id;
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume rebuilds the cursor through refreshListView, so each pause and resume pair
		// closes and reopens it.
		cursor.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshListView();
	}

}
