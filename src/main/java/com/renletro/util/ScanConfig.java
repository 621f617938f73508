/*
 * One instance, created eagerly and shared; scanTimeout is a plain public field that starts at 0,
 * so no timeout applies until a caller sets it.
 */
package com.renletro.util;

/** Settings of the barcode scan screen, shared by the scan interface and the screen. */
public final class ScanConfig {
    private static final ScanConfig INSTANCE = new ScanConfig();

    /** Milliseconds the scan screen waits for a code. */
    public long scanTimeout;

    private ScanConfig() {
    }

    public static ScanConfig getInstance() {
        return INSTANCE;
    }
}
