package com.renletro.cashdrawer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Single-call binder contract; caller and service match on the descriptor string, not on the Java
 * package.
 */
public interface CashDrawerProvider extends IInterface {

    int getStatus() throws RemoteException;

    public static abstract class Stub extends Binder implements CashDrawerProvider {

        private static class Proxy implements CashDrawerProvider {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
                    // Code 1 must match the onTransact case. Flags 0 blocks until the reply
                    // arrives.
                    this.remote.transact(1, parcel, parcel2, 0);
                    // Rethrows any exception the service wrote, before the int is read.
                    parcel2.readException();
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }

        public static CashDrawerProvider asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
            // A same-process binder returns the local object directly; any other binder gets a
            // Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof CashDrawerProvider)) ? new Proxy(iBinder) : (CashDrawerProvider) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
                    int status = getStatus();
                    parcel2.writeNoException();
                    parcel2.writeInt(status);
                    return true;
                // IBinder.INTERFACE_TRANSACTION. The reply holds only the descriptor, with no
                // exception header.
                case 1598968902:
                    parcel2.writeString("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }
    }

}
