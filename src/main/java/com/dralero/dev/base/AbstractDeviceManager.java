/*
 * Base for clients of device services that are published under a Binder name. Construction reads
 * the binder and service names from the subclass's DeviceName annotation and looks up the binder.
 * If the binder is absent, it starts the service by intent and polls until the binder appears. It
 * then hands the binder to onServiceStart and registers a death recipient. When the remote process
 * dies, DeviceDeathNote reruns the start-and-wait path and passes the new binder to
 * onServiceStart.
 */
package com.dralero.dev.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.annotation.Annotation;
import java.util.List;

public abstract class AbstractDeviceManager {
	private Context mContext;
	private String bName, sName;

	public AbstractDeviceManager(Context context) throws Exception {
		mContext = context;
		getDeviceName();
		IBinder binder = makeSureServiceStarted();
		// onServiceStart runs inside the superclass constructor, before subclass field
		// initializers. A subclass field set there must have no initializer, or the initializer
		// overwrites it afterwards.
		onServiceStart(binder);
		try {
			binder.linkToDeath(new DeviceDeathNote(), 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public AbstractDeviceManager(Context context, String deviceName) throws Exception {
		mContext = context;
		// The names are read from the annotation first, so the annotation must be present here
		// too. The given name then replaces only the binder name.
		getDeviceName();
		bName = deviceName;
		IBinder binder = makeSureServiceStarted();
		onServiceStart(binder);
		try {
			binder.linkToDeath(new DeviceDeathNote(), 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public static Intent createExplicitFromImplicitIntent(Context context,
			Intent intent) {
		// Retrieve all services that can match the given intent
		List<ResolveInfo> resInfo = context.getPackageManager()
				.queryIntentServices(intent, 0);

		// Make sure only one match was found
		if (resInfo == null || resInfo.size() != 1) {
			// Both no match and several matches give null, and the caller treats that as a missing
			// service.
			return null;
		}

		// Get component info and create ComponentName
		ResolveInfo serviceInfo = resInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);

		// Create a new intent. Use the old one for extras and such reuse
		Intent explicitIntent = new Intent(intent);

		// Set the component to be explicit
		explicitIntent.setComponent(component);

		return explicitIntent;
	}

	private void getDeviceName() {
		if (bName == null || sName == null) {
			Annotation an = getClass().getAnnotation(DeviceName.class);
			String binderName = null;
			String serviceName = null;
			if (an instanceof DeviceName) {
				binderName = ((DeviceName) an).bName();
				serviceName = ((DeviceName) an).sName();
			}
			if (TextUtils.isEmpty(binderName) || TextUtils.isEmpty(serviceName)) {
				throw new IllegalArgumentException("unknown DeviceName");
			}
			bName = binderName;
			sName = serviceName;
		}
	}

	private IBinder makeSureServiceStarted() throws Exception {
		IBinder binder = ServiceManager.getService(bName);
		// Keeps polling every 50 ms until the named binder is registered and alive.
		if (binder == null || !binder.isBinderAlive()) {
			pullDeviceServiceUp();
			do {
				binder = ServiceManager.getService(bName);
				Thread.sleep(50L);
			} while (binder == null || !binder.isBinderAlive());
		}
		return binder;
	}

	private void pullDeviceServiceUp() throws Exception {
		Intent intent = new Intent(sName);
		// From Lollipop on, startService rejects implicit intents, so the action name is first
		// resolved to one explicit component.
		if (mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			intent = createExplicitFromImplicitIntent(mContext, intent);
			if (intent == null) {
				throw new Exception("Device Service Doesn't exsist");
			}
		}
		if (mContext.startService(intent) != null) {
			return;
		}
		throw new Exception("Device Service Doesn't exsist");
	}

	protected abstract void onServiceStart(IBinder binder);

	/**
	 * Names set here affect only later lookups, such as the restart in DeviceDeathNote. The
	 * constructor has already bound by the time a caller holds the instance.
	 */
	public void setDeviceName(String bName, String sName) {
		this.bName = bName;
		this.sName = sName;
	}

	private class DeviceDeathNote implements IBinder.DeathRecipient {
		private DeviceDeathNote() {
		}

		public void binderDied() {
			Log.e("_DeathNote_", bName + "  is dead, restart it");
			try {
				pullDeviceServiceUp();
				IBinder binder = makeSureServiceStarted();
				onServiceStart(binder);
				// The restarted service gives a new binder, so the recipient must be linked to it
				// to catch later deaths.
				binder.linkToDeath(this, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
