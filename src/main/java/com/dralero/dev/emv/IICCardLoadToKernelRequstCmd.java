/*
 * Declares how the app returns to the kernel what it asked for during a transaction: configuration
 * data, the selected AID, the amount, the account type, PAN confirmation, the PIN, authentication
 * results and answers to prompts.
 */
package com.dralero.dev.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The EMV service's channel for the cardholder's answers to the kernel
 * (IEmvServer.getICCardLoadToKernelRequstCmd). Codes are negative on failure.
 */
public interface IICCardLoadToKernelRequstCmd extends IInterface {
	/**
	 * Base for the implementing side; its constructor attaches DESCRIPTOR so asInterface can
	 * return it.
	 */
	abstract class Stub extends Binder implements IICCardLoadToKernelRequstCmd {
		private static final String DESCRIPTOR = "com.dralero.dev.emv.IICCardLoadToKernelRequstCmd";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The object in this process; null when there is none. */
		public static IICCardLoadToKernelRequstCmd asInterface(IBinder obj) {
			return obj == null ? null : (IICCardLoadToKernelRequstCmd) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	int appConfigData(byte[] data) throws RemoteException;

	int resultOfAIDSelect(byte[] data) throws RemoteException;

	int amountByUser(byte[] data) throws RemoteException;

	int accTypeSelectByUser(byte[] data) throws RemoteException;

	/**
	 * panInfoConfirm and resultOfMessageExcute take a single byte, and the last two methods take a
	 * byte array named bits, rather than encoded data.
	 */
	int panInfoConfirm(byte bit) throws RemoteException;

	int pinByUser(byte[] data) throws RemoteException;

	int resultOfUserAuthentication(byte[] data) throws RemoteException;

	int resultOfMessageExcute(byte bit) throws RemoteException;

	int resultOfElectricCashTip(byte[] bits) throws RemoteException;

	int resultOfIssuerVoiceReference(byte[] bits) throws RemoteException;
}
