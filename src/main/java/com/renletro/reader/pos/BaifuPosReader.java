/*
 * Adapts the PiccManager and IdCardReader hardware APIs to IPOSCardReader for ID-card reading
 * only, and the IC-card methods are fixed stubs. init must run first to obtain the PiccManager.
 * findIDCard then opens it, fills idCardReader if it is still null and starts a background polling
 * task. The task reports back through the caller's ReaderCallback with a null Tag, so the callback
 * only signals that the search ended. The card is then reached through transceive, and
 * stopFindIDCard closes the PiccManager.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.pax.device.PiccException;
import com.pax.device.PiccManager;
import com.pax.idcard.IdCardReader;
import com.renletro.reader.Logger2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 佰福POS机读卡器
 *
 */
public class BaifuPosReader implements IPOSCardReader {

    /**
     * 
     * 是否有佰福POS硬件
     * 
     */
    public static boolean isBaifuPos() {
        return IdCardReader.a().b();
    }

    private PiccManager piccManager;
    private IdCardReader idCardReader;
    private boolean foundCard = false;
    private String TAG = this.getClass().getName();

    /**
     * 在线程中找卡
     * 
     * @param nfcCallBackArg
     */
    public void findCardInAsyncTask(final NfcAdapter.ReaderCallback nfcCallBackArg) {
        // Polls for up to 60 s on a background thread and sleeps 30 ms between tries. If each
        // detectCard call returns at once, one search makes at most about 60000 / 30 = 2000
        // attempts.
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    PiccManager.PiccCard picc_card = null;
                    boolean hadCard = false;
                    long start = System.currentTimeMillis();
                    // 60秒内循环检测卡片
                    long timeout = 60 * 1000;
                    while (System.currentTimeMillis() - start < timeout) {
                        Logger2.debug(TAG, "searching card...");
                        // A null result means no card yet and the loop keeps polling. Any non-null
                        // card sets hadCard and ends the loop early.
                        picc_card = piccManager.detectCard(idCardReader.c());
                        if (picc_card != null) {
                            Logger2.debug(TAG, "CardType=" + picc_card.cardType);
                            hadCard = true;
                            break;
                        }
                        SystemClock.sleep(30);
                    }

                    return hadCard;
                } catch (PiccException e) {
                    Logger2.debug(TAG, "Picc errCode=" + e.errCode);
                    ThrowableExtension.printStackTrace(e);
                } catch (Throwable ex) {
                    // 其他异常视为未找到卡
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread once the task finishes. The Boolean result is not passed
                // on; the callback only receives a null Tag.
                if (nfcCallBackArg != null)
                    nfcCallBackArg.onTagDiscovered(null);
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public boolean findICCard() {
        return false;
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback nfcCallBackArg) {
        boolean result = false;
        try {
            // The reader must be opened before detection starts. If open throws, no task is
            // started and false is returned.
            piccManager.open();
            if (idCardReader == null)
                idCardReader = IdCardReader.a();
            findCardInAsyncTask(nfcCallBackArg);
            result = true;
        } catch (PiccException e) {
            Logger2.error(TAG, "Picc errCode=" + e.errCode);
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    @Override
    public void icCardPowerOff() {
    }

    @Override
    public boolean icCardPowerOn() {
        return false;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] apdu) {
        return new byte[0];
    }

    @Override
    public void init() {
        try {
            // A failure here is only logged, so init itself never throws a PiccException.
            piccManager = PiccManager.getInstance();
        } catch (PiccException e) {
            Logger2.error(TAG, "Picc errCode=" + e.errCode);
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void stopFindICCard() {
    }

    @Override
    public void stopFindIDCard() {
        try {
            piccManager.close();
        } catch (PiccException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public byte[] transceive(byte[] apdu) {
        byte[] mResult = null;
        // The reply is copied into an array one byte longer whose last byte is 0. For example, a
        // 10-byte reply comes back as 11 bytes with index 10 set to 0.
        byte[] reply = idCardReader.a(apdu);
        int len = reply.length;
        mResult = new byte[len + 1];
        System.arraycopy(reply, 0, mResult, 0, len);
        mResult[len] = 0;
        return mResult;
    }

}
