/*
 * Exercises the USB CDC and HID devices through open, write and close against the reset
 * MasterController. Counts come back through IntegerBuffer and data through BytesBuffer, while the
 * methods themselves return error codes. Once a device is closed, calls on it return ERROR_HANDLE.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceTest {

    @Before
    public void setUp() {
        MasterController.getInstance().reset();
    }

    @Test
    public void cdcWritesReadsBackAndClears() {
        UsbCdcDevice cdc = UsbCdcDevice.getInstance();
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.open(115200));
        IntegerBuffer actual = new IntegerBuffer();
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.write(new byte[]{1, 2, 3}, actual, 100));
        assertEquals(3, actual.getData());
        IntegerBuffer empty = new IntegerBuffer();
        // ifRxEmpty writes 0 into the buffer here, after the 3 written bytes have come back, so 0
        // means data is waiting.
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.ifRxEmpty(empty));
        assertEquals(0, empty.getData());
        BytesBuffer data = new BytesBuffer();
        // Takes 2 of the 3 bytes, leaving one for clearRx to drop. With it gone, the one-byte read
        // below ends in ERROR_TIMEOUT.
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.read(2, data, 100));
        assertEquals(2, data.getData().length);
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.clearRx());
        assertEquals(UsbCdcDevice.ERROR_TIMEOUT, cdc.read(1, data, 10));
        assertEquals(UsbCdcDevice.ERROR_NONE, cdc.close());
        assertEquals(UsbCdcDevice.ERROR_HANDLE, cdc.write(new byte[]{1}, actual, 100));
    }

    @Test
    public void hidWritesAndSetsItsMode() {
        UsbHidDevice hid = UsbHidDevice.getInstance();
        assertEquals(UsbHidDevice.ERROR_NONE, hid.open(1000));
        IntegerBuffer sent = new IntegerBuffer();
        assertEquals(UsbHidDevice.ERROR_NONE, hid.write(new byte[]{'a', 'b', 'c', 'd'}, sent, 100));
        // The count reported is the 4 bytes handed to write.
        assertEquals(4, sent.getData());
        assertEquals(UsbHidDevice.ERROR_NONE,
                hid.setMode(UsbHidDevice.ModeType.HID_SEND_MODE, UsbHidDevice.ModeValue.CHINESE_MODE_TO_UNICODE));
        assertEquals(UsbHidDevice.ERROR_NONE, hid.close());
        // The mode can't be set on a closed device.
        assertEquals(UsbHidDevice.ERROR_HANDLE,
                hid.setMode(UsbHidDevice.ModeType.HID_SEND_MODE, UsbHidDevice.ModeValue.CHINESE_MODE_ORIGIN));
    }
}
