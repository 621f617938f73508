/*
 * Accumulates received byte chunks in arrival order, either directly through a Buffer or through a
 * chaining Builder.
 */
package com.ralvivan.readcard.idcard;

import java.io.ByteArrayOutputStream;

/** 拼接收到的数据块 */
public final class FileBuffer {

    private FileBuffer() {
    }

    public static Buffer newBuffer() {
        return new Buffer();
    }

    public static Builder create() {
        return new Builder();
    }

    public static final class Buffer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        public void append(byte[] data) {
            // Writes the whole array, with no length limit.
            bytes.write(data, 0, data.length);
        }

        public byte[] toByteArray() {
            // Each call returns a new copy of everything appended so far, so it can be called
            // repeatedly.
            return bytes.toByteArray();
        }
    }

    public static final class Builder {
        /**
         * Builder wraps one Buffer, so build can be called again after more appends and returns
         * the longer result.
         */
        private final Buffer buffer = new Buffer();

        public Builder append(byte[] data) {
            buffer.append(data);
            return this;
        }

        public byte[] build() {
            return buffer.toByteArray();
        }
    }
}
