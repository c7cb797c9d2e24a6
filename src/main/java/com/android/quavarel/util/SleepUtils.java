package com.android.quavarel.util;

/**
 * Helpers for sleeping in loops
 */
public class SleepUtils {

    /** Constant loop condition which is always true */
    public static final LoopCondition ALWAYS_TRUE = new LoopCondition() {
        public boolean shouldContinue(int iteration) {
            return true;
        }
    };

    /** Loop and sleep once, for a specific duration
     * @see {@link #sleepSegmented(long, long, LoopCondition)}
     */
    public static boolean sleepLoop(long millis) {
        // With incrementsOf equal to millis, this is a single iteration of the full duration.
        return sleepSegmented(millis, millis, ALWAYS_TRUE);
    }

    /** Loops and sleeps for a specific duration n times
     * @param millis Milliseconds to sleep in each iteration
     * @param nanos Additional nanoseconds to sleep in each iteration
     * @param iterations Define iterations by the caller
     * @param condition Condition that'll be used to decide whether
     * we should continue loop
     * @return true if the loop ended without interruption, false if the
     * sleep was interrupted
     */
    public static boolean sleepRepeatedly(long millis, int nanos, int iterations,
            LoopCondition condition) {
        try {
            // The condition is asked before each sleep with a zero-based index, so returning false
            // on iteration 0 skips sleeping entirely.
            for (int i = 0; i < iterations && condition.shouldContinue(i); i++) {
                Thread.sleep(millis, nanos);
            }
        } catch (InterruptedException ignore) {
            Logger2.logException(ignore);
            return false;
        }
        return true;
    }

    /** Loops and sleeps for a specific duration.
     * @param millis Total milliseconds to loop
     * @param incrementsOf Number of milliseconds between loops
     * @param condition Condition that'll be used to decide whether
     * we should continue loop
     * @return true if the loop ended without interruption, false if the
     * sleep was interrupted
     */
    public static boolean sleepSegmented(long millis, long incrementsOf,
            LoopCondition condition) {
        // The iteration count is truncated, so 1000 ms in steps of 300 gives 3 sleeps of 300 ms.
        if (incrementsOf == 0 || millis / incrementsOf == 0) {
            // Shorter than one increment: a single sleep of the full duration.
            return sleepRepeatedly(millis, 0, 1, condition);
        }
        int iterations = (int) (millis / incrementsOf);
        return sleepRepeatedly(incrementsOf, (int) ((millis % iterations) /
                 (double) iterations * (double) 1e6),
                iterations, condition);
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Decides whether a sleep loop should go on. Could be used for defining
     * a timeout for the loop or for looping until some condition is met.
     */
    public interface LoopCondition {
        /**
         * @param iteration The current iteration (once each loop)
         * @return true to keep looping, false to stop
         */
        boolean shouldContinue(int iteration);
    }

    ////////////////////////////////////////////////////////////////////////////

}
