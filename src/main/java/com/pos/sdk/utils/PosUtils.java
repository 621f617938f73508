/*
 * Logs, under the caller's tag, that an SDK manager is ready.
 */
package com.pos.sdk.utils;

import com.pos.sdk.PosLog;

public class PosUtils {
    /** Logs which SDK manager started; the managers call it when they are built. */
    public static void checkVersion(String tag) {
        PosLog.d(tag, "pos sdk manager ready");
    }
}
