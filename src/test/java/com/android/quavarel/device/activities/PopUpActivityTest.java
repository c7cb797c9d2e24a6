package com.android.quavarel.device.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.welrerel.omadm.activities.util.DialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PopUpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private FutureTask<Integer> show(DialogBuilder popup, long timeout) {
        FutureTask<Integer> answer = new FutureTask<>(() -> popup.showAndWait(app, true, timeout, false));
        new Thread(answer).start();
        return answer;
    }

    private AlertDialog open() throws InterruptedException {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(10);
        }
        Robolectric.buildActivity(PopUpActivity.class, started).setup();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void answersWithTheButtonTappedOrTheTimeout() throws Exception {
        DialogBuilder popup = new DialogBuilder().setTitle("Title").setMessage("Message")
                .setPositiveButton("Yes", null).setNegativeButton("No", null);
        FutureTask<Integer> answer = show(popup, 60000);
        open().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, (int) answer.get(5, TimeUnit.SECONDS));

        answer = show(new DialogBuilder().setMessage("Message").setPositiveButton("Yes", null), 300);
        AlertDialog dialog = open();
        assertEquals(-2, (int) answer.get(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
