/*
 * Fetches the shared DeviceService in the private constructor and calls
 * DeviceService.register(this, true). finalize() calls register with false, finalizes the service
 * and clears the service and instance fields. Errors become PortException 99.
 */
package com.pax.device;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import pax.util.DeviceService;

public class PortManager {
	private static PortManager instance = null;
	private boolean opened = false;
	private DeviceService service;
	
	private PortManager() throws PortException {
		try {
			service = DeviceService.getInstance();
		} catch (ServiceException e) {
			ThrowableExtension.printStackTrace(e);
			// 99 equals 0x63, the "RPC I/O error" entry in PortException.
			throw new PortException(99); // 0x63
		}
		DeviceService.register(this, true);
	}
	
	@Override
	public void finalize() throws PortException {
		try {
			if (service != null) {
				System.out.println("PortManager finalize()");
				DeviceService.register(this, false);
				service.finalize();
				service = null;
				instance = null;
				super.finalize();
			}
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
			throw new PortException(99); // 0x63
		}
	}
	
}
