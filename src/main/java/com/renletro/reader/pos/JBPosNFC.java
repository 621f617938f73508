/*
 * Serves two card paths on the JB POS: ID cards through ServiceManager2's card service and contact
 * IC cards through PosCardManager. init must run first to open PosCardManager in the ICC category,
 * which the IC power and APDU methods use. findIDCard starts a 60 s ID-card detection whose
 * success callback signals the stored ReaderCallback once with a null Tag and then clears it.
 * transceive then sends APDUs to the ID card. findICCard reuses the ID-card search with whatever
 * callback is currently stored.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.tormerix.bridge.ServiceManager2;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.callback.CardOperationCallback;
import com.renletro.util.ByteArrays;
import com.renletro.reader.LogHelper;
import com.renletro.reader.Logger2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 聚通POS机读卡器
 *
 */
public class JBPosNFC implements IPOSCardReader {

    private PosCardManager mPosCardManager;
    private String TAG = this.getClass().getName();
    private NfcAdapter.ReaderCallback nfcCallBack = null;

    @Override
    public void init() {
        mPosCardManager = PosCardManager.getDefault();
        mPosCardManager.open(PosCardManager.POSCARD_READER_CATEGORY_ICC, null);
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
        // Starts true because it only reports whether the detection request was issued. It becomes
        // false only when starting it throws an Exception; any other Throwable is swallowed and
        // true is still returned.
        boolean readResult = true;
        nfcCallBack = callback;
        try {
            ServiceManager2.getInstence().getCard().openIDCardAndDetect(60 * 1000, new CardOperationCallback() {
                @Override
                public void onSuccess(int cardType) {
                    Logger2.debug(TAG, "身份证寻卡成功");
                    if (nfcCallBack != null)
                        nfcCallBack.onTagDiscovered(null);
                    // Cleared after one use so a second success does not notify again. This also
                    // leaves findICCard passing a null callback until findIDCard is called again
                    // with a new one.
                    nfcCallBack = null;
                }

                @Override
                public void onError(int errCode, String msg) {
                    Logger2.debug(TAG, "身份证寻卡失败");
                    try {
                        // On a detection error the card is removed and the caller's callback is
                        // never invoked.
                        ServiceManager2.getInstence().getCard().removeCard();
                    } catch (Exception ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }
                }
            });

        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            readResult = false;
        } catch (Throwable ex) {
        }
        return readResult;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void stopFindIDCard() {
    }

    @Override
    public boolean findICCard() {
        // Shares the ID-card search and returns the same started-or-not flag.
        return this.findIDCard(this.nfcCallBack);
    }

    @Override
    public void stopFindICCard() {
        stopFindIDCard();
    }

    @Override
    public boolean icCardPowerOn() {
        int rstCardResult = mPosCardManager.resetCard();
        // A resetCard result of 0 is taken as success; any other code reports failure.
        return rstCardResult == 0;
    }

    @Override
    public void icCardPowerOff() {
        Bundle bundle = new Bundle();
        bundle.putString("picccard-mode", "h");
        mPosCardManager.removeCard(bundle);
    }

    @Override
    public byte[] transceive(byte[] apdu) {
        byte[] mResult = null;
        try {
            PosByteArray produce_data = new PosByteArray();
            produce_data = ServiceManager2.getInstence().getCard().transmitApduToIdCard(apdu);
            byte[] result = produce_data.buffer;
            // The copy fills all but the last slot, which stays 0 from array initialisation. An
            // n-byte buffer therefore returns n+1 bytes ending in zero, and any exception returns
            // null.
            mResult = new byte[result.length + 1];
            System.arraycopy(result, 0, mResult, 0, mResult.length - 1);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            mResult = null;
        }
        return mResult;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] apdu) {
        byte[] mResult = null;
        try {
            // Without init, mPosCardManager is null and the method returns null without sending
            // anything.
            if (mPosCardManager != null) {
                PosByteArray state = new PosByteArray();
                PosByteArray acq_data = new PosByteArray();
                // Fills state and acq_data as out-parameters rather than returning the reply.
                mPosCardManager.transmitApduToCard(apdu, apdu.length, state, acq_data);
                if (state.buffer != null) {
                    // The result is the state bytes followed by the response data. For example, 2
                    // state bytes and 8 data bytes give 10 bytes with state first. With no state
                    // buffer, the data buffer alone is returned.
                    mResult = new byte[state.buffer.length + acq_data.buffer.length];
                    System.arraycopy(state.buffer, 0, mResult, 0, state.buffer.length);
                    System.arraycopy(acq_data.buffer, 0, mResult, state.buffer.length, acq_data.buffer.length);
                } else {
                    mResult = acq_data.buffer;
                }
                // Each successful exchange is logged after being passed through
                // ByteArrays.convert; on an exception, any partial result is logged as well.
                LogHelper.log(ByteArrays.convert(mResult, 0, 0, mResult.length));
            }
        } catch (Exception ex) {
            LogHelper.log(ex.getMessage());
            if (mResult != null) {
                LogHelper.log(ByteArrays.convert(mResult, 0, 0, mResult.length));
            }
            ThrowableExtension.printStackTrace(ex);
        }
        return mResult;
    }

}
