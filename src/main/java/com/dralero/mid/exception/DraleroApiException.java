/*
 * Base checked exception for device failures; the two subtypes build their own fixed messages, so
 * callers may catch the base or one specific case.
 */
package com.dralero.mid.exception;

/**
 * A failure that a terminal device reports in its answer.
 */
public class DraleroApiException extends Exception {

    public DraleroApiException(String message) {
        super(message);
    }

    /** The device refused the command; sw1 and sw2 carry its error code where it gave one. */
    public static class IndicationException extends DraleroApiException {
        public IndicationException() {
            super("device indication");
        }

        public IndicationException(int sw1, int sw2) {
            // The & 0xff stops a sign-extended status byte from printing eight hex digits: sw1 =
            // -112 becomes 144, shown as 90; %02X pads 5 to 05.
            super(String.format("device indication %02X %02X", sw1 & 0xff, sw2 & 0xff));
        }
    }

    /** The device did not answer in time. */
    public static class SocketReadTimeoutException extends DraleroApiException {
        public SocketReadTimeoutException() {
            super("device read timeout");
        }
    }
}
