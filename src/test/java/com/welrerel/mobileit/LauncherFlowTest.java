package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.db.ActivationSettingsDB2;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The launcher: the licence ID and code fields, Validate, the terms dialog and its way on. */
@RunWith(RobolectricTestRunner.class)
public class LauncherFlowTest
{
    // The settings database is held in static fields: a licence stored by an earlier test in
    // this process would fill the fields.
    @Before
    public void freshSettings()
    {
        ReflectionHelpers.setStaticField(ActivationSettingsDB2.class, "dbHelper", null);
        ReflectionHelpers.setStaticField(ActivationSettingsDB2.class, "database", null);
    }

    @Test
    public void validIdAndCodeEnableValidateWhoseTermsLeadToTheLoadingScreen()
    {
        // A device set up already: no device-owner provisioning to go to.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        ActivationActivity launcher = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        EditText id = launcher.findViewById(R.id.editText1);
        EditText code = launcher.findViewById(R.id.editText2);
        Button validate = launcher.findViewById(R.id.validate);
        assertEquals(View.VISIBLE, id.getVisibility());
        assertEquals(View.VISIBLE, code.getVisibility());
        assertFalse(validate.isEnabled());

        id.setText("12345678");
        assertFalse(validate.isEnabled());
        code.setText("12345");
        assertFalse(validate.isEnabled());
        code.setText("123456");
        assertTrue(validate.isEnabled());
        code.setText("");
        assertFalse(validate.isEnabled());
        code.setText("123456");
        id.setText("");
        assertFalse(validate.isEnabled());
        id.setText("12345678");
        assertTrue(validate.isEnabled());

        validate.performClick();
        ActivationPreferences prefs = new ActivationPreferences(launcher);
        assertEquals("12345678", prefs.getMsisdn());
        assertEquals("123456", prefs.getActivationCode());
        String url = launcher.getString(R.string.activation_url);
        assertEquals(url.substring(0, url.length() - "/activation.php".length()), prefs.getWPActivationUrl());

        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        Spanned body = (Spanned) findTerms(terms.getWindow().getDecorView()).getText();
        assertTrue(body.toString().endsWith("you accept the terms and conditions"));
        ClickableSpan link = body.getSpans(0, body.length(), ClickableSpan.class)[0];
        assertEquals(launcher.getString(R.string.afw_terms_part2_clickable),
                body.subSequence(body.getSpanStart(link), body.getSpanEnd(link)).toString());
        link.onClick(validate);
        assertEquals(WebActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent loading = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals("12345678", loading.getStringExtra("msisdn"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion()
    {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.version_nb, "1.0"), ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void theMainMenuAsksAgainForProtectedAppsOnceDontAskAgainIsUnticked()
    {
        // An activated Huawei device on Android 6 with every permission granted and its system
        // manager installed: the main menu leads to the protected-apps screen.
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("HUAWEI");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DeviceAdminReceiver.class));
        new ActivationPreferences(app).setAppActivationStatus(true);
        Profile profile = new Profile();
        profile.client_username = "client";
        profile.client_password = "cpass";
        profile.server_password = "spass";
        profile.server_address = "https://dm.example.com/dm";
        ProfileDB.open(app).add(profile);
        for (int array : new int[] {R.array.mandatory_permissions, R.array.mandatory_permissions_inact, R.array.optional_permissions})
        {
            shadowOf(app).grantPermissions(app.getResources().getStringArray(array));
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));

        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        Dialog asked = ShadowDialog.getLatestDialog();
        CheckBox dontAsk = findCheckBox(asked.getWindow().getDecorView());
        dontAsk.performClick();
        dontAsk.performClick();
        asked.dismiss();

        // the next time the menu shows, it asks again
        menu.pause().stop().restart().start().resume();
        assertTrue(ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing());
    }

    private static CheckBox findCheckBox(View view)
    {
        if (view instanceof CheckBox)
        {
            return (CheckBox) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static TextView findTerms(View view)
    {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned)
        {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup)
        {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
            {
                TextView found = findTerms(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
