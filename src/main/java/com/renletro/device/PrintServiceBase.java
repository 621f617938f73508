/*
 * Binds the print service named by a subclass: bindService asks DeviceHost's ServiceLocator for
 * the binder under getServiceName and keeps its interface in service. Callers check service for
 * null after binding; errors go to DeviceHost's log.
 */
package com.renletro.device;

import android.os.IBinder;
import android.os.RemoteException;

import com.renletro.print.LatticePrintService;
import com.renletro.print.LatticePrintService.LatticePrintServiceStub;

/** A printer manager's binding to its print service, named by the printer. */
abstract class PrintServiceBase {
	protected DeviceHost context = DeviceHost.getInstance();
	protected LatticePrintService service;

	abstract String getServiceName();

	/** Binds the print service unless it is bound; a missing service is reported. */
	void bindService() {
		// A bound service is kept. When the locator can't be reached, nothing is reported and
		// service stays null, so a later call tries again.
		if (service != null || !context.isAvailable()) {
			return;
		}
		try {
			IBinder binder = context.getServiceLocator().getService(getServiceName());
			if (binder != null) {
				service = LatticePrintServiceStub.asInterface(binder);
			} else {
				context.reportError(String.format("不支持 %s能力！", getServiceName()));
			}
		} catch (RemoteException e) {
			context.reportError(e.getMessage());
		}
	}

	void showError(int code, String message) {
		context.reportError(code + " " + message);
	}
}
