/*
 * Registers a BarCodeService under "dralero_device_bardcode" so BarCodeManager.getManager binds to
 * it. It checks that a scan returns the code shown and that a cancel ends a waiting scan with the
 * service's error. setUp clears mInstance so each test's manager talks to that test's service, not
 * one from an earlier test.
 */
package com.dralero.dev.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralero.dev.error.DeviceBaseException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import standin.dralero.BarCodeService;

@RunWith(RobolectricTestRunner.class)
public class BarCodeManagerTest {

    private final BarCodeService scanner = new BarCodeService();
    private BarCodeManager manager;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(BarCodeManager.class, "mInstance", null);
        ShadowServiceManager.addBinderService("dralero_device_bardcode", IBarCode.class, scanner);
        manager = BarCodeManager.getManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void scanReturnsTheCodeShown() throws Exception {
        // The code is shown before the scan, so scanBarCode returns it without waiting.
        scanner.show("6901234567892");
        assertEquals("6901234567892", new String(manager.scanBarCode(), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelEndsAWaitingScanWithItsError() throws Exception {
        // The scan blocks until a code or a cancel arrives, so it runs on another thread. The
        // exception is returned as a value so the future completes normally.
        CompletableFuture<Object> scan = CompletableFuture.supplyAsync(() -> {
            try {
                return manager.scanBarCode();
            } catch (DeviceBaseException e) {
                return e;
            }
        });
        // The pause lets the scan start waiting before the cancel.
        Thread.sleep(100);
        manager.cancelScan();
        // The five-second bound makes a missed cancel fail the test instead of hanging it.
        Object result = scan.get(5, TimeUnit.SECONDS);
        assertTrue(result instanceof DeviceBaseException);
        assertEquals(BarCodeService.ERR_CANCELLED, ((DeviceBaseException) result).getErrorId());
    }
}
