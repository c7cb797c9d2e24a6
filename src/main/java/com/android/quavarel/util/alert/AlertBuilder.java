package com.android.quavarel.util.alert;

import android.content.Context;
import android.os.Handler;

import com.android.quavarel.util.Attention;

import java.util.ArrayList;
import java.util.List;

/**
 * An alert made of items (a sound, a vibration, a notification) that all start when it is shown
 * and all stop when it is dismissed or its timeout ends. The same object serves the three alert
 * forms the callers use.
 */
public class AlertBuilder implements AttentionAlert, Attention.Alert,
        com.android.quavarel.util.attention.Attention {

    /**
     * One part of an alert. An item may stop the whole alert, for example on a user's tap.
     */
    public interface Item {
        void start(AlertBuilder alert);

        void stop();
    }

    private final List<Item> items = new ArrayList<>();
    private final Handler handler;
    private final Runnable timeoutRunnable = this::dismiss;
    private boolean shown;

    public AlertBuilder(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public AlertBuilder addItem(Item item) {
        items.add(item);
        return this;
    }

    /**
     * Showing again while shown only restarts the timeout.
     */
    @Override
    public synchronized void show(long timeout) {
        if (!shown) {
            shown = true;
            for (Item item : items) {
                item.start(this);
            }
        }
        handler.removeCallbacks(timeoutRunnable);
        if (timeout > 0) {
            handler.postDelayed(timeoutRunnable, timeout);
        }
    }

    public void showFor(long duration) {
        show(duration);
    }

    @Override
    public synchronized void dismiss() {
        handler.removeCallbacks(timeoutRunnable);
        if (shown) {
            shown = false;
            for (Item item : items) {
                item.stop();
            }
        }
    }

    @Override
    public void remove() {
        dismiss();
    }

    @Override
    public void start(long timeout) {
        show(timeout);
    }

    @Override
    public void stop() {
        dismiss();
    }

    @Override
    public void startAlert() {
        show(-1);
    }

    @Override
    public void stopAlert() {
        dismiss();
    }
}
