/*
 * Callbacks ReaderCore makes during a read: the photo, the card or an error card, the raw text
 * block, and changes in network delay.
 */
package com.renletro.reader;

import com.renletro.icardreader.model.IdentityCardZ;

/** What ReaderCore reports while it reads an ID card. */
public interface ReadCallback {

    /** The photo decoded to a 102x126 RGB bitmap, or null. */
    void idImage(byte[] image);

    /** The card read, or one whose resCode tells the error. */
    void idInfo(IdentityCardZ idCard);

    /** The card's 256-byte text block, or null. */
    void idInfoText(byte[] originalData);

    void onNetDelayChange(long netDelay);
}
