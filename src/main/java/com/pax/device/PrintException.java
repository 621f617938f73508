package com.pax.device;

/**
 * Print exception class
 * 
 */
public class PrintException extends Exception {
	/** code of Print Exception */
	public byte code = 99;

	/**
	 * Only 0x62-0x64 have text. Any other code gives an empty message.
	 */
	public PrintException(byte code) {
		super(messageFor(code));
		this.code = code;
	}

	private static String messageFor(byte code) {
		StringBuffer message = new StringBuffer("");
		switch (code) {
		case (byte)0x62:
			message.append("parameter cannot be null");
			break;
		case (byte)0x63:
			message.append("RPC I/O error");
			break;
		case (byte)0x64:
			message.append("Not Support for this device");
			break;
		default:
			break;
		}
		return message.toString();
	}
}
