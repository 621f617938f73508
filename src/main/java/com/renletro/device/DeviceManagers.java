/*
 * Static factory for the device API. Each method returns a new implementation object, so every
 * call gives a separate manager rather than a shared one. The two factories that take a listener
 * pass it to the new manager's constructor.
 */
package com.renletro.device;

import com.renletro.api.AuthorizationManager;
import com.renletro.api.BeepManager;
import com.renletro.api.BizServiceInvoker;
import com.renletro.api.BizServiceProvider;
import com.renletro.api.DataChannel;
import com.renletro.api.LatticePrinter;
import com.renletro.api.LedLightManager;
import com.renletro.api.MagneticReader;
import com.renletro.api.PhotographManager;

/** Creates the device managers, each bound to its terminal service. */
public final class DeviceManagers {

	/**
	 * Private, so the class only serves its static factories.
	 */
	private DeviceManagers() {
	}

	public static AuthorizationManager authorization() {
		return new AuthorizationManagerImpl();
	}

	public static BeepManager beep() {
		return new BeepManagerImpl();
	}

	public static BizServiceInvoker bizServiceInvoker() {
		return new BizServiceInvokerImpl();
	}

	public static BizServiceProvider bizServiceProvider() {
		return new BizServiceProviderImpl();
	}

	/**
	 * The listener belongs to the channel made here; a second call makes a second channel with its
	 * own listener.
	 */
	public static DataChannel dataChannel(DataChannel.DataChannelListener listener) {
		return new DataChannelImpl(listener);
	}

	public static LatticePrinter latticePrinter() {
		return new LatticePrinterImpl();
	}

	public static LedLightManager ledLight() {
		return new LedLightManagerImpl();
	}

	public static MagneticReader magneticReader() {
		return new MagneticReaderImpl();
	}

	/**
	 * As with dataChannel, each call builds a new manager bound to the listener given.
	 */
	public static PhotographManager photograph(PhotographManager.PhotographListener listener) {
		return new PhotographManagerImpl(listener);
	}
}
