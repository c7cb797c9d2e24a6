/*
 * Receives state updates from the service over binder and forwards each one as a Message to the
 * current Handler, dropping it when no Handler is set.
 */
package com.welrerel.libvncserver.samsung;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

public class RemoteCallback extends IRemoteCallback.Stub {
    private Handler mHandler;

    public RemoteCallback(Handler handler) {
        this.mHandler = handler;
    }

    public void onDestroy() {
        this.mHandler = null;
    }

    /**
     * Clears pending messages 1 to 3, the MSG_REMOTESCREEN codes in RemoteDesktop, from the old
     * Handler before switching.
     */
    public void setHandler(Handler handler) {
        if (this.mHandler != null) {
            this.mHandler.removeMessages(1);
            this.mHandler.removeMessages(2);
            this.mHandler.removeMessages(3);
        }
        this.mHandler = handler;
    }

    public void updateState(int state, Bundle varArgs) throws RemoteException {
        Handler handler = this.mHandler;
        if (handler != null) {
            if (varArgs != null) {
                // state becomes Message.what, and the Bundle travels along as the message data.
                Message msg = Message.obtain(null, state);
                msg.setData(varArgs);
                handler.sendMessage(msg);
                return;
            }
            handler.sendEmptyMessage(state);
        }
    }
}
