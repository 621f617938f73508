/*
 * Holds the identity and version details a reader reports, plus the list of decode servers it may
 * use. Most fields are only written here through setters, and only some have getters. apiVersion
 * is fixed at 1.0 and softVersion starts as an empty string, while the other strings stay null
 * until set.
 */
package com.renletro.reader;

import java.util.ArrayList;
import java.util.List;

/** What a reader tells its decode servers about the device and app: ids, versions, servers. */
public class ManagerInfo {
    private final String apiVersion = "1.0";
    private String softVersion = "";
    private int status;
    private String deviceId;
    private String model;
    private String serialNo;
    private String appKey;
    /**
     * Starts true, so servers are chosen automatically until setAutoServer(false) is called.
     */
    private boolean autoServer = true;
    private final List<ServerAddress> servers = new ArrayList<>();

    public String getApiVersion() {
        return apiVersion;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAutoServer(boolean autoServer) {
        this.autoServer = autoServer;
    }

    /**
     * Returns the list itself, not a copy, so a caller that adds to it or clears it changes this
     * object's servers.
     */
    public List<ServerAddress> getServers() {
        return servers;
    }

    /**
     * Appends without any check, so the same address, or null, can be added more than once.
     */
    public void addServer(ServerAddress server) {
        servers.add(server);
    }

    public void clearServers() {
        servers.clear();
    }
}
