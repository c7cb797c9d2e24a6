/*
 * Collects popup dialog settings and notification settings through Replace commands and shows them
 * on Exec of PopUp/Show or Notification/Show. All settings are static, so values replaced through
 * one instance reach Exec on another until ClearCache resets them. Popup Show shows a drop-down
 * alert, blocks in showAndWait and returns the dialog's result as the status. Notification Show
 * hands the ticker text and the persist and beep flags to EventsBroadcaster.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;

import com.android.quavarel.util.alert.AttentionAlert;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.util.AttentionFactory;
import com.welrerel.omadm.activities.util.DialogBuilder;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class ServerNotifications extends OmaTreeNode {
    private final static String TAG = ServerNotifications.class.getSimpleName();
    /**
     * Created lazily by the first PopUp Replace. Later replaces change the same builder until
     * ClearCache drops it.
     */
    private static DialogBuilder popup;
    /**
     * ClearCache resets this, so a MaxDT value lasts one session. The default -1 is passed to the
     * alert and dialog unchanged.
     */
    private static long timeout = -1;

    /**
     * Set by the Notification leaves and read by Notification/Show.
     */
    private static String tickerText;
    private static boolean persistent;
    private static boolean beep;

    public ServerNotifications(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    @Override
    public void ClearCache() {
        popup = null;
        timeout = -1;
        tickerText = null;
        persistent = false;
        beep = false;
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        return 405;
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
    }

    @Override
    public int DeleteNode(String LocURI) {
        // not supported
        return 0;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        // "./Ext/ServerNotifications/PopUp/Title" gives l[4] "Title". It is lowercased, so leaf
        // names match case-insensitively. A URI without a fifth segment answers 405.
        String[] l = item.LocURI.split("/");
        if (l.length < 5)
            return 405;
        if (item.LocURI.startsWith("./Ext/ServerNotifications/PopUp")) {
            if (popup == null)
                popup = new DialogBuilder();
            String option = l[4].toLowerCase();
            String data = item.Data;
            if (option.equals("title"))
                popup.setTitle(data);
            else if (option.equals("message"))
                popup.setMessage(data);
            else if (option.equals("positivebutton")) { // positive button
                popup.setPositiveButton(data, null);
            } else if (option.equals("neutralbutton")) {
                popup.setNeutralButton(data, null);
            } else if (option.equals("negativebutton")) // negative button
            {
                popup.setNegativeButton(data, null);
            } else if (option.equals("behaviour")) {
                // Behaviour and MaxDT are parsed with parseInt and parseLong, so non-numeric Data
                // throws instead of returning a status.
                int type = Integer.parseInt(data);
                popup.setType(type);
            } else if (option.equals("switchbutton")) {
                popup.setAlternateButton(data);
            } else if (option.equals("maxdt")) {
                timeout = Long.parseLong(data);
            } else {
                return 405;
            }

            return 200;

        } else if (item.LocURI
                .startsWith("./Ext/ServerNotifications/Notification")) {
            // Notification leaves never touch the popup builder.
            String option = l[4].toLowerCase();
            String data = item.Data;

            Logger2.trace("MORGAN", "message: value=" + data);

            if ("message".equals(option)) {
                tickerText = data;
                return 200;
            }

            if ("persist".equals(option)) {
                // Only the exact string "0" clears the flag. For example, "1", "true" and "" all
                // set it.
                persistent = !data.equals("0");
                return 200;
            }

            if ("beep".equals(option)) {
                beep = !data.equals("0");
                return 200;
            }

            return 405;

        } else {
            return 405;
        }
    }

    @Override
    public OmaTreeItem GetNode(String locURI) {
        // not supported
        return null;
    }

    @Override
    public int ExecuteNode(String locURI) {

        // Popup
        if (locURI.equals("./Ext/ServerNotifications/PopUp/Show")) {
            // 512 means no PopUp leaf has been replaced since the last ClearCache.
            if (popup == null) {
                return 512;
            }

            popup.setIcon(R.drawable.dialog_icon);

            // Not cancelable, so the dialog ends only through a button or the timeout.
            popup.setCancelable(false);

            // Create cancel dropdown notification
            AttentionAlert alertDropDownNotification = AttentionFactory.createShowServerNotificationsAlert(context);
            alertDropDownNotification.show(timeout);

            int result = popup.showAndWait(
                    context,
                    true,
                    timeout,
                    false);

            // Remove the cancel dropdown notification
            alertDropDownNotification.remove();

            // The dialog's result goes back to the server unmapped.
            return result;
        }

        // Notification
        if (locURI.equals("./Ext/ServerNotifications/Notification/Show")) {
            // A persist or beep value alone is not enough. A Message leaf must have been replaced
            // first.
            if (tickerText == null) {
                return 512;
            }

            Logger2.debug(TAG, "sending ticker:  " + tickerText, context);

            EventsBroadcaster.broadcastShowNotification(context, tickerText, persistent, beep);
            return 200;
        }

        return 405;
    }

}
