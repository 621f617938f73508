/*
 * Builds and reads the TCP packets exchanged with the decode server. buildPacket writes one packet
 * into a caller's buffer and returns its length; parse checks one whole received packet and splits
 * its units into a ResponseBody keyed by tag. Both share the 23-byte header layout, so offsets
 * here must change together.
 */
package com.pelvobex.packet;

import com.pelvobex.reader.HexUtil;
import com.pelvobex.reader.ResponseBody;
import com.pelvobex.reader.ResponseFrame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The packets between the app and the decode server, over TCP:
 * 5A | L lo | L hi | A | B | card id (2) | device id (16 ASCII digits) | units | 5B,
 * where L counts the bytes from A to the last unit, and a unit is
 * tag (2) | value length (2, little-endian) | value.
 *
 * The app sends A 01 to log in, with its key in unit 0101, and A 02 with a frame of the reader in
 * unit 0102; B is 00, and the card id is the session's (FFFF before the login). The server answers
 * each with unit 0201, the result: a 4-byte little-endian status, 0 when it went well, and after a
 * failure a length byte and a GBK message. Its A B are 01 01 for logged in (the card id is then the
 * session's), 00 11 for nothing to do, and otherwise it sends a module in unit 0102 (see
 * FrameParser) for the app to act on.
 */
public class PacketParser {

	/**
	 * Writes a single unit with tag 0101 on login or 0102 otherwise; out needs at least 28 + len
	 * bytes and cardId at least two bytes. Example: len 10 gives end 37, L = 34 and a return of
	 * 38.
	 */
	public static int buildPacket(byte[] data, int len, String deviceId, byte[] out, String cardId, boolean login) {
		byte[] id = HexUtil.hexToBytes(cardId);
		byte[] device = deviceId.getBytes(StandardCharsets.US_ASCII);
		out[0] = 0x5A;
		out[3] = (byte) (login ? 1 : 2);
		out[4] = 0;
		out[5] = id[0];
		out[6] = id[1];
		// The device id field is filled with spaces first, then up to 16 ASCII bytes overwrite it;
		// longer ids are cut.
		Arrays.fill(out, 7, 23, (byte) ' ');
		System.arraycopy(device, 0, out, 7, Math.min(16, device.length));
		out[23] = 0x01;
		out[24] = (byte) (login ? 1 : 2);
		out[25] = (byte) len;
		out[26] = (byte) (len >> 8);
		System.arraycopy(data, 0, out, 27, len);
		int end = 27 + len;
		// L leaves out the 5A, the two length bytes and the end marker, hence end - 3.
		out[1] = (byte) (end - 3);
		out[2] = (byte) ((end - 3) >> 8);
		out[end] = 0x5B;
		return end + 1;
	}

	public static ResponseFrame parse(byte[] packet) {
		// A packet shorter than the 23-byte header gets length -1, so the check below rejects it.
		int len = packet.length < 23 ? -1 : (packet[1] & 0xFF) | (packet[2] & 0xFF) << 8;
		// Total size must equal L + 4, and the minimum L of 20 covers A, B, the card id and the
		// device id.
		if (len < 20 || packet[0] != 0x5A || packet.length != len + 4 || packet[len + 3] != 0x5B)
			throw new IllegalArgumentException("not a server packet");
		ResponseBody body = new ResponseBody();
		// Units run from offset 23 up to the end marker at len + 3; each step passes a 4-byte unit
		// header and its value, and a repeated tag keeps its last value.
		for (int at = 23; at < len + 3;) {
			int n = (packet[at + 2] & 0xFF) | (packet[at + 3] & 0xFF) << 8;
			body.put(HexUtil.toHexString(packet, at, 2), Arrays.copyOfRange(packet, at + 4, at + 4 + n));
			at += 4 + n;
		}
		return new ResponseFrame(HexUtil.toHexString(packet, 3, 1), HexUtil.toHexString(packet, 4, 1),
				HexUtil.toHexString(packet, 5, 2), body);
	}
}
