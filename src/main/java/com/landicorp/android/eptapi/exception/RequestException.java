/*
 * Checked exception carrying only a message; SerialPort's Invoker catches it and returns
 * ERROR_FAIL.
 */
package com.landicorp.android.eptapi.exception;

/**
 * A request that did not reach the terminal's device service, or that the service refused.
 */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
