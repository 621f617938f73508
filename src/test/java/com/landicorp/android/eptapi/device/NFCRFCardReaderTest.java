/*
 * Tests NFCRFCardReader against the card field that MasterController simulates, where putCard
 * places a card with a UID and an APDU handler and removeCard takes it away. Poll results reach
 * the listener through the main looper, so each step runs idle before reading events. setUp resets
 * MasterController, so each test starts with the reader not opened and no card present.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NFCRFCardReaderTest {
    private final List<String> events = new ArrayList<String>();
    private final NFCRFCardReader.OnPollCardListener listener = new NFCRFCardReader.OnPollCardListener() {
        @Override
        public void onCardPass() {
            events.add("pass");
        }

        @Override
        public void onFail(int error) {
            events.add("fail " + error);
        }
    };

    @Before
    public void setUp() {
        MasterController.getInstance().reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pollsACardThenReadsItsUidAndPassesAnApdu() {
        NFCRFCardReader reader = NFCRFCardReader.getInstance("USERCARD");
        assertTrue(reader.openDevice());
        assertTrue(reader.setLed(NFCRFCardReader.LEDID.BLUE, true));
        reader.startPollCard(listener);
        idle();
        // No card is present yet, so the poll stays pending and nothing is reported.
        assertTrue(events.isEmpty());

        MasterController.getInstance().putCard(new byte[]{1, 2, 3, 4},
                apdu -> new byte[]{apdu[1], (byte) 0x90, 0});
        idle();
        assertEquals("[pass]", events.toString());
        BytesBuffer uid = new BytesBuffer();
        assertEquals(NFCRFCardReader.ERROR_NONE, reader.getCardUid(uid));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, uid.getData());
        BytesBuffer response = new BytesBuffer();
        assertEquals(NFCRFCardReader.ERROR_NONE, reader.transparent(new byte[]{0, (byte) 0xA4, 4, 0}, response));
        // The SELECT instruction byte A4 comes back ahead of 90 00.
        assertArrayEquals(new byte[]{(byte) 0xA4, (byte) 0x90, 0}, response.getData());

        // The answered poll is over, so a new one can start; stopped, it hears no later card.
        MasterController.getInstance().removeCard();
        reader.startPollCard(listener);
        reader.stopPollCard();
        MasterController.getInstance().putCard(new byte[]{5}, apdu -> apdu);
        idle();
        // Still one pass: the stopped poll did not report the second card.
        assertEquals("[pass]", events.toString());
        reader.closeDevice();
        // After closeDevice, UID reads fail with ERROR_DEVICE_DISABLE.
        assertEquals(NFCRFCardReader.ERROR_DEVICE_DISABLE, reader.getCardUid(uid));
    }

    @Test
    public void errorRepliesReachTheCaller() {
        NFCRFCardReader reader = NFCRFCardReader.getInstance("app", "USERCARD");
        // Polling before openDevice fails with ERROR_DEVICE_DISABLE, which the listener receives
        // once the looper runs.
        reader.startPollCard(listener);
        idle();
        assertEquals("[fail " + NFCRFCardReader.ERROR_DEVICE_DISABLE + "]", events.toString());
        assertFalse(reader.setLed(NFCRFCardReader.LEDID.RED, true));

        assertTrue(reader.openDevice());
        BytesBuffer uid = new BytesBuffer();
        // Open but with no card activated by a poll, UID and APDU calls both give ERROR_CARDNOACT.
        assertEquals(NFCRFCardReader.ERROR_CARDNOACT, reader.getCardUid(uid));
        assertEquals(NFCRFCardReader.ERROR_CARDNOACT, reader.transparent(new byte[]{0}, new BytesBuffer()));
        reader.closeDevice();
    }
}
