/*
 * Only stores the constructor's context; all other behaviour comes from BaseModule.
 */
package com.tormerix.bridge;

import android.content.Context;

import com.tormerix.core.module.BaseModule;

/** The terminal's PBOC (IC card payment) kernel module of the bridge. */
public class Pboc extends BaseModule {
    public Pboc(Context context) {
        this.context = context;
    }
}
