package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.welrerel.omadm.db.Profile;

import dmserver.DmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.w3c.dom.Element;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class SessionTest {

    private static String get(String uri) {
        return "<Get><Item><Target><LocURI>" + uri + "</LocURI></Target></Item></Get>";
    }

    /** The CmdRef of the client's Status for the server's command cmd (on target, when given). */
    private static String cmdRef(DmServer server, String cmd, String target) {
        for (Element s : server.received("Status"))
            if (cmd.equals(s.getElementsByTagName("Cmd").item(0).getTextContent()) && (target == null
                    || target.equals(s.getElementsByTagName("TargetRef").item(0).getTextContent())))
                return s.getElementsByTagName("CmdRef").getLength() == 0 ? null
                        : s.getElementsByTagName("CmdRef").item(0).getTextContent();
        return null;
    }

    @Test
    public void aTriggeredSessionAuthenticatesBothWaysAndAnswersTheServersCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Model 7");
        ShadowBuild.setVersionIncremental("SW-42");

        // the server's password holds ':', which its credentials also use as the separator
        try (DmServer server = new DmServer("client", "cpass", "server", "sp:ss")) {
            server.setCommands(get("./DevInfo/Mod") + "<Sequence>" + get("./DevInfo/Man") + get("./DevInfo/DevId") + "</Sequence>"
                    + get("./DevDetail/SwV") + get("./Unknown/Leaf")
                    + "<Replace><Item><Target><LocURI>./Unknown/Leaf</LocURI></Target><Data>1</Data></Item></Replace>");
            String url = server.start(120);
            Profile profile = SessionRunner.install(app, url, "client", "cpass", "server", "sp:ss");

            List<Intent> completed = SessionRunner.run(app, profile, 60);

            Intent outcome = completed.get(completed.size() - 1);
            assertTrue(outcome.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false));
            assertEquals(-1, outcome.getIntExtra(EventsBroadcaster.EXTRA_REASON, 0));
            // the client authenticated the server
            assertEquals("212", server.status("SyncHdr", "IMEI:356938035643809"));
            assertEquals("200", server.status("Get", "./DevInfo/Mod"));
            assertEquals("Model 7", server.result("./DevInfo/Mod"));
            assertEquals("Maker", server.result("./DevInfo/Man"));
            assertEquals("IMEI:356938035643809", server.result("./DevInfo/DevId"));
            // the Sequence's Status refers to the Sequence, numbered just before its first command
            assertEquals("" + (Integer.parseInt(cmdRef(server, "Get", "./DevInfo/Man")) - 1), cmdRef(server, "Sequence", null));
            assertEquals("SW-42", server.result("./DevDetail/SwV"));
            assertEquals("404", server.status("Get", "./Unknown/Leaf"));
            assertNull(server.result("./Unknown/Leaf"));
            assertEquals("405", server.status("Replace", "./Unknown/Leaf"));
        }

        // Wrong client credentials: the server answers 401 and the session ends with reason 6.
        try (DmServer server = new DmServer("client", "other", "server2", "spass")) {
            server.setCommands(get("./DevInfo/Mod"));
            Profile profile = SessionRunner.install(app, server.start(120), "client", "cpass", "server2", "spass");

            List<Intent> completed = SessionRunner.run(app, profile, 60);

            Intent outcome = completed.get(completed.size() - 1);
            assertFalse(outcome.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, true));
            assertEquals(6, outcome.getIntExtra(EventsBroadcaster.EXTRA_REASON, 0));
            assertNull(server.status("Get", "./DevInfo/Mod"));
        }
    }
}
