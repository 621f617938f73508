/*
 * Checks PiccManager's getInstance and detectCard with the card-reader service present or absent.
 * setUp clears the cached static instance by reflection, since getInstance would otherwise hand
 * back one built in an earlier test. tearDown uninstalls the service and removes the card.
 */
package com.pax.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pax.idcard.IdCardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.IdCardFile;
import standin.PosTerminals;

@RunWith(RobolectricTestRunner.class)
public class PiccManagerTest {

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(PiccManager.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        IdCardReader.install(false);
        PosTerminals.insert(null);
    }

    @Test
    public void detectsTheCardInTheFieldUntilItIsTakenAway() throws Exception {
        IdCardReader.install(true);
        PosTerminals.insert(IdCardFile.load("examples/card.properties"));
        PiccManager picc = PiccManager.getInstance();
        picc.open();
        PiccManager.PiccCard card = picc.detectCard((byte) 'B');
        // The card comes back with the type asked for and a 4-byte UID.
        assertEquals('B', card.cardType);
        assertEquals(4, card.uid.length);
        PosTerminals.insert(null);
        // With the card removed, detection returns null.
        assertNull(picc.detectCard((byte) 'B'));
        picc.close();
    }

    @Test
    public void aTerminalWithoutTheServiceIsNotSupported() {
        try {
            // IdCardReader.install(true) is not called in this test, so getInstance throws
            // PiccException.
            PiccManager.getInstance();
            fail();
        } catch (PiccException expected) {
            assertEquals(0x64, expected.errCode);
            assertEquals("Not Support for this device", expected.getMessage());
        }
    }
}
