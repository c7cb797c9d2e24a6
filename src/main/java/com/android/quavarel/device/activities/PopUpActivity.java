package com.android.quavarel.device.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import com.android.quavarel.util.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows a dialog on behalf of a background thread. The caller builds a PopUpConfig and shows it;
 * this activity only hosts the dialog, which it finds by the config's id. The blocking calls
 * return the answer: 1 positive, 2 neutral, 3 negative, 0 cancelled or dismissed, -2 timeout.
 */
public class PopUpActivity extends Activity {
    private static final String TAG = "PopUpActivity";
    public static final int RESULT_DISMISSED = 0;
    public static final int RESULT_POSITIVE = 1;
    public static final int RESULT_NEUTRAL = 2;
    public static final int RESULT_NEGATIVE = 3;
    public static final int RESULT_TIMEOUT = -2;

    private static final String ACTION_DISMISS = "com.android.quavarel.device.activities.POPUP_DISMISS";
    private static final String EXTRA_ID = "popup_id";
    private static final Map<Integer, PopUpConfig> configs = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    public interface ClickListener {
        void onClick(Context context, DialogInterface dialog, int which);
    }

    /**
     * Called when a blocking wait ends by its timeout, with the dialog still up.
     */
    public interface DismissListener {
        void onDestroy(Context context, DialogInterface dialog);
    }

    private PopUpConfig config;
    private AlertDialog dialog;
    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra(EXTRA_ID, -1);
            if (id == -1 || id == config.id) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Dismisses every pop-up that is showing.
     */
    public static void dismissAll(Context context) {
        context.sendBroadcast(new Intent(ACTION_DISMISS).setPackage(context.getPackageName()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = configs.get(getIntent().getIntExtra(EXTRA_ID, -1));
        if (config == null) {
            finish();
            return;
        }
        AlertDialog.Builder builder = config.themeId == -1
                ? new AlertDialog.Builder(this) : new AlertDialog.Builder(this, config.themeId);
        if (config.iconId != 0) builder.setIcon(config.iconId);
        if (config.title != null) builder.setTitle(config.title);
        else if (config.titleId != 0) builder.setTitle(config.titleId);
        if (config.message != null) builder.setMessage(config.message);
        else if (config.messageId != 0) builder.setMessage(config.messageId);
        builder.setCancelable(config.cancelable);
        dialog = builder.create();
        DialogInterface.OnClickListener clicks = (d, which) -> {
            Button button = which == DialogInterface.BUTTON_POSITIVE ? config.positive
                    : which == DialogInterface.BUTTON_NEUTRAL ? config.neutral : config.negative;
            if (button.listener != null) button.listener.onClick(this, d, which);
            config.answer(which == DialogInterface.BUTTON_POSITIVE ? RESULT_POSITIVE
                    : which == DialogInterface.BUTTON_NEUTRAL ? RESULT_NEUTRAL : RESULT_NEGATIVE);
        };
        if (config.positive != null) dialog.setButton(DialogInterface.BUTTON_POSITIVE, config.positive.text(this), clicks);
        if (config.neutral != null) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, config.neutral.text(this), clicks);
        if (config.negative != null) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, config.negative.text(this), clicks);
        dialog.setOnDismissListener(d -> finish());
        config.activity = this;
        IntentFilter filter = new IntentFilter(ACTION_DISMISS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dismissReceiver, filter);
        }
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        if (config != null) {
            unregisterReceiver(dismissReceiver);
            if (dialog.isShowing()) dialog.dismiss();
            config.answer(RESULT_DISMISSED);
            config.activity = null;
            configs.remove(config.id);
        }
        super.onDestroy();
    }

    private static class Button {
        final int textId;
        final String text;
        final ClickListener listener;

        Button(int textId, String text, ClickListener listener) {
            this.textId = textId;
            this.text = text;
            this.listener = listener;
        }

        CharSequence text(Context context) {
            return text != null ? text : context.getText(textId);
        }
    }

    /**
     * What a pop-up shows. themeId -1 is the default dialog theme.
     */
    public static class PopUpConfig {
        private final int id = lastId.incrementAndGet();
        private final int themeId;
        private int iconId, titleId, messageId;
        private String title, message;
        private boolean cancelable = true;
        private Button positive, neutral, negative;
        private DismissListener destroyListener;
        private final CountDownLatch answered = new CountDownLatch(1);
        private volatile int result = RESULT_DISMISSED;
        private volatile PopUpActivity activity;

        public PopUpConfig(int themeId) {
            this.themeId = themeId;
        }

        private synchronized void answer(int code) {
            if (answered.getCount() > 0) {
                result = code;
                answered.countDown();
            }
        }

        public PopUpConfig setDestroyListener(DismissListener listener) {
            destroyListener = listener;
            return this;
        }

        /**
         * Dismisses this pop-up if it is showing.
         */
        public void sendDismissBroadcast(Context context) {
            context.sendBroadcast(new Intent(ACTION_DISMISS).setPackage(context.getPackageName())
                    .putExtra(EXTRA_ID, id));
        }

        public PopUpConfig setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public PopUpConfig setIconId(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public PopUpConfig setMessageId(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public PopUpConfig setMessage(String message) {
            this.message = message;
            return this;
        }

        public PopUpConfig setTitleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public PopUpConfig setTitle(String title) {
            this.title = title;
            return this;
        }

        public PopUpConfig setPositiveButton(int textId, ClickListener listener) {
            positive = new Button(textId, null, listener);
            return this;
        }

        public PopUpConfig setPositiveButton(String text, ClickListener listener) {
            positive = new Button(0, text, listener);
            return this;
        }

        public PopUpConfig setNegativeButton(int textId, ClickListener listener) {
            negative = new Button(textId, null, listener);
            return this;
        }

        public PopUpConfig setNegativeButton(String text, ClickListener listener) {
            negative = new Button(0, text, listener);
            return this;
        }

        public PopUpConfig setNeutralButton(int textId, ClickListener listener) {
            neutral = new Button(textId, null, listener);
            return this;
        }

        public PopUpConfig setNeutralButton(String text, ClickListener listener) {
            neutral = new Button(0, text, listener);
            return this;
        }

        /**
         * Non-blocking, this returns 0 at once; blocking, it waits for the answer.
         */
        public int show(Context context, boolean blocking) {
            if (!blocking) {
                start(context, false);
                return RESULT_DISMISSED;
            }
            return showAndWait(context, false);
        }

        public int showAndWait(Context context, boolean vibrate) {
            return showAndWait(context, vibrate, -1, false);
        }

        /**
         * Blocks until the user answers or the timeout (0 or less: none) ends. At the timeout the
         * destroy listener decides what becomes of the dialog, and with autoNegative the negative
         * button's listener runs as if it had been tapped. Not to be called on the main thread.
         */
        public int showAndWait(Context context, boolean vibrate, long timeout, boolean autoNegative) {
            start(context, vibrate);
            try {
                if (timeout <= 0) {
                    answered.await();
                } else if (!answered.await(timeout, TimeUnit.MILLISECONDS)) {
                    answer(RESULT_TIMEOUT);
                    onTimeout(autoNegative);
                }
            } catch (InterruptedException e) {
                Logger2.logError(e);
            }
            Logger2.log(TAG, "Pop-up " + id + " answered " + result);
            return result;
        }

        private void start(Context context, boolean vibrate) {
            configs.put(id, this);
            context.startActivity(new Intent(context, PopUpActivity.class)
                    .putExtra(EXTRA_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrate && vibrator != null) {
                vibrator.vibrate(500);
            }
        }

        private void onTimeout(final boolean autoNegative) {
            final PopUpActivity shown = activity;
            if (shown == null) {
                configs.remove(id);
                return;
            }
            shown.runOnUiThread(() -> {
                if (autoNegative && negative != null && negative.listener != null) {
                    negative.listener.onClick(shown, shown.dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                if (destroyListener != null) {
                    destroyListener.onDestroy(shown, shown.dialog);
                }
            });
        }
    }
}
