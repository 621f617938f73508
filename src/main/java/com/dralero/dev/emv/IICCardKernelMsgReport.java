/*
 * Lets the app receive, through handleMessage, each message the kernel sends during the
 * transaction step it was passed to.
 */
package com.dralero.dev.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback for the kernel's messages, sent as an int type plus raw bytes.
 */
public interface IICCardKernelMsgReport extends IInterface {
	/**
	 * Subclass in the app process and implement handleMessage.
	 */
	abstract class Stub extends Binder implements IICCardKernelMsgReport {
		private static final String DESCRIPTOR = "com.dralero.dev.emv.IICCardKernelMsgReport";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	void handleMessage(int type, byte[] data) throws RemoteException;
}
