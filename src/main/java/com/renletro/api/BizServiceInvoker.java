/*
 * Declares the business service's calling side and a listener for its incoming data and readiness.
 */
package com.renletro.api;

/** The terminal's business service, on the side of an app that calls it. */
public interface BizServiceInvoker {
    interface InvokeListener {
        void onDataReceived(String action, String appId, byte[] data);

        void onStatus(boolean ready, String action);
    }
}
