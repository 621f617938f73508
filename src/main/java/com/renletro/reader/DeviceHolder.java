/*
 * Process singleton shared by the readers: init fills config and managerInfo once, and later calls
 * return at once because config is no longer null. getConfig and getManagerInfo return null before
 * init; deviceInfo exists from the start.
 */
package com.renletro.reader;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The readers' shared state: one config and manager info, made by the first init, and the
 * connected device. The config stays null until init.
 */
public final class DeviceHolder {
    private static final DeviceHolder INSTANCE = new DeviceHolder();
    private ReaderConfig config;
    private ManagerInfo managerInfo;
    private final DeviceInfo deviceInfo = new DeviceInfo();

    private DeviceHolder() {
    }

    public static void init(Context context) {
        // config is set last, after managerInfo, so it marks a finished init.
        if (INSTANCE.config != null) {
            return;
        }
        ManagerInfo info = new ManagerInfo();
        try {
            info.setSoftVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException err) {
            Logger2.error("init", err);
        }
        INSTANCE.managerInfo = info;
        INSTANCE.config = new ReaderConfig();
    }

    public static DeviceHolder getInstance() {
        return INSTANCE;
    }

    public ReaderConfig getConfig() {
        return config;
    }

    public ManagerInfo getManagerInfo() {
        return managerInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
