/*
 * Defines a binder contract for a screen-capture service and carries both ends of it. Callers hold
 * an IRemoteDesktopService that is either the service object itself or a Proxy, which packs each
 * call into a Parcel. The service side extends Stub, whose onTransact unpacks the Parcel and calls
 * the matching abstract method. Each method is matched across the boundary by an integer
 * transaction code, and every request starts with the DESCRIPTOR token. Replies begin with an
 * exception header and then the result: booleans travel as 1 or 0, and parcelable objects as a
 * presence int followed by their fields.
 */
package com.welrerel.libvncserver.samsung;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException because a Proxy call crosses a process boundary;
 * RemoteDesktop catches these and falls back to 0, false or null.
 */
public interface IRemoteDesktopService extends IInterface {
    void cancelCallback(IRemoteCallback callback) throws RemoteException;

    int getCapturedFPS() throws RemoteException;

    /**
     * Through the Proxy the array is copied out of the reply Parcel, so the caller gets its own
     * array rather than the service's.
     */
    byte[] getFrameBytes() throws RemoteException;

    int getMaxFPS() throws RemoteException;

    int getMinFPS() throws RemoteException;

    RemoteDesktopParam getParam() throws RemoteException;

    ScreenInfo getScreenInfo() throws RemoteException;

    int getState() throws RemoteException;

    int getTotalFrames() throws RemoteException;

    boolean isRunning() throws RemoteException;

    /**
     * RemoteDesktop passes the same RemoteCallback object to setCallback on connection and to
     * cancelCallback on unbind.
     */
    void setCallback(IRemoteCallback callback) throws RemoteException;

    void setParam(RemoteDesktopParam remoteDesktopParam) throws RemoteException;

    void setScreenInfo(ScreenInfo screenInfo) throws RemoteException;

    boolean start() throws RemoteException;

    boolean stop() throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteDesktopService {
        /**
         * Written at the head of each request and checked by enforceInterface in onTransact; Proxy
         * and Stub must agree on it exactly or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.welrerel.libvncserver.samsung.IRemoteDesktopService";
        /**
         * One code per method; Proxy passes the same numbers as literals to transact, so
         * renumbering a method means changing the constant, the literal in Proxy and the case in
         * onTransact together.
         */
        static final int TRANSACTION_cancelCallback = 6;
        static final int TRANSACTION_getCapturedFPS = 13;
        static final int TRANSACTION_getFrameBytes = 11;
        static final int TRANSACTION_getMaxFPS = 15;
        static final int TRANSACTION_getMinFPS = 14;
        static final int TRANSACTION_getParam = 10;
        static final int TRANSACTION_getScreenInfo = 8;
        static final int TRANSACTION_getState = 3;
        static final int TRANSACTION_getTotalFrames = 12;
        static final int TRANSACTION_isRunning = 4;
        static final int TRANSACTION_setCallback = 5;
        static final int TRANSACTION_setParam = 9;
        static final int TRANSACTION_setScreenInfo = 7;
        static final int TRANSACTION_start = 1;
        static final int TRANSACTION_stop = 2;

        /**
         * Client-side implementation used when the binder lives in another process: each method
         * writes the token and arguments to a fresh data Parcel, makes a blocking transact,
         * rethrows any remote exception, then reads the result.
         */
        private static class Proxy implements IRemoteDesktopService {
            private IBinder mRemote;

            /**
             * Keeps the remote binder; asBinder hands it back so the Proxy itself can be written
             * into another Parcel.
             */
            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void cancelCallback(IRemoteCallback remoteCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback is sent as a null binder, so the service side receives no
                    // binder to convert.
                    data.writeStrongBinder(remoteCallback != null ? remoteCallback.asBinder() : null);
                    // 6 must equal TRANSACTION_cancelCallback; flags 0 makes the call synchronous,
                    // so _reply is filled by the time transact returns.
                    this.mRemote.transact(6, data, _reply, 0);
                    // Rethrows an exception the service recorded in its reply, so a failure on the
                    // far side surfaces here instead of as an empty result.
                    _reply.readException();
                } finally {
                    // Both Parcels come from a pool and are returned in finally, even when
                    // transact or readException throws; any result has already been read out
                    // before this runs.
                    _reply.recycle();
                    data.recycle();
                }
            }

            public int getCapturedFPS() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(13, data, _reply, 0);
                    _reply.readException();
                    // After the exception header the reply holds a single int, written by case 13
                    // of onTransact.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public byte[] getFrameBytes() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(11, data, _reply, 0);
                    _reply.readException();
                    // Reads the length-prefixed array written by writeByteArray in case 11 of
                    // onTransact.
                    byte[] _result = _reply.createByteArray();
                    return _result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public int getMaxFPS() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(15, data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public int getMinFPS() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(14, data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public RemoteDesktopParam getParam() throws RemoteException {
                RemoteDesktopParam remoteDesktopParam;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(10, data, _reply, 0);
                    _reply.readException();
                    // The service writes 1 before a non-null RemoteDesktopParam and 0 for null, so
                    // a 0 here gives null without reading any further.
                    if (_reply.readInt() != 0) {
                        remoteDesktopParam = (RemoteDesktopParam) RemoteDesktopParam.CREATOR.createFromParcel(_reply);
                    } else {
                        remoteDesktopParam = null;
                    }
                    RemoteDesktopParam remoteDesktopParam2 = remoteDesktopParam;
                    return remoteDesktopParam2;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public ScreenInfo getScreenInfo() throws RemoteException {
                ScreenInfo screenInfo;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(8, data, _reply, 0);
                    _reply.readException();
                    // Same presence flag as getParam: 1 means a ScreenInfo follows and is rebuilt
                    // through its CREATOR, 0 means null.
                    if (_reply.readInt() != 0) {
                        screenInfo = (ScreenInfo) ScreenInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        screenInfo = null;
                    }
                    ScreenInfo screenInfo2 = screenInfo;
                    return screenInfo2;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(3, data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public int getTotalFrames() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(12, data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public boolean isRunning() throws RemoteException {
                boolean z = true;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(4, data, _reply, 0);
                    _reply.readException();
                    // The service writes true as 1 and false as 0; z starts true and only 0 clears
                    // it, so any nonzero value reads as true.
                    if (_reply.readInt() == 0) {
                        z = false;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public void setCallback(IRemoteCallback remoteCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(remoteCallback != null ? remoteCallback.asBinder() : null);
                    this.mRemote.transact(5, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public void setParam(RemoteDesktopParam remoteDesktopParam) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A presence int precedes the object so the service can tell a null argument
                    // apart; flags 0 marks it as an argument rather than a return value.
                    if (remoteDesktopParam != null) {
                        data.writeInt(1);
                        remoteDesktopParam.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(9, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public void setScreenInfo(ScreenInfo screenInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (screenInfo != null) {
                        data.writeInt(1);
                        screenInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(7, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public boolean start() throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(1, data, _reply, 0);
                    _reply.readException();
                    // The result arrives as an int and any nonzero value counts as success; stop
                    // below decodes its reply the same way.
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public boolean stop() throws RemoteException {
                boolean z = false;
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(2, data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface returns it, letting
         * same-process callers of asInterface skip the Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder from a service connection into the interface: null stays null, a local
         * object implementing the interface is returned directly and called without parceling, and
         * anything else is wrapped in a new Proxy.
         */
        public static IRemoteDesktopService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iin = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IRemoteDesktopService)) {
                return new Proxy(iBinder);
            }
            return (IRemoteDesktopService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Service-side dispatcher: for each known code it checks the token, reads arguments in the
         * order Proxy wrote them, calls the method, then writes the exception header and the
         * result; returning true marks the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            ScreenInfo info = null;
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException when the request's token does not
                    // match DESCRIPTOR, so start is never reached on a mismatched request.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = start();
                    reply.writeNoException();
                    // true goes out as 1 and false as 0, the encoding Proxy.start decodes.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result2 = stop();
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    int _result3 = getState();
                    reply.writeNoException();
                    reply.writeInt(_result3);
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result4 = isRunning();
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    // Converts the binder written by Proxy.setCallback back into an
                    // IRemoteCallback through that interface's own Stub.asInterface.
                    setCallback(com.welrerel.libvncserver.samsung.IRemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    cancelCallback(com.welrerel.libvncserver.samsung.IRemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 7:
                    ScreenInfo screenInfo;
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the presence flag written by Proxy.setScreenInfo; with 0 no ScreenInfo
                    // bytes follow and setScreenInfo receives null.
                    if (data.readInt() != 0) {
                        screenInfo = (ScreenInfo) ScreenInfo.CREATOR.createFromParcel(data);
                    } else {
                        screenInfo = info;
                    }
                    setScreenInfo(screenInfo);
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    ScreenInfo _result5 = getScreenInfo();
                    reply.writeNoException();
                    if (_result5 != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object
                        // as a return value rather than an argument.
                        _result5.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 9:
                    RemoteDesktopParam remoteDesktopParam;
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        remoteDesktopParam = (RemoteDesktopParam) RemoteDesktopParam.CREATOR.createFromParcel(data);
                    } else {
                        remoteDesktopParam = null;
                    }
                    setParam(remoteDesktopParam);
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface(DESCRIPTOR);
                    RemoteDesktopParam _result6 = getParam();
                    reply.writeNoException();
                    if (_result6 != null) {
                        reply.writeInt(1);
                        _result6.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result7 = getFrameBytes();
                    reply.writeNoException();
                    // The array goes out length-prefixed, and Proxy.getFrameBytes reads it back
                    // with createByteArray.
                    reply.writeByteArray(_result7);
                    return true;
                case 12:
                    data.enforceInterface(DESCRIPTOR);
                    int _result8 = getTotalFrames();
                    reply.writeNoException();
                    reply.writeInt(_result8);
                    return true;
                case 13:
                    data.enforceInterface(DESCRIPTOR);
                    int _result9 = getCapturedFPS();
                    reply.writeNoException();
                    reply.writeInt(_result9);
                    return true;
                case 14:
                    data.enforceInterface(DESCRIPTOR);
                    int _result10 = getMinFPS();
                    reply.writeNoException();
                    reply.writeInt(_result10);
                    return true;
                case 15:
                    data.enforceInterface(DESCRIPTOR);
                    int _result11 = getMaxFPS();
                    reply.writeNoException();
                    reply.writeInt(_result11);
                    return true;
                case 1598968902:
                    // INTERFACE_TRANSACTION: reply with the interface descriptor
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Unknown codes go to Binder.onTransact, which handles the platform's own
                // transactions and returns false for the rest.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
