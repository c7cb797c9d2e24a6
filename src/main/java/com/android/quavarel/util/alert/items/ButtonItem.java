package com.android.quavarel.util.alert.items;

import android.content.Context;
import android.os.Vibrator;

import com.android.quavarel.util.alert.AlertBuilder;

/**
 * The vibration of an alert. The pattern is text of milliseconds, "wait,on,off,on,...", and
 * repeat is the Vibrator's: the index to repeat from while the alert is shown, -1 to play once.
 */
public class ButtonItem implements AlertBuilder.Item {
    public static final String DEFAULT_TEXT = "0,600,400";

    private final Vibrator vibrator;
    private final long[] pattern;
    private final int repeat;

    public ButtonItem(Context context, String pattern) {
        this(context, pattern, 0);
    }

    public ButtonItem(Context context, String pattern, int repeat) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        String[] parts = pattern.split(",");
        this.pattern = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            this.pattern[i] = Long.parseLong(parts[i].trim());
        }
        this.repeat = repeat;
    }

    @Override
    public void start(AlertBuilder alert) {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, repeat);
        }
    }

    @Override
    public void stop() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
