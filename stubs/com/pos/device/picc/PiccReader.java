// Stand-in for the terminal SDK's contactless reader (com.pos.device.picc, outside code, with its
// hardware): a search looks, on a thread of its own, for the ID card that standin.PosTerminals holds
// to the reader, until the timeout.
package com.pos.device.picc;

import com.pos.device.SDKException;

import standin.PosTerminals;

public class PiccReader {
    /** The search ended without a card. */
    public static final int TIMEOUT = -1;
    private static final PiccReader INSTANCE = new PiccReader();
    private volatile Thread search;

    public static PiccReader getInstance() {
        return INSTANCE;
    }

    /**
     * Looks for a card of the types given (0x02: ID card) for timeout ms; the callback hears it,
     * unless the search is stopped first.
     */
    public void startSearchCard(final int timeout, final byte[] types, final PiccReaderCallback callback) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + timeout;
                boolean idCards = false;
                for (byte type : types) {
                    idCards |= type == 0x02;
                }
                while (search == Thread.currentThread()) {
                    if (idCards && PosTerminals.hasCard()) {
                        callback.onSearchResult(0, 0x07);
                        return;
                    }
                    if (System.currentTimeMillis() >= end) {
                        callback.onSearchResult(TIMEOUT, 0);
                        return;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException stopped) {
                        return;
                    }
                }
            }
        }, "picc-search");
        search = thread;
        thread.start();
    }

    public void stopSearchCard() throws SDKException {
        search = null;
    }

    public void release() throws SDKException {
        search = null;
    }
}
