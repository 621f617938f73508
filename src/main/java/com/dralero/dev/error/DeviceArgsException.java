/*
 * Carries errorId 0, because it goes through the String constructor; the no-argument form uses the
 * reason "illegal argument".
 */
package com.dralero.dev.error;

/**
 * An argument the device would refuse, found before the service is called.
 */
public class DeviceArgsException extends DeviceBaseException {
	public DeviceArgsException() {
		super("illegal argument");
	}

	public DeviceArgsException(String reason) {
		super(reason);
	}
}
