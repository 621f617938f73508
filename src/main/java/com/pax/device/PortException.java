/*
 * Exception for channel and port errors that keeps an int code, so negative results are reported
 * as given. The message is resolved before the code is stored. A code without an entry gives an
 * empty message.
 */
package com.pax.device;

public class PortException extends Exception {
	/** code of Port Exception */
	public int code = 99;
	
	/**
	 * The code is an int, so values such as -255 and 100 fit without wrapping.
	 */
	public PortException(int code) {
		super(messageFor(code));
		this.code = code;
	}
	
	private static String messageFor(int code) {
		StringBuffer message = new StringBuffer("");
		switch (code) {
		case 1:
			message.append("The sending buffer is not null.");
			break;
		case 2:
			message.append("Invalid channel number.");
			break;
		case 3:
			message.append("Channel is not open and has not connected with any physical port.");
			break;
		case 4:
			message.append("Sending buffer error(Keep full status for 500ms)");
			break;
		case 5:
			message.append("No available physical ports.");
			break;
		case 11:
			message.append("Device enumeration and configuration process is not complete(USBDEV dedicated)");
			break;
		case 12:
			message.append("Device has been lost power and connection with the host(USBDEV dedicated)");
			break;
		case 13:
			message.append("Unplug and then plug in the device from the host(USBDEV dedicated)");
			break;
		case 14:
			message.append("Device is off(USBDEV dedicated)");
			break;
		// Each paired negative code is the negation of the other's unsigned byte value. For
		// example, -1 is 0xFF, or 255, so it pairs with -255; likewise -2 pairs with -254 and -16
		// with -240.
		case -1:
		case -255:
			message.append("Timeout of receiving buffer data.");
			break;
		case -2:
		case -254:
			message.append("Invalid communication parameter. "
					+ "Communication parameter does not match the string rules or data outside the normal range.");
			break;
		// 0x62, 0x63 and 0x64 are 98, 99 and 100.
		case 0x62:
			message.append("parameter cannot be null");
			break;
		case 0x63:
			message.append("RPC I/O error");
			break;
		case 0x64:
			message.append("Not Support for this device");
			break;
		// -17 to -19 are USB to serial adapter failures and have no paired form.
		case -19:
			message.append("Setting baudrate, parity and stop bits of usb to serial devices error.");
			break;
		case -18:
			message.append("reset usb to serial devices error.");
			break;
		case -17:
			message.append("usb to serial devices are mounted unsuccessful.");
			break;
		case -16:
		case -240:
			message.append("Channel is occupied by the system.");
			break;
		default:
			break;
		}
		return message.toString();
	}	
}
