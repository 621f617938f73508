/*
 * Exception carrying a one-byte Picc error code, built either from a code or from an error text
 * that is matched against no-support markers.
 */
package com.pax.device;

/**
 * Picc exception class
 * 
 */
public class PiccException extends Exception {
	/** code of Picc Exception */
	public byte errCode = 99;

	/**
	 * Only 0x62-0x64 have text (ErrorMatcher.messageFor). Any other code, such as a reader's own
	 * result, gives an empty message.
	 */
	public PiccException(byte code) {
		super(ErrorMatcher.messageFor(code));
		this.errCode = code;
	}

	/**
	 * The code stays 99 (0x63) unless errMsg matches a no-support marker, then it is 0x64. The
	 * message is the text for that code.
	 */
	public PiccException(String errMsg) {
		super(ErrorMatcher.messageFor(ErrorMatcher.isNoSupportError(errMsg) ? 0x64 : 0x63));
		// The test repeats the one inside super, since no statement may come before the super
		// call.
		if (ErrorMatcher.isNoSupportError(errMsg))
			this.errCode = (byte) 0x64;
	}
}
