/*
 * Process-wide singleton holding the security processor version and one VerifyData record, whose
 * public fields callers read and write directly. Each init replaces the record with a fresh one
 * that holds only the package name.
 */
package com.renletro.data;

import android.content.Context;

/** What the bridge learnt about the device and the app, for the verify reports. */
public class DeviceData {
    private static final DeviceData INSTANCE = new DeviceData();

    /** The security processor's version. */
    public String spVersion;
    /**
     * Replaced, not cleared, by init, so a reference kept from before still shows the old values.
     */
    public VerifyData verifyData = new VerifyData();

    public static DeviceData getInstance() {
        return INSTANCE;
    }

    /** Starts a new record for this app. */
    public void init(Context context) {
        verifyData = new VerifyData();
        verifyData.packageName = context.getPackageName();
    }

    public static class VerifyData {
        public String sdkVersion;
        public String appVersion;
        public String appName;
        public String packageName;
        public String firmwareVersion;

        @Override
        public String toString() {
            // Unset fields print as "null".
            return "sdkVersion=" + sdkVersion + ", appVersion=" + appVersion + ", appName=" + appName
                    + ", packageName=" + packageName + ", firmwareVersion=" + firmwareVersion;
        }
    }
}
