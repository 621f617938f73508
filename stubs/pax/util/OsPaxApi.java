// Stand-in for the native PICC calls of the PAX terminal (pax.util, outside code, with its hardware):
// the contactless reader with the ID card that standin.PosTerminals holds to it. Results: 0 done,
// 0x03 no card.
package pax.util;

import java.io.IOException;

import standin.PosTerminals;

public final class OsPaxApi {
    private static final byte[] UID = {0x5A, 0, 0, 1};

    private OsPaxApi() {
    }

    public static byte PiccOpen() throws IOException {
        return 0;
    }

    /** Finds the card: its type, UID (length first), status; 0x03 when none is there. */
    public static byte PiccDetect(byte mode, byte[] cardType, byte[] uid, byte[] status, byte[] ats) throws IOException {
        if (!PosTerminals.hasCard()) {
            return 0x03;
        }
        cardType[0] = mode;
        uid[0] = (byte) UID.length;
        System.arraycopy(UID, 0, uid, 1, UID.length);
        status[0] = 0;
        return 0;
    }

    public static byte PiccClose() throws IOException {
        return 0;
    }
}
