/*
 * Reads an ID card from an NFC Tag through the NFC-mode CardSDK that SdkReader builds.
 */
package cn.com.senter.mediator;

import android.content.Context;
import android.nfc.Tag;
import android.os.Handler;

import com.ralvivan.readcard.openapi.CardSDK;

/** NFC读身份证: CardSDK NFC方式的简单封装 */
public class NFCardReader extends SdkReader {

    public NFCardReader(Handler handler, Context context) {
        super(CardSDK.Mode.NFC, handler, context);
    }

    /** 身份证JSON, 读卡失败为错误码的十进制串, 连不上标签为 "" */
    public String readCardWithIntent_Sync(Tag tag) {
        return sdk.registerNFCCard(tag) ? readCard() : "";
    }
}
