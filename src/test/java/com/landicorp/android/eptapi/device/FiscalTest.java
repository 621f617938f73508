/*
 * Walks Fiscal through opening, powering on, writing, reading, powering off and closing, with
 * MasterController reset first so no state from an earlier test remains. Bytes written are queued,
 * and reads take them in the order written, so leftovers from one read come first in the next.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiscalTest {

    private static String text(BytesBuffer buffer) {
        return new String(buffer.getData(), StandardCharsets.US_ASCII);
    }

    @Test
    public void writesAndReadsWhilePowered() {
        MasterController.getInstance().reset();
        Fiscal fiscal = Fiscal.getInstance();
        assertEquals(Fiscal.ERROR_NONE, fiscal.openDevice(0));
        // The device is open but not powered, so writes are refused with ERROR_NO_POWER.
        assertEquals(Fiscal.ERROR_NO_POWER, fiscal.writeData(new byte[]{1}));
        assertEquals(Fiscal.ERROR_NONE, fiscal.powerOn());
        IntegerBuffer state = new IntegerBuffer();
        assertEquals(Fiscal.ERROR_NONE, fiscal.getPowerState(state));
        assertEquals(1, state.getData());

        assertEquals(Fiscal.ERROR_NONE, fiscal.writeData("abc".getBytes(StandardCharsets.US_ASCII)));
        BytesBuffer out = new BytesBuffer();
        // Reading two of the three bytes written leaves c in the queue.
        assertEquals(Fiscal.ERROR_NONE, fiscal.readData(2, out));
        assertEquals("ab", text(out));
        // writeRead queues xy and then reads three bytes: the leftover c followed by xy.
        assertEquals(Fiscal.ERROR_NONE, fiscal.writeRead("xy".getBytes(StandardCharsets.US_ASCII), 3, out));
        assertEquals("cxy", text(out));

        assertEquals(Fiscal.ERROR_NONE, fiscal.powerOff());
        assertEquals(Fiscal.ERROR_NONE, fiscal.getPowerState(state));
        assertEquals(0, state.getData());
        assertEquals(Fiscal.ERROR_NONE, fiscal.closeDevice());
        // Once closeDevice has run, reads fail with ERROR_DEVICE_DISABLE.
        assertEquals(Fiscal.ERROR_DEVICE_DISABLE, fiscal.readData(1, out));
    }
}
