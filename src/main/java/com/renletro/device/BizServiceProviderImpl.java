/*
 * Looks up the same "service_biz_invoke" binder as BizServiceInvokerImpl but only keeps the
 * BizService proxy and registers no callback. Binding happens once, in the constructor, and only
 * when the host is both available and ready. Otherwise, or when the binder is missing or a
 * RemoteException occurs, service stays null and errors go to reportError.
 */
package com.renletro.device;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.api.BizServiceProvider;
import com.renletro.biz.BizService;
import com.renletro.biz.BizService.BizServiceStub;
import com.renletro.service.ServiceLocator;

final class BizServiceProviderImpl implements BizServiceProvider {
	private DeviceHost context;
	private BizService service;

	BizServiceProviderImpl() {
		context = DeviceHost.getInstance();
		if (context.isAvailable())
			initService();
	}

	private void initService() {
		if (!context.isReady()) return;

		ServiceLocator locator = context.getServiceLocator();
		try {
			IBinder binder = locator.getService("service_biz_invoke");
			if (binder != null) {
				service = BizServiceStub.asInterface(binder);
			} else {
				context.reportError(String.format("不支持 %s能力！", "BizServiceProvder"));
			}
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
			context.reportError(e.getMessage());
		}
	}

	
}
