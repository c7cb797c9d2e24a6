package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.apps.work.dpcsupport.PlayStoreSignatures;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.mobileit.work.ActivateDeviceOwnerActivity;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.RegistrationIntentService;
import com.welrerel.omadm.Scheduler;
import com.welrerel.omadm.SessionRunner;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.db.ActivationSettingsDB2;
import com.welrerel.omadm.db.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import activationserver.ActivationServer;
import dmserver.DmServer;

/**
 * Activation from the launcher's Validate and the loading screen against the activation-service
 * stand-in (at the address the launcher stores) and the management-server stand-in: the mode the
 * service gives, its steps, and the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class ActivationTaskTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private DmServer dm;
    private ActivationServer service;
    private String dmUrl;
    // the services the run started, as the system would, and those asked for at the end
    private final List<String> services = new ArrayList<>();

    @Before
    public void servers() throws Exception
    {
        // the settings database is held in static fields, past the test that filled it
        ReflectionHelpers.setStaticField(ActivationSettingsDB2.class, "dbHelper", null);
        ReflectionHelpers.setStaticField(ActivationSettingsDB2.class, "database", null);
        dm = new DmServer("client1", "c&p+1", "server1", "spass1");
        dm.setCommands("<Replace><Item><Target><LocURI>./TerminalSecurity/ActivationStatus</LocURI></Target>"
                + "<Meta><Format xmlns=\"syncml:metinf\">chr</Format></Meta><Data>1</Data></Item></Replace>");
        dmUrl = dm.start(170);
        service = new ActivationServer();
        service.start(LauncherForm.servicePort(app), 170);
        // a device set up already: no device-owner provisioning to go to
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
    }

    @After
    public void stop()
    {
        service.close();
        dm.close();
    }

    // Types the licence on the launcher, taps Validate and OK, and runs the loading screen it opens
    // until its task ends, starting the services it asks for as the system would; returns the
    // screen it opens. The main looper runs one task at a time, so nothing reaches the receivers
    // the finished task has dropped.
    private Intent activate(String licenseId, String code) throws Exception
    {
        Intent next = LauncherForm.activate(app, licenseId, code);
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, next).setup().get();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 160_000;
        while (!loading.isFinishing() && System.currentTimeMillis() < end)
        {
            if (!main.isIdle())
            {
                main.runOneTask();
                continue;
            }
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            {
                services.add(started.getComponent().getClassName());
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
        {
            services.add(started.getComponent().getClassName());
        }
        return shadowOf(loading).getNextStartedActivity();
    }

    private void deviceOwner() throws Exception
    {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        install("com.android.vending", 83032110, 10042);
        install("com.google.android.gms", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE, 10043);
        // the owner's launcher first sets up the working environment, then comes back to the form
        Robolectric.buildActivity(ActivationActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivateDeviceOwnerActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(ActivateDeviceOwnerActivity.class, next).setup();
        for (int i = 0; i < 200 && (next = shadowOf(app).getNextStartedActivity()) == null; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
    }

    private void install(String packageName, int versionCode, int uid)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.signatures = new Signature[] {PlayStoreSignatures.PRODUCTION};
        shadowOf(app.getPackageManager()).installPackage(info);
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    @Test
    public void deviceOwnerActivationEndsOnTheMainMenuWithTheProfileAndTheFirstSession() throws Exception
    {
        deviceOwner();
        service.add(new ActivationServer.Account("12345678", "123456", ActivationServer.DEVICE_OWNER,
                "client1", "c&p+1", "server1", "spass1", dmUrl));

        Intent opened = activate("12345678", "123456");

        assertEquals(MainMenuActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(ActivationUtils.isActivated(app));
        assertTrue(Scheduler.isScheduled(app));
        assertTrue(services.contains(BackgroundBroadcastService.class.getName()));
        Profile profile = ActivationUtils.getProfileInstalled(app);
        assertEquals("client1", profile.client_username);
        assertEquals(dmUrl, profile.server_address);
        // the session's last message, which carries that status, may still be on its way
        for (int i = 0; i < 200 && dm.status("Replace", "./TerminalSecurity/ActivationStatus") == null; i++)
        {
            Thread.sleep(50);
        }
        assertEquals("200", dm.status("Replace", "./TerminalSecurity/ActivationStatus"));
        assertTrue(app.getSharedPreferences("ActivationState", Context.MODE_PRIVATE).getBoolean("FCMRegistrationSuccess", false));
        // the FCM token could not be posted before the app was activated, so the service's next run
        // posts it, with the client password whole (run here on this thread: the main looper still
        // holds broadcasts for the receivers the finished task has dropped)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getBoolean("sent_token_to_server", true));
        RegistrationIntentService registration = new RegistrationIntentService();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, registration, "attachBaseContext", ClassParameter.from(Context.class, app));
        ReflectionHelpers.callInstanceMethod(registration, "onHandleIntent", ClassParameter.from(Intent.class, new Intent(app, RegistrationIntentService.class)));
        assertTrue(prefs.getBoolean("sent_token_to_server", false));
        String fcm = service.requests().stream().filter(r -> r.contains("action=update_fcm_id")).findFirst().get();
        assertEquals("c&p+1", URLDecoder.decode(fcm.replaceAll(".*[ &]client_password=([^&]*).*", "$1"), StandardCharsets.UTF_8));
    }

    @Test
    public void standardModeWrongCodeAndUnknownIdEndOnTheirErrors() throws Exception
    {
        service.add(new ActivationServer.Account("12345678", "123456", ActivationServer.STANDARD,
                "client1", "c&p+1", "server1", "spass1", dmUrl));

        assertError(activate("12345678", "123456"), 590);
        assertError(activate("12345678", "654321"), 410);
        assertError(activate("87654321", "123456"), 404);
    }

    private void assertError(Intent opened, int code)
    {
        assertEquals(ErrorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ActivationError.getMessage(app, code), opened.getStringExtra("message"));
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, opened).setup().get();
        assertEquals(ActivationError.getMessage(app, code), ((TextView) screen.findViewById(R.id.error_message)).getText().toString());
    }
}
