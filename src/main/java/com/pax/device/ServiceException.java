/*
 * Checked exception with only a message and no code field, unlike the other device exceptions.
 */
package com.pax.device;

/** The terminal's device service could not be reached; its message says why. */
public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}
}
