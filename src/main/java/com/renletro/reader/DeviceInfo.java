/*
 * Mutable holder of the device's serial number, null until setSerialNumber is called.
 */
package com.renletro.reader;

/** The connected reader or terminal, as DeviceHolder knows it. */
public class DeviceInfo {
    private String serialNumber;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
