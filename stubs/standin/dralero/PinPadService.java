// Stand-in for the terminal's internal PIN pad service (hardware; binder dralero_device_pinpad). It
// keeps the keys loaded (main keys "M<index>", SM4 main keys "S<type>.<index>", work keys
// "W<type>.<index>", transport keys "K<index>", loaded under their main key and checked against
// their check value), the data stored, and a PIN entry: the run presses the keys (press) while
// getPin waits. PIN blocks are ISO 9564 format 0 under the PIK; MACs are CBC MACs under the MAK.
package standin.dralero;

import com.dralero.dev.base.BinderRet;
import com.dralero.dev.externalpinpad.ExternalPINpadUtil;
import com.dralero.dev.pinpad.EDRSACmd;
import com.dralero.dev.pinpad.EDSCmd;
import com.dralero.dev.pinpad.GetMacCmd;
import com.dralero.dev.pinpad.GetPinCmd;
import com.dralero.dev.pinpad.IGetPinListener;
import com.dralero.dev.pinpad.IPinPad;
import com.dralero.dev.pinpad.IProduceTestCallBack;
import com.dralero.dev.pinpad.PINPadVersion;
import com.dralero.dev.pinpad.PINSignCmd;

import android.os.RemoteException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PinPadService extends IPinPad.Stub {

    public static final int ERR_NO_KEY = -2;
    public static final int ERR_CHECK_VALUE = -3;
    public static final int ERR_ARGS = -4;
    public static final int ERR_CRYPTO = -5;

    private static final byte[] SN = "PP00000001".getBytes(StandardCharsets.US_ASCII);

    private final Map<String, byte[]> keys = new HashMap<>();
    private final Map<Integer, byte[]> storage = new HashMap<>();
    private GetPinCmd entry;
    private IGetPinListener listener;
    private final StringBuilder digits = new StringBuilder();
    private byte[] tsk;
    private long clockOffset;
    private int softPadHeight;
    private boolean signed;

    /** The cardholder presses these digit keys during a PIN entry. */
    public synchronized void press(String keys) throws RemoteException {
        for (char key : keys.toCharArray()) {
            if (listener != null && Character.isDigit(key) && digits.length() < 12) {
                digits.append(key);
                listener.onInputChanged(digits.length());
            }
        }
    }

    public boolean isSigned() {
        return signed;
    }

    public int softPadHeight() {
        return softPadHeight;
    }

    @Override
    public synchronized void getPin(GetPinCmd cmd, IGetPinListener pinListener) throws RemoteException {
        if (!keys.containsKey("W1." + cmd.getKeyIndex())) {
            pinListener.onFailed(ERR_NO_KEY, "no PIN key " + cmd.getKeyIndex());
            return;
        }
        entry = cmd;
        listener = pinListener;
        digits.setLength(0);
    }

    @Override
    public synchronized void cancelGetPin() throws RemoteException {
        if (listener != null) {
            IGetPinListener cancelled = listener;
            listener = null;
            cancelled.onCancel();
        }
    }

    @Override
    public synchronized void confirmGetPin() throws RemoteException {
        if (listener == null) {
            return;
        }
        IGetPinListener done = listener;
        listener = null;
        if (digits.length() < 4) {
            done.onFailed(ERR_ARGS, "PIN shorter than 4 digits");
            return;
        }
        try {
            done.onSuccess(Crypto.des(true, keys.get("W1." + entry.getKeyIndex()),
                    Crypto.pinField(digits.toString(), entry.getCardNo())));
        } catch (GeneralSecurityException e) {
            done.onFailed(ERR_CRYPTO, e.toString());
        }
    }

    @Override
    public int loadMainkey(int type, byte[] plainMMK, byte[] checkBK) {
        return store("M" + type, plainMMK, checkBK, false);
    }

    @Override
    public int loadEncryptedMainkey(int type, byte[] plainMK, byte[] plainMKK) {
        try {
            return store("M" + type, Crypto.des(false, plainMKK, plainMK), null, false);
        } catch (GeneralSecurityException e) {
            return ERR_CRYPTO;
        }
    }

    @Override
    public int loadKekEncryptedMainKey(byte certificateType, byte algorithmType, byte enCapKeyIndex,
            byte[] enCapData, byte[] verify) {
        return storeUnder("K" + enCapKeyIndex, "M" + enCapKeyIndex, enCapData, verify, false);
    }

    @Override
    public int loadSm4Mainkey(int keyType, int keyIndex, byte[] plainMMK, byte[] checkBK) {
        return store("S" + keyType + "." + keyIndex, plainMMK, checkBK, true);
    }

    @Override
    public int loadWorkKey(int type, int mkSKIndex, int keyIndex, byte[] keyData, byte[] checkValue) {
        return storeUnder("M" + mkSKIndex, "W" + type + "." + keyIndex, keyData, checkValue, false);
    }

    @Override
    public int loadSm4WorkKey(int keyType, int mkSKIndex, int keyIndex, byte[] plainWK, byte[] checkWK) {
        // PIK, MAK and TDK (9 to 11) come under the SM4 main key of the same use (6 to 8).
        return storeUnder("S" + (keyType - 3) + "." + mkSKIndex, "W" + keyType + "." + keyIndex, plainWK, checkWK,
                true);
    }

    /** The TEK comes under main key irkKeyIndex, is kept as transport key masterKeyIndex and is the TSK. */
    @Override
    public int tekDownload(byte irkKeyIndex, byte masterKeyIndex, byte[] encTEK, byte[] parityTEK) {
        int ret = storeUnder("M" + irkKeyIndex, "K" + masterKeyIndex, encTEK, parityTEK, false);
        if (ret == 0) {
            tsk = keys.get("K" + masterKeyIndex);
        }
        return ret;
    }

    @Override
    public BinderRet getMac(GetMacCmd cmd) {
        byte[] mak = keys.get("W2." + cmd.getKeyIndex());
        try {
            return mak == null ? new BinderRet(ERR_NO_KEY, null) : new BinderRet(0, Crypto.mac(mak, cmd.getData()));
        } catch (GeneralSecurityException e) {
            return new BinderRet(ERR_CRYPTO, null);
        }
    }

    /** Frame: data type (0x80 SM4, else triple DES), TDK index, data; ECB encryption under the TDK. */
    @Override
    public BinderRet encryptData(byte[] frame) {
        boolean sm4 = frame[0] == (byte) 0x80;
        byte[] tdk = keys.get("W" + (sm4 ? 11 : 3) + "." + frame[1]);
        byte[] data = Arrays.copyOfRange(frame, 2, frame.length);
        try {
            return tdk == null ? new BinderRet(ERR_NO_KEY, null)
                    : new BinderRet(0, sm4 ? Crypto.sm4(true, tdk, data) : Crypto.des(true, tdk, data));
        } catch (GeneralSecurityException e) {
            return new BinderRet(ERR_CRYPTO, null);
        }
    }

    /** Frame: mode (0 encrypt ECB, 1 decrypt ECB, 2 encrypt CBC, 3 decrypt CBC, zero IV), data; under the TSK. */
    @Override
    public BinderRet encrypt(byte[] frame) {
        if (tsk == null) {
            return new BinderRet(ERR_NO_KEY, null);
        }
        int mode = frame[0];
        byte[] data = Arrays.copyOfRange(frame, 1, frame.length);
        try {
            if (mode == 0 || mode == 1) {
                return new BinderRet(0, Crypto.des(mode == 0, tsk, data));
            }
            if (mode != 2 && mode != 3) {
                return new BinderRet(ERR_ARGS, null);
            }
            byte[] out = new byte[(data.length + 7) / 8 * 8];
            byte[] chain = new byte[8];
            for (int i = 0; i < out.length; i += 8) {
                byte[] block = Arrays.copyOfRange(data, i, i + 8);
                if (mode == 2) {
                    for (int j = 0; j < 8; j++) {
                        block[j] ^= chain[j];
                    }
                    chain = Crypto.des(true, tsk, block);
                    System.arraycopy(chain, 0, out, i, 8);
                } else {
                    byte[] plain = Crypto.des(false, tsk, block);
                    for (int j = 0; j < 8; j++) {
                        out[i + j] = (byte) (plain[j] ^ chain[j]);
                    }
                    chain = block;
                }
            }
            return new BinderRet(0, out);
        } catch (GeneralSecurityException e) {
            return new BinderRet(ERR_CRYPTO, null);
        }
    }

    @Override
    public synchronized BinderRet encryptAndDecryptAndStorage(EDSCmd cmd) {
        switch (cmd.getMode()) {
            case EDSCmd.MODE_STORE:
                storage.put(cmd.getIndex(), cmd.getData());
                return new BinderRet(0, new byte[0]);
            case EDSCmd.MODE_READ:
                byte[] stored = storage.get(cmd.getIndex());
                return new BinderRet(stored == null ? ERR_NO_KEY : 0, stored);
            default:
                byte[] tdk = keys.get("W3." + cmd.getIndex());
                try {
                    return tdk == null ? new BinderRet(ERR_NO_KEY, null)
                            : new BinderRet(0, Crypto.des(cmd.getMode() == EDSCmd.MODE_ENCRYPT, tdk, cmd.getData()));
                } catch (GeneralSecurityException e) {
                    return new BinderRet(ERR_CRYPTO, null);
                }
        }
    }

    @Override
    public BinderRet encryptAndDecryptRSA(EDRSACmd cmd) {
        BigInteger modulus = new BigInteger(1, cmd.getModulus());
        BigInteger result = new BigInteger(1, cmd.getData()).modPow(new BigInteger(1, cmd.getExponent()), modulus);
        byte[] out = result.toByteArray();
        int length = cmd.getModulus().length;
        byte[] fixed = new byte[length];
        int copy = Math.min(out.length, length);
        System.arraycopy(out, out.length - copy, fixed, length - copy, copy);
        return new BinderRet(0, fixed);
    }

    @Override
    public BinderRet getRandom() {
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        return new BinderRet(0, random);
    }

    @Override
    public BinderRet getPinVersion() {
        return new BinderRet(0, null, new PINPadVersion("PP-STANDIN", "1.0"));
    }

    @Override
    public long getRTCTime() {
        return System.currentTimeMillis() + clockOffset;
    }

    @Override
    public int setRTCTime(long time) {
        if (time < 0) {
            return ERR_ARGS;
        }
        clockOffset = time - System.currentTimeMillis();
        return 0;
    }

    /** The pad's serial number's authentication code over info, keyed by main key 0 (16 bytes). */
    @Override
    public BinderRet getAuthCode(byte[] info) {
        byte[] key = keys.get("M0");
        try {
            return key == null || key.length < 16 ? new BinderRet(ERR_NO_KEY, null)
                    : new BinderRet(0, ExternalPINpadUtil.getAuthCode(key, SN, info, null));
        } catch (Exception e) {
            return new BinderRet(ERR_CRYPTO, null);
        }
    }

    /** The pad's loopback: the command comes back as it was sent. */
    @Override
    public BinderRet sendCmd(byte[] cmd) {
        return cmd == null || cmd.length == 0 ? new BinderRet(ERR_ARGS, null) : new BinderRet(0, cmd.clone());
    }

    /** Item 0 tests the cipher, 1 the clock, 2 the key store. */
    @Override
    public void produceTest(byte index, IProduceTestCallBack callBack) throws RemoteException {
        switch (index) {
            case 0:
                try {
                    byte[] key = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
                    boolean ok = Arrays.equals(Crypto.des(false, key, Crypto.des(true, key, key)), key);
                    callBack.excute("cipher " + (ok ? "ok" : "wrong"));
                } catch (GeneralSecurityException e) {
                    callBack.onFailed(ERR_CRYPTO, e.toString());
                    return;
                }
                break;
            case 1:
                callBack.excute("clock " + getRTCTime());
                break;
            case 2:
                callBack.excute("keys " + keys.size());
                break;
            default:
                callBack.onFailed(ERR_ARGS, "no test item " + index);
                return;
        }
        callBack.onSuccess();
    }

    @Override
    public int setSoftPinPadHeight(int height) {
        if (height <= 0) {
            return ERR_ARGS;
        }
        softPadHeight = height;
        return 0;
    }

    @Override
    public int firmwareSignAuth(PINSignCmd cmd) {
        signed = cmd.getSign() != null && cmd.getSign().length > 0;
        return signed ? 0 : ERR_ARGS;
    }

    private synchronized int store(String name, byte[] key, byte[] check, boolean sm4) {
        try {
            if (key == null || key.length != (sm4 ? 16 : key.length) || key.length % 8 != 0) {
                return ERR_ARGS;
            }
            if (!Crypto.checks(key, check, sm4)) {
                return ERR_CHECK_VALUE;
            }
        } catch (GeneralSecurityException e) {
            return ERR_CRYPTO;
        }
        keys.put(name, key);
        return 0;
    }

    private synchronized int storeUnder(String under, String name, byte[] encrypted, byte[] check, boolean sm4) {
        byte[] key = keys.get(under);
        if (key == null) {
            return ERR_NO_KEY;
        }
        try {
            return store(name, sm4 ? Crypto.sm4(false, key, encrypted) : Crypto.des(false, key, encrypted), check, sm4);
        } catch (GeneralSecurityException e) {
            return ERR_CRYPTO;
        }
    }
}
