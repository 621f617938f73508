// Part of the dralero PIN pad stand-ins (hardware): the key arithmetic a PIN pad does, with
// javax.crypto (SM4 from Bouncy Castle's provider).
package standin.dralero;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class Crypto {

    private Crypto() {
    }

    /** Triple DES ECB (a 8-byte key is single DES); data is zero-padded to 8-byte blocks. */
    static byte[] des(boolean encrypt, byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] k24 = Arrays.copyOf(key, 24);
        if (key.length == 8) {
            System.arraycopy(key, 0, k24, 8, 8);
        }
        if (key.length < 24) {
            System.arraycopy(key, 0, k24, 16, 8);
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        return cipher.doFinal(pad(data, 8));
    }

    /** SM4 ECB; data is zero-padded to 16-byte blocks. */
    static byte[] sm4(boolean encrypt, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider());
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(pad(data, 16));
    }

    /** Check value: the first 4 bytes of a zero block encrypted under the key. */
    static byte[] kcv(byte[] key, boolean sm4) throws GeneralSecurityException {
        return Arrays.copyOf(sm4 ? sm4(true, key, new byte[16]) : des(true, key, new byte[8]), 4);
    }

    /** Whether check (empty or null: none given) is the start of the key's check value. */
    static boolean checks(byte[] key, byte[] check, boolean sm4) throws GeneralSecurityException {
        if (check == null || check.length == 0) {
            return true;
        }
        byte[] kcv = kcv(key, sm4);
        return check.length <= kcv.length && Arrays.equals(check, Arrays.copyOf(kcv, check.length));
    }

    /** ISO 9564 format 0 clear PIN block: PIN field XOR the 12 PAN digits before the check digit. */
    static byte[] pinField(String pin, String pan) {
        byte[] block = nibbles(String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF");
        // A PAN of 12 digits or fewer leaves the PIN field unmixed, unlike ISO 9564 format 0,
        // which always combines it with the PAN field.
        if (pan != null && pan.length() > 12) {
            byte[] panField = nibbles("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
            for (int i = 0; i < 8; i++) {
                block[i] ^= panField[i];
            }
        }
        return block;
    }

    /** CBC MAC under triple DES with a zero IV over zero-padded data: the last block. */
    static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] padded = pad(data, 8);
        byte[] chain = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                chain[j] ^= padded[i + j];
            }
            chain = des(true, key, chain);
        }
        return chain;
    }

    /** A card-specific key: the 8-byte factor and its complement encrypted under the key. */
    static byte[] disperse(byte[] key, byte[] factor) throws GeneralSecurityException {
        byte[] left = Arrays.copyOf(pad(factor, 8), 8);
        byte[] right = new byte[8];
        for (int i = 0; i < 8; i++) {
            right[i] = (byte) ~left[i];
        }
        byte[] both = new byte[16];
        System.arraycopy(des(true, key, left), 0, both, 0, 8);
        System.arraycopy(des(true, key, right), 0, both, 8, 8);
        return both;
    }

    private static byte[] pad(byte[] data, int block) {
        return Arrays.copyOf(data, Math.max(block, (data.length + block - 1) / block * block));
    }

    private static byte[] nibbles(String hex) {
        byte[] data = new byte[8];
        for (int i = 0; i < 16; i++) {
            data[i / 2] |= Character.digit(hex.charAt(i), 16) << (i % 2 == 0 ? 4 : 0);
        }
        return data;
    }
}
