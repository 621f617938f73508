/*
 * Wraps the device authorization service. On construction, and only if DeviceHost reports itself
 * available, it looks up the "service_authorize" binder, builds a main-looper Handler and
 * registers an AuthorizationCallback. Results arrive on the callback's binder thread and are
 * posted as messages. handleMessage then passes them to the listener on the main thread. A missing
 * binder or a RemoteException goes to DeviceHost.reportError and leaves the service unset.
 */
package com.renletro.device;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.api.AuthorizationManager;
import com.renletro.api.AuthorizationManager.AuthorizationListener;
import com.renletro.authorize.AuthorizationService;
import com.renletro.authorize.AuthorizationService.AuthorizationServiceStub;
import com.renletro.authorize.AuthorizationServiceCallback.AuthorizationCallbackStub;
import com.renletro.service.ServiceLocator;

@SuppressWarnings("unused")
final class AuthorizationManagerImpl implements Callback, AuthorizationManager {
	private DeviceHost context;
	private AuthorizationService authorizationService;
	private AuthorizationListener listener;
	private Handler handler = null;
	private String authorizeAction = "weipos.intent.action.authorize_dialog";
	private String authorDir = "/sdcard/author/";
	
	private AuthorizationCallback callback = new AuthorizationCallback();

	protected AuthorizationManagerImpl() {
		context = DeviceHost.getInstance();
		Log.i("AuthorizationManagerImp", "create AuthorizationManagerImp");
		if (context.isAvailable())
			initService();
	}

	private void initService() {
		Log.i("AuthorizationManagerImp", "init AuthorizationManagerImp");
		ServiceLocator locator = context.getServiceLocator();
		try {
			IBinder binder = locator.getService("service_authorize");
			if (binder != null) {
				authorizationService = AuthorizationServiceStub.asInterface(binder);
				handler = null;
				// The handler exists before registerCallback runs, so a result sent right after
				// registering is posted instead of being dropped by the null check in onResult.
				handler = new Handler(Looper.getMainLooper(), this);
				authorizationService.registerCallback(callback);
			} else {
				context.reportError(String.format("不支持 %s能力！", "AuthorizationManager"));
			}
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
			context.reportError(e.getMessage());
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the main thread. arg1 holds the accept code copied in onResult, and the result
		// is discarded when no listener is set.
		if (listener != null)
			listener.onResult(msg.arg1);
		return false;
	}

	class AuthorizationCallback extends AuthorizationCallbackStub {

		@Override
		public void onResult(int accept) {
			if (handler != null) {
				Message msg = handler.obtainMessage(0);
				msg.arg1 = accept;
				handler.sendMessage(msg);
			}
		}
	}

}
