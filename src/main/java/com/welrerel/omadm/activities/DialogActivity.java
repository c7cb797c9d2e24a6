package com.welrerel.omadm.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.attention.Attention;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.util.AttentionFactory;

/**
 * Shows the "Title" and "Message" extras in a dialog over the lock screen, optionally with an
 * alert sound, and finishes when the dialog is confirmed or cancelled.
 */
public class DialogActivity extends Activity {
    private static final String TAG = DialogActivity.class.getSimpleName();
    private Attention mAttention;
    private boolean mAlerting;
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras, otherwise getBoolean throws NullPointerException. A
        // missing "Sound" reads as false.
        Bundle extras = getIntent().getExtras();
        final Boolean sound = extras.getBoolean("Sound");
        final String message = extras.getString("Message");
        final String title = extras.getString("Title");
        Logger2.logErrorToFile(TAG, "Show Message: " + message + " |  with Sound: " + sound, DialogActivity.this);

        // Set before the content view, so the screen turns on and the dialog shows over the
        // keyguard.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_activity_layout);
        final Attention attention = AttentionFactory.createDialogAlert(DialogActivity.this);
        mAttention = attention;
        if (sound) {
            AudioManager am = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The ringer is switched to normal only on API 23+ with notification policy access,
            // since setRingerMode can throw SecurityException without that access.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager.isNotificationPolicyAccessGranted()) {
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
            // The alert is stopped in both the OK and cancel handlers, and in onDestroy otherwise,
            // so no exit leaves it running.
            attention.startAlert();
            mAlerting = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialog)
                .setMessage(message).setTitle(title)
                .setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sound)    attention.stopAlert();
                        mAlerting = false;
                        DialogActivity.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (sound)    attention.stopAlert();
                        mAlerting = false;
                        DialogActivity.this.finish();
                    }
                });

        //Creating dialog box
        Dialog dialog = builder.create();
        mDialog = dialog;
        dialog.show();
        // Applied after show(), because the dialog window exists only then. The dialog spans the
        // full width, with its height wrapping the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) mDialog.dismiss();
        if (mAlerting) {
            mAlerting = false;
            mAttention.stopAlert();
        }
        super.onDestroy();
    }

}
