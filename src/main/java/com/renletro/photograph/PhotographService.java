/*
 * Binder interface to the camera service with only its local half: a client gives registerCallback
 * a PhotographServiceCallback, through which the service reports each picture. The stub attaches
 * under DESCRIPTOR; asInterface returns only an implementation in this process, and null
 * otherwise.
 */
package com.renletro.photograph;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The terminal's camera service ("service_photograph"). */
public interface PhotographService extends IInterface {
    void registerCallback(PhotographServiceCallback callback) throws RemoteException;

    /** Implemented by the terminal's service; DESCRIPTOR is the name it is attached under. */
    abstract class PhotographServiceStub extends Binder implements PhotographService {
        public static final String DESCRIPTOR = "com.renletro.photograph.PhotographService";

        public PhotographServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object in this process, null when the binder holds none. */
        public static PhotographService asInterface(IBinder obj) {
            // A null binder or one from another process gives null.
            IInterface iface = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iface instanceof PhotographService ? (PhotographService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
