/*
 * Declares the binder calls for the internal PIN pad: PIN entry, loading main and work keys
 * including SM4 variants, MAC and data encryption, raw RSA, random bytes, version, clock and a few
 * service functions. Key loading and setters return an int status, while calls with data to return
 * wrap the status and the bytes in a BinderRet. PIN entry and production tests report later
 * through a listener.
 */
package com.dralero.dev.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dralero.dev.base.BinderRet;

/**
 * The terminal's internal PIN pad service (binder dralero_device_pinpad). Status codes and
 * BinderRet codes are negative on failure.
 */
public interface IPinPad extends IInterface {
  /**
   * Base for the implementing side; its constructor attaches DESCRIPTOR so asInterface can return
   * it.
   */
  abstract class Stub extends Binder implements IPinPad {
    private static final String DESCRIPTOR = "com.dralero.dev.pinpad.IPinPad";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The service in this process; null when there is none. */
    public static IPinPad asInterface(IBinder obj) {
      return obj == null ? null : (IPinPad) obj.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }

  /**
   * The call returns nothing itself; the PIN block or the failure arrives through listener.
   */
  void getPin(GetPinCmd cmd, IGetPinListener listener) throws RemoteException;

  void cancelGetPin() throws RemoteException;

  void confirmGetPin() throws RemoteException;

  int loadMainkey(int type, byte[] plainMMK, byte[] checkBK) throws RemoteException;

  int loadEncryptedMainkey(int type, byte[] plainMK, byte[] plainMKK) throws RemoteException;

  int loadKekEncryptedMainKey(byte certificateType, byte algorithmType, byte enCapKeyIndex, byte[] enCapData,
      byte[] verify) throws RemoteException;

  int loadSm4Mainkey(int keyType, int keyIndex, byte[] plainMMK, byte[] checkBK) throws RemoteException;

  int loadWorkKey(int type, int mkSKIndex, int keyIndex, byte[] keyData, byte[] checkValue) throws RemoteException;

  int loadSm4WorkKey(int keyType, int mkSKIndex, int keyIndex, byte[] plainWK, byte[] checkWK)
      throws RemoteException;

  int tekDownload(byte irkKeyIndex, byte masterKeyIndex, byte[] encTEK, byte[] parityTEK) throws RemoteException;

  BinderRet getMac(GetMacCmd cmd) throws RemoteException;

  BinderRet encryptData(byte[] frame) throws RemoteException;

  BinderRet encrypt(byte[] src) throws RemoteException;

  BinderRet encryptAndDecryptAndStorage(EDSCmd cmd) throws RemoteException;

  BinderRet encryptAndDecryptRSA(EDRSACmd cmd) throws RemoteException;

  BinderRet getRandom() throws RemoteException;

  BinderRet getPinVersion() throws RemoteException;

  /**
   * Returns the clock value directly, not a status code.
   */
  long getRTCTime() throws RemoteException;

  int setRTCTime(long time) throws RemoteException;

  BinderRet getAuthCode(byte[] info) throws RemoteException;

  BinderRet sendCmd(byte[] cmd) throws RemoteException;

  /**
   * index is a byte, and results arrive through callBack.
   */
  void produceTest(byte index, IProduceTestCallBack callBack) throws RemoteException;

  int setSoftPinPadHeight(int height) throws RemoteException;

  /**
   * cmd carries the signature bytes as a PINSignCmd.
   */
  int firmwareSignAuth(PINSignCmd cmd) throws RemoteException;
}
