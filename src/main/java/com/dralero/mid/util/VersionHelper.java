/*
 * Eager singleton that reads a binder name from the DeviceName annotation on ICCardManager and
 * asks ServiceManager whether that service is registered.
 */
package com.dralero.mid.util;

import android.os.ServiceManager;

import com.dralero.dev.base.DeviceName;
import com.dralero.dev.iccard.ICCardManager;

/**
 * The terminal's middleware version: 2 on terminals that run the device services (the IC card's
 * binder service is there), whose devices DeviceFactory takes from socketimp.v8; 1 on the older
 * ones, whose devices are reached through dev_manager's native calls (socketimp).
 */
public class VersionHelper {

    private static final VersionHelper INSTANCE = new VersionHelper();

    private VersionHelper() {
    }

    public static VersionHelper getInstance() {
        return INSTANCE;
    }

    public int getVersion() {
        String binder = ICCardManager.class.getAnnotation(DeviceName.class).bName();
        // The lookup runs on every call and nothing is cached, so the answer follows whether the
        // service is registered at that moment.
        return ServiceManager.getService(binder) != null ? 2 : 1;
    }
}
