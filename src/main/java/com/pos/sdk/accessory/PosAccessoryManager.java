/*
 * Forwards device calls (beep, LED, date-time, version, RF register and raw command) to a system
 * service and relays that service's asynchronous callbacks to app listeners. Outgoing calls go
 * straight through getService() to the service binder. Incoming events take two steps: the service
 * calls the AccessoryListener binder stub on a binder thread, that stub posts a Message to
 * EventHandler, and EventHandler then calls every registered EventListener on its Looper's thread.
 * The register methods and the handler share the listener list and all lock on it, and the stub is
 * registered with the service only while that list is non-empty.
 */
package com.pos.sdk.accessory;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide singleton that forwards every call to the "com.pos.service.accessory" system
 * service. If a call throws RemoteException, the exception goes to ThrowableExtension.printStackTrace. Getters then return null
 * and int calls return -1.
 */
public class PosAccessoryManager {
	private static final String TAG = "PosAccessoryManager";
	private static final boolean DEBUG = PosConstants.DEBUG;
	
	/**
	 * Each LED value is a distinct single bit (0x80, 0x40, 0x20, 0x10) and is passed as ledcode to
	 * setLed and setLedFlash.
	 */
	public static final int LED_RED = 128; 
	public static final int LED_YELLOW = 64; 
	public static final int LED_GREEN = 32; 
	public static final int LED_BLUE = 16;
	
	/**
	 * Internal Message.what codes that only travel from AccessoryListener to EventHandler, so they
	 * need only be distinct within this class.
	 */
	private static final int ACCESSORY_MSG_ONINFO = 1;
	private static final int ACCESSORY_MSG_ONERROR = 2;
	private static final int ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET = 3;

	public static final int RF_REGISTER_ADDR = 0x27;

	public static final int RF_REGISTER_TYPE_A = 0x3d;
	public static final int RF_REGISTER_TYPE_B = 0x3e;

	/**
	 * Type codes for getVersion(int), read by the service; they are hex, so after 0x09 the next
	 * value is 0x10 (decimal 16), not 0x0A.
	 */
	public static final int VERSION_TYPE_SP = 0x01;
	public static final int VERSION_TYPE_MP = 0x02;
	public static final int VERSION_TYPE_AP = 0x03;
	public static final int VERSION_TYPE_HW = 0x04;
	public static final int VERSION_TYPE_SDK = 0x05;
	public static final int VERSION_TYPE_PSN = 0x06;
	public static final int VERSION_TYPE_DSN = 0x07;
	public static final int VERSION_TYPE_DSN2 = 0x08;
	public static final int VERSION_TYPE_KERNEL = 0x09;
	public static final int VERSION_TYPE_FLASHID = 0x10;
	public static final int VERSION_TYPE_CUSTOMER_NAME = 0x11;
	public static final int VERSION_TYPE_CUSTOMER_SUBNAME = 0x12;

	public interface EventListener{
		void onError(PosAccessoryManager posAccessoryManager, int arg1, int arg2);
		void onInfo(PosAccessoryManager posAccessoryManager, int arg1, int arg2);
		void onTransmitRawCmdRet(PosAccessoryManager posAccessoryManager, byte[] buff);
	}
	
	private AccessoryListener mAccessoryListener;
	private EventHandler mEventHandler;
	/**
	 * Copy-on-write means handleMessage iterates a snapshot, so a listener that registers or
	 * unregisters from inside its own callback does not break the loop with a
	 * ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<EventListener> mListeners = new CopyOnWriteArrayList<EventListener>();
	/**
	 * Created eagerly during class initialization, so the constructor runs on whichever thread
	 * first touches the class, and that thread decides which Looper delivers callbacks.
	 */
	private static PosAccessoryManager mInstance = new PosAccessoryManager();
	
	private PosAccessoryManager(){
		Looper looper;
		// Prefers the current thread's Looper; e.g. if the class is first loaded on a worker
		// thread without a Looper, myLooper() is null and callbacks go to the main thread instead.
		// If neither exists the handler stays null and AccessoryListener drops every event.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		// One stub serves the singleton's whole lifetime, so register and unregister hand the
		// service the same binder object.
		mAccessoryListener = new AccessoryListener();
		PosUtils.checkVersion(TAG);
	}
	
	public static PosAccessoryManager getDefault(){
		return mInstance;
	}
	
	/**
	 * The service is looked up again on each call rather than cached, so every forwarding method
	 * reaches whatever binder is currently published under that name.
	 */
	private IPosAccessoryService getService() {
		return IPosAccessoryService.Stub.asInterface(ServiceManager.getService("com.pos.service.accessory"));
	}
	
	/**
	 * Runs on binder threads when the service calls back; each method only packs its arguments
	 * into a Message, so listeners never run on a binder thread.
	 */
	private class AccessoryListener extends IPosAccessoryListener.Stub {

		public void onError(int arg1, int arg2) {
			if(mEventHandler != null){
				mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONERROR ,arg1, arg2));
			}
		}

		public void onInfo(int arg1, int arg2) {
			if(mEventHandler != null){
				mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONINFO ,arg1, arg2));
			}
		}

		public void onTransmitRawCmdRet(byte[] buff) {
			if(mEventHandler != null){
				// The array rides in Message.obj, and every listener receives that same array
				// object.
				mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET , buff));
			}
		}
		
	}
	
	/**
	 * Declared non-static so it can read the outer mListeners; mAccessoryManager is passed to each
	 * listener as its first argument.
	 */
	private class EventHandler extends Handler {

		private PosAccessoryManager mAccessoryManager;
		public EventHandler(PosAccessoryManager accessoryManager, Looper looper) {
			super(looper);
			mAccessoryManager = accessoryManager;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ACCESSORY_MSG_ONINFO:{
					// Holding the lock for the whole pass makes register and unregister on other
					// threads wait until the pass ends; each listener has its own try, so one that
					// throws does not stop the rest from being called.
					synchronized (mListeners) {
						for (EventListener listener : mListeners) {
							try{
								if(DEBUG) PosLog.d(TAG, "onInfo listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
								listener.onInfo(mAccessoryManager, msg.arg1, msg.arg2);
							} catch (Exception e) {
								PosLog.e(TAG, "Listener for onInfo failed", e);
							}
						}
					}
					break;
				}
				case ACCESSORY_MSG_ONERROR:{
					synchronized (mListeners) {
						for (EventListener listener : mListeners) {
							try{
								if(DEBUG) PosLog.d(TAG, "onError listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
								listener.onError(mAccessoryManager, msg.arg1, msg.arg2);
							} catch (Exception e) {
								PosLog.e(TAG, "Listener for onError failed", e);
							}
						}
					}
					break;
				}
				case ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET:{
					synchronized (mListeners) {
						for (EventListener listener : mListeners) {
							try{
								if(DEBUG) PosLog.d(TAG, "onTransmitRawCmdRet listener= " + listener);
								listener.onTransmitRawCmdRet(mAccessoryManager, (byte[]) msg.obj);
							} catch (Exception e) {
								PosLog.e(TAG, "Listener for onTransmitRawCmdRet failed", e);
							}
						}
					}
					break;
				}
			}
		}

	}
	
	/**
	 * Removing a listener that is not present changes nothing, but if the list is empty afterwards
	 * the service is still told to unregister the stub.
	 */
	public void unregisterListener(EventListener listener){
		if(DEBUG) PosLog.d(TAG, "unregisterListener listener= " + listener);
		synchronized (mListeners) {
			mListeners.remove(listener);
			if(mListeners.size() == 0){
				try {
					getService().unregisterListener(mAccessoryListener);
				} catch (RemoteException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
	}

	public void registerListener(EventListener listener){
		synchronized (mListeners) {
			if (DEBUG) PosLog.d(TAG, "registerListener listener= " + listener);
			// Null and already-registered listeners are ignored.
			if (null != listener && !mListeners.contains(listener)) {
				// If the service support multi user, don't clear
				if(!PosServiceManager.getDefault().isSupportMultiUsersCallback()){
					mListeners.clear();
				}
				mListeners.add(listener);
				// The stub is registered only when the list goes from empty to one entry; with
				// multi-user support, adding a second listener makes no remote call.
				if(mListeners.size() == 1){
					try {
						getService().registerListener(mAccessoryListener);
					} catch (RemoteException e) {
						ThrowableExtension.printStackTrace(e);
					}
				}
			}
		}
	}
	
	/**
	 * The void forwarding methods report nothing back, so a caller cannot tell whether the service
	 * applied the value.
	 */
	public void setBeep(boolean usefrequent, int interval, int ton) {
		try {
			getService().setBeep(usefrequent, interval, ton);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public void setLed(int ledcode, boolean onoff) {
		try {
			getService().setLed(ledcode, onoff);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public void setLedFlash(int onFreq, int offFreq, int ledcode) {
		try {
			getService().setLedFlash(onFreq, offFreq, ledcode);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Returns the array the service supplies; null comes from a RemoteException or from the
	 * service itself.
	 */
	public byte[] getDateTime() {
		byte[] buff = null;
		try {
			buff = getService().getDateTime();
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return buff;
	}

	public void setDateTime(byte[] buff) {
		try {
			getService().setDateTime(buff);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public String getSpVersion() {
		String version = null;
		try {
			version =  getService().getSpVersion();
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return version;
	}

	public String getSdkVersion() {
		String version = null;
		try {
			version =  getService().getSdkVersion();
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return version;
	}

	/**
	 * Unlike the fixed getters around it, this takes one of the VERSION_TYPE_ codes and hands it
	 * to the service unchanged.
	 */
	public String getVersion(int type) {
		String version = null;
		try {
			version =  getService().getVersion(type);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return version;
	}

	public String getApVersion() {
		String version = null;
		try {
			version =  getService().getApVersion();
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return version;
	}

	/**
	 * The result is the service's own value; -1 here comes either from the service or from a
	 * RemoteException.
	 */
	public int getRFRegister(byte[] data, PosByteArray out) {
		int ret = -1;
		try {
			ret =  getService().getRFRegister(data, out);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return ret;
	}

	public void setRFRegister(int addr, int type, int value) {
		try {
			getService().setRFRegister(addr, type, value);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public int getRFRegisterValue(int addr, int type) {
		int ret = -1;
		try {
			ret =  getService().getRFRegisterValue(addr, type);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return ret;
	}
	
	public int getAttackedLogs(byte[] data, PosByteArray out) {
		int ret = -1;
		try {
			ret =  getService().getAttackedLogs(data, out);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return ret;
	}

	/**
	 * Returns the service's result directly; onTransmitRawCmdRet events, if any, arrive separately
	 * through AccessoryListener and EventHandler.
	 */
	public int transmitRawCmd(boolean resp, byte[] data, PosByteArray out) {
		int ret = -1;
		try {
			ret =  getService().transmitRawCmd(resp, data, out);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return ret;
	}
	
	public int switchI2CInteractive(byte[] data, PosByteArray out) {
		int ret = -1;
		try {
			ret =  getService().switchI2CInteractive(data, out);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return ret;
	}
}
