/*
 * Checks two ExternalPINpadUtil helpers against values rebuilt in the test. formartStr turns
 * display text into the pad's byte codes, zero-padded to eight bytes, and rejects characters
 * outside its table. getAuthCode is compared with a retail MAC computed here with the JDK's DES
 * and triple-DES ciphers.
 */
package com.dralero.dev.externalpinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ExternalPINpadUtilTest {

    @Test
    public void formartStrCodesHanziByTableAndPadsToEightBytes() throws Exception {
        // 密 and 码 stand at 4 and 5 in the table: 131, 132; then the terminator 128 and zeros.
        assertArrayEquals(new byte[] {(byte) 131, (byte) 132, '1', '2', (byte) 128, 0, 0, 0},
                ExternalPINpadUtil.formartStr("密码12"));
        // Passing false leaves plain ASCII as it is; no 128 terminator follows, only zero fill.
        assertArrayEquals(new byte[] {'a', 'b', 0, 0, 0, 0, 0, 0}, ExternalPINpadUtil.formartStr("ab", false));
        try {
            ExternalPINpadUtil.formartStr("猫");
            fail();
        } catch (Exception expected) {
            // not in the pad's table
        }
    }

    @Test
    public void authCodeIsTheRetailMacOfSnDataAndVersion() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("US-ASCII");
        byte[] sn = "SN000001".getBytes("US-ASCII");
        // SN | data | version, zero-padded: two blocks
        byte[] blocks = {'S', 'N', '0', '0', '0', '0', '0', '1', 1, 2, 3, 4, 5, 9, 9, 0};
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        // The first block is encrypted with single DES under the key's first eight bytes, K1, and
        // the result is XORed into the second block.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        byte[] chain = des.doFinal(Arrays.copyOf(blocks, 8));
        for (int i = 0; i < 8; i++) {
            chain[i] ^= blocks[8 + i];
        }
        // The last block goes through E(K1) D(K2) E(K1): triple DES under K1 K2 K1.
        byte[] k1k2k1 = Arrays.copyOf(key, 24);
        // Arrays.copyOf left bytes 16 to 23 zero. Copying K1 there makes the 24-byte key K1 K2 K1,
        // so the DESede encryption equals E(K1) D(K2) E(K1).
        System.arraycopy(key, 0, k1k2k1, 16, 8);
        Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
        tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1k2k1, "DESede"));
        assertArrayEquals(tdes.doFinal(chain),
                ExternalPINpadUtil.getAuthCode(key, sn, new byte[] {1, 2, 3, 4, 5}, new byte[] {9, 9}));
    }
}
