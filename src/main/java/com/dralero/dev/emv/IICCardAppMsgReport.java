/*
 * Callback binder through which a service delivers messages, each an int type plus a byte payload,
 * to a listener that may live in another process. The Proxy writes the interface token, the type
 * and the byte array. The Stub's onTransact checks the token and reads the int and then the array,
 * in that order, before calling handleMessage. It then writes a reply that carries only the
 * no-exception header.
 */
package com.dralero.dev.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IICCardAppMsgReport extends IInterface {
    void handleMessage(int type, byte[] data) throws RemoteException;

    public static abstract class Stub extends Binder implements IICCardAppMsgReport {
        /**
         * Must match on both sides; enforceInterface rejects any call whose token differs.
         */
        private static final String DESCRIPTOR = "com.dralero.dev.emv.IICCardAppMsgReport";
        static final int TRANSACTION_handleMessage = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IICCardAppMsgReport asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // Returns the listener itself when it lives in this process, so messages then bypass
            // Parcel marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (iin != null && iin instanceof IICCardAppMsgReport) {
                return ((IICCardAppMsgReport) iin);
            }

            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_handleMessage:
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    // createByteArray returns null when the sender wrote a null array, so
                    // implementations of handleMessage may receive null data.
                    byte[] payload = data.createByteArray();
                    handleMessage(type, payload);
                    // The reply carries only this header, which the Proxy's readException
                    // consumes.
                    reply.writeNoException();
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IICCardAppMsgReport {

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

            public void handleMessage(int type, byte[] data) throws RemoteException {
                Parcel _s = Parcel.obtain();
                Parcel _r = Parcel.obtain();
                try {
                    _s.writeInterfaceToken(DESCRIPTOR);
                    // The int goes first and the array second because the Stub reads them in that
                    // order; swapping these lines would misparse every message.
                    _s.writeInt(type);
                    _s.writeByteArray(data);
                    // Synchronous call (flags 0): the sender waits until the listener's
                    // handleMessage has finished.
                    mRemote.transact(TRANSACTION_handleMessage, _s, _r, 0);
                    _r.readException();
                } finally {
                    _r.recycle();
                    _s.recycle();
                }
            }

        }

    }
}
