/*
 * Checks the accessory manager against the terminal registered by PosTerminal.register(), whose
 * accessory records each beep it is asked for. A beep reaches the terminal at once, during the
 * call. A raw command's answer arrives only when the main looper runs, and it comes through the
 * registered EventListener.
 */
package com.pos.sdk.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
    public void beeps() {
        PosTerminal terminal = PosTerminal.register();
        PosAccessoryManager.getDefault().setBeep(true, 2700, 150);
        // setBeep's two numbers are recorded as one int pair in call order, so the first beep is
        // at index 0.
        assertArrayEquals(new int[]{2700, 150}, terminal.accessory.beeps.get(0));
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

            // Each answer is stored as hex, so the command's two bytes come back as the string
            // A1B2.
            public void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] buff) {
                answers.add(PosCard.hex(buff));
                // done after one answer: a listener may leave from its own callback
                manager.unregisterListener(this);
            }
        });
        PosByteArray out = new PosByteArray();
        // The 0 is the call's own result; the answer itself is not yet delivered at this point.
        assertEquals(0, accessory.transmitRawCmd(true, PosCard.unhex("A1B2"), out));
        // Idling the main looper runs the posted listener call; without it the answers list would
        // still be empty at the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[A1B2]", answers.toString());
    }
}
