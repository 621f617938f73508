/*
 * Client-side wrapper for the card service published under "com.pos.service.card". Each public
 * operation looks up the service through ServiceManager on every call and forwards its arguments
 * over Binder; a RemoteException is logged and becomes -1, or null for getParameters. A single
 * instance is built when the class loads, and its constructor picks a Looper for the event handler
 * and registers one CardListener stub with the service. Service callbacks reach that stub as
 * Handler messages with codes 1 to 3, and EventHandler delivers them on the looper's thread to
 * every EventListener in mListeners. registerListener, unregisterListener and the handler all use
 * that list under its own lock.
 */
package com.pos.sdk.card;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;
import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 
* 用来实现Card的各个功能 
*/ 
public class PosCardManager {
	
	private static final String TAG="PosCardManager";
	private static final boolean DEBUG = PosConstants.DEBUG;
	/**
	 * Created during class initialization, so the constructor runs on whichever thread first
	 * touches the class, and that thread's Looper decides where listener callbacks run.
	 */
	private static PosCardManager mInstance = new PosCardManager();
	/**
	 * The three message codes are shared by CardListener, which posts them, and EventHandler,
	 * which switches on them; a code with no case there is dropped.
	 */
	private static final int CARD_MSG_ONINFO = 1;
	private static final int CARD_MSG_ONERROR = 2;
	private static final int CARD_MSG_DETECTED = 3;
	/**
	 * Null only when neither the constructing thread nor the process has a Looper; CardListener
	 * then discards every callback.
	 */
	private EventHandler mEventHandler;
	/**
	 * Created once, so every open, openEx, close and closeEx call from this instance passes the
	 * same token object to the service.
	 */
	private IBinder mICallBack;
	/**
	 * The single stub handed to the service; the constructor and the first registerListener call
	 * can both register it.
	 */
	private CardListener mCardListener;
	/**
	 * Holds the application listeners; iteration works on a snapshot, and all reads and writes
	 * here are also wrapped in synchronized on the list itself.
	 */
	private CopyOnWriteArrayList<EventListener> mListeners = new CopyOnWriteArrayList<EventListener>();
	
	/**
	 * Typed accessors over the PosParameters key/value store. getParameters fills an instance with
	 * unflatten, and setParameters sends it back with flatten. It is a non-static inner class, so
	 * each instance is tied to a PosCardManager.
	 */
	public class Parameters extends PosParameters{
		public static final String KEY_PICCCARD_DETECT_OPTIMIZATION = "picccard-detect-optimization";
		public static final String KEY_ICCCARD_APDU_TIMEOUT = "icccard-apdu-timeout";
		public static final String KEY_ICCCARD_GET_RESPONSE = "icccard-get-response"; 

		public void PiccCardSetDetectOptimization(boolean enable){
			set(KEY_PICCCARD_DETECT_OPTIMIZATION,enable);
		}

		public boolean PiccCardGetDetectOptimization(){
			return getBoolean(KEY_PICCCARD_DETECT_OPTIMIZATION);
		}

		public void IccCardSetApduTimeout(int timeout){
			set(KEY_ICCCARD_APDU_TIMEOUT,timeout);
		}

		public int IccCardGetApduTimeout(){
			return getInt(KEY_ICCCARD_APDU_TIMEOUT);
		}

		public void IccCardSetGetResponse(int method){
			set(KEY_ICCCARD_GET_RESPONSE,method);
		}

		public int IccCardGetGetResponse(){
			return getInt(KEY_ICCCARD_GET_RESPONSE);
		}
	}

	public static final int ICCCARD_READER_BAUDRATE_9600 = 0x11;
	public static final int ICCCARD_READER_BAUDRATE_19200 = 0x12;
	public static final int ICCCARD_READER_BAUDRATE_38400 = 0x13;
	public static final int ICCCARD_READER_BAUDRATE_76800 = 0x14;
	public static final String ICCCARD_READER_KEY_BAUDRATE = "icccard-baudrate";
	public static final String ICCCARD_READER_KEY_SLOT = "icccard-slot";
	public static final String ICCCARD_READER_RESET_AFTER_DETECT = "icccard-reset-after-detect";
	public static final int PICCCARD_READER_DETECT_CARD_MODE_ISO14443 = 0;
	public static final int PICCCARD_READER_DETECT_CARD_MODE_EMV = 1;
	public static final int PICCCARD_READER_DETECT_CARD_MODE_A = 0x41;
	public static final int PICCCARD_READER_DETECT_CARD_MODE_B = 0x42;
	public static final int PICCCARD_READER_DETECT_CARD_MODE_M1 = 0x4D;
	public static final int PICCCARD_READER_REMOVE_CARD_MODE_EMV = 0x45;
	public static final int PICCCARD_READER_REMOVE_CARD_MODE_HALT = 0x48;
	public static final int PICCCARD_READER_REMOVE_CARD_MODE_REMOVE = 0x52;
	public static final String PICCCARD_READER_KEY_LOGICAL_CHANNEL = "picccard-logic-channel";
	public static final String PICCCARD_READER_KEY_MODE = "picccard-mode";
	public static final int MEMORYCARD_TYPE_UNKNOW = 0;
	public static final int MEMORYCARD_TYPE_AT88SC101 = 1;
	public static final int MEMORYCARD_TYPE_AT88SC102 = 2;
	public static final int MEMORYCARD_TYPE_AT88SC1604 = 3;
	public static final int MEMORYCARD_TYPE_AT88SC153 = 4;
	public static final int MEMORYCARD_TYPE_AT88SC1608 = 5;
	public static final int MEMORYCARD_TYPE_SLE4428 = 6;
	public static final int MEMORYCARD_TYPE_SLE4442 = 7;
	public static final int MEMORYCARD_TYPE_AT24C01 = 0x10;
	public static final int MEMORYCARD_TYPE_AT24C02 = 0x11;
	public static final int MEMORYCARD_TYPE_AT24C04 = 0x12;
	public static final int MEMORYCARD_TYPE_AT24C08 = 0x13;
	public static final int MEMORYCARD_TYPE_AT24C16 = 0x14;
	public static final int MEMORYCARD_TYPE_AT24C32 = 0x15;
	public static final int MEMORYCARD_TYPE_AT24C64 = 0x16;
	public static final int MEMORYCARD_TYPE_AT24C128 = 0x17;
	public static final int MEMORYCARD_TYPE_AT24C256 = 0x18;
	public static final int MEMORYCARD_TYPE_AT24C512 = 0x19;
	public static final String MEMORYCARD_READER_KEY_CARD_TYPE = "memorycard-type";
	public static final int MAGCARD_DATA_TYPE_PLAIN = 1;
	public static final int MAGCARD_DATA_TYPE_ENCRYPT = 2;
	public static final int MAGCARD_TRACK_TLV_TAG_1 = 1;
	public static final int MAGCARD_TRACK_TLV_TAG_2 = 2;
	public static final int MAGCARD_TRACK_TLV_TAG_3 = 3;
	public static final String MAGCARD_READER_KEY_ENCRYPT_DATA_MODE = "magcard-encrypt-data-mode";
	public static final String MAGCARD_READER_KEY_ENCRYPT_DATA_TTKIDX = "magcard-encrypt-data-ttkidx";
	public static final String MAGCARD_READER_KEY_FETCH_DATA_TYPE = "magcard-fetch-data-type";
	public static final int PICCCARD_INFO_OTHER_CARD_DETECTED = 1;
	/**
	 * The reader categories are single bits (1, 2, 4, 8), so they can be combined with bitwise OR.
	 */
	public static final int POSCARD_READER_CATEGORY_ICC = 0x01;
	public static final int POSCARD_READER_CATEGORY_PICC = 0x02;
	public static final int POSCARD_READER_CATEGORY_MAG = 0x04;
	public static final int POSCARD_READER_CATEGORY_MEMORY = 0x08;
	public static final int POSCARD_ERROR_DETECT_TIMEOUT = 1;
	public static final int POSCARD_ERROR_DETECT_ERROR = 2;
	public static final int SWITCH_CARD_TYPE_ICC_SLOT0 = 0;
	public static final int SWITCH_CARD_TYPE_ICC_SLOT1 = 1;
	public static final int SWITCH_CARD_TYPE_ICC_SLOT2 = 2;
	public static final int SWITCH_CARD_TYPE_PICC = 3;
	public static final int SWITCH_CARD_TYPE_MAG = 4;
	public static final int SWITCH_CARD_TYPE_MEMORY = 5;
	/**
	 * 0x07 is ICC | PICC | MAG (1 | 2 | 4); the MEMORY bit 0x08 is not included.
	 */
	public static final int  POSCARD_READER_ALL = 0x07;

	/**
	 * Always returns the same eagerly built instance; the constructor is private, so no other
	 * instance exists.
	 */
	public static PosCardManager getDefault() {
		return mInstance;
	}

	private PosCardManager() {
		Looper looper;
		// The constructing thread's own Looper is preferred, and the main Looper is the fallback.
		// Example: a plain worker thread without a Looper gets main-thread delivery.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		mICallBack = new Binder();
		mCardListener = new CardListener();
		try {
			// The callback is registered with the service here, before any EventListener exists; a
			// RemoteException is only logged and construction still completes. A service not
			// published yet gets it from registerListener.
			IPosCardService service = getService();
			if (service != null) {
				service.registerListener(mCardListener);
			}
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		// Runs after the service registration attempt, whether or not that attempt succeeded.
		PosUtils.checkVersion("PosCardManager");
	}

	/**
	 * The lookup is not cached, so each call asks ServiceManager again and a restarted service is
	 * reached without rebuilding the manager.
	 */
	private IPosCardService getService() {
		return IPosCardService.Stub.asInterface(ServiceManager.getService("com.pos.service.card"));
	}

	/**
	 * The service's return code is passed through unchanged, and a RemoteException is logged and
	 * reported as -1. Every int-returning forwarder below follows this same pattern.
	 */
	public int M1CardKeyAuth(int blockIndex, int keyId, byte[] key, byte[] uid) {
		try {
			return getService().M1CardKeyAuth(blockIndex, keyId, key, uid);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int M1CardOperateBlock(int blockNo, int blockIndex, int action, int srcBlockNo) {
		try {
			return getService().M1CardOperateBlock(blockNo, blockIndex, action, srcBlockNo);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int M1CardReadBlock(int blockIndex, PosByteArray data) {
		try {
			return getService().M1CardReadBlock(blockIndex, data);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int M1CardWriteBlock(int blockIndex, byte[] data) {
		try {
			return getService().M1CardWriteBlock(blockIndex, data);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int MemoryCardTransmitCmd(byte[] cmd, PosByteArray resp) {
		try {
			return getService().MemoryCardTransmitCmd(cmd, resp);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int MifareCardTransmitCmd(byte[] cmd, PosByteArray resp) {
		try {
			return getService().MifareCardTransmitCmd(cmd, resp);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int PiccCardTransmitCmd(byte[] cmd, PosByteArray resp) {
		try {
			return getService().PiccCardTransmitCmd(cmd,resp);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int SidCardGetSidInfo(PosByteArray resp) {
		try {
			return getService().SidCardGetSidInfo(resp);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int SidCardTransmitCmd(byte[] cmd, PosByteArray resp) {
		try {
			return getService().SidCardTransmitCmd(cmd,resp);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int ViccCardTransmitCmd(int cmdNo, byte[] cmd, PosByteArray resp) {
		try {
			return getService().ViccCardTransmitCmd(cmdNo,cmd,resp);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	/**
	 * Passes the shared mICallBack token, the same object that open and openEx send.
	 */
	public int close() {
		try {
			return getService().close(mICallBack);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	/**
	 * Like close, but it also names the card type to close and passes the same token.
	 */
	public int closeEx(int cardType) {
		try {
			return getService().closeEx(cardType,mICallBack);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int detectCard(Bundle cardInfo, int timeout) {
		try {
			return getService().detectCard(cardInfo,timeout);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int detectCardEx(String cardInfo, int timeout) {
		try {
			return getService().detectCardEx(cardInfo,timeout);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int getCardInfo(int type, PosCardInfo cardInfo) {
		try {
			return getService().getCardInfo(type,cardInfo);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int getCardInfoList(List<PosCardInfo> cardInfoList) {
		try {
			return getService().getCardInfoList(cardInfoList);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int getCurrentOperation() {
		try {
			return getService().getCurrentOperation();
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	/**
	 * Builds a fresh Parameters object on each call. A RemoteException yields null, so callers
	 * need a null check before editing the result or passing it to setParameters.
	 */
	public Parameters getParameters() {
		try {
			Parameters p = new Parameters();
			p.unflatten(getService().getParameters());
			return p;
		}catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return null;
	}

	/**
	 * open and openEx send the mICallBack token with the request; close and closeEx send that same
	 * object.
	 */
	public int open(int cardType, Bundle info) {
		try {
			return getService().open(cardType,info,mICallBack);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int openEx(int cardType, String info) {
		try {
			return getService().openEx(cardType,info,mICallBack);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	/**
	 * Null and already-present listeners are ignored. Otherwise the listener is added under the
	 * list lock, and the check that follows may register the service-side stub.
	 */
	public void registerListener(EventListener listener) {
		if (DEBUG)
			PosLog.d(TAG,"registerListener listener= "+listener);
		
		synchronized (mListeners) {
			if ((listener != null) && (!mListeners.contains(listener))) {
				// Without multi-user callback support only the latest listener is kept
				if (!PosServiceManager.getDefault().isSupportMultiUsersCallback()){
					mListeners.clear();
				}
					
				mListeners.add(listener);
				// The stub is registered with the service only when the list goes from empty to
				// one entry. Example with multi-user callbacks on: adding A makes the size 1 and
				// registers, then adding B makes it 2 and does not. With them off, the list is
				// cleared first, so every new listener makes the size 1 again and triggers another
				// registration.
				if (mListeners.size() == 1) {
					try {
						getService().registerListener(mCardListener);
					} catch (RemoteException e) {
						ThrowableExtension.printStackTrace(e);
					}
				}
			}
		}
	}

	public int removeCard(Bundle removeInfo) {
		try {
			return getService().removeCard(removeInfo);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int removeCardEx(String removeInfo) {
		try {
			return getService().removeCardEx(removeInfo);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int resetCard() {
		try {
			return getService().resetCard();
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int resetCardEx(String info) {
		try {
			return getService().resetCardEx(info);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	/**
	 * ps must be non-null because flatten is called on it before the service call; a
	 * RemoteException is only logged and nothing is returned.
	 */
	public void setParameters(Parameters ps) {
		try {
			getService().setParameters(ps.flatten());
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public int switchCard(int type, Bundle info) {
		try {
			return getService().switchCard(type,info);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	public int switchCardEx(int type, String info) {
		try {
			return getService().switchCardEx(type,info);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	/**
	 * Only the first nLen bytes of cmd are sent. Example: a 10-byte cmd with nLen 5 sends 5 bytes.
	 * If nLen exceeds cmd.length, the copy is padded with zero bytes. A negative nLen throws
	 * NegativeArraySizeException, which is not caught because only RemoteException is handled.
	 */
	public int transmitApduToCard(byte[] cmd, int nLen, PosByteArray resp, PosByteArray sz) {
		try {
			return getService().transmitApduToCard(Arrays.copyOf(cmd, nLen),resp,sz);
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return -1;
	}

	/**
	 * Removing a listener that is absent or null leaves the list unchanged. The service-side
	 * CardListener stays registered even when the list becomes empty, so later callbacks are still
	 * posted and then reach no listener.
	 */
	public void unregisterListener(EventListener listener) {
		
		if (DEBUG)
			PosLog.d(TAG,"unregisterListener listener= "+listener);
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	/** 
	 * Receives service callbacks and forwards them to the event handler.
	 */ 
	private class CardListener extends IPosCardListener.Stub {
		
		/**
		 * Each callback packs its ints into the message's arg1 and arg2 and hands the message to
		 * the Handler, moving delivery off the Binder thread onto the chosen Looper. Here only
		 * result is carried, and arg2 is 0.
		 */
		public void onCardDetected(int result) {
			if (PosCardManager.this.mEventHandler != null) {
				Message m = PosCardManager.this.mEventHandler.obtainMessage(CARD_MSG_DETECTED, result, 0, null);
				mEventHandler.sendMessage(m);
			}
		}

		/**
		 * result goes into arg1 and becomes the listener's cardType, and error goes into arg2.
		 */
		public void onError(int result, int error) {
			if (PosCardManager.this.mEventHandler != null) {
				Message m = PosCardManager.this.mEventHandler.obtainMessage(CARD_MSG_ONERROR, result, error, null);
				mEventHandler.sendMessage(m);
			}
		}

		/**
		 * result and error become the listener's type and info arguments.
		 */
		public void onInfo(int result, int error) {
			if (PosCardManager.this.mEventHandler != null) {
				Message m = PosCardManager.this.mEventHandler.obtainMessage(CARD_MSG_ONINFO, result, error, null);
				mEventHandler.sendMessage(m);
			}
		}
	}

	/** 
	 * Dispatches card events to the registered listeners.
 	*/ 
	 private class EventHandler extends Handler{
		 /**
		  * Passed as the mgr argument to every listener; the only caller is the constructor, which
		  * supplies this instance.
		  */
		 private PosCardManager mCardManager;

		 public EventHandler(PosCardManager mgr, Looper looper) {
			 super(looper);
			 this.mCardManager = mgr;
		 }

		 /**
		  * Each listener is called inside its own try block, so an exception from one is logged
		  * and the rest still get the event. Messages with any other code fall through the switch
		  * without effect.
		  */
		 public void handleMessage(Message msg) {
			 EventListener l;
			 switch (msg.what) {
			 	case CARD_MSG_ONINFO:
			 		// The list lock is held while listeners run. A listener that calls
			 		// registerListener or unregisterListener on this thread re-enters the lock,
			 		// but another thread making those calls waits until dispatch finishes.
			 		synchronized (mListeners) {
			 			Iterator<EventListener> it = mListeners.iterator();
			 			while(it.hasNext()){
			 				l = it.next();
			 				try{
			 					if(DEBUG)
			 						PosLog.d(TAG,"onInfolistener= "+l);
			 					l.onInfo(mCardManager,msg.arg1,msg.arg2);
			 				}catch(Exception e){
			 					PosLog.e(TAG,"Listener for onInfo failed",e);
			 				}
			 			}
			 		}
			 		break;
			 	// arg1 and arg2 carry the result and error that CardListener.onError packed.
			 	case CARD_MSG_ONERROR:
			 		synchronized (mListeners) {
						Iterator<EventListener> it = mListeners.iterator();
						while (it.hasNext()) {
							l = it.next();
							try {
								if (DEBUG)
									PosLog.d(TAG,"onError listener= "+l);
								l.onError(mCardManager,msg.arg1,msg.arg2);
							} catch (Exception e) {
								PosLog.e(TAG,"Listener for onError failed",e);
							}
						}
					}
			 	
			 		break;
			 	// Only arg1 is used here and becomes the listener's cardType; arg2 is ignored.
			 	case CARD_MSG_DETECTED:
			 		synchronized (mListeners) {
						Iterator<EventListener> it = mListeners.iterator();
						while (it.hasNext()) {
							l = it.next();
							try {
								if (DEBUG)
									PosLog.d(TAG,"onCardDetected listener= "+l);
								l.onCardDetected(mCardManager, msg.arg1);
							} catch (Exception e) {
								PosLog.e(TAG,"Listener for onCardDetected failed",e);
							}
						}
					}
			 		
			 		break;
			 }
		 }
	 }

			/**
			 * Implemented by the application and added through registerListener. Its methods run
			 * on the EventHandler's Looper thread, one event at a time, in the order the service
			 * callbacks were posted.
			 */
			public interface EventListener {
		/** 
		     * Called when a card is detected.
		     * 
		     * @param mgr An instance of a PosCardManager object.
		     * @param cardType The type of card detected.
		     */ 
			public void onCardDetected(PosCardManager mgr,int cardType);
		/** 
		* Called when the card service reports an error.
		*/ 
		public void onError(PosCardManager mgr,int cardType, int error);
		/** 
		    * This callback is called when some info about PiccCard is obtained.
		    * 
		    * @param mgr An instance of a PosCardManager object.
		    * @param type The type of info.
		    * @param info The content of info. 
		    * @see PosCardManager#PICCCARD_INFO_OTHER_CARD_DETECTED
		    */ 
		public void onInfo(PosCardManager mgr,int type, int info);
	}

}
