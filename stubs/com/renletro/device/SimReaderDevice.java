// Stand-in for the XGD Bluetooth SIM and ID-card reader and its closed SDK (hardware). It answers
// from the card and SIM put on the readers (com.renletro.reader.ReaderCore.insert): start() opens
// the reader and reads the ID card, posting what=0 with the IdentityCardZ (its JSON when
// ReaderManager is enabled) or what=-3 when no card is on; stop() ends the read, and starts a new
// one when reset was set. APDUs go to the SIM once it is powered.
package com.renletro.device;

import android.content.Context;
import android.os.Handler;

import com.renletro.card.CardDataFormatter;
import com.renletro.card.ICardChannel;
import com.renletro.card.SimCardOperator;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.DeviceUtils;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderCore;

import java.io.IOException;

import sunrise.manager.ReaderManager;

public class SimReaderDevice implements ICardChannel {
    private final Handler handler;
    private boolean open;
    private boolean powered;
    private boolean reset;

    public SimReaderDevice(Handler handler, Context context, ManagerInfo info) {
        this.handler = handler;
    }

    public void start() {
        open = true;
        IdentityCardZ card;
        try {
            card = ReaderCore.readCard();
        } catch (IOException err) {
            card = null;
        }
        int what = card == null ? -3 : 0;
        Object result = card == null ? DeviceUtils.getErrorMap().get(-3)
                : ReaderManager.getInstance().isEnabled() ? CardDataFormatter.toJson(card) : card;
        if (handler != null) {
            handler.obtainMessage(what, what, what, result).sendToTarget();
        }
    }

    public void stop() {
        if (reset) {
            reset = false;
            start();
        }
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public boolean powerOn() {
        powered = open && ReaderCore.sim() != null;
        return powered;
    }

    public void powerOff() {
        powered = false;
    }

    /** The SIM's reply, null when it is not powered. */
    public byte[] transceive(byte[] apdu) {
        return powered ? ReaderCore.sim().sim(apdu) : null;
    }

    /** Writes the IMSI to the SIM; 1 when written, else 0. */
    public int setImsi(String imsi) {
        return powerOn() ? new SimCardOperator(this).writeImsi(imsi) : 0;
    }

    @Override
    public void cardPowerOff() {
        powerOff();
    }

    @Override
    public boolean cardPowerOn() {
        return powerOn();
    }

    @Override
    public byte[] transmitCard(byte[] apdu) {
        return transceive(apdu);
    }
}
