/*
 * Declares the three callbacks the EMV core service raises, card detection and paired what/extra
 * codes for errors and information, plus a Stub base that acts as its own binder.
 */
package com.pos.sdk.emvcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback interface for EMV core events. The service side calls it, and the receiving side
 * implements Stub.
 */
public interface IPosEmvCoreListener extends IInterface {
    void onCardDetected(int cardType) throws RemoteException;

    void onError(int what, int extra) throws RemoteException;

    void onInfo(int what, int extra) throws RemoteException;

    abstract class Stub extends Binder implements IPosEmvCoreListener {
        public Stub() {
            // queryLocalInterface with the short name "IPosEmvCoreListener" returns this stub.
            attachInterface(this, "IPosEmvCoreListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
