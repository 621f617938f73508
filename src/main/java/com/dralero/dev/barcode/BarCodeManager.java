/*
 * Gives callers one shared handle to a barcode scanner service reached over Binder. The superclass
 * constructor finds or starts the service and passes its binder to onServiceStart, which wraps it
 * as an IBarCode. scanBarCode and cancelScan then forward to that wrapper.
 */
package com.dralero.dev.barcode;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.dralero.dev.base.AbstractDeviceManager;
import com.dralero.dev.base.BinderRet;
import com.dralero.dev.base.DeviceName;
import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.error.DeviceErrorHandler;

@DeviceName(bName = "dralero_device_bardcode", sName = "DeviceBarCodeService")
public class BarCodeManager extends AbstractDeviceManager {

	private static BarCodeManager mInstance;
	private IBarCode mService;

	private BarCodeManager(Context context) throws Exception {
		super(context);
	}

	/**
	 * Creates the shared instance on first use. If construction throws, the error is only printed
	 * and null is returned, so a later call tries again.
	 */
	public static BarCodeManager getManager(Context context) {
		if (mInstance == null) {
			try {
				mInstance = new BarCodeManager(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mInstance;
	}
	
	
	/**
	 * 取消扫描
	 */
	public void cancelScan(){
		try {
			mService.cancelScan();	
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onServiceStart(IBinder binder) {
		mService = IBarCode.Stub.asInterface(binder);
	}

	/**
	 * 扫描
	 * @return 返回扫描内容
	 * @throws DeviceBaseException 若扫描失败抛出异常
	 */
	public byte[] scanBarCode() throws DeviceBaseException {
		byte[] data = null;
		try {
			BinderRet ret = mService.scanBarCode();
			// The status is checked before the payload is read.
			DeviceErrorHandler.throwException(ret.getRet());
			data = ret.getData();
		} catch (RemoteException e) {
			// Transport failures are rethrown as DeviceBaseException, so callers of scanBarCode
			// handle a single exception type.
			throw new DeviceBaseException(e.toString());
		}
		return data;
	}

}
