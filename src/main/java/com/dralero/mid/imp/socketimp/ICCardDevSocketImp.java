/*
 * Exposes the IC card interface over the native card binding. open and close turn a nonzero native
 * result into an exception. Reset and APDU exchange pass each raw reply through the inherited
 * checkResponse, then return it without its leading status byte.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.dev_manager.ICCardNative;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.inf.ICCardDevInf;

class ICCardDevSocketImp extends AbstractDev implements ICCardDevInf {

    /**
     * One native binding per instance; every operation here goes through it.
     */
    private ICCardNative inative = new ICCardNative();

    public ICCardDevSocketImp() {
        super();
    }

    @Override
    public void open() throws DraleroApiException.IndicationException {
        int ret = inative.devOpen();
        if(ret != 0) {
            throw new DraleroApiException.IndicationException();
        }
    }

    @Override
    public void close() throws DraleroApiException.IndicationException {
        int ret = inative.devClose();
        if(ret != 0) {
            throw new DraleroApiException.IndicationException();
        }
    }

    @Override
    public byte status() {
        // The native int is narrowed to its low eight bits.
        return (byte)inative.checkCard();
    }

    @Override
    public byte[] cardReset() throws DraleroApiException.IndicationException, DraleroApiException.SocketReadTimeoutException {
        byte[] recvdata = inative.resetCard();
        checkResponse(recvdata);
        // Once checkResponse returns, the reply starts with 0x00, so that byte is dropped: {0x00,
        // 0x3B, 0x68} yields {0x3B, 0x68}, and {0x00} yields an empty array.
        if(recvdata != null && recvdata[0] == 0x00) {
            byte[] payload = new byte[recvdata.length-1];
            System.arraycopy(recvdata, 1, payload, 0, payload.length);
            return payload;
        }
        return null;
    }

    @Override
    public byte[] send(byte[] sendData) throws DraleroApiException.IndicationException, DraleroApiException.SocketReadTimeoutException {
        byte[] recvdata = inative.operateCard(sendData);
        checkResponse(recvdata);
        if(recvdata != null && recvdata[0] == 0x00) {
            byte[] payload = new byte[recvdata.length-1];
            System.arraycopy(recvdata, 1, payload, 0, payload.length);
            return payload;
        }
        return null;
    }

    @Override
    public void halt() throws DraleroApiException.IndicationException {
        // Any non-null reply counts as failure and is reported with code 0x03 plus the reply's
        // first byte.
        byte[] recv = inative.doCmdSync(0x09, null);
        if(recv != null) {
            throw new DraleroApiException.IndicationException(0x03, recv[0]);
        }
    }

    @Override
    public void setTimeout(int timeout) {

    }

}
