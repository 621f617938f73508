/*
 * Binder interface to the stripe reader with only its local side: open takes the caller's app id
 * and readTrack returns bytes, and both may throw RemoteException. The stub registers under
 * DESCRIPTOR, and asInterface returns only an implementation in the same process.
 */
package com.renletro.magnetic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The terminal's magnetic stripe reader ("service_magnetic"): readTrack gives the raw stripe data. */
public interface MagneticService extends IInterface {
    void open(String appId) throws RemoteException;

    byte[] readTrack() throws RemoteException;

    /** Implemented by the terminal's service; DESCRIPTOR is the name it is attached under. */
    abstract class MagneticServiceStub extends Binder implements MagneticService {
        public static final String DESCRIPTOR = "com.renletro.magnetic.MagneticService";

        public MagneticServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object in this process, null when the binder holds none. */
        public static MagneticService asInterface(IBinder obj) {
            // A binder from another process has no local interface, so the result is null, as for
            // a null binder.
            IInterface iface = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iface instanceof MagneticService ? (MagneticService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
