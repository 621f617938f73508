/*
 * Fetches the shared DeviceService in the private constructor and then calls
 * DeviceService.register(this, true). finalize() calls register(this, false), finalizes the
 * service and nulls the service and static instance fields. Once finalize() has completed, service
 * is null and a later call does nothing.
 */
package com.pax.device;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import pax.util.DeviceService;

public class BaseSystemManager {
	private static BaseSystemManager instance = null;
	private DeviceService service;
	
	private BaseSystemManager() throws ClockException {
		try {
			service = DeviceService.getInstance();
		} catch (ServiceException e) {
			ThrowableExtension.printStackTrace(e);
			// ClockException maps 0x63 to "RPC I/O error".
			throw new ClockException((byte) 0x63);//0x63~99
		}
		DeviceService.register(this, true);
	}
	
	@Override
	public void finalize() throws ClockException {
		try {
			if (service != null) {
				System.out.println("BaseSystemManager finalize()");
				DeviceService.register(this, false);
				service.finalize();
				service = null;
				instance = null;
				super.finalize();
			}
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
			throw new ClockException((byte) 0x63);//0x63~99
		}
	}	
	
}
