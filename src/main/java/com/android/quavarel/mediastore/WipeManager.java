package com.android.quavarel.mediastore;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.settings.SecurityPolicy;
import com.android.quavarel.util.ProviderUris;

/**
 * Wipes through the device admin: the whole device, or the calendar events, the contacts and
 * the files on the memory card.
 */
public class WipeManager extends MediaContentBase implements SecurityPolicy {

    public WipeManager(Context context, DeviceAdminController functions) {
        super(context, functions);
    }

    /**
     * Resets the device to factory state. The reason is what the system shows if it can't.
     */
    public void confirmFactoryReset(boolean wipeExternalStorage, boolean wipeEuicc, String reason) {
        functions.reset();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int flags = wipeExternalStorage ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dpm.wipeData(flags | (wipeEuicc ? DevicePolicyManager.WIPE_EUICC : 0), reason);
        } else {
            dpm.wipeData(flags);
        }
    }

    /**
     * Deletes every event of the calendar provider; false when there is none.
     */
    public boolean wipeCalendar() {
        ProviderUris.CalendarUris uris = ProviderUris.findCalendarUris(resolver);
        return uris != null && deleteAll(uris.eventsUri);
    }

    public boolean wipeContacts() {
        return deleteAll(ContactsContract.RawContacts.CONTENT_URI);
    }

    /**
     * Deletes everything on the shared storage (the memory card), keeping its root.
     */
    public boolean wipeMMCDocuments() {
        return deleteFileTree(Environment.getExternalStorageDirectory(), false);
    }
}
