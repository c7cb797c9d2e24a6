/*
 * Defines a Binder IPC contract for seven remote operations and the plumbing that carries them
 * between processes. A service subclasses Stub and implements the methods, while a client passes
 * the IBinder it holds to Stub.asInterface, which returns the local object in the same process and
 * a Proxy otherwise. Each Proxy method writes the interface token and arguments into a Parcel and
 * sends them under a fixed transaction code. onTransact on the service side reads them back in the
 * same order, calls the implementation and writes any result. When the remote side reports a code
 * as unhandled, proxies fall back to a process-wide default implementation set once through
 * setDefaultImpl.
 */
package com.welrerel.omadm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call through a Proxy can fail in the Binder
 * transport.
 */
public interface IDPCBinderServiceProfile extends IInterface {

    void deleteProfile() throws RemoteException;

    String getProfileApps() throws RemoteException;

    void lockNow() throws RemoteException;

    int lockWithCode(String code, String extra, boolean flag) throws RemoteException;

    boolean wipeCalendar() throws RemoteException;

    boolean wipeContacts() throws RemoteException;

    boolean wipeMMCDocuments() throws RemoteException;

    /**
     * No-op implementation: every method does nothing and returns null, 0 or false, and asBinder
     * returns null, so it has no Binder of its own.
     */
    class Default implements IDPCBinderServiceProfile {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void deleteProfile() throws RemoteException {

        }

        @Override
        public String getProfileApps() throws RemoteException {
            return null;
        }

        @Override
        public void lockNow() throws RemoteException {

        }

        @Override
        public int lockWithCode(String code, String extra, boolean flag) throws RemoteException {
            return 0;
        }

        @Override
        public boolean wipeCalendar() throws RemoteException {
            return false;
        }

        @Override
        public boolean wipeContacts() throws RemoteException {
            return false;
        }

        @Override
        public boolean wipeMMCDocuments() throws RemoteException {
            return false;
        }
    }

    abstract class Stub extends Binder implements IDPCBinderServiceProfile {

        /**
         * Each proxy call writes this token first and onTransact checks it with enforceInterface,
         * so both ends must use this exact string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.welrerel.omadm.IDPCBinderServiceProfile";
        /**
         * These codes, not declaration order, identify each call on the wire (wipeContacts is +4
         * and wipeCalendar is +5), and a proxy and a service in different processes must agree on
         * every number.
         */
        static final int TRANSACTION_deleteProfile = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getProfileApps = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_lockNow = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_lockWithCode = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_wipeContacts = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_wipeCalendar = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_wipeMMCDocuments = (IBinder.FIRST_CALL_TRANSACTION + 6);

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, so
            // asInterface hands it directly to same-process callers instead of wrapping it in a
            // Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDPCBinderServiceProfile asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }

            // In the service's own process queryLocalInterface yields the Stub itself and calls
            // become plain method calls; across processes it yields null and a Proxy marshals each
            // call.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDPCBinderServiceProfile))) {
                return ((IDPCBinderServiceProfile) iin);
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_deleteProfile: {
                    // The proxy sends deleteProfile and lockNow one-way with no reply Parcel, so
                    // nothing is written back and the caller gets neither a result nor an
                    // exception.
                    data.enforceInterface(DESCRIPTOR);
                    ((IDPCBinderServiceProfile) this).deleteProfile();
                    return true;
                }
                case TRANSACTION_getProfileApps: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = ((IDPCBinderServiceProfile) this).getProfileApps();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_lockNow: {
                    data.enforceInterface(DESCRIPTOR);
                    ((IDPCBinderServiceProfile) this).lockNow();
                    return true;
                }
                case TRANSACTION_lockWithCode: {
                    // Arguments are read in the order the proxy wrote them: code, then extra, then
                    // the flag as an int where any nonzero value means true. Reordering either
                    // side corrupts the call.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    int _result = ((IDPCBinderServiceProfile) this).lockWithCode(_arg0, _arg1, _arg2);
                    // writeNoException writes the status header that Proxy.readException consumes
                    // before it reads the value.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_wipeContacts: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = ((IDPCBinderServiceProfile) this).wipeContacts();
                    reply.writeNoException();
                    // Booleans travel as 1 or 0, and the proxy maps any nonzero int back to true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_wipeCalendar: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = ((IDPCBinderServiceProfile) this).wipeCalendar();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_wipeMMCDocuments: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = ((IDPCBinderServiceProfile) this).wipeMMCDocuments();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            // Codes not matched above go to Binder's own handling, which reports them as unhandled
            // so the proxy's transact returns false.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Only the first non-null implementation is kept; later calls, or a null argument, leave
         * the stored one in place and return false. The value lives in a static field shared by
         * every Proxy.
         */
        public static boolean setDefaultImpl(IDPCBinderServiceProfile impl) {
            if ((Proxy.sDefaultImpl == null) && (impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDPCBinderServiceProfile getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IDPCBinderServiceProfile {

            /**
             * Fallback used by each proxy method when mRemote.transact returns false.
             */
            public static IDPCBinderServiceProfile sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder e) {
                mRemote = e;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void deleteProfile() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY does not wait for the service, so there is no reply to read;
                    // only a false status sends the call to the default implementation.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_deleteProfile, _data, null, FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().deleteProfile();
                        return;
                    }
                } finally {
                    // Parcels come from a pool, and recycling them in finally returns them even
                    // when transact throws.
                    _data.recycle();
                }
            }

            @Override
            public String getProfileApps() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_getProfileApps, _data, _reply, 0);
                    // Falls back to the default implementation only when transact reports the code
                    // as unhandled and a default has been set.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getProfileApps();
                    }
                    // readException rethrows an exception that the service recorded in the reply,
                    // before the result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void lockNow() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_lockNow, _data, null, FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().lockNow();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public int lockWithCode(String code, String extra, boolean flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the same order that onTransact reads them, with the boolean sent
                    // as 1 or 0.
                    _data.writeString(code);
                    _data.writeString(extra);
                    _data.writeInt(((flag) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_lockWithCode, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().lockWithCode(code, extra, flag);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean wipeCalendar() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_wipeCalendar, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().wipeCalendar();
                    }
                    _reply.readException();
                    // Any nonzero int becomes true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean wipeContacts() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_wipeContacts, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().wipeContacts();
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean wipeMMCDocuments() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_wipeMMCDocuments, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().wipeMMCDocuments();
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

    }
}
