/*
 * Unchecked, so device calls can throw it without a throws clause; it carries only a message.
 */
package com.renletro.exception;

/** A device service that cannot serve the call: not initialised, or of the wrong version. */
public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }
}
