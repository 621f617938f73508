/*
 * Declares the binder calls for the external PIN pad: its lifecycle, PIN entry, key loading and
 * updating, MAC, encryption, display, clock, log and settings. PIN entry comes in two styles:
 * getPinWithMethodOne and Two report through an IPinPadInputPinCallback, while the getPinMode and
 * getPinBlock calls return the service's reply bytes directly. Void methods return no status, so a
 * caller sees their failure only as a RemoteException.
 */
package com.dralero.dev.externalpinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The external PIN pad service (binder dralero_device_externalpinpad_service), shared by
 * ExternalPinPadManager and ExternalPinPadManagerOld; parameters are named as in the former.
 */
public interface IExternalPinPad extends IInterface {
    /**
     * Base for the implementing side: a subclass provides the methods, and its constructor
     * attaches DESCRIPTOR so asInterface can return it.
     */
    abstract class Stub extends Binder implements IExternalPinPad {
        private static final String DESCRIPTOR = "com.dralero.dev.externalpinpad.IExternalPinPad";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service in this process; null when there is none. */
        public static IExternalPinPad asInterface(IBinder obj) {
            return obj == null ? null : (IExternalPinPad) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so it returns itself.
            return this;
        }
    }

    void open() throws RemoteException;

    void reset() throws RemoteException;

    void close() throws RemoteException;

    void cancelGetPin() throws RemoteException;

    /**
     * The call returns nothing; the PIN block, a cancel or an error reaches the app through
     * callback.
     */
    void getPinWithMethodOne(PinInfo pinInfo, IPinPadInputPinCallback callback) throws RemoteException;

    void getPinWithMethodTwo(PinInfo pinInfo, IPinPadInputPinCallback callback) throws RemoteException;

    /**
     * Returns the service's reply as raw bytes with no separate status, so the caller parses it.
     */
    byte[] getPinModeOne(byte KI, int controlFlag, int pWaitTime, byte[] pdata1, byte[] pdata2, int MKI)
            throws RemoteException;

    byte[] getPinModeTwo(byte KI, int controlFlag, int pWaitTime, byte[] data1, byte[] data2, int DST_KI)
            throws RemoteException;

    byte[] getPinModeOneWithDisperse(byte SRC_KT, byte SRC_KI, int controlFlag, int pWaitTime, byte[] data1,
            byte[] data2, byte[] data3, int DST_KI) throws RemoteException;

    byte[] getPinModeTwoWithDisperse(byte SRC_KT, byte SRC_KI, int controlFlag, int pWaitTime, byte[] data1,
            byte[] data2, byte[] data3, int DST_KI) throws RemoteException;

    /**
     * Same shape as the getPinMode calls, plus KT, pdata3 and cardType.
     */
    byte[] getPinBlockOne(byte KT, byte KI, int controlFlag, int pWaitTime, byte[] pdata1, int MKI, byte[] pdata2,
            byte[] pdata3, int cardType) throws RemoteException;

    byte[] getPinBlockTwo(byte KT, byte KI, int controlFlag, int pWaitTime, byte[] pdata1, int MKI, byte[] pdata2,
            byte[] pdata3, int cardType) throws RemoteException;

    /**
     * MKI is a byte here but an int in getPinModeOne, getPinBlockOne and getPinBlockTwo, so an int
     * value must be narrowed first; for example, (byte) 200 is -56.
     */
    void downTMK(byte[] CK, byte[] data1, byte MKI) throws RemoteException;

    void downKEY(byte[] data) throws RemoteException;

    void downloadMkey1(byte KT, byte KI, byte DIR, byte[] pdata1, byte[] pdata2, byte[] pdata3) throws RemoteException;

    void downloadMkey2(byte KT, byte KI, byte[] pdata1) throws RemoteException;

    byte[] termMkeyParallelDownload(byte KI, byte[] KVC, byte[] LDA) throws RemoteException;

    byte[] updateMKey1(byte KT, byte KI, byte[] CV, byte[] CV1, byte[] LDA) throws RemoteException;

    byte[] updateMKey2(byte KT, byte KI, byte[] CV, byte[] CV1, byte KEYSET, byte[] pdata1, byte[] pdata2, byte MKI,
            byte[] CV2, byte[] CV3, byte[] LDA) throws RemoteException;

    void updateWKey(byte KT, byte KI, byte MKSC, byte[] CK, byte[] CV, byte[] LDA) throws RemoteException;

    /**
     * Takes three destination arrays, DST_KI1 to DST_KI3, where other calls take a single int
     * DST_KI.
     */
    void disperseWkey(byte SRC_KT, byte SRC_KI, byte DST_KT, byte[] DST_KI1, byte[] DST_KI2, byte[] DST_KI3)
            throws RemoteException;

    void clearWKey(byte KT, byte KI, byte[] CV) throws RemoteException;

    byte[] selectPIK(byte SRC_KT, byte SRC_KI, byte[] LDA, byte[] KVC) throws RemoteException;

    byte[] getMac(byte KT, byte KI, byte ALG, byte[] pdata1, byte[] pdata2) throws RemoteException;

    byte[] encryptData(byte KT, byte KI, byte[] pdata1, byte[] pdata2) throws RemoteException;

    byte[] encryptDataWithDisperse(byte KT, byte KI, byte[] pdata1, byte[] pdata2) throws RemoteException;

    void tranEncryptData(byte KEYSET, byte MKI, byte[] LDA) throws RemoteException;

    byte[] publishPINPad(byte[] RANDOM, byte[] LDA, byte MKI, byte[] SIGN, byte[] HASH) throws RemoteException;

    byte[] restorePINPad(byte[] CERA, byte[] RANDOM) throws RemoteException;

    /**
     * Lines are passed as raw bytes, not Strings, so the caller chooses their encoding.
     */
    void display(boolean flag1, boolean flag2, boolean flag3, boolean flag4, byte[] line1, byte[] line2)
            throws RemoteException;

    byte[] factoryLogo() throws RemoteException;

    byte[] getVersion() throws RemoteException;

    byte[] getRandom() throws RemoteException;

    byte[] getTime() throws RemoteException;

    /**
     * Each time field is one byte, with the year split into year1 and year2.
     */
    byte[] setTime(byte MON, byte DATA, byte HOUR, byte MIN, byte SEC, byte HUN, byte year1, byte year2, byte[] LDA)
            throws RemoteException;

    byte[] readLog(byte KT, byte KI, byte LOGTYP1, byte LOGTYP2, byte[] RANDOM) throws RemoteException;

    void selectDirectory(byte DIR) throws RemoteException;

    /**
     * Returns a single byte, not an array, as its answer.
     */
    byte dirSecurityAuthenticate(byte DIR, byte[] data1, byte[] data2) throws RemoteException;

    void setPSW(byte KI, byte[] PSW) throws RemoteException;

    byte[] setBps(byte KI, byte control, byte[] PSW) throws RemoteException;

    void setUID(byte[] UID) throws RemoteException;
}
