package com.android.quavarel.util;

import android.util.Base64;

public class CertificateUtils {

    /**
     * Text that Codec.decode turns back into the same bytes.
     */
    public static String encodeBase64(byte[] encoded) {
        return Base64.encodeToString(encoded, Codec.FLAGS);
    }
}
