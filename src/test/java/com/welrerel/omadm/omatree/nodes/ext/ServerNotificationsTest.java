package com.welrerel.omadm.omatree.nodes.ext;

import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.exec;
import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.replace;
import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.quavarel.device.activities.PopUpActivity;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.SessionRunner;

import dmserver.DmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class ServerNotificationsTest {
    private static final String POPUP = "./Ext/ServerNotifications/PopUp/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private AlertDialog dialog;

    @Test
    public void thePopUpAnswersWithTheButtonTappedOrItsTimeout() throws Exception {
        DmServer server = session(app, replace(POPUP + "Title", "Maintenance") + replace(POPUP + "Message", "Restart tonight?")
                + replace(POPUP + "PositiveButton", "Yes") + replace(POPUP + "NegativeButton", "No")
                + replace(POPUP + "MaxDT", "60000") + exec(POPUP + "Show"), started -> {
            Robolectric.buildActivity(PopUpActivity.class, started).setup();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Maintenance", shadowOf(dialog).getTitle().toString());
            assertEquals("Restart tonight?", shadowOf(dialog).getMessage().toString());
            assertNotNull(shadowOf(notifications).getNotification("AttentionAlert", 7411));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        });
        assertEquals("3", server.status("Exec", POPUP + "Show"));
        assertNull(shadowOf(notifications).getNotification("AttentionAlert", 7411));

        // No answer within MaxDT: the timeout code, and the dialog keeps only its close button.
        server = session(app, replace(POPUP + "Message", "Updated") + replace(POPUP + "PositiveButton", "OK")
                + replace(POPUP + "Behaviour", "2") + replace(POPUP + "SwitchButton", "Close")
                + replace(POPUP + "MaxDT", "300") + exec(POPUP + "Show"), started -> {
            Robolectric.buildActivity(PopUpActivity.class, started).setup();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        });
        assertEquals("-2", server.status("Exec", POPUP + "Show"));
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("512", session(app, exec(POPUP + "Show"), null).status("Exec", POPUP + "Show"));
    }

    @Test
    public void aMaxDTLastsOneSession() throws Exception {
        session(app, replace(POPUP + "MaxDT", "300"), null);
        DmServer server = session(app, replace(POPUP + "Message", "Restart?") + replace(POPUP + "NegativeButton", "No")
                + exec(POPUP + "Show"), started -> {
            Robolectric.buildActivity(PopUpActivity.class, started).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNotNull(shadowOf(notifications).getNotification("AttentionAlert", 7411));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        });
        assertEquals("3", server.status("Exec", POPUP + "Show"));
    }

    @Test
    public void theNotificationIsPostedForTheUser() throws Exception {
        String notification = "./Ext/ServerNotifications/Notification/";
        // through a session as a trigger starts it: its events listener posts the notification
        try (DmServer server = new DmServer("client", "cpass", "server", "spass")) {
            server.setCommands(replace(notification + "Message", "Back up your files") + replace(notification + "Persist", "1")
                    + exec(notification + "Show"));
            SessionRunner.run(app, SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass"), 60);
            assertEquals("200", server.status("Exec", notification + "Show"));
        }
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Back up your files", shadowOf(shown).getContentText().toString());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void theNotificationKeepsTheServersLinesAndSoundsOnlyWhenAskedToBeep() throws Exception {
        String notification = "./Ext/ServerNotifications/Notification/";
        for (String beep : new String[] {"0", "1"}) {
            try (DmServer server = new DmServer("client", "cpass", "server", "spass")) {
                server.setCommands(replace(notification + "Message", "Back up your files\ntonight")
                        + replace(notification + "Beep", beep) + exec(notification + "Show"));
                SessionRunner.run(app, SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass"), 60);
            }
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Back up your files\ntonight", shadowOf(shown).getContentText().toString());
            // from Android 8 the channel decides the sound: a silent one, or the app's default one
            if (beep.equals("0"))
                assertTrue(notifications.getNotificationChannel(shown.getChannelId()).getImportance() < NotificationManager.IMPORTANCE_DEFAULT);
            else
                assertEquals(app.getString(R.string.channel_default_id), shown.getChannelId());
        }
    }
}
