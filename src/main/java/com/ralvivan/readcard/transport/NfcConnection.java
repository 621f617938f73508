/*
 * Gives the shared card-connection calls an NFC-B implementation: setTag stores the tag, connect
 * opens it, and transceive passes the request straight to the tag. Receiving data and halting both
 * close and forget the tag.
 */
package com.ralvivan.readcard.transport;

import android.nfc.tech.NfcB;

import com.ralvivan.readcard.idcard.IdCardParser;

import java.io.IOException;

/**
 * NFC连接
 */
public final class NfcConnection extends CardConnection {
    // NFC
    private NfcB tag;

    /**
     * 设置NFCB标签
     */
    public final void setTag(NfcB tag) {
        this.tag = tag;
    }

    @Override
    public final void onDataReceived(byte[] byteArray) {
        // The tag is closed and set to null, so setTag is needed again before another connect.
        disconnect();
    }

    @Override
    public final synchronized byte[] transceive(byte[] byteArray, boolean isReceive, int isAll) throws IOException {
        if (!isConnected()) {
            throw new IOException("nfcB object is null");
        } else if (tag == null) {
            throw new IOException("NFcB对象为空");
        }
        // The tag's raw reply is framed by IdCardParser.wrapPacket before it is returned; a tag
        // failure propagates as IOException.
        return IdCardParser.wrapPacket(tag.transceive(byteArray));
    }

    @Override
    public final boolean connect() {
        if (tag != null) {
            try {
                tag.connect();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public final boolean isConnected() {
        return tag != null && tag.isConnected();
    }

    @Override
    public final void disconnect() {
        if (tag != null) {
            try {
                tag.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tag = null;
        }
    }

    @Override
    public final void halt() {
        disconnect();
    }
}
