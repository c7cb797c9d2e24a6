package com.android.quavarel.device.utils;

/**
 * Converts the hex fields of the /proc/net socket tables.
 */
public class HexAddressUtils {

    /**
     * The table prints the address bytes in the kernel's little-endian word order, so "0100007F"
     * is 127.0.0.1.
     */
    public static String hexToAddress(String hex) {
        long value = Long.parseLong(hex, 16);
        return (value & 0xff) + "." + (value >> 8 & 0xff) + "." + (value >> 16 & 0xff) + "." + (value >> 24 & 0xff);
    }

    /**
     * The port is printed in plain order, so "0050" is 80.
     */
    public static int hexToPort(String hex) {
        return Integer.parseInt(hex, 16);
    }
}
