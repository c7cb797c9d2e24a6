package com.welrerel.omadm.omatree.nodes.ext;

import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.exec;
import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.replace;
import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.quavarel.device.activities.PopUpActivity;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.SessionRunner;

import dmserver.DmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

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
    public void theNotificationIsHandedToTheSessionsListener() throws Exception {
        String notification = "./Ext/ServerNotifications/Notification/";
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(EventsBroadcaster.EVENT_SHOW_NOTIFICATION));
        DmServer server = session(app, replace(notification + "Message", "Back up your files") + replace(notification + "Persist", "1")
                + exec(notification + "Show"), null);
        assertEquals("200", server.status("Exec", notification + "Show"));
        assertEquals("Back up your files", heard.get(0).getStringExtra(EventsBroadcaster.EXTRA_MESSAGE));
        assertTrue(heard.get(0).getBooleanExtra(EventsBroadcaster.EXTRA_PERSISTENT, false));
        assertFalse(heard.get(0).getBooleanExtra(EventsBroadcaster.EXTRA_BEEP, true));
    }
}
