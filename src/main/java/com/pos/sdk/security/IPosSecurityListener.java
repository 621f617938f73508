/*
 * Declares the callbacks the security service raises: info and error pairs, keyboard-show data
 * with a status, key presses, PIN block and PIN verification results each with a byte array,
 * hardware self-check and sensor-trigger reports, and key-management results. Stub acts as its own
 * binder.
 */
package com.pos.sdk.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback interface for security events. The service side calls it, and the receiving side
 * implements Stub.
 */
public interface IPosSecurityListener extends IInterface {
	void onInfo(int arg1, int arg2) throws RemoteException;

	void onError(int err, int arg2) throws RemoteException;

	void onKeyboardShow(byte[] byteArray, int status) throws RemoteException;

	void onKeyboardInput(int keycode) throws RemoteException;

	void onPedPinBlockRet(int retCode, byte[] capKey) throws RemoteException;

	void onPedVerifyPin(int retCode, byte[] capKey) throws RemoteException;

	void onHwSelfCheckRet(int retCode, int failReason) throws RemoteException;

	void onHwSensorTriggered(int status, byte[] sensorValue, byte[] triggerTime) throws RemoteException;

	void onPedKeyManageRet(int retCode) throws RemoteException;

	abstract class Stub extends Binder implements IPosSecurityListener {
		public Stub() {
			// Attached under the short name "IPosSecurityListener".
			attachInterface(this, "IPosSecurityListener");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
