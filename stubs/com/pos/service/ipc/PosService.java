// Stand-in for the binder interface of the Yifeng terminal's service (com.yifengcom.yfpos, outside
// code); standin.PosTerminals binds the service. In-process only: asInterface finds the local object.
package com.pos.service.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PosService extends IInterface {

    /** The reader's state: byte 1 above 0 when a card is in the field. */
    byte[] readBlock(int timeout) throws RemoteException;

    /** Passes data to the card; its answer's length (2 bytes, low byte first), then the answer. */
    byte[] transformData(byte[] data, int type) throws RemoteException;

    int getStatus() throws RemoteException;

    abstract class Stub extends Binder implements PosService {
        private static final String DESCRIPTOR = "com.pos.service.ipc.PosService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, where AIDL's generated asInterface wraps
         * it in a proxy.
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
