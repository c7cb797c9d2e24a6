package com.welrerel.omadm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.quavarel.device.activities.AskAdminActivity;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.R;
import com.welrerel.omadm.SessionRunner;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import dmserver.DmServer;

/** The debug screen: the log rows from logcat, the admin toggle, and the debug session trigger. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class DebugActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheLogTogglesTheAdminAndTriggersTheDebugProfile() throws Exception
    {
        // the run feeds the logcat stand-in (stubs/bin/logcat) two lines and one that is no log line
        Files.write(new File("target/logcat-feed.txt").toPath(), ("--------- beginning of main\n"
                + "12-17 11:00:00.000 D/Session( 123): connecting\n"
                + "12-17 11:00:01.000 E/MobitSync( 123): server refused\n").getBytes(StandardCharsets.UTF_8));
        DmServer dm = new DmServer("c", "p", "welrerel_debug", "s");
        dm.setCommands("<Get><Item><Target><LocURI>./DevInfo/Mod</LocURI></Target></Item></Get>");
        Profile debug = new Profile();
        debug.name = "debug";
        debug.client_username = "c";
        debug.client_password = "p";
        debug.server_username = "welrerel_debug";
        debug.server_password = "s";
        debug.server_address = dm.start(120);
        ProfileDB db = ProfileDB.open(app);
        db.add(debug);
        db.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ding)), new ShadowMediaPlayer.MediaInfo(200, 0));

        DebugActivity screen = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ListView rows = screen.findViewById(R.id.listView1);
        screen.findViewById(R.id.btn_trigger).performClick();
        await(() -> rows.getAdapter().getCount() == 2);
        assertEquals(2, rows.getAdapter().getCount());
        boolean sawError = false;
        for (int i = 0; i < 2; i++)
        {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView message = row.findViewById(R.id.textView2);
            if (message.getText().toString().equals("server refused"))
            {
                sawError = true;
                assertEquals("MobitSync", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
                assertEquals(Color.RED, message.getCurrentTextColor());
            }
        }
        assertTrue(sawError);
        Intent trigger = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(EventsBroadcaster.EVENT_TRIGGER_ACCEPTED, trigger.getAction());
        assertEquals("welrerel_debug", ((Profile) trigger.getSerializableExtra("extra_profile")).server_username);
        // the session it starts runs against the management-server stand-in
        List<Intent> completed = SessionRunner.run(app, null, 60);
        assertTrue(completed.get(completed.size() - 1).getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false));
        assertEquals("200", dm.status("Get", "./DevInfo/Mod"));
        // a second press runs a session again, the log reader (logcat following) going on
        screen.findViewById(R.id.btn_trigger).performClick();
        completed = SessionRunner.run(app, null, 60);
        dm.close();
        assertTrue(completed.get(completed.size() - 1).getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false));
        assertEquals(2, dm.received("Results").size());

        // on: the system's add-admin screen asks the user, who accepts
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        ToggleButton toggle = screen.findViewById(R.id.btn_toggle);
        toggle.setChecked(true);
        Intent[] ask = new Intent[1];
        await(() -> (ask[0] = shadowOf(screen).getNextStartedActivity()) != null);
        Activity asking = Robolectric.buildActivity(AskAdminActivity.class, ask[0]).setup().get();
        Intent request = shadowOf(asking).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(asking).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(dpm.isAdminActive(admin));

        // off: the admin is removed
        toggle.setChecked(false);
        await(() -> !dpm.isAdminActive(admin));
        assertFalse(dpm.isAdminActive(admin));
    }
}
