/*
 * Shows a dialog asking whether to stop a remote desktop session, using connection details passed
 * in the intent extras. onCreate gets the shared remote desktop instance with this activity's
 * handler and, for the cancel dialog type, reads IP, port, id and preferred divisions. Stop builds
 * the VNC client task from those values, then either stops the running desktop or tears sharing
 * down directly. The Stop button, the Cancel button, cancelling the dialog and back all end the
 * activity through finishActivity. A handler message with what equal to 1 also tears sharing down.
 */
package com.welrerel.omadm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.R;
import com.welrerel.omadm.omatree.nodes.ext.RemoteDesktop;
import com.welrerel.vnc.server.ClientSocketVNCTask;

public class RdDialogActivity extends Activity
{

	private static final String ID = "ID";
	private static final String IP = "IP";
	private static final String PORT = "Port";
	private static final String PREF_DIVISIONS = "PreferredDivisions";
	String myIP;
	String myID;
	int myPort;
	int myPrefDivisions;
	Context context;
	com.welrerel.libvncserver.samsung.RemoteDesktop myRemoteDesktop;
	ClientSocketVNCTask clientSocketVNCTask;
	private AlertDialog dialog;
	private static final String TAG = RdDialogActivity.class.getSimpleName();
	
	// dialog type
	public static final int SHOW_RD_START_DIALOG      = 0;
	/**
	 * Values of the "action" extra; onCreate builds a dialog only for the cancel type.
	 */
	public static final int SHOW_RD_CANCEL_DIALOG     = 1;
		
	  /**
	   * From API 21 onward the task is also removed from recents; older versions only finish.
	   */
	  public void finishActivity ()
	  {
		  if (Build.VERSION.SDK_INT >= 21) {
			  finishAndRemoveTask();
		  } else {
			  finish();
		  }
	  }
	
	@Override
    public void onBackPressed()
    {
        // Dismissing the dialog first keeps its window from outliving the activity.
        if (dialog != null)
        {
            dialog.dismiss();
        }
        finishActivity();
    }

	/**
	 * Given to the remote desktop instance in onCreate, so that instance can post its messages
	 * here.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // remote screen stopped
				Logger2.debug(TAG,"REMOTE SCREEN STOPPED!", context);
				RemoteDesktop.stopRemoteSharing(context, clientSocketVNCTask); 
				break;
			default:
				super.handleMessage(msg);
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder;

		context = this;

		final Bundle b = getIntent().getExtras();
		final int dialogType = b.getInt("action");
		// Fetched before the switch, so the handler is registered whatever the dialog type.
		myRemoteDesktop = com.welrerel.libvncserver.samsung.RemoteDesktop.getInstance(this, mHandler);

		switch (dialogType) {
		case SHOW_RD_CANCEL_DIALOG:
			myIP = b.getString("IP");
			myPort = b.getInt("Port");
			myID = b.getString("ID");
			myPrefDivisions = b.getInt(PREF_DIVISIONS);

			Logger2.debug(TAG,"myIP: " + myIP, context);
			Logger2.debug(TAG,"myPort: " + myPort, context);
			Logger2.debug(TAG,"myID: " + myID, context);
			Logger2.debug(TAG,"myPrefDivisions: " + myPrefDivisions, context);
			
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.MyDialog);
			builder = builder1;
			builder.setMessage(getString(R.string.cancel_rd_message)).setPositiveButton(
					R.string.STOP_BTN, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							int timeout;
							timeout = retrieveTimeout();
							
							// The timeout comes from an integer resource; the other arguments are
							// the extras read above.
							clientSocketVNCTask = ClientSocketVNCTask.getInstance(myRemoteDesktop, myID, myIP, myPort, 
									myPrefDivisions, timeout);

							// A running desktop is told to stop; otherwise sharing is stopped here
							// directly.
							if (myRemoteDesktop.isRunning()) {
								myRemoteDesktop.stop();
							} else {
								RemoteDesktop
										.stopRemoteSharing(context, clientSocketVNCTask);
							}
							dialog.dismiss();
							finishActivity ();
						}

						private int retrieveTimeout()
						{
							Resources res = context.getResources();
							return res.getInteger(R.integer.timeout_vnc_socket);
						}

					}).setNegativeButton(R.string.CANCEL_BTN, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					finishActivity ();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finishActivity ();
				}
			});
			dialog = builder.create();
			dialog.show();
			// -1 and -2 are the platform's match-parent and wrap-content values, so the dialog
			// spans the screen width and its height wraps the content.
			dialog.getWindow().setLayout(-1, -2);
			break;
		}

	}

}
