/*
 * Exercises PinPadManager against a PinPadService registered under the pinpad binder name. setUp
 * clears the singleton, loads a main key at index 0 with its check value, and loads a PIK
 * encrypted under that key, so getPin has a key. enterPin starts a PIN request, presses keys on
 * the pad, then confirms or cancels. It runs the main looper before returning, so the listener's
 * recorded events are all in place.
 */
package com.dralero.dev.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralero.dev.error.DeviceArgsException;
import com.dralero.dev.error.DeviceBaseException;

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
import standin.dralero.PinPadService;

@RunWith(RobolectricTestRunner.class)
public class PinPadManagerTest {

    private static final byte[] MAIN = ContactCard.bytes("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] PIK = ContactCard.bytes("11111111111111112222222222222222");

    private final PinPadService pad = new PinPadService();
    private PinPadManager manager;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(PinPadManager.class, "mInstance", null);
        ShadowServiceManager.addBinderService("dralero_device_pinpad", IPinPad.class, pad);
        manager = PinPadManager.getManager(RuntimeEnvironment.getApplication());
        // The check value is the first four bytes of MAIN encrypting eight zero bytes.
        manager.loadMainkey(0, MAIN, Arrays.copyOf(des(true, MAIN, new byte[8]), 4));
        // The PIK travels encrypted under MAIN, the main key just loaded.
        manager.loadWorkKey(PinPadManager.WKEY_TYPE_PIK, 0, 1, des(true, MAIN, PIK), null);
    }

    /**
     * Triple DES in ECB without padding. The 16-byte key becomes K1 K2 K1 because arraycopy fills
     * the zeroed bytes 16 to 23 with K1.
     */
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
        // idle runs whatever the manager posted to the main looper, so the listener's events are
        // in the list before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void thePinEnteredComesBackAsAFormat0BlockUnderThePik() throws Exception {
        List<String> events = enterPin("1234", true);
        // One count event per key pressed: four keys give counts 1 to 4. The fifth event is the
        // success carrying the PIN block.
        assertEquals(Arrays.asList("count 1", "count 2", "count 3", "count 4"), events.subList(0, 4));
        byte[] block = des(false, PIK, ContactCard.bytes(events.get(4).substring("success ".length())));
        // 041234FFFFFFFFFF xor 0000202123456789 (the 12 PAN digits before the check digit)
        assertEquals("041214DEDCBA9876", ContactCard.hex(block));
        // A single key followed by cancel gives its count and then onCancel, with no PIN block.
        assertEquals(Arrays.asList("count 1", "cancel"), enterPin("5", false));
    }

    @Test
    public void keyLoadingChecksArgumentsAndCheckValues() throws Exception {
        try {
            // The four bytes are not the key's real check value, so the load is refused with
            // ERR_CHECK_VALUE.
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
            // Index 9 never had a key loaded, so the MAC request fails with ERR_NO_KEY.
            manager.getMac(new GetMacCmd(9, new byte[8]));
            fail();
        } catch (DeviceBaseException e) {
            assertEquals(PinPadService.ERR_NO_KEY, e.getErrorId());
        }
        try {
            manager.loadSm4Mainkey(PinPadManager.WKEY_TYPE_PIK, 0, MAIN, null);
            fail();
        } catch (DeviceArgsException expected) {
            // PIK is not an SM4 main key type
        }
    }
}
