/* Stand-in for the Knox SDK's custom settings manager: a type the Knox wrappers declare, nothing called. */
package com.samsung.android.knox.custom;

public class SettingsManager {
}
