/*
 * Exception carrying a one-byte clock error code and a fixed message looked up from it. The
 * message is resolved before the code is stored, so the public code field, which defaults to 99
 * (0x63), is then set to the argument.
 */
package com.pax.device;

/**
 * Clock exception class
 * 
 */
public class ClockException extends Exception {
	/** code of Clock Exception */
	public byte code = 99;
	
	public ClockException(byte code) {
		super(messageFor(code));
		this.code = code;
	}
	
	/**
	 * 0x01-0x07 reject date and time fields, 0x61-0x64 are encoding, parameter, RPC and support
	 * faults, and 0xFF is a chip access failure. Any other code yields an empty message.
	 */
	private static String messageFor(byte code) {
		StringBuffer message = new StringBuffer("");
		switch (code) {
		case (byte)0x01:
			message.append("Invalid year");
			break;
		case (byte)0x02:
			message.append("Invalid month");
			break;
		case (byte)0x03:
			message.append("Invalid day");
			break;
		case (byte)0x04:
			message.append("Invalid hour");
			break;
		case (byte)0x05:
			message.append("Invalid minute");
			break;
		case (byte)0x06:
			message.append("Invalid second");
			break;
		case (byte)0x07:
			message.append("Invalid time length");
			break;
		case (byte)0x61:
			message.append("unsupported encoding");
			break;
		case (byte)0x62:
			message.append("parameter invalid");
			break;
		case (byte)0x63:
			message.append("RPC I/O error");
			break;
		case (byte)0x64:
			message.append("Not Support for this device");
			break;
		case (byte)0xFF:
			message.append("failure occured when read/write clock chip");
			break;
		default:
			break;
		}
		return message.toString();
	}
}
