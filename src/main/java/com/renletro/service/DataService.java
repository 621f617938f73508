/*
 * Binder contract of the business data channel: connect registers a callback under an app id, and
 * DataServiceStub is the base class a service extends. asInterface finds only an object that lives
 * in this process and builds no proxy, so a binder from another process yields null.
 */
package com.renletro.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The terminal's business data channel ("service_biz"). */
public interface DataService extends IInterface {
    void connect(String appId, DataServiceCallback callback) throws RemoteException;

    /** Implemented by the terminal's service; DESCRIPTOR is the name it is attached under. */
    abstract class DataServiceStub extends Binder implements DataService {
        public static final String DESCRIPTOR = "com.renletro.service.DataService";

        public DataServiceStub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface, and with it
            // asInterface, can find it.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object in this process, null when the binder holds none. */
        public static DataService asInterface(IBinder obj) {
            IInterface iface = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iface instanceof DataService ? (DataService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
