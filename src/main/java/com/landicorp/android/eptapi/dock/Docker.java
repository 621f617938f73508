/*
 * Abstract base that only stores the package and dock names for subclasses; nothing here reads
 * them.
 */
package com.landicorp.android.eptapi.dock;

/**
 * A dock the terminal reaches (over Wi-Fi or Bluetooth), named in every request to it.
 */
public abstract class Docker {
    protected String packageName;
    protected String dockerName;

    protected Docker(String packageName, String dockerName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
    }
}
