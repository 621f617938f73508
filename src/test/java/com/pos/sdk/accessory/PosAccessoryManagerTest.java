package com.pos.sdk.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;
import com.pos.service.PosCard;
import com.pos.service.PosTerminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosAccessoryManagerTest {

    @Test
    public void beepsLightsVersionsClockAndRegisters() {
        PosTerminal terminal = PosTerminal.register();
        PosAccessoryManager accessory = PosAccessoryManager.getDefault();
        accessory.setBeep(true, 2700, 150);
        assertArrayEquals(new int[]{2700, 150}, terminal.accessory.beeps.get(0));
        accessory.setLed(PosAccessoryManager.LED_RED | PosAccessoryManager.LED_GREEN, true);
        accessory.setLedFlash(200, 200, PosAccessoryManager.LED_BLUE);
        accessory.setLed(PosAccessoryManager.LED_RED, false);
        assertEquals(false, terminal.accessory.leds.get(PosAccessoryManager.LED_RED));
        assertEquals(true, terminal.accessory.leds.get(PosAccessoryManager.LED_GREEN));
        assertEquals(true, terminal.accessory.leds.get(PosAccessoryManager.LED_BLUE));
        assertNull(terminal.accessory.leds.get(PosAccessoryManager.LED_YELLOW));

        terminal.accessory.versions.put(PosAccessoryManager.VERSION_TYPE_DSN, "N86012345");
        assertEquals("N86012345", accessory.getVersion(PosAccessoryManager.VERSION_TYPE_DSN));
        assertEquals(accessory.getVersion(PosAccessoryManager.VERSION_TYPE_SP), accessory.getSpVersion());

        accessory.setDateTime(PosCard.unhex("20300102030405"));
        assertEquals("20300102030405", PosCard.hex(accessory.getDateTime()));

        accessory.setRFRegister(PosAccessoryManager.RF_REGISTER_ADDR, PosAccessoryManager.RF_REGISTER_TYPE_A, 0x3F);
        assertEquals(0x3F, accessory.getRFRegisterValue(PosAccessoryManager.RF_REGISTER_ADDR, PosAccessoryManager.RF_REGISTER_TYPE_A));
        assertEquals(-1, accessory.getRFRegisterValue(PosAccessoryManager.RF_REGISTER_ADDR, PosAccessoryManager.RF_REGISTER_TYPE_B));
        PosByteArray out = new PosByteArray();
        assertEquals(0, accessory.getAttackedLogs(new byte[0], out));
        assertEquals(0, out.buffer.length);
    }

    @Test
    public void rawCommandAnswersReachTheListener() {
        PosTerminal.register();
        PosAccessoryManager accessory = PosAccessoryManager.getDefault();
        List<String> answers = new ArrayList<String>();
        accessory.registerListener(new PosAccessoryManager.EventListener() {
            public void onError(PosAccessoryManager manager, int arg1, int arg2) {
            }

            public void onInfo(PosAccessoryManager manager, int arg1, int arg2) {
            }

            public void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] buff) {
                answers.add(PosCard.hex(buff));
            }
        });
        PosByteArray out = new PosByteArray();
        assertEquals(0, accessory.transmitRawCmd(true, PosCard.unhex("A1B2"), out));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[A1B2]", answers.toString());
    }
}
