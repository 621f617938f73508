package com.dralero.dev.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dralero.dev.base.BinderRet;

/**
 * The EMV service's application commands (IEmvServer.getICCardFinancialAppCmd): parameters, card
 * check, offline upload, logs and printing. Codes are negative on failure.
 */
public interface IICCardFinancialAppCmd extends IInterface {
	abstract class Stub extends Binder implements IICCardFinancialAppCmd {
		private static final String DESCRIPTOR = "com.dralero.dev.emv.IICCardFinancialAppCmd";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The object in this process; null when there is none. */
		public static IICCardFinancialAppCmd asInterface(IBinder obj) {
			return obj == null ? null : (IICCardFinancialAppCmd) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	int updateAIDParams(byte source, byte[] param) throws RemoteException;

	int updateCAPKParams(byte source, byte[] param) throws RemoteException;

	BinderRet aidParamRead(byte[] aid) throws RemoteException;

	BinderRet caPublicKeyParamRead(byte[] caData) throws RemoteException;

	int paramsGetting(byte paramType) throws RemoteException;

	BinderRet paramsSettings(byte paramType, byte paramLen) throws RemoteException;

	int updatePublicKey(byte[] publicKey) throws RemoteException;

	int ymodemPramasDownload(IICCardAppMsgReport report) throws RemoteException;

	int checkCard(byte mode, byte subMode, IICCardAppMsgReport report) throws RemoteException;

	int cancelCheck(byte mode, IICCardAppMsgReport report) throws RemoteException;

	int cancelCheckCard() throws RemoteException;

	int abortKernel(byte source, IICCardAppMsgReport report) throws RemoteException;

	int online(byte transCode, byte cardMode, byte[] input, IICCardAppMsgReport report) throws RemoteException;

	BinderRet onlinePackage(byte[] input) throws RemoteException;

	BinderRet collectBatchSent() throws RemoteException;

	int clearBatchSent() throws RemoteException;

	int saveTxnLog(byte[] executeCode) throws RemoteException;

	int clearTransData() throws RemoteException;

	BinderRet buildPrinterData(byte[] functionCode) throws RemoteException;

	int print(byte[] input, IICCardAppMsgReport report) throws RemoteException;

	BinderRet readStorageInfo() throws RemoteException;

	int comTest() throws RemoteException;

	int formartCoreSystem() throws RemoteException;
}
