package com.brisara.client;

/**
 * ReaderClient's callbacks: the Bluetooth link made or lost, and each card that the reader sends.
 */
public interface ReaderListener {

    void onStateChanged(boolean connected);

    void onCardInfo(IdCardItem item);
}
