/*
 * Wraps the camera scan screen so that its ending, whether a code, a timeout or a camera that
 * fails to open, is broadcast at most once and only to this app's package. The done flag enforces
 * that limit, and the main-thread handler holds the pending timeout.
 */
package com.renletro.scan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renletro.util.ScanConfig;

/**
 * 扫码: the app's scan screen (com.scan.ScanActivity), whose first code read is broadcast as
 * "BarcodeResultAction" with the extra "code". When ScanConfig's timeout (ms, 0 for none) passes,
 * or the camera cannot open, the scan ends with a broadcast without a code.
 */
public class ScanActivity extends com.scan.ScanActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation, so a timeout changed later applies only to the next scan screen.
        long timeout = ScanConfig.getInstance().scanTimeout;
        if (timeout > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onScanned(null);
                }
            }, timeout);
        }
    }

    /** Ends the scan once: the code read, or null for none. */
    @Override
    protected void onScanned(String code) {
        if (done) {
            return;
        }
        done = true;
        // Drops the pending timeout so it does not run after a code has ended the scan.
        handler.removeCallbacksAndMessages(null);
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", code).setPackage(getPackageName()));
        super.onScanned(code);
    }
}
