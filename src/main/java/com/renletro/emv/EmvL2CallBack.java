/*
 * Defines the Binder callback contract that one process uses to push events to another: start,
 * finish, data bundles, a candidate list, tag updates and prompts. The caller obtains the
 * interface through Stub.asInterface and calls the Proxy, which packs each argument into a Parcel
 * and sends a fixed transaction code. The receiver's Stub.onTransact unpacks the arguments and
 * calls its own implementation of the same method. The codes do not follow declaration order:
 * onPrompt is 1, onStart 2, onFinish 3, onData 4, onCandidateList 5 and onTagUpdate 6. Every call
 * uses flag 0, so it blocks until the receiver returns, and a receiver exception is rethrown at
 * the caller.
 */
package com.renletro.emv;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EmvL2CallBack extends IInterface {

    void onStart(Bundle fifoData) throws RemoteException;

    void onFinish(Bundle fifoData) throws RemoteException;

    void onData(Bundle data) throws RemoteException;

    void onCandidateList(String[] candidateList) throws RemoteException;

    void onTagUpdate(String tagName,String content) throws RemoteException;

    /**
     * Carries a String despite the parameter name, and is sent as transaction code 1.
     */
    void onPrompt(String bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements EmvL2CallBack {

        /**
         * Returns the same-process object directly when it implements this interface; any other
         * non-null binder is wrapped in a Proxy.
         */
        public static EmvL2CallBack asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof EmvL2CallBack)) ? new Proxy(iBinder) : (EmvL2CallBack) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // A null String written by the proxy reads back as null here.
                    onPrompt(data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // The leading int is a presence flag written by the proxy: nonzero means a
                    // Bundle follows, and 0 means the callback receives null.
                    onStart(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // The same flag-then-Bundle layout as onStart, under code 3.
                    onFinish(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // The same flag-then-Bundle layout, under code 4.
                    onData(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // Reads the length-prefixed array that writeStringArray produced on the proxy
                    // side.
                    onCandidateList(data.createStringArray());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // Arguments are evaluated left to right, so the first string read is tagName
                    // and the second is content, in the order the proxy writes them.
                    onTagUpdate(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers the descriptor query with the token that every proxied call writes.
                    reply.writeString("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements EmvL2CallBack {
            /**
             * Each proxied callback is sent through this binder.
             */
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void onStart(Bundle fifoData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // A nonzero flag tells onTransact to rebuild a Bundle; without the flag, the
                    // receiver could not tell a null Bundle from an empty one.
                    if (fifoData != null) {
                        _data.writeInt(1);
                        fifoData.writeToParcel(_data, 0);
                    } else {
                        // A zero flag with no body makes the receiver call onStart(null).
                        _data.writeInt(0);
                    }
                    // Code 2, not 1, because onPrompt holds code 1.
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPrompt(String bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    _data.writeString(bundle);
                    // Code 1 routes to onPrompt on the receiving side.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTagUpdate(String tagName, String content) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    // The write order tagName then content must match the two readString calls in
                    // onTransact.
                    _data.writeString(tagName);
                    _data.writeString(content);
                    // Code 6 selects onTagUpdate.
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCandidateList(String[] candidateList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    _data.writeStringArray(candidateList);
                    // Code 5 selects onCandidateList.
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onFinish(Bundle fifoData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    if (fifoData != null) {
                        _data.writeInt(1);
                        // The Bundle is written right after the flag, which is where
                        // createFromParcel expects it.
                        fifoData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 3 selects onFinish.
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onData(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 4 selects onData; the local parcel is named _data so that it does not
                    // clash with the Bundle parameter named data.
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
