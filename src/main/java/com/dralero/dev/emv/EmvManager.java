/*
 * Shared client handle to the EMV device service, built like the other device managers: the
 * superclass finds or starts the service, and onServiceStart wraps its binder as IEmvServer. Each
 * getter asks the service for a sub-interface binder and wraps it in a new manager for card
 * application, kernel or load-to-kernel commands.
 */
package com.dralero.dev.emv;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.dralero.dev.base.AbstractDeviceManager;
import com.dralero.dev.base.DeviceName;

@DeviceName(bName = "dralero_device_emv", sName = "DeviceEmvService")
public class EmvManager extends AbstractDeviceManager {
	/**
	 * 读取下位机数据超时
	 */
	public static  short SOCKET_READ_TIMEOUT_EXCEPTION = 0x0001;
	/**
	 * 消息非法
	 */
	public static short INVALID_PACKET_EXCEPTION = 0x0002;
	private static EmvManager mInstance;
	private IEmvServer mService;

	private EmvManager(Context context) throws Exception {
		super(context);
	}

	/**
	 * Returns null if construction failed. The failure is only printed, and the next call retries.
	 */
	public static EmvManager getManager(Context context) {
		if (mInstance == null) {
			try {
				mInstance = new EmvManager(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mInstance;
	}
	
	/**
	 * 获取操作金融卡相关接口的 ICCardFinancialAppCmdManager 对象
	 * @return ICCardFinancialAppCmdManager 对象
	 */
	public ICCardFinancialAppCmdManager getICCardFinancialAppCmdManager() {
		try {
			// Each call builds a new wrapper around the binder the service returns at that moment.
			// A transport error is printed and null is returned.
			return new ICCardFinancialAppCmdManager(
					mService.getICCardFinancialAppCmd());
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 获取操作EMV内核参数相关接口的 ICCardFinancialKernelCmdManager 对象
	 * @return ICCardFinancialKernelCmdManager 对象
	 */
	public ICCardFinancialKernelCmdManager getICCardFinancialKernelCmdManager() {
		try {
			return new ICCardFinancialKernelCmdManager(
					mService.getICCardFinancialKernelCmd());
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * 获取ICCardLoadToKernelRequstCmd
	 * @return ICCardLoadToKernelRequstCmdManager 对象
	 */
	public ICCardLoadToKernelRequstCmdManager getICCardLoadToKernelRequstCmdManager() {
		try {
			return new ICCardLoadToKernelRequstCmdManager(
					mService.getICCardLoadToKernelRequstCmd());
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onServiceStart(IBinder binder) {
		mService = IEmvServer.Stub.asInterface(binder);
	}

}
