package com.welrerel.mobileit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: what a user does on the launcher to activate. ActivationActivity, opened by the
 * app's launcher intent, gets the licence ID and code typed, Validate (which stores them and the
 * activation service's address) and OK on the terms dialog tapped.
 */
public final class LauncherForm
{
    private LauncherForm()
    {
    }

    /** The loopback port of the activation service the launcher stores (R.string.activation_url). */
    public static int servicePort(Context context)
    {
        return Uri.parse(context.getString(R.string.activation_url)).getPort();
    }

    /** Returns the screen the launcher opens then (the loading screen). */
    public static Intent activate(Application app, String licenseId, String code)
    {
        ActivationActivity launcher = Robolectric.buildActivity(ActivationActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ((EditText) launcher.findViewById(R.id.editText1)).setText(licenseId);
        ((EditText) launcher.findViewById(R.id.editText2)).setText(code);
        Button validate = launcher.findViewById(R.id.validate);
        if (!validate.isEnabled())
        {
            throw new AssertionError("Validate is disabled for " + licenseId + " and " + code);
        }
        validate.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(launcher).getNextStartedActivity();
    }
}
