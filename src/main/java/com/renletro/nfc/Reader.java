/*
 * Runs an ID-card exchange against an IPOSCardReader. openId blocks until findIDCard's callback
 * reports a tag or the timeout passes, then sends a SELECT of the MF; authId and readInfo send
 * further commands. Every step goes through answer, which checks the status bytes and stores a
 * failure code in failCode. A caller checks each step's null result, then reads getFailCode for
 * the reason.
 */
package com.renletro.nfc;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.renletro.reader.pos.IPOSCardReader;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The steps of an NFC ID-card read on a POS terminal's reader: find the card, then pass it
 * commands. Each answer must end 90 00; the failure code of the last step is kept.
 */
public class Reader {
    /** How long a search may take: the terminals' readers look for a card for 60 s. */
    static final long FIND_TIMEOUT_MS = 60 * 1000;
    /**
     * The same SELECT of file 3F00 that SimCardOperator builds as hex text.
     */
    private static final byte[] SELECT_MF = {(byte) 0xA0, (byte) 0xA4, 0, 0, 2, 0x3F, 0};

    /**
     * Volatile, so a read from another thread sees the latest code.
     */
    private volatile int failCode;

    /**
     * Waits until the reader finds a card, then selects its MF. The answer, or null: -1 when the
     * search can't start, -3 when no card answers in time.
     */
    public byte[] openId(IPOSCardReader reader) throws InterruptedException {
        // Only openId resets the code, so a later successful authId or readInfo keeps whatever
        // code an earlier step left.
        failCode = 0;
        final CountDownLatch found = new CountDownLatch(1);
        if (!reader.findIDCard(new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                // Releases the await below; later discoveries do nothing, since the count is
                // already zero.
                found.countDown();
            }
        })) {
            failCode = -1;
            return null;
        }
        // A timeout stops the search; an interrupt throws InterruptedException out of await and
        // leaves the search running.
        if (!found.await(FIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            reader.stopFindIDCard();
            failCode = -3;
            return null;
        }
        // A card that is found but doesn't answer the select also gives -3.
        return answer(reader, SELECT_MF, -3);
    }

    public byte[] authId(IPOSCardReader reader, byte[] apdu) {
        return answer(reader, apdu, -8);
    }

    public byte[] readInfo(IPOSCardReader reader, byte[] cmd) {
        return answer(reader, cmd, -8);
    }

    public int getFailCode() {
        return failCode;
    }

    /**
     * The card's answer (data, then 90 00) without the 0 byte the readers add after it; null, with
     * code as the failure, for any other answer.
     */
    private byte[] answer(IPOSCardReader reader, byte[] apdu, int code) {
        byte[] reply = reader.transceive(apdu);
        // Needs at least three bytes with 90 00 just before the last; the last byte itself isn't
        // checked, so {6F, 90, 00, 00} passes.
        if (reply == null || reply.length < 3 || reply[reply.length - 3] != (byte) 0x90 || reply[reply.length - 2] != 0) {
            failCode = code;
            return null;
        }
        // Only the last byte is dropped, so the result still ends in 90 00.
        return Arrays.copyOf(reply, reply.length - 1);
    }
}
