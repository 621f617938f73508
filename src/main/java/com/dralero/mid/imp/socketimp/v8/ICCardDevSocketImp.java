/*
 * Implements the IC card interface by delegating each call to the ICCardManager fetched from the
 * context. Manager failures propagate as DeviceBaseException, except in halt, which converts them.
 */
package com.dralero.mid.imp.socketimp.v8;

import android.content.Context;

import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.iccard.ICCardManager;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.inf.ICCardDevInf;

public class ICCardDevSocketImp implements ICCardDevInf {

    private ICCardManager icCardManager;

    public ICCardDevSocketImp(Context context) {
        icCardManager = ICCardManager.getManager(context);
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public byte status() throws DeviceBaseException {
        // The manager's int state is cast down to its low byte.
        return (byte) icCardManager.state();
    }

    @Override
    public byte[] cardReset() throws DeviceBaseException {
        return icCardManager.reset();
    }

    @Override
    public byte[] send(byte[] sendData) throws DeviceBaseException {
        return icCardManager.apdu(sendData);
    }

    @Override
    public void halt() throws DraleroApiException.IndicationException {
        try {
            icCardManager.halt();
        } catch (DeviceBaseException e) {
            // Wraps the device error as an IndicationException with code 3 and the manager's error
            // id.
            throw new DraleroApiException.IndicationException(3, e.getErrorId());
        }
    }

    @Override
    public void setTimeout(int timeout) {

    }

}
