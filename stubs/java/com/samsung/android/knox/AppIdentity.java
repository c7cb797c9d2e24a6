/* Stand-in for the Knox SDK's application identity (package name and signature). */
package com.samsung.android.knox;

public class AppIdentity {
    private final String packageName;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
    }

    public String getPackageName() { return packageName; }
}
