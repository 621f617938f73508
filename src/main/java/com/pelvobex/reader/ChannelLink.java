/*
 * Gives the reader code send and close under other names by delegating to BluetoothClient's send
 * and disconnect.
 */
package com.pelvobex.reader;

/**
 * The reader over a second Bluetooth client (mode 2): writeData sends, close disconnects.
 */
class ChannelLink extends BluetoothClient {

	ChannelLink(BluetoothListener listener) {
		super(listener);
	}

	boolean writeData(byte[] data, int off, int len) {
		return send(data, off, len);
	}

	void close() {
		disconnect();
	}
}
