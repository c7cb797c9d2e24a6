/*
 * Copies bytes between streams and files in 1024-byte chunks, reporting progress to an optional
 * callback, and reads a stream as text. copyFile and copyStreamToFile only open the streams and
 * hand both to copyStream. From then on copyStream owns them and closes them when the copy ends,
 * is cancelled or fails. If the output file can't be opened, those two methods close the input
 * themselves before rethrowing.
 */
package com.android.quavarel.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class StreamUtils {

    private StreamUtils() {
    }

    ////////////////////////////////////////////////////////////////////////////

    public static String readText(InputStream is) {
        // Each line is appended with a single "\n", so any line ending becomes "\n" and non-empty
        // output always ends with one; closing the scanner also closes the given stream.
        final Scanner scanner = new Scanner(is);
        StringBuilder stringBuilder = new StringBuilder();
        try {
            while (scanner.hasNextLine())
                stringBuilder.append(scanner.nextLine() + "\n");
        } finally {
            scanner.close();
        }
        return stringBuilder.toString();
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Copy the content of a file into another
     *
     * @param fromFile file to read from
     * @param toFile file to write to
     * @param append whether to append to the target file
     * @param progressCallback Callback for the copy progress, may be null
     */
    public static void copyFile(final File fromFile, final File toFile,
                                final boolean append, final ProgressCallback progressCallback)
            throws IOException {
        FileInputStream is = new FileInputStream(fromFile);
        FileOutputStream os;
        // If the target can't be opened, copyStream never runs, so the input would stay open
        // unless closed here.
        try {
            os = new FileOutputStream(toFile, append);
        } catch (IOException e) {
            is.close();
            throw e;
        }
        // The source file's length is the expected total passed to each progress report.
        copyStream(is, os, fromFile.length(), progressCallback);
    }

    public static void copyStreamToFile(InputStream is, File toFile,
                                        boolean append, final ProgressCallback progressCallback)
            throws IOException {
        FileOutputStream os;
        try {
            os = new FileOutputStream(toFile, append);
        } catch (IOException e) {
            is.close();
            throw e;
        }
        // The total is 0 because the stream's length is unknown here.
        copyStream(is, os, 0, progressCallback);
    }

    public static void copyStream(InputStream is, OutputStream os, long fsize,
                                  final ProgressCallback progressCallback) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(is);
            bos = new BufferedOutputStream(os, 1024);

            long total = 0;
            int avail;
            byte[] buffer = new byte[1024];
            while ((avail = bis.read(buffer, 0, 1024)) >= 0) {
                total += avail;
                bos.write(buffer, 0, avail);
                // Flushing after every chunk keeps the reported total in step with what has
                // reached the output.
                bos.flush();

                if (progressCallback != null) {
                    progressCallback.onProgress(total, fsize);
                    // A cancel stops the loop only after the current chunk is written; the finally
                    // block still closes both streams.
                    if (progressCallback.isCancelled())
                        break;
                }
            }
        } finally {
            if (bis != null)
                bis.close();
            if (bos != null)
                bos.close();
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Told after each copied chunk; total is 0 when the size is unknown.
     */
    public interface ProgressCallback {
        void onProgress(long done, long total);

        boolean isCancelled();
    }
}
