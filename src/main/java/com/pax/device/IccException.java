/*
 * Exception holding a one-byte smart card error code. Its message comes from a fixed table:
 * 0x01-0x07 are transfer, slot and reset failures, 0x62-0x64 are parameter, RPC and support
 * errors, and 0xFF is loss of communication or power.
 */
package com.pax.device;

/**
 * Icc exception class
 * 
 */
public class IccException extends Exception {
	/** code of Icc Exception */
	public byte code = 99;
	
	public IccException(byte code) {
		super(messageFor(code));
		this.code = code;
	}
	
	private static String messageFor(byte code) {
		StringBuffer message = new StringBuffer("");
		switch (code) {
		case 0x01:
			message.append("Communication timeout");
			break;
		case 0x02:
			message.append("Card removed during transaction");
			break;
		case 0x03:
			message.append("Parity error");
			break;
		case 0x04:
			message.append("Slot selection error");
			break;
		case 0x05:
			message.append("Data sent too long");
			break;
		case 0x06:
			message.append("Card protocol error");
			break;
		case 0x07:
			message.append("Card reset failure");
			break;
		case 0x62:
			message.append("parameter cannot be null");
			break;
		case 0x63:
			message.append("RPC I/O error");
			break;
		// The cast is needed because 0xFF lies outside byte range; as a byte it is -1.
		case (byte)0xFF:
			message.append("Cannot establish communication or no power");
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
