/*
 * Plain enum with no fields; compare values by identity or switch on them.
 */
package com.landicorp.android.eptapi.device;

/**
 * How a UartDevice reaches its port: the terminal's own serial port, or a dock's over Wi-Fi or
 * Bluetooth.
 */
public enum Channel {
    WIRED,
    WIFI,
    BT
}
