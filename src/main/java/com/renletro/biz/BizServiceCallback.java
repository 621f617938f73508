/*
 * Binder interface that the business service calls on an app: data tagged with an action and
 * appId, and ready-state reports for an action. Receivers subclass the stub.
 */
package com.renletro.biz;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** What the business service reports to an app. */
public interface BizServiceCallback extends IInterface {
    void onDataReceived(String action, String appId, byte[] data) throws RemoteException;

    void onStatus(boolean ready, String action) throws RemoteException;

    /** Implemented by the receiving side; the service calls it in this process. */
    abstract class BizServiceCallbackStub extends Binder implements BizServiceCallback {
        public BizServiceCallbackStub() {
            // Attached under a literal name that no asInterface shown here looks up.
            attachInterface(this, "com.renletro.biz.BizServiceCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
