// Stand-in for the terminal SDK's exception (com.pos.device, outside code).
package com.pos.device;

public class SDKException extends Exception {

    public SDKException(String message) {
        super(message);
    }
}
