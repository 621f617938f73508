/*
 * Opens a Bluetooth RFCOMM connection to one device off the main thread and hands the resulting
 * socket, or null on failure, to a listener. On API level 10 and below it uses an authenticated
 * socket, otherwise an insecure one, both with the standard Serial Port Profile UUID. The listener
 * is called on the main thread after the blocking connect finishes.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.UUID;

public class BtConnectTask extends AsyncTask<Void,Void,BluetoothSocket> {
	private IBtConnectListener listener;
	private BluetoothSocket socket;
	private BluetoothDevice device;
	private int sdkVersion;
	public BtConnectTask(IBtConnectListener listener, BluetoothDevice device) {
		this.listener = listener;
		this.device = device;
		// Build.VERSION.SDK is a string, so it is parsed to compare against version codes.
		this.sdkVersion = Integer.valueOf(Build.VERSION.SDK);
	}

	@Override
	protected BluetoothSocket doInBackground(Void... voids) {
		try {
			if (this.sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				this.socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
			} else {
				this.socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
			}
			// Blocks until the link is up or the connect throws.
			this.socket.connect();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			try {
				if (this.socket != null) {
					this.socket.close();
				}
			} catch (IOException ex) {
				ThrowableExtension.printStackTrace(ex);
				LogUtils.e("bt socket 关闭失败!");
			}
			// Any failure ends with a null result, so the listener must handle null.
			this.socket = null;
			LogUtils.e("bt socket 连接失败!");
		}
		return this.socket;
	}

	@Override
	protected void onPostExecute(BluetoothSocket bluetoothSocket) {
		if (this.listener != null) {
			this.listener.connectedBt(bluetoothSocket);
		}
	}
}
