package com.welrerel.omadm.omatree.nodes.ext;

import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.replace;
import static com.welrerel.omadm.omatree.nodes.TerminalSecurityTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.welrerel.omadm.SessionRunner;

import dmserver.DmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class ShowSettingsTest {
    @Test
    public void opensTheNamedScreenWithAnAlertForTheDuration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Intent> shown = new ArrayList<>();
        DmServer server = session(app, replace("./Ext/ShowSettings", "duration=5000;action=android.settings.SECURITY_SETTINGS")
                + replace("./Ext/ShowSettings", "component=com.android.settings#com.android.settings.Settings"), shown::add);
        assertEquals("200", server.status("Replace", "./Ext/ShowSettings"));
        assertEquals("android.settings.SECURITY_SETTINGS", shown.get(0).getAction());
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"), shown.get(1).getComponent());
        assertNotNull(shadowOf(notifications).getNotification("AttentionAlert", 7411));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(notifications).getNotification("AttentionAlert", 7411));
    }

    @Test
    public void emptyDataAnswers501() throws Exception {
        DmServer server = session(RuntimeEnvironment.getApplication(), replace("./Ext/ShowSettings", ""), null);
        assertEquals("501", server.status("Replace", "./Ext/ShowSettings"));
    }
}
