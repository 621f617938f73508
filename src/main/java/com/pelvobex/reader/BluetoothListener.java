/*
 * Two callbacks, one for each data source, called from the reading threads.
 */
package com.pelvobex.reader;

/**
 * Told when data arrives: onMainEvent from the reader (Bluetooth), onAuxEvent from the server.
 */
public interface BluetoothListener {

	void onAuxEvent();

	void onMainEvent();
}
