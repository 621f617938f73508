/*
 * Obtains the shared DeviceService in the private constructor and calls
 * DeviceService.register(this, true). finalize() reverses that and nulls the service and static
 * instance fields. Failures become PedException with code 99.
 */
package com.pax.device;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import pax.util.DeviceService;

public class PedManager {
	private static PedManager instance = null;
	private DeviceService service;

	private PedManager() throws PedException {
		try {
			service = DeviceService.getInstance();
		} catch (ServiceException e) {
			ThrowableExtension.printStackTrace(e);
			// 99 is the decimal form of 0x63.
			throw new PedException(99); // 0x63
		}
		DeviceService.register(this, true);
	}
	
	@Override
	public void finalize() throws PedException {
		try {
			if (service != null) {
				System.out.println("PedManager finalize()");
				DeviceService.register(this, false);
				service.finalize();
				service = null;
				instance = null;
				super.finalize();
			}
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
			throw new PedException(99); // 0x63
		}
	}
	
	/**
	 * As a non-static inner class, PedData can only be created through a PedManager instance.
	 */
	public class PedData {
		
	}
	
}
