package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothSocket;

public interface IBtConnectListener {

	/** The socket BtConnectTask connected, or null when it could not. */
	void connectedBt(BluetoothSocket socket);
}
