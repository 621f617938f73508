/*
 * Binder contract for messages that come back over the business data channel as raw bytes;
 * DataCallbackStub is the base class a receiver extends.
 */
package com.renletro.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Messages of the business data channel. */
public interface DataServiceCallback extends IInterface {
    void onMessage(byte[] bytes) throws RemoteException;

    /** Implemented by the receiving side; the service calls it in this process. */
    abstract class DataCallbackStub extends Binder implements DataServiceCallback {
        public DataCallbackStub() {
            // Attached under the interface's full name, so queryLocalInterface with that name
            // returns this object.
            attachInterface(this, "com.renletro.service.DataServiceCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
