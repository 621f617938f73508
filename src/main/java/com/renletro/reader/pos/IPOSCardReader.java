/*
 * Separates POSCardReader from each terminal's SDK behind one set of calls. The ID card calls and
 * the IC card calls form two separate groups, each with its own find and stop. APDUs go to the ID
 * card through transceive and to the IC card through icCardTransmitApdu.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;

/**
 * A POS terminal's own card readers, as POSCardReader drives them: the contactless reader that
 * finds an ID card and passes it APDUs, and the contact slot of a SIM (IC card).
 */
public interface IPOSCardReader {

    /** Prepares the terminal's SDK; called once, when the reader is chosen. */
    void init();

    /**
     * Starts the search for an ID card; the callback hears of the card (with a null tag). False
     * when the search can't start.
     */
    boolean findIDCard(NfcAdapter.ReaderCallback callback);

    /**
     * Unlike findIDCard it takes no callback, so the returned flag is the only result.
     */
    boolean findICCard();

    void stopFindIDCard();

    void stopFindICCard();

    boolean isConnected();

    /** The ID card's answer to an APDU (data, SW1 SW2, then one 0 byte); null when it gave none. */
    byte[] transceive(byte[] apdu);

    boolean icCardPowerOn();

    void icCardPowerOff();

    /** The IC card's answer to an APDU (data, then SW1 SW2). */
    byte[] icCardTransmitApdu(byte[] apdu);
}
