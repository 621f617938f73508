/*
 * Checks that UartDevice moves bytes both over a wired port and over a dock port chosen with
 * init(Channel.BT), using the same loop helper for both. The service echoes what is written, so it
 * can be read back. MasterController is reset before each test so no port stays open from another
 * test.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.service.MasterController;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UartDeviceTest {

    @Before
    public void setUp() {
        MasterController.getInstance().reset();
    }

    /** Opens the device, sends "hello" and reads it back in two parts, then clears and closes. */
    private static void loop(UartDevice uart) {
        assertEquals(UartDevice.ERROR_NONE,
                uart.open(UartDevice.BaudRate.BPS_115200, UartDevice.Parity.NONE, UartDevice.DataBit.DBS_8));
        assertEquals(5, uart.write("hello".getBytes(StandardCharsets.US_ASCII), 5));
        assertFalse(uart.isRxEmpty());
        byte[] buffer = new byte[3];
        // read returns at most the count asked for: 3 of the 5 echoed bytes here, then only the 2
        // left. Those two, "lo", land in buffer[0] and buffer[1], while buffer[2] still holds 'l'.
        assertEquals(3, uart.read(buffer, 0, 3, 100));
        assertEquals("hel", new String(buffer, StandardCharsets.US_ASCII));
        assertEquals(2, uart.read(buffer, 0, 3, 100));
        assertEquals('o', buffer[1]);
        // Leaves one byte unread so clearRxBuffer has something to drop.
        uart.write(new byte[]{1}, 1);
        assertTrue(uart.clearRxBuffer());
        assertTrue(uart.isRxEmpty());
        assertEquals(UartDevice.ERROR_NONE, uart.close());
    }

    @Test
    public void loopsThroughTheWiredPort() {
        UartDevice uart = UartDevice.getInstance("COM1");
        // Writing before open fails with -1.
        assertEquals(-1, uart.write(new byte[]{1}, 1));
        loop(uart);
    }

    @Test
    public void loopsThroughADockPort() {
        UartDevice uart = UartDevice.getInstance("COM2");
        uart.init(Channel.BT);
        loop(uart);
        // After close, the dock port refuses reads with -1.
        assertEquals(-1, uart.read(new byte[1], 0, 1, 0));
    }
}
