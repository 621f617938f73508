/*
 * Declares the binder calls for the printer: its state, printing raw data or a bitmap with a
 * strategy value, and the wait timeout.
 */
package com.dralero.dev.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The terminal's printer service (binder dralero_device_printer). Each print call returns at once
 * and reports the outcome to the listener later.
 */
public interface IPrinter extends IInterface {
	/**
	 * Base for the implementing side; its constructor attaches DESCRIPTOR so asInterface can
	 * return it.
	 */
	abstract class Stub extends Binder implements IPrinter {
		private static final String DESCRIPTOR = "com.dralero.dev.printer.IPrinter";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service in this process; null when there is none. */
		public static IPrinter asInterface(IBinder obj) {
			return obj == null ? null : (IPrinter) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	int getPrintState() throws RemoteException;

	void print(byte[] data, IPrinterStateChangedListener listener) throws RemoteException;

	/**
	 * The Bitmap is parceled into the binder transaction, which has a size limit, so a very large
	 * image can make the call fail with an exception.
	 */
	void printBMP(Bitmap bitmap, int strategy, IPrinterStateChangedListener listener) throws RemoteException;

	void printBMPFast(Bitmap bitmap, int strategy, IPrinterStateChangedListener listener) throws RemoteException;

	void setWaitingTimeout(int msec) throws RemoteException;
}
