/*
 * Obtains the shared DeviceService in the private constructor and calls
 * DeviceService.register(this, true). finalize() unregisters, finalizes the service and nulls both
 * fields. Errors become FileException.
 */
package com.pax.device;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import pax.util.DeviceService;

public class FileOperateManager {
	private static FileOperateManager instance = null;
	private DeviceService service;

	private FileOperateManager() throws FileException {
		try {
			service = DeviceService.getInstance();
		} catch (ServiceException e) {
			ThrowableExtension.printStackTrace(e);
			throw new FileException(e.getMessage());
		}
		DeviceService.register(this, true);
	}

	@Override
	public void finalize() throws FileException {
		try {
			if (service != null) {
				System.out.println("FileOperateManager finalize()");
				DeviceService.register(this, false);
				service.finalize();
				service = null;
				instance = null;
				super.finalize();
			}
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
			// Any Throwable's message goes through the same no-support check, so a null message
			// yields code 99.
			throw new FileException(e.getMessage());
		}
	}
}
