// Stand-in for the card reader interface of the Shida terminal's service (com.start.smartpos, outside
// code): the contact slot that standin.PosTerminals' service hands out.
package com.renletro.poscard;

import android.os.RemoteException;

public interface PosCardReader {

    /** Powers the card in the slot; false when there is none. */
    boolean powerOn() throws RemoteException;

    void powerOff() throws RemoteException;

    /** The card's answer to an APDU (data, then SW1 SW2); null when it is not powered. */
    byte[] transmit(byte[] apdu) throws RemoteException;
}
