/*
 * Wraps the CardManager and NFcB SDK as an IPOSCardReader for ID cards, gated on a licence-time
 * check. init starts a thread that reads the Date header from an HTTPS request and sets isAuthOK
 * only if that time in seconds is not past maxTime. findIDCard searches only while isAuthOK is
 * true, so a search started before that thread finishes returns false. A found card is connected
 * and stored in nFcB, which transceive then uses. stopFindIDCard releases the CardManager.
 */
package com.renletro.reader.pos;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nordemex.sdk.nfc.CardManager;
import com.nordemex.sdk.nfc.ICallbackOnCard;
import com.nordemex.sdk.nfc.NFcB;
import com.renletro.reader.Logger2;

import java.net.URL;
import java.net.URLConnection;

/**
 * 华智融读卡器
 * 
 *
 */
public class HuazhirongPosReader implements IPOSCardReader {


    static final String TAG = "HuazhirongPosReader";
    private NfcAdapter.ReaderCallback readerCallback;
    private Context mContext;
    /**
     * Starts false and is set false again when the time cannot be fetched, so a failed network
     * check blocks every search.
     */
    private boolean isAuthOK = false;
    private NFcB nFcB;
    static final long maxTime = 1568649600;// 授权到期时间（秒），超过则失效

    public HuazhirongPosReader(Context context) {
        this.mContext = context;
    }

    /**
     * 获取网络时间并校验授权是否过期
     */
    private void getNetTime() {
        try {
            URL uu = new URL("https://www.baidu.com");
            URLConnection uc = uu.openConnection();
            uc.connect();
            // getDate gives milliseconds since the epoch; dividing by 1000 puts it in seconds so
            // it can be compared with maxTime.
            long ld = uc.getDate() / 1000;
            Logger2.info(TAG,   "" + ld);
            // A time equal to maxTime still counts as valid; only a strictly later time revokes
            // authorisation.
            if (ld > maxTime) {
                isAuthOK = false;
                Logger2.error(TAG, "授权已过期，请替换新的SDK");
            } else {
                isAuthOK = true;
            }
        } catch (Exception e) {
            this.isAuthOK = false;
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public boolean findICCard() {
        return false;
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
        boolean result = false;
        try {
            if (isAuthOK) {
                this.readerCallback = callback;
                // 查找完成后可返回卡片
                CardManager.getInstance().searchCard(mContext, 60 * 1000, new ICallbackOnCard() {
                    @Override
                    public void result(NFcB found) {
                        nFcB = found;
                        // null: the search timed out
                        if (nFcB == null) {
                            return;
                        }
                        // The ReaderCallback fires only when isconnect reports the connection is
                        // up after connect. A found but unconnected card stays in nFcB without
                        // notifying the caller.
                        nFcB.connect();
                        //检测连接状态，以后读卡可用
                        if (nFcB.isconnect()) {
                            if (readerCallback != null) {
                                readerCallback.onTagDiscovered(null);
                            }
                        }
                    }
                });
                // True only means the search was started, not that a card was found.
                result = true;
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return result;
    }

    @Override
    public void stopFindIDCard() {
        CardManager.getInstance().release();
    }

    @Override
    public void stopFindICCard() {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean icCardPowerOn() {
        return false;
    }

    @Override
    public void icCardPowerOff() {

    }

    @Override
    public byte[] transceive(byte[] apdu) {
        byte[] mResult = null;
        // 传输PDU指令，并返回结果
        byte[] reply = nFcB.transceive(apdu);
        // A null reply returns null. Otherwise one trailing zero byte is appended, so 12 bytes
        // become 13.
        if (reply != null) {
            mResult = new byte[reply.length + 1];
            System.arraycopy(reply, 0, mResult, 0, reply.length);
            mResult[reply.length] = 0;
        }

        return mResult;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] apdu) {
        return new byte[0];
    }

    @Override
    public void init() {
        //耗时操作，要单独开启线程，否则导致界面卡死
        new Thread(new Runnable() {
            @Override
            public void run() {
                getNetTime();
            }
        }).start();
    }

}
