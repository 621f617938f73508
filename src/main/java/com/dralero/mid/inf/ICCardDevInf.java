/*
 * Declares the IC card device contract. cardReset and send list both DeviceBaseException and the
 * API exceptions, so both implementations fit: the native-socket one throws the latter and the
 * manager-backed v8 one throws the former.
 */
package com.dralero.mid.inf;

import com.dralero.dev.error.DeviceBaseException;
import com.dralero.mid.exception.DraleroApiException;

public interface ICCardDevInf {
    public void open() throws DraleroApiException.IndicationException;

    public void close() throws DraleroApiException.IndicationException;

    public byte status() throws DeviceBaseException;

    public byte[] cardReset() throws DeviceBaseException, DraleroApiException.IndicationException, DraleroApiException.SocketReadTimeoutException;

    public byte[] send(byte[] sendData) throws DeviceBaseException, DraleroApiException.IndicationException, DraleroApiException.SocketReadTimeoutException;

    public void halt() throws DraleroApiException.IndicationException;

    public void setTimeout(int timeout);
}
