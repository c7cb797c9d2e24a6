/* Stand-in for the Knox SDK's firewall call result. */
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum Result { SUCCESS, NO_CHANGES, FAILED }

    private final Result result;

    FirewallResponse(Result result) {
        this.result = result;
    }

    public Result getResult() { return result; }
}
