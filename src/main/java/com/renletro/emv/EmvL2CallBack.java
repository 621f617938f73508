package com.renletro.emv;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback binder contract. Transaction codes follow the Proxy/onTransact pairing, not the order
 * the methods are declared: onPrompt 1, onStart 2, onFinish 3, onData 4, onCandidateList 5,
 * onTagUpdate 6.
 */
public interface EmvL2CallBack extends IInterface {

    void onStart(Bundle fifoData) throws RemoteException;

    void onFinish(Bundle fifoData) throws RemoteException;

    void onData(Bundle data) throws RemoteException;

    void onCandidateList(String[] candidateList) throws RemoteException;

    void onTagUpdate(String tagName,String content) throws RemoteException;

    void onPrompt(String bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements EmvL2CallBack {

        public static EmvL2CallBack asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
            // A null binder gives null. A same-process callback is called directly without
            // parceling; any other goes through Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof EmvL2CallBack)) ? new Proxy(iBinder) : (EmvL2CallBack) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    onPrompt(parcel.readString());
                    parcel2.writeNoException();
                    return true;
                case 2:
                    parcel.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // A leading int marks presence: 0 means the Bundle was null, and anything else
                    // means a Bundle follows and is unparceled.
                    onStart(parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                case 3:
                    parcel.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    onFinish(parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                case 4:
                    parcel.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    onData(parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                case 5:
                    parcel.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // A null array written by writeStringArray comes back as null, not as an empty
                    // array.
                    onCandidateList(parcel.createStringArray());
                    parcel2.writeNoException();
                    return true;
                case 6:
                    parcel.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // Arguments are read left to right, so tagName is read first, as the Proxy
                    // wrote it.
                    onTagUpdate(parcel.readString(), parcel.readString());
                    parcel2.writeNoException();
                    return true;
                // Interface descriptor query. The reply is just the descriptor, with no
                // enforceInterface or exception header.
                case 1598968902:
                    parcel2.writeString("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Every method blocks (flags 0) until the callback returns, and rethrows any exception it
         * reported through readException.
         */
        private static class Proxy implements EmvL2CallBack {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void onStart(Bundle fifoData) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // Writes presence flag 1 then the Bundle, or 0 alone. onTransact reads the
                    // flag before deciding whether to unparcel.
                    if (fifoData != null) {
                        parcel.writeInt(1);
                        fifoData.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // Code 2 is onStart and must match the onTransact case, whatever the method
                    // order.
                    this.remote.transact(2, parcel, parcel2, 0);
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onPrompt(String bundle) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    parcel.writeString(bundle);
                    // onPrompt uses code 1 and carries one string, which may be null.
                    this.remote.transact(1, parcel, parcel2, 0);
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onTagUpdate(String tagName, String content) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    parcel.writeString(tagName);
                    parcel.writeString(content);
                    // Writes tagName then content. onTransact reads them in that same order.
                    this.remote.transact(6, parcel, parcel2, 0);
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onCandidateList(String[] candidateList) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    parcel.writeStringArray(candidateList);
                    // Code 5. The receiver rebuilds the array with createStringArray.
                    this.remote.transact(5, parcel, parcel2, 0);
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onFinish(Bundle fifoData) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // Same presence-flag encoding as onStart, under code 3.
                    if (fifoData != null) {
                        parcel.writeInt(1);
                        fifoData.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    this.remote.transact(3, parcel, parcel2, 0);
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onData(Bundle data) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // Same presence-flag encoding, under code 4.
                    if (data != null) {
                        parcel.writeInt(1);
                        data.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    this.remote.transact(4, parcel, parcel2, 0);
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
