/*
 * Builds the two session frames that carry the card id to the reader: the masked one from encrypt
 * and the plain close frame.
 */
package com.pelvobex.reader;

import com.pelvobex.frame.FrameBuilder;

import java.security.SecureRandom;

/**
 * The session's card id for the reader. encrypt makes frame 05 02, sent once the server has
 * decoded the card: a key drawn for this cipher, then the card id XOR the key's first two bytes.
 * buildClosePacket makes 05 03 with the plain card id, which ends the session.
 */
class CryptoCipher {
	private final byte[] key = new byte[8];

	CryptoCipher() {
		// The key is drawn once per instance, so every encrypt on the same cipher reuses it.
		new SecureRandom().nextBytes(key);
	}

	int encrypt(byte[] out, String cardId) {
		byte[] id = HexUtil.hexToBytes(cardId);
		byte[] data = new byte[key.length + 2];
		System.arraycopy(key, 0, data, 0, key.length);
		// Only two key bytes mask the id: id 12 34 with key bytes AB CD gives B9 F9.
		data[key.length] = (byte) (id[0] ^ key[0]);
		data[key.length + 1] = (byte) (id[1] ^ key[1]);
		return FrameBuilder.buildFrame((byte) 5, (byte) 2, data, data.length, out);
	}

	static int buildClosePacket(byte[] out, String cardId) {
		return FrameBuilder.buildFrame((byte) 5, (byte) 3, HexUtil.hexToBytes(cardId), 2, out);
	}
}
