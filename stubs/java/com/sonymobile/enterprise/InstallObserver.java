/*
 * Stand-in for the install observer of Sony's enterprise API (see support/EnterpriseSupport):
 * Configuration.installPackage reports the platform's result to it.
 */
package com.sonymobile.enterprise;

public abstract class InstallObserver {
    public abstract void onPackageInstalled(String packageName, int returnCode, String extra);
}
