/*
 * Computes a 16-bit checksum over a slice of a byte array by copying the slice out and handing it
 * to Crc16.
 */
package com.pelvobex.frame;

import com.comm.Crc16;

import java.util.Arrays;

/**
 * The frames' CRC-16 (com.comm.Crc16) over len bytes of data from off.
 */
public final class CrcUtil {

	public static char compute(byte[] data, int off, int len) {
		return (char) Crc16.crc16(Arrays.copyOfRange(data, off, off + len), len);
	}
}
