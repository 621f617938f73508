/*
 * Encrypts or decrypts raw 8-byte blocks with a DES key.
 */
package com.dralero.dev.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES, ECB, no padding: data is a whole number of 8-byte blocks, key its first 8 bytes.
 */
public class SecurityUtil {
	public static byte[] encryptDes(byte[] key, byte[] data) throws GeneralSecurityException {
		return des(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decryptDes(byte[] key, byte[] data) throws GeneralSecurityException {
		return des(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		// A longer key uses only its first 8 bytes; a shorter one throws IllegalArgumentException.
		cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
		// Data whose length is not a multiple of 8 bytes throws IllegalBlockSizeException.
		return cipher.doFinal(data);
	}
}
