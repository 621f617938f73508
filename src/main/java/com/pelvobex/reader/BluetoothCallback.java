/*
 * Receives discovery events: one call for each device found, then one call when the search ends.
 */
package com.pelvobex.reader;

import android.bluetooth.BluetoothDevice;

public interface BluetoothCallback {

	public abstract void onDeviceFound(BluetoothDevice device);  //搜索到蓝牙
	
	public abstract void onDiscoveryDone(); //搜索结束
}
