/*
 * Checks replies from the native card layer: a success reply returns silently, and any other reply
 * throws an exception carrying the reply's status bytes.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.exception.DraleroApiException;

class AbstractDev {

    private static boolean DEBUG = false;

    public AbstractDev() {

    }

    public AbstractDev(String name) {

    }

    public void checkResponse(byte[] response) throws DraleroApiException.IndicationException, DraleroApiException.SocketReadTimeoutException {
        // a leading 0x00 marks success; otherwise bytes 1 and 2 carry the error code
        if(response != null && response.length!=0 && response[0] == 0x00) {
        }
        else {
            // Null, empty or under-three-byte failure replies, such as {0x01}, have no status
            // bytes to report.
            if(response == null || response.length<3) {
                throw new DraleroApiException.IndicationException();
            }
            else {
                byte sw1 = response[1];
                byte sw2 = response[2];
                // Masking is needed because byte 0x82 is -126 in Java, so an unmasked compare with
                // 130 never matches.
                if((sw2&0xff) == 0x82) {
                    throw new DraleroApiException.SocketReadTimeoutException();
                }
                throw new DraleroApiException.IndicationException(sw1, sw2);
            }

        }
    }

}
