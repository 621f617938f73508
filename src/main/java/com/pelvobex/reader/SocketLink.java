/*
 * Owns the TCP connection to the decode server and splits its byte stream into packets. connect
 * starts a receive thread that frames each packet from its 5A start and length, queues it and
 * wakes the listener. readByte takes queued packets in arrival order, and send writes on the
 * caller's thread. setHandler must be called before a loss can be reported.
 */
package com.pelvobex.reader;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The TCP link to the decode server. A thread reads the server's packets (see
 * com.pelvobex.packet.PacketParser), keeps them in order for readByte and tells the listener of
 * each (onAuxEvent). A link lost while open is reported to the handler as -3.
 */
class SocketLink {
	private final BluetoothListener listener;
	private Handler handler;
	private Socket socket;
	private volatile boolean closed;
	private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();

	SocketLink(BluetoothListener listener) {
		this.listener = listener;
	}

	void setHandler(Handler handler) {
		this.handler = handler;
	}

	boolean connect(String host, int port) {
		try {
			socket = new Socket();
			// Waits at most 10 seconds for the TCP connection.
			socket.connect(new InetSocketAddress(host, port), 10000);
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			// closed is reset before the reader thread starts, so a loss on this connection is
			// reported.
			closed = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					receive(in);
				}
			}).start();
			return true;
		} catch (IOException | IllegalArgumentException e) {
			Logger2.w("SocketLink", "connect failed: " + e);
			return false;
		}
	}

	private void receive(DataInputStream in) {
		try {
			int start;
			while ((start = in.read()) >= 0) {
				// Bytes before a 5A are skipped, which lets the reader resynchronise after stray
				// data.
				if (start != 0x5A)
					continue;
				int lo = in.readUnsignedByte(), hi = in.readUnsignedByte();
				// The buffer holds the whole packet of L + 4 bytes; for example, L 34 gives 38.
				byte[] packet = new byte[(lo | hi << 8) + 4];
				packet[0] = 0x5A;
				packet[1] = (byte) lo;
				packet[2] = (byte) hi;
				in.readFully(packet, 3, packet.length - 3);
				// The packet is queued before the listener is told, so a reader woken by
				// onAuxEvent finds it.
				packets.add(packet);
				listener.onAuxEvent();
			}
		} catch (IOException e) {
			Logger2.w("SocketLink", "read failed: " + e);
		}
		// Reached at the end of the stream or on a read error; a loss after close has set closed
		// is not reported.
		if (!closed && handler != null)
			handler.obtainMessage(-3, ReaderConstants.errorCodes[3], 0, ReaderConstants.statusMessages[3]).sendToTarget();
	}

	boolean send(byte[] data, int off, int len) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(data, off, len);
			out.flush();
			return true;
		} catch (IOException e) {
			Logger2.w("SocketLink", "send failed: " + e);
			return false;
		}
	}

	/** Copies the server's next packet into buffer, waiting up to 5 s; its length, or 0. */
	int readByte(byte[] buffer) throws InterruptedException {
		// Returns 0 on a 5-second timeout; buffer must fit the largest packet, up to 65539 bytes.
		byte[] packet = packets.poll(5, TimeUnit.SECONDS);
		if (packet == null)
			return 0;
		System.arraycopy(packet, 0, buffer, 0, packet.length);
		return packet.length;
	}

	void close() throws IOException {
		// closed is set before the socket closes, so the reader thread's resulting failure is not
		// reported as a loss.
		closed = true;
		if (socket != null)
			socket.close();
	}
}
