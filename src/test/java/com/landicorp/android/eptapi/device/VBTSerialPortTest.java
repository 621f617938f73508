/*
 * Opens a VBTSerialPort, echoes bytes through it and clears what remains. Its base state reports
 * DISCONNECT until a valid open and CONNECTED after. MasterController is reset at the start of the
 * single test rather than in a setup method.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VBTSerialPortTest {

    @Test
    public void opensThroughItsBaseAndLoopsBack() {
        MasterController.getInstance().reset();
        VBTSerialPort port = new VBTSerialPort("VBT1");
        assertEquals(VBTSerialPort.BTBASE_DISCONNECT, port.getBaseState());
        // 9 is not one of the DBS_ constants, so open is refused with BTBASE_ERROR_PARAM and the
        // port stays closed. That is why the write below gets ERROR_HANDLE.
        assertEquals(VBTSerialPort.BTBASE_ERROR_PARAM, port.open(VBTSerialPort.BPS_9600, 9, VBTSerialPort.PAR_NONE));
        assertEquals(VBTSerialPort.ERROR_HANDLE, port.write(new byte[]{1}, 0));

        assertEquals(VBTSerialPort.ERROR_NONE,
                port.open(VBTSerialPort.BPS_9600, VBTSerialPort.DBS_8, VBTSerialPort.PAR_NONE));
        assertEquals(VBTSerialPort.BTBASE_CONNECTED, port.getBaseState());
        assertEquals(VBTSerialPort.ERROR_NONE, port.write(new byte[]{7, 8}, 100));
        assertFalse(port.isBufferEmpty());
        BytesBuffer data = new BytesBuffer();
        assertEquals(VBTSerialPort.ERROR_NONE, port.read(2, data, 100));
        assertArrayEquals(new byte[]{7, 8}, data.getData());
        // One byte left unread gives clearBuffer something to empty.
        port.write(new byte[]{9}, 100);
        assertEquals(VBTSerialPort.ERROR_NONE, port.clearBuffer());
        assertTrue(port.isBufferEmpty());
        assertEquals(VBTSerialPort.ERROR_NONE, port.close());
    }
}
