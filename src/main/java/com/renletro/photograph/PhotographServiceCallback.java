/*
 * Callback the camera service calls with a status and either a file path or an error text; the
 * stub attaches under its descriptor so a service in this process finds it.
 */
package com.renletro.photograph;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The camera service's result: 1 and the picture file's path, or a code and a text. */
public interface PhotographServiceCallback extends IInterface {
    void onPhotoReady(int success, String result) throws RemoteException;

    /** Implemented by the receiving side; the service calls it in this process. */
    abstract class PhotographCallbackStub extends Binder implements PhotographServiceCallback {
        public PhotographCallbackStub() {
            // The name is written out only here, not as a DESCRIPTOR constant as in the service
            // stubs.
            attachInterface(this, "com.renletro.photograph.PhotographServiceCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
