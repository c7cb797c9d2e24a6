package com.welrerel.omadm.omatree.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.quavarel.device.activities.AskAdminActivity;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TerminalSecurityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final OmaTreeEngine engine = new OmaTreeEngine(app, null);
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);

    private int replace(String uri, String data) {
        return engine.ReplaceNode(new OmaTreeItem(uri, "chr", null, data));
    }

    private Intent nextStarted() throws InterruptedException {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(10);
        }
        return started;
    }

    @Test
    public void enabledAsksForTheAdminAndRemovesIt() throws Exception {
        FutureTask<Integer> status = new FutureTask<>(() -> replace("./TerminalSecurity/Enabled", "1"));
        new Thread(status).start();
        Intent ask = nextStarted();
        assertEquals(AskAdminActivity.class.getName(), ask.getComponent().getClassName());
        ActivityController<AskAdminActivity> asking = Robolectric.buildActivity(AskAdminActivity.class, ask).setup();
        Intent request = shadowOf(asking.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(asking.get()).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(200, (int) status.get(5, TimeUnit.SECONDS));
        assertTrue(dpm.isAdminActive(admin));

        assertEquals(200, replace("./TerminalSecurity/Enabled", "0"));
        assertFalse(dpm.isAdminActive(admin));
    }
}
