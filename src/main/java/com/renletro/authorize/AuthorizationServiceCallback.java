/*
 * Binder interface through which the authorization service delivers the user's answer; the
 * receiving side subclasses the stub and implements onResult.
 */
package com.renletro.authorize;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The authorization service's answer. */
public interface AuthorizationServiceCallback extends IInterface {
    void onResult(int accept) throws RemoteException;

    /** Implemented by the receiving side; the service calls it in this process. */
    abstract class AuthorizationCallbackStub extends Binder implements AuthorizationServiceCallback {
        public AuthorizationCallbackStub() {
            // Attached under a literal name; unlike the service stubs, this stub has no
            // asInterface that looks it up.
            attachInterface(this, "com.renletro.authorize.AuthorizationServiceCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
