/*
 * Implemented by the app and passed to IPinPad.produceTest, it receives the text output and final
 * result of that test.
 */
package com.dralero.dev.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The PIN pad service's report on one production test.
 */
public interface IProduceTestCallBack extends IInterface {
  /**
   * Subclass in the app process; its constructor attaches DESCRIPTOR.
   */
  abstract class Stub extends Binder implements IProduceTestCallBack {
    private static final String DESCRIPTOR = "com.dralero.dev.pinpad.IProduceTestCallBack";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }

  void excute(String result) throws RemoteException;

  void onSuccess() throws RemoteException;

  /**
   * The failure path adds an int errCode to the text.
   */
  void onFailed(int errCode, String result) throws RemoteException;
}
