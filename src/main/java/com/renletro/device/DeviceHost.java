/*
 * Singleton through which the device managers look up the terminal's ServiceLocator in
 * ServiceManager under SERVICE, take the app's package name as its id, and log errors under one
 * tag. Nothing is cached, so every getServiceLocator, isAvailable or isReady call repeats the
 * lookup.
 */
package com.renletro.device;

import android.app.ActivityThread;
import android.app.Application;
import android.os.ServiceManager;
import android.util.Log;

import com.renletro.service.ServiceLocator;

/** The app's link to the terminal's device services, which the device managers bind through. */
public class DeviceHost {
	private static final String TAG = "DeviceHost";
	/** The system service that hands out the terminal's device services by name. */
	public static final String SERVICE = "com.renletro.service";
	private static final DeviceHost INSTANCE = new DeviceHost();

	public static DeviceHost getInstance() {
		return INSTANCE;
	}

	/** The terminal's services can be reached. */
	public boolean isAvailable() {
		return getServiceLocator() != null;
	}

	/** The app runs, so it has an id to register with the services. */
	public boolean isReady() {
		return getAppId() != null;
	}

	public ServiceLocator getServiceLocator() {
		return ServiceLocator.ServiceLocatorStub.asInterface(ServiceManager.getService(SERVICE));
	}

	/** The app's package name. */
	public String getAppId() {
		// currentApplication is null before the app is created, so the id is null then and isReady
		// is false.
		Application app = ActivityThread.currentApplication();
		return app == null ? null : app.getPackageName();
	}

	public void reportError(String message) {
		// valueOf turns a null message into "null", since Log rejects a null message.
		Log.e(TAG, String.valueOf(message));
	}

	/** A service that was bound and is gone. */
	public void reportMissing(String manager) {
		Log.e(TAG, manager + ": the device service is gone");
	}
}
