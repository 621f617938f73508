/*
 * Declares the binder calls an app makes to drive the EMV kernel through a card transaction. The
 * contact steps (standardDebitAndCredit…) and the contactless steps (rf…) each take the step's
 * input as raw bytes and an IICCardKernelMsgReport that receives the kernel's messages while the
 * step runs, and each returns an int status. The read methods instead return a BinderRet that
 * pairs a status with result bytes.
 */
package com.dralero.dev.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dralero.dev.base.BinderRet;

/**
 * The EMV service's kernel commands (IEmvServer.getICCardFinancialKernelCmd): contact and
 * contactless transaction steps, kernel data and the card's e-cash balance and logs. Codes are
 * negative on failure.
 */
public interface IICCardFinancialKernelCmd extends IInterface {
	/**
	 * Base for the implementing side; a subclass supplies every method below and becomes the
	 * binder that the service hands out.
	 */
	abstract class Stub extends Binder implements IICCardFinancialKernelCmd {
		private static final String DESCRIPTOR = "com.dralero.dev.emv.IICCardFinancialKernelCmd";

		public Stub() {
			// Attaching under DESCRIPTOR is what lets asInterface find this object again from its
			// binder.
			attachInterface(this, DESCRIPTOR);
		}

		/** The object in this process; null when there is none. */
		public static IICCardFinancialKernelCmd asInterface(IBinder obj) {
			return obj == null ? null : (IICCardFinancialKernelCmd) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	int standardDebitAndCreditStartProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException;

	int standardDebitAndCreditKernelProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException;

	int standardDebitAndCreditCompleteProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException;

	int rfPretreatmentProcess(byte[] data, IICCardKernelMsgReport report) throws RemoteException;

	int rfStartProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException;

	int rfKernelProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException;

	int rfCompleteProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException;

	int offlineAuthStartProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException;

	int inputOnlineRespDataInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException;

	int resetKernel(byte type) throws RemoteException;

	/**
	 * Unlike the transaction steps, this takes no report callback, so the whole answer is in the
	 * returned BinderRet.
	 */
	BinderRet readKernelData(byte[] tags) throws RemoteException;

	BinderRet readCardOfflineBalance(byte type, IICCardKernelMsgReport report) throws RemoteException;

	BinderRet readCardOfflineDoubleBalance(byte type, IICCardKernelMsgReport report) throws RemoteException;

	BinderRet readCardLog(byte mode, IICCardKernelMsgReport report) throws RemoteException;

	BinderRet readCardLoadLog(byte type, byte index, IICCardKernelMsgReport report) throws RemoteException;
}
