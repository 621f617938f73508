/*
 * Stores the constructor's context and adds nothing else to BaseModule.
 */
package com.tormerix.bridge;

import android.content.Context;

import com.tormerix.core.module.BaseModule;

/** The terminal's GPS module of the bridge. */
public class Gps extends BaseModule {
    public Gps(Context context) {
        this.context = context;
    }
}
