/*
 * Mutable int out-parameter, 0 until set; setValue and setData store into the same field.
 */
package com.landicorp.android.eptapi.utils;

/**
 * Holds the int a call hands back.
 */
public class IntegerBuffer {
    private int data;

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public void setValue(int value) {
        setData(value);
    }
}
