/*
 * Behaves as a plain Handler bound to the given looper; the class adds no methods of its own.
 */
package com.landicorp.android.eptapi.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler on which a RemoteListener's events run.
 */
public class PausableHandler extends Handler {

    public PausableHandler(Looper looper) {
        super(looper);
    }
}
