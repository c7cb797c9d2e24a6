/*
 * Builds preconfigured AlertBuilder instances for the app's alerts; each method creates a message
 * item, a button item and an action item from the same Context, adds them in that order and
 * returns the builder without showing it. The four methods differ only in the arguments given to
 * the message and button items. The dialog alert passes RingtoneManager.TYPE_RINGTONE and true,
 * and the other three pass TYPE_NOTIFICATION and false. The server-notifications and settings
 * alerts give the button an extra -1.
 */
package com.welrerel.omadm.activities.util;

import android.content.Context;
import android.media.RingtoneManager;

import com.android.quavarel.util.alert.AlertBuilder;
import com.android.quavarel.util.alert.items.ActionItem;
import com.android.quavarel.util.alert.items.ButtonItem;
import com.android.quavarel.util.alert.items.MessageItem;

public class AttentionFactory {

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private AttentionFactory() {
    }

    public static AlertBuilder createActivateAdminAlert(Context context) {

        MessageItem mi = new MessageItem(context, RingtoneManager.TYPE_NOTIFICATION,
                false);

        ButtonItem bi = new ButtonItem(context, ButtonItem.DEFAULT_TEXT);

        ActionItem ai = new ActionItem(context);

        AlertBuilder alert = new AlertBuilder(context);

        // Items are added as message, button, action, the same order kept in every method of this
        // class.
        alert.addItem(mi);
        alert.addItem(bi);
        alert.addItem(ai);

        return alert;
    }

    public static AlertBuilder createDialogAlert(Context context) {

        // Unlike the other three methods, this one uses the ringtone sound type and passes true to
        // the message item.
        MessageItem mi = new MessageItem(context, RingtoneManager.TYPE_RINGTONE, true);

        ButtonItem bi = new ButtonItem(context, ButtonItem.DEFAULT_TEXT);

        ActionItem ai = new ActionItem(context);

        AlertBuilder alert = new AlertBuilder(context);

        alert.addItem(mi);
        alert.addItem(bi);
        alert.addItem(ai);

        return alert;
    }

    public static AlertBuilder createShowServerNotificationsAlert(Context context) {

        MessageItem mi = new MessageItem(context, RingtoneManager.TYPE_NOTIFICATION,
                false);

        // The extra -1 argument is shared only with createShowSettingsAlerts; the other two
        // methods use the two-argument button constructor.
        ButtonItem bi = new ButtonItem(context, ButtonItem.DEFAULT_TEXT,
                -1);

        ActionItem ai = new ActionItem(context);

        AlertBuilder alert = new AlertBuilder(context);

        alert.addItem(mi);
        alert.addItem(bi);
        alert.addItem(ai);

        return alert;
    }

    public static AlertBuilder createShowSettingsAlerts(Context context) {

        MessageItem mi = new MessageItem(context, RingtoneManager.TYPE_NOTIFICATION,
                false);

        ButtonItem bi = new ButtonItem(context, ButtonItem.DEFAULT_TEXT,
                -1);

        ActionItem ai = new ActionItem(context);

        AlertBuilder alert = new AlertBuilder(context);

        alert.addItem(mi);
        alert.addItem(bi);
        alert.addItem(ai);

        return alert;
    }



}
