/*
 * Holds one CardSDK per reader, fetched for the chosen mode and given the handler and context
 * before any other call. The Bluetooth and NFC subclasses then use it.
 */
package cn.com.senter.mediator;

import android.content.Context;
import android.os.Handler;

import com.ralvivan.readcard.openapi.CardSDK;

/** 读卡器的共同部分: 一种通信方式的 CardSDK, 及其服务器设置与解注册 */
abstract class SdkReader {

    final CardSDK sdk;

    SdkReader(CardSDK.Mode mode, Handler handler, Context context) {
        sdk = CardSDK.getInstance(mode);
        sdk.setHandler(handler);
        sdk.setContext(context);
    }

    /** 读卡成功为身份证JSON, 否则为错误码的十进制串 */
    String readCard() {
        CardSDK.IDCardResult result = sdk.readCard_Sync();
        // Callers get one String either way, so they tell a JSON result from an error code only by
        // its content.
        return result.getError() == CardSDK.Error.success ? result.getResult()
                : String.valueOf(result.getError().getCode());
    }

    public void setServerAddress(String address) {
        sdk.setServerAddress(address);
    }

    public void setServerPort(int port) {
        sdk.setServerPort(port);
    }

    public boolean OnDestroy() {
        return sdk.unRegisterCard();
    }
}
