/*
 * Stand-in for the uninstall observer of Sony's enterprise API (see support/EnterpriseSupport):
 * Configuration.uninstallPackage reports the platform's result to it.
 */
package com.sonymobile.enterprise;

public class UninstallObserver {
    public void onPackageUninstalled(String packageName, int returnCode) {
    }
}
