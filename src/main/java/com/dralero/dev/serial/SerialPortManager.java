package com.dralero.dev.serial;

/**
 * The terminal's serial ports; here only the receiver type that UsbSerialPortInf.open takes.
 */
public class SerialPortManager {
	/** Receives what a serial port reads. */
	public interface SerialReceiver {
	}
}
