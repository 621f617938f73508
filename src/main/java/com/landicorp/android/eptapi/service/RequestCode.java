/*
 * Maps request codes to readable names for logging only; nothing here changes what is sent.
 */
package com.landicorp.android.eptapi.service;

/**
 * Names of the device service's request codes, for the log.
 */
public final class RequestCode {

    private RequestCode() {
    }

    public static String getDescription(int requestCode) {
        switch (requestCode) {
        // Only the RF and SIGN groups are named; 3843 and 4107 have no case and fall to the hex
        // default.
        case 3841: return "RF_OPEN";
        case 3842: return "RF_CLOSE";
        case 3844: return "RF_START_POLL";
        case 3845: return "RF_STOP_POLL";
        case 3846: return "RF_TRANSPARENT";
        case 3847: return "RF_GET_UID";
        case 3848: return "RF_SET_LED";
        case 4097: return "SIGN_OPEN";
        case 4098: return "SIGN_CLOSE";
        case 4099: return "SIGN_START";
        case 4100: return "SIGN_END";
        case 4101: return "SIGN_SET_PARAM";
        case 4102: return "SIGN_GET_PARAM";
        case 4103: return "SIGN_GET_DATA";
        case 4104: return "SIGN_JBIG_COMPRESS";
        case 4105: return "SIGN_JBIG_DECOMPRESS";
        case 4106: return "SIGN_BITMAP_TO_PRINTER";
        case 4108: return "SIGN_STOP";
        // Unlisted codes print as lowercase hex without padding: SerialPort's open code 0x1101
        // gives "0x1101", 4352 gives "0x1100", and -1 gives "0xffffffff".
        default: return "0x" + Integer.toHexString(requestCode);
        }
    }
}
