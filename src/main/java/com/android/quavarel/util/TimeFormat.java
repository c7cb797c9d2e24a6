/*
 * Turns millisecond values into short English strings: durations as hours, minutes and seconds,
 * and dates using one of the pattern constants.
 */
package com.android.quavarel.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {

    public static final String DATE_PATTERN = "dd/MM/yyyy";
    public static final String TIME_PATTERN = "dd/MM/yy - HH:mm:ss";
    public static final String HOUR_MINUTE_PATTERN = "dd/MM/yy - HH 'h' mm";

    private TimeFormat() {
    }

    /**
     * Given duration in milliseconds, returns a human-readable format of that
     * duration in hours, minutes and seconds.
     */
    public static String formatDuration(long millis) {
        final int secs = (int) (millis / (1000)) % 60;
        final int mins = (int) (millis / (1000 * 60) % 60);
        // Hours wrap at 24, so whole days are dropped: 90,000,000 ms is 25 h, which prints as "1
        // hr".
        final int hours = (int) (millis / (1000 * 60 * 60) % 24);
        StringBuilder sb = new StringBuilder();
        // Zero parts are skipped, so 3,723,000 ms prints "1 hr, 2 min, 3 sec", and anything under
        // a second gives an empty string.
        if (hours != 0)
            sb.append(hours + " hr");
        if (mins != 0)
            sb.append((sb.length() > 0 ? ", " : "") + mins + " min");
        if (secs != 0)
            sb.append((sb.length() > 0 ? ", " : "") + secs + " sec");
        return sb.toString();
    }

    public static String formatDate(String pattern, long dateMillis) {
        // A new formatter is built on each call and uses the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern,
                Locale.ENGLISH);
        return simpleDateFormat.format(new Date(dateMillis));
    }

    //////////////////////////////////////////////////////////////////////////////////////
}
