/*
 * Wraps Android logging and the standard streams behind one constant switch. Every level-named
 * method writes at error level through Log.e, except wtf, which goes to Log.wtf. The nested out
 * and err classes forward typed printf and println overloads to System.out and System.err. Setting
 * ACTIVATE_LOGS to false silences all of them.
 */
package com.welrerel.vnc.utils;

import android.accounts.Account;
import android.net.Uri;
import android.util.Log;

public class Logger {

    /**
     * As a static final constant it lets the guarded calls be dropped when false, but callers
     * still build their message arguments, because Java evaluates arguments before every call.
     */
    private static final boolean ACTIVATE_LOGS = true;

    /**
     * v, i, d and w all log through Log.e, so their output carries error priority in logcat and
     * cannot be told apart by level.
     */
    public static void v(String tag, String msg) {
        if (ACTIVATE_LOGS) Log.e( tag, msg );
    }

    public static void i(String tag, String msg) {
        if (ACTIVATE_LOGS) Log.e( tag, msg );
    }

    public static void d(String tag, String msg) {
        if (ACTIVATE_LOGS) Log.e( tag, msg );
    }

    public static void w(String tag, String msg) {
        if (ACTIVATE_LOGS) Log.e( tag, msg );
    }

    public static void w(String tag, String msg, Exception ex) {
        if (ACTIVATE_LOGS) Log.e( tag, msg, ex );
    }

    public static void e(String tag, String msg) {
        if (ACTIVATE_LOGS) Log.e( tag, msg );
    }

    /**
     * Prints to standard error rather than through Log, so no tag is attached.
     */
    public static void printStackTrace(Throwable e) {
        if (ACTIVATE_LOGS) e.printStackTrace();
    }

    public static void wtf(String tag, String msg) {
        if (ACTIVATE_LOGS) Log.wtf(tag, msg  );
    }

    public static void wtf(String tag, String msg, Exception e) {
        if (ACTIVATE_LOGS) Log.wtf(tag, msg, e );
    }

    /**
     * Each overload passes its arguments straight to printf, so the format string must match their
     * number and types or java.util.Formatter throws an IllegalFormatException.
     */
    public static class out {
        public static void printf(String msg, String arg1, String arg2) {
            if (ACTIVATE_LOGS) System.out.printf(msg, arg1, arg2);
        }

        public static void printf(String msg, String arg1, Object arg2) {
            if (ACTIVATE_LOGS) System.out.printf(msg, arg1, arg2);
        }

        public static void printf(String msg, int arg1, Object arg2) {
            if (ACTIVATE_LOGS) System.out.printf(msg, arg1, arg2);
        }

        public static void printf(String msg, boolean arg1, boolean arg2) {
            if (ACTIVATE_LOGS) System.out.printf(msg, arg1, arg2);
        }

        public static void printf(String msg, Uri arg1, int arg2) {
            if (ACTIVATE_LOGS) System.out.printf(msg, arg1, arg2);
        }

        public static void printf(String msg, int arg1) {
            if (ACTIVATE_LOGS) System.out.printf(msg, arg1);
        }

        public static void printf(String msg, boolean arg1) {
            if (ACTIVATE_LOGS) System.out.printf(msg, arg1);
        }

        public static void println(Account msg) {
            if (ACTIVATE_LOGS) System.out.println(msg);
        }

        public static void println(long msg) {
            if (ACTIVATE_LOGS) System.out.println(msg);
        }

        public static void println(String msg) {
            if (ACTIVATE_LOGS) System.out.println(msg);
        }

        public static void println(int arg1) {
            if (ACTIVATE_LOGS) System.out.println(arg1);
        }
    }

    public static class err {
        public static void println(String msg) {
            if (ACTIVATE_LOGS) System.err.println(msg);
        }

        public static void println(int arg1) {
            if (ACTIVATE_LOGS) System.err.println(arg1);
        }
    }
}
