package com.android.quavarel.util.alert.items;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;

import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.alert.AlertBuilder;

/**
 * The sound of an alert: the device's default sound of a RingtoneManager type (1 ringtone,
 * 2 notification), played once or looped while the alert is shown.
 */
public class MessageItem implements AlertBuilder.Item {
    private final Context context;
    private final int type;
    private final boolean loop;
    private Ringtone ringtone;

    public MessageItem(Context context, int type, boolean loop) {
        this.context = context;
        this.type = type;
        this.loop = loop;
    }

    @Override
    public void start(AlertBuilder alert) {
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(type));
        if (ringtone == null) {
            Logger2.log("MessageItem", "No sound of type " + type);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(loop);
        }
        ringtone.play();
    }

    @Override
    public void stop() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
