/*
 * buffer stays null until something assigns it.
 */
package com.pos.sdk.utils;

/** An out parameter: the service puts the bytes it returns in buffer. */
public class PosByteArray {
    public byte[] buffer;

    public PosByteArray() {
    }
}
