/*
 * Declares the binder calls for the contact IC card slot: slot state, card power-up with its ATR,
 * APDU exchange and halt.
 */
package com.dralero.dev.iccard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dralero.dev.base.BinderRet;

/**
 * The terminal's contact IC card service (binder dralero_device_iccard). Codes are negative on
 * failure.
 */
public interface IICCard extends IInterface {
	/**
	 * Base for the implementing side; its constructor attaches DESCRIPTOR so asInterface can
	 * return it.
	 */
	abstract class Stub extends Binder implements IICCard {
		private static final String DESCRIPTOR = "com.dralero.dev.iccard.IICCard";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service in this process; null when there is none. */
		public static IICCard asInterface(IBinder obj) {
			return obj == null ? null : (IICCard) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** 0 no card, 1 card present, 2 card powered. */
	int state() throws RemoteException;

	/** Powers the card; the data is its ATR. */
	BinderRet reset() throws RemoteException;

	/** The card's response to the command APDU, status word included. */
	BinderRet apdu(byte[] command) throws RemoteException;

	/**
	 * Returns only a status; ICCardManager.halt throws when it is negative.
	 */
	int halt() throws RemoteException;
}
