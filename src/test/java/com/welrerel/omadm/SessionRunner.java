package com.welrerel.omadm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs one OMA-DM session the way the program starts it, against a server such as
 * the stand-in dmserver.DmServer. It stores a profile in ProfileDB, sends TRIGGER_ACCEPTED (the
 * manifest receiver starts Session), runs the started Session and waits until it stops.
 */
public final class SessionRunner {

    private SessionRunner() {
    }

    /**
     * The platform's DevicePolicyManager answers getEnrollmentSpecificId with "" when it has no
     * id, where Robolectric's answers null: tests running sessions use
     * {@code @Config(shadows = SessionRunner.EnrollmentId.class)}.
     */
    @Implements(DevicePolicyManager.class)
    public static class EnrollmentId extends ShadowDevicePolicyManager {
        @Implementation
        protected String getEnrollmentSpecificId() {
            return "";
        }
    }

    /** Stores the profile of a server at url in ProfileDB, as bootstrap does. */
    public static Profile install(Context context, String url, String clientUser, String clientPass,
                                  String serverUser, String serverPass) {
        Profile p = new Profile();
        p.name = "test";
        p.client_username = clientUser;
        p.client_password = clientPass;
        p.server_username = serverUser;
        p.server_password = serverPass;
        p.server_address = url;
        ProfileDB db = ProfileDB.open(context);
        db.add(p);
        db.close();
        return p;
    }

    /**
     * Triggers a session with the profile and runs it to its end (at most the given seconds); with
     * a null profile, runs the session that a trigger already sent has started.
     * Returns every SESSION_COMPLETED broadcast it sent, the outcome last (EXTRA_RESULT,
     * EXTRA_REASON).
     */
    public static List<Intent> run(Application app, Profile profile, int seconds) throws InterruptedException {
        final List<Intent> completed = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        };
        app.registerReceiver(receiver, new IntentFilter(EventsBroadcaster.EVENT_SESSION_COMPLETED),
                app.getPackageName() + ".permission.INTERNAL", null, Context.RECEIVER_NOT_EXPORTED);

        if (profile != null)
            EventsBroadcaster.broadcastTriggerAccepted(app, profile);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null)
            throw new AssertionError("TRIGGER_ACCEPTED started no service");
        ServiceController<Session> session = Robolectric.buildService(Session.class, start).create().startCommand(0, 1);

        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!shadowOf(session.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the main thread goes on with what the session's last steps posted to it
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(receiver);
        if (!shadowOf(session.get()).isStoppedBySelf())
            throw new AssertionError("the session did not end in " + seconds + " s");
        session.destroy();
        return completed;
    }
}
