/*
 * Checks that FlashLight.getInstance can open the light, set brightness 5 and close it, each call
 * returning ERROR_NONE.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashLightTest {

    @Test
    public void opensSetsBrightnessAndCloses() {
        FlashLight light = FlashLight.getInstance();
        assertEquals(FlashLight.ERROR_NONE, light.open());
        assertEquals(FlashLight.ERROR_NONE, light.setBrightness(5));
        assertEquals(FlashLight.ERROR_NONE, light.close());
    }
}
