/*
 * Binds the "service_beep" binder into a BeepService proxy when DeviceHost is available at
 * construction. A missing binder or a RemoteException is reported through DeviceHost.reportError
 * and leaves beepService null.
 */
package com.renletro.device;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.api.BeepManager;
import com.renletro.beep.BeepService;
import com.renletro.beep.BeepService.BeepServiceStub;
import com.renletro.service.ServiceLocator;

@SuppressWarnings("unused")
final class BeepManagerImpl implements BeepManager {
	private DeviceHost context = DeviceHost.getInstance();
	private BeepService beepService;

	/**
	 * The lookup runs only here, and only if the host is available at this moment.
	 */
	BeepManagerImpl() {
		if (context.isAvailable())
			initService();
	}

	private void initService() {
		ServiceLocator locator = context.getServiceLocator();
		try {
			IBinder binder = locator.getService("service_beep");
			if (binder != null)
				beepService = BeepServiceStub.asInterface(binder);
			else
				context.reportError(String.format("不支持 %s能力！", "BeepManager"));
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
			context.reportError(e.getMessage());
		}
	}

	
}
