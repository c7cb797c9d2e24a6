package com.welrerel.omadm.omatree.nodes.ext;

import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.exec;
import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.get;
import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.session;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.android.quavarel.device.activities.PopUpActivity;
import com.welrerel.libvncserver.samsung.IRemoteDesktopService;
import com.welrerel.libvncserver.samsung.RemoteDesktopService;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.omadm.SessionRunner;
import com.welrerel.omadm.activities.RdDialogActivity;

import dmserver.DmServer;
import remoteviewing.RemoteScreen;
import rfbviewer.RfbViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** ./Ext/RemoteDesktop: the server shares the screen over a reverse VNC connection, with the user's consent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class RemoteDesktopTest {
    private static final String RD = "./Ext/RemoteDesktop/";
    private static final int BLUE = 0xff0000ff, RED = 0xffff0000, GREEN = 0xff00ff00;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private static String add(String leaf, Object data) {
        return "<Add><Item><Target><LocURI>" + RD + leaf + "</LocURI></Target><Data>" + data + "</Data></Item></Add>";
    }

    /** The server's Adds and Exec Start, the user tapping button on the consent dialog. */
    private DmServer start(int port, int button) throws Exception {
        int w = RemoteScreen.getWidth(), h = RemoteScreen.getHeight();
        return session(app, get(RD + "Width") + get(RD + "Length") + add("IP", "127.0.0.1") + add("Port", port)
                + add("ID", "4711") + add("PreferredWidth", w) + add("PreferredLength", h) + add("PreferredDivisions", 5)
                + exec(RD + "Start"), started -> {
            if (PopUpActivity.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildActivity(PopUpActivity.class, started).setup();
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            }
        });
    }

    @Test
    public void theScreenIsSharedOnceTheUserAllowsItUntilTheUserStopsIt() throws Exception {
        // the notifications' receiver, and the capture service as bindService reaches it
        Robolectric.buildService(BackgroundBroadcastService.class).create();
        IBinder binder = Robolectric.buildService(RemoteDesktopService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteDesktopService.class), binder);
        int w = RemoteScreen.getWidth(), h = RemoteScreen.getHeight();
        RemoteScreen.fill(0, 0, w, h, BLUE);
        RemoteScreen.fill(10, 20, 30, 40, RED);

        try (RfbViewer viewer = new RfbViewer("4711", true, new File("target/remote-desktop.png"))) {
            int port = viewer.listen(60);
            assertEquals("401", start(port, DialogInterface.BUTTON_NEGATIVE).status("Exec", RD + "Start"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(viewer.accept(500));

            DmServer server = start(port, DialogInterface.BUTTON_POSITIVE);
            assertEquals("200", server.status("Exec", RD + "Start"));
            assertEquals(String.valueOf(w), server.result(RD + "Width"));
            assertEquals(String.valueOf(h), server.result(RD + "Length"));
            // 1 s to start the capture, 1 s more to connect
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(viewer.accept(10000));
            assertEquals(w, viewer.width);
            assertEquals(h, viewer.height);

            List<int[]> full = viewer.request(false);
            assertEquals(1, full.size());
            assertArrayEquals(new int[]{0, 0, w, h}, full.get(0));
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    assertEquals(x >= 10 && x < 30 && y >= 20 && y < 40 ? RED : BLUE, viewer.pixel(x, y));

            // a 5 x 5 grid: a change inside the second column's first tile sends that tile only
            int tw = w / 5, th = h / 5;
            RemoteScreen.fill(tw + 1, 1, tw + 3, 3, GREEN);
            List<int[]> changed = viewer.request(true);
            assertEquals(1, changed.size());
            assertArrayEquals(new int[]{tw, 0, tw, th}, changed.get(0));
            assertEquals(GREEN, viewer.pixel(tw + 2, 2));
            assertEquals(RED, viewer.pixel(10, 20));
            assertEquals(0, viewer.request(true).size());

            shadowOf(Looper.getMainLooper()).idle();
            Notification ongoing = shadowOf(notifications).getNotification("Dpc_Notification", 6325);
            assertEquals(app.getString(R.string.rd_notif_title), shadowOf(ongoing).getContentTitle().toString());
            Intent stop = shadowOf(ongoing.contentIntent).getSavedIntent();
            assertEquals("4711", stop.getStringExtra("ID"));
            assertEquals(port, stop.getIntExtra("Port", 0));

            Robolectric.buildActivity(RdDialogActivity.class, stop).setup();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(viewer.awaitEnd());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(IRemoteDesktopService.Stub.asInterface(binder).isRunning());
            Notification end = shadowOf(notifications).getNotification("Dpc_Notification", 6325);
            assertEquals(app.getString(R.string.rd_end_notif_title), shadowOf(end).getContentTitle().toString());
            assertTrue(new File("target/remote-desktop.png").isFile());
        }
    }
}
