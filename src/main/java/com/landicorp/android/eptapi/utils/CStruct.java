/*
 * Subclasses list their field names; toBinary sums their sizes, allocates one buffer and writes
 * each value in order, and fromBinary reads them back in the same order, filling byte arrays in
 * place and setting ints by reflection. A byte-array field's current length sets its width, so
 * each must be allocated before use and must keep that length.
 */
package com.landicorp.android.eptapi.utils;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A C struct as the device service lays it out: the fields that getDeclaredMemberNames names, in
 * that order, with no padding; an int takes 4 bytes, little-endian, and a byte array its length.
 */
public abstract class CStruct {

    protected abstract String[] getDeclaredMemberNames();

    public byte[] toBinary() {
        ByteBuffer out = ByteBuffer.allocate(size()).order(ByteOrder.LITTLE_ENDIAN);
        for (String name : getDeclaredMemberNames()) {
            Object value = get(name);
            if (value instanceof byte[]) {
                out.put((byte[]) value);
            } else {
                out.putInt((Integer) value);
            }
        }
        return out.array();
    }

    /** Fills the fields from data; those that data is too short for keep their values. */
    public void fromBinary(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        for (String name : getDeclaredMemberNames()) {
            Object value = get(name);
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                if (in.remaining() < bytes.length) {
                    // Example: an int followed by an 8-byte array, given 10 bytes of data; the int
                    // is read, 6 bytes remain for the array, so it and every later field keep
                    // their values.
                    return;
                }
                // Reads straight into the field's existing array, so byte fields need no set call.
                in.get(bytes);
            } else {
                if (in.remaining() < 4) {
                    return;
                }
                set(name, in.getInt());
            }
        }
    }

    /** Copies src into dst (cut to dst's length) and zeroes the rest of dst. */
    protected void setBytes(byte[] dst, byte[] src) {
        // With a null src, dst ends up all zeros.
        Arrays.fill(dst, (byte) 0);
        if (src != null) {
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
        }
    }

    private int size() {
        int size = 0;
        for (String name : getDeclaredMemberNames()) {
            Object value = get(name);
            size += value instanceof byte[] ? ((byte[]) value).length : 4;
        }
        return size;
    }

    private Field field(String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields of the concrete class, not of its superclasses; a name
        // it cannot find ends in IllegalStateException.
        Field field = getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Object get(String name) {
        try {
            return field(name).get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private void set(String name, int value) {
        try {
            field(name).setInt(this, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
