/*
 * Wraps one IdentityCard: connect records whether the link came up, and transceive passes APDUs
 * only after a successful connect.
 */
package com.nordemex.sdk.nfc;

import com.pos.device.picc.IdentityCard;

/** The ID card a search found, as an NFC-B tag: connect to it, then pass it APDUs. */
public class NFcB {
    private final IdentityCard card;
    private boolean connected;

    public NFcB(IdentityCard card) {
        this.card = card;
    }

    public void connect() {
        // Each call overwrites the state, so a failed reconnect blocks transceive.
        connected = card.connect();
    }

    public boolean isconnect() {
        return connected;
    }

    /** The card's answer (data, then SW1 SW2); null when not connected or the card is gone. */
    public byte[] transceive(byte[] apdu) {
        return connected ? card.transmit(apdu) : null;
    }
}
