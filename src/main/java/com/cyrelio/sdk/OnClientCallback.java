package com.cyrelio.sdk;

public interface OnClientCallback {

    /** The decode server's link: 1 open, 2 closed. */
    void onConnectChange(int state);
}
