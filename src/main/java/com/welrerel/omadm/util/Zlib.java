/*
 * Compresses and decompresses whole payloads in memory with java.util.zip, using the zlib stream
 * format. deflate drains the Deflater in 8 KB chunks until it reports finished. inflate reads a
 * compressed stream to its end and decodes the result as text with the platform default charset,
 * closing the given stream itself.
 */
package com.welrerel.omadm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Zlib {
    private Zlib() {
    }

    public static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] buf = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Each deflate call writes up to 8192 bytes into buf; end() then frees the native zlib
        // memory.
        while (!deflater.finished())
            bos.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return bos.toByteArray();

    }

    public static String inflate(InputStream is) throws DataFormatException, IOException {
        Inflater inflater = new Inflater();
        InflaterInputStream iis = null;
        try {
            iis = new InflaterInputStream(is, inflater);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            int bc;
            while ((bc = iis.read()) != -1)
                bao.write(bc);
            return bao.toString();
        } finally {
            // Closes the caller's stream and frees the Inflater's native memory even when reading
            // fails, so the caller must not reuse that stream afterwards.
            is.close();
            inflater.end();
            if (iis != null)
                iis.close();
        }
    }
}
