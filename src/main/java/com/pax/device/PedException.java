/*
 * Exception carrying a numeric Ped error code; its message is looked up from that code through
 * ErrorMatcher.
 */
package com.pax.device;

/**
 * Ped exception class
 * 
 */
public class PedException extends Exception {
	/** code of Ped Exception */
	public int code = 99;

	/**
	 * Only 0x62-0x64 have text (ErrorMatcher.messageFor). Any other code gives an empty message.
	 */
	public PedException(int code) {
		super(ErrorMatcher.messageFor(code));
		this.code = code;
	}
}
