// Stand-in for the ID-card module SDK of the Baifu (PAX-based) terminals (com.pax.idcard, outside code,
// with its hardware): there only when a run installs it, passing APDUs to the card standin.PosTerminals
// holds to the reader.
package com.pax.idcard;

import standin.PosTerminals;

public class IdCardReader {
    private static final IdCardReader INSTANCE = new IdCardReader();
    private static volatile boolean installed;

    public static IdCardReader a() {
        return INSTANCE;
    }

    /** The run gives the terminal the module (true) or takes it away. */
    public static void install(boolean present) {
        installed = present;
    }

    /** Whether this terminal has the module. */
    public boolean b() {
        return installed;
    }

    /** The PICC detect mode for ID cards: type B. */
    public byte c() {
        return 'B';
    }

    /** The card's answer to an APDU (data, then SW1 SW2); empty when no card answers. */
    public byte[] a(byte[] apdu) {
        byte[] answer = installed ? PosTerminals.idCard(apdu) : null;
        return answer == null ? new byte[0] : answer;
    }
}
