/*
 * Defines a Binder IPC contract with two calls: compute takes two ints and returns an int, and
 * getDeviceName takes an int and returns a String. Stub.asInterface chooses between the local
 * object and a Proxy. The Proxy marshals the arguments in declaration order and sends transaction
 * code 1 for compute or 2 for getDeviceName. Stub.onTransact reads the arguments back in the same
 * order, runs the concrete method, and writes a no-exception marker followed by the result. The
 * descriptor string, the codes and the argument order are a shared wire format, and both halves
 * must change together.
 */
package com.renletro.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceManagerProvider extends IInterface {

    int compute(int SCENE_TYPE, int Controck) throws RemoteException;

    String getDeviceName(int mode) throws RemoteException;

    public static abstract class Stub extends Binder implements DeviceManagerProvider{

        /**
         * Returns null for a null binder, so callers must handle a missing service themselves.
         */
        public static DeviceManagerProvider asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof DeviceManagerProvider)) ? new Proxy(iBinder) : (DeviceManagerProvider) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
                    // Java evaluates arguments left to right, so the first readInt fills the first
                    // parameter, matching the order in which Proxy.compute writes them.
                    int compute = compute(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(compute);
                    return true;
                case 2:
                    data.enforceInterface("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
                    // The mode int is the only payload; the reply carries the string, which may be
                    // null if the implementation returns null.
                    String deviceName = getDeviceName(data.readInt());
                    reply.writeNoException();
                    reply.writeString(deviceName);
                    return true;
                // Answers the framework's descriptor query with the token both halves use.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements DeviceManagerProvider {
            /**
             * The remote binder targeted by both proxied calls.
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
            public int compute(int SCENE_TYPE, int Controck) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
                    // The two ints must be written in this order, because onTransact reads them
                    // back positionally without any field names.
                    _data.writeInt(SCENE_TYPE);
                    _data.writeInt(Controck);
                    // Code 1 selects compute in onTransact, and the zero flag makes this a
                    // blocking two-way call that waits for the reply.
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows a server-side exception before the result is read, so a failed call
                    // never returns a stale value.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getDeviceName(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
                    _data.writeInt(mode);
                    // Code 2 selects getDeviceName on the serving side.
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    // Recycled in finally so the pooled parcels are released on failure too.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
