/*
 * Printer failure carrying either a service error code or only a reason.
 */
package com.dralero.dev.error;

public class PrinterException extends DeviceBaseException {
	public PrinterException(short errorId) {
		super(errorId);
	}

	public PrinterException(String reason) {
		super(reason);
	}
}
