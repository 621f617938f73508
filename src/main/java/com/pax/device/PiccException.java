package com.pax.device;

/**
 * Picc exception class
 * 
 */
public class PiccException extends Exception {
	/** code of Picc Exception */
	public byte errCode = 99;

	/**
	 * Only 0x62-0x64 have text. Any other code, such as a reader's own result, gives an empty
	 * message.
	 */
	public PiccException(byte code) {
		super(messageFor(code));
		this.errCode = code;
	}

	/**
	 * The code stays 99 (0x63) unless errMsg matches a no-support marker, then it is 0x64. The
	 * message is the table text for that code.
	 */
	public PiccException(String errMsg) {
		super(messageFor(ErrorMatcher.isNoSupportError(errMsg) ? (byte) 0x64 : (byte) 0x63));
		if (ErrorMatcher.isNoSupportError(errMsg))
			this.errCode = (byte) 0x64;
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
