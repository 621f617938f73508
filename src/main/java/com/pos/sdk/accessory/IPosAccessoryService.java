/*
 * Lists the accessory calls (beeper, LEDs, clock, versions, RF registers and raw commands) and a
 * Stub that a service object extends. asInterface finds only an object in the same process through
 * queryLocalInterface. With no local match it returns null instead of a proxy, so the service
 * object must live in this process.
 */
package com.pos.sdk.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;

/**
 * The SDK's side of the binder contract with the terminal's accessory service
 * ("com.pos.service.accessory"): the calls PosAccessoryManager makes.
 */
public interface IPosAccessoryService extends IInterface {
	void unregisterListener(IPosAccessoryListener listener) throws RemoteException;
	void registerListener(IPosAccessoryListener listener) throws RemoteException;
	void setBeep(boolean usefrequent, int interval, int ton) throws RemoteException;
	void setLed(int ledcode, boolean onoff) throws RemoteException;
	void setLedFlash(int onFreq, int offFreq, int ledcode) throws RemoteException;
	byte[] getDateTime() throws RemoteException;
	void setDateTime(byte[] buff) throws RemoteException;
	String getSpVersion() throws RemoteException;
	String getSdkVersion() throws RemoteException;
	String getVersion(int type) throws RemoteException;
	String getApVersion() throws RemoteException;
	int getRFRegister(byte[] data, PosByteArray out) throws RemoteException;
	void setRFRegister(int addr, int type, int value) throws RemoteException;
	int getRFRegisterValue(int addr, int type) throws RemoteException;
	int getAttackedLogs(byte[] data, PosByteArray out) throws RemoteException;
	int transmitRawCmd(boolean resp, byte[] data, PosByteArray out) throws RemoteException;
	int switchI2CInteractive(byte[] data, PosByteArray out) throws RemoteException;

	/** Implemented by the terminal's service; DESCRIPTOR is the name the service is attached under. */
	abstract class Stub extends Binder implements IPosAccessoryService {
		public static final String DESCRIPTOR = "com.pos.sdk.accessory.IPosAccessoryService";

		public Stub() {
			// attachInterface registers this object, so queryLocalInterface with DESCRIPTOR
			// returns it.
			attachInterface(this, DESCRIPTOR);
		}

		/** The service object registered in this process, null when there is none. */
		public static IPosAccessoryService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			// A binder from another process yields null from queryLocalInterface, and therefore
			// null here.
			return iface instanceof IPosAccessoryService ? (IPosAccessoryService) iface : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
