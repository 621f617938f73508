/*
 * Checks one status code and returns normally unless it is negative.
 */
package com.dralero.dev.error;

/**
 * Turns a device service's status code into an exception: negative codes are errors, zero and
 * positive codes are results.
 */
public class DeviceErrorHandler {
	public static void throwException(int code) throws DeviceBaseException {
		if (code < 0) {
			// The (short) cast keeps the low 16 bits, so -70000 becomes -4464.
			throw new DeviceBaseException((short) code);
		}
	}
}
