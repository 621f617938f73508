package com.dralero.dev.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dralero.dev.barcode.BarCodeManager;
import com.dralero.dev.barcode.IBarCode;
import com.dralero.dev.emv.EmvManager;
import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.error.DeviceErrorHandler;
import com.dralero.dev.externalpinpad.ExternalPinPadManager;
import com.dralero.dev.pinpad.PinPadManager;
import com.dralero.dev.printer.PrinterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import standin.dralero.BarCodeService;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    @Test
    public void aManagerIsNullWhileItsServiceIsNotInstalled() {
        for (Class<?> manager : new Class<?>[] {PrinterManager.class, BarCodeManager.class, PinPadManager.class,
                ExternalPinPadManager.class, EmvManager.class}) {
            ReflectionHelpers.setStaticField(manager, "mInstance", null);
            // Robolectric keeps the services other tests registered: take them away.
            String binder = manager.getAnnotation(DeviceName.class).bName();
            ShadowServiceManager.setServiceAvailability(binder, false);
        }
        assertNull(PrinterManager.getManager(RuntimeEnvironment.getApplication()));
        assertNull(PinPadManager.getManager(RuntimeEnvironment.getApplication()));
        assertNull(ExternalPinPadManager.getManager(RuntimeEnvironment.getApplication()));
        assertNull(EmvManager.getManager(RuntimeEnvironment.getApplication()));
        assertNull(BarCodeManager.getManager(RuntimeEnvironment.getApplication()));
        ShadowServiceManager.addBinderService("dralero_device_bardcode", IBarCode.class, new BarCodeService());
        ShadowServiceManager.setServiceAvailability("dralero_device_bardcode", true);
        assertNotNull("found once installed", BarCodeManager.getManager(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void onlyNegativeCodesAreErrors() throws Exception {
        DeviceErrorHandler.throwException(0);
        DeviceErrorHandler.throwException(0x1A5);
        try {
            DeviceErrorHandler.throwException(-7);
            fail();
        } catch (DeviceBaseException e) {
            assertEquals(-7, e.getErrorId());
            assertEquals("device error -7", e.getErrorReason());
        }
    }
}
