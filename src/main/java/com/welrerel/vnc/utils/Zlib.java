/*
 * Wraps java.util.zip for zlib-format data. deflate compresses a whole array in one pass with
 * default settings. inflate reads a zlib stream to its end and returns the result as a String in
 * the platform default charset. Both call end() to free the native Deflater or Inflater.
 */
package com.welrerel.vnc.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Zlib {

    private Zlib(){}

    public static byte [] deflate(byte [] data){
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        // After finish() tells the deflater that no more input is coming, output is drained 8 KB
        // at a time until finished() reports the end.
        byte[] buf = new byte[ 8192 ];
        while( !deflater.finished() ) {
            int count = deflater.deflate(buf);
            bb.write(buf, 0, count);
        }
        deflater.end();
        return bb.toByteArray();
    }

    public static String inflate(InputStream inputStream) throws DataFormatException, IOException {
        String outputString;

        Inflater decompresser  = new Inflater();
        InflaterInputStream iis = null;

        try {
            // decompress the zlib stream
            iis = new InflaterInputStream(inputStream, decompresser);

            // read all data
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            // Reads one byte at a time until -1 and keeps the whole output in memory.
            while((b = iis.read()) != -1){
                baos.write(b);
            }
            outputString = baos.toString();


        } finally {
            // The caller's stream is closed here even when decompression fails, so it cannot be
            // reused after the call.
            inputStream.close();
            decompresser.end();
            if (iis != null) iis.close();
        }
        return outputString;
    }
}
