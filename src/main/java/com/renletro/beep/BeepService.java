/*
 * Binder interface for the beeper service with no methods of its own; its stub attaches under
 * DESCRIPTOR so asInterface can recover the service object from a binder in the same process.
 */
package com.renletro.beep;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** The terminal's beeper service ("service_beep"). */
public interface BeepService extends IInterface {
    /** Implemented by the terminal's service; DESCRIPTOR is the name it is attached under. */
    abstract class BeepServiceStub extends Binder implements BeepService {
        public static final String DESCRIPTOR = "com.renletro.beep.BeepService";

        public BeepServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object in this process, null when the binder holds none. */
        public static BeepService asInterface(IBinder obj) {
            // A null binder, a binder from another process, or one attached under a different
            // descriptor all give null.
            IInterface iface = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iface instanceof BeepService ? (BeepService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
