package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The support library's jobs on a device where this app is device owner, with Play Store and Play
 * Services installed as the host's state.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidForWorkAccountSupportTest {

    private static final int VENDING_UID = 10042;
    private Application context;
    private ComponentName admin;
    private DevicePolicyManager dpm;
    private AndroidForWorkAccountSupport support;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        admin = new ComponentName(context, "com.welrerel.omadm.DeviceAdminReceiver");
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(admin);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        install("com.android.vending", PlayVersionChecker.PLAY_STORE_MIN_VERSION, VENDING_UID);
        install("com.google.android.gms", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE, 10043);
        support = new AndroidForWorkAccountSupport(context, admin);
    }

    private void install(String packageName, int versionCode, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.signatures = new Signature[] {PlayStoreSignatures.PRODUCTION};
        shadowOf(context.getPackageManager()).installPackage(info);
        info.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    private Object ensureWorkingEnvironment() throws InterruptedException {
        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        support.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(Error error) {
                result.add(error);
            }

            @Override
            public void onSuccess() {
                result.add("success");
            }
        });
        // Lets the time-bound stages run out on Robolectric's clock.
        for (int i = 0; i < 100; i++) {
            Object outcome = result.poll(50, TimeUnit.MILLISECONDS);
            if (outcome != null) {
                return outcome;
            }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        }
        return null;
    }

    private Object addAccount(String token) throws InterruptedException {
        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        support.addAndroidForWorkAccount(token, new WorkAccountAddedCallback() {
            @Override
            public void onAccountReady(Account account, String accountToken) {
                result.add(account);
            }

            @Override
            public void onFailure(Error error) {
                result.add(error);
            }
        });
        return result.poll(10, TimeUnit.SECONDS);
    }

    private Object removeAccounts() throws InterruptedException {
        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        support.removeAllAndroidForWorkAccounts(new RemovalCallback() {
            @Override
            public void onFailure(RemovalError error) {
                result.add(error);
            }

            @Override
            public void onSuccess() {
                result.add("success");
            }
        });
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void ensureWorkingEnvironmentSucceedsWithCurrentPlayAndFailsWithOutdatedPlayServices()
            throws Exception {
        assertEquals("success", ensureWorkingEnvironment());

        install("com.google.android.gms", PlayVersionChecker.PLAY_SERVICES_MIN_VERSION - 1, 10043);
        // The update needs a checked-in device, and no Android ID ever shows here.
        assertEquals(WorkingEnvironmentCallback.Error.CHECKIN_TIMEOUT, ensureWorkingEnvironment());
    }

    @Test
    public void addAndroidForWorkAccountAddsTheManagedAccount() throws Exception {
        assertEquals("success", ensureWorkingEnvironment());

        Account account = (Account) addAccount("work-token");
        assertEquals("com.google.work", account.type);
        assertEquals(1, AccountManager.get(context).getAccountsByType("com.google.work").length);
        assertEquals(WorkAccountAddedCallback.Error.EMPTY_TOKEN, addAccount(""));
    }

    @Test
    public void removeAllAndroidForWorkAccountsRemovesThem() throws Exception {
        AccountManager.get(context).addAccountExplicitly(new Account("a", "com.google.work"), null, null);
        AccountManager.get(context).addAccountExplicitly(new Account("b", "com.google"), null, null);

        assertEquals("success", removeAccounts());
        assertEquals(0, AccountManager.get(context).getAccountsByType("com.google.work").length);
        assertEquals(1, AccountManager.get(context).getAccountsByType("com.google").length);
    }

    @Test
    public void preconditions() throws Exception {
        // The work authenticator is enabled by ensureWorkingEnvironment only.
        assertEquals(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT, addAccount("token"));

        install("com.google.android.gms", PlayVersionChecker.PLAY_SERVICES_MIN_VERSION - 1, 10043);
        assertEquals(WorkAccountAddedCallback.Error.FAILED_PRECONDITION, addAccount("token"));
        assertEquals(RemovalCallback.RemovalError.FAILED_PRECONDITION, removeAccounts());

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        assertEquals(WorkingEnvironmentCallback.Error.FAILED_PRECONDITION, ensureWorkingEnvironment());
    }

    @Test
    public void managedConfigurationsProxySetsRestrictionsOnlyForPlayStore() throws Exception {
        new ManagedConfigurationsProxyController(context, admin).enable();
        Messenger messenger = new Messenger(Robolectric.buildService(ManagedConfigurationsProxy.class)
                .create().get().onBind(new Intent()));

        send(messenger, VENDING_UID, "play");
        send(messenger, 10099, "other");
        shadowOf(context.getMainLooper()).idle();

        assertEquals("play", dpm.getApplicationRestrictions(admin, "com.example.app").getString("from"));

        new ManagedConfigurationsProxyController(context, admin).disable();
        send(messenger, VENDING_UID, "after disable");
        shadowOf(context.getMainLooper()).idle();
        assertEquals("play", dpm.getApplicationRestrictions(admin, "com.example.app").getString("from"));
    }

    /** A message as the framework hands it on, with the sender's uid. */
    private static void send(Messenger messenger, int senderUid, String from) throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString("from", from);
        Message message = Message.obtain();
        message.getData().putString("packageName", "com.example.app");
        message.getData().putBundle("applicationRestrictions", restrictions);
        ShadowBinder.setCallingUid(senderUid);
        messenger.send(message);
        ShadowBinder.reset();
    }
}
