/*
 * Holds reader settings as plain fields, each set one at a time; only firmwareVersion and server
 * can be read back through this class, and no setter checks or converts its value. Until they are
 * set, the strings are null, readMode is 0 and active is false.
 */
package com.renletro.reader;

/** The settings a reader works with; DeviceHolder holds the shared one. */
public class ReaderConfig {
    private String packageName;
    private String terminalInfo;
    /**
     * Takes any int, since no set of valid modes is enforced here.
     */
    private int readMode;
    private String firmwareVersion;
    private boolean active;
    private String profile;
    private String userId;
    /**
     * Kept as one string, unlike ManagerInfo's ServerAddress host and port pairs.
     */
    private String server;
    private String appName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTerminalInfo(String terminalInfo) {
        this.terminalInfo = terminalInfo;
    }

    public void setReadMode(int readMode) {
        this.readMode = readMode;
    }

    /** The connected reader's firmware version, null until a reader is connected. */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
