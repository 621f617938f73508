/*
 * Implemented by the app and passed to an IPrinter print call, it hears whether that job failed or
 * finished.
 */
package com.dralero.dev.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The printer service's report on one print job.
 */
public interface IPrinterStateChangedListener extends IInterface {
	/**
	 * Subclass in the app process; its constructor attaches DESCRIPTOR.
	 */
	abstract class Stub extends Binder implements IPrinterStateChangedListener {
		private static final String DESCRIPTOR = "com.dralero.dev.printer.IPrinterStateChangedListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	void onPrintError(int errorId, String reason) throws RemoteException;

	void onPrintFinished() throws RemoteException;
}
