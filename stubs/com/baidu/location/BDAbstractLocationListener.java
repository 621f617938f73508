// Stand-in for the Baidu location SDK's listener (no registry serves the SDK); see LocationClient.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }

    public void onConnectHotSpotMessage(String connectWifiBssid, int connectHotSpotMessage) {
    }
}
