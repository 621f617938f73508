// Stand-in for the terminal SDK's ID card in the contactless field (com.pos.device.picc, outside
// code, with its hardware): the card standin.PosTerminals holds to the reader.
package com.pos.device.picc;

import standin.PosTerminals;

public class IdentityCard {
    private static final IdentityCard INSTANCE = new IdentityCard();

    public static IdentityCard getInstance() {
        return INSTANCE;
    }

    /** Activates the card; false when none is in the field. */
    public boolean connect() {
        return PosTerminals.hasCard();
    }

    /** The card's answer (data, then SW1 SW2); null when it has gone. */
    public byte[] transmit(byte[] apdu) {
        return PosTerminals.idCard(apdu);
    }
}
