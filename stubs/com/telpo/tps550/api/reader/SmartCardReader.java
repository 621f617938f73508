// Stand-in for the Telpo terminal SDK's contact card reader (com.telpo.tps550.api.reader, outside code,
// with its hardware): the slot holding the SIM that standin.PosTerminals puts in.
package com.telpo.tps550.api.reader;

import android.content.Context;

import standin.PosTerminals;

public class SmartCardReader {
    private boolean open;
    private boolean powered;

    public SmartCardReader(Context context) {
    }

    public boolean open() {
        open = true;
        return true;
    }

    public void close() {
        open = false;
        powered = false;
    }

    /** Powers the card; false when the reader is closed or the slot empty. */
    public boolean iccPowerOn() {
        powered = open && PosTerminals.hasSim();
        return powered;
    }

    public void iccPowerOff() {
        powered = false;
    }

    /** The card's answer (data, then SW1 SW2); null when it is not powered. */
    public byte[] transmit(byte[] apdu) {
        return powered ? PosTerminals.sim(apdu) : null;
    }
}
