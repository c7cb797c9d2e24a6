package com.welrerel.omadm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.welrerel.omadm.R;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The server-profile editor: ProfileListActivity's list and menu, ProfileActivity's save rules. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditorTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    private long store(String name, String serverUser)
    {
        Profile p = new Profile();
        p.name = name;
        p.client_username = "client";
        p.client_password = "cpass";
        p.server_username = serverUser;
        p.server_password = "spass";
        p.server_address = "https://127.0.0.1:8443/dm";
        ProfileDB db = ProfileDB.open(context);
        try
        {
            return db.add(p);
        }
        finally
        {
            db.close();
        }
    }

    private Profile[] stored()
    {
        ProfileDB db = ProfileDB.open(context);
        try
        {
            return db.fetchAllProfiles();
        }
        finally
        {
            db.close();
        }
    }

    // Types a value as the preference dialog hands it over.
    private static void type(ProfileActivity screen, String key, String value)
    {
        EditTextPreference pref = (EditTextPreference) screen.findPreference(key);
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
    }

    private static String lastError()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listsProfilesDeletesOneAndOpensTheEditorOnACopy()
    {
        store("first", "server1");
        long second = store("second", "server2");

        ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        ListView view = list.getListView();
        assertEquals(2, view.getAdapter().getCount());

        // the long press picks the row the context menu acts on
        view.getOnItemLongClickListener().onItemLongClick(view, null, 1, second);
        list.onContextItemSelected(new RoboMenuItem(R.string.duplicate));
        Intent copy = shadowOf(list).getNextStartedActivity();
        assertEquals(ProfileActivity.ACTION_NEW_DUPLICATE, copy.getAction());
        assertEquals(second, copy.getLongExtra(ProfileActivity.EXTRA_ID, -1));

        list.onContextItemSelected(new RoboMenuItem(R.string.delete));
        assertEquals(1, view.getAdapter().getCount());
        assertEquals("first", stored()[0].name);

        list.findViewById(R.id.button1).performClick();
        assertEquals(ProfileActivity.ACTION_NEW, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void savesNewAndCopiedProfilesAndRefusesEmptyFieldsAndTakenServerNames()
    {
        long first = store("first", "server1");

        ProfileActivity added = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(context, ProfileActivity.class).setAction(ProfileActivity.ACTION_NEW)).setup().get();
        type(added, "profile_name", "third");
        type(added, "client_username", "c3");
        type(added, "client_password", "p3");
        type(added, "server_username", "server3");
        type(added, "server_password", "s3");
        shadowOf(added).clickMenuItem(R.id.menu_save);
        assertEquals(context.getString(R.string.empty_field_error, context.getString(R.string.server_address)), lastError());
        assertEquals(1, stored().length);

        type(added, "server_address", "https://127.0.0.1:9443/dm");
        shadowOf(added).clickMenuItem(R.id.menu_save);
        assertEquals(2, stored().length);
        ProfileDB db = ProfileDB.open(context);
        assertEquals("https://127.0.0.1:9443/dm", db.fetchProfile("server3").server_address);
        db.close();

        // a copy keeps the source's fields, and needs a server username of its own
        ProfileActivity copy = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(context, ProfileActivity.class).setAction(ProfileActivity.ACTION_NEW_DUPLICATE)
                        .putExtra(ProfileActivity.EXTRA_ID, first)).setup().get();
        shadowOf(copy).clickMenuItem(R.id.menu_save);
        assertEquals(context.getString(R.string.server_username_error, "server1"), lastError());
        assertEquals(2, stored().length);

        type(copy, "server_username", "server4");
        shadowOf(copy).clickMenuItem(R.id.menu_save);
        db = ProfileDB.open(context);
        Profile copied = db.fetchProfile("server4");
        db.close();
        assertNotNull(copied);
        assertEquals("first", copied.name);
        assertEquals("client", copied.client_username);
    }
}
