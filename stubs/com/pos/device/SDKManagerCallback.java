// Stand-in for the terminal SDK's start callback (com.pos.device, outside code).
package com.pos.device;

public interface SDKManagerCallback {
    void onFinish();
}
