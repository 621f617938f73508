package com.renletro.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for two calls. Codes 1 and 2 must stay the same in Proxy and onTransact.
 */
public interface DeviceManagerProvider extends IInterface {

    int compute(int SCENE_TYPE, int Controck) throws RemoteException;

    String getDeviceName(int mode) throws RemoteException;

    public static abstract class Stub extends Binder implements DeviceManagerProvider{

        public static DeviceManagerProvider asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
            // A null binder yields null. A local binder is used directly and a remote one through
            // Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof DeviceManagerProvider)) ? new Proxy(iBinder) : (DeviceManagerProvider) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
                    // Java evaluates arguments left to right, so the first int read is SCENE_TYPE,
                    // matching the Proxy's write order.
                    int compute = compute(parcel.readInt(), parcel.readInt());
                    parcel2.writeNoException();
                    parcel2.writeInt(compute);
                    return true;
                case 2:
                    parcel.enforceInterface("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
                    String deviceName = getDeviceName(parcel.readInt());
                    parcel2.writeNoException();
                    parcel2.writeString(deviceName);
                    return true;
                // Descriptor query, answered without enforceInterface or an exception header.
                case 1598968902:
                    parcel2.writeString("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        private static class Proxy implements DeviceManagerProvider {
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
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
                    // This write order is the read order in onTransact. Both values are ints, so
                    // swapping them would silently swap the arguments.
                    parcel.writeInt(SCENE_TYPE);
                    parcel.writeInt(Controck);
                    this.remote.transact(1, parcel, parcel2, 0);
                    parcel2.readException();
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public String getDeviceName(int mode) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
                    parcel.writeInt(mode);
                    this.remote.transact(2, parcel, parcel2, 0);
                    parcel2.readException();
                    // A null name written by the service arrives as null.
                    return parcel2.readString();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
