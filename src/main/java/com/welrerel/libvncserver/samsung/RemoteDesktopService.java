package com.welrerel.libvncserver.samsung;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.welrerel.libvncserver.samsung.utils.Logger;

import remoteviewing.RemoteScreen;

/**
 * Captures the screen for RemoteDesktop through the device's remote-viewing API. start() and
 * stop() report STARTED (2) and STOPPED (1) to the registered callback; while started,
 * getFrameBytes() returns one frame of getScreenInfo()'s size in RGBA_8888.
 */
public class RemoteDesktopService extends Service {
    private static final String TAG = RemoteDesktopService.class.getSimpleName();
    private volatile boolean mRunning;
    private volatile IRemoteCallback mCallback;
    private RemoteDesktopParam mParam = new RemoteDesktopParam();
    private ScreenInfo mScreenInfo;
    private int mTotalFrames;
    private long mStartTime;
    private long mLastFrameTime;
    private int mMinFPS;
    private int mMaxFPS;

    private final IRemoteDesktopService.Stub mBinder = new IRemoteDesktopService.Stub() {
        public boolean start() throws RemoteException {
            synchronized (RemoteDesktopService.this) {
                if (mRunning) {
                    return true;
                }
                // A preferred size of 0 (never sent by the server) is the screen's own size.
                mScreenInfo = new ScreenInfo(
                        mParam.mPreferredWidth > 0 ? mParam.mPreferredWidth : RemoteScreen.getWidth(),
                        mParam.mPreferredHeight > 0 ? mParam.mPreferredHeight : RemoteScreen.getHeight());
                mTotalFrames = 0;
                mMinFPS = 0;
                mMaxFPS = 0;
                mStartTime = SystemClock.elapsedRealtime();
                mLastFrameTime = 0;
                mRunning = true;
            }
            Logger.d(TAG, "started: " + mScreenInfo.mWidth + "x" + mScreenInfo.mHeight);
            updateState(RemoteDesktop.MSG_REMOTESCREEN_STARTED);
            return true;
        }

        public boolean stop() throws RemoteException {
            synchronized (RemoteDesktopService.this) {
                if (!mRunning) {
                    return false;
                }
                mRunning = false;
            }
            Logger.d(TAG, "stopped after " + mTotalFrames + " frames");
            updateState(RemoteDesktop.MSG_REMOTESCREEN_STOPPED);
            return true;
        }

        public int getState() {
            return mRunning ? RemoteDesktop.MSG_REMOTESCREEN_STARTED : RemoteDesktop.MSG_REMOTESCREEN_STOPPED;
        }

        public boolean isRunning() {
            return mRunning;
        }

        public void setCallback(IRemoteCallback callback) {
            mCallback = callback;
        }

        public void cancelCallback(IRemoteCallback callback) {
            if (mCallback != null && callback != null && mCallback.asBinder() == callback.asBinder()) {
                mCallback = null;
            }
        }

        public void setScreenInfo(ScreenInfo screenInfo) {
            synchronized (RemoteDesktopService.this) {
                mParam.mPreferredWidth = screenInfo.mWidth;
                mParam.mPreferredHeight = screenInfo.mHeight;
            }
        }

        public ScreenInfo getScreenInfo() {
            synchronized (RemoteDesktopService.this) {
                if (mRunning) {
                    return mScreenInfo;
                }
                return new ScreenInfo(mParam.mPreferredWidth > 0 ? mParam.mPreferredWidth : RemoteScreen.getWidth(),
                        mParam.mPreferredHeight > 0 ? mParam.mPreferredHeight : RemoteScreen.getHeight());
            }
        }

        public void setParam(RemoteDesktopParam param) {
            synchronized (RemoteDesktopService.this) {
                if (param != null) {
                    mParam = param;
                }
            }
        }

        public RemoteDesktopParam getParam() {
            return mParam;
        }

        public byte[] getFrameBytes() {
            synchronized (RemoteDesktopService.this) {
                if (!mRunning) {
                    return null;
                }
                byte[] frame = RemoteScreen.capture(mScreenInfo.mWidth, mScreenInfo.mHeight);
                long now = SystemClock.elapsedRealtime();
                if (mLastFrameTime > 0 && now > mLastFrameTime) {
                    int fps = (int) (1000 / (now - mLastFrameTime));
                    mMinFPS = mMinFPS == 0 ? fps : Math.min(mMinFPS, fps);
                    mMaxFPS = Math.max(mMaxFPS, fps);
                }
                mLastFrameTime = now;
                mTotalFrames++;
                return frame;
            }
        }

        public int getTotalFrames() {
            return mTotalFrames;
        }

        public int getCapturedFPS() {
            long elapsed = SystemClock.elapsedRealtime() - mStartTime;
            return elapsed > 0 ? (int) (mTotalFrames * 1000L / elapsed) : 0;
        }

        public int getMinFPS() {
            return mMinFPS;
        }

        public int getMaxFPS() {
            return mMaxFPS;
        }
    };

    private void updateState(int state) {
        IRemoteCallback callback = mCallback;
        if (callback != null) {
            try {
                callback.updateState(state, null);
            } catch (RemoteException e) {
                Logger.e(TAG, "callback gone: " + e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        try {
            mBinder.stop();
        } catch (RemoteException e) {
        }
        super.onDestroy();
    }
}
