package com.welrerel.omadm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileDBTest
{
    private ProfileDB db;

    @Before
    public void open()
    {
        db = ProfileDB.open(RuntimeEnvironment.getApplication());
    }

    @After
    public void close()
    {
        db.close();
    }

    private static Profile profile(String name, String serverUser)
    {
        Profile p = new Profile();
        p.name = name;
        p.client_username = "client";
        p.client_password = "cpass";
        p.server_username = serverUser;
        p.server_password = "spass";
        p.server_address = "https://127.0.0.1:8443/dm";
        return p;
    }

    @Test
    public void storesListsUpdatesAndDeletesAProfile()
    {
        Profile first = profile("first", "server1");
        long id = db.add(first);
        assertEquals(Long.valueOf(id), first.id);
        db.add(profile("second", "server2"));

        assertEquals(2, db.fetchAllProfiles().length);
        assertEquals("first", db.fetchProfile("server1").name);
        assertEquals(first, db.get(id));

        first.server_address = "https://127.0.0.1:9443/dm";
        assertTrue(db.update(id, first));
        assertEquals("https://127.0.0.1:9443/dm", db.get(id).server_address);

        assertTrue(db.delete(id));
        assertNull(db.get(id));
        assertFalse(db.delete(id));
        assertEquals(1, db.getIds().length);
    }

    @Test
    public void schemaRefusesMissingFieldsAndDuplicateServerUsers()
    {
        db.add(profile("first", "server1"));
        assertNull(db.add(profile("again", "server1")));

        Profile noClient = profile("noClient", "server3");
        noClient.client_username = null;
        assertNull(db.add(noClient));

        // NULL server usernames are not UNIQUE-checked
        assertTrue(db.add(profile("a", null)) > 0);
        assertTrue(db.add(profile("b", null)) > 0);
        assertEquals(3, db.getIds().length);
    }
}
