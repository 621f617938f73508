/*
 * Lists the calls the SDK makes into the security service: system checks and service state, PED
 * key loading and key-store entries, PIN entry, MAC and DES operations, DUKPT, and Gm* SM2/SM3
 * operations. Results are an int status in most calls, and output bytes come back in the buffer of
 * PosByteArray arguments. Calls that start or cancel interactive work, such as PIN entry, carry an
 * IBinder token. Stub and asInterface follow the same local-only lookup as the EMV core contract.
 */
package com.pos.sdk.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;

/**
 * The SDK's side of the binder contract with the terminal's security service
 * ("com.pos.service.security"): the calls PosSecurityManager makes.
 */
public interface IPosSecurityService extends IInterface {
	void registerListener(IPosSecurityListener listener) throws RemoteException;
	/**
	 * Each call with a PosByteArray argument can hand bytes back through its buffer field, in
	 * addition to the int result.
	 */
	int SysSensorCheck(byte[] attrBytes, PosByteArray followByteArray) throws RemoteException;
	int SysActSecurityFun(byte[] apduBytes, PosByteArray emvBytes) throws RemoteException;
	int SysRemoteUnlockReq(int keyType, PosByteArray byteArray) throws RemoteException;
	int SysRemoteUnlockRsp(int keyType, byte[] attrBytes) throws RemoteException;
	/**
	 * SysSetAppServiceState, SysHwSelfCheck, PedCancelPinBlock and the PIN entry and verification
	 * calls all pass an IBinder token with the request.
	 */
	void SysSetAppServiceState(boolean state, IBinder token) throws RemoteException;
	boolean SysGetAppServiceState() throws RemoteException;
	void SysSetWriteKeyResult(int result) throws RemoteException;
	int SysGetWriteKeyResult() throws RemoteException;
	int SysHwSelfCheck(int mask, IBinder token) throws RemoteException;
	int PedWriteKey(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) throws RemoteException;
	int PedWriteKeyVar(int keyIdx, int dstKeyIdx, byte[] keyVar) throws RemoteException;
	int PedWriteRsaKey(int keyIdx, byte[] modulus, byte[] exponent) throws RemoteException;
	/**
	 * Takes raw key bytes with a separate size and lrc, and a PedKcvInfo, unlike PedWriteKey,
	 * which takes holder objects only.
	 */
	int PedWriteTIK(int groupIdx, int type, int size, byte[] keyValue, byte[] lrc, PedKcvInfo kcvInfo) throws RemoteException;
	int PedSetKeyLayout(byte[] keyLayout, int num) throws RemoteException;
	int PedSetKeyTag(byte[] tagList) throws RemoteException;
	int PedGetKcv(int groupIdx, int type, PedKcvInfo kcvInfoIn, PosByteArray kcvOut) throws RemoteException;
	int PedKeyManage(int mode) throws RemoteException;
	int PedGetRandom(int num, PosByteArray random) throws RemoteException;
	int PedRsaRecover(int keyIdx, byte[] attrIn, PosByteArray rsaOut) throws RemoteException;
	int PedCalDes(int mode, int keyIdx, byte[] desIn, PosByteArray desOut) throws RemoteException;
	int PedSetIntervalTime(int interval, int timeout) throws RemoteException;
	/**
	 * Key entries are addressed by name: set, get, size as a long, delete, and list, which returns
	 * names as a String[].
	 */
	int PedSetKeyEntry(String keyName, byte[] keyEntry) throws RemoteException;
	int PedGetKeyEntry(String keyName, PosByteArray keyEntry) throws RemoteException;
	long PedGetKeyEntrySize(String keyName) throws RemoteException;
	int PedDeleteKeyEntry(String keyName) throws RemoteException;
	String[] PedListKeyEntry(String keyName) throws RemoteException;
	int PedErase() throws RemoteException;
	int PedCancelPinBlock(IBinder token) throws RemoteException;
	int PedVerifyPlainPin(int type, int timeout, int flag, String dataIn, IBinder token) throws RemoteException;
	int PedVerifyCipherPin(int timeout, int mode, int flag, String dataIn, PedRsaPinKey rsaPinKey, IBinder token) throws RemoteException;
	int PedGetPinBlock(int timeout, int mode, int pinFlag, int fetchMode, byte[] accNo, String dataIn, IBinder token) throws RemoteException;
	int PedGetMac(int pinFlag, int mode, byte[] macIn, PosByteArray macOut) throws RemoteException;
	void PedSetWriteKeyResult(int type, int result) throws RemoteException;
	int PedGetWriteKeyResult(int type) throws RemoteException;
	/**
	 * The DUKPT calls take a group or key index and hand the current KSN back through a
	 * PosByteArray alongside the output.
	 */
	int PedDukptIncreaseKsn(int groupIdx) throws RemoteException;
	int PedGetDukptKsn(int groupIdx, PosByteArray ksn) throws RemoteException;
	int PedGetMacDukpt(int keyIndex, int keyUsage, byte[] nData, PosByteArray macData, PosByteArray ksn) throws RemoteException;
	int PedDukptDes(int keyIndex, int keyUsage, byte[] nData, int mode, byte[] iv, PosByteArray desOut, PosByteArray ksn) throws RemoteException;
	/**
	 * Unlike PedGetPinBlock, the output goes into a plain byte[] desOut rather than a
	 * PosByteArray.
	 */
	int PedGetPsamPinBlock(int timeout, int flag, int formatId, byte[] accNo, String dataIn, byte[] desOut, IBinder token) throws RemoteException;
	String GmGetVersion() throws RemoteException;
	int GmSM2Digest(byte[] digestIdentity, byte[] pubKeyIn, byte[] attachData, PosByteArray digestData) throws RemoteException;
	int GmSM2Encrypt(byte[] encryptData, byte[] pubKeyIn, PosByteArray encryptOut) throws RemoteException;
	/**
	 * GmSM2Verify takes a plain byte[] outData, while the other SM2 calls return output through
	 * PosByteArray.
	 */
	int GmSM2Verify(byte[] verataIn, byte[] priKeyIn, byte[] outData) throws RemoteException;
	int GmSM2Decrypt(byte[] decryInBuffer, byte[] priKeyIn, PosByteArray desOut) throws RemoteException;
	int GmSM2Sign(byte[] signData, byte[] priKeyIn, PosByteArray signOut) throws RemoteException;
	int GmSM3Digest(byte[] attachData, PosByteArray digestData) throws RemoteException;
	int GmTransmitData(byte[] apduIn, PosByteArray apduOut) throws RemoteException;
	int GmGetInfo(byte[] request, PosByteArray responseIn) throws RemoteException;

	/** Implemented by the terminal's service; DESCRIPTOR is the name the service is attached under. */
	abstract class Stub extends Binder implements IPosSecurityService {
		public static final String DESCRIPTOR = "com.pos.sdk.security.IPosSecurityService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service object registered in this process, null when there is none. */
		public static IPosSecurityService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			// A missing local interface, or another type attached under DESCRIPTOR, gives null
			// instead of a ClassCastException. A binder from another process also gives null.
			return iface instanceof IPosSecurityService ? (IPosSecurityService) iface : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
