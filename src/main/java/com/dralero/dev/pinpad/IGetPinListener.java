/*
 * Implemented by the app and passed with a GetPinCmd to IPinPad.getPin, it receives the progress
 * and outcome of that entry.
 */
package com.dralero.dev.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The PIN pad service's report on one PIN entry.
 */
public interface IGetPinListener extends IInterface {
  /**
   * Subclass in the app process; its constructor attaches DESCRIPTOR.
   */
  abstract class Stub extends Binder implements IGetPinListener {
    private static final String DESCRIPTOR = "com.dralero.dev.pinpad.IGetPinListener";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }

  void onInputChanged(int count) throws RemoteException;

  /**
   * Carries the PIN block bytes.
   */
  void onSuccess(byte[] pinBlock) throws RemoteException;

  void onFailed(int code, String msg) throws RemoteException;

  void onCancel() throws RemoteException;
}
