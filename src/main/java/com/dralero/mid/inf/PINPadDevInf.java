/*
 * Declares a PIN pad with key downloads in several forms and PIN entry through a GetPINCmd with a
 * KeyEventCallBack, paired with cancelGetPin and confirmGetPin. It also covers MAC, RSA and
 * symmetric encryption through PINPadUtil command objects, clock access and raw command sending.
 * No method declares a checked exception.
 */
package com.dralero.mid.inf;

import com.dralero.mid.bean.PINPadUtil;
import com.dralero.mid.util.KeyEventCallBack;
import com.dralero.mid.util.ProduceTestCallBack;

public interface PINPadDevInf {

    public void open();

    public void eventListener(PINPadUtil.PINPadEventListener listener);

    public PINPadUtil.GetPINPadVersion getPinpadVer();

    public void downTMK(byte[] encdata, byte[] checkValue, byte keyIndex);

    public void downTek(byte masterKeyIndex, byte keyType, byte[] tekData,
            byte[] checkData);

    public byte[] getPin(PINPadUtil.GetPINCmd cmd, KeyEventCallBack callBack);

    public void cancelGetPin();

    public void confirmGetPin();

    public void close();

    public byte[] getMac(PINPadUtil.GetMacCmd cmd);

    public void signed(PINPadUtil.PINSignCmd cmd);

    /**
     * produceTest reports through a ProduceTestCallBack and also returns an int.
     */
    public int produceTest(byte test_type, ProduceTestCallBack callBack);

    public void setKeyVoice(byte flag);

    public byte[] encrypt(byte[] data);

    public void downKEY(byte[] encdata);

    public void setInputTimeOut(int inputTimeOut);

    public void sleep();

    public byte[] shortCircuitStatus();

    public byte secureContactStatus();

    public void resetA10M3();

    public void setBaudrate(byte baudrate);

    public void paramSetting(byte settingType, KeyEventCallBack callBack);

    /**
     * cancelParamSetting and cancelVerifyPSW each take only a byte flag, not the callback given to
     * paramSetting or verifyPSW.
     */
    public void cancelParamSetting(byte flag);

    public void verifyPSW(byte settingType, KeyEventCallBack callBack);

    public byte[] downloadKEK(byte[] encdata);

    public void cancelVerifyPSW(byte flag);

    /**
     * Overload of resetA10M3 taking a byte timeout, so its range is -128 to 127.
     */
    public void resetA10M3(byte timeOut);

    public byte[] downloadPIKMAKTDK(byte[] encdata);

    public byte[] getRandom();

    public byte[] getAuthCode(byte[] data);

    public byte[] downloadExternalPinpadKey(byte masterIndex, byte keyIndex, byte[] pinKey, byte[] macKey, byte[] tdKey);

    /**
     * RTC time is read and written as a long.
     */
    public long getRTCTime();

    public void setRTCTime(long rtcTime);

    public void downloadKEK_WK(byte[] encdata);

    public void downloadKEKEncryptKEK(byte masterIndex, byte masterLen, byte keyIndex, byte[] smkAsmkKekEncdata, byte[] kekEncdata);

    public byte[] encryptAndDecryptRSA(PINPadUtil.EDRSACmd cmd);

    public byte[] encryptAndDecryptAndStorage(PINPadUtil.EDSCmd cmd);

    public byte[] encryptData(byte[] encdata);

    public byte[] encryptData8Byte(byte[] cipherData, byte[] encdata);

    public void exFlashStorageCmd(byte[] cmd);

    /**
     * Takes and returns raw command bytes with no command object.
     */
    public byte[] sendCmd(byte[] cmd);

}
