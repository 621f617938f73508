/*
 * Builds reader command frames and turns byte arrays into text. A frame is two 165 marker bytes, a
 * sequence byte from the shared static counter, the command, a big-endian 16-bit payload length,
 * the payload and an XOR checksum; each buildFrame call advances the counter.
 */
package com.brisara.client;

public class FrameCodec {

    // XOR of every byte from the sequence byte onwards
    private static byte checksum(byte[] frame) {
        // The checksum slot is still zero when this runs, so including it leaves the XOR of the
        // sequence, command, length and payload bytes.
        int sum = frame[2];
        for (int index = 3; index < frame.length; index++) {
            sum ^= frame[index];
        }
        return (byte) sum;
    }

    public static byte[] buildFrame(byte cmd, byte[] payload) {
        byte[] frame;
        int payloadLen = 0;
        if (payload != null) {
            payloadLen = payload.length;
        }
        // Six header bytes plus one checksum byte: a 3-byte payload gives a 10-byte frame with the
        // checksum at index 9.
        frame = new byte[(payloadLen + FRAME_OVERHEAD)];
        frame[0] = (byte) 165;
        frame[1] = (byte) 165;
        frame[2] = (byte) (sequence & 255);
        sequence++;
        frame[3] = cmd;
        // 65280 is 0xFF00, so lengths above 65535 keep only their low 16 bits.
        frame[4] = (byte) ((65280 & payloadLen) >> 8);
        frame[5] = (byte) (payloadLen & 255);
        int k = PAYLOAD_OFFSET;
        if (payloadLen > 0) {
            int i = 0;
            k = PAYLOAD_OFFSET;
            while (i < payloadLen) {
                frame[k] = payload[i];
                i++;
                k++;
            }
        }
        frame[k] = checksum(frame);
        return frame;
    }

    public static String bytesToHex(byte[] byteArr) {
        String result = null;
        int len = byteArr.length;
        if (!(byteArr == null || len <= 0)) {
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < len; i++) {
                String hex = Integer.toHexString(byteArr[i] & 255);
                // Masking gives 0..255 and one-digit results get a leading zero, so 10 becomes
                // "0a"; an empty array returns null.
                if (hex.length() < HEX_DIGITS_PER_BYTE) {
                    sb.append(0);
                }
                sb.append(hex);
            }
            result = sb.toString();
        }
        return result;
    }

    public static String bytesToString(byte[] byteArr) {
        String ret = null;
        int len = byteArr.length;
        if (!(byteArr == null || len <= 0)) {
            char[] charArr = new char[len];
            for (int i = 0; i < len; i++) {
                charArr[i] = (char) byteArr[i];
            }
            ret = String.valueOf(charArr);
        }
        return ret;
    }

    public static int sequence = 0x55;
    private static final int FRAME_OVERHEAD = 7;
    private static final int HEX_DIGITS_PER_BYTE = 2;
    private static final int PAYLOAD_OFFSET = 6;
}
