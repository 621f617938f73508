/*
 * Lazily created process-wide singleton implementing LcdManager; the context argument is never
 * stored.
 */
package com.dralero.mid.imp.socketimp;

import android.content.Context;

import com.dralero.mid.inf.LcdManager;

/**
 * The terminal's LCD of version 1 terminals; DeviceFactory.getLcdManager hands it out once the
 * shell monitor is there.
 */
class LcdManagerImp implements LcdManager {

    private static LcdManagerImp instance;

    private LcdManagerImp() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance; later calls return that
     * instance whatever context they pass.
     */
    static synchronized LcdManagerImp getInstance(Context context) {
        if (instance == null) {
            instance = new LcdManagerImp();
        }
        return instance;
    }
}
