/*
 * Binder interface for the authorization service. A caller recovers the service object from a
 * binder with asInterface, then calls registerCallback to hear the user's answer. The stub
 * attaches itself under DESCRIPTOR when built, and asInterface looks it up by that same name.
 */
package com.renletro.authorize;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The terminal's authorization service ("service_authorize"). */
public interface AuthorizationService extends IInterface {
    void registerCallback(AuthorizationServiceCallback callback) throws RemoteException;

    /** Implemented by the terminal's service; DESCRIPTOR is the name it is attached under. */
    abstract class AuthorizationServiceStub extends Binder implements AuthorizationService {
        public static final String DESCRIPTOR = "com.renletro.authorize.AuthorizationService";

        public AuthorizationServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object in this process, null when the binder holds none. */
        public static AuthorizationService asInterface(IBinder obj) {
            // queryLocalInterface returns only an object attached in this process, so a binder
            // proxy from another process gives null rather than a wrapper.
            IInterface iface = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iface instanceof AuthorizationService ? (AuthorizationService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
