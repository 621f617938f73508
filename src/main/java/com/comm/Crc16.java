/*
 * Computes a 16-bit CRC over the first len bytes of a buffer using a 16-entry table, taking each
 * byte as two 4-bit halves, high half first.
 */
package com.comm;

//用于CRC检验数据           
public class Crc16 {
    private final static short[] crcTable = new short[] {
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
            (short) 0x8108, (short) 0x9129, (short) 0xa14a, (short) 0xb16b, (short) 0xc18c,
            (short) 0xd1ad, (short) 0xe1ce, (short) 0xf1ef
    };

    /**
     * Each step shifts crc left four bits and XORs in the entry indexed by the old crc's top
     * nibble XOR the next data nibble. crc starts at 0, so len 0 returns 0.
     */
    public static short crc16(byte[] buf, int len) {
        short crc = 0;
        for (int i = 0; i < len; i++) {
            crc = (short) ((crc << 4) ^ crcTable[(byte) (((byte) (crc >> 8) & 0xFF) >> 4) ^ ((buf[i] & 0xff) / 16)]);
            crc = (short) ((crc << 4) ^ crcTable[(byte) (((byte) (crc >> 8) & 0xFF) >> 4) ^ (buf[i] & 0x0f)]);
        }
        return (short) (crc & 0xffff);
    }
}
