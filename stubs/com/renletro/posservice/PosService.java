// Stand-in for the binder interface of the Shida terminal's service (com.start.smartpos, outside code);
// standin.PosTerminals binds the service. In-process only: asInterface finds the local object.
package com.renletro.posservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.renletro.poscard.PosCardReader;

public interface PosService extends IInterface {

    PosCardReader getCardReader() throws RemoteException;

    abstract class Stub extends Binder implements PosService {
        private static final String DESCRIPTOR = "com.renletro.posservice.PosService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here, where AIDL's generated asInterface wraps it in a proxy.
         */
        public static PosService asInterface(IBinder binder) {
            return binder == null ? null : (PosService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
