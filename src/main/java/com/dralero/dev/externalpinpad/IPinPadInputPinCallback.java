/*
 * Implemented by the app and passed with a PinInfo to getPinWithMethodOne or Two, it receives the
 * outcome of that entry.
 */
package com.dralero.dev.externalpinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The external PIN pad service's report on one PIN entry.
 */
public interface IPinPadInputPinCallback extends IInterface {
    /**
     * Subclass in the app process; its constructor attaches DESCRIPTOR to the binder.
     */
    abstract class Stub extends Binder implements IPinPadInputPinCallback {
        private static final String DESCRIPTOR = "com.dralero.dev.externalpinpad.IPinPadInputPinCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * pinBlock holds the PIN block bytes that the pad produced.
     */
    void onReadPinSuccess(byte[] pinBlock) throws RemoteException;

    void onReadPinCancel() throws RemoteException;

    void onReadingPinError(byte code, String des) throws RemoteException;
}
