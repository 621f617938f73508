package com.brisara.client;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An ID card as the reader's ID module gives it: the 256-byte text block (UCS-2, each field padded with
 * spaces to its width) and the 1024-byte WLT photo; or, when none was read, an error code.
 */
public class IdCardItem {

    /** 0 read; 1 the reader found no card; 2 the handshake failed or no card came in time; 3 not connected. */
    public int errorCode;
    /** True when the frame held the whole text block and photo. */
    public boolean decoded;
    public byte[] textBytes;
    /** The text block decoded. */
    public String text;
    public byte[] photoBytes;

    public IdCardItem(int error) {
        this.errorCode = error;
    }

    /** A card from a message frame (status in byte 14, text from 15) or an A5 frame (text from byte 6). */
    public IdCardItem(byte[] frame) {
        this(slice(frame, 0, 256), slice(frame, 256, 1024));
    }

    public IdCardItem(byte[] textBytes, byte[] photoBytes) {
        this.textBytes = textBytes;
        this.photoBytes = photoBytes;
        this.decoded = textBytes != null && photoBytes != null;
        if (this.decoded) {
            this.text = new String(textBytes, StandardCharsets.UTF_16LE);
        }
    }

    private static byte[] slice(byte[] frame, int from, int length) {
        int at = (frame[0] == (byte) 0xA5 && frame[1] == (byte) 0xA5 ? 6 : 15) + from;
        return frame.length > at + length ? Arrays.copyOfRange(frame, at, at + length) : null;
    }
}
