/*
 * Connects the app to the "service_biz_invoke" service and relays its callbacks to an
 * InvokeListener on the main thread. initService runs from the constructor and binds only when the
 * host is both available and ready. It binds the proxy, creates the main-looper handler and
 * registers InvokeCallback under the app id. The callback packs each event into an Object array
 * and posts it with what 0 for data or 1 for status. handleMessage unpacks it by position.
 */
package com.renletro.device;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.api.BizServiceInvoker;
import com.renletro.api.BizServiceInvoker.InvokeListener;
import com.renletro.biz.BizService;
import com.renletro.biz.BizService.BizServiceStub;
import com.renletro.biz.BizServiceCallback.BizServiceCallbackStub;
import com.renletro.service.ServiceLocator;

final class BizServiceInvokerImpl implements BizServiceInvoker, Callback {
	private DeviceHost context;
	private BizService service;
	private InvokeListener listener;
	private InvokeCallback callback = new InvokeCallback();
	private Handler handler = null;

	protected BizServiceInvokerImpl() {
		context = DeviceHost.getInstance();
		if (context.isAvailable())
			initService();
	}

	/**
	 * This catches any Exception, not only RemoteException, so failures from getAppId or register
	 * also end in reportError.
	 */
	private void initService() {
		if (!context.isReady())
			return;

		ServiceLocator locator = context.getServiceLocator();
		try {
			IBinder binder = locator.getService("service_biz_invoke");
			if (binder != null) {
				service = BizServiceStub.asInterface(binder);
				handler = new Handler(Looper.getMainLooper(), this);
				service.register(context.getAppId(), callback);
			} else {
				context.reportError(String.format("不支持 %s能力！", "BizServiceInvoker"));
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			context.reportError(e.getMessage());
		}
	}

	private class InvokeCallback extends BizServiceCallbackStub {

		@Override
		public void onDataReceived(String action, String appId, byte[] data) {
			if (handler != null) {
				final Message msg = handler.obtainMessage(0);
				// The order is action, appId, data. Case 0 of handleMessage reads the same
				// positions, so both sides must change together.
				msg.obj = new Object[] { action, appId, data };
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onStatus(boolean ready, String action) {
			if (handler != null) {
				final Message msg = handler.obtainMessage(1);
				msg.obj = new Object[] { ready, action };
				handler.sendMessage(msg);
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages without a payload are ignored instead of failing on the array cast.
		if (msg == null || msg.obj == null)
			return false;

		switch (msg.what) {
		case 0:
			Object[] data = (Object[]) msg.obj;
			final String action = (String) data[0];
			final String appId = (String) data[1];
			final byte[] bytes = (byte[]) data[2];
			if (listener != null)
				listener.onDataReceived(action, appId, bytes);
			break;
		case 1:
			data = (Object[]) msg.obj;
			// The boolean was autoboxed into the array in onStatus and is unboxed here by the
			// cast.
			final boolean ready = (boolean) data[0];
			final String initMessage = (String) data[1];
			if (listener != null)
				listener.onStatus(ready, initMessage);
			break;
		}
		return false;
	}

	
}
