/*
 * Adds Bluetooth registration, ID card reading and SIM ICCID, IMSI and SMS-centre calls on top of
 * the Bluetooth-mode CardSDK that SdkReader builds.
 */
package cn.com.senter.mediator;

import android.content.Context;
import android.os.Handler;

import com.ralvivan.readcard.openapi.CardSDK;

/** 蓝牙读卡器: CardSDK 蓝牙方式的简单封装, 失败时以错误码 (CardSDK.Error) 作答 */
public class BluetoothReader extends SdkReader {

    public BluetoothReader(Handler handler, Context context) {
        super(CardSDK.Mode.BlueTooth, handler, context);
    }

    public boolean registerBlueCard(String mac) {
        return sdk.registerBTCard(mac);
    }

    /** 身份证JSON, 失败为错误码的十进制串 */
    public String readCard_Sync() {
        return readCard();
    }

    public boolean SimInit() {
        return sdk.simInit();
    }

    public int readSimICCID(byte[] iccid) {
        return sdk.readSimICCID(iccid);
    }

    /** 写IMSI与短信中心号码: -1 短信中心号码不对, 0 失败, 1 成功 */
    public int writeSimCard(String imsi, String smsCenter) {
        // The SMS centre goes first and any code but 1 is returned as is, so no IMSI is written
        // after a failure. Any IMSI result but 1 becomes 0.
        int written = sdk.writeSimSmsNo(smsCenter);
        if (written != 1) {
            return written;
        }
        return sdk.writeSimImsi(imsi) == 1 ? 1 : 0;
    }
}
