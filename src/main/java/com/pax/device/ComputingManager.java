/*
 * Obtains the shared DeviceService in the private constructor and passes this object to
 * DeviceService.register with true. finalize() reverses that: it unregisters, finalizes the
 * service and clears both fields.
 */
package com.pax.device;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import pax.util.DeviceService;

public class ComputingManager {
	private static ComputingManager instance = null;
	private DeviceService service;

	private ComputingManager() throws ComputingException {
		try {
			service = DeviceService.getInstance();
		} catch (ServiceException e) {
			ThrowableExtension.printStackTrace(e);
			// The service's error text decides between codes 0x64 and 0x63, as in
			// ComputingException(String).
			throw new ComputingException(e.getMessage());
		}
		DeviceService.register(this, true);
	}
	
	@Override
	public void finalize() throws ComputingException {
		try {
			if (service != null) {
				System.out.println("ComputingManager finalize()");
				DeviceService.register(this, false);
				service.finalize();
				service = null;
				instance = null;
				super.finalize();
			}
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
			throw new ComputingException((byte)0x63); //0x63~99
		}
	}	
	
}
