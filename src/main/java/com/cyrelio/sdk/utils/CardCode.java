package com.cyrelio.sdk.utils;

/**
 * What the SDK's return codes mean: 1 is success; IDCardItem.retCode, WriteIMSI, WriteSMSC and readICCID use
 * the others.
 */
public class CardCode {

    public static String errorCodeDescription(int code) {
        switch (code) {
            case 1:
                return "成功";
            case 0:
                return "读卡器无应答";
            case -2:
                return "蓝牙未连接";
            case 2:
                return "读卡失败，请重新放卡";
            case 3:
                return "连接失败";
            case 4:
                return "解码服务器无应答";
            case 5:
                return "身份证信息解码失败";
            case 51:
                return "健康卡数据解析失败";
            case 65:
                return "写卡失败";
            default:
                return "未知错误" + code;
        }
    }
}
