package com.brisara.client;

/**
 * The reader's message frames, beside FrameCodec's A5 frames: 0x55 0xAA, seven reserved bytes, the whole
 * frame's length (little-endian) in bytes 9-10, two reserved bytes, the command in byte 13, the data from
 * byte 14 (a reply's first data byte is its status), and last the XOR of every byte from the third on.
 */
public class CommandEncoder {

    public static byte[] encode(byte cmd, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        byte[] frame = new byte[15 + dataLength];
        frame[0] = (byte) 0x55;
        frame[1] = (byte) 0xAA;
        frame[9] = (byte) frame.length;
        frame[10] = (byte) (frame.length >> 8);
        frame[13] = cmd;
        if (dataLength > 0) {
            System.arraycopy(data, 0, frame, 14, dataLength);
        }
        byte sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum ^= frame[i];
        }
        frame[frame.length - 1] = sum;
        return frame;
    }
}
