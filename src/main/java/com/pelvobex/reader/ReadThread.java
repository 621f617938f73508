/*
 * Background reader for one Bluetooth client, built once the client's input stream exists; it
 * copies each chunk byte by byte into the client's buffer, then signals the listener.
 */
package com.pelvobex.reader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the client's socket into its ring buffer and tells the client's listener after each read.
 * An error or the end of the stream, unless the client broke the connection itself, is a lost
 * connection; the thread ends when the connection is broken.
 */
class ReadThread extends Thread {
	private final BluetoothClient client;
	private final InputStream in;

	ReadThread(BluetoothClient client) {
		this.client = client;
		this.in = client.inputStream;
		// The broken flag is cleared at construction, so a reused client is not taken as closed
		// before run starts.
		client.clearBroken();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		while (!client.broken) {
			int n;
			try {
				n = in.read(buffer);
			} catch (IOException e) {
				n = -1;
			}
			if (n < 0) {
				// A read that ends after the client set broken is its own disconnect, so it is not
				// reported as lost.
				if (!client.broken)
					client.onConnectionLost();
				return;
			}
			for (int i = 0; i < n; i++)
				client.writeByte(buffer[i]);
			BluetoothListener listener = client.listener;
			if (listener != null && n > 0)
				listener.onMainEvent();
		}
	}
}
