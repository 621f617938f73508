/*
 * Defines the top-level EMV service binder and its Stub/Proxy pair, following the standard AIDL
 * layout. A client wraps the service's IBinder with Stub.asInterface and calls one of three
 * getters, each of which returns another IBinder. The Proxy writes the interface token, sends a
 * numbered transaction, and reads back an exception header and a strong binder. The Stub's
 * onTransact reads and writes in that same order, so the transaction numbers and the descriptor
 * string must stay identical on both sides.
 */
package com.dralero.dev.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEmvServer extends IInterface {
    IBinder getICCardFinancialAppCmd() throws RemoteException;
    IBinder getICCardFinancialKernelCmd() throws RemoteException;
    IBinder getICCardLoadToKernelRequstCmd() throws RemoteException;

    public static abstract class Stub extends Binder implements IEmvServer {

        /**
         * Must equal the token the other side checks; changing it on one side only makes
         * enforceInterface reject every call.
         */
        private static final String DESCRIPTOR = "com.dralero.dev.emv.IEmvServer";
        /**
         * Codes 1 to 3 are matched by number between Proxy and onTransact, so reusing or swapping
         * one routes calls to the wrong getter.
         */
        static final int TRANSACTION_getICCardFinancialAppCmd = 1;
        static final int TRANSACTION_getICCardFinancialKernelCmd = 2;
        static final int TRANSACTION_getICCardLoadToKernelRequstCmd = 3;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it when client
            // and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IEmvServer asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before using it.
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            // In the same process the service object itself is returned, and calls skip Parcel
            // marshalling.
            if (iin != null && iin instanceof IEmvServer) {
                return ((IEmvServer) iin);
            }

            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {
                // This is the standard binder query for the interface name, and it is answered
                // without checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getICCardFinancialAppCmd:
                    // Throws SecurityException if the token the caller wrote differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _result = getICCardFinancialAppCmd();
                    // The exception header must come before the binder so that the Proxy's
                    // readException and then readStrongBinder parse the reply in order.
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                case TRANSACTION_getICCardFinancialKernelCmd:
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _result2 = getICCardFinancialKernelCmd();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result2);
                    return true;
                case TRANSACTION_getICCardLoadToKernelRequstCmd:
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _result3 = getICCardLoadToKernelRequstCmd();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result3);
                    return true;
            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IEmvServer {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public IBinder getICCardFinancialAppCmd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_getICCardFinancialAppCmd, _data, _reply, 0);
                    // Rethrows any exception the service side wrote into the reply, before the
                    // binder is read.
                    _reply.readException();
                    return _reply.readStrongBinder();
                } finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IBinder getICCardFinancialKernelCmd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getICCardFinancialKernelCmd, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IBinder getICCardLoadToKernelRequstCmd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getICCardLoadToKernelRequstCmd, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }
}
