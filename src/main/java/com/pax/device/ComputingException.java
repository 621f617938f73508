/*
 * Exception with a one-byte computing error code and a message taken from a fixed table. It is
 * built either from a code directly or from an error text. The text is reduced to 0x64 when it
 * reads as a no-support error, and to 0x63 otherwise.
 */
package com.pax.device;

/**
 * Computing exception class
 * 
 */
public class ComputingException extends Exception {
	/** code of Computing Exception */
	public byte code = 99;
	
	public ComputingException(byte code) {
		super(messageFor(code));
		this.code = code;
	}
	
	public ComputingException(String errMsg) 
	{
		super(messageFor(errMsg));
		// Without a match the code keeps its default 99, which is 0x63 and agrees with the message
		// that messageFor(String) picks.
		if(ErrorMatcher.isNoSupportError(errMsg))
			this.code = (byte)0x64;
	}
	
	/**
	 * 0xF9-0xFF are key, data and cipher failures, and unlisted codes give an empty message.
	 */
	private static String messageFor(byte code) {
		StringBuffer message = new StringBuffer("");
		switch (code) {
		case (byte)0xFF:
			message.append("Parameter iProtoKeyBit error");
			break;
		case (byte)0xFE:
			message.append("Parameter iPubEType error");
			break;
		case (byte)0xFD:
			message.append("Generate data failed");
			break;
		case (byte)0xFC:
			message.append("Random data failed");
			break;
		case (byte)0xFB:
			message.append("Encryption operation failed");
			break;
		case (byte)0xFA:
			message.append("Decryption operation failed");
			break;
		case (byte)0xF9:
			message.append("Encryption and decryption authentication failed");
			break;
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
	
	private static String messageFor(String errMsg) 
	{
		byte code = 0x63;
		if(ErrorMatcher.isNoSupportError(errMsg)) {
			code = (byte)0x64;
		}
		return messageFor(code);
	}
}
