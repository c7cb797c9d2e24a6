/*
 * Serves the OMA DM node ./Ext/RemoteDesktop. Add commands store the session settings: peer ID,
 * IP, port, preferred size and divisions. Get returns the display size. Exec of Start asks the
 * user for consent and, on Allow, starts screen sharing. startRemoteDesktop configures and starts
 * the library desktop, passing mHandler as its callback. When the desktop reports message 2,
 * startRemoteSharing opens a socket task to the stored IP and port, broadcasts a start event and
 * may arm a session timer. Message 1 tears the session down through stopRemoteSharing and then
 * clears the fields. The session settings are static, so a value added through one instance is
 * seen by any other.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import com.android.quavarel.device.activities.PopUpActivity;
import com.android.quavarel.util.alert.AttentionAlert;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.ServiceUtils;
import com.welrerel.libvncserver.samsung.RemoteDesktopParam;
import com.welrerel.libvncserver.samsung.RemoteDesktopService;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.util.AttentionFactory;
import com.welrerel.omadm.activities.util.DialogBuilder;
import com.welrerel.omadm.omatree.Constants;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.vnc.server.ClientSocketVNCTask;

public class RemoteDesktop extends OmaTreeNode {
    private final static String TAG = RemoteDesktop.class.getSimpleName();
    /**
     * Only ExecuteNode checks this prefix. AddNode and GetNode check only the segment count, where
     * "./Ext/RemoteDesktop/IP" splits into four parts with the leaf name in l[3].
     */
    private final static String PATH = "./Ext/RemoteDesktop";
    private final static String START = "Start";
    private final static String ID = "ID";
    private final static String IP = "IP";
    private final static String PORT = "Port";
    private final static String WIDTH = "Width";
    private final static String LENGTH = "Length";
    private final static String PREF_WIDTH = "PreferredWidth";
    private final static String PREF_LENGTH = "PreferredLength";
    private static final String PREF_DIVISIONS = "PreferredDivisions";
    /**
     * Built anew by each Exec of Start and dropped by ClearCache.
     */
    private static DialogBuilder popup;

    /**
     * Written by AddNode, read when the delayed start and the sharing task run, and cleared by
     * resetRemoteDesktopSession.
     */
    private static String myID = "";
    private static int myPort;
    private static String myIP = "";
    private static int myPrefWidth;
    private static int myPrefHeight;
    private static int myPrefDivisions;
    /**
     * Display size in pixels, captured in the constructor and served by GetNode. After a session
     * reset both read 0 on this instance.
     */
    private int myWidth = 0;
    private int myLength = 0;

    /**
     * Obtained in the constructor, nulled when the desktop reports it has stopped, and fetched
     * again in startRemoteDesktop.
     */
    private com.welrerel.libvncserver.samsung.RemoteDesktop myRemoteDesktop;
    /**
     * Set by startRemoteSharing and handed to stopRemoteSharing when the desktop stops.
     */
    private ClientSocketVNCTask clientSocketVNCTask = null;


    public RemoteDesktop(Context context, OmaTreeEngine engine) {
        super(context, engine);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        myWidth = size.x;
        myLength = size.y;
        myRemoteDesktop = null;
        // mHandler is already non-null here, because field initializers run right after super()
        // and before this body.
        myRemoteDesktop = com.welrerel.libvncserver.samsung.RemoteDesktop.getInstance(context, mHandler);
    }

    public static void deleteRdNotification( Context context )
    {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only a notification posted under this exact tag and id.
        nm.cancel("Dpc_Notification", Constants.NotificationIds.NOTIF_REMOTE_DESKTOP);
    }

    public static void endRemoteDesktopService(Context context) {

        // The service is stopped only if ServiceUtils reports it running. Otherwise nothing
        // happens.
        boolean bool = ServiceUtils.isServiceRunning(context, RemoteDesktopService.class.getName());

        if (bool) {
            Logger2.debug(TAG, "  #####   Stopping Running Session  ####", context);
            Intent intent = new Intent(context, RemoteDesktopService.class);
            context.stopService(intent);
        }
    }

    /**
     * Also nulls myRemoteDesktop and clientSocketVNCTask. A later start obtains the desktop
     * again. The session timer relies on the task becoming null.
     */
    private void resetRemoteDesktopSession() {
        myID = "";
        myPort = 0;
        myIP = "";
        myLength = 0;
        myWidth = 0;
        myPrefWidth = 0;
        myPrefHeight = 0;
        myPrefDivisions = 0;
        myRemoteDesktop = null;
        clientSocketVNCTask = null;
    }

    public static void showEndOfRdNotification( Context context )
    {
        Logger2.log("RicaWifi", "broadcasting remote_desktop_end", context);
        // setPackage limits delivery of this broadcast to receivers in this app.
        Intent i = new Intent("remote_desktop_end");
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
        Logger2.log("RicaWifi", "done broadcasting remote_desktop_end", context);
    }

    public static void showRdNotification( Context context
            ,String id
            ,String ip
            ,int port
            ,int divisions)
    {
        Logger2.log("RicaWifi", "broadcasting remote_desktop_start", context);
        Intent i = new Intent("remote_desktop_start");
        i.setPackage(context.getPackageName());
        // Receivers read the extras under these keys: "ID", "serverAddr", "Port" and "divisions".
        i.putExtra("ID", id);
        i.putExtra("serverAddr", ip);
        i.putExtra("Port", port);
        i.putExtra("divisions", divisions);
        context.sendBroadcast(i);
        Logger2.log("RicaWifi", "done broadcasting remote_desktop_start", context);
    }

    /**
     * Posts the start to the main looper 1000 ms later. The static settings are read when the
     * runnable runs, not when this method is called.
     */
    private void startRemoteDesktop() {
        // Delegate starting to a handler
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {

                Logger2.debug(TAG, "Request Received to Run Remote DESKTOPte", context);
                Logger2.debug(TAG, "myIP: " + myIP, context);
                Logger2.debug(TAG, "myPort: " + myPort, context);
                Logger2.debug(TAG, "myID: " + myID, context);
                Logger2.debug(TAG, "myPrefWidth: " + myPrefWidth, context);
                Logger2.debug(TAG, "myPrefHeight: " + myPrefHeight, context);
                Logger2.debug(TAG, "myPrefDivisions: " + myPrefDivisions, context);

                RemoteDesktopParam param = new RemoteDesktopParam();
                param.mPreferredWidth = myPrefWidth;
                param.mPreferredHeight = myPrefHeight;
                param.mPreferredFormat = 3;
                // Null after a session reset, so a second Allow gets the instance again.
                if (myRemoteDesktop == null) {
                    myRemoteDesktop = com.welrerel.libvncserver.samsung.RemoteDesktop.getInstance(context, mHandler);
                }
                myRemoteDesktop.setParam(param);
                // Starting reports back through mHandler, and message 2 leads to
                // startRemoteSharing.
                myRemoteDesktop.start();
            }
        }, 1000);
    }

    /**
     * Runs from the message 2 path. If the desktop is not running by then, it only logs and no
     * task or notification is created.
     */
    private void startRemoteSharing() {
        if (myRemoteDesktop.isRunning()) {

            int vnc_socket_connection_timeout = context.getResources().getInteger(R.integer.timeout_vnc_socket);
            // An AsyncTask executes only once. If getInstance returns a task already RUNNING or
            // FINISHED, the block below is skipped, with no broadcast and no timer.
            clientSocketVNCTask = ClientSocketVNCTask.getInstance(myRemoteDesktop, myID, myIP, myPort, myPrefDivisions, vnc_socket_connection_timeout);
            if (clientSocketVNCTask.getStatus() == AsyncTask.Status.PENDING) {
                // My AsyncTask is currently PENDING
                clientSocketVNCTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                showRdNotification(context, myID, myIP, myPort, myPrefDivisions);

                Logger2.debug(TAG, "Timer: started", context);

                final int vnc_session_timeout = context.getResources().getInteger(R.integer.timeout_vnc_session);
                // The resource value is a delay in milliseconds for postDelayed. Any negative
                // value, such as -1, arms no timer, and 0 fires on the next loop pass.
                if (vnc_session_timeout > -1) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {

                            // Stop the session based on timer
                            // Cancel the task if it is still RUNNING
                            if(clientSocketVNCTask==null) {
                                return;
                            }
                            if (clientSocketVNCTask.getStatus() == AsyncTask.Status.RUNNING) {
                                // cancel(true) also interrupts the worker thread. A task that is
                                // PENDING or FINISHED is left alone and only logged.
                                clientSocketVNCTask.cancel(true);
                                Logger2.debug(TAG, "Timer: Stopped - Task cancelled", context);
                            } else {
                                Logger2.debug(TAG, "Timer: Stopped - No running Task", context);
                            }
                        }
                    }, vnc_session_timeout);
                }
            }
        } else {
            Logger2.debug(TAG, "Cannot start RS: REMOTE DESKTOP is NOT running", context);
        }
    }

    /**
     * Static, so the caller passes the task in. Ends the socket session if there is one, removes
     * the notification, broadcasts the end event and stops the service.
     */
    public static void stopRemoteSharing(Context context, ClientSocketVNCTask clientSocketVNCTask) {
        if(clientSocketVNCTask != null) {
            clientSocketVNCTask.endSession();
        }
        deleteRdNotification(context);
        showEndOfRdNotification(context);
        endRemoteDesktopService(context);
    }

    /**
     * Bound to the main looper, like the delayed starts and the session timer, so these callbacks
     * run one at a time on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // Message received when REMOTE DESKTOP has STOPPED

                    Logger2.debug(TAG, "REMOTE SCREEN STOPPED!", context);

                    // Must run before the reset, which nulls the clientSocketVNCTask this call
                    // ends.
                    stopRemoteSharing(context, clientSocketVNCTask);
                    // Reset Remote Desktop Session Variables
                    resetRemoteDesktopSession();
                    break;

                case 2:
                    // Message received when REMOTE DESKTOP has STARTED

                    Logger2.debug(TAG, "REMOTE SCREEN STARTED!", context);

                    // Delay for a bit before starting remote sharing
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            startRemoteSharing();
                        }
                    }, 1000);
                    break;

                case 3:

                    Logger2.debug(TAG, "REMOTE SCREEN READY!", context);

                    break;

                default:
                    // Codes other than 1, 2 and 3 fall back to the default Handler behaviour.
                    super.handleMessage(msg);
                    break;
            }
        }
    };


    @Override
    public int AddNode(OmaTreeItem item) {
        // Leaf names match case-sensitively. For example, "./Ext/RemoteDesktop/Port" with Data
        // "5900" sets myPort to 5900 and returns 200. Numeric leaves use Integer.parseInt, so
        // non-numeric Data throws NumberFormatException instead of returning a status.
        String[] l = item.LocURI.split("/");

        if (l.length == 4) {
            if (l[3].equals(IP))
                myIP = item.Data;
            else if (l[3].equals(PORT))
                myPort = Integer.parseInt(item.Data);
            else if (l[3].equals(ID))
                myID = item.Data;
            else if (l[3].equals(PREF_LENGTH))
                myPrefHeight = Integer.parseInt(item.Data);
            else if (l[3].equals(PREF_WIDTH))
                myPrefWidth = Integer.parseInt(item.Data);
            else if (l[3].equals(PREF_DIVISIONS))
                myPrefDivisions = Integer.parseInt(item.Data);
            else
                return 405;

            return 200;
        }

        // A URI of any other depth, deeper or shallower, gets 405.
        return 405;
    }

    /**
     * Only the dialog is dropped. The session settings survive ClearCache.
     */
    public void ClearCache() {
        popup = null;
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
    }

    @Override
    public int DeleteNode(String locURI) {
        // Not Supported
        return 0;
    }

    @Override
    public int ExecuteNode(String locURI) {
        String[] l = locURI.split("/");

        int nRet = 405;

        // Bring the app to the foreground and wait before asking the user
        Intent mIntent = new Intent(this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName()));
        this.context.startActivity(mIntent);
        // The lock is local and never notified, so wait returns after 5000 ms or on interrupt,
        // which is logged before execution goes on.
        Object o = new Object();

        try {
            synchronized (o) {
                o.wait(5000);
            }
        } catch (InterruptedException ex) {
            Logger2.log(TAG, "Exception remote desktop lock", this.context);
        }

        // Only ./Ext/RemoteDesktop/Start prompts the user. Any other URI returns 405 after the
        // pause.
        if (locURI.startsWith(PATH) && l.length == 4 && l[3].equals(START)) {

            // Get configured timeout period
            final int user_interaction_timeout = context.getResources().getInteger(R.integer.timeout_vnc_popup);

            // Prepare dialog
            popup = new DialogBuilder(R.style.MyDialog);
            popup.setTitle(R.string.allow_rd_title);
            popup.setMessage(R.string.allow_rd_message);
            popup.setPositiveButton(R.string.ALLOW, new PopUpActivity.ClickListener() {
                @Override
                public void onClick(Context context, DialogInterface dialog, int which) {
                    // Allow only schedules the delayed start. A 200 below does not mean sharing
                    // has begun.
                    startRemoteDesktop();
                }
            });
            popup.setNegativeButton(R.string.DENY, null);

            // Create cancel dropdown notification
            AttentionAlert alertDropDownNotification = AttentionFactory.createShowServerNotificationsAlert(context);
            alertDropDownNotification.show(user_interaction_timeout);

            // Show dialog and wait for the response
            int dialogReturnCode = popup.showAndWait(context,
                    true,
                    (long) user_interaction_timeout,
                    true);

            // Remove the cancel dropdown notification
            alertDropDownNotification.remove();

            Logger2.debug(TAG, "Received Response: " + dialogReturnCode, context);

            // Determine what user chose
            // -2: timeout
            //  1: allowed
            //  anything else: denied
            switch (dialogReturnCode) {
                case -2: // timeout
                    // On timeout the dialog still on screen is discarded and the server gets 408.
                    popup.discard(context);
                    nRet = 408;
                    break;
                case 1:
                    nRet = 200;
                    break;
                default:
                    nRet = 401;
                    break;
            }
        }

        return nRet;
    }

    @Override
    public OmaTreeItem GetNode(String locURI) throws Exception {
        // For example, Width on a 1080-pixel-wide display returns "1080" typed int. Any other
        // leaf, or another depth, returns null.
        String[] l = locURI.split("/");

        if (l.length == 4) {
            if (l[3].equals(WIDTH))
                return new OmaTreeItem(locURI, "int", null, "" + myWidth);
            if (l[3].equals(LENGTH))
                return new OmaTreeItem(locURI, "int", null, "" + myLength);
        }

        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        return 0;
    }

}
