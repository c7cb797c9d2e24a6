/*
 * Stand-in for the Knox SDK's NFC policy: whether the user may switch NFC, and whether NFC is on.
 * NFC can only be switched while state changes are allowed.
 */
package com.samsung.android.knox.nfc;

public class NfcPolicy {
    private boolean stateChangeAllowed = true;
    private boolean started = false;

    public boolean isNFCStateChangeAllowed() { return stateChangeAllowed; }

    public boolean allowNFCStateChange(boolean allow) {
        stateChangeAllowed = allow;
        return true;
    }

    public boolean isNFCStarted() { return started; }

    public boolean startNFC(boolean start) {
        if (!stateChangeAllowed)
            return false;
        started = start;
        return true;
    }
}
