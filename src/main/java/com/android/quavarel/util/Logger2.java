/*
 * Sends app log messages to Android's log at error priority, and can also append them with a
 * timestamp to a text file in the app's external files directory. Most public methods are aliases:
 * the plain ones end in writeError and Log.e, and the Context ones end in writeErrorToFile, which
 * logs and then calls appendToFile. appendToFile keeps the file's start time in shared
 * preferences, starts the file over once that time is old enough, and trims its head when it grows
 * too large. The nested classes mostly print straight to standard output or error; logPrinter,
 * roamingPolicy and instance route some or all calls through writeError.
 */
package com.android.quavarel.util;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public class Logger2 {
    private final static boolean VERBOSE_ENABLED = true;
    private final static boolean CONSOLE_ENABLED = true;
    private final static boolean FILE_ENABLED = true;
    /**
     * Equals 4 * 1024 * 1024 bytes.
     */
    public static final int MAX_BUFFER_BYTES = 4194304;
    /**
     * Reassigned from the private "Logger" preferences on each appendToFile call; it holds the
     * lastLogTime key.
     */
    private static SharedPreferences prefs;
    /**
     * Starts from FILE_ENABLED; when false, writeErrorToFile still logs but skips the file.
     */
    private static boolean fileLoggingEnabled = FILE_ENABLED;

    /**
     * Fixed tag, so callers pass only the message.
     */
    public static void logFmWp(String message) {
        writeError("RicaFMWP", message);
    }

    public static void logFlow(String message) {
        writeError("RicaFlow", message);
    }

    public static void logError(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void logErrorToFile(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    /**
     * Sink for the plain logging aliases; Log.e means error priority even for methods named info,
     * debug or warning.
     */
    public static void writeError(String TAG, String message) {
        Log.e(TAG, message);
    }

    /**
     * The log is written first, so a message still reaches it when the file step is skipped or
     * fails.
     */
    public static void writeErrorToFile(String TAG, String message, Context context) {
        Log.e(TAG, message);
        // A null Context cannot reach preferences or the files directory, so only the log line is
        // kept.
        if (context == null) {
            return;
        }
        if (fileLoggingEnabled) {
            try {
                // appendToFile puts the formatted time and a space in front, so a file line reads
                // "<time> Tag: <tag> Message: <message>".
                appendToFile("Tag: " + TAG + " Message: " + message, context);
            } catch (Exception e) {
                writeError(TAG, "Exception writing log to file");
            }
        }
    }

    public static void logErrorMessage(String tag, String message) {
        writeError(tag, message);
    }

    /**
     * Prints to standard error through printStackTrace, not through Log.
     */
    public static void printTrace(Throwable exception) {
        exception.printStackTrace();
    }

    public static void logInfo(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void logInfoToFile(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void logWarning(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void logWarningToFile(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    /**
     * Passing the exception lets Log append its stack trace after the message.
     */
    public static void logExceptionError(String TAG, String message, Exception e) {
        Log.e(TAG, message, e);
    }

    /**
     * Appends a line to the log file, starting it over once it is older than two days
     * and dropping its first lines once it grows past 14MB.
     */
    private static void appendToFile(String message, Context context) {
        // Private mode keeps these preferences to this app.
        prefs = context.getSharedPreferences("Logger", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, the age at which the file is started over.
        long deleteTimeMS = 2 * 24 * 60 * 60 * 1000L;
        boolean shouldOverwrite = false;

        long currentTime = Calendar.getInstance().getTimeInMillis();
        String currentTimeFormatted = DateFormatter.formatDate(currentTime, "yyyy-MM-dd HH:mm:ss");


        // lastLogTime is written only on the first call and on each restart, never on a plain
        // append, so it marks when the current file began; a file begun at time T is replaced by
        // the first write after T + 172,800,000 ms, however often it was written in between.
        if (prefs.contains("lastLogTime")) {
            long lastLogTime = prefs.getLong("lastLogTime", 0);

            if (lastLogTime < currentTime - deleteTimeMS) {
                Log.e("Logger", "It is earlier than the following by 2 days: " + currentTimeFormatted);
                Log.e("Logger", "So we will replace the file");

                editor.putLong("lastLogTime", currentTime);
                // apply() writes to disk asynchronously but updates the in-memory preferences at
                // once.
                editor.apply();
                shouldOverwrite = true;
            }

        } else {

            // With no record yet the time is saved but the write still appends, so a file left
            // from before is kept.
            Log.e("Logger", "Creating a new file");

            editor.putLong("lastLogTime", currentTime);
            editor.apply();
        }

        try {
            FileOutputStream fos = null;
            PrintWriter out = null;
            // getExternalFilesDir(null) is the app-specific external directory; the log file and
            // the trim's temp file both live there.
            File logFile = new File(context.getExternalFilesDir(null), "DMMIT_LogFile.txt");

            if (shouldOverwrite) {

                // Opening without the append flag truncates the old file, which is how the restart
                // drops old content.
                fos = new FileOutputStream(logFile);
                out = new PrintWriter(fos);

                // println adds a line separator after the explicit "\n", so the first entry of a
                // restarted file is followed by an empty line.
                out.println(currentTimeFormatted + " " + message + "\n");
                out.flush();
            } else {

                fos = new FileOutputStream(logFile, true);
                out = new PrintWriter(fos);

                out.append(currentTimeFormatted).append(" ").append(message).append("\n");
                out.flush();
            }

            // Closing the PrintWriter also closes fos; the second close has no further effect.
            out.close();
            fos.close();


            // The size is read after this write, so the new line counts toward the limit of 14 *
            // 1024 * 1024 = 14,680,064 bytes, and the trim runs on the write that passes it.
            long fileSize = logFile.length();
            boolean logFileExceedsMaxBytes = fileSize > 14 * 1024 * 1024L;

            if (logFileExceedsMaxBytes) {
                Log.e("Logger", "Log file too big!, we will remove 2MB");
                long bytesInFile = 0;
                File tempFile = new File(context.getExternalFilesDir(null), "DMMIT_LogFile_temp.txt");
                BufferedReader br = null;

                try {
                    String line;
                    br = new BufferedReader(new FileReader(logFile));
                    // The same out variable is reused for the temp file, which FileWriter creates
                    // or truncates.
                    out = new PrintWriter(new FileWriter(tempFile));
                    while ((line = br.readLine()) != null) {
                        // Drops whole leading lines, line breaks included, until their count
                        // reaches 2 * 1024 * 1024 = 2,097,152 bytes; a 15 MiB file keeps roughly
                        // its last 13 MiB.
                        if (bytesInFile < 2 * 1024 * 1024L) {
                            // getBytes uses the platform charset, and the + 1 stands for the
                            // newline that readLine removed.
                            bytesInFile += line.getBytes().length + 1;
                            continue;
                        }
                        out.println(line);
                    }
                } finally {
                    if (out != null) {
                        out.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                }

                // The swap happens only when both files exist; if deleting the old log fails, that
                // log stays as is and the temp file waits until the next trim truncates it.
                if (logFile.exists() && tempFile.exists()) {
                    Log.e("Logger", "Log file name is: " + logFile);
                    if (logFile.delete()) {
                        tempFile.renameTo(logFile);
                        Log.e("Logger", "Successfully renamed file to: " + logFile);
                    }
                }
            }

        } catch (IOException appendToFileException) {
            Log.e("Exception", "File write failed: " + appendToFileException.toString());
        }
    }

    public static void logMessage(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void logException(String TAG, String message, Exception e) {
        Log.e(TAG, message, e);
    }

    /**
     * Writes to standard output and error directly, bypassing Log and the file.
     */
    public static class DebugLog {
        public static void printInt(int id) {
            System.out.println(id);
        }

        public static void printErrorLine(String line) {
            System.err.println(line);
        }
    }

    /**
     * Formats to standard output with printf, which adds no newline unless the format has %n or
     * \n; a format that does not fit its arguments throws IllegalFormatException.
     */
    public static class LogPrinter {
        public static void printfInt(String format, int id) {
            System.out.printf(format, id);
        }

        public static void printfIntObject(String format, int id, Object o) {
            System.out.printf(format, id, o);
        }

        public static void printfUri(String format, Uri uri, int rows) {
            System.out.printf(format, uri, rows);
        }

        public static void printfStringObject(String format, String content, Object args) {
            System.out.printf(format, content, args);
        }

        public static void printfStrings(String format, String name, String type) {
            System.out.printf(format, name, type);
        }

        public static void printfBoolean(String format, boolean allowRetrieved) {
            System.out.printf(format, allowRetrieved);

        }

        public static void printfBooleans(String format, boolean built, boolean allowRetrieved) {
            System.out.printf(format, built, allowRetrieved);
        }

        public static void printlnInt(int allStatesSize) {
            System.out.println(allStatesSize);
        }

        public static void printlnLong(long length) {
            System.out.println(length);
        }

        public static void printlnAccount(Account account) {
            System.out.println(account);
        }

        /**
         * Prints through FileNode's toString.
         */
        public static void printlnObject(FileNode file) {
            System.out.println(file);
        }

        public static void printlnString(String message) {
            System.out.println(message);
        }

        public static void l(String message) {
            System.out.println(message);
        }


    }

    // ------------------------------------------------------------------------------------------
    // The short forms the code calls. All of them log at error priority, as writeError does;
    // the Context forms also append to the log file (a null Context skips the file).
    // ------------------------------------------------------------------------------------------

    private static final String TAG = "Logger2";

    /**
     * The TAG parameter hides the static field, so each of these uses the caller's tag; debug,
     * verbose, trace and the rest all log at error priority and also append to the file.
     */
    public static void log(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void debug(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void info(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void d(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void f(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void verbose(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void trace(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void error(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void warn(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void write(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void logDebug(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void logVerbose(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void logWithContext(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void logEventWithContext(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void printLogContext(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void printInfo(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    public static void logInfo(String TAG, String message, Context context) {
        writeErrorToFile(TAG, message, context);
    }

    /**
     * The same aliases without a Context, so nothing goes to the file.
     */
    public static void log(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void debug(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void info(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void e(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void i(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void c(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void error(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void warn(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void warning(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void trace(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void verbose(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void status(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void print(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void printLog(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void printError(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void printWarning(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void logDebug(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void logTagged(String TAG, String message) {
        writeError(TAG, message);
    }

    public static void logcat(String TAG, String message) {
        writeError(TAG, message);
    }

    /**
     * Without a tag parameter these use the class's own tag "Logger2".
     */
    public static void log(String message) {
        writeError(TAG, message);
    }

    public static void info(String message) {
        writeError(TAG, message);
    }

    public static void print(String message) {
        writeError(TAG, message);
    }

    public static void logMessage(String message) {
        writeError(TAG, message);
    }

    public static void logAfw(String message) {
        writeError(TAG, message);
    }

    /**
     * The message is the throwable's toString, and Log appends the stack trace; a null throwable
     * gives the message "null".
     */
    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void exception(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void h(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    /**
     * Uses the caller's tag; warn logs at error priority too.
     */
    public static void error(String TAG, String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void warn(String TAG, String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    /**
     * LogPrinter with a plain print.
     */
    public static class Printer extends LogPrinter {
        /**
         * Adds print, which writes the text to standard output with no newline.
         */
        public static void print(String message) {
            System.out.print(message);
        }
    }

    /**
     * Differs from LogPrinter only in letter case: log and debug go to the log under "Logger2",
     * while printNode and printLine go to standard output.
     */
    public static class logPrinter {
        public static void log(String message) {
            writeError(TAG, message);
        }

        public static void debug(String format, Object... args) {
            // String.format runs first, so a bad format throws before anything is logged;
            // debug("n=%d", 5) logs "n=5".
            writeError(TAG, String.format(format, args));
        }

        public static void printNode(FileNode node) {
            System.out.println(node);
        }

        public static void printLine(String line) {
            System.out.println(line);
        }
    }

    /**
     * printer and Console behave the same: printf and println on standard output.
     */
    public static class printer {
        public static void printf(String format, Object... args) {
            System.out.printf(format, args);
        }

        public static void println(String line) {
            System.out.println(line);
        }
    }

    public static class Console {
        public static void printf(String format, Object... args) {
            System.out.printf(format, args);
        }

        public static void println(String line) {
            System.out.println(line);
        }
    }

    public static class roamingPolicy {
        public static void print(String message) {
            writeError(TAG, message);
        }

        public static void log(String message) {
            writeError(TAG, message);
        }

        public static void step(int step) {
            // The number is appended to "step ", so step(3) logs "step 3".
            writeError(TAG, "step " + step);
        }
    }

    public static class instance {
        public static void log(String message) {
            // Logs under "Logger2" at error priority.
            writeError(TAG, message);
        }
    }
}
