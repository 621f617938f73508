/*
 * Wraps the IICCard service in one shared manager that turns its status codes into
 * DeviceBaseException. getManager builds the manager once, and the superclass constructor hands
 * the service's binder to onServiceStart, which stores it in mService. Each call then forwards to
 * mService and passes the code through DeviceErrorHandler before any data is used.
 */
package com.dralero.dev.iccard;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.dralero.dev.base.AbstractDeviceManager;
import com.dralero.dev.base.BinderRet;
import com.dralero.dev.base.DeviceName;
import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.error.DeviceErrorHandler;

/**
 * Contact IC card reader of the terminals that run device services (mid version 2).
 */
@DeviceName(bName = "dralero_device_iccard", sName = "DeviceICCardService")
public class ICCardManager extends AbstractDeviceManager {

	/**
	 * Created by the first successful getManager; later calls ignore their context argument.
	 */
	private static ICCardManager mInstance;
	/** Set during super(context) through onServiceStart. */
	private IICCard mService;

	private ICCardManager(Context context) throws Exception {
		super(context);
	}

	/** Null when the service is missing; the next call tries again. */
	public static ICCardManager getManager(Context context) {
		if (mInstance == null) {
			try {
				mInstance = new ICCardManager(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mInstance;
	}

	@Override
	protected void onServiceStart(IBinder binder) {
		// This runs inside super(context), so mService must keep no initializer: Java would run
		// the initializer after super returns and reset the field.
		mService = IICCard.Stub.asInterface(binder);
	}

	/** 0 no card, 1 card present, 2 card powered; -1 when the remote call fails. */
	public int state() throws DeviceBaseException {
		int state = -1;
		try {
			state = mService.state();
			// A negative state such as -2 throws with errorId -2, while 0, 1 and 2 are returned.
			DeviceErrorHandler.throwException(state);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return state;
	}

	/** Powers the card and returns its ATR. */
	public byte[] reset() throws DeviceBaseException {
		byte[] data = null;
		try {
			BinderRet ret = mService.reset();
			// The code is checked before getData, so a negative code never returns data; a null
			// result comes only from a RemoteException.
			DeviceErrorHandler.throwException(ret.getRet());
			data = ret.getData();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return data;
	}

	/** Sends a command APDU and returns the response, status word included. */
	public byte[] apdu(byte[] command) throws DeviceBaseException {
		byte[] data = null;
		try {
			BinderRet ret = mService.apdu(command);
			DeviceErrorHandler.throwException(ret.getRet());
			data = ret.getData();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return data;
	}

	public void halt() throws DeviceBaseException {
		try {
			DeviceErrorHandler.throwException(mService.halt());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
