/*
 * Binder interface to the line printer with two calls: printText, taking the text with three style
 * ordinals and flags, and submitPrint, taking nothing. The stub attaches under DESCRIPTOR, and
 * asInterface gives only a same-process implementation.
 */
package com.renletro.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The terminal's line printer service ("service_lattice_print"): alignment, font and size are LatticePrinter's enum ordinals. */
public interface LatticePrintService extends IInterface {
    void printText(String text, int alignment, int font, int size, int flags) throws RemoteException;

    void submitPrint() throws RemoteException;

    /** Implemented by the terminal's service; DESCRIPTOR is the name it is attached under. */
    abstract class LatticePrintServiceStub extends Binder implements LatticePrintService {
        public static final String DESCRIPTOR = "com.renletro.print.LatticePrintService";

        public LatticePrintServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object in this process, null when the binder holds none. */
        public static LatticePrintService asInterface(IBinder obj) {
            // PrintServiceBase stores this result; a binder from another process gives null here,
            // so service stays null after binding.
            IInterface iface = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iface instanceof LatticePrintService ? (LatticePrintService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
