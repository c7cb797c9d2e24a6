package com.welrerel.libvncserver.samsung;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract through which RemoteDesktopService reports its state (1 stopped, 2 started,
 * 3 ready) to its client. Same wire rules as IRemoteDesktopService.
 */
public interface IRemoteCallback extends IInterface {
    void updateState(int state, Bundle varArgs) throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteCallback {
        private static final String DESCRIPTOR = "com.welrerel.libvncserver.samsung.IRemoteCallback";

        private static class Proxy implements IRemoteCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void updateState(int state, Bundle varArgs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(state);
                    // Presence marker before the Bundle, read back in onTransact case 1.
                    if (varArgs != null) {
                        data.writeInt(1);
                        varArgs.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(1, data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder of this process gives the object itself.
         */
        public static IRemoteCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iin = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IRemoteCallback)) {
                return new Proxy(iBinder);
            }
            return (IRemoteCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    Bundle varArgs = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    updateState(state, varArgs);
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    // INTERFACE_TRANSACTION: reply with the interface descriptor
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
