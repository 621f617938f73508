/*
 * Only stores the constructor's context; all other behaviour comes from BaseModule.
 */
package com.tormerix.bridge;

import android.content.Context;

import com.tormerix.core.module.BaseModule;

/** The terminal's PIN pad module of the bridge. */
public class Pinpad extends BaseModule {
    public Pinpad(Context context) {
        this.context = context;
    }
}
