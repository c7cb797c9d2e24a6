/*
 * Answers reads of ./LoggerData with the app's log file, Base64 encoded as chr data. Before
 * reading, GetNode trims the file on disk to about its last 1.5 MB, copying the kept lines through
 * a temp file that then replaces the original. Each read can therefore shrink the log file
 * permanently. Every other operation returns 405 or does nothing, and no cache is kept.
 */
package com.welrerel.omadm.omatree.nodes;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.SizeFormatter;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.protocol.util.MobitUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class LoggerData extends OmaTreeNode {

    private static final String TAG = "LoggerData";
    /**
     * Hides the superclass's context field and holds the same Context passed to super.
     */
    private Context context;

    public LoggerData(Context context, OmaTreeEngine engine) {
        super(context, engine);
        this.context = context;
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        // The node is read-only: add, delete, execute and replace all return 405.
        return 405;
    }

    @Override
    public void ClearCache() {

    }

    @Override
    public void CommitAdd(OmaTreeItem item) {

    }

    @Override
    public int DeleteNode(String locURI) {
        return 405;
    }

    @Override
    public int ExecuteNode(String locURI) {
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String locURI) {
        Logger2.warn("CrashReport", "We are in the loggerData", context);
        // Only the exact node path is served; any other path returns null.
        if (locURI.equals("./LoggerData")) {
            File dir = context.getExternalFilesDir(null);
            File file = new File(dir, "DMMIT_LogFile.txt");
            if(!file.exists()){
                Logger2.error(TAG, "Log report doesn't exist");
                // A missing log is reported as readable chr text rather than as an error status.
                return new OmaTreeItem(locURI, "chr", null, "Log report does not exist");
            }
            // A length of 2^31 bytes or more makes parseInt throw NumberFormatException, which
            // nothing here catches.
            int fileSize = Integer.parseInt(String.valueOf(file.length()));
            Logger2.error("LoggerData", "File size is: " + fileSize + " bytes");
            // Integer division truncates, for example 1,600,000 / 1024 logs 1562 kb.
            Logger2.error("LoggerData", "File size is: " + fileSize / 1024 + " kb");

            // If the file is bigger than 1.5 MB, skip its first lines and keep the last 1.5 MB
            try {
                // The limit is 1,572,864 bytes. Lines are skipped, terminators counted, until the
                // skipped part covers the excess, so at most the last 1.5 MB survives.
                if (file.length() > 1536 * 1024) {
                    Log.e("Logger", "Log file too big!, we will leave the last 1.5 MB");
                    // FileWriter overwrites any temp file left in the same directory.
                    File tempFile = new File(dir, "DMMIT_LogFile_temp.txt");

                    // Open the existing file for reading, temp file for writing
                    long last2MB = 0;
                    BufferedReader br = null;
                    PrintWriter wr = null;
                    try {
                        br = new BufferedReader(new FileReader(file));
                        wr = new PrintWriter(new FileWriter(tempFile));

                        String textLine;

                        while ((textLine = br.readLine()) != null) {
                            // For a 1,600,000-byte file the excess is 1,600,000 - 1,572,864 =
                            // 27,136 bytes. The line that pushes the count past 27,136 is still
                            // skipped, and later lines are copied. Byte counts use the platform
                            // default charset, and a CRLF line counts one byte less than it
                            // occupies.
                            if (last2MB < file.length() - (1536 * 1024 )) {
                                last2MB = last2MB + textLine.getBytes().length + 1;
                            }
                            else{
                                // println writes the platform line separator, so the copy's line
                                // endings may differ from the original's.
                                wr.println(textLine);
                            }
                        }
                    } finally {
                        // Both streams are closed even when reading throws, and the IOException
                        // still reaches the outer catch.
                        if(wr != null){
                            wr.close();
                        }

                        if(br != null){
                            br.close();
                        }
                    }

                    if (file.exists()) {
                        if (tempFile.exists()) {
                            Log.e("Logger", "Log file name is: " + file);
                            // The original is replaced only if it can be deleted; otherwise the
                            // untrimmed file is read below and the temp file stays behind.
                            if (file.delete()) {
                                // Name of the temp file is now the name of the newly deleted file
                                tempFile.renameTo(file);
                                Log.e("Logger", "Successfully renamed file to: " + file);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A trimming failure is only logged, and the read below proceeds with whatever
                // file exists.
                Log.e("Exception", "File write failed: " + e.toString());
            }

            // 2048 * 512 = 1,048,576 is passed as the size argument, and the note names it.
            byte[] logBytes = MobitUtils.GetFileAsBytes(file, (2048 * 512), "\n--> Log file was trimmed to size of " + SizeFormatter.formatSize(2048 * 512));
            // Flag 0 is Base64.DEFAULT, which inserts a line break every 76 output characters.
            String result = Base64.encodeToString(logBytes, 0);
            // This is the Base64 text length, about 4/3 of the byte count plus line breaks.
            Logger2.error(TAG, "Trimmed size is: " + result.length());
            return new OmaTreeItem(locURI, "chr", null, result);

        } else {
            return null;
        }
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        return 405;
    }

}
