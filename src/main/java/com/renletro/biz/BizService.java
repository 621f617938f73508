/*
 * Binder interface for the business service. An app gets the service object from a binder with
 * asInterface, then calls register to hand over its callback. The stub attaches itself under
 * DESCRIPTOR in its constructor, and that is what lets asInterface find it.
 */
package com.renletro.biz;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The terminal's business service ("service_biz_invoke"). */
public interface BizService extends IInterface {
    /**
     * Hands the service a callback together with appId; BizServiceCallback's two methods are how
     * the service reports back.
     */
    void register(String appId, BizServiceCallback callback) throws RemoteException;

    /** Implemented by the terminal's service; DESCRIPTOR is the name it is attached under. */
    abstract class BizServiceStub extends Binder implements BizService {
        public static final String DESCRIPTOR = "com.renletro.biz.BizService";

        public BizServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object in this process, null when the binder holds none. */
        public static BizService asInterface(IBinder obj) {
            // A binder proxy from another process is not wrapped, so the caller gets null in that
            // case too.
            IInterface iface = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iface instanceof BizService ? (BizService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
