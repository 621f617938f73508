package com.pax.device;

/**
 * Ped exception class
 * 
 */
public class PedException extends Exception {
	/** code of Ped Exception */
	public int code = 99;

	/**
	 * Only 0x62-0x64 have text. Any other code gives an empty message.
	 */
	public PedException(int code) {
		super(messageFor(code));
		this.code = code;
	}

	private static String messageFor(int code) {
		StringBuffer message = new StringBuffer("");
		switch (code) {
		case 0x62:
			message.append("parameter cannot be null");
			break;
		case 0x63:
			message.append("RPC I/O error");
			break;
		case 0x64:
			message.append("Not Support for this device");
			break;
		default:
			break;
		}
		return message.toString();
	}
}
