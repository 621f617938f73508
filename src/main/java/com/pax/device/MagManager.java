/*
 * The private constructor obtains the shared DeviceService and calls DeviceService.register(this,
 * true). finalize() calls register with false, finalizes the service and nulls both fields, so a
 * repeat call finds service null.
 */
package com.pax.device;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import pax.util.DeviceService;

public class MagManager {
	private static MagManager instance = null;
	private DeviceService service;

	private MagManager() throws MagException {
		try {
			service = DeviceService.getInstance();
		} catch (ServiceException e) {
			ThrowableExtension.printStackTrace(e);
			throw new MagException((byte) 0x63); //0x63~99
		}
		DeviceService.register(this, true);
	}

	@Override
	public void finalize() throws MagException {
		try {
			if (service != null) {
				System.out.println("MagManager finalize()");
				DeviceService.register(this, false);
				service.finalize();
				service = null;
				instance = null;
				super.finalize();
			}
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
			// Any failure during teardown is reported as 0x63.
			throw new MagException((byte)0x63); //0x63~99
		}
	}
}
