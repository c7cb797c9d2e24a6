/*
 * Gives the app one shared client for the remote desktop service: it starts and binds
 * RemoteDesktopService, keeps the interface once the connection arrives, and forwards the capture
 * calls to it. Binding is asynchronous, so until onServiceConnected runs, each call finds no
 * service, asks to bind again, and returns a default of 0, false or null. A RemoteException is
 * printed and gets the same default. On connection it registers its RemoteCallback with the
 * service and posts MSG_REMOTESCREEN_READY to the Handler, signalling that calls can now reach the
 * service.
 */
package com.welrerel.libvncserver.samsung;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

public class RemoteDesktop implements ServiceConnection {
    public static final int MSG_REMOTESCREEN_READY = 3;
    public static final int MSG_REMOTESCREEN_STARTED = 2;
    public static final int MSG_REMOTESCREEN_STOPPED = 1;
    public static final int PF_RGBA_8888 = 3;
    private static RemoteDesktop gRemoteDesktop = null;
    private static final Object mSync = new Object();
    private final RemoteCallback mCallback;
    private Context mContext;
    private boolean mBound;
    private final Handler mHandler;
    private IRemoteDesktopService mService;
    private final Intent mServiceIntent;

    /**
     * Holds the application context so the singleton does not keep an Activity alive; startService
     * before binding keeps the service running after this client unbinds.
     */
    private RemoteDesktop(Context context, Handler handler) {
        this.mContext = context.getApplicationContext();
        this.mHandler = handler;
        this.mCallback = new RemoteCallback(this.mHandler);
        this.mBound = false;
        this.mServiceIntent = new Intent(this.mContext, RemoteDesktopService.class);
        this.mContext.startService(this.mServiceIntent);
        bindService();
    }

    /**
     * Synchronized with unbindService so mBound is checked and set together; when binding fails
     * bindService returns false, which leaves mBound false so a later call retries. Flag 1 is
     * Context.BIND_AUTO_CREATE.
     */
    private synchronized void bindService() {
        if (!this.mBound) {
            this.mBound = this.mContext.bindService(this.mServiceIntent, this, 1);
        }
    }

    private void cancelCallback(IRemoteCallback callback) {
        if (getService() != null) {
            try {
                this.mService.cancelCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Later calls ignore context, rebind if onDestroy or a disconnect cleared mBound, and point
     * the shared callback at the new handler; mHandler keeps the first handler.
     */
    public static RemoteDesktop getInstance(Context context, Handler handler) {
        synchronized (mSync) {
            if (gRemoteDesktop == null) {
                gRemoteDesktop = new RemoteDesktop(context, handler);
            } else {
                gRemoteDesktop.bindService();
                gRemoteDesktop.mCallback.setHandler(handler);
            }
        }
        return gRemoteDesktop;
    }

    /**
     * Returns null until onServiceConnected has run, because the bind request made here completes
     * asynchronously and only helps a later call.
     */
    private IRemoteDesktopService getService() {
        if (this.mService == null) {
            bindService();
        }
        return this.mService;
    }

    private void setCallback(IRemoteCallback callback) {
        if (getService() != null) {
            try {
                this.mService.setCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void unbindService() {
        if (this.mBound) {
            cancelCallback(this.mCallback);
            this.mContext.unbindService(this);
            this.mBound = false;
        }
    }

    public int getCapturedFPS() {
        if (getService() != null) {
            try {
                return this.mService.getCapturedFPS();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // 0 is returned both when no service is connected yet and when the call fails, so callers
        // cannot tell either case apart from a real 0.
        return 0;
    }

    public byte[] getFrameBytes() {
        // Reads the service once into a local, so the null check and the call use the same
        // reference.
        IRemoteDesktopService service = getService();
        if (service != null) {
            try {
                return service.getFrameBytes();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getMaxFPS() {
        if (getService() != null) {
            try {
                return this.mService.getMaxFPS();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getMinFPS() {
        if (getService() != null) {
            try {
                return this.mService.getMinFPS();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public RemoteDesktopParam getParam() {
        if (getService() != null) {
            try {
                return this.mService.getParam();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public ScreenInfo getScreenInfo() {
        if (getService() != null) {
            try {
                return this.mService.getScreenInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getState() {
        if (getService() != null) {
            try {
                return this.mService.getState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getTotalFrames() {
        if (getService() != null) {
            try {
                return this.mService.getTotalFrames();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public boolean isRunning() {
        IRemoteDesktopService service = getService();
        if (service != null) {
            try {
                return service.isRunning();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * unbindService first cancels the callback at the service, then RemoteCallback.onDestroy drops
     * its Handler, so any update arriving afterwards is discarded.
     */
    public void onDestroy() {
        unbindService();
        this.mCallback.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The callback is registered before the ready message is posted, so a handler reacting to
        // MSG_REMOTESCREEN_READY already sees getService return non-null.
        this.mService = IRemoteDesktopService.Stub.asInterface(service);
        setCallback(this.mCallback);
        try {
            this.mCallback.updateState(3, null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing mBound lets the next getService or getInstance call bind again.
        this.mService = null;
        this.mBound = false;
    }

    public void setParam(RemoteDesktopParam param) {
        if (getService() != null) {
            try {
                this.mService.setParam(param);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setScreenInfo(ScreenInfo screenInfo) {
        if (getService() != null) {
            try {
                this.mService.setScreenInfo(screenInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean start() {
        if (getService() != null) {
            try {
                return this.mService.start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean stop() {
        IRemoteDesktopService service = getService();
        if (service != null) {
            try {
                return service.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
