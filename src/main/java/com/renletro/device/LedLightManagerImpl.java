/*
 * Binds the "service_leds" binder into a LedLightService proxy once, in the constructor, and only
 * if DeviceHost is available then. When the binder is missing or a RemoteException occurs, the
 * error goes to reportError and service stays null.
 */
package com.renletro.device;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.api.LedLightManager;
import com.renletro.led.LedLightService;
import com.renletro.led.LedLightService.LedLightServiceStub;
import com.renletro.service.ServiceLocator;

@SuppressWarnings("unused")
final class LedLightManagerImpl implements LedLightManager {
	private DeviceHost context;
	private LedLightService service;

	LedLightManagerImpl() {
		context = DeviceHost.getInstance();
		if (context.isAvailable())
			initService();
	}

	private void initService() {
		ServiceLocator locator = context.getServiceLocator();
		try {
			IBinder binder = locator.getService("service_leds");
			if (binder != null) {
				service = LedLightServiceStub.asInterface(binder);
			} else {
				context.reportError(String.format("不支持 %s能力！", "LedLightManager"));
			}
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
			context.reportError(e.getMessage());
		}
	}

	


}
