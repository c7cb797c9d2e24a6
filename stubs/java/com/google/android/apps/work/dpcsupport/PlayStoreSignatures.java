// Stand-in for the Play Store's signing certificates that ManagedConfigurationsProxyHandler and
// PlayStoreInstaller accept. The real certificates are served by no registry; these are this
// build's own placeholder certificates: a Play Store on the host must be signed with one of them.
package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

public final class PlayStoreSignatures {

    public static final Signature PRODUCTION = new Signature("706c617973746f72652d70726f64756374696f6e");

    static final Signature ALTERNATE = new Signature("706c617973746f72652d616c7465726e617465");

    private PlayStoreSignatures() {
    }
}
