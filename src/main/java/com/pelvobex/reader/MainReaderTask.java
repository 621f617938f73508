/*
 * Runnable that drains whole frames from the active Bluetooth client and forwards each one,
 * wrapped as a server packet, over the owner's link.
 */
package com.pelvobex.reader;

import com.pelvobex.packet.PacketParser;

/**
 * Relays what the reader sent to the server: each whole frame waiting in the client's buffer goes
 * out as a packet with the session's card id. One task at a time; a task that finds the buffer
 * empty (an earlier one took its data) ends at once.
 */
final class MainReaderTask implements Runnable {
	private final CardReader owner;

	MainReaderTask(CardReader owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Mode 2 reads from the second client; any other mode reads from the main one.
		BluetoothClient client = owner.connectionMode == 2 ? owner.channel : owner.bluetoothChannel;
		if (client == null)
			return;
		// Locking on the client keeps two tasks from splitting one frame between them.
		synchronized (client) {
			byte[] frame = new byte[4096];
			byte[] packet = new byte[4096 + 32];
			while (client.available > 0) {
				int size = client.readFrame(frame, 3000);
				if (size == 0)
					return;
				int n = PacketParser.buildPacket(frame, size, CardReader.deviceId, packet, owner.cardId, false);
				if (!owner.link.send(packet, 0, n)) {
					// A failed send reports -3 and stops, leaving any later frames in the buffer.
					owner.notifyError(-3, false);
					return;
				}
			}
		}
	}
}
