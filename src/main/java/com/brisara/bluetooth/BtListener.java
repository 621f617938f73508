package com.brisara.bluetooth;

/**
 * What BtTransport reports: the link's state, and each frame it reads, on its reading thread.
 */
public interface BtListener {

    void onStateChanged(boolean connected);

    /** Bytes that start no frame, or a frame whose checksum fails, were dropped. */
    void onReset();

    /** An A5 frame: A5 A5 | sequence | command | length (big-endian) | payload | XOR. */
    void onPacket(byte[] packet);

    /** A message frame, as com.brisara.client.CommandEncoder writes it. */
    void onMessage(byte[] message);
}
