/*
 * Stand-in for a packet filter rule of Sony's enterprise API (see support/EnterpriseSupport): an
 * address, for one package or (package "") for all.
 */
package com.sonymobile.enterprise;

public class PacketFilterRule {
    private final String packageName;
    private final String address;

    public PacketFilterRule(String packageName, String address) {
        if (address == null)
            throw new IllegalArgumentException("no address");
        this.packageName = packageName;
        this.address = address;
    }

    public String getPackageName() { return packageName; }
    public String getAddress() { return address; }
}
