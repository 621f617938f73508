/*
 * Hands out one BT dock object per app name and one DockPort per app, dock and port name. Both are
 * cached in static maps under keys built by DeviceKeys.createKey. A port map entry belongs to the
 * class, not to a BTDocker instance.
 */
package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BTDocker extends Docker {
    private static final Logger logger = Logger.getLogger(BTDocker.class);
    /**
     * The map is concurrent, but the lookup and insert in getInstance still run under
     * synchronized, so together they act as one step.
     */
    private static Map<String, BTDocker> DOCKERS = new ConcurrentHashMap<>();
    private static Map<String, DockPort> SERIAL_PORTS = new ConcurrentHashMap<>();

    public static BTDocker getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static BTDocker getInstance(String appName) {
        BTDocker instance;
        Precondition.checkNotEmpty(appName);
        synchronized (DOCKERS) {
            // Every BTDocker uses the docker name "BT", so the key depends only on the app name.
            String forKey = DeviceKeys.createKey(appName, "BT");
            if (DOCKERS.containsKey(forKey)) {
                instance = DOCKERS.get(forKey);
            } else {
                instance = new BTDocker(appName, "BT");
                DOCKERS.put(forKey, instance);
            }
        }
        return instance;
    }

    private BTDocker(String packageName, String dockerName) {
        super(packageName, dockerName);
    }

    public DockPort getDockPort(String portName) {
        DockPort instance;
        Precondition.checkNotEmpty(portName);
        synchronized (SERIAL_PORTS) {
            // The key includes the package and docker name, so the same port name under another
            // app gets its own DockPort.
            String forKey = DeviceKeys.createKey(this.packageName, this.dockerName, portName);
            if (SERIAL_PORTS.containsKey(forKey)) {
                instance = SERIAL_PORTS.get(forKey);
            } else {
                instance = new DockPort(this.packageName, this.dockerName, portName);
                SERIAL_PORTS.put(forKey, instance);
            }
        }
        return instance;
    }
}
