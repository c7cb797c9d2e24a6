// Stand-in for the Play Store's package update service interface (an AIDL interface that no
// registry serves): the members PlayServicesPackageUpdater calls, the client side of the binder.
package play.store.update.service.api;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PackageUpdateService extends IInterface {

    Bundle requestUpdate(String packageName, Bundle options) throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "play.store.update.service.api.PackageUpdateService";
        static final int TRANSACTION_REQUEST_UPDATE = IBinder.FIRST_CALL_TRANSACTION;

        public static PackageUpdateService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof PackageUpdateService ? (PackageUpdateService) local : new Proxy(binder);
        }

        private static class Proxy implements PackageUpdateService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle requestUpdate(String packageName, Bundle options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeBundle(options);
                    remote.transact(TRANSACTION_REQUEST_UPDATE, data, reply, 0);
                    reply.readException();
                    return reply.readBundle(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
