package com.android.quavarel.util;

import android.util.Base64;

/**
 * The Base64 codec of the stored Wi-Fi certificates and keys; CertificateUtils encodes with the
 * same flags.
 */
public class Codec {

    static final int FLAGS = Base64.NO_WRAP;

    public static byte[] decode(String text) {
        return Base64.decode(text, FLAGS);
    }
}
