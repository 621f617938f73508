package com.dralero.dev.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralero.dev.error.DeviceArgsException;
import com.dralero.dev.error.DeviceBaseException;
import com.dralero.mid.util.ProduceTestCallBack;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import standin.ContactCard;
import standin.dralero.PinPadService;

@RunWith(RobolectricTestRunner.class)
public class PinPadManagerTest {

    private static final byte[] MAIN = ContactCard.bytes("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] PIK = ContactCard.bytes("11111111111111112222222222222222");
    private static final byte[] MAK = ContactCard.bytes("33333333333333334444444444444444");

    private final PinPadService pad = new PinPadService();
    private PinPadManager manager;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(PinPadManager.class, "mInstance", null);
        ShadowServiceManager.addBinderService("dralero_device_pinpad", IPinPad.class, pad);
        manager = PinPadManager.getManager(RuntimeEnvironment.getApplication());
        manager.loadMainkey(0, MAIN, Arrays.copyOf(des(true, MAIN, new byte[8]), 4));
        manager.loadWorkKey(PinPadManager.WKEY_TYPE_PIK, 0, 1, des(true, MAIN, PIK), null);
        manager.loadWorkKey(PinPadManager.WKEY_TYPE_MAK, 0, 1, des(true, MAIN, MAK), null);
    }

    private static byte[] des(boolean encrypt, byte[] key, byte[] data) throws Exception {
        byte[] k24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        return cipher.doFinal(data);
    }

    private List<String> enterPin(String keys, boolean confirm) throws Exception {
        List<String> events = new ArrayList<>();
        manager.getPin(new GetPinCmd(1, "6222021234567890"), new PinPadManager.GetPinListener() {
            @Override
            public void onSuccess(byte[] pinBlock) {
                events.add("success " + ContactCard.hex(pinBlock));
            }

            @Override
            public void onFailed(int code, String msg) {
                events.add("failed " + code);
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onInputChanged(int count) {
                events.add("count " + count);
            }
        });
        pad.press(keys);
        if (confirm) {
            manager.confirmGetPin();
        } else {
            manager.cancelGetPin();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void thePinEnteredComesBackAsAFormat0BlockUnderThePik() throws Exception {
        List<String> events = enterPin("1234", true);
        assertEquals(Arrays.asList("count 1", "count 2", "count 3", "count 4"), events.subList(0, 4));
        byte[] block = des(false, PIK, ContactCard.bytes(events.get(4).substring("success ".length())));
        // 041234FFFFFFFFFF xor 0000202123456789 (the 12 PAN digits before the check digit)
        assertEquals("041214DEDCBA9876", ContactCard.hex(block));
        assertEquals(Arrays.asList("count 1", "cancel"), enterPin("5", false));
    }

    @Test
    public void macAndEncryptionUseTheWorkKeys() throws Exception {
        byte[] data = "0200 6222021234567890 000000010000".getBytes("US-ASCII");
        byte[] padded = Arrays.copyOf(data, 40);
        byte[] chain = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                chain[j] ^= padded[i + j];
            }
            chain = des(true, MAK, chain);
        }
        assertArrayEquals(chain, manager.getMac(new GetMacCmd(1, data)));

        byte[] tdk = ContactCard.bytes("55555555555555556666666666666666");
        manager.loadWorkKey(PinPadManager.WKEY_TYPE_TDK, 0, 2, des(true, MAIN, tdk), null);
        byte[] track = ContactCard.bytes("6222021234567890D3012");
        assertArrayEquals(des(true, tdk, Arrays.copyOf(track, 16)), manager.encryptData((byte) 1, (byte) 2, null, track));

        byte[] stored = manager.encryptAndDecryptAndStorage(new EDSCmd(EDSCmd.MODE_ENCRYPT, 2, new byte[8]));
        assertArrayEquals(new byte[8], manager.encryptAndDecryptAndStorage(new EDSCmd(EDSCmd.MODE_DECRYPT, 2, stored)));
        manager.encryptAndDecryptAndStorage(new EDSCmd(EDSCmd.MODE_STORE, 7, new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2}, manager.encryptAndDecryptAndStorage(new EDSCmd(EDSCmd.MODE_READ, 7, null)));

        // RSA with n = 3233, e = 17: 65^17 mod 3233 = 2790
        byte[] rsa = manager.encryptAndDecryptRSA(new EDRSACmd(BigInteger.valueOf(3233).toByteArray(),
                new byte[] {17}, new byte[] {65}));
        assertEquals(2790, new BigInteger(1, rsa).intValue());
    }

    @Test
    public void sm4KeysEncryptWithSm4() throws Exception {
        byte[] sm4Main = ContactCard.bytes("0123456789ABCDEFFEDCBA9876543210");
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider());
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4Main, "SM4"));
        // the standard's example: this key encrypts its own bytes to 681EDF34D206965E86B3E94F536E4246
        assertEquals("681EDF34D206965E86B3E94F536E4246", ContactCard.hex(sm4.doFinal(sm4Main)));
        manager.loadSm4Mainkey(PinPadManager.MAINKEY_TYPE_SM4_TDK, 0, sm4Main, null);
        manager.loadSm4WorkKey(PinPadManager.WKEY_TYPE_SM4_TDK, 0, 3, sm4Main, null);
        // the work key arrives encrypted under the main key: it decrypts to E^-1(key)
        Cipher back = Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider());
        back.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sm4Main, "SM4"));
        byte[] work = back.doFinal(sm4Main);
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(work, "SM4"));
        assertArrayEquals(sm4.doFinal(new byte[16]), manager.encryptDataUseSM4((byte) 3, new byte[16]));
        try {
            manager.loadSm4Mainkey(PinPadManager.WKEY_TYPE_PIK, 0, sm4Main, null);
            fail();
        } catch (DeviceArgsException expected) {
            // PIK is not an SM4 main key type
        }
    }

    @Test
    public void keyLoadingChecksArgumentsAndCheckValues() throws Exception {
        try {
            manager.loadMainkey(1, MAIN, new byte[] {1, 2, 3, 4});
            fail();
        } catch (DeviceBaseException e) {
            assertEquals(PinPadService.ERR_CHECK_VALUE, e.getErrorId());
        }
        try {
            manager.loadWorkKey(PinPadManager.WKEY_TYPE_SM4_PIK, 0, 1, PIK, null);
            fail();
        } catch (DeviceArgsException expected) {
            // SM4 work keys go through loadSm4WorkKey
        }
        try {
            manager.getMac(new GetMacCmd(9, new byte[8]));
            fail();
        } catch (DeviceBaseException e) {
            assertEquals(PinPadService.ERR_NO_KEY, e.getErrorId());
        }
        // No TSK yet: the TSK calls give null instead of throwing.
        assertNull(manager.encryptByTsk(PinPadManager.TSK_ENCRYPT_ECB, new byte[8]));
        byte[] tek = ContactCard.bytes("77777777777777778888888888888888");
        manager.tekDownload((byte) 0, (byte) 1, des(true, MAIN, tek), Arrays.copyOf(des(true, tek, new byte[8]), 4));
        byte[] plain = "sixteen bytes!!!".getBytes("US-ASCII");
        byte[] cbc = manager.encryptByTsk(PinPadManager.TSK_ENCRYPT_CBC, plain);
        assertArrayEquals(des(true, tek, Arrays.copyOf(plain, 8)), Arrays.copyOf(cbc, 8));
        assertArrayEquals(plain, manager.decryptByTsk(PinPadManager.TSK_DECRYPT_CBC, cbc));
        byte[] main2 = ContactCard.bytes("99999999999999990000000000000000");
        manager.loadKekEncryptedMainkey((byte) 0, (byte) 0, (byte) 1, des(true, tek, main2), null);
        manager.loadEncryptedMainkey(3, des(true, MAIN, main2), MAIN);
        manager.loadWorkKey(PinPadManager.WKEY_TYPE_MAK, 1, 4, des(true, main2, MAK), null);
        manager.loadWorkKey(PinPadManager.WKEY_TYPE_MAK, 3, 5, des(true, main2, MAK), null);
        assertArrayEquals(manager.getMac(new GetMacCmd(1, plain)), manager.getMac(new GetMacCmd(4, plain)));
        assertArrayEquals(manager.getMac(new GetMacCmd(1, plain)), manager.getMac(new GetMacCmd(5, plain)));
    }

    @Test
    public void adminCallsReachThePad() throws Exception {
        assertEquals(8, manager.getRandom().length);
        manager.setRTCTime(1700000000000L);
        assertTrue(Math.abs(manager.getRTCTime() - 1700000000000L) < 5000);
        assertArrayEquals(new byte[] {1, 2}, manager.sendCmd(new byte[] {1, 2}));
        assertEquals(8, manager.getAuthCode(new byte[] {1, 2, 3}).length);
        manager.setPinpadHeight(300);
        assertEquals(300, pad.softPadHeight());
        manager.signed(new PINSignCmd(new byte[] {1}));
        assertTrue(pad.isSigned());
        List<String> results = new ArrayList<>();
        ProduceTestCallBack callBack = new ProduceTestCallBack() {
            @Override
            public void excute(String result) {
                results.add(result);
            }

            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailed(int errCode, String result) {
                results.add("failed " + errCode);
            }
        };
        manager.produceTest((byte) 0, callBack);
        manager.produceTest((byte) 9, callBack);
        assertEquals(Arrays.asList("cipher ok", "success", "failed " + PinPadService.ERR_ARGS), results);
    }
}
