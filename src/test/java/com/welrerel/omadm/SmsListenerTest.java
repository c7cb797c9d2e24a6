package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;

import com.welrerel.mobileit.LauncherForm;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;
import com.welrerel.omadm.smsparsers.BootstrapParser3;

import activationserver.ActivationServer;
import dmserver.DmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Bootstrap and deactivation by binary SMS, and bootstrap by WAP push, through the manifest's
 * SmsListener as the telephony stack hands them over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class SmsListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private Profile triggered;

    @Before
    public void listen() {
        // a device set up already, whose launcher shows the activation form
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{EventsBroadcaster.EVENT_CONFIG_TRIGGER_AUTHENTICATED, EventsBroadcaster.EVENT_CONFIG_URL_VERIFIED,
                EventsBroadcaster.EVENT_CONFIG_PROFILE_ADDED, EventsBroadcaster.EVENT_TRIGGER_ACCEPTED, EventsBroadcaster.EVENT_BOOTSTRAP_AUTHENTICATION})
            filter.addAction(action);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().replace("com.welrerel.omadm.EVENT_", "");
                if (intent.hasExtra(EventsBroadcaster.EXTRA_PROFILE))
                    triggered = (Profile) intent.getSerializableExtra(EventsBroadcaster.EXTRA_PROFILE);
                else
                    name += intent.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false);
                events.add(name);
            }
        }, filter, app.getPackageName() + ".permission.INTERNAL", null, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void anActivationSmsStoresTheProfileAndTriggersASessionAndADeactivationSmsRemovesIt() throws Exception {
        try (DmServer dm = new DmServer("client", "c=pass==", "server", "spass");
             ActivationServer service = new ActivationServer()) {
            String url = dm.start(60);
            service.add(new ActivationServer.Account("LIC-7", "654321", ActivationServer.STANDARD,
                    "client", "c=pass==", "server", "spass", url));
            String wp = service.start(LauncherForm.servicePort(app), 60);
            // the user's Validate on the launcher stores the service's address
            LauncherForm.activate(app, "LIC-7", "654321");

            // the service's bootstrap for the licence, sent by SMS
            String query = "/activate.php?msisdn=LIC-7&activation_code=654321&imei=1&action=get_bootstrap";
            try (InputStream in = new URL(wp + query).openStream()) {
                sms(Base64.getDecoder().decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII)));
            }
            assertEquals(Arrays.asList("CONFIG_TRIGGER_AUTHENTICATED_true", "CONFIG_URL_VERIFIED_true",
                    "CONFIG_PROFILE_ADDED_true", "TRIGGER_ACCEPTED_", "BOOTSTRAP_AUTHENTICATION_true"), events);
            Profile installed = ActivationUtils.getProfileInstalled(app);
            assertEquals("c=pass==", installed.client_password);
            assertEquals("spass", installed.server_password);
            assertEquals(url, installed.server_address);
            assertEquals(url, triggered.server_address);
            // the session it triggered authenticates with the credentials it stored
            List<Intent> completed = SessionRunner.run(app, null, 60);
            assertTrue(completed.get(completed.size() - 1).getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false));

            sms(message('D', "Fclient", "Gwrong"));
            assertNotNull(ActivationUtils.getProfileInstalled(app));
            sms(message('D', "Fclient", "Gc=pass=="));
            assertNull(ActivationUtils.getProfileInstalled(app));
        }
    }

    @Test
    public void anActivationSmsWhosePushHeadersTakeATwoByteLengthStoresTheProfile() throws Exception {
        try (DmServer dm = new DmServer("client", "cpass", "server", "spass");
             ActivationServer service = new ActivationServer()) {
            service.add(new ActivationServer.Account("LIC-7", "654321", ActivationServer.STANDARD,
                    "client", "cpass", "server", "spass", dm.start(60)));
            String wp = service.start(LauncherForm.servicePort(app), 60);
            LauncherForm.activate(app, "LIC-7", "654321");
            // 128 bytes of headers, their length a two-byte uintvar: the content type */*, then an
            // application header X-Pad whose text fills them
            byte[] headers = ("\u0081\u0000\u0080X-Pad\u0000" + "x".repeat(120) + "\u0000")
                    .getBytes(StandardCharsets.ISO_8859_1);
            String query = "/activate.php?msisdn=LIC-7&activation_code=654321&imei=1&action=get_bootstrap";
            try (InputStream in = new URL(wp + query).openStream()) {
                sms(headers, Base64.getDecoder().decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII)));
            }
        }
        assertEquals(Arrays.asList("CONFIG_TRIGGER_AUTHENTICATED_true", "CONFIG_URL_VERIFIED_true",
                "CONFIG_PROFILE_ADDED_true", "TRIGGER_ACCEPTED_", "BOOTSTRAP_AUTHENTICATION_true"), events);
        assertEquals("cpass", ActivationUtils.getProfileInstalled(app).client_password);
    }

    @Test
    public void aWapPushProvisioningDocumentIsDecodedIntoTheProfile() throws Exception {
        wapPush("https://127.0.0.1:8443/dm");
        assertEquals(Arrays.asList("CONFIG_TRIGGER_AUTHENTICATED_true", "CONFIG_URL_VERIFIED_true",
                "CONFIG_PROFILE_ADDED_true", "TRIGGER_ACCEPTED_", "BOOTSTRAP_AUTHENTICATION_true"), events);
        Profile installed = ActivationUtils.getProfileInstalled(app);
        assertEquals("wapserver", installed.server_username);
        assertEquals("wsecret", installed.server_password);
        assertEquals("wclient", installed.client_username);
        assertEquals("wcsecret", installed.client_password);
        assertEquals("https://127.0.0.1:8443/dm", installed.server_address);
    }

    @Test
    public void malformedRefusedOrForeignBootstrapsInstallNothing() throws Exception {
        // a value cut short, a tag without its length: refused, and the listener's worker doesn't
        // die of it
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        byte[] cut = message('A', "Fabc");
        sms(Arrays.copyOf(cut, cut.length - 1));
        sms(Arrays.copyOf(cut, 18));
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Arrays.asList(), crashes);
        assertEquals(Arrays.asList(), events);

        // a server URL outside the allowed hosts
        wapPush("https://dm.example.com/dm");
        assertEquals(Arrays.asList("CONFIG_TRIGGER_AUTHENTICATED_true", "CONFIG_URL_VERIFIED_false",
                "BOOTSTRAP_AUTHENTICATION_false"), events);

        // no enrollment service completes the message: its profile has no client credentials,
        // which the profile store refuses, so nothing is added and no session is triggered
        events.clear();
        sms(message('A', "FLIC-7", "Gguess", "Hhttps://127.0.0.1:8443/dm", "Iserver", "Jspass", "O"));
        assertEquals(Arrays.asList("CONFIG_TRIGGER_AUTHENTICATED_true", "CONFIG_URL_VERIFIED_true",
                "CONFIG_PROFILE_ADDED_false", "BOOTSTRAP_AUTHENTICATION_false"), events);
        assertEquals(0, ProfileDB.open(app).fetchAllProfiles().length);

        // the enrollment refuses the temporary password: the message names no server, and the
        // bootstrap stops there
        events.clear();
        try (DmServer dm = new DmServer("client", "cpass", "server", "spass");
             ActivationServer service = new ActivationServer()) {
            dm.start(60);
            service.start(LauncherForm.servicePort(app), 60);
            LauncherForm.activate(app, "LIC-7", "654321");
            sms(message('A', "FLIC-7", "Gguess", "O"));
        }
        assertEquals(Arrays.asList("CONFIG_TRIGGER_AUTHENTICATED_true"), events);
        assertNull(ActivationUtils.getProfileInstalled(app));

        // a length of 128 or more is unsigned; without an enrollment service the message's own
        // server entries stay
        char[] long_value = new char[200];
        Arrays.fill(long_value, 'x');
        BootstrapParser3 parser = new BootstrapParser3(app,
                message('A', "X" + new String(long_value), "Hhttps://127.0.0.1/dm", "Iserver"));
        assertTrue(parser.isValid());
        assertEquals("https://127.0.0.1/dm", parser.getParsedProfile().server_address);
        assertFalse(parser.getInit());
    }

    // 16 zero bytes of digest, the type, then each entry: its tag, its value's length and value
    private static byte[] message(char type, String... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[16], 0, 16);
        out.write(type);
        for (String entry : entries) {
            byte[] value = entry.substring(1).getBytes(StandardCharsets.US_ASCII);
            out.write(entry.charAt(0));
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    // A GSM SMS-DELIVER of 8-bit data to port 16001 (user data header: ports), whose user data is
    // a WAP push (transaction 1, type Push, one header byte) carrying the message.
    private void sms(byte[] message) {
        sms(new byte[]{1, (byte) 0x80}, message);
    }

    // The same with the push's headers given: their length (a uintvar), then the headers.
    private void sms(byte[] headers, byte[] message) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] head = {0, 0x44, 4, (byte) 0x81, 0x21, 0x43, 0, 4, 0x52, 0x10, 0x10, 0, 0, 0, 0,
                (byte) (9 + headers.length + message.length), 6, 5, 4, 0x3e, (byte) 0x81, 0x3e, (byte) 0x81, 1, 6};
        pdu.write(head, 0, head.length);
        pdu.write(headers, 0, headers.length);
        pdu.write(message, 0, message.length);
        deliver(new Intent(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION, Uri.parse("sms://localhost:16001"))
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
    }

    // A WBXML 1.3 WAP-provisioning document (public id 0x0B, UTF-8, no string table): the OMA-DM
    // application with its server and client credentials.
    private void wapPush(String url) {
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        doc.write(new byte[]{3, 0x0B, 0x6A, 0, 0x45}, 0, 5);
        characteristic(doc, "APPLICATION", "APPID", "w7", "PROVIDER-ID", "wapserver", "ADDR", url);
        characteristic(doc, "APPAUTH", "AAUTHLEVEL", "APPSRV", "AAUTHNAME", "wapserver", "AAUTHSECRET", "wsecret");
        doc.write(1);
        characteristic(doc, "APPAUTH", "AAUTHLEVEL", "CLIENT", "AAUTHNAME", "wclient", "AAUTHSECRET", "wcsecret");
        doc.write(new byte[]{1, 1, 1}, 0, 3);
        deliver(new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION)
                .setType("application/vnd.wap.connectivity-wbxml").putExtra("data", doc.toByteArray()));
    }

    // An open CHARACTERISTIC of the type and its PARMs (name, value, ...): code page 0's tokens
    // for the tags and the TYPE, NAME and VALUE attributes, values as inline strings.
    private static void characteristic(ByteArrayOutputStream out, String type, String... parms) {
        out.write(0xC6);
        out.write(0x50);
        inline(out, type);
        out.write(1);
        for (int i = 0; i < parms.length; i += 2) {
            out.write(0x87);
            out.write(5);
            inline(out, parms[i]);
            out.write(6);
            inline(out, parms[i + 1]);
            out.write(1);
        }
    }

    private static void inline(ByteArrayOutputStream out, String s) {
        out.write(3);
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    // To the receiver whose manifest filters match the intent, as the system resolves it. Its
    // onReceive waits for its worker; the events the worker sent are delivered after.
    private void deliver(Intent intent) {
        ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo;
        app.sendBroadcast(intent.setComponent(new ComponentName(receiver.packageName, receiver.name)));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
