/*
 * Binder interface for the LED service with only its in-process half: the stub attaches itself
 * under DESCRIPTOR, and asInterface returns a local implementation found through
 * queryLocalInterface.
 */
package com.renletro.led;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** The terminal's LED service ("service_leds"). */
public interface LedLightService extends IInterface {
    /** Implemented by the terminal's service; DESCRIPTOR is the name it is attached under. */
    abstract class LedLightServiceStub extends Binder implements LedLightService {
        public static final String DESCRIPTOR = "com.renletro.led.LedLightService";

        public LedLightServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object in this process, null when the binder holds none. */
        public static LedLightService asInterface(IBinder obj) {
            // No proxy is built, so a binder from another process gives null, as a null binder
            // does.
            IInterface iface = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iface instanceof LedLightService ? (LedLightService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
