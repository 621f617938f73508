/*
 * Declares the operations an external PIN pad implementation must provide, named for key download
 * and management, MAC and data encryption, PIN entry, display and handwriting, Mifare and
 * contactless card access, clock and logs. No method declares a checked exception, so
 * implementations can signal failure only through return values, such as the boolean Mifare
 * results, or through unchecked exceptions.
 */
package com.dralero.mid.inf;

import com.dralero.dev.externalpinpad.ExternalPINpadUtil;

public interface ExternalPINPadInf {

    public void open();

    /**
     * Overload of open that also takes a timeout; like the plain form it returns nothing, so an
     * open failure cannot be reported by value.
     */
    public void open(int timeout);
    public void reset();
    public void close();

    public void downTMK(byte keyMgrType, byte keyIndex, byte disperse,byte[] encWKey, byte[] checkValue);
    /**
     * The two downTMK overloads differ in arity: five arguments with the key index second, or
     * three with the key index last, so argument order must match the chosen form.
     */
    public void downTMK(byte[] encdata, byte[] checkValue, byte keyIndex);

    public byte[] encryptData(byte keyIndex,byte disperseFactor,byte[] cardData);

    public byte[] termMkeyParallelDownload(byte cmd,byte[] keyIndex,byte[] blackList);

    public void downKEY(byte[] encdata);


    public byte[] getMac(byte keyMgrType, byte keyIndex, byte keyType,byte[] plainData, byte[] disperseFactor);

    public byte[] getMac(byte keyMgrType, byte[] macData,byte keyIndex, byte keyVoice,byte[] disperseFactor, boolean cardSeqNo);

    public void disperseWkey(byte keyMgrType, byte keyIndex,byte mainKeyIndex, byte[] encryptKey, byte[] checkValue, byte[] keyData);

    public void clearWKey(byte keyMgrType, byte keyIndex);

    public void clearWKey(byte keyMgrType, byte keyIndex, byte[] keyData);

    public byte[] selectPIK(byte keyMgrType, byte pinKeyIndex, byte[] encMac, byte[] encSecure);

    /**
     * Four-argument encryptData overload; the three-argument form above takes a key index first,
     * and both return their result as a byte array.
     */
    public byte[] encryptData(byte keyMgrType,byte encryptType, byte[] disperse, byte[] encryptData);

    public void tranEncryptData(byte keyMgrType, byte encryptType, byte[] encryptData);

    /**
     * Each clock field is one byte, so a value above 127 must be cast and arrives negative:
     * (byte)200 is -56 unless the receiver masks it with 0xff.
     */
    public byte[] setTime(byte year, byte month, byte day, byte hour, byte minute, byte second, byte week,byte mode, byte[] data);

    public void updateWKey(byte keyMgrType, byte keyIndex, byte disperse, byte[] wKeyData, byte[] checkValue);

    public byte[] publishPINPad(byte[] hashData, byte[] disperse, byte randomData, byte[] regionPtr, byte[] regionPtrRandom);

    public byte[] restorePINPad(byte[] factorNum, byte[] randomNum);

    public byte[] encryptDataWithDisperse(byte cipherData, byte disperse, byte[] sourceData,byte[] sourceRandomData);

    public byte[] getRandom();


    public byte[] setBps(byte flag, byte BPS,byte[] keyData);


    public byte[] factoryLogo();

    public ExternalPINpadUtil.ExternalPINPadVersion getVersion();

    public void endWriting();

    public byte[] handWriting(byte[] blockSign);

    public void display(byte line, byte[] text, byte[] attribute);

    /**
     * This display overload differs from the one above only in types: display((byte) 1, text,
     * attrs) with a byte array picks the first, while display(1, text, (byte) 0) picks this one.
     */
    public void display(int line, byte[] text, byte attribute);

    public void selectDirectory(byte directory);

    
    /**
     * Lengths are passed as ints apart from the pan and pin arrays; the One and Two variants share
     * an identical signature.
     */
    public byte[] getPinModeOne(byte keyType, int panLen, int pinLen, byte[] pan, byte[] pin, int timeOut);

    public byte[] getPinModeTwo(byte keyType, int panLen, int pinLen, byte[] pan, byte[] pin, int timeOut);

    public byte[] getPinWithMethodOne(byte keyType, byte keyIndex, int panLen, int pinLen, byte[] pan, byte[] disperseFactor, byte[] encryData);

    public byte[] getPinWithMethodTwo(byte keyType, byte keyIndex, int panLen, int pinLen, byte[] pan, byte[] disperseFactor, byte[] encryData);

    public void cancelGetPin();

    
    /**
     * The Mifare auth, write and value calls report outcome as a boolean, while read and reset
     * return byte arrays.
     */
    public boolean mifareAuth(byte keyType, byte blockNum, byte[] key);

    public byte[] mifareReadBlock(byte blockNum);

     public boolean mifareWriteBlock(byte blockNum, byte[] data);

    public boolean mifareMakeValueBlock(byte blockNum, byte[] dataChar);

    public boolean mifareAddValue(byte blockNum, byte[] dataChar);

    public boolean mifareReduceValue(byte blockNum, byte[] dataChar);

    public byte[] mifareReset();


    public void setUID(byte[] uid);
    public byte[] dirSecurityAuthenticate(byte encryType,byte[] keyIndex,byte[] issuerId);

    public void setPSW(byte type, byte damodecontrol);

    public byte[] updateMKey(byte keyMgrType, byte keyIndex,
    		byte[] keyMgrData,byte[] cipherText,byte keyType,byte[] algData,
    		byte[] checkValue,byte derivativeFlag,byte[] derivativePara,byte[] kekData,byte[] plainText);

    /**
     * The shorter updateMKey overload keeps the first four arguments and the last one of the
     * eleven-argument form.
     */
    public byte[] updateMKey(byte keyMgrType, byte keyIndex, byte[] keyMgrData, byte[] cipherText, byte[] plainText);


    public byte[] getPinModeOneWithDisperse(byte keyType, byte keyIndex, int decryType,
            int panLength, byte[] pan, byte[] disperseFactor,
            byte[] encryData, int timeOut);
    public byte[] getPinModeTwoWithDisperse(byte keyType, byte keyIndex, int decryType,
            int panLength, byte[] pan, byte[] disperseFactor,
            byte[] encryData, int timeOut);

    public byte[] readLog(byte start, byte READ_MOD, byte logType, byte dataType, byte[] data);

    public byte[] getTime();


    public byte[] getPinBlockOne(byte Mod, byte keyType, int inputlen, int PadIntLen, byte[] pad_int, int timeout, byte[] pin, byte[] time, int PinModel);
    
    public byte[] getPinBlockTwo(byte Mod, byte keyType, int inputlen, int PadIntLen, byte[] pad_int, int timeout, byte[] pin, byte[] time, int PinModel);

    public byte[] rfCardApdu(byte[] inBuffer);

    public boolean rfCardHalt();

    public byte[] rfCardReset();

    public byte rfCardStatus();

    public void downloadMkey(byte mkeyType,byte mkeyIndex,byte ktype,byte[] xdata,byte[] valuelen,byte[] checkdata);

    /**
     * The three-argument downloadMkey overload drops ktype, valuelen and checkdata from the
     * six-argument form.
     */
    public void downloadMkey(byte mkeyType, byte mkeyIndex, byte[] xdata);
}
