/*
 * Stores the constructor's context and adds nothing else to BaseModule.
 */
package com.tormerix.bridge;

import android.content.Context;

import com.tormerix.core.module.BaseModule;

/** The terminal's LED lights module of the bridge. */
public class Led extends BaseModule {
    public Led(Context context) {
        this.context = context;
    }
}
