/*
 * Static wrappers that forward log output to System.out, System.err, the Android Log class or
 * Throwable.printStackTrace, and do so only while the ACTIVATE_LOGS constant is true. The nested
 * out and err classes copy the call shape of System.out and System.err, so callers write
 * Logger.out.println(...) in place of System.out.println(...). The top-level methods take an
 * Android tag and message, one per Log level. No state is kept beyond the flag, so calls can come
 * in any order from any thread.
 */
package com.welrerel.libvncserver.samsung.utils;

import android.accounts.Account;
import android.net.Uri;
import android.util.Log;

/**
 * Logger class is a basic logging tool.
 * It is used to print logs on both Android and JVM platform.
 */
public class Logger {

    /**
     * A compile-time constant, so setting it to false turns every method below into a no-op; the
     * guarded calls then never run and their arguments are never formatted.
     */
    private static final boolean ACTIVATE_LOGS = true;

    /**
     * Logger structure
     */
    public static class out {
        /**
         * Each printf overload fixes the argument types and passes them in order to
         * System.out.printf, so the format must hold matching specifiers: "%d\n" with 5 prints
         * "5". A specifier that does not fit the argument makes Formatter throw.
         */
        public static void printf(String str, int vlong) {
            if(ACTIVATE_LOGS) System.out.printf(str, vlong);
        }

        public static void printf(String s, int vlong, Object o) {
            if(ACTIVATE_LOGS) System.out.printf(s, vlong, o);
        }

        /**
         * The Uri comes first, so a "%s" in that position prints its toString text.
         */
        public static void printf(String s, Uri vlong, int o) {
            if(ACTIVATE_LOGS) System.out.printf(s, vlong, o);
        }

        public static void printf(String s, String s1, Object o) {
            if(ACTIVATE_LOGS) System.out.printf(s, s1, o);
        }

        public static void printf(String s, String s1, String o) {
            if(ACTIVATE_LOGS) System.out.printf(s, s1, o);
        }

        public static void printf(String s, boolean s1) {
            if(ACTIVATE_LOGS) System.out.printf(s, s1);
        }

        public static void printf(String s, boolean s1, boolean s11) {
            if(ACTIVATE_LOGS) System.out.printf(s, s1, s11);
        }

        /**
         * Prints the Account through its toString.
         */
        public static void println(Account account) {
            if(ACTIVATE_LOGS) System.out.println(account);
        }

        public static void println(String message) {
            if(ACTIVATE_LOGS) System.out.println(message);
        }

        public static void println(int i) {
            if(ACTIVATE_LOGS) System.out.println(i);
        }

        public static void println(long l) {
            if(ACTIVATE_LOGS) System.out.println(l);
        }
    }

    /**
     * Logger structure
     */
    public static class err {
        public static void println(String message) {
            if(ACTIVATE_LOGS) System.err.println(message);
        }
        public static void println(int i) {
            if(ACTIVATE_LOGS) System.err.println(i);
        }

    }

    public static void d(String tag, String message) {
        if(ACTIVATE_LOGS) Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        if(ACTIVATE_LOGS) Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        if(ACTIVATE_LOGS) Log.i(tag, message);
    }

    /**
     * Writes the trace to standard error; a null argument throws NullPointerException, but only
     * while logs are on.
     */
    public static void printStackTrace(Throwable e){
        if(ACTIVATE_LOGS) e.printStackTrace();
    }

    public static void v(String tag, String message) {
        if(ACTIVATE_LOGS) Log.v(tag, message);
    }

    public static void w(String tag, String message) {
        if(ACTIVATE_LOGS) Log.w(tag, message);
    }

    /**
     * This overload hands the exception to Log, so its stack trace is added to the same log entry.
     */
    public static void w(String tag, String message, Exception e) {
        if(ACTIVATE_LOGS) Log.w(tag, message, e);
    }

    public static void wtf(String tag, String message) {
        if(ACTIVATE_LOGS) Log.wtf(tag,message);
    }

    /**
     * Same as the two-argument wtf, with the exception's trace attached.
     */
    public static void wtf(String tag, String message, Exception e) {
        if(ACTIVATE_LOGS) Log.wtf(tag,message,e);
    }
}
