/*
 * Converts between the reader's frames and the server's modules. The four-argument parse checks a
 * frame from the reader and hands back its param. The three-argument parse rebuilds a kind-02
 * server module as a reader frame.
 */
package com.pelvobex.reader;

import com.pelvobex.frame.CrcUtil;
import com.pelvobex.frame.FrameBuilder;

/**
 * The reader's frames as BluetoothClient.readFrame gives them, from the start byte on:
 * 04 | L lo | L hi | 00 | type | tag | param | CRC lo | CRC hi | 06, with L = 5 + param length and
 * the CRC over L lo .. param (FrameBuilder writes them with the 55 preamble in front).
 *
 * A module that the server sends (unit 0101 or 0102 of its packet):
 * 00 | kind | type | tag | 00 | status | data length (2, little-endian) | data,
 * where kind 02 is a frame for the reader (type, tag, data) and kind 04 an identity
 * (IdentityParser).
 */
public class FrameParser {

	/** Checks a frame and copies its param out: 0, or -1 bad start or end, -2 bad length, -3 bad CRC. */
	public static int parse(byte[] frame, int size, byte[] param, int[] paramSize) {
		// Nine bytes is the smallest frame: start, two L bytes, 00, type, tag, two CRC bytes and
		// the end, with an empty param.
		if (size < 9 || frame[0] != 0x04 || frame[size - 1] != 0x06)
			return -1;
		int len = (frame[1] & 0xFF) + (frame[2] & 0xFF) * 256;
		// For example, a 2-byte param gives L 7 and a size of 11.
		if (size != len + 4)
			return -2;
		if (CrcUtil.compute(frame, 1, len) != ((frame[len + 1] & 0xFF) | (frame[len + 2] & 0xFF) << 8))
			return -3;
		paramSize[0] = len - 5;
		// The param starts at offset 6, after start, L, 00, type and tag; type and tag are not
		// copied out.
		System.arraycopy(frame, 6, param, 0, paramSize[0]);
		return 0;
	}

	/** Wraps a server module of kind 02 into the frame for the reader; returns its size. */
	public static int parse(byte[] serverModule, int len, byte[] outFrame) {
		// The data length sits at offsets 6 and 7 and the data starts at 8; kind and status are
		// not checked here.
		int dataLength = (serverModule[6] & 0xFF) + (serverModule[7] & 0xFF) * 256;
		byte[] data = new byte[dataLength];
		System.arraycopy(serverModule, 8, data, 0, dataLength);
		return FrameBuilder.buildFrame(serverModule[2], serverModule[3], data, dataLength, outFrame);
	}
}
