/*
 * Checks that BarCodeManager.getManager returns null while "dralero_device_bardcode" is
 * unavailable, and a manager once the service is registered and made available. mInstance is
 * cleared first so a manager kept from an earlier test cannot answer.
 */
package com.dralero.dev.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dralero.dev.barcode.BarCodeManager;
import com.dralero.dev.barcode.IBarCode;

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
        ReflectionHelpers.setStaticField(BarCodeManager.class, "mInstance", null);
        // Robolectric keeps the services other tests registered: take it away.
        ShadowServiceManager.setServiceAvailability("dralero_device_bardcode", false);
        assertNull(BarCodeManager.getManager(RuntimeEnvironment.getApplication()));
        // Both steps are needed, because the unavailability set at 658 would still hide the newly
        // added service.
        ShadowServiceManager.addBinderService("dralero_device_bardcode", IBarCode.class, new BarCodeService());
        ShadowServiceManager.setServiceAvailability("dralero_device_bardcode", true);
        // Getting a manager after an earlier null shows the null was not kept as the instance.
        assertNotNull("found once installed", BarCodeManager.getManager(RuntimeEnvironment.getApplication()));
    }
}
