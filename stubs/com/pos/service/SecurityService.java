// Stand-in for the terminal's security service ("com.pos.service.security"), the PIN entry device
// (PED) of the POS terminal stand-in. Keys written with PedWriteTIK are kept in the clear by group and
// type (8, 16 or 24 bytes) and used with javax.crypto: PedCalDes with the group's TDK, PedGetMac
// (3DES CBC-MAC, zero padded) with its TAK, PIN blocks (ISO 9564 formats 0, 1, 2) with its TPK.
// DUKPT (ANSI X9.24) starts from the group's PED_TLK key as initial key and the terminal's KSN
// (accessory version 8) as initial KSN. The keypad is the run's: press() takes its keys (digits, C clear, E enter,
// X cancel); onKeyboardInput reports the number of digits entered, and onPedPinBlockRet(1, null)
// a cancelled entry. SM2/SM3 run on bouncycastle. The holders PedKeyInfo, PedKcvInfo and PedRsaPinKey
// carry nothing here, so PedWriteKey and the PSAM and offline-PIN calls are refused (-1), as are
// the remote unlock and key-manage commands, which need the maker's back office.
package com.pos.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.security.IPosSecurityListener;
import com.pos.sdk.security.IPosSecurityService;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.utils.PosByteArray;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityService extends IPosSecurityService.Stub {
    private static final int TLK = 0x01, TPK = 0x03, TAK = 0x04, TDK = 0x05;
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2_DOMAIN =
            new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());

    private final PosTerminal terminal;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> ksns = new HashMap<Integer, byte[]>();
    private final Map<Integer, BigInteger[]> rsaKeys = new HashMap<Integer, BigInteger[]>();
    private final TreeMap<String, byte[]> keyEntries = new TreeMap<String, byte[]>();
    private final Map<Integer, Integer> writeKeyResults = new HashMap<Integer, Integer>();
    private IPosSecurityListener listener;
    private byte[] keyLayout = "1234567890".getBytes();
    private boolean appServiceState;
    private int sysWriteKeyResult;
    /** The PIN entry under way: {format, group, fetch mode}, its account number and digits. */
    private int[] pinRequest;
    private byte[] pinAccount;
    private final StringBuilder pin = new StringBuilder();

    SecurityService(PosTerminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public void registerListener(IPosSecurityListener listener) {
        this.listener = listener;
    }

    // Keys

    @Override
    public int PedWriteTIK(int groupIdx, int type, int size, byte[] keyValue, byte[] lrc, PedKcvInfo kcvInfo) {
        if (keyValue == null || (size != 8 && size != 16 && size != 24) || keyValue.length < size) {
            return -1;
        }
        keys.put(groupIdx << 8 | type, Arrays.copyOf(keyValue, size));
        if (type == TLK) {
            ksns.put(groupIdx, PosCard.unhex(terminal.accessory.getVersion(8)));
        }
        return 0;
    }

    @Override
    public int PedWriteKey(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) {
        return -1;
    }

    /** Copies every key of group keyIdx to group dstKeyIdx, XORed with keyVar. */
    @Override
    public int PedWriteKeyVar(int keyIdx, int dstKeyIdx, byte[] keyVar) {
        if (keyVar == null || keyVar.length == 0) {
            return -1;
        }
        int copied = 0;
        for (Map.Entry<Integer, byte[]> key : new ArrayList<Map.Entry<Integer, byte[]>>(keys.entrySet())) {
            if (key.getKey() >> 8 == keyIdx) {
                byte[] variant = key.getValue().clone();
                for (int i = 0; i < variant.length; i++) {
                    variant[i] ^= keyVar[i % keyVar.length];
                }
                keys.put(dstKeyIdx << 8 | (key.getKey() & 0xFF), variant);
                copied++;
            }
        }
        return copied > 0 ? 0 : -1;
    }

    @Override
    public int PedWriteRsaKey(int keyIdx, byte[] modulus, byte[] exponent) {
        rsaKeys.put(keyIdx, new BigInteger[]{new BigInteger(1, modulus), new BigInteger(1, exponent)});
        return 0;
    }

    /** The check value: the key's first 3 bytes of 8 zero bytes encrypted. */
    @Override
    public int PedGetKcv(int groupIdx, int type, PedKcvInfo kcvInfoIn, PosByteArray kcvOut) {
        byte[] key = keys.get(groupIdx << 8 | type);
        if (key == null) {
            return -1;
        }
        kcvOut.buffer = Arrays.copyOf(des(key, new byte[8], true, null), 3);
        return 0;
    }

    @Override
    public int PedErase() {
        keys.clear();
        ksns.clear();
        rsaKeys.clear();
        keyEntries.clear();
        return 0;
    }

    @Override
    public int PedSetKeyEntry(String keyName, byte[] keyEntry) {
        keyEntries.put(keyName, keyEntry.clone());
        return 0;
    }

    @Override
    public int PedGetKeyEntry(String keyName, PosByteArray keyEntry) {
        byte[] entry = keyEntries.get(keyName);
        if (entry == null) {
            return -1;
        }
        keyEntry.buffer = entry.clone();
        return 0;
    }

    @Override
    public long PedGetKeyEntrySize(String keyName) {
        byte[] entry = keyEntries.get(keyName);
        return entry == null ? -1 : entry.length;
    }

    @Override
    public int PedDeleteKeyEntry(String keyName) {
        return keyEntries.remove(keyName) == null ? -1 : 0;
    }

    /** The names of the entries that start with keyName. */
    @Override
    public String[] PedListKeyEntry(String keyName) {
        List<String> names = new ArrayList<String>();
        for (String name : keyEntries.keySet()) {
            if (keyName == null || name.startsWith(keyName)) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public void PedSetWriteKeyResult(int type, int result) {
        writeKeyResults.put(type, result);
    }

    @Override
    public int PedGetWriteKeyResult(int type) {
        Integer result = writeKeyResults.get(type);
        return result == null ? 0 : result;
    }

    @Override
    public void SysSetWriteKeyResult(int result) {
        sysWriteKeyResult = result;
    }

    @Override
    public int SysGetWriteKeyResult() {
        return sysWriteKeyResult;
    }

    @Override
    public int PedKeyManage(int mode) {
        return -1;
    }

    // Cryptography with PED keys

    @Override
    public int PedCalDes(int mode, int keyIdx, byte[] desIn, PosByteArray desOut) {
        byte[] key = keys.get(keyIdx << 8 | TDK);
        if (key == null || desIn == null || desIn.length % 8 != 0 || mode < 0 || mode > 3) {
            return -1;
        }
        desOut.buffer = des(key, desIn, (mode & 1) == 1, mode >= 2 ? new byte[8] : null);
        return 0;
    }

    @Override
    public int PedGetMac(int pinFlag, int mode, byte[] macIn, PosByteArray macOut) {
        byte[] key = keys.get(pinFlag << 8 | TAK);
        if (key == null || macIn == null) {
            return -1;
        }
        macOut.buffer = mac(key, macIn);
        return 0;
    }

    @Override
    public int PedGetRandom(int num, PosByteArray random) {
        if (num <= 0) {
            return -1;
        }
        random.buffer = new byte[num];
        this.random.nextBytes(random.buffer);
        return 0;
    }

    @Override
    public int PedRsaRecover(int keyIdx, byte[] attrIn, PosByteArray rsaOut) {
        BigInteger[] key = rsaKeys.get(keyIdx);
        if (key == null || attrIn == null) {
            return -1;
        }
        int size = (key[0].bitLength() + 7) / 8;
        byte[] out = new BigInteger(1, attrIn).modPow(key[1], key[0]).toByteArray();
        rsaOut.buffer = new byte[size];
        int copy = Math.min(out.length, size);
        System.arraycopy(out, out.length - copy, rsaOut.buffer, size - copy, copy);
        return 0;
    }

    @Override
    public int PedDukptIncreaseKsn(int groupIdx) {
        byte[] ksn = ksns.get(groupIdx);
        if (ksn == null) {
            return -1;
        }
        long counter = (ksn[7] & 0x1FL) << 16 | (ksn[8] & 0xFF) << 8 | (ksn[9] & 0xFF);
        counter = (counter + 1) & 0x1FFFFF;
        ksn[7] = (byte) ((ksn[7] & 0xE0) | (counter >> 16));
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        return 0;
    }

    @Override
    public int PedGetDukptKsn(int groupIdx, PosByteArray ksn) {
        byte[] current = ksns.get(groupIdx);
        if (current == null) {
            return -1;
        }
        ksn.buffer = current.clone();
        return 0;
    }

    @Override
    public int PedGetMacDukpt(int keyIndex, int keyUsage, byte[] nData, PosByteArray macData, PosByteArray ksn) {
        byte[] key = dukptKey(keyIndex, "000000000000FF00");
        if (key == null || nData == null) {
            return -1;
        }
        macData.buffer = mac(key, nData);
        return PedGetDukptKsn(keyIndex, ksn);
    }

    @Override
    public int PedDukptDes(int keyIndex, int keyUsage, byte[] nData, int mode, byte[] iv, PosByteArray desOut,
            PosByteArray ksn) {
        byte[] key = dukptKey(keyIndex, "0000000000FF0000");
        if (key == null || nData == null || nData.length % 8 != 0 || mode < 0 || mode > 3) {
            return -1;
        }
        desOut.buffer = des(key, nData, (mode & 1) == 1, mode >= 2 ? (iv == null ? new byte[8] : iv) : null);
        return PedGetDukptKsn(keyIndex, ksn);
    }

    // PIN entry

    @Override
    public int PedGetPinBlock(int timeout, int mode, int pinFlag, int fetchMode, byte[] accNo, String dataIn,
            IBinder token) throws RemoteException {
        boolean dukpt = fetchMode == 2;
        if (listener == null || (dukpt ? !ksns.containsKey(pinFlag) : !keys.containsKey(pinFlag << 8 | TPK))
                || (mode & 0x1F) > 2) {
            return -1;
        }
        pinRequest = new int[]{mode, pinFlag, fetchMode};
        pinAccount = accNo;
        pin.setLength(0);
        listener.onKeyboardShow(keyLayout, 0x55);
        return 0;
    }

    /** The run's keypad: digits, C (clear), E (enter), X (cancel). */
    public void press(String keysPressed) throws RemoteException {
        for (char key : keysPressed.toCharArray()) {
            if (pinRequest == null) {
                return;
            }
            if (Character.isDigit(key) && pin.length() < 12) {
                pin.append(key);
                listener.onKeyboardInput(pin.length());
            } else if (key == 'C') {
                pin.setLength(0);
                listener.onKeyboardInput(0);
            } else if (key == 'X') {
                pinRequest = null;
                listener.onPedPinBlockRet(1, null);
            } else if (key == 'E') {
                int[] request = pinRequest;
                pinRequest = null;
                listener.onPedPinBlockRet(0, pin.length() == 0 ? new byte[0] : pinBlock(request));
            }
        }
    }

    private byte[] pinBlock(int[] request) {
        int format = request[0] & 0x1F;
        StringBuilder field = new StringBuilder().append(format).append(Integer.toHexString(pin.length())).append(pin);
        while (field.length() < 16) {
            field.append(format == 1 ? Integer.toHexString(10 + random.nextInt(6)) : "F");
        }
        byte[] block = PosCard.unhex(field.toString().toUpperCase());
        if (format == 0) {
            String pan = pinAccount == null ? "" : new String(pinAccount).replaceAll("\\D", "");
            pan = pan.length() > 12 ? pan.substring(pan.length() - 13, pan.length() - 1) : pan;
            byte[] panField = PosCard.unhex(String.format("%16s", pan).replace(' ', '0'));
            for (int i = 0; i < 8; i++) {
                block[i] ^= panField[i];
            }
        }
        if (request[2] == 2) {
            if ((request[0] & 0x20) == 0) {
                PedDukptIncreaseKsn(request[1]);
            }
            return des(dukptKey(request[1], "00000000000000FF"), block, true, null);
        }
        return des(keys.get(request[1] << 8 | TPK), block, true, null);
    }

    @Override
    public int PedCancelPinBlock(IBinder token) throws RemoteException {
        if (pinRequest != null) {
            press("X");
        }
        return 0;
    }

    @Override
    public int PedSetKeyLayout(byte[] keyLayout, int num) {
        this.keyLayout = Arrays.copyOf(keyLayout, num);
        return 0;
    }

    @Override
    public int PedSetKeyTag(byte[] tagList) {
        return 0;
    }

    @Override
    public int PedSetIntervalTime(int interval, int timeout) {
        return 0;
    }

    @Override
    public int PedVerifyPlainPin(int type, int timeout, int flag, String dataIn, IBinder token) {
        return -1;
    }

    @Override
    public int PedVerifyCipherPin(int timeout, int mode, int flag, String dataIn, PedRsaPinKey rsaPinKey,
            IBinder token) {
        return -1;
    }

    @Override
    public int PedGetPsamPinBlock(int timeout, int flag, int formatId, byte[] accNo, String dataIn, byte[] desOut,
            IBinder token) {
        return -1;
    }

    // System: the stand-in has no tamper sensor triggered and every unit passes its self-check.

    @Override
    public int SysSensorCheck(byte[] attrBytes, PosByteArray followByteArray) {
        followByteArray.buffer = new byte[0];
        return 0;
    }

    @Override
    public int SysHwSelfCheck(int mask, IBinder token) throws RemoteException {
        if (listener != null) {
            listener.onHwSelfCheckRet(0, 0);
        }
        return 0;
    }

    @Override
    public int SysActSecurityFun(byte[] apduBytes, PosByteArray emvBytes) {
        return -1;
    }

    @Override
    public int SysRemoteUnlockReq(int keyType, PosByteArray byteArray) {
        return -1;
    }

    @Override
    public int SysRemoteUnlockRsp(int keyType, byte[] attrBytes) {
        return -1;
    }

    @Override
    public void SysSetAppServiceState(boolean state, IBinder token) {
        appServiceState = state;
    }

    @Override
    public boolean SysGetAppServiceState() {
        return appServiceState;
    }

    // SM2 (curve sm2p256v1; public keys x||y or 04||x||y, private keys 32 bytes) and SM3

    @Override
    public String GmGetVersion() {
        return "SM2/SM3 bouncycastle";
    }

    @Override
    public int GmSM3Digest(byte[] attachData, PosByteArray digestData) {
        digestData.buffer = sm3(attachData);
        return 0;
    }

    /** SM3(Z || data), Z from the signer's identity and public key (GB/T 32918). */
    @Override
    public int GmSM2Digest(byte[] digestIdentity, byte[] pubKeyIn, byte[] attachData, PosByteArray digestData) {
        ECPublicKeyParameters key = publicKey(pubKeyIn);
        int bits = digestIdentity.length * 8;
        byte[] z = sm3(new byte[]{(byte) (bits >> 8), (byte) bits}, digestIdentity,
                SM2.getCurve().getA().getEncoded(), SM2.getCurve().getB().getEncoded(),
                SM2.getG().getAffineXCoord().getEncoded(), SM2.getG().getAffineYCoord().getEncoded(),
                key.getQ().getAffineXCoord().getEncoded(), key.getQ().getAffineYCoord().getEncoded());
        digestData.buffer = sm3(z, attachData);
        return 0;
    }

    /** Signs with the default identity; the signature is r || s. */
    @Override
    public int GmSM2Sign(byte[] signData, byte[] priKeyIn, PosByteArray signOut) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithRandom(
                new ECPrivateKeyParameters(new BigInteger(1, priKeyIn), SM2_DOMAIN), random));
        signer.update(signData, 0, signData.length);
        try {
            signOut.buffer = signer.generateSignature();
            return 0;
        } catch (org.bouncycastle.crypto.CryptoException e) {
            return -1;
        }
    }

    /** Verifies the signature r || s (outData) of verataIn with the public key; 0 when it holds. */
    @Override
    public int GmSM2Verify(byte[] verataIn, byte[] priKeyIn, byte[] outData) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, publicKey(priKeyIn));
        signer.update(verataIn, 0, verataIn.length);
        return signer.verifySignature(outData) ? 0 : -1;
    }

    @Override
    public int GmSM2Encrypt(byte[] encryptData, byte[] pubKeyIn, PosByteArray encryptOut) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(publicKey(pubKeyIn), random));
        try {
            encryptOut.buffer = engine.processBlock(encryptData, 0, encryptData.length);
            return 0;
        } catch (InvalidCipherTextException e) {
            return -1;
        }
    }

    @Override
    public int GmSM2Decrypt(byte[] decryInBuffer, byte[] priKeyIn, PosByteArray desOut) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, priKeyIn), SM2_DOMAIN));
        try {
            desOut.buffer = engine.processBlock(decryInBuffer, 0, decryInBuffer.length);
            return 0;
        } catch (InvalidCipherTextException e) {
            return -1;
        }
    }

    @Override
    public int GmTransmitData(byte[] apduIn, PosByteArray apduOut) {
        return -1;
    }

    @Override
    public int GmGetInfo(byte[] request, PosByteArray responseIn) {
        return -1;
    }

    private static ECPublicKeyParameters publicKey(byte[] key) {
        byte[] point = key.length == 64 ? PosCard.concat(new byte[]{4}, key) : key;
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(point), SM2_DOMAIN);
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    // DES and DUKPT

    /** DES (8-byte key) or 3DES (16 or 24 bytes) over whole blocks; CBC when iv is given. */
    static byte[] des(byte[] key, byte[] data, boolean encrypt, byte[] iv) {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) {
            k[i] = key[key.length == 24 ? i : i % (key.length == 8 ? 8 : 16)];
        }
        try {
            Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(k, "DESede");
            if (iv == null) {
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec);
            } else {
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last block of the CBC encryption of data padded with zeros to whole blocks. */
    static byte[] mac(byte[] key, byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] cbc = des(key, padded.length == 0 ? new byte[8] : padded, true, new byte[8]);
        return Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
    }

    /** The group's current DUKPT key (from its initial key and KSN counter) XORed with a variant. */
    private byte[] dukptKey(int group, String variantHalf) {
        byte[] ksn = ksns.get(group);
        byte[] key = keys.get(group << 8 | TLK);
        if (ksn == null || key == null || key.length != 16) {
            return null;
        }
        key = key.clone();
        long counter = (ksn[7] & 0x1FL) << 16 | (ksn[8] & 0xFF) << 8 | (ksn[9] & 0xFF);
        long register = new BigInteger(1, Arrays.copyOfRange(ksn, 2, 10)).longValue() & ~0x1FFFFFL;
        for (long bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                register |= bit;
                key = nonReversibleKey(key, register);
            }
        }
        byte[] variant = PosCard.unhex(variantHalf + variantHalf);
        for (int i = 0; i < 16; i++) {
            key[i] ^= variant[i];
        }
        return key;
    }

    private static byte[] nonReversibleKey(byte[] key, long register) {
        byte[] out = new byte[16];
        byte[] mask = PosCard.unhex("C0C0C0C000000000C0C0C0C000000000");
        for (int half = 0; half < 2; half++) {
            byte[] k = key.clone();
            if (half == 1) {
                for (int i = 0; i < 16; i++) {
                    k[i] ^= mask[i];
                }
            }
            byte[] message = new byte[8];
            for (int i = 0; i < 8; i++) {
                message[i] = (byte) ((register >> (56 - 8 * i)) ^ k[8 + i]);
            }
            byte[] crypt = des(Arrays.copyOf(k, 8), message, true, null);
            for (int i = 0; i < 8; i++) {
                out[(half == 1 ? 0 : 8) + i] = (byte) (crypt[i] ^ k[8 + i]);
            }
        }
        return out;
    }
}
