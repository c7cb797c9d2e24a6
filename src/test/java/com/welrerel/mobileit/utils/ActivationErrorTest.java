package com.welrerel.mobileit.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.welrerel.mobileit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activation error codes and the text each one shows. */
@RunWith(RobolectricTestRunner.class)
public class ActivationErrorTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void supportLibraryErrorsBecomeCodesWithTheirText()
    {
        assertEquals(530, ActivationError.getCode(WorkingEnvironmentCallback.Error.FAILED_PRECONDITION));
        assertEquals(533, ActivationError.getCode(WorkingEnvironmentCallback.Error.PLAY_STORE_OUTDATED));
        assertEquals(550, ActivationError.getCode(WorkingEnvironmentCallback.Error.CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND));
        assertEquals(531, ActivationError.getCode(WorkingEnvironmentCallback.Error.EXCEPTION));
        assertEquals(551, ActivationError.getCode(WorkAccountAddedCallback.Error.EMPTY_TOKEN));
        assertEquals(553, ActivationError.getCode(WorkAccountAddedCallback.Error.FAILED_PRECONDITION));
        for (WorkingEnvironmentCallback.Error error : WorkingEnvironmentCallback.Error.values())
        {
            int code = ActivationError.getCode(error);
            assertEquals(context.getString(R.string.err_afw_dpc_support_init, "" + code), ActivationError.getMessage(context, code));
        }
        assertEquals(context.getString(R.string.err_afw_account_add, "552") + " Error Code: 552", ActivationError.getMessage(context, 552));
    }

    @Test
    public void serverAndStepCodesShowTheirText()
    {
        assertEquals(context.getString(R.string.err_msisdn_text, "404"), ActivationError.getMessage(context, 404));
        assertEquals(context.getString(R.string.err_activation_code_failed_text, "410"), ActivationError.getMessage(context, 410));
        assertEquals(context.getString(R.string.err_elm_text, "512"), ActivationError.getMessage(context, 512));
        assertEquals(context.getString(R.string.err_conn_text) + " Error Code: 402", ActivationError.getMessage(context, 402));
        assertEquals(context.getString(R.string.err_standard_mode_not_supported_text) + " Error Code: 590", ActivationError.getMessage(context, 590));
        assertEquals(context.getString(R.string.err_bootstrap_fail_text) + " Error Code: 705", ActivationError.getMessage(context, 705));
        assertEquals(context.getString(R.string.err_unknown_text) + " Error Code: 999", ActivationError.getMessage(context, 999));
    }
}
