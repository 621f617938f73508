/*
 * Drives both ExternalPinPadManager and ExternalPinPadManagerOld against an ExternalPinPadService
 * registered under the binder name that the managers look up. setUp clears each manager's static
 * singleton and registers the pad. It then opens the pad and loads a main key, followed by a work
 * key encrypted under it, so PIN entry has a key to use. The callback records every outcome as a
 * string in blocks. Each test types on the pad with enter and compares that list.
 */
package com.dralero.dev.externalpinpad;

import static org.junit.Assert.assertEquals;

import android.os.DeadObjectException;
import android.os.RemoteException;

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

    /**
     * 32 hex digits each, so both keys are 16 bytes and des() uses them as K1 K2 K1.
     */
    private static final byte[] MAIN = ContactCard.bytes("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] WORK = ContactCard.bytes("11111111111111112222222222222222");

    private final ExternalPinPadService pad = new ExternalPinPadService("EPP0000000000042");
    /** What the callback heard: PIN blocks in hex, "cancel" or "error <code>". */
    private final List<String> blocks = new ArrayList<>();
    /**
     * Extends the Stub so the same object can be passed through the binder interface to either
     * manager.
     */
    private final IPinPadInputPinCallback callback = new IPinPadInputPinCallback.Stub() {
        @Override
        public void onReadPinSuccess(byte[] pinBlock) {
            blocks.add(ContactCard.hex(pinBlock));
        }

        @Override
        public void onReadPinCancel() {
            blocks.add("cancel");
        }

        @Override
        public void onReadingPinError(byte code, String des) {
            blocks.add("error " + code);
        }
    };
    private ExternalPinPadManager manager;
    private ExternalPinPadManagerOld old;

    @Before
    public void setUp() throws Exception {
        // Clearing the static mInstance makes getManager build a new manager bound to the service
        // registered below, not one left from an earlier test.
        ReflectionHelpers.setStaticField(ExternalPinPadManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ExternalPinPadManagerOld.class, "mInstance", null);
        ShadowServiceManager.addBinderService("dralero_device_externalpinpad_service", IExternalPinPad.class, pad);
        manager = ExternalPinPadManager.getManager(RuntimeEnvironment.getApplication());
        old = ExternalPinPadManagerOld.getManager(RuntimeEnvironment.getApplication());
        manager.open();
        // The check value is the first four bytes of MAIN encrypting eight zero bytes. A check
        // value that does not match the key would make the load fail.
        manager.downloadMkey1((byte) 1, (byte) 0, (byte) 0, MAIN, Arrays.copyOf(des(true, MAIN, new byte[8]), 4), null);
        // WORK reaches the pad only in encrypted form under MAIN, so the pad needs the main key
        // loaded just above.
        manager.updateWKey((byte) 1, (byte) 2, (byte) 0, des(true, MAIN, WORK), null, null);
    }

    /**
     * Triple DES in ECB without padding. The 16-byte key is stretched to K1 K2 K1, so data must be
     * a whole number of eight-byte blocks.
     */
    private static byte[] des(boolean encrypt, byte[] key, byte[] data) throws Exception {
        byte[] k24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        return cipher.doFinal(data);
    }

    @Test
    public void pinEntryGivesPinBlocksUnderTheWorkKey() throws Exception {
        manager.getPinWithMethodOne(new PinInfo(2, "6222021234567890"), callback);
        // Each request is answered by typing on the pad before the next request starts, so the
        // callback hears one block per manager.
        pad.enter("1234");
        old.getPinWithMethodOne(new PinInfo(2, "6222021234567890"), callback);
        pad.enter("1234");
        assertEquals(2, blocks.size());
        // From 6222021234567890 the check digit 0 is dropped, and the rightmost twelve of the
        // remaining digits, 202123456789, form the PAN field.
        for (String block : blocks) {
            // 041234FFFFFFFFFF xor 0000202123456789 (the 12 PAN digits before the check digit)
            assertEquals("041214DEDCBA9876", ContactCard.hex(des(false, WORK, ContactCard.bytes(block))));
        }
    }

    @Test
    public void aFailedPinEntryCallTellsTheCallback() {
        // Both singletons are cleared again, so getManager binds to the failing service registered
        // next instead of the one from setUp.
        ReflectionHelpers.setStaticField(ExternalPinPadManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ExternalPinPadManagerOld.class, "mInstance", null);
        ShadowServiceManager.addBinderService("dralero_device_externalpinpad_service", IExternalPinPad.class,
                new ExternalPinPadService("EPP0000000000042") {
                    @Override
                    public void getPinWithMethodOne(PinInfo pinInfo, IPinPadInputPinCallback cb) throws RemoteException {
                        // DeadObjectException is a RemoteException, the kind a binder call throws
                        // when the remote process has gone.
                        throw new DeadObjectException();
                    }

                    @Override
                    public void getPinWithMethodTwo(PinInfo pinInfo, IPinPadInputPinCallback cb) throws RemoteException {
                        throw new DeadObjectException();
                    }
                });
        manager = ExternalPinPadManager.getManager(RuntimeEnvironment.getApplication());
        old = ExternalPinPadManagerOld.getManager(RuntimeEnvironment.getApplication());
        PinInfo entry = new PinInfo(2, "6222021234567890");
        manager.getPinWithMethodOne(entry, callback);
        manager.getPinWithMethodTwo(entry, callback);
        old.getPinWithMethodOne(entry, callback);
        old.getPinWithMethodTwo(entry, callback);
        // Each manager must catch the RemoteException and report it to the callback as error code
        // 3, and must not throw to the caller.
        assertEquals(Arrays.asList("error 3", "error 3", "error 3", "error 3"), blocks);
    }
}
