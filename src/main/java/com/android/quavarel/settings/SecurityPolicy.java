package com.android.quavarel.settings;

/**
 * A security feature that works through the device admin. Implementations have a
 * (Context, DeviceAdminController) constructor, which DeviceAdminController.createInstance calls.
 */
public interface SecurityPolicy {
}
