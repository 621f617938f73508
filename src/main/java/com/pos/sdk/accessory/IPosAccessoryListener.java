/*
 * Defines the accessory event callbacks. A local object extends Stub, which registers it under a
 * descriptor so that a binder lookup can find it.
 */
package com.pos.sdk.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback interface for accessory events. The service side calls it, and the receiving side
 * implements Stub.
 */
public interface IPosAccessoryListener extends IInterface {
	void onError(int arg1, int arg2) throws RemoteException;

	void onInfo(int arg1, int arg2) throws RemoteException;

	void onTransmitRawCmdRet(byte[] buff) throws RemoteException;

	abstract class Stub extends Binder implements IPosAccessoryListener {
		public Stub() {
			// The descriptor here is the bare interface name, unlike the services' full package
			// names; lookups must use this same string.
			attachInterface(this, "IPosAccessoryListener");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
