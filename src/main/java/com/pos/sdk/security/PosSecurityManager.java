/*
 * Client-side singleton that forwards security, PED and GM operations to a system service looked
 * up by name, and turns the service's asynchronous callbacks into events for app listeners. Each
 * public operation fetches the service binder again, returns its result, and on RemoteException
 * prints the trace and returns a fallback of -1, false, 0 or null. Callbacks arrive at the
 * SecurityListener stub on binder threads, which packs them into Messages. EventHandler, on the
 * looper captured at construction, unpacks them and passes each one to every EventListener in
 * mListeners. The service listener is registered in the constructor and again when the app
 * listener list grows to one entry, and the single mICallBack token goes with the calls for
 * self-check, app service state, PIN entry and cancel.
 */
package com.pos.sdk.security;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class PosSecurityManager {
    private static final String TAG = "PosSecurityManager";
    private static final boolean DEBUG = PosConstants.DEBUG;

    /**
     * Each SECURITY_MSG_ value is a Message.what that SecurityListener posts and EventHandler
     * switches on, so adding a callback needs a new code plus a matching case on both sides.
     */
    private static final int SECURITY_MSG_ONINFO = 1;
    private static final int SECURITY_MSG_ONERROR = 2;

    private static final int SECURITY_MSG_ONKEYBOARD_SHOW = 3;
    private static final int SECURITY_MSG_ONKEYBOARD_INPUT = 4;
    private static final int SECURITY_MSG_ONPED_PINBLOCK_RET = 5;
    private static final int SECURITY_MSG_ONPED_VERIFY_PIN = 6;
    private static final int SECURITY_MSG_ONHW_SELFCHECK_RET = 7;
    private static final int SECURITY_MSG_ONHW_SENSOR_TRIGGERED = 8;
    private static final int SECURITY_MSG_ONPED_KEY_MANAGE = 9;
    
  //SysHwSelfCheck
    public static final int HW_SELF_CHECK_MASK_MAG = 0x01;
    /**
     * Bit flags OR'd together into the mask for SysHwSelfCheck; for example ICC|PICC gives 0x06,
     * and ALL (0xff) also sets the bits above 0x10 that have no named flag here.
     */
    public static final int HW_SELF_CHECK_MASK_ICC = 0x02;
    public static final int HW_SELF_CHECK_MASK_PICC = 0x04;
    public static final int HW_SELF_CHECK_MASK_FLASH = 0x08;
    public static final int HW_SELF_CHECK_MASK_KEY = 0x10;
    public static final int HW_SELF_CHECK_MASK_ALL = 0xff;
    
    
	// SP status
    public static final int SP_STATUS_UNKNOW = -1;
    public static final int SP_STATUS_OK = 0;
    public static final int SP_STATUS_TRIGGERED = 1;
    public static final int SP_STATUS_LOCK = 2;
	
	//SysSetWriteKeyResult/SysGetWriteKeyResult
	public static final int PED_WRITE_KEY_RESULT_OK = 0;
	public static final int PED_WRITE_KEY_RESULT_ERROR_EMPTY = 1;
	public static final int PED_WRITE_KEY_RESULT_ERROR_WRITE = 2;
	public static final int PED_WRITE_KEY_RESULT_ERROR_CHECK = 3;
	
	//PedSetWriteKeyResult/PedGetWriteKeyResult
	public static final int PED_WRITE_KEY_TYPE_SN = 0x01;
	public static final int PED_WRITE_KEY_TYPE_WK = 0x02;

    //PedWriteTIK
	public static final int PED_TLK = 0x01;
    public static final int PED_TMK = 0x02;
    public static final int PED_TPK = 0x03;
    public static final int PED_TAK = 0x04;
    public static final int PED_TDK = 0x05;
    public static final int PED_TEK = 0x06;
    public static final int PED_TTK = 0x09;

    //PedKeyManage
    public static final int PED_KEY_MANAGE_CMD_UNLOCK_TERMINAL_KEY = 0x80;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_A_KEY = 0x81;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_B_KEY = 0x82;
    public static final int PED_KEY_MANAGE_CMD_KEEP_STATE = 0x83;
    public static final int PED_KEY_MANAGE_CMD_UNLOCK_TERMINAL_KEY_NEW = 0x84;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_A_KEY_NEW = 0x85;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_B_KEY_NEW = 0x86;
    public static final int PED_KEY_MANAGE_ERROR_CHANGE_PASSWD = 0xFE9F;
    public static final int PED_KEY_MANAGE_ERROR_PASSWD = 0xFEA0; //wrong password
    public static final int PED_KEY_MANAGE_ERROR_TRY_PASSWD_EXCEED = 0xFE9E;
    
    //PedVerifyPlainPin
    public static final int PED_VERIFY_PIN_TYPE_PLAIN = 0x86;
    public static final int PED_VERIFY_PIN_TYPE_CIPHER = 0x87;
    
    //PedCalDes
	public static final int PED_CALC_DES_MODE_ECB_DEC = 0x00;
	public static final int PED_CALC_DES_MODE_ECB_ENC = 0x01;
	public static final int PED_CALC_DES_MODE_CBC_DEC = 0x02;
	public static final int PED_CALC_DES_MODE_CBC_ENC = 0x03;
	
	//PedGetPinBlock
	public static final int PED_PINBLOCK_FETCH_MODE_TPK = 1;
	public static final int PED_PINBLOCK_FETCH_MODE_DUKPT = 2;
	
	//PedGetPinBlock
	public static final int PED_PINBLOCK_RET_TYPE_DEFAULT = 0x83;
	public static final int PED_PINBLOCK_RET_TYPE_PSAM = 0x92;
	
	//PedGetPinBlock
    public static final int PED_PINBLOCK_KEYBOARD_INPUT = 0x51;
    public static final int PED_PINBLOCK_KEYBOARD_SHOW = 0x55;
    
    //PedGetPinBlock for TPK
    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_0 = 0x00;
    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_1 = 0x01;
    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_2 = 0x02;
    public static final int PED_PINBLOCK_TPK_FMT_HKEPS = 0x03;
    
    //PedGetPinBlock for DUKPT
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_0_KSN_INC = 0x00;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_1_KSN_INC = 0x01;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_2_KSN_INC = 0x02;
    public static final int PED_PINBLOCK_DUKPT_FMT_HKEPS_KSN_INC = 0x03;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_0 = 0x20;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_1 = 0x21;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_2 = 0x22;
    public static final int PED_PINBLOCK_DUKPT_FMT_HKEPS = 0x23;
	
	
	/**
	 * Null only when no looper was found at construction, in which case every SecurityListener
	 * callback is dropped silently.
	 */
	private EventHandler mEventHandler;
    /**
     * A single Binder token for the whole process, because the instance is a singleton, passed to
     * every service call that takes a callback token.
     */
    private IBinder mICallBack;
    /**
     * Created eagerly when the class loads, so the constructor runs on whichever thread first
     * touches PosSecurityManager, and that thread decides which looper delivers events.
     */
    private static PosSecurityManager mInstance = new PosSecurityManager();
    /**
     * Iteration works on a snapshot, and the list is also used as the monitor that
     * registerListener, unregisterListener and handleMessage share.
     */
    private CopyOnWriteArrayList<EventListener> mListeners = new CopyOnWriteArrayList<EventListener>();
    /**
     * One stub for the lifetime of the singleton, so registering it again hands the service the
     * same binder object.
     */
    private SecurityListener mSecurityListener;
	
    public interface EventListener {
		public void onInfo(PosSecurityManager securityManager, int info, int arg2);
		public void onError(PosSecurityManager securityManager, int error, int arg2);
		public void onKeyboardShow(PosSecurityManager securityManager, byte[] byteArray, int status);
		public void onKeyboardInput(PosSecurityManager securityManager, int keycode);
		public void onPedPinBlockRet(PosSecurityManager securityManager, int retCode, byte[] capKey);
		public void onPedVerifyPin(PosSecurityManager securityManager, int retCode, byte[] capKey);
		public void onHwSelfCheckRet(PosSecurityManager securityManager, int retCode, int failReason);
		public void onHwSensorTriggered(PosSecurityManager securityManager, int status, byte[] sensorValue, byte[] triggerTime);
		public void onPedKeyManageRet(PosSecurityManager securityManager, int retCode);
	}
    
    /**
     * Runs on the looper captured in the constructor and calls every registered listener in turn
     * for each message; each call has its own try/catch, so a listener that throws does not stop
     * the ones after it.
     */
    private class EventHandler extends Handler {
		private PosSecurityManager mSecurityManager;

		public EventHandler(PosSecurityManager securityManager, Looper looper) {
			super(looper);
			mSecurityManager = securityManager;
		}

		/**
		 * Message codes without a matching case are ignored.
		 */
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SECURITY_MSG_ONINFO:
				// The lock is held while the listeners run, so a registerListener or
				// unregisterListener call from another thread waits until this dispatch finishes;
				// a listener calling them on this thread re-enters the lock without blocking.
				synchronized(mListeners) {
					for(EventListener listener : mListeners) {
						try {
							if(DEBUG) {
								PosLog.d(TAG, "onInfo listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" +msg.arg2);
							}
							listener.onInfo(mSecurityManager, msg.arg1, msg.arg2);
						} catch (Exception e) {
							PosLog.e(TAG, "Listener for onInfo failed", e);
						}
					}
				}
				break;
				
			case SECURITY_MSG_ONERROR:
				synchronized(mListeners) {
					for(EventListener listener : mListeners) {
						try {
							if(DEBUG) {
								PosLog.d(TAG, "onError listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" +msg.arg2);
							}
							listener.onError(mSecurityManager, msg.arg1, msg.arg2);
						} catch (Exception e) {
							PosLog.e(TAG, "Listener for onError failed", e);
						}
					}
				}
				break;
			// SecurityListener puts status in arg1 and the byte array in obj, so the arguments
			// reach the listener in the order (obj, arg1).
			case SECURITY_MSG_ONKEYBOARD_SHOW:
				synchronized(mListeners) {
					for(EventListener listener : mListeners) {
						try {
							if(DEBUG) {
								PosLog.d(TAG, "onKeyboardShow listener= " + listener + ", msg.arg1= " + msg.arg1);
							}
							listener.onKeyboardShow(mSecurityManager, (byte[])msg.obj, msg.arg1);
						} catch (Exception e) {
							PosLog.e(TAG, "Listener for onKeyboardShow failed", e);
						}
					}
				}
				break;
				
			case SECURITY_MSG_ONKEYBOARD_INPUT:
				synchronized(mListeners) {
					for(EventListener listener : mListeners) {
						try {
							if(DEBUG) {
								PosLog.d(TAG, "onKeyboardInput listener= " + listener + ", msg.arg1= " + msg.arg1);
							}
							listener.onKeyboardInput(mSecurityManager, msg.arg1);
						} catch (Exception e) {
							PosLog.e(TAG, "Listener for onKeyboardInput failed", e);
						}
					}
				}
				break;
				
			case SECURITY_MSG_ONPED_PINBLOCK_RET:
				synchronized(mListeners) {
					for(EventListener listener : mListeners) {
						try {
							if(DEBUG) {
								PosLog.d(TAG, "onPedPinBlockRet listener= " + listener + ", msg.arg1= " + msg.arg1);
							}
							listener.onPedPinBlockRet(mSecurityManager, msg.arg1, (byte[])msg.obj);
						} catch (Exception e) {
							PosLog.e(TAG, "Listener for onPedPinBlockRet failed", e);
						}
					}
				}
				break;
				
			case SECURITY_MSG_ONPED_VERIFY_PIN:
				synchronized(mListeners) {
					for(EventListener listener : mListeners) {
						try {
							if(DEBUG) {
								PosLog.d(TAG, "onPedVerifyPin listener= " + listener + ", msg.arg1= " + msg.arg1);
							}
							listener.onPedVerifyPin(mSecurityManager, msg.arg1, (byte[])msg.obj);
						} catch (Exception e) {
							PosLog.e(TAG, "Listener for onPedVerifyPin failed", e);
						}
					}
				}
				break;
				
			case SECURITY_MSG_ONHW_SELFCHECK_RET:
				synchronized(mListeners) {
					for(EventListener listener : mListeners) {
						try {
							if(DEBUG) {
								PosLog.d(TAG, "onHwSelfCheckRet listener= " + listener + ", msg.arg1= " + msg.arg1);
							}
							listener.onHwSelfCheckRet(mSecurityManager, msg.arg1, msg.arg2);
						} catch (Exception e) {
							PosLog.e(TAG, "Listener for onHwSelfCheckRet failed", e);
						}
					}
				}
				break;
				
			// The two arrays come wrapped in a Bundle because a Message has only one obj slot; the
			// Bundle is read again for every listener inside its try block.
			case SECURITY_MSG_ONHW_SENSOR_TRIGGERED:
				synchronized(mListeners) {
					for(EventListener listener : mListeners) {
						try {
							if(DEBUG) {
								PosLog.d(TAG, "onHwSensorTriggered listener= " + listener + ", triggered= " + msg.arg1);
							}
							Bundle bundle = (Bundle)msg.obj;
							
							byte[] sensorValue = bundle.getByteArray("sensorValue");
							byte[] triggerTime = bundle.getByteArray("triggerTime");
							
							listener.onHwSensorTriggered(mSecurityManager, msg.arg1, sensorValue, triggerTime);
						} catch (Exception e) {
							PosLog.e(TAG, "Listener for onHwSensorTriggered failed", e);
						}
					}
				}
				break;
			case SECURITY_MSG_ONPED_KEY_MANAGE:
				synchronized(mListeners) {
					for(EventListener listener : mListeners) {
						try {
							if(DEBUG) {
								PosLog.d(TAG, "onPedKeyManageRet listener= " + listener + ", triggered= " + msg.arg1);
							}
							listener.onPedKeyManageRet(mSecurityManager, msg.arg1);
						} catch (Exception e) {
							PosLog.e(TAG, "Listener for onPedKeyManageRet failed", e);
						}
					}
				}
				break;
			}
		}
	}
    
    /**
     * Binder-side receiver called by the service on binder threads; each method only posts a
     * Message, so app listeners never run on a binder thread and a slow listener does not hold up
     * the service call.
     */
    private class SecurityListener extends IPosSecurityListener.Stub {
		@Override
		public void onInfo(int arg1, int arg2) {
			if(mEventHandler != null) {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONINFO, arg1, arg2));
			}
		}

		@Override
		public void onError(int err, int arg2) {
			if(mEventHandler != null) {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONERROR, err, arg2));
			}
		}

		@Override
		public void onKeyboardShow(byte[] byteArray, int status) {
			if(mEventHandler != null) {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONKEYBOARD_SHOW, status, 0, byteArray));
			}
		}
		
		@Override
		public void onKeyboardInput(int keycode) {
			if(mEventHandler != null) {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONKEYBOARD_INPUT, keycode, 0));
			}
		}

		@Override
		public void onPedPinBlockRet(int retCode, byte[] capKey) {
			if(mEventHandler != null) {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_PINBLOCK_RET, retCode, 0, capKey));
			}
		}

		@Override
		public void onPedVerifyPin(int retCode, byte[] capKey) {
			if(mEventHandler != null) {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_VERIFY_PIN, retCode, 0, capKey));
			}
			
		}

		@Override
		public void onHwSelfCheckRet(int retCode, int failReason) {
			if(mEventHandler != null) {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONHW_SELFCHECK_RET, retCode, failReason));
			}
		}

		/**
		 * Both arrays are stored in a new Bundle under the keys "sensorValue" and "triggerTime",
		 * which the handler reads back by the same names.
		 */
		@Override
		public void onHwSensorTriggered(int status, byte[] sensorValue, byte[] triggerTime) {
			if(mEventHandler != null) {
				Bundle bundle = new Bundle();
				bundle.putByteArray("sensorValue", sensorValue);
				bundle.putByteArray("triggerTime", triggerTime);
				
				mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONHW_SENSOR_TRIGGERED, status, 0, bundle));
			}
		}

		@Override
		public void onPedKeyManageRet(int retCode) {
			if(mEventHandler != null) {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_KEY_MANAGE, retCode, 0));
			}
		}
	}
    
    /**
     * The same instance is returned every time; no service connection is made here, because the
     * constructor already ran when the class loaded.
     */
    public static PosSecurityManager getDefault() {
		return mInstance;
	}
    
    /**
     * Chooses the delivery thread: the current thread's looper if it has one, otherwise the main
     * looper; only when both are missing does mEventHandler stay null.
     */
    private PosSecurityManager() {
    	Looper looper;
    	if ((looper = Looper.myLooper()) != null) {
    		mEventHandler = new EventHandler(this, looper);
	    } else if ((looper = Looper.getMainLooper()) != null){
	    	mEventHandler = new EventHandler(this, looper);
	    } else {
	    	mEventHandler = null;
	    }
    	
    	// Created before the service calls below, so every wrapper method can pass it without a
    	// null check.
    	mICallBack = new Binder();
    	mSecurityListener = new SecurityListener();
    	
    	try {
			// The service listener is registered once here, before any EventListener exists.
			// Events that arrive before an app listener is added reach the handler but are
			// delivered to an empty list. A service not published yet gets it from registerListener.
			IPosSecurityService service = getService();
			if (service != null) {
				service.registerListener(mSecurityListener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

    	PosUtils.checkVersion(TAG);
	}
    
    /**
     * Looks up the service by name on every call with no caching, so a service that restarts is
     * picked up again; AIDL asInterface returns null when the lookup finds no binder.
     */
    private IPosSecurityService getService() {
    	return IPosSecurityService.Stub.asInterface(
    			ServiceManager.getService("com.pos.service.security"));
	}
    
    //Sensor
    public int SysSensorCheck(byte[] attrBytes, PosByteArray followByteArray) {
		// Every service wrapper below has this shape: call the service directly, return its value,
		// and on RemoteException log it and fall through to a fixed fallback; only RemoteException
		// is caught.
		try {
			return getService().SysSensorCheck(attrBytes, followByteArray);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //EMV/GM
    public int SysActSecurityFun(byte[] apduBytes, PosByteArray emvBytes) {
		try {
			return getService().SysActSecurityFun(apduBytes, emvBytes);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //RemoteUnlock
    public int SysRemoteUnlockReq(int keyType, PosByteArray byteArray) {
		try {
			return getService().SysRemoteUnlockReq(keyType, byteArray);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //RemoteUnlock
    public int SysRemoteUnlockRsp(int keyType, byte[] attrBytes) {
		try {
			return getService().SysRemoteUnlockRsp(keyType, attrBytes);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //SetAppServiceState
    public void SysSetAppServiceState(boolean state) {
		try {
			// Failures here are only printed, because the method returns void, so the caller
			// cannot tell whether the state was set.
			getService().SysSetAppServiceState(state, mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
    
    //GetAppServiceState
    public boolean SysGetAppServiceState() {
		try {
			return getService().SysGetAppServiceState();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// A false result means either that the service reported false or that the call failed
		// remotely.
		return false;
	}
    
    //SysSetWriteKeyResult
    public void SysSetWriteKeyResult(int result) {
		try {
			getService().SysSetWriteKeyResult(result);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
    
    //SysGetWriteKeyResult
    public int SysGetWriteKeyResult() {
		try {
			return getService().SysGetWriteKeyResult();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    /**
     * The mask is built from the HW_SELF_CHECK_MASK_ flags, for example MAG|KEY = 0x11, and it is
     * sent together with the shared mICallBack token.
     */
    public int SysHwSelfCheck(int mask) {
		try {
			return getService().SysHwSelfCheck(mask, mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //PED - Write
    public int PedWriteKey(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) {
		try {
			return getService().PedWriteKey(keyInfo, kcvInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    public int PedWriteKeyVar(int keyIdx, int dstKeyIdx, byte[] keyVar) {
		try {
			return getService().PedWriteKeyVar(keyIdx, dstKeyIdx, keyVar);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    public int PedWriteRsaKey(int keyIdx, byte[] modulus, byte[] exponent) {
		try {
			return getService().PedWriteRsaKey(keyIdx, modulus, exponent);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    public int PedWriteTIK(int groupIdx, int type, int size, byte[] keyValue, byte[] lrc, PedKcvInfo kcvInfo) {
		try {
			return getService().PedWriteTIK(groupIdx, type, size, keyValue, lrc, kcvInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    public int PedSetKeyLayout(byte[] keyLayout, int num) {
		try {
			return getService().PedSetKeyLayout(keyLayout, num);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    public int PedSetKeyTag(byte[] tagList) {
		try {
			return getService().PedSetKeyTag(tagList);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //PED - Read
    public int PedGetKcv(int groupIdx, int type, PedKcvInfo kcvInfoIn, PosByteArray kcvOut) {
		// kcvOut is a PosByteArray holder for output, which is how most read and crypto methods
		// here get byte results back alongside the int status.
		try {
			return getService().PedGetKcv(groupIdx, type, kcvInfoIn, kcvOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //PED - Key Manage
    public int PedKeyManage(int mode) {
		try {
			return getService().PedKeyManage(mode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //PED - Crypto
    public int PedGetRandom(int num, PosByteArray random) {
		try {
			return getService().PedGetRandom(num, random);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    public int PedRsaRecover(int keyIdx, byte[] attrIn, PosByteArray rsaOut) {
		try {
			return getService().PedRsaRecover(keyIdx, attrIn, rsaOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    public int PedCalDes(int mode, int keyIdx, byte[] desIn, PosByteArray desOut) {
		try {
			return getService().PedCalDes(mode, keyIdx, desIn, desOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    public int PedSetIntervalTime(int interval, int timeout) {
		try {
			return getService().PedSetIntervalTime(interval, timeout);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //PED - Secret Key Management
    public int PedSetKeyEntry(String keyName, byte[] keyEntry) {
		try {
			return getService().PedSetKeyEntry(keyName, keyEntry);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    public int PedGetKeyEntry(String keyName, PosByteArray keyEntry) {
		try {
			return getService().PedGetKeyEntry(keyName, keyEntry);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    /**
     * Returns 0 instead of -1 when the remote call fails, so a failure reads the same as an entry
     * of size zero.
     */
    public long PedGetKeyEntrySize(String keyName) {
		try {
			return getService().PedGetKeyEntrySize(keyName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

    public int PedDeleteKeyEntry(String keyName) {
		try {
			return getService().PedDeleteKeyEntry(keyName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    /**
     * Returns null on a remote failure, so callers must null-check before iterating over the
     * names.
     */
    public String[] PedListKeyEntry(String keyName) {
		try {
			return getService().PedListKeyEntry(keyName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

    //PED - Erase
    public int PedErase() {
		try {
			return getService().PedErase();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //PED - Cancel
    public int PedCancelPinBlock() {
		// Passes the same mICallBack token that PedGetPinBlock, PedGetPsamPinBlock and the
		// PIN-verify calls pass.
		try {
			return getService().PedCancelPinBlock(mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //PED - VerifyPlainPin
    public int PedVerifyPlainPin(int type, int timeout, int flag, String dataIn) {
		try {
			return getService().PedVerifyPlainPin(type, timeout, flag, dataIn, mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //PED - VerifyCipherPin
    public int PedVerifyCipherPin(int timeout, int mode, int flag, String dataIn,PedRsaPinKey rsaPinKey) {
		try {
			return getService().PedVerifyCipherPin(timeout, mode, flag, dataIn, rsaPinKey, mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //PED - Pin Block
    public int PedGetPinBlock(int timeout, int mode, int pinFlag, int fetchMode, byte[] accNo,String dataIn) {
		try {
			// The return value is the immediate status of the call; the onPedPinBlockRet path in
			// SecurityListener and EventHandler is a separate channel that this method does not
			// wait for.
			return getService().PedGetPinBlock(timeout, mode, pinFlag, fetchMode, accNo, dataIn, mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //PED - Mac
    public int PedGetMac(int pinFlag, int mode, byte[] macIn, PosByteArray macOut) {
		try {
			return getService().PedGetMac(pinFlag, mode, macIn, macOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //PED - Key Management set Write Key Result
    public void PedSetWriteKeyResult(int type, int result) {
		try {
			// Like SysSetWriteKeyResult, this returns void, so a remote failure is only printed.
			getService().PedSetWriteKeyResult(type, result);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
    
    //PED - Key Management get Write Key Result
    public int PedGetWriteKeyResult(int type) {
		try {
			return getService().PedGetWriteKeyResult(type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //PED - DUKPT
    public int PedDukptIncreaseKsn(int groupIdx) {
		// Paired with PedGetDukptKsn, which reads the KSN for the same groupIdx into the ksn
		// holder.
		try {
			return getService().PedDukptIncreaseKsn(groupIdx);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //PED - DUKPT
    public int PedGetDukptKsn(int groupIdx, PosByteArray ksn) {
		try {
			return getService().PedGetDukptKsn(groupIdx, ksn);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //PED - DUKPT MAC
    public int PedGetMacDukpt(int keyIndex, int keyUsage, byte[] nData, PosByteArray macData, PosByteArray ksn) {
		try {
			return getService().PedGetMacDukpt(keyIndex, keyUsage, nData, macData, ksn);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //PED - DUKPT DES
    public int PedDukptDes(int keyIndex, int keyUsage, byte[] nData, int mode, byte[] iv, PosByteArray desOut, PosByteArray ksn) {
		try {
			return getService().PedDukptDes(keyIndex, keyUsage, nData, mode, iv, desOut, ksn);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //PED - GET PIN_BLOCK in PSAM
    public int PedGetPsamPinBlock(int timeout, int flag, int formatId, byte[] accNo, String dataIn, byte[] desOut) {
		// desOut here is a plain byte[] rather than the PosByteArray holder that the other
		// output-producing calls use.
		try {
			return getService().PedGetPsamPinBlock(timeout, flag, formatId, accNo, dataIn, desOut, mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    //GM
    public String GmGetVersion() {
		// Returns null on a remote failure, as PedListKeyEntry does.
		try {
			return getService().GmGetVersion();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

    //GM - SM2
    public int GmSM2Digest(byte[] digestIdentity, byte[] pubKeyIn, byte[] attachData, PosByteArray digestData) {
		try {
			return getService().GmSM2Digest(digestIdentity, pubKeyIn, attachData, digestData);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //GM - SM2
    public int GmSM2Encrypt(byte[] encryptData, byte[] pubKeyIn, PosByteArray encryptOut) {
		try {
			return getService().GmSM2Encrypt(encryptData, pubKeyIn, encryptOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //GM - SM2
    public int GmSM2Verify(byte[] verataIn, byte[] priKeyIn, byte[] outData) {
		try {
			return getService().GmSM2Verify(verataIn, priKeyIn, outData);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //GM - SM2
    public int GmSM2Decrypt(byte[] decryInBuffer, byte[] priKeyIn, PosByteArray desOut) {
		try {
			return getService().GmSM2Decrypt(decryInBuffer, priKeyIn, desOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //GM - SM2
    public int GmSM2Sign(byte[] signData, byte[] priKeyIn, PosByteArray signOut) {
		try {
			return getService().GmSM2Sign(signData, priKeyIn, signOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //GM - SM3
    public int GmSM3Digest(byte[] attachData, PosByteArray digestData) {
		try {
			return getService().GmSM3Digest(attachData, digestData);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    //GM - Transparent
    public int GmTransmitData(byte[] apduIn, PosByteArray apduOut) {
		try {
			return getService().GmTransmitData(apduIn, apduOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

    public int GmGetInfo(byte[] request, PosByteArray responseIn) {
		try {
			return getService().GmGetInfo(request, responseIn);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
    
	/**
	 * Register a callback to be invoked when some events happen.
	 * @param listener The callback that will be called when the executor want to notify something.
	 */
	public void registerListener(EventListener listener) {
		// Everything runs under the list's monitor, so a register call cannot interleave with a
		// dispatch in EventHandler or with unregisterListener.
		synchronized(mListeners) {
			if(DEBUG) {
				PosLog.d(TAG, "registerListener listener= " + listener);
			}
			// A null or already-registered listener is ignored, so registering the same object
			// twice does not deliver its events twice.
			if(listener != null && !mListeners.contains(listener)) {
				// Without multi-user callback support only the newest listener is kept; for
				// example, registering A and then B clears A, and the list holds just B.
				if(!PosServiceManager.getDefault().isSupportMultiUsersCallback()) {
					mListeners.clear();
				}
				mListeners.add(listener);
				// The service is sent mSecurityListener again whenever the list reaches one entry,
				// which also covers a service that was not found in the constructor. In
				// single-listener mode every new registration clears the list and brings it back
				// to one entry, so each one registers again; in multi-user mode a second listener
				// brings the size to 2 and skips this step.
				if(mListeners.size() == 1) {
					try {
						getService().registerListener(mSecurityListener);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			
			}
		}
	}
	
	/**
	 * Removing a listener, including the last one, does not unregister mSecurityListener from the
	 * service, so later events still reach the handler and go to an empty list; a null or unknown
	 * listener leaves the list unchanged.
	 */
	public void unregisterListener(EventListener listener) {
		if(DEBUG) {
			PosLog.d(TAG, "unregisterListener listener= " + listener);
		}
		synchronized(mListeners) {
			mListeners.remove(listener);
		}
	}
}
