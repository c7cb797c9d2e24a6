package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.util.Base64;

import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.protocol.util.MobitUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.ParseException;

/** The rules a session rests on: the reply header check, server authentication, multi-message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class MobitSyncTest {

    private static final String URL = "https://localhost:1/dm";
    private static final String GET = "<Get><CmdID>3</CmdID><Item><Target><LocURI>./DevDetail/DevTyp</LocURI></Target></Item></Get>";

    private MobitSync sync;
    private String sessionId;

    @Before
    public void session() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        Profile p = new Profile();
        p.client_username = "client";
        p.client_password = "cpass";
        p.server_username = "server";
        p.server_password = "spass";
        p.server_address = URL;
        sync = new MobitSync(app, p);
        sessionId = MobitUtils.getTextContent(MobitUtils.SearchForChild(sync.BuildRequestHeader(), "SessionID"));
    }

    /** A server reply to the client's last message, with the server's credentials when cred is set. */
    private String reply(String session, String source, String cred, String body) {
        String c = cred == null ? "" : "<Cred><Meta><Format>b64</Format><Type>syncml:auth-basic</Type></Meta><Data>"
                + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP) + "</Data></Cred>";
        return "<SyncML><SyncHdr><VerDTD>1.1</VerDTD><VerProto>DM/1.1</VerProto><SessionID>" + session
                + "</SessionID><MsgID>" + sync.getMsgId() + "</MsgID><Target><LocURI>" + sync.getClientAddress()
                + "</LocURI></Target><Source><LocURI>" + source + "</LocURI></Source>" + c + "</SyncHdr><SyncBody>"
                + "<Status><CmdID>1</CmdID><MsgRef>" + sync.getMsgId() + "</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><TargetRef>"
                + URL + "</TargetRef><SourceRef>" + sync.getClientAddress() + "</SourceRef><Data>212</Data></Status>"
                + body + "</SyncBody></SyncML>";
    }

    private boolean receive(String reply) throws Exception {
        sync.ServerMessageIncomplete = sync.ParseServerReply(MobitUtils.XmlDecode(reply));
        sync.ExecuteServerReply();
        return sync.ServerMessageIncomplete;
    }

    private String nextMessage() {
        return MobitUtils.XmlEncode(sync.BuildRequestBody());
    }

    @Test
    public void aReplyMustMatchTheSessionAndComeFromTheServer() throws Exception {
        String[][] bad = {{"" + (Integer.parseInt(sessionId) ^ 1), URL, "server:spass"}, {sessionId, "https://elsewhere/dm", "server:spass"},
                {sessionId, URL, "server:wrong"}};
        for (String[] hdr : bad) {
            String reply = reply(hdr[0], hdr[1], hdr[2], "<Final/>");
            try {
                receive(reply);
                fail("accepted " + reply);
            } catch (ParseException expected) {
            }
        }
        receive(reply(sessionId, URL, "server:spass", "<Final/>"));
        assertTrue(sync.ServerAuthenticated);
        assertTrue(sync.ClientAuthenticated);
    }

    @Test
    public void anUnauthenticatedServerGets407AndItsCommandsAreDropped() throws Exception {
        receive(reply(sessionId, URL, null, GET + "<Final/>"));

        assertFalse(sync.ServerAuthenticated);
        String message = nextMessage();
        assertTrue(message, message.contains("<Cmd>SyncHdr</Cmd>"));
        assertTrue(message, message.contains("<Chal><Meta><Format>b64</Format><Type>syncml:auth-basic</Type></Meta></Chal><Data>407</Data>"));
        assertFalse(message, message.contains("<Cmd>Get</Cmd>"));
    }

    @Test
    public void anIncompleteServerMessageIsAnsweredWithAlert222AndItsCommandsWait() throws Exception {
        assertTrue(receive(reply(sessionId, URL, "server:spass", GET)));

        String message = nextMessage();
        assertTrue(message, message.contains("<Data>222</Data>"));
        assertFalse(message, message.contains("<Final/>"));
        assertFalse(message, message.contains("<Cmd>Get</Cmd>"));
        assertEquals(1, sync.ServerCommandList.size());

        // The rest of the package: the waiting Get runs now.
        assertFalse(receive(reply(sessionId, URL, null, "<Final/>")));
        message = nextMessage();
        assertTrue(message, message.contains("<Cmd>Get</Cmd>"));
        assertTrue(message, message.contains("<Data>android</Data>"));
    }
}
