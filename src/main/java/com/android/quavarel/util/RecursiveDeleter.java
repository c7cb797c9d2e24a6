/*
 * Reads the device log through the logcat command and hands each parsed line to registered
 * listeners. As a Thread, run() reads "logcat -v time" output line by line, parses each with
 * LOG_PATTERN into a LogEntry and dispatches it on a fresh thread. start() and stopLogcat() drive
 * a volatile state that run() checks between lines. Listeners are guarded by a separate lock so
 * they can be added or removed while entries are delivered, and clearLogcat and dumpToFile run
 * one-shot logcat commands of their own.
 */
package com.android.quavarel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * logcat/logger support
 */
public class RecursiveDeleter extends Thread {
    public final static char LEVEL_VERBOSE = 'V';
    public final static char LEVEL_DEBUG = 'D';
    public final static char LEVEL_INFO = 'I';
    public final static char LEVEL_WARN = 'W';
    public final static char LEVEL_ERROR = 'E';
    public final static char LEVEL_ASSERT = 'A';
    private static final Pattern LOG_PATTERN;

    static {
        // Groups are: 1 the month-day time with milliseconds, 2 the one-letter level, 3 the tag up
        // to the first whitespace, 4 the pid inside parentheses, 5 the rest after ": ". The whole
        // line must match.
        LOG_PATTERN = Pattern.compile("(\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}) ([V|D|I|W|E|A])/(\\S*)\\s*\\(\\s*(\\d+)\\s*\\): (.*)", 0);
    }

    public static final String TAG = RecursiveDeleter.class.getSimpleName();
    /**
     * Guards listeners, separate from the object monitor used by setState and parseAndDispatch.
     */
    private final Object lock = new Object();
    private LinkedList<LogListener> listeners;
    private volatile LogState state;

    public RecursiveDeleter() {
        listeners = new LinkedList();
        state = LogState.Stopped;
    }

    /**
     * Each line gets its own thread, so entries can reach listeners out of order, while the lock
     * keeps deliveries one at a time. Entries tagged with this class's TAG are skipped, so the
     * state messages setState logs are not fed back to listeners.
     */
    private synchronized void parseAndDispatch(String line) {
        Runnable task = new Runnable() {
            public void run() {
                LogEntry entry = RecursiveDeleter.LogEntry.parse(line);

                if (entry != null) {
                    synchronized (lock) {
                        if (!entry.tag.equals(RecursiveDeleter.TAG)) {
                            try {
                                for (LogListener listener : listeners) {
                                    listener.onNewLog(entry);
                                }
                            } catch (Exception ex) {
                                Logger2.printTrace(ex);
                            }
                        }
                    }
                }

            }
        };
        new Thread(task).start();
    }

    private synchronized void setState(LogState newState) {
        state = newState;
        Logger2.logInfo(TAG, "logcat is " + state);
    }

    /**
     * Polls every 100 ms with no timeout. It also returns once state is Stopped, or when
     * interrupted, in which case the exception is logged.
     */
    private void awaitState(LogState desiredState) {
        try {
            while (state != desiredState && state != LogState.Stopped) {
                sleep(100L);
            }
        } catch (Exception ex) {
            Logger2.printTrace(ex);
        }
    }

    public boolean addListener(RecursiveDeleter.LogListener listener) {
        synchronized (lock) {
            return listeners.add(listener);
        }
    }

    /**
     * Runs "logcat -c" and waits for it; failures are printed and swallowed, and the process is
     * destroyed either way.
     */
    public void clearLogcat() {
        Process p = null;

        try {
            p = Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
            p.waitFor();
        } catch (IOException ex) {
            Logger2.printTrace(ex);
        } catch (InterruptedException ex) {
            Logger2.printTrace(ex);
        } finally {
            if (p != null) {
                try {
                    p.destroy();                } catch (Exception e) {
                }
            }
        }

    }

    public void dumpToFile(File logFile) throws IOException {
        dumpToFileAppend(logFile, false);
    }

    /**
     * Parent directories and the file are created first, so an empty file exists even if logcat
     * fails. "-d" makes logcat print the current buffer and exit, and its output is copied to the
     * file, appended or overwriting as the flag says.
     */
    public void dumpToFileAppend(File logFile, boolean append) throws IOException {
        Process p = null;

        if (logFile.getParentFile() != null) {
            logFile.getParentFile().mkdirs();
        }

        logFile.createNewFile();

        try {
            p = Runtime.getRuntime().exec("logcat -d -v time");
            StreamUtils.copyStreamToFile(p.getInputStream(), logFile, append, null);
        } finally {
            if (p != null) {
                p.destroy();
            }

        }

    }

    public boolean isRunning() {
        return state == LogState.Running;
    }

    /**
     * run() notices Stopping only after readLine returns, so this call can block until another log
     * line arrives or the stream ends.
     */
    public void stopLogcat() {
        if (state != LogState.Stopped) {
            this.setState(LogState.Stopping);
            this.awaitState(LogState.Stopped);
        }

    }

    public boolean removeListener(RecursiveDeleter.LogListener listener) {
        synchronized (lock) {
            return listeners.remove(listener);
        }
    }

    @Override
    public void run() {
        Process p = null;
        // Running is set before the process starts, which releases start()'s wait even if exec
        // then fails.
        this.setState(LogState.Running);

        try {
            p = Runtime.getRuntime().exec("logcat -v time");
            InputStreamReader isr = new InputStreamReader(p.getInputStream());
            BufferedReader reader = new BufferedReader(isr, 1024);

            while (state == LogState.Running) {
                String line = reader.readLine();

                if (line == null) {
                    break;
                }

                this.parseAndDispatch(line);
            }
        } catch (Exception ex) {
            Logger2.printTrace(ex);
        } finally {
            if (p != null) {
                p.destroy();
            }

        }

        // Stopped is set only after the process is destroyed, and it releases any awaitState wait.
        this.setState(LogState.Stopped);
    }

    /**
     * Acts only from Stopped or Stopping and blocks until run() sets Running or Stopped. A Thread can be
     * started only once, so a second start after stopping throws IllegalThreadStateException.
     */
    @Override
    public void start() {
        Logger2.logInfo(TAG, "Starting");
        LogState state = this.state;

        if (state == LogState.Stopped || state == LogState.Stopping) {
            this.setState(LogState.Starting);
            super.start();
            this.awaitState(LogState.Running);
        }

    }

    private enum LogState {
        Starting,
        Running,
        Stopping,
        Stopped
    }

    public static class LogEntry {
        public String timestamp;
        public char level;
        public String tag;
        public int pid;
        public String message;

        /**
         * Returns null for any line that does not fit the time format.
         */
        public static LogEntry parse(String line) {
            Matcher m = LOG_PATTERN.matcher(line);

            if (m.matches()) {
                RecursiveDeleter.LogEntry entry = new LogEntry();
                entry.timestamp = m.group(1);
                entry.level = m.group(2).charAt(0);
                entry.tag = m.group(3).trim();
                // Group 4 holds only digits, so parsing fails only if the pid exceeds int range.
                entry.pid = Integer.parseInt(m.group(4));
                entry.message = m.group(5).trim();
                return entry;
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            return String.format("%s %s/%s(%d): %s", this.timestamp, this.level, this.tag, this.pid, this.message);
        }
    }

    public interface LogListener {
        void onNewLog(RecursiveDeleter.LogEntry logEntry);
    }
}
