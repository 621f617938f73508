/*
 * Mutable out-parameter; getData returns null until setData is called, and it returns the stored
 * array itself.
 */
package com.landicorp.android.eptapi.utils;

/**
 * Holds the bytes a call hands back.
 */
public class BytesBuffer {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
