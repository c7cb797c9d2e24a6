/* Stand-in for the Knox SDK's application identity (package name and signature). */
package com.samsung.android.knox;

public class AppIdentity {
    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() { return packageName; }
    public String getSignature() { return signature; }
}
