/*
 * Exception carrying a one-byte print error code, with a message that ErrorMatcher looks up for
 * that code.
 */
package com.pax.device;

/**
 * Print exception class
 * 
 */
public class PrintException extends Exception {
	/** code of Print Exception */
	public byte code = 99;

	/**
	 * Only 0x62-0x64 have text (ErrorMatcher.messageFor). Any other code gives an empty message.
	 */
	public PrintException(byte code) {
		super(ErrorMatcher.messageFor(code));
		this.code = code;
	}
}
