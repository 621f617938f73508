/*
 * Declares a modem: open and close, dial and hang up, AT commands, separate dial, AT, send and
 * receive timeouts, data exchange, link status, and version and parameter queries.
 */
package com.dralero.mid.inf;

import java.util.Map;

public interface ModemInf {

    /**
     * String constants of the same type as the keys of the map getVersion returns.
     */
    public static final String V_SOFTWARE = "v_software";
    public static final String V_HADWARE = "v_hadware";
    public static final String V_BOOT = "v_boot";


    public void open();

    public void close();

    public int dial(String phone);

    public void hangup();

    public String atcmd(String cmd);

    public void setDialTimeout(int timeout);

    public void setAtTimeout(int timeout);

    public void setSendDataTimeout(int timeout);

    public void setrecvDataTimeout(int timeout);

    public byte[] sendAndReceiveData(byte[] sendData, String headFlag);

    public int getLinkState();

    public int getConnectionMode();

    public byte[] testCommunication(byte[] sendData);

    public Map<String, String> getVersion();

    public byte[] setParam(byte[] parameter);

    public byte[] readStorage(byte[] args);
}
