/*
 * Copies a slice of an array, zero-padding anything that runs past the end of src.
 */
package com.dralero.dev.util;

import java.util.Arrays;

public class ByteArrayUtil {
	/** length bytes of src from start. */
	public static byte[] subArray(byte[] src, int start, int length) {
		return Arrays.copyOfRange(src, start, start + length);
	}
}
