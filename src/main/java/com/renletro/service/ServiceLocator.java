/*
 * Binder contract that hands out other device services as IBinders, looked up by name.
 * ServiceLocatorStub is the base class the terminal's service extends, and asInterface turns a
 * binder back into a ServiceLocator when the object is in this process.
 */
package com.renletro.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The terminal's device services by name ("service_beep", "service_magnetic", ...): the SDK's side of the binder contract. */
public interface ServiceLocator extends IInterface {
    /**
     * The result is a raw IBinder; for the binder of service_biz, DataService's asInterface turns
     * it into a DataService.
     */
    IBinder getService(String name) throws RemoteException;

    /** Implemented by the terminal's service; DESCRIPTOR is the name it is attached under. */
    abstract class ServiceLocatorStub extends Binder implements ServiceLocator {
        public static final String DESCRIPTOR = "com.renletro.service.ServiceLocator";

        public ServiceLocatorStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object in this process, null when the binder holds none. */
        public static ServiceLocator asInterface(IBinder obj) {
            // queryLocalInterface finds the object only when it lives in this process, so a remote
            // binder gives null here.
            IInterface iface = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iface instanceof ServiceLocator ? (ServiceLocator) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
