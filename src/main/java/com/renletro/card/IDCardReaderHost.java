/*
 * NfcIDCardReader calls openId first, then readInfo once per file, and finishes with handlerError
 * or readIDSuccess. getManagerInfo supplies the decode servers it tries first.
 */
package com.renletro.card;

import android.content.Context;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ManagerInfo;

/**
 * The reader that NfcIDCardReader reads an ID card through: it finds the card and passes it
 * commands, and hears the result.
 */
public interface IDCardReaderHost {

    /** Finds the card and opens it; its answer, or null (getFailCode says why). */
    byte[] openId();

    /** The card's answer to the security module's authentication APDU; null when none. */
    byte[] authId(byte[] apduSAMID);

    /** The card's answer to a read command (data, then 90 00); null when none. */
    byte[] readInfo(byte[] cmd);

    /** Why the last step failed: a code of DeviceUtils.getErrorMap. */
    int getFailCode();

    /**
     * Its getServers list is used as given; the automatic server is added only when that list is
     * empty.
     */
    ManagerInfo getManagerInfo();

    Context getmContext();

    /** The read failed with this code. */
    void handlerError(int erroCode);

    /** The card was read and decoded. */
    void readIDSuccess(IdentityCardZ idInfo);
}
