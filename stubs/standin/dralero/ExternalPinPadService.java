// Stand-in for the terminal's external PIN pad service (hardware; binder
// dralero_device_externalpinpad_service). It keeps main keys "M<index>" and work keys "W<index>"
// (each checked against its check value where one is given), what the pad's screen shows, its
// clock, settings and an operation log. The cardholder types a PIN with enter(): it completes the
// entry that getPinWithMethodOne/Two started, or is kept for the next getPinMode / getPinBlock call
// (which returns null when none was typed). PIN blocks are ISO 9564 format 0 under the work key,
// bound to the card number in the "One" calls and not in the "Two" calls.
package standin.dralero;

import com.dralero.dev.externalpinpad.IExternalPinPad;
import com.dralero.dev.externalpinpad.IPinPadInputPinCallback;
import com.dralero.dev.externalpinpad.PinInfo;

import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExternalPinPadService extends IExternalPinPad.Stub {

    private final Map<String, byte[]> keys = new HashMap<>();
    private final Map<Byte, byte[]> passwords = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final byte[] sn;
    private byte[][] screen = new byte[2][];
    private byte[] uid = new byte[8];
    private byte directory;
    private byte bps;
    private boolean open;
    private long clockOffset;
    private String typed;
    private PinInfo entry;
    private boolean entryBindsCard;
    private IPinPadInputPinCallback callback;

    /** sn: the pad's serial number (16 characters at most). */
    public ExternalPinPadService(String sn) {
        this.sn = Arrays.copyOf(sn.getBytes(StandardCharsets.US_ASCII), 16);
    }

    /** The cardholder types this PIN and presses enter. */
    public synchronized void enter(String pin) throws RemoteException {
        typed = pin;
        if (callback != null) {
            finishEntry();
        }
    }

    /** The two lines on the pad's screen as sent (null where cleared). */
    public synchronized byte[][] screen() {
        return screen.clone();
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized byte bps() {
        return bps;
    }

    public synchronized byte directory() {
        return directory;
    }

    @Override
    public synchronized void open() {
        open = true;
        log("open");
    }

    @Override
    public synchronized void reset() {
        keys.clear();
        screen = new byte[2][];
        log("reset");
    }

    @Override
    public synchronized void close() {
        open = false;
        log("close");
    }

    @Override
    public synchronized void cancelGetPin() throws RemoteException {
        log("cancelGetPin");
        if (callback != null) {
            IPinPadInputPinCallback cancelled = callback;
            callback = null;
            cancelled.onReadPinCancel();
        }
    }

    @Override
    public void getPinWithMethodOne(PinInfo pinInfo, IPinPadInputPinCallback cb) throws RemoteException {
        startEntry(pinInfo, true, cb);
    }

    @Override
    public void getPinWithMethodTwo(PinInfo pinInfo, IPinPadInputPinCallback cb) throws RemoteException {
        startEntry(pinInfo, false, cb);
    }

    @Override
    public byte[] getPinModeOne(byte KI, int controlFlag, int pWaitTime, byte[] pdata1, byte[] pdata2, int MKI) {
        return typedPinBlock(keys.get("W" + KI), pdata2);
    }

    @Override
    public byte[] getPinModeTwo(byte KI, int controlFlag, int pWaitTime, byte[] data1, byte[] data2, int DST_KI) {
        return typedPinBlock(keys.get("W" + KI), null);
    }

    @Override
    public byte[] getPinModeOneWithDisperse(byte SRC_KT, byte SRC_KI, int controlFlag, int pWaitTime, byte[] data1,
            byte[] data2, byte[] data3, int DST_KI) {
        return typedPinBlock(dispersed(SRC_KI, data3), data2);
    }

    @Override
    public byte[] getPinModeTwoWithDisperse(byte SRC_KT, byte SRC_KI, int controlFlag, int pWaitTime, byte[] data1,
            byte[] data2, byte[] data3, int DST_KI) {
        return typedPinBlock(dispersed(SRC_KI, data3), null);
    }

    @Override
    public byte[] getPinBlockOne(byte KT, byte KI, int controlFlag, int pWaitTime, byte[] pdata1, int MKI,
            byte[] pdata2, byte[] pdata3, int cardType) {
        return typedPinBlock(keys.get("W" + KI), pdata3);
    }

    @Override
    public byte[] getPinBlockTwo(byte KT, byte KI, int controlFlag, int pWaitTime, byte[] pdata1, int MKI,
            byte[] pdata2, byte[] pdata3, int cardType) {
        return typedPinBlock(keys.get("W" + KI), null);
    }

    /** CK is the main key in clear, data1 its check value. */
    @Override
    public void downTMK(byte[] CK, byte[] data1, byte MKI) {
        store("M" + MKI, CK, data1);
    }

    /** data: main key index, work key index, the work key under that main key. */
    @Override
    public void downKEY(byte[] data) {
        storeUnder("M" + data[0], "W" + data[1], Arrays.copyOfRange(data, 2, data.length), null);
    }

    /** pdata1 is the main key in clear, pdata2 its check value. */
    @Override
    public void downloadMkey1(byte KT, byte KI, byte DIR, byte[] pdata1, byte[] pdata2, byte[] pdata3) {
        store("M" + KI, pdata1, pdata2);
    }

    @Override
    public void downloadMkey2(byte KT, byte KI, byte[] pdata1) {
        store("M" + KI, pdata1, null);
    }

    /** LDA is the main key in clear, KVC its check value; returns the check value. */
    @Override
    public byte[] termMkeyParallelDownload(byte KI, byte[] KVC, byte[] LDA) {
        return store("M" + KI, LDA, KVC);
    }

    /** The new main key KI comes under the old one (CV), with its check value CV1. */
    @Override
    public byte[] updateMKey1(byte KT, byte KI, byte[] CV, byte[] CV1, byte[] LDA) {
        return storeUnder("M" + KI, "M" + KI, CV, CV1);
    }

    /** The new main key KI comes under main key MKI (CV), with its check value CV1. */
    @Override
    public byte[] updateMKey2(byte KT, byte KI, byte[] CV, byte[] CV1, byte KEYSET, byte[] pdata1, byte[] pdata2,
            byte MKI, byte[] CV2, byte[] CV3, byte[] LDA) {
        return storeUnder("M" + MKI, "M" + KI, CV, CV1);
    }

    /** Work key KI comes under main key MKSC (CK), with its check value CV. */
    @Override
    public void updateWKey(byte KT, byte KI, byte MKSC, byte[] CK, byte[] CV, byte[] LDA) {
        storeUnder("M" + MKSC, "W" + KI, CK, CV);
    }

    /** Work key DST_KI1[0] is work key SRC_KI dispersed by the factor DST_KI2. */
    @Override
    public synchronized void disperseWkey(byte SRC_KT, byte SRC_KI, byte DST_KT, byte[] DST_KI1, byte[] DST_KI2,
            byte[] DST_KI3) {
        byte[] key = dispersed(SRC_KI, DST_KI2);
        if (key != null) {
            keys.put("W" + DST_KI1[0], key);
        }
        log("disperseWkey " + SRC_KI + " " + (key != null));
    }

    @Override
    public synchronized void clearWKey(byte KT, byte KI, byte[] CV) {
        keys.remove("W" + KI);
        log("clearWKey " + KI);
    }

    /** The check value of work key SRC_KI, null without one. */
    @Override
    public synchronized byte[] selectPIK(byte SRC_KT, byte SRC_KI, byte[] LDA, byte[] KVC) {
        byte[] key = keys.get("W" + SRC_KI);
        try {
            return key == null ? null : Crypto.kcv(key, false);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** CBC MAC of pdata1 under work key KI. */
    @Override
    public synchronized byte[] getMac(byte KT, byte KI, byte ALG, byte[] pdata1, byte[] pdata2) {
        byte[] key = keys.get("W" + KI);
        try {
            return key == null ? null : Crypto.mac(key, pdata1);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** pdata1 encrypted (ECB) under work key KI. */
    @Override
    public synchronized byte[] encryptData(byte KT, byte KI, byte[] pdata1, byte[] pdata2) {
        return encrypt(keys.get("W" + KI), pdata1);
    }

    /** pdata1 encrypted (ECB) under work key KI dispersed by the factor pdata2. */
    @Override
    public synchronized byte[] encryptDataWithDisperse(byte KT, byte KI, byte[] pdata1, byte[] pdata2) {
        return encrypt(dispersed(KI, pdata2), pdata1);
    }

    @Override
    public synchronized void tranEncryptData(byte KEYSET, byte MKI, byte[] LDA) {
        log("tranEncryptData " + MKI);
    }

    /** RANDOM encrypted under main key MKI, proving the pad holds it. */
    @Override
    public synchronized byte[] publishPINPad(byte[] RANDOM, byte[] LDA, byte MKI, byte[] SIGN, byte[] HASH) {
        log("publishPINPad " + MKI);
        return encrypt(keys.get("M" + MKI), RANDOM);
    }

    @Override
    public synchronized byte[] restorePINPad(byte[] CERA, byte[] RANDOM) {
        log("restorePINPad");
        return new byte[0];
    }

    /** flag1 and flag2 show line1 and line2; a line whose flag is off is cleared. */
    @Override
    public synchronized void display(boolean flag1, boolean flag2, boolean flag3, boolean flag4, byte[] line1,
            byte[] line2) {
        screen = new byte[][] {flag1 ? line1 : null, flag2 ? line2 : null};
        log("display");
    }

    @Override
    public synchronized byte[] factoryLogo() {
        screen = new byte[2][];
        log("factoryLogo");
        return new byte[0];
    }

    /** hardware 8, serial number 16, vendor id 8 (setUID), ax 8, number 2, firmware 8 bytes. */
    @Override
    public synchronized byte[] getVersion() {
        byte[] version = String.format("%-8s%24s%-8s%-2s%-8s", "EPP-SI", "", "STANDIN", "01", "V1.0.0")
                .getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(sn, 0, version, 8, 16);
        System.arraycopy(uid, 0, version, 24, 8);
        return version;
    }

    @Override
    public byte[] getRandom() {
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        return random;
    }

    /** "yyyy-MM-dd/HH:mm:ss" and a NUL: 20 bytes. */
    @Override
    public synchronized byte[] getTime() {
        String time = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss", Locale.US)
                .format(System.currentTimeMillis() + clockOffset);
        return Arrays.copyOf(time.getBytes(StandardCharsets.US_ASCII), 20);
    }

    /** The year is year1 * 100 + year2; returns the new time as getTime does. */
    @Override
    public synchronized byte[] setTime(byte MON, byte DATA, byte HOUR, byte MIN, byte SEC, byte HUN, byte year1,
            byte year2, byte[] LDA) {
        Calendar time = Calendar.getInstance();
        time.setLenient(false);
        time.clear();
        try {
            time.set(year1 * 100 + year2, MON - 1, DATA, HOUR, MIN, SEC);
            time.set(Calendar.MILLISECOND, HUN * 10);
            clockOffset = time.getTimeInMillis() - System.currentTimeMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
        log("setTime");
        return getTime();
    }

    /** The operation log, one line each, oldest first. */
    @Override
    public synchronized byte[] readLog(byte KT, byte KI, byte LOGTYP1, byte LOGTYP2, byte[] RANDOM) {
        return String.join("\n", log).getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public synchronized void selectDirectory(byte DIR) {
        directory = DIR;
        log("selectDirectory " + DIR);
    }

    /** 0x00 when data1 is the password set for DIR, 0x03 otherwise. */
    @Override
    public synchronized byte dirSecurityAuthenticate(byte DIR, byte[] data1, byte[] data2) {
        boolean ok = passwords.containsKey(DIR) && Arrays.equals(passwords.get(DIR), data1);
        log("dirSecurityAuthenticate " + DIR + " " + ok);
        return ok ? (byte) 0x00 : (byte) 0x03;
    }

    @Override
    public synchronized void setPSW(byte KI, byte[] PSW) {
        passwords.put(KI, PSW);
        log("setPSW " + KI);
    }

    /** Sets the port speed code when PSW is the password of KI (or KI has none); null otherwise. */
    @Override
    public synchronized byte[] setBps(byte KI, byte control, byte[] PSW) {
        if (passwords.containsKey(KI) && !Arrays.equals(passwords.get(KI), PSW)) {
            return null;
        }
        bps = control;
        log("setBps " + control);
        return new byte[] {control};
    }

    @Override
    public synchronized void setUID(byte[] UID) {
        uid = Arrays.copyOf(UID, 8);
        log("setUID");
    }

    private synchronized void startEntry(PinInfo pinInfo, boolean bindsCard, IPinPadInputPinCallback cb)
            throws RemoteException {
        entry = pinInfo;
        entryBindsCard = bindsCard;
        callback = cb;
        log("getPin " + pinInfo.getKeyIndex());
        if (typed != null) {
            finishEntry();
        }
    }

    private void finishEntry() throws RemoteException {
        IPinPadInputPinCallback done = callback;
        callback = null;
        byte[] block = typedPinBlock(keys.get("W" + entry.getKeyIndex()),
                entryBindsCard ? entry.getCardNo().getBytes(StandardCharsets.US_ASCII) : null);
        if (block == null) {
            done.onReadingPinError((byte) 0x01, "no PIN key " + entry.getKeyIndex());
        } else {
            done.onReadPinSuccess(block);
        }
    }

    /** The typed PIN's block under key, bound to the card number pan (ASCII digits) if given. */
    private synchronized byte[] typedPinBlock(byte[] key, byte[] pan) {
        String pin = typed;
        typed = null;
        if (pin == null || key == null) {
            return null;
        }
        log("pin block");
        return encrypt(key, Crypto.pinField(pin, pan == null ? null : new String(pan, StandardCharsets.US_ASCII)));
    }

    private byte[] dispersed(byte index, byte[] factor) {
        byte[] key = keys.get("W" + index);
        try {
            return key == null || factor == null ? null : Crypto.disperse(key, factor);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] encrypt(byte[] key, byte[] data) {
        try {
            return key == null || data == null ? null : Crypto.des(true, key, data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Keeps the key when it matches its check value; returns that check value, null on failure. */
    private synchronized byte[] store(String name, byte[] key, byte[] check) {
        try {
            if (key != null && key.length % 8 == 0 && key.length > 0 && Crypto.checks(key, check, false)) {
                keys.put(name, key);
                log("key " + name);
                return Crypto.kcv(key, false);
            }
        } catch (GeneralSecurityException e) {
            // refused below
        }
        log("key " + name + " refused");
        return null;
    }

    private synchronized byte[] storeUnder(String under, String name, byte[] encrypted, byte[] check) {
        byte[] key = keys.get(under);
        byte[] clear;
        try {
            clear = key == null || encrypted == null ? null : Crypto.des(false, key, encrypted);
        } catch (GeneralSecurityException e) {
            clear = null;
        }
        return store(name, clear, check);
    }

    private void log(String line) {
        log.add(line);
    }
}
