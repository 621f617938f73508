/*
 * Forwards two Bluetooth broadcasts to the client's current callback: each device found, then the
 * end of discovery. The callback is read from the client on every broadcast, so one set or cleared
 * later takes effect at once; with none set, broadcasts are dropped.
 */
package com.pelvobex.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The client's Bluetooth broadcasts: a device found and the end of discovery go to its callback.
 */
class BluetoothReceiver extends BroadcastReceiver {
	private final BluetoothClient client;

	BluetoothReceiver(BluetoothClient client) {
		this.client = client;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothCallback callback = client.callback;
		if (callback == null)
			return;
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
			callback.onDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
			callback.onDiscoveryDone();
	}
}
