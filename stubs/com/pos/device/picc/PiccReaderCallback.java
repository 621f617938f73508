// Stand-in for the terminal SDK's contactless search callback (com.pos.device.picc, outside code).
package com.pos.device.picc;

public interface PiccReaderCallback {
    /** ret 0 and the card's type (0x07: ID card) when one is found, else ret PiccReader.TIMEOUT. */
    void onSearchResult(int ret, int cardType);
}
