package com.dralero.dev.externalpinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import standin.ContactCard;
import standin.dralero.ExternalPinPadService;

@RunWith(RobolectricTestRunner.class)
public class ExternalPinPadManagerTest {

    private static final byte[] MAIN = ContactCard.bytes("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] WORK = ContactCard.bytes("11111111111111112222222222222222");

    private final ExternalPinPadService pad = new ExternalPinPadService("EPP0000000000042");
    private ExternalPinPadManager manager;
    private ExternalPinPadManagerOld old;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(ExternalPinPadManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ExternalPinPadManagerOld.class, "mInstance", null);
        ShadowServiceManager.addBinderService("dralero_device_externalpinpad_service", IExternalPinPad.class, pad);
        manager = ExternalPinPadManager.getManager(RuntimeEnvironment.getApplication());
        old = ExternalPinPadManagerOld.getManager(RuntimeEnvironment.getApplication());
        manager.open();
        manager.downloadMkey1((byte) 1, (byte) 0, (byte) 0, MAIN, Arrays.copyOf(des(true, MAIN, new byte[8]), 4), null);
        manager.updateWKey((byte) 1, (byte) 2, (byte) 0, des(true, MAIN, WORK), null, null);
    }

    private static byte[] des(boolean encrypt, byte[] key, byte[] data) throws Exception {
        byte[] k24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        return cipher.doFinal(data);
    }

    @Test
    public void pinEntryGivesPinBlocksUnderTheWorkKey() throws Exception {
        List<String> events = new ArrayList<>();
        IPinPadInputPinCallback callback = new IPinPadInputPinCallback.Stub() {
            @Override
            public void onReadPinSuccess(byte[] pinBlock) {
                events.add(ContactCard.hex(pinBlock));
            }

            @Override
            public void onReadPinCancel() {
                events.add("cancel");
            }

            @Override
            public void onReadingPinError(byte code, String des) {
                events.add("error " + code);
            }
        };
        manager.getPinWithMethodOne(new PinInfo(2, "6222021234567890"), callback);
        pad.enter("1234");
        assertEquals("041214DEDCBA9876", ContactCard.hex(des(false, WORK, ContactCard.bytes(events.get(0)))));
        old.getPinWithMethodTwo(new PinInfo(2, "6222021234567890"), callback);
        old.cancelGetPin();
        old.getPinWithMethodOne(new PinInfo(7, "6222021234567890"), callback);
        pad.enter("1234");
        assertEquals(Arrays.asList("cancel", "error 1"), events.subList(1, 3));

        pad.enter("1234");
        byte[] pan = "6222021234567890".getBytes(StandardCharsets.US_ASCII);
        byte[] block = manager.getPinBlockOne((byte) 1, (byte) 2, 0, 30, null, 0, null, pan, 0);
        assertEquals("041214DEDCBA9876", ContactCard.hex(des(false, WORK, block)));
        pad.enter("1234");
        assertEquals("041234FFFFFFFFFF", ContactCard.hex(des(false, WORK, old.getPinModeTwo((byte) 2, 4, 6, null, pan, 30))));
        assertNull("nothing typed", manager.getPinModeOne((byte) 2, 4, 6, null, pan, 30));
        pad.enter("1234");
        byte[] factor = ContactCard.bytes("1234567890123456");
        byte[] dispersed = manager.getPinModeOneWithDisperse((byte) 1, (byte) 2, 0, 30, null, pan, factor, 0);
        byte[] inverse = new byte[8];
        for (int i = 0; i < 8; i++) {
            inverse[i] = (byte) ~factor[i];
        }
        byte[] cardKey = Arrays.copyOf(des(true, WORK, factor), 16);
        System.arraycopy(des(true, WORK, inverse), 0, cardKey, 8, 8);
        assertEquals("041214DEDCBA9876", ContactCard.hex(des(false, cardKey, dispersed)));
    }

    @Test
    public void keysMacsAndEncryption() throws Exception {
        byte[] data = ContactCard.bytes("0102030405060708090A");
        byte[] padded = Arrays.copyOf(data, 16);
        byte[] chain = des(true, WORK, Arrays.copyOf(padded, 8));
        for (int i = 0; i < 8; i++) {
            chain[i] ^= padded[8 + i];
        }
        assertArrayEquals(des(true, WORK, chain), manager.getMac((byte) 1, (byte) 2, (byte) 0, data, null));
        assertArrayEquals(des(true, WORK, padded), old.encryptData((byte) 1, (byte) 2, data, null));
        assertArrayEquals(Arrays.copyOf(des(true, WORK, new byte[8]), 4), manager.selectPIK((byte) 1, (byte) 2, null, null));
        manager.updateWKey((byte) 1, (byte) 3, (byte) 0, des(true, MAIN, WORK), new byte[] {0, 0, 0, 0}, null);
        assertNull("wrong check value", manager.selectPIK((byte) 1, (byte) 3, null, null));
        old.clearWKey((byte) 1, (byte) 2, null);
        assertNull(manager.getMac((byte) 1, (byte) 2, (byte) 0, data, null));
    }

    @Test
    public void screenVersionTimeLogAndSettings() throws Exception {
        byte[] line = ExternalPINpadUtil.formartStr("请输入密码");
        manager.display(true, false, false, false, line, null);
        assertArrayEquals(line, pad.screen()[0]);
        assertNull(pad.screen()[1]);

        manager.setUID("VENDOR01".getBytes(StandardCharsets.US_ASCII));
        ExternalPINpadUtil.ExternalPINPadVersion version = old.getVersion();
        assertEquals("EPP0000000000042", new String(version.getSn(), StandardCharsets.US_ASCII));
        assertEquals("VENDOR01", new String(manager.getVersion().getId(), StandardCharsets.US_ASCII));
        assertEquals("V1.0.0  ", new String(version.getFirm(), StandardCharsets.US_ASCII));

        manager.setTime((byte) 5, (byte) 20, (byte) 13, (byte) 14, (byte) 15, (byte) 0, (byte) 20, (byte) 24, null);
        assertTrue(new String(old.getTime(), StandardCharsets.US_ASCII).startsWith("2024-05-20/13:14:"));

        manager.setPSW((byte) 1, new byte[] {1, 2, 3});
        assertEquals(0x03, old.dirSecurityAuthenticate((byte) 1, new byte[] {9}, null));
        assertEquals(0x00, manager.dirSecurityAuthenticate((byte) 1, new byte[] {1, 2, 3}, null));
        assertNull(manager.setBps((byte) 1, (byte) 5, new byte[] {9}));
        assertArrayEquals(new byte[] {5}, old.setBps((byte) 1, (byte) 5, new byte[] {1, 2, 3}));
        manager.selectDirectory((byte) 2);
        assertEquals(2, pad.directory());
        manager.close();
        assertFalse(pad.isOpen());

        String log = new String(manager.readLog((byte) 0, (byte) 0, (byte) 0, (byte) 0, null), StandardCharsets.US_ASCII);
        assertTrue(log, log.startsWith("open\nkey M0\nkey W2\ndisplay\nsetUID\nsetTime\nsetPSW 1\n"));
        assertTrue(log, log.endsWith("setBps 5\nselectDirectory 2\nclose"));
        assertNotNull(manager.getRandom());
    }
}
