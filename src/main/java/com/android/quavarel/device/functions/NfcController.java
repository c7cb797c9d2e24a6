/*
 * Holds Knox NFC and global proxy handles taken from the context's EnterpriseDeviceManager, and
 * logs the NFC steps with that context.
 */
package com.android.quavarel.device.functions;

import android.content.Context;

import com.android.quavarel.knox.ProxyController;
import com.android.quavarel.util.Logger2;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.nfc.NfcPolicy;

/**
 * Proxy getters and setters go to GlobalProxy. The NFC methods read and set whether NFC state
 * changes are allowed.
 */
public class NfcController implements ProxyController {

    private NfcPolicy nfcPolicy;
    private GlobalProxy globalProxy;
    private Context context;

    NfcController(Context context){
        this.context = context;
        // Both policies come from one EnterpriseDeviceManager instance obtained for this context.
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        nfcPolicy = edm.getNfcPolicy();
        globalProxy = edm.getGlobalProxy();
    }

    @Override
    public ProxyProperties getProxy() {
        return globalProxy.getGlobalProxy();
    }

    @Override
    public boolean isNfcStateChangeAllowed() {
        return nfcPolicy.isNFCStateChangeAllowed();
    }

    @Override
    public boolean allowNfcStateChange(boolean allow) {
        // NFC has to be switched off before state changes are disallowed
        boolean resetNfc = !allow && nfcPolicy.isNFCStarted();
        // isNFCStarted is queried again for the log, so the logged value can differ from the one
        // used for resetNfc.
        Logger2.d("nfc", "allow: " + allow + ", isNFC started: " + nfcPolicy.isNFCStarted(), context);
        if (resetNfc) {
            boolean result = nfcPolicy.startNFC(false);
            Logger2.d("nfc", "turning off NFC: " + result, context);
            // If switching NFC off fails, the policy is left unchanged and false is returned.
            if (!result) {
                return false;
            }
        }
        // Reached when allowing, when NFC was already off, or after a successful switch-off.
        return nfcPolicy.allowNFCStateChange(allow);
    }

    @Override
    public int applyProxy(ProxyProperties properties) {
        try {
            // Any exception from setGlobalProxy is caught and reported as 0.
            return globalProxy.setGlobalProxy(properties);
        } catch (Exception e) {
            return 0;
        }
    }
}
