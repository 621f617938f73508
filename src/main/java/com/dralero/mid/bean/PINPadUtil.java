/*
 * Thin subclasses of the dev.pinpad command beans that only forward their constructor arguments
 * unchanged, so PINPadDevInf callers can name them as nested PINPadUtil types; all fields and
 * behaviour stay in the dev.pinpad superclasses.
 */
package com.dralero.mid.bean;

import com.dralero.dev.pinpad.GetPinCmd;
import com.dralero.dev.pinpad.PINPadVersion;

/**
 * The PIN pad's commands under the names PINPadDevInf uses; each is the dev.pinpad bean.
 */
public class PINPadUtil {

    /** Events of the PIN pad (PINPadDevInf.eventListener). */
    public interface PINPadEventListener {
    }

    /**
     * Forwards keyIndex and cardNo to GetPinCmd as given; the nested name differs from its
     * superclass only in letter case.
     */
    public static class GetPINCmd extends GetPinCmd {
        public GetPINCmd(int keyIndex, String cardNo) {
            super(keyIndex, cardNo);
        }
    }

    public static class GetMacCmd extends com.dralero.dev.pinpad.GetMacCmd {
        public GetMacCmd(int keyIndex, byte[] data) {
            super(keyIndex, data);
        }
    }

    public static class PINSignCmd extends com.dralero.dev.pinpad.PINSignCmd {
        public PINSignCmd(byte[] sign) {
            super(sign);
        }
    }

    public static class EDRSACmd extends com.dralero.dev.pinpad.EDRSACmd {
        public EDRSACmd(byte[] modulus, byte[] exponent, byte[] data) {
            super(modulus, exponent, data);
        }
    }

    public static class EDSCmd extends com.dralero.dev.pinpad.EDSCmd {
        public EDSCmd(int mode, int index, byte[] data) {
            super(mode, index, data);
        }
    }

    /**
     * Passes the hardware and firmware strings to PINPadVersion unchanged.
     */
    public static class GetPINPadVersion extends PINPadVersion {
        public GetPINPadVersion(String hardware, String firmware) {
            super(hardware, firmware);
        }
    }
}
