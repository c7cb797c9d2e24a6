/*
 * Wraps PopUpActivity.PopUpConfig so callers can chain setters for title, message, icon and up to
 * three buttons, then show the popup through show or showAndWait, whose int result is passed back
 * unchanged. The instance registers itself as the config's destroy listener. When PopUpActivity
 * calls onDestroy, the stored type decides whether the dialog is dismissed, left as is, or reduced
 * to one neutral button with alternate text. setType and setAlternateButton only store fields read
 * in onDestroy, so they may be called in any order before that callback. discard asks the config
 * to broadcast a dismissal.
 */
package com.welrerel.omadm.activities.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.quavarel.device.activities.PopUpActivity;
import com.android.quavarel.util.Logger2;

/**
 * This is an extra dialog builder class following the GOF builder pattern. It
 * wraps the builder of PopUpActivity.
 * <p>
 * This class is used for showing popup dialogs within this application.
 */
public class DialogBuilder implements PopUpActivity.DismissListener {

    private static final long serialVersionUID = -3474203331347893300L;
    public static final int TYPE_DISMISS_ON_EXIT = 0;
    public static final int TYPE_KEEP_ON_EXIT = 1;
    public static final int TYPE_SWITCH_TO_CLOSE = 2;
    private PopUpActivity.PopUpConfig builder;
    /**
     * Defaults to 0, TYPE_DISMISS_ON_EXIT, so a builder whose setType is never called dismisses
     * the dialog in onDestroy.
     */
    private int type;
    private String alternate_btn_text;
    /**
     * -1 means no resource id was set, and onDestroy then uses alternate_btn_text instead, even if
     * it is still null.
     */
    private int alternate_btn_id = -1;

    /**
     * Constructs the DialogBuilder object.
     */
    public DialogBuilder() {
        // -1 is passed as the activity id when the caller supplies none.
        this(-1);
    }

    public DialogBuilder(int activity_id) {
        builder = new PopUpActivity.PopUpConfig(activity_id);
        // This registration is what routes the popup's destroy event into onDestroy below.
        builder.setDestroyListener(this);
    }

    public void discard(Context context) {
        builder.sendDismissBroadcast(context);
    }

    @Override
    public void onDestroy(Context context, DialogInterface dialog) {
        Logger2.LogPrinter.l("TYPE: " + type);
        switch (type) {
            case TYPE_DISMISS_ON_EXIT:
                dialog.dismiss();
                break;
            case TYPE_KEEP_ON_EXIT:
            // Any type value other than the three constants falls through here and leaves the
            // dialog untouched.
            default:
                break;
            case TYPE_SWITCH_TO_CLOSE:
                // The cast and the three button lookups are used without checks, so this case
                // requires an AlertDialog that has positive, neutral and negative buttons.
                AlertDialog d = (AlertDialog) dialog;
                Button b1 = d.getButton(AlertDialog.BUTTON_POSITIVE);
                Button b2 = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                Button b3 = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                b1.setVisibility(View.GONE);
                b2.setVisibility(View.VISIBLE);
                b3.setVisibility(View.GONE);
                // Clears the neutral button's registered label and click listener on the dialog;
                // the label shown on the button view is set separately below.
                d.setButton(AlertDialog.BUTTON_NEUTRAL, "",
                        (DialogInterface.OnClickListener) null);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b2.getLayoutParams();
                // Margins of 100 pixels on each side narrow the one remaining button; the params
                // are edited in place, and the cast requires the button's parent to use
                // LinearLayout params.
                lp.leftMargin = 100;
                lp.rightMargin = 100;
                // A set resource id wins over text, so if both setAlternateButton overloads were
                // called the id is used.
                if (alternate_btn_id != -1)
                    b2.setText(alternate_btn_id);
                else
                    b2.setText(alternate_btn_text);
                break;
        }
    }

    public DialogBuilder setAlternateButton(int alt_id) {
        this.alternate_btn_id = alt_id;
        return this;
    }

    public DialogBuilder setAlternateButton(String alt_text) {
        this.alternate_btn_text = alt_text;
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DialogBuilder setIcon(int iconId) {
        builder.setIconId(iconId);
        return this;
    }

    public DialogBuilder setMessage(int messageId) {
        builder.setMessageId(messageId);
        return this;
    }

    public DialogBuilder setMessage(String text) {
        builder.setMessage(text);
        return this;
    }

    public DialogBuilder setNegativeButton(int textId,
                                           PopUpActivity.ClickListener l) {
        builder.setNegativeButton(textId, l);
        return this;
    }

    public DialogBuilder setNegativeButton(String text,
                                           PopUpActivity.ClickListener l) {
        builder.setNegativeButton(text, l);
        return this;
    }

    public DialogBuilder setNeutralButton(int textId,
                                          PopUpActivity.ClickListener l) {
        builder.setNeutralButton(textId, l);
        return this;
    }

    public DialogBuilder setNeutralButton(String text,
                                          PopUpActivity.ClickListener l) {
        builder.setNeutralButton(text, l);
        return this;
    }

    public DialogBuilder setPositiveButton(int textId,
                                           PopUpActivity.ClickListener l) {
        builder.setPositiveButton(textId, l);
        return this;
    }

    public DialogBuilder setPositiveButton(String text,
                                           PopUpActivity.ClickListener l) {
        builder.setPositiveButton(text, l);
        return this;
    }

    public DialogBuilder setTitle(int titleId) {
        builder.setTitleId(titleId);
        return this;
    }

    public DialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public DialogBuilder setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * The meaning of the returned int is defined by PopUpConfig.show and is not interpreted here.
     */
    public int show(Context context, boolean blocking) {
        return builder.show(context, blocking);
    }

    public int showAndWait(Context context, boolean vibrate) {
        return builder.showAndWait(context, vibrate);
    }

    public int showAndWait(Context context, boolean vibrate, long timeout,
                           boolean autonegatives) {
        return builder.showAndWait(context, vibrate, timeout, autonegatives);
    }

}
