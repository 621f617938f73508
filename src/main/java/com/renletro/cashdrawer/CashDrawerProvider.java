/*
 * Defines a Binder IPC contract with a single call that returns an int status. A client turns an
 * IBinder into this interface through Stub.asInterface, which returns the object itself when it
 * lives in the same process and otherwise wraps it in a Proxy. The Proxy writes the descriptor
 * into a Parcel and sends transaction code 1. On the serving side, Stub.onTransact checks that
 * descriptor, calls the concrete getStatus, and writes a no-exception marker followed by the int.
 * Both sides must agree on the descriptor string and the code.
 */
package com.renletro.cashdrawer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CashDrawerProvider extends IInterface {

    int getStatus() throws RemoteException;

    public static abstract class Stub extends Binder implements CashDrawerProvider {

        private static class Proxy implements CashDrawerProvider {
            /**
             * The binder that every call is sent through; asBinder also returns it.
             */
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
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // This token is what data.enforceInterface in onTransact checks, so the two
                    // strings must stay identical.
                    _data.writeInterfaceToken("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the server wrote with writeNoException's counterpart
                    // before the result int is read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static CashDrawerProvider asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
            // Only a same-process object that already implements the interface is returned
            // directly; any other binder gets a Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof CashDrawerProvider)) ? new Proxy(iBinder) : (CashDrawerProvider) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
                    int status = getStatus();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                // Answers the framework's descriptor query with the same string the proxy sends as
                // its token.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
                    return true;
                default:
                    // Codes other than 1 and the descriptor query fall through to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

}
