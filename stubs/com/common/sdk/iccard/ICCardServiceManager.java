// Stand-in for the Telpo terminal's IC card system service ("ICCard", outside code, with its hardware),
// which sunrise.pos.TelpoCardMode finds by reflection: it keeps the mode each slot is set to.
package com.common.sdk.iccard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ICCardServiceManager {
    private static final Map<Integer, Integer> modes = new ConcurrentHashMap<Integer, Integer>();

    /** Sets the slot's mode; 0 when done. Static: Robolectric's getSystemService has no "ICCard". */
    public static int set_mode(int slot, int mode) {
        modes.put(slot, mode);
        return 0;
    }
}
