/*
 * Only stores the constructor's context; all other behaviour comes from BaseModule.
 */
package com.tormerix.bridge;

import android.content.Context;

import com.tormerix.core.module.BaseModule;

/** The terminal's printer module of the bridge. */
public class Printer extends BaseModule {
    public Printer(Context context) {
        this.context = context;
    }
}
